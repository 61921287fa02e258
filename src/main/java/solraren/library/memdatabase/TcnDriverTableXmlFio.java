/*
 * Keeps in-memory XML tables in step with a remote HTTP sync server through a step machine held in
 * mMainPC. The Execute* steps pick the next queued job and set a waiting value. The callbacks of
 * each TcnTcpIpHttpClientThread then move mMainPC on to a success value, or to 999 on failure,
 * timeout or no response. The Do* methods fill the job lists, and the info and records lists are
 * worked down by ExecuteActionGetInfo and ExecuteActionGetRecords. Local changes go the other way:
 * each added record or edited field is stored as a four-line syncro buffer file, and
 * ExecuteAsyncSendSyncroBufferFile sends one such file per call. Server discovery uses a multicast
 * scanner message plus an OPTIONS probe.
 */
package solraren.library.memdatabase;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.http.StatusLine;

import solraren.library.android.generic.TcnApplication;
import solraren.library.debugger.TcnDebugger;
import solraren.library.tcpipclient.TcnTcpIpHttpClientThread;

public class TcnDriverTableXmlFio extends TcnDriverTableXml {
    /**
     * Passed as the last argument of every TcnDebuggerLogStack call that uses it here, so one
     * switch changes all of them together.
     */
    private static final boolean DEBUG_TO_FILE = false;
    private String FioGetInfoQueryComposer(String aJob) {
        String result;
        result="http://" + mSyncServerAddress + ":" + mSyncServerPort + "/info" + "/submission?";

        result +="QueryAction="  + aJob ;
        return result;
    }
    /**
     * With an empty mFormioQueryPath the /table endpoint gets the table's path, name and suffix as
     * query parameters. Otherwise the table's own query path replaces /table and no query string
     * is added. mFormioQueryPath must not be null, because equals is called on it.
     */
    private String FioGetRecordsQueryComposer(TcnTable aTable) {
        String result;
        if (aTable.mFormioQueryPath.equals("")){
            result="http://" + mSyncServerAddress + ":" + mSyncServerPort + "/table" + "/submission?";
            result +="tablefilepath="+aTable.mFilePath;
            result+="&tablefilename="+aTable.mFileName;
            result+="&tablefilesuffix="+aTable.FileGetSuffix();
        }
        else{
            result="http://" + mSyncServerAddress + ":" + mSyncServerPort + "/" +aTable.mFormioQueryPath + "/submission";
        }
        return result;
    }

    /**
     * Folder listing URL; AsyncGetTableList sends it with OPTIONS.
     */
    private String FioGetTableListQueryComposer(String aPath) {
        String result;
        result="http://" + mSyncServerAddress + ":" + mSyncServerPort + "/table" + "/submission?";
        result +="tablefilepath="+aPath;
        result +="&queryaction=GetFolderList";
        return result;
    }

    /**
     * Server identification URL; AsyncSerialTestSyncroServer probes it with OPTIONS and looks for
     * a marker in the reply.
     */
    private String FioScanServerQueryComposer() {
        String result;
        result="http://" + mSyncServerAddress + ":" + mSyncServerPort + "/table" + "/submission?";
        result+="queryaction=GetServerInfo";
        return result;
    }

    /**
     * The recid parameter carries the record's RecId field, so the server can tell which record
     * the buffered POST body belongs to.
     */
    private String FioAddRecordsQueryComposer(TcnTableXml aTable, ArrayList<TcnTableXml.TcnXmlRecordItem> aRecord) {
        String result;
        result="http://" + mSyncServerAddress + ":" + mSyncServerPort + "/table" + "/submission?";
        result +="tablefilepath="+aTable.mFilePath;
        result+="&tablefilename="+aTable.mFileName;
        result+="&tablefilesuffix="+aTable.FileGetSuffix();
        result+="&recid="+aTable.GetFieldValue(aRecord,"RecId","");
        return result;
    }
    /**
     * Builds exactly the same URL as FioAddRecordsQueryComposer; the buffered request differs only
     * in the method line, PUT here and POST for additions.
     */
    private String FioSetRecordsQueryComposer(TcnTableXml aTable, ArrayList<TcnTableXml.TcnXmlRecordItem> aRecord) {
        String result;
        result="http://" + mSyncServerAddress + ":" + mSyncServerPort + "/table" + "/submission?";
        result +="tablefilepath="+aTable.mFilePath;
        result+="&tablefilename="+aTable.mFileName;
        result+="&tablefilesuffix="+aTable.FileGetSuffix();
        result+="&recid="+aTable.GetFieldValue(aRecord,"RecId","");
        return result;
    }
    // ********
    public TcnDriverTableXmlFio(TcnDatabaseXml aDatabase) {
        // Only turns multicast on; the group address, ports and scanner message keep the values
        // set by the base class.
        super(aDatabase);
        mMulticastEnabled=true;
    }
    /**
     * Stores the discovery settings read by AsyncMulticastTestSyncroServer and the port used in
     * every composed URL. mSyncServerAddress is not set by this constructor.
     */
    public TcnDriverTableXmlFio(TcnDatabaseXml aDatabase, String aMulticastGroupAddress, int aMultiCastRxPort, int aMultiCastTxPort, String aMulticastScannerMessage, int aCloudServerPort) {
        super(aDatabase);
        // Gives mStructuredTableList an object until AsyncGetTableList replaces it with the parsed
        // server reply.
        mStructuredTableList = new TcnServerTableWebApiFormioJson.FormioStructuredTable();
        this.mMulticastGroupAddress =aMulticastGroupAddress;
        this.mMultiCastRxPort =aMultiCastRxPort;
        this.mMultiCastTxPort =aMultiCastTxPort;
        this.mMulticastScannerMessage =aMulticastScannerMessage;
        this.mSyncServerPort =aCloudServerPort;
        mMulticastEnabled=true;
    }
    // ********
    // ****  Async Callbacks  ****
    // ********
    protected void FioAsyncGetInfoResult(Map<String,String> aResult) {
    }
    public void DoSyncFolder(String aTabel) {
        // Queues a folder name; no method in this class removes entries from this list.
        mSyncTableFolderJobs.add(aTabel);
    }
    public void DoSyncFile(TcnTable aFile) {
        // Queued tables are loaded one at a time by ExecuteActionGetRecords, and each one leaves
        // the queue in whichever AsyncLoadTable callback fires.
        mSyncTableGetRecordsJobs.add(aFile);
    }
    public void DoGetMasterInfo() {
        // ExecuteActionGetInfo later sends the "all" job as QueryAction=all, and any of the
        // FioAsyncGetInfo callbacks removes it again.
        mSyncTableGetInfoJobs.add("all");
    }
    @Override
    public void AsyncDeleteSyncroBufferFiles() {

    }
    @Override
    public int AsyncTestSyncroBufferFile() {
        // Reports 0 without looking at any buffer file.
        return 0;
    }

    // ********
    // ****  Database main pc jobs Callbacks  ****
    // ********
    private boolean FioAsyncSendSyncroBufferFile(final File aFile, String aIpAdress, String aQueryAction, String aBody) {
        // Replays one buffered request: aIpAdress is the full URL from the file's first line,
        // aQueryAction the HTTP method and aBody the JSON body.
        boolean result=false;
        TcnDebugger.TcnDebuggerLogStack("FioAsyncSendSyncroBufferFile",aIpAdress+"|"+aQueryAction+"|"+aBody,DEBUG_TO_FILE);
        final TcnTcpIpHttpClientThread  hr = new TcnTcpIpHttpClientThread(aIpAdress, aQueryAction, aBody) {
            @Override
            protected void OnRxSuccess(StatusLine statusline, String aData, Map<String, String> aHeaders) {
                super.OnRxSuccess(statusline, aData, aHeaders);
                // Any answer from the server, success or failure, uses up the file and sets
                // mMainPC back to 0.
                aFile.delete();//TODO Check e meglio spostarlo in una subdir backup per evitare di delezionare una situazione corrotta
                TcnDebugger.TcnDebuggerLogStack("FioAsyncSendSyncroBufferFile","OnRxSuccess",DEBUG_TO_FILE);
                mMainPC = 0;
            }
            @Override
            protected void OnRxFail(StatusLine statusline, String aMessage) {
                super.OnRxFail(statusline, aMessage);
                aFile.delete();//TODO Check e meglio spostarlo in una subdir corrotta per controllo successivo
                TcnDebugger.TcnDebuggerLogStack("FioAsyncSendSyncroBufferFile","OnRxFail",DEBUG_TO_FILE);
                mMainPC = 0;
            }
            @Override
            protected void OnRxTimeOut() {
                super.OnRxTimeOut();
                TcnDebugger.TcnDebuggerLogStack("FioAsyncSendSyncroBufferFile","OnRxTimeOut",DEBUG_TO_FILE);
                // A timeout or no response leaves the file in the folder so it can be sent again,
                // and sets mMainPC to 999.
                mMainPC = 999;
            }
            @Override
            protected void OnRxNoResponse(String aMessage) {
                super.OnRxNoResponse(aMessage);
                TcnDebugger.TcnDebuggerLogStack("FioAsyncSendSyncroBufferFile","OnRxNoResponse",DEBUG_TO_FILE);
                mMainPC = 999;
            }
        };
        // Reports true as soon as the client object exists; the outcome arrives only through the
        // callbacks above.
        result=true;
        return result;
    }
    /**
     * Requests info for a single job. On success the JSON body is parsed into a string map, handed
     * to FioAsyncGetInfoResult, and mMainPC becomes 102. Every outcome removes the job from
     * mSyncTableGetInfoJobs, so ExecuteActionGetInfo moves on to the next job and does not resend
     * this one.
     */
    private boolean FioAsyncGetInfo(final String queryAction) {
        boolean result = false;
        String aIpAdress = FioGetInfoQueryComposer(queryAction);
        TcnDebugger.TcnDebuggerLogStack("AsyncGetInfo",aIpAdress,DEBUG_TO_FILE);
        final TcnTcpIpHttpClientThread hr = new TcnTcpIpHttpClientThread(aIpAdress, "GET", "") {
            @Override
            protected void OnRxSuccess(StatusLine statusline, String aData, Map<String, String> aHeaders) {
                super.OnRxSuccess(statusline, aData, aHeaders);
                TcnDebugger.TcnDebuggerLogStack("AsyncGetInfo",aData,DEBUG_TO_FILE);
                Gson gson = new Gson();
                // The raw HashMap class is the target type Gson gets for the reply.
                Type type = new HashMap<String, String>().getClass();
                Map<String, String> map = gson.fromJson(aData, type);
                FioAsyncGetInfoResult(map);
                mSyncTableGetInfoJobs.remove(queryAction);
                mMainPC = 102;
            }
            @Override
            protected void OnRxFail(StatusLine statusline, String aMessage) {
                super.OnRxFail(statusline, aMessage);
                mSyncTableGetInfoJobs.remove(queryAction);
                mMainPC = 999;
            }
            @Override
            protected void OnRxTimeOut() {
                super.OnRxTimeOut();
                mSyncTableGetInfoJobs.remove(queryAction);
                mMainPC = 999;
            }
            @Override
            protected void OnRxNoResponse(String aMessage) {
                super.OnRxNoResponse(aMessage);
                mSyncTableGetInfoJobs.remove(queryAction);
                mMainPC = 999;
            }
        };
        result = true;
        return result;
    }
    /**
     * Replaces a table's content with the server's JSON. If the parse gives null, or the table is
     * busy, the table is left untouched. Otherwise the records and header are cleared, each JSON
     * record's data map becomes one AddRecord call, the header entries are copied, and the table
     * is saved and marked active.
     */
    private void FioFromJsonDataString(TcnTable aTab, String aData,boolean aUpdateIfExist,boolean aEraseBeforeUpdate,boolean aSkipIfExist) {
        //Create TcnServerTableWebApiFormio destination object
        TcnServerTableWebApiFormioXml.FormioStructuredTable jsonDataTable=new Gson().fromJson(aData, TcnServerTableWebApiFormioXml.FormioStructuredTable.class);
        if (jsonDataTable==null){
            TcnDebugger.TcnDebuggerLogStack("FromJsonDataString ERROR Table jsonDataTable.records structure not found",aTab.FileGetFullName(),DEBUG_TO_FILE);
            return;
        }
        if (aTab.mBusy) {
            TcnDebugger.TcnDebuggerLogStack("FromJsonDataString WARNING Table is Busy",aTab.FileGetFullName(),DEBUG_TO_FILE);
            return;
        } else  {
            // Clearing before adding means a reply replaces the local records instead of merging
            // with them.
            aTab.ClearRecords(true);
            aTab.mXmlHeader.clear();

            //Populate records
            boolean aOldXmlAddRecordTimestamp= aTab.mXmlAddRecordTimestamp;
            // Switched off while the server records are added and restored after FileSave, so
            // later local additions see the flag as it was before the load.
            aTab.mXmlAddRecordTimestamp=false;
            ArrayList<String> aFieldsNames=new ArrayList<String>();
            ArrayList<String> aFieldsValues=new ArrayList<String>();
            for (TcnServerTableWebApiFormioXml.FormioTableRecord ar:jsonDataTable.records){
                // The two lists are reused for every record, so they are cleared first; names and
                // values stay paired by index within one record's data map.
                aFieldsNames.clear();
                aFieldsValues.clear();
                for(Map.Entry<String, String> entry : ar.data.entrySet()) {
                    aFieldsNames.add(entry.getKey());
                    aFieldsValues.add(entry.getValue());
                }
                aTab.AddRecord(aFieldsNames,aFieldsValues,false,false,false);
            }
            //Populate header
            for(Map.Entry<String, String> entry : jsonDataTable.header.entrySet()) {
                // The header is filled only after all records have been added, because mXmlHeader
                // was cleared at the start.
                aTab.mXmlHeader.add(new TcnTableXml.TcnXmlHeaderItem(entry.getKey(), entry.getValue()));
            }

            aTab.FileSave();
            //Restore old values
            aTab.mXmlAddRecordTimestamp =aOldXmlAddRecordTimestamp;
            // Set only on this path; a null parse or a busy table leaves mActive as it was.
            aTab.mActive=true;
            }
    }
    @Override
    protected boolean AsyncLoadTable(final TcnTable aTab) {
        // Loads one table from the server. On success the reply replaces the table's content, the
        // table is saved and mMainPC becomes 302. Every outcome removes the table from both
        // mDatabase.mMainTableList and mSyncTableGetRecordsJobs, so the records queue never offers
        // the same table twice in a row.
        String apiurl=FioGetRecordsQueryComposer(aTab);
        TcnDebugger.TcnDebuggerLogStack("AsyncLoadTable",apiurl, DEBUG_TO_FILE);
        final TcnTcpIpHttpClientThread hr = new TcnTcpIpHttpClientThread(apiurl, "GET", "") {
            @Override
            protected void OnRxSuccess(StatusLine statusline, String aData, Map<String, String> aHeaders) {
                super.OnRxSuccess(statusline, aData, aHeaders);
                TcnDebugger.TcnDebuggerLogStack("AsyncLoadTableOnRxSuccess",apiurl, DEBUG_TO_FILE);
                FioFromJsonDataString(aTab,aData,true,true,true);
                // Saves again even when FioFromJsonDataString returned early, writing the table's
                // current content to its file.
                aTab.FileSave();
                mDatabase.mMainTableList.remove(aTab);
                mSyncTableGetRecordsJobs.remove(aTab);
                mMainPC =302;

            }
            @Override
            protected void OnRxFail(StatusLine statusline, String aMessage) {
                super.OnRxFail(statusline, aMessage);
                mDatabase.mMainTableList.remove(aTab);
                mSyncTableGetRecordsJobs.remove(aTab);
                TcnDebugger.TcnDebuggerLogStack("AsyncLoadTableOnRxFail",apiurl, DEBUG_TO_FILE);
                mMainPC = 999;
            }
            @Override
            protected void OnRxTimeOut() {
                super.OnRxTimeOut();
                mDatabase.mMainTableList.remove(aTab);
                mSyncTableGetRecordsJobs.remove(aTab);
                TcnDebugger.TcnDebuggerLogStack("AsyncLoadTableOnRxTimeOut",apiurl, DEBUG_TO_FILE);
                mMainPC = 999;
            }
            @Override
            protected void OnRxNoResponse(String aMessage) {
                super.OnRxNoResponse(aMessage);
                mDatabase.mMainTableList.remove(aTab);
                mSyncTableGetRecordsJobs.remove(aTab);
                TcnDebugger.TcnDebuggerLogStack("AsyncLoadTableOnRxNoResponse",apiurl, DEBUG_TO_FILE);
                mMainPC = 999;

            }
        };
        // Reports true once the client exists; the result arrives through the callbacks.
        return true;
    }


    // ********
    // ****  Internal Callbacks  ****
    // ********
    @Override
    public void ExecuteFirstStart(){
        // 900 enters the discovery part of the step sequence, which AsyncSerialTestSyncroServer
        // moves on through 901/902, 911/912 and 903.
        mMainPC=900;
        SetStatus(TcnDriverTableStatus.tdtsScanning);
    }
    @Override
    protected void ExecuteActionStart(){
        // 100 starts the action part of the step sequence; the info, records and table list steps
        // carry it on from there.
        mMainPC=100;
    }
    @Override
    protected void AsyncMulticastTestSyncroServer() {
    //Discovery syncro server
    if (TcnApplication.mApplication.TestDeviceIsOnline()==false){
        // With the device offline the multicast server is stopped and no scanner message is sent.
        TcnDebugger.TcnDebuggerLogStack("AsyncMulticastTestSyncroServer","DeviceOffLine",false);
        MulticastServerStop();
    } else  {
        MulticastServerStart();
        MulticastSocket mcSocket = null;
        try {
            InetAddress address = InetAddress.getByName(mMulticastGroupAddress);
            // The socket binds to mMultiCastRxPort and the datagram goes to that same port;
            // mMultiCastTxPort is not read in this method.
            mcSocket = new MulticastSocket(mMultiCastRxPort);
            mcSocket.joinGroup(address);

            // Sends the scanner message once to the group; this method reads no reply.
            byte[] msg = mMulticastScannerMessage.getBytes(StandardCharsets.UTF_8);
            DatagramPacket dgPacket = new DatagramPacket(msg, msg.length, address, mMultiCastRxPort);
            mcSocket.send(dgPacket);
            TcnDebugger.TcnDebuggerLogStack("AsyncTestMulticastSyncroServer","Start",false);

            mcSocket.leaveGroup(address);
            mcSocket.close();

        } catch(IOException ex){
            ex.printStackTrace();
        } finally {
            // Closes the socket even when joining or sending throws; closing an already closed
            // socket again has no effect.
            if (mcSocket != null) mcSocket.close();
        }
    }
}
    @Override
    protected void AsyncSerialTestSyncroServer() {
        //Check TcnServerTableWebApiFormio
        String apiurl=FioScanServerQueryComposer();
        TcnDebugger.TcnDebuggerLogStack("AsyncTestSerialSyncroServer",apiurl,DEBUG_TO_FILE);
        // Probes the server with OPTIONS. If the body contains either marker string, mMainPC
        // becomes 903. Any other reply, or a failure, timeout or no response, steps 901 to 902 or
        // 911 to 912 and leaves any other value alone.
        final TcnTcpIpHttpClientThread hr = new TcnTcpIpHttpClientThread(apiurl, "OPTIONS", "") {
            @Override
            protected void OnRxSuccess(StatusLine statusline, String aResult, Map<String, String> aHeaders) {
                super.OnRxSuccess(statusline, aResult, aHeaders);
                if (aResult.contains("WebApiFormio")||aResult.contains("ABCDEFGHIJK")) {
                    mMainPC = 903;
                } else {
                    if (mMainPC == 901) mMainPC = 902;
                    if (mMainPC == 911) mMainPC = 912;
                }
            }
            @Override
            protected void OnRxFail(StatusLine statusline, String aMessage) {
                super.OnRxFail(statusline, aMessage);
                if (mMainPC == 901) mMainPC = 902;
                if (mMainPC == 911) mMainPC = 912;
            }
            @Override
            protected void OnRxTimeOut() {
                super.OnRxTimeOut();
                if (mMainPC == 901) mMainPC = 902;
                if (mMainPC == 911) mMainPC = 912;
            }
            @Override
            protected void OnRxNoResponse(String aMessage) {
                super.OnRxNoResponse(aMessage);
                if (mMainPC == 901) mMainPC = 902;
                if (mMainPC == 911) mMainPC = 912;
            }
        };
    }
    @Override
    protected void AsyncGetTableList(String aPath) {
        String apiurl=FioGetTableListQueryComposer(aPath);
        TcnDebugger.TcnDebuggerLogStack("AsyncGetTableList",apiurl,DEBUG_TO_FILE);
        // Requests the folder listing with OPTIONS. Success parses the body into
        // mStructuredTableList and sets 402; each of the three error callbacks sets 999.
        final TcnTcpIpHttpClientThread hr = new TcnTcpIpHttpClientThread(apiurl, "OPTIONS", "") {
            @Override
            protected void OnRxSuccess(StatusLine statusline, String aResult, Map<String, String> aHeaders) {
                super.OnRxSuccess(statusline, aResult, aHeaders);
                Gson gson = new Gson();
                mStructuredTableList =(TcnServerTableWebApiFormioJson.FormioStructuredTable) gson.fromJson(aResult, (Type) TcnServerTableWebApiFormioXml.FormioStructuredTable.class);
                mMainPC=402;
            }
            @Override
            protected void OnRxFail(StatusLine statusline, String aMessage) {
                super.OnRxFail(statusline, aMessage);
                mMainPC=999;
            }
            @Override
            protected void OnRxTimeOut() {
                super.OnRxTimeOut();
                mMainPC=999;
            }
            @Override
            protected void OnRxNoResponse(String aMessage) {
                super.OnRxNoResponse(aMessage);
                mMainPC=999;
            }
        };
    }
    @Override
    protected void ExecuteActionGetInfo(){
        // With no info job left the sequence goes straight to 200. Otherwise the first queued job
        // is sent, 101 marks the wait, and the reply counter starts again at 0.
        if (mSyncTableGetInfoJobs.size()==0) {
            mMainPC=200;
        } else {
            FioAsyncGetInfo(mSyncTableGetInfoJobs.get(0));
            mMainPC=101;
            mSyncServerReplyErrorTimeout=0;
        }
    }
    @Override
    protected void ExecuteActionGetInfo1(){
        //Waits for the reply, gives up after 6000 calls
        mSyncServerReplyErrorTimeout++;
        // Counts calls, not elapsed time: the 6001st call without a reply sets 999. A callback
        // that fires before then has already set 102 or 999.
        if (mSyncServerReplyErrorTimeout>6000) {
            TcnDebugger.TcnDebuggerLogStack("Timeout Occurred",mMainPC,DEBUG_TO_FILE);
            mMainPC = 999;
        }
    }
    @Override
    protected void ExecuteActionGetInfo2(){
        // After the info reply the sequence continues at 200.
        mMainPC=200;
    }
    @Override
    protected void ExecuteActionGetRecords(){
        // With no table queued the sequence moves to 400. Otherwise the first queued table is
        // loaded and 301 marks the wait. The callbacks remove that table, so repeated passes work
        // through the queue one table at a time.
        if (mSyncTableGetRecordsJobs.size()==0) {
            mMainPC=400;
        }
        else{
            TcnDebugger.TcnDebuggerLogStack("AsyncLoadTable",mSyncTableGetRecordsJobs.get(0).mFileName+mSyncTableGetRecordsJobs.get(0).FileGetSuffix(),DEBUG_TO_FILE);
            AsyncLoadTable(mSyncTableGetRecordsJobs.get(0));
            mMainPC=301;
            // Resets the wait counter shared with the info step, so a previous wait does not
            // shorten this one.
            mSyncServerReplyErrorTimeout=0;
        }
    }
    @Override
    protected int ExecuteAsyncSendSyncroBufferFile(){
        // Handles at most one buffer file per call and reports the result: 0 when nothing was done
        // (ghost mode, missing folder or empty folder); 1 when the file was deleted because it
        // could not be read, had fewer than four lines, or named an unknown method; 2 when the
        // file was handed to FioAsyncSendSyncroBufferFile.
        int aResult=0;

        //Just don't send anything in Ghost Mode
        if (mGhostMode) {aResult=0;return aResult;}
        //
        File folder = new File(mDatabase.mFilesRootPath+"/"+mDatabase.FilesGetSyncroFolder()+"/");
        // listFiles returns null for a missing or unreadable folder, and its order is not
        // specified, so index 0 is whichever file the platform lists first.
        File[] listOfFiles = folder.listFiles();
        if (listOfFiles!=null) {
            if (listOfFiles.length>0) {
               TcnDebugger.TcnDebuggerLogStack("ListSyncroBufferFileLength",listOfFiles.length,DEBUG_TO_FILE);
               int aBufferFileIndex=0;//Get always the first file
                      File aFileInBuffer = listOfFiles[aBufferFileIndex];
                      TcnDebugger.TcnDebuggerLogStack("ListSyncroBufferFile ", aFileInBuffer.getAbsolutePath()+aFileInBuffer.getName(),DEBUG_TO_FILE);
                      try {
                          List<String> listOfStrings = FileUtils.readLines(aFileInBuffer, "UTF-8");
                          // A usable file has four lines, as written by DoAfterAddRecord and
                          // DoAfterSetField: URL, method, body and the server address in use when
                          // it was written.
                          if (listOfStrings.size() < 4) {
                              //Cancella il file corrotto
                              TcnDebugger.TcnDebuggerLogStack("ListSyncroBufferFileDelete1",aFileInBuffer.getAbsolutePath()+aFileInBuffer.getName(),DEBUG_TO_FILE);
                              aFileInBuffer.delete();//TODO Check e meglio spostarlo in una subdir backup per evitare di delezionare una situazione corrotta
                              aResult = 1;
                          } else if ((listOfStrings.get(1).equals("POST"))||(listOfStrings.get(1).equals("PUT"))||(listOfStrings.get(1).equals("DELETE"))||(listOfStrings.get(1).equals("PATCH"))){
                              if (!listOfStrings.get(3).equals(mSyncServerAddress)) {
                                  TcnDebugger.TcnDebuggerLogStack("ListSyncroBufferFileDelete3",aFileInBuffer.getAbsolutePath()+aFileInBuffer.getName(),DEBUG_TO_FILE);
                                  listOfStrings.set(0, listOfStrings.get(0).replace(listOfStrings.get(3), mSyncServerAddress));
                              }
                              if (FioAsyncSendSyncroBufferFile(aFileInBuffer, listOfStrings.get(0), listOfStrings.get(1),listOfStrings.get(2))==true) {
                                  aResult=2;
                              } else
                                  aResult=0;

                          }
                          else{
                              TcnDebugger.TcnDebuggerLogStack("ListSyncroBufferFileDelete2",aFileInBuffer.getAbsolutePath()+aFileInBuffer.getName(),DEBUG_TO_FILE);
                              aFileInBuffer.delete();//TODO Check e meglio spostarlo in una subdir corrotta per controllo successivo
                              aResult=1;
                          }
                      } catch (IOException aException) {
                          // A read error counts as a broken file: it is deleted and 1 is reported.
                          aException.printStackTrace();
                          //Cancella il file corrotto
                          aFileInBuffer.delete();//TODO Check e meglio spostarlo in una subdir backup per evitare di delezionare una situazione corrotta
                          aResult=1;
                      }
            }
            else aResult=0;
        } else aResult=0;
        return aResult;
    }
    //
    @Override
    protected void DoAfterAddRecord(TcnTableXml aTable, ArrayList<TcnTableXml.TcnXmlRecordItem> aRecord) {
        // Stores RecId plus the field map as the JSON body, then writes URL, POST, body and the
        // current server address as four newline-separated lines. Gson's default compact output
        // keeps the body on one line, which the line-based reader in
        // ExecuteAsyncSendSyncroBufferFile relies on.
        TcnServerTableWebApiFormioXml.FormioTableRecord aFormioJsonData=new TcnServerTableWebApiFormioXml.FormioTableRecord(aTable.GetFieldValue(aRecord,"RecId",""), aTable.XmlRecordToHashMap(aRecord));
        String aHttpTxBody=new Gson().toJson(aFormioJsonData);
        String aBufferFileContent=FioAddRecordsQueryComposer(aTable,aRecord)+"\nPOST\n"+aHttpTxBody+"\n"+mSyncServerAddress;
        //Write syncroBufferFile
        aTable.mDatabase.DoWriteSyncroBufferFile(aTable,aBufferFileContent);

        super.DoAfterAddRecord(aTable,aRecord);
    }
    @Override
    protected void DoAfterSetField(TcnTableXml aTable, ArrayList<TcnTableXml.TcnXmlRecordItem> aRecord, String aFieldName, String aValue ) {
        // The body's id is left empty and the record is found by recid in the URL. The whole
        // record is sent with PUT, not only aFieldName and aValue.
        TcnServerTableWebApiFormioXml.FormioTableRecord aFormioJsonData=new TcnServerTableWebApiFormioXml.FormioTableRecord("", aTable.XmlRecordToHashMap(aRecord));
        String aHttpTxBody=new Gson().toJson(aFormioJsonData);
        String aBufferFileContent=FioSetRecordsQueryComposer(aTable,aRecord)+"\nPUT\n"+aHttpTxBody+"\n"+mSyncServerAddress;
        //Write syncroBufferFile
        aTable.mDatabase.DoWriteSyncroBufferFile(aTable,aBufferFileContent);
        // Logs the table's record count after the edit has been buffered.
        TcnDebugger.TcnDebuggerLogStack("SetField",aTable.mXmlRecords.size(),DEBUG_TO_FILE);
        super.DoAfterSetField( aTable,aRecord,aFieldName,aValue );
    }

}
