/*
 * Runs one FTP job (connect, log in, then upload, download or delete) as a state machine stepped
 * on an Android Handler every 100 ms. Start stores the job settings, resets Pc and posts run. Each
 * tick of run acts on the current Pc. Network steps are handed to a TcnFtpClientAsync through
 * DoAsync, which parks Pc in the working state until the task's completion hook picks the next
 * state. Success and error states call Stop, which ends re-posting, and the overridable OnSuccess
 * or OnError hooks, while OnProgress reports each step; with HoldConnection the FTPClient stays
 * open so a later job can skip the connection tests.
 */
package solraren.library.client.tcnFtpClient;

import android.app.Activity;
import android.os.Handler;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPClient;

import solraren.library.android.generic.TcnApplication;
import solraren.library.debugger.TcnDebugger;

public class TcnFtpClientRunnable implements Runnable {

    /**
     * States 0 to 4 are consecutive so ++Pc walks the connection tests; work states 100, 200 and
     * 300 have +1 and +2 completion states, and error states are 9000 plus a step offset, e.g.
     * 9000+100=9100 for a failed upload.
     */
    public static final int FTP_ACTIVITY_TEST_CONNECTION=0; 
    public static final int FTP_ACTIVITY_TEST_SERVERNAME=1;
    public static final int FTP_ACTIVITY_TEST_SERVER=2;
    public static final int FTP_ACTIVITY_TEST_LOGIN=3;
    public static final int FTP_ACTIVITY_LOGGED=4;
    public static final int FTP_ACTIVITY_UPLOAD_FILES=10;
    public static final int FTP_ACTIVITY_DOWNLOAD_FILES=20;
    public static final int FTP_ACTIVITY_DELETE_FILES=30;
    public static final int FTP_ACTIVITY_DO_UPLOAD_FILES=100;
    public static final int FTP_ACTIVITY_DO_DOWNLOAD_FILES=200;
    public static final int FTP_ACTIVITY_DO_DELETE_FILES=300;
    public static final int FTP_ACTIVITY_DO_WORKING=900;
    public static final int FTP_ACTIVITY_DO_SUCCESS=1000;
    public static final int FTP_ACTIVITY_DO_ERROR=9000;
    /**
     * Counts ticks of run, not milliseconds: at 100 ms per tick, 200 ticks without progress is
     * roughly 20 seconds.
     */
    public static final int FTP_TIMEOUT=200;
    /**
     * Selects the work done after login: 10, 20 or 30; any other value goes straight to success
     * once logged in.
     */
    public int ActivityType=0;

    private final Handler handler = new Handler();
    /**
     * elapsedTime stays -1 while the machine runs; Stop replaces it with the run's duration in ms,
     * which halts re-posting at the end of run.
     */
    private volatile long startTime;
    private volatile long elapsedTime;
    /**
     * Static, so one value is shared by every instance.
     */
    static Activity mActivity=null;
    TcnFtpClientAsync mTcnFtpClientAsync;
    FTPClient mFtpClient=new FTPClient();
    InetAddress mInetAddress=null;
    String mServerAddress="";
    /**
     * Kept as text because it is handed to the async task as a string parameter.
     */
    String mServerPort="0";
    String mFtpUserName="";
    String mFtpPassword="";
    String mRemoteFullPath="";
    String mLocalFullPath="";
    String mDiffFullPath="";
    String mCompareFullPath="";
    String mFilesList="";
    String mParameters="";
    boolean mLocalAction=false;
    boolean mRemoteAction=false;
    boolean mHoldConnection=false;
    /**
     * Set on reaching the logged state and cleared by each connection test that actually runs, so
     * a held connection can skip login.
     */
    boolean mCientLogged=false;
    int Pc=0;
    public ArrayList<TcnFtpClientAsync.FtpFileItem> FileList=new ArrayList<TcnFtpClientAsync.FtpFileItem>();
    public ArrayList<String> ToBeDeletedList=new ArrayList<String>();
    /**
     * The two states the async completion hook chooses between.
     */
    int NextPcOk=0;
    int NextPcError=0;
    /**
     * Ticks spent in the working state since the task started or last reported progress.
     */
    int FtpTimeout=0;

    /**
     * Starts an async FTP command; on completion Pc becomes NextPcOk if mFtpPositiveCompletion is
     * set, else NextPcError, and until then run stays in FTP_ACTIVITY_DO_WORKING.
     */
    private void DoAsync(int pc_ok,int pc_error,String ...Params){
        mTcnFtpClientAsync=new TcnFtpClientAsync(mFtpClient,FileList,this){
            // Any progress from the task resets the timeout counter, so only silent periods count
            // toward FTP_TIMEOUT.
            @Override protected void onProgressUpdate (String msg){
                FtpTimeout=0;
                TcnDebugger.TcnDebuggerLog("TcnFtpClientRunnable", msg);
            }
            @Override protected void onPostExecute(){
                TcnDebugger.TcnDebuggerLog("TcnFtpClientRunnable","Executed");
                if(mTcnFtpClientAsync.mFtpPositiveCompletion)
                    Pc=NextPcOk;
                else
                    Pc=NextPcError;
            }
        };
        mTcnFtpClientAsync.execute(Params);
        NextPcOk=pc_ok;
        NextPcError=pc_error;
        FtpTimeout=0;
        Pc=FTP_ACTIVITY_DO_WORKING;
    }
    /**
     * Empty hook for subclasses; erase_previous is true for step messages and false for messages
     * relayed from the task while working.
     */
    protected void OnProgress(String Msg,boolean erase_previous){
    }
    protected void OnSuccess(String Msg){
        if(mTcnFtpClientAsync!=null)
            mTcnFtpClientAsync.cancel(false);
    }
    protected void OnError(String Msg){
        if(mTcnFtpClientAsync!=null)
            mTcnFtpClientAsync.cancel(false);
    }
    // State machine driven by Pc, re-posted every 100 ms until Stop() is called
    @Override
    public void run() {
        TcnDebugger.TcnDebuggerLog("TcnFtpClientRunnable",String.valueOf(Pc));
        switch(Pc){
            // These cases fall through when a connection is held: each sets Pc to
            // FTP_ACTIVITY_TEST_LOGIN and falls into the next, reaching the login check within the
            // same tick.
            case FTP_ACTIVITY_TEST_CONNECTION:
                if(!mHoldConnection||!mFtpClient.isConnected()){
                    OnProgress("Test Connessione ...", true);
                    mCientLogged=false;
                    // Offline device jumps to 9000, reported as no network.
                    if( TcnApplication.mApplication.TestDeviceIsOnline())
                        ++Pc;
                    else
                        Pc=FTP_ACTIVITY_DO_ERROR;
                    break;
                }
                else
                    Pc=FTP_ACTIVITY_TEST_LOGIN;
            case FTP_ACTIVITY_TEST_SERVERNAME:
                if(!mHoldConnection||!mFtpClient.isConnected()){
                    OnProgress("Test Nome Server ...", true);
                    mCientLogged=false;
                    // DNS failure gives null and jumps to 9001, server not found.
                    mInetAddress=CheckServerName();
                    if(mInetAddress!=null)
                        ++Pc;
                    else
                        Pc=FTP_ACTIVITY_DO_ERROR+1;
                    break;
                }
                else
                    Pc=FTP_ACTIVITY_TEST_LOGIN;
            case FTP_ACTIVITY_TEST_SERVER:
                if(!mHoldConnection||!mFtpClient.isConnected()){
                    OnProgress("Test Server ...", true);
                    mCientLogged=false;
                    // Relies on mInetAddress resolved by the previous state; success continues at
                    // login, failure gives 9002.
                    DoAsync(FTP_ACTIVITY_TEST_LOGIN,FTP_ACTIVITY_DO_ERROR+2,"Connect",mInetAddress.getHostAddress(),mServerPort);
                    break;
                }
                else
                    Pc=FTP_ACTIVITY_TEST_LOGIN;
        case FTP_ACTIVITY_TEST_LOGIN:
            // Login also repeats on a held connection if it was never marked logged; failure gives
            // 9003.
            if(!mHoldConnection||!mFtpClient.isConnected()||!mCientLogged){
                OnProgress("Test Login ...", true);
                DoAsync(FTP_ACTIVITY_LOGGED,FTP_ACTIVITY_DO_ERROR+3,"Login",mFtpUserName,mFtpPassword);
                break;
            }
            else
                Pc=FTP_ACTIVITY_LOGGED;
        // Reached by fall-through when already logged in, or by the async hook after a successful
        // login.
        case FTP_ACTIVITY_LOGGED:
            mCientLogged=true;
            switch(ActivityType){
                case FTP_ACTIVITY_UPLOAD_FILES:Pc=FTP_ACTIVITY_DO_UPLOAD_FILES;break;
                case FTP_ACTIVITY_DOWNLOAD_FILES:Pc=FTP_ACTIVITY_DO_DOWNLOAD_FILES;break;
                case FTP_ACTIVITY_DELETE_FILES:Pc=FTP_ACTIVITY_DO_DELETE_FILES;break;
                default:Pc=FTP_ACTIVITY_DO_SUCCESS;break;
            }
            break;
        case FTP_ACTIVITY_DO_UPLOAD_FILES:
            OnProgress("Upload ...", true);
            // Only upload passes mParameters; completion goes to 101, failure to 9100.
            DoAsync(FTP_ACTIVITY_DO_UPLOAD_FILES+1,FTP_ACTIVITY_DO_ERROR+FTP_ACTIVITY_DO_UPLOAD_FILES,"Upload",mLocalFullPath,mRemoteFullPath, mDiffFullPath,mCompareFullPath,mFilesList,mParameters);
            break;
        case FTP_ACTIVITY_DO_UPLOAD_FILES+1:
            OnProgress("Terminato Correttamente",true);
            Pc=FTP_ACTIVITY_DO_SUCCESS;
            break;
        case FTP_ACTIVITY_DO_DOWNLOAD_FILES:
            OnProgress("Download ...", true);
            DoAsync(FTP_ACTIVITY_DO_DOWNLOAD_FILES+1,FTP_ACTIVITY_DO_ERROR+FTP_ACTIVITY_DO_DOWNLOAD_FILES,"Download",mLocalFullPath,mRemoteFullPath,mDiffFullPath,mCompareFullPath,mFilesList);
            break;
        case FTP_ACTIVITY_DO_DOWNLOAD_FILES+1:
            OnProgress("Terminato Correttamente",true);
            Pc=FTP_ACTIVITY_DO_SUCCESS;
            break;
        case FTP_ACTIVITY_DO_DELETE_FILES:
            OnProgress("Delete ...", true);
            // Local deletion wins when both flags are set; with neither set the step fails as
            // 9300.
            if(mLocalAction){
                OnProgress("Local Action", true);
                Pc=FTP_ACTIVITY_DO_DELETE_FILES+2;
            }
            else
            if(mRemoteAction) {
                OnProgress("Remote Action", true);
                DoAsync(FTP_ACTIVITY_DO_DELETE_FILES + 1, FTP_ACTIVITY_DO_ERROR + FTP_ACTIVITY_DO_DELETE_FILES, "Delete", mLocalFullPath,mRemoteFullPath, mDiffFullPath, mCompareFullPath,mFilesList);
            }
            else
                Pc=FTP_ACTIVITY_DO_ERROR+FTP_ACTIVITY_DO_DELETE_FILES;
            break;
        case FTP_ACTIVITY_DO_DELETE_FILES+2:{
            // Each name is appended to mLocalFullPath as is, so "a.txt;b.txt" with "/sdcard/x/"
            // gives "/sdcard/x/a.txt" and "/sdcard/x/b.txt".
            String Files[]=mFilesList.split(";");
            boolean deleted=true;
            for(String fl : Files) {
                File file = new File(mLocalFullPath + fl);
                // Files that do not exist are skipped without counting as a failure.
                if (file.exists()) {
                    TcnDebugger.TcnDebuggerLog("TcnFtpClientRunnable",mLocalFullPath + mFilesList);
                    if(!file.delete())
                        deleted=false;
                }
            }
            // Any failed delete gives 9300; otherwise control falls through into the 301 case and
            // reports success.
            if(!deleted){
                Pc=FTP_ACTIVITY_DO_ERROR+FTP_ACTIVITY_DO_DELETE_FILES;
                break;
            }
        }
        case FTP_ACTIVITY_DO_DELETE_FILES+1:
            OnProgress("Terminato Correttamente",true);
            Pc=FTP_ACTIVITY_DO_SUCCESS;
            break;
        case FTP_ACTIVITY_DO_WORKING:
            TcnDebugger.TcnDebuggerLog("TcnFtpClientRunnable",String.valueOf(FtpTimeout));
            // Relays the task's latest message once, then clears it so it is not shown again next
            // tick.
            if(!mTcnFtpClientAsync.mFtpMessage.equals("")){
                OnProgress(mTcnFtpClientAsync.mFtpMessage,false);
                mTcnFtpClientAsync.mFtpMessage="";
            }
            ++FtpTimeout;
            // With FTP_TIMEOUT 200 the 201st silent tick sets Pc to 9999.
            if(FtpTimeout>FTP_TIMEOUT) {
                Pc = FTP_ACTIVITY_DO_ERROR + 999;//TimeOut
                TcnDebugger.TcnDebuggerLog("TcnFtpClientRunnable","Timed Out");
            }
            break;
        // Reached from any completion state or when ActivityType needs no transfer.
        case FTP_ACTIVITY_DO_SUCCESS:Stop();OnSuccess("");break;
        default:
            // Stays 0 if no async task has been created yet.
            int ErrCode=0;
            if(mTcnFtpClientAsync!=null)
                ErrCode=mTcnFtpClientAsync.mErrorCode;
            switch(Pc){
                case FTP_ACTIVITY_DO_ERROR+FTP_ACTIVITY_DO_UPLOAD_FILES:OnError("!!! Errore Upload !!! "+String.valueOf(ErrCode)+"["+String.valueOf(mTcnFtpClientAsync.mFtpPreply)+"]");Stop();break;
                case FTP_ACTIVITY_DO_ERROR+FTP_ACTIVITY_DO_DOWNLOAD_FILES:OnError("!!! Errore Download !!! "+String.valueOf(ErrCode)+"["+String.valueOf(mTcnFtpClientAsync.mFtpPreply)+"]");Stop();break;
                case FTP_ACTIVITY_DO_ERROR+FTP_ACTIVITY_DO_DELETE_FILES:OnError("!!! Errore Delete !!! "+String.valueOf(ErrCode)+"["+String.valueOf(mTcnFtpClientAsync.mFtpPreply)+"]");Stop();break;
                // These two failures happen before any FTP command, so their messages carry no
                // code.
                case FTP_ACTIVITY_DO_ERROR+0:OnError("!!! Rete non connessa !!! ");Stop();break;
                case FTP_ACTIVITY_DO_ERROR+1:OnError("!!! Server non Trovato !!! ");Stop();break;
                case FTP_ACTIVITY_DO_ERROR+2:OnError("!!! Connessione Fallita !!! "+String.valueOf(ErrCode)+"["+String.valueOf(mTcnFtpClientAsync.mFtpPreply)+"]");Stop();break;
                case FTP_ACTIVITY_DO_ERROR+3:OnError("!!! Autenticazione fallita !!! "+String.valueOf(ErrCode)+"["+String.valueOf(mTcnFtpClientAsync.mFtpPreply)+"]");Stop();break;
                case FTP_ACTIVITY_DO_ERROR+999:OnError("!!! TimeOut !!! "+String.valueOf(ErrCode)+"["+String.valueOf(mTcnFtpClientAsync.mFtpPreply)+"]");Stop();break;
                // Any other Pc, e.g. an unexpected state, is reported with its number and ends the
                // run.
                default:OnError("Unknown Error: "+String.valueOf(Pc));Stop();break;
            }
        }
        // Re-posts itself until Stop has set elapsedTime.
        if (elapsedTime == -1) {
            handler.postDelayed(this, 100);
        }
    }
    /**
     * Copies all job settings into fields and restarts at FTP_ACTIVITY_TEST_CONNECTION; the port
     * is stored as text for the async parameters.
     */
    public void Start(Activity a,int activity_type,String LocalFullPath,String RemoteFullPath,String DiffFullPath,String CompareFullPath,String FilesList,String Parameters,boolean LocalAction,boolean RemoteAction,String ServerAddress,int ServerPort,String FtpUserName,String FtpPassword,boolean HoldConnection){
        mActivity=a;
        ActivityType=activity_type;
        mLocalFullPath=LocalFullPath;
        mRemoteFullPath=RemoteFullPath;
        mDiffFullPath=DiffFullPath;
        mCompareFullPath=CompareFullPath;
        mFilesList=FilesList;
        mParameters=Parameters;
        mServerAddress=ServerAddress;
        mServerPort=String.valueOf(ServerPort);
        mFtpUserName=FtpUserName;
        mFtpPassword=FtpPassword;
        mHoldConnection=HoldConnection;
        mLocalAction=LocalAction;
        mRemoteAction=RemoteAction;
        Pc=0;
        // Lifts the thread policy on the calling thread so blocking network work done directly in
        // run, such as the DNS lookup, is not rejected there when the handler runs on that thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        startTime=System.currentTimeMillis();
        elapsedTime=-1;
        handler.post(this);
    }
    /**
     * Closes the connection only when it is not to be held, then records the duration, which stops
     * rescheduling.
     */
    public void Stop(){
        if(!mHoldConnection)
            FTPCloseConnection();
        elapsedTime=System.currentTimeMillis()-startTime;
    }
    /**
     * Returns null when the name cannot be resolved, which run maps to 9001.
     */
    InetAddress CheckServerName(){
        InetAddress inetAddress=null;
        try {
            inetAddress = InetAddress.getByName(mServerAddress);
            } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return inetAddress;
    }

    /**
     * An IOException from disconnect is only printed and does not change the state.
     */
    void  FTPCloseConnection(){
        try {
        if(mFtpClient.isConnected()){
            mFtpClient.disconnect();
        }
        } catch (IOException e) {
         e.printStackTrace();
        }
    }
}
