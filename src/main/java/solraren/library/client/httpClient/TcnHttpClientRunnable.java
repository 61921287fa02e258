/*
 * Drives one TcnHttpClientAsync download from a Handler that re-runs this Runnable every 100 ms,
 * with Pc as a small state machine. Start resets state and posts the first tick; tick 0 launches
 * the download and moves to the waiting state, while the async callbacks, running on the worker
 * thread, set Pc to 2 on success or 9000 with mErrorMessage on failure. The next tick then reports
 * through OnSuccess or OnError and calls Stop, which ends the re-posting.
 */
package solraren.library.client.httpClient;

import android.os.Handler;
import android.os.StrictMode;

import java.net.InetAddress;
import java.net.UnknownHostException;

import solraren.library.debugger.TcnDebugger;

public class TcnHttpClientRunnable implements Runnable {
    /**
     * Created with no Looper argument, so it binds to the thread that constructs this object, and
     * run executes there.
     */
    private final Handler handler             = new Handler()  ;
    private volatile long                   startTime            ;
    private volatile long                   elapsedTime          ;
    /**
     * A fresh instance is made on each Start because an AsyncTask can be executed only once.
     */
    TcnHttpClientAsync mTcnHttpClientAsync;
    InetAddress             mInetAddress         = null            ;
    String                  mServerAddress       = ""              ;
    String                  mRemoteFilePath      = ""              ;
    String                  mRemoteFileName      = ""              ;
    String                  mLocalFilePath       = ""              ;
    String                  mLocalFileName       = ""              ;
    String                  mErrorMessage        = ""              ;
    /**
     * 0 starts the download, 1 waits, 2 reports success, and any other value, such as 9000,
     * reports mErrorMessage as an error.
     */
    int                     Pc                   = 0               ;
    int                     RunnableTimeout      = 0               ;

    // =========================================================================================
    @Override
    public void run() {
        TcnDebugger.TcnDebuggerLog("HttpRunnable",String.valueOf(Pc));
        switch (Pc) {
            case 0:
                // --------------------------------------------------------------------
                // PC = 0 -> File Download
                // --------------------------------------------------------------------
                mTcnHttpClientAsync.execute("https://" + mServerAddress + "/" + mRemoteFilePath + "/" + mRemoteFileName);
                OnProgress("Downloading File", true);
                // Advancing at once means the next tick waits instead of executing the task a
                // second time.
                Pc++;
                break;
            case 1:
                // --------------------------------------------------------------------
                // PC = 1 -> File Transfer
                // --------------------------------------------------------------------
                break;
            case 2:
                // --------------------------------------------------------------------
                // PC = 2 -> Download success
                // --------------------------------------------------------------------
                OnSuccess("");
                Stop();
                break;
            default:
                // --------------------------------------------------------------------
                // ERROR cases
                // --------------------------------------------------------------------
                OnError("!! " + mErrorMessage);
                Stop();
                break;

        }
        // --------------------------------------------------------------------
        // Timeout test
        // --------------------------------------------------------------------
        RunnableTimeout++;
        // The counter rises on every tick in every state, so with 100 ms between ticks the limit
        // of 100 gives roughly 10 seconds before the download is cancelled.
        if (RunnableTimeout > 100 * 1) {
            // cancel(true) makes isCancelled true, which stops the copy loop at its next chunk.
            mTcnHttpClientAsync.cancel(true);
            OnError("Timeout");
            Stop();
        }
        // Stop earlier in this tick sets elapsedTime to a non-negative duration, so no further
        // tick is posted.
        if (elapsedTime == -1) {
            handler.postDelayed(this, 100);
        }
    }
    // =========================================================================================
    public void Start(String ServerAddress, String RemoteFilePath, String RemoteFileName, String LocalFilePath, String LocalFileName) {
        // The callbacks talk to run only by writing Pc and mErrorMessage, which the next tick
        // reads.
        mTcnHttpClientAsync = new TcnHttpClientAsync() {
            @Override
            protected void onProgressUpdate(String Progress) {
                TcnDebugger.TcnDebuggerLog("UpdateApp", Progress);
            }
            @Override
            protected void onError(String Error) {
                mErrorMessage = Error;
                TcnDebugger.TcnDebuggerLog("UpdateApp", "Error:" + Error);
                Pc = 9000;
            }
            @Override
            protected void onSuccess() {
                TcnDebugger.TcnDebuggerLog("UpdateApp","Success");
                Pc = 2;
            }
        };
        mServerAddress = ServerAddress;
        mRemoteFilePath = RemoteFilePath;
        mRemoteFileName = RemoteFileName;
        mLocalFilePath = LocalFilePath;
        mLocalFileName = LocalFileName;
        mTcnHttpClientAsync.mLocalFilePath = LocalFilePath;
        mTcnHttpClientAsync.mLocalFileName = LocalFileName;
        // Resetting the counters lets the same object be started again after a finished run.
        Pc =0;
        RunnableTimeout = 0;
        // Permits all operations on the calling thread so StrictMode does not throw for network or
        // disk work done there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        startTime = System.currentTimeMillis();
        elapsedTime = -1;
        handler.post(this);
    }
    // =========================================================================================
    public void Stop() {
        elapsedTime = System.currentTimeMillis() - startTime;
        handler.removeCallbacks(this);
    }

    // =========================================================================================
    InetAddress CheckServerName() {
        try {
            // Blocking DNS lookup of the server name; returns null when the host is unknown.
            return InetAddress.getByName(mServerAddress);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }
    // =========================================================================================
    protected void OnProgress(String Message, boolean ShowAlert) {
    }
    // =========================================================================================
    protected void OnSuccess(String Message) {
    }
    // =========================================================================================
    protected void OnError(String Message) {
    }
}
