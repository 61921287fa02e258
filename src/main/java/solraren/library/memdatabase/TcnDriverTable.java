/*
 * Runs a sync client as a polling state machine on its own thread. run calls Execute every few
 * milliseconds under the object's lock, and Execute passes control to one step method chosen by
 * mMainPC; each step does a little work and sets mMainPC to the next step. The scan steps look for
 * the sync server in one of three ways: probing one subnet address at a time, probing a fixed
 * address, or waiting for a multicast announcement. They count ticks in
 * mSyncServerReplyErrorTimeout to time out and retry. Once connected, the steps for buffers,
 * records, table folders and finish each return to the start step or advance within their phase,
 * and the start and records steps are left to subclasses. Status changes arm or disarm a
 * once-per-second auto refresh that calls DoRefresh on the tables listing the current second.
 */
package solraren.library.memdatabase;

import com.google.gson.internal.LinkedTreeMap;

import java.net.MulticastSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import solraren.library.debugger.TcnDebugger;
import solraren.library.multicastserver.TcnMulticastServer;
import solraren.library.tcpipclient.TcnTcpIpHttpClientVolley;
import solraren.library.utility.TcnNetwork;

abstract public class TcnDriverTable extends Thread  {
    /**
     * Each phase has a base value, and its later steps use the base plus 1 to 5. For example, the
     * second first-scan step is 901.
     */
    protected static final int CASE_ACTION_START = 0;
    protected static final int CASE_ACTION_BUFFERS = 600;
    protected static final int CASE_ACTION_GET_INFO = 100;
    protected static final int CASE_ACTION_SEND_BUFFERS = 200;
    protected static final int CASE_ACTION_GET_RECORDS = 300;
    protected static final int CASE_ACTION_SYNCRO_FOLDER = 400;
    protected static final int CASE_ACTION_FINISH = 500;
    protected static final int CASE_ACTION_FIRST_SCAN = 900;
    protected static final int CASE_ACTION_LOST_SCAN = 910;
    protected static final int CASE_ACTION_DISCONNECTED = 999;
    public static final Boolean DEBUG_TO_FILE = false;

    protected String mLocalIpAddress = "";

    /**
     * Read by ExecuteActionSyncroFolder2, which turns each record's DatabaseFolder and TableName
     * into a table queued for record fetching.
     */
    protected TcnServerTableWebApiFormioJson.FormioStructuredTable mStructuredTableList;

    public List <String> mSyncLog = new ArrayList<>();
    /**
     * Folder names waiting to be listed. Only the head is worked on, and it is removed once its
     * table list has been queued.
     */
    protected List <String> mSyncTableFolderJobs = new ArrayList<>();
    protected List <String> mSyncTableGetInfoJobs = new ArrayList<>();
    protected TcnDatabase mDatabase = null;
    /**
     * Multicast timeouts allowed before scanning falls back to serial probing. The counter must
     * exceed this, so the fallback happens on the sixth timeout.
     */
    protected static final int SERVER_SCAN_KNOWN_RETRY = 5;
    /**
     * Last octet of the next subnet address to probe. ExecuteActionFirstScan2 steps it through 1
     * to 253 and then wraps back to 1.
     */
    protected int mSyncServerStartAddress = 0;
    /**
     * Counts Execute ticks while a step waits for a reply. Each tick is one pass plus a 5 ms
     * sleep, so a limit of 5000 lasts at least 25 seconds.
     */
    protected int mSyncServerReplyErrorTimeout = 0;
    /**
     * Tables still waiting for their records. The list is cleared on connect and on disconnect,
     * and while it is not empty ExecuteActionFinish does not report the presetted status.
     */
    protected List <TcnTable> mSyncTableGetRecordsJobs = new ArrayList<>();

    /**
     * When non-empty, scanning probes only this address with the serial test and never walks the
     * subnet or switches to multicast.
     */
    public String mSyncServerFixedAddress = "";
    public String mSyncServerAddress = "";
    public int mSyncServerPort = 3001;
    public boolean mGhostMode = false;
    public String mSyncServerWelcomeMessage = "";

    protected boolean mMulticastEnabled = false;
    protected int mMultiCastRxPort = 0;
    protected int mMultiCastTxPort = 0;
    protected String mMulticastGroupAddress = "";
    protected String mMulticastScannerMessage = "";
    protected int mMulticastSerialRetryKnown = 0;
    protected TcnMulticastServer mMulticastServer = null;
    /**
     * True selects the serial, address-by-address test and false selects the multicast test. The
     * multicast listener ignores announcements while this is true.
     */
    public boolean mMulticastSerialTestFlag = true;

    public TcnTcpIpHttpClientVolley mHttpClientVolley = null;

    public enum TcnDriverTableStatus {
        tdtsNone,
        tdtsInitialized,
        tdtsScanning,
        tdtsConnected,
        tdtsPresetted }
    /**
     * Changed only through SetStatus, so that entering presetted or scanning also presets the auto
     * refresh counter.
     */
    private TcnDriverTableStatus mStatus = TcnDriverTableStatus.tdtsNone;

    /**
     * Current step of the state machine. With -1, the next tick calls ExecuteFirstStart.
     */
    protected int mMainPC = -1;
    protected int mEmptyBufferFileRetry = 0;
    private int mMainPrescaler = 0;
    /**
     * Seconds into the refresh cycle. A negative value stops TablesDoAutoRefresh from running.
     */
    public int mTimeAutoRefreshCounter = -1;
    public int mTimeAutoRefreshLimit = 60;
    /**
     * Wall-clock time in milliseconds before which no refresh tick happens.
     */
    public long mTimeAutoRefreshNext = 0;

    public TcnDriverTable(TcnDatabaseXml database) {
        mDatabase = (TcnDatabase) database;
    }
    public TcnDriverTable(TcnDatabaseJson database) {
        mDatabase = (TcnDatabase) database;
    }

    public abstract int AsyncTestSyncroBufferFile();
    protected abstract int ExecuteAsyncSendSyncroBufferFile();
    protected abstract void AsyncSerialTestSyncroServer();
    protected abstract void AsyncMulticastTestSyncroServer();
    protected abstract void AsyncGetTableList(String databaseFolder);
    protected abstract boolean AsyncLoadTable(TcnTable table);
    public abstract void AsyncDeleteSyncroBufferFiles();

    protected void DoAfterSetRecord(TcnTableXml table, ArrayList<TcnTableXml.TcnXmlRecordItem> record) {
        // virtual
    }
    protected void DoAfterSetField(TcnTableXml table, ArrayList<TcnTableXml.TcnXmlRecordItem> record, String fieldName, String fieldValue) {
        // virtual
    }
    protected void DoAfterAddRecord(TcnTableXml table, ArrayList<TcnTableXml.TcnXmlRecordItem> record) {
        // virtual
    }
    protected void DoBeforeDelRecord(TcnTableXml table, int recordIndex) {
        // virtual
    }
    protected void DoAfterDelRecord(TcnTableJson table, LinkedTreeMap formioRecords) {
        // virtual
    }
    protected void DoAfterSetRecord(TcnTableJson table, LinkedTreeMap formioRecords) {
        // virtual
    }
    protected void DoAfterPatchRecord(TcnTableJson table) {
        // virtual
    }
    protected void DoSyncTable(TcnTableJson table) {
        // virtual
    }
    protected void DoAfterAddRecord(TcnTableJson table, LinkedTreeMap formioRecords) {
        // virtual
    }
    protected void ExecuteActionSendBuffers1() {
    }
    protected abstract void ExecuteActionStart();
    protected abstract void ExecuteActionGetRecords();
    /**
     * Maps the sender's result to the next step. 0 goes on to fetching records, 1 runs this step
     * again and 2 moves to the step after it. Any other result leaves mMainPC as it is, so this
     * step also repeats.
     */
    protected void ExecuteActionSendBuffers() {
        int errorCode;
        errorCode = ExecuteAsyncSendSyncroBufferFile();
        switch (errorCode) {
            case 0:
                mMainPC = CASE_ACTION_GET_RECORDS;
                break;
            case 1:
                mMainPC = CASE_ACTION_SEND_BUFFERS;
                break;
            case 2:
                mMainPC = CASE_ACTION_SEND_BUFFERS + 1;
                break;
        }
    }
    protected void ExecuteActionGetInfo() {
    }

    protected void ExecuteActionGetInfo1() {
    }

    protected void ExecuteActionGetInfo2() {
    }

    /**
     * Logs the current step about once every 60001 ticks, so the log shows at intervals where the
     * loop sits.
     */
    protected void ExecuteDebug() {
        mMainPrescaler += 1;
        if (mMainPrescaler > 60000) {
            TcnDebugger.TcnDebuggerLogStack("Execute", String.valueOf(mMainPC), false);
            mMainPrescaler = 0;
        }
    }
    /**
     * Waits for the records reply. If no other code moves mMainPC within 6001 ticks, the server is
     * treated as lost.
     */
    protected void ExecuteActionGetRecords1() {
        mSyncServerReplyErrorTimeout += 1;
        if (mSyncServerReplyErrorTimeout > 6000) {
            TcnDebugger.TcnDebuggerLogStack("Timeout Occourred", mMainPC, DEBUG_TO_FILE);
            mMainPC = CASE_ACTION_DISCONNECTED;
        }
        // virtual
    }
    protected void ExecuteActionGetRecords2() {
        mMainPC = CASE_ACTION_GET_RECORDS;
        // virtual
    }
    protected void ExecuteActionGetRecords3() {
        mMainPC = CASE_ACTION_GET_RECORDS;
        // virtual
    }

    /**
     * Same reply timeout as ExecuteActionGetRecords1, here while the table list for the head
     * folder is awaited.
     */
    protected void ExecuteActionSyncroFolder1() {
        mSyncServerReplyErrorTimeout += 1;
        if (mSyncServerReplyErrorTimeout > 6000) {
            TcnDebugger.TcnDebuggerLogStack("Timeout Occourred", mMainPC, DEBUG_TO_FILE);
            mMainPC = CASE_ACTION_DISCONNECTED;
        }
        // virtual
    }

    /**
     * Builds an XML table for each listed record and queues it for fetching. It then drops the
     * head folder job, so a later ExecuteActionSyncroFolder lists the following folder.
     */
    protected void ExecuteActionSyncroFolder2() {
        TcnTable table;
        TcnDebugger.TcnDebuggerLogStack("TableList Files", mStructuredTableList.records.size(), DEBUG_TO_FILE);
        for (TcnServerTableWebApiFormioJson.FormioTableRecord r : mStructuredTableList.records) {
            table = new TcnTableXml(mDatabase,r.data.get("DatabaseFolder"),r.data.get("TableName"), false);
            mSyncTableGetRecordsJobs.add(table);
        }
        mSyncTableFolderJobs.remove(0);
        mMainPC = CASE_ACTION_START;
    }
    /**
     * With no folder left it moves to the buffers step. Otherwise it requests the head folder's
     * table list and waits in the next step.
     */
    protected void ExecuteActionSyncroFolder() {
        // virtual
        if(mSyncTableFolderJobs.size() == 0) {
            mMainPC = CASE_ACTION_BUFFERS;
            return;
        }
        AsyncGetTableList(mSyncTableFolderJobs.get(0));
        mSyncServerReplyErrorTimeout = 0;
        mMainPC = CASE_ACTION_SYNCRO_FOLDER + 1;
    }

    /**
     * Pauses for 2001 ticks, at least about 10 seconds, before scanning again.
     */
    protected void ExecuteActionFirstScan5() {
        mSyncServerReplyErrorTimeout += 1;
        if (mSyncServerReplyErrorTimeout > 2000) {
            mMainPC = CASE_ACTION_FIRST_SCAN;
        }
    }

    /**
     * When multicast is enabled and no fixed address is set, the rescan switches to multicast. It
     * then pauses in the next step before rescanning.
     */
    protected void ExecuteActionLostScan2() {
        if (mMulticastEnabled && mSyncServerFixedAddress.equals("")) {
            mMulticastSerialTestFlag = false;
        }
        mSyncServerReplyErrorTimeout = 0;
        mMainPC = CASE_ACTION_LOST_SCAN + 3;
    }

    /**
     * Pauses for 1001 ticks before ExecuteActionLostScan probes again.
     */
    protected void ExecuteActionLostScan3() {
        mSyncServerReplyErrorTimeout += 1;
        if (mSyncServerReplyErrorTimeout > 1000) {
            mMainPC = CASE_ACTION_LOST_SCAN;
        }
    }

    /**
     * Starts the pause of ExecuteActionFirstScan5 with a fresh counter.
     */
    protected void ExecuteActionFirstScan4() {
        mSyncServerReplyErrorTimeout = 0;
        mMainPC = CASE_ACTION_FIRST_SCAN + 5;
        // virtual
    }

    /**
     * Reached when a probe succeeds. It reports the connection, which also clears pending record
     * jobs, then hands over to the start step.
     */
    protected void ExecuteActionFirstScan3() {
        SetStatus(TcnDriverTableStatus.tdtsConnected);
        OnSyncServerConnected(mSyncServerAddress);
        mMainPC = CASE_ACTION_START;
        // virtual
    }

    /**
     * Moves to the next candidate: multicast mode if it is enabled, otherwise the next last octet,
     * so 253 wraps to 1. With a fixed address it simply retries.
     */
    protected void ExecuteActionFirstScan2() {
        if (mSyncServerFixedAddress.equals("")) {
            if (mMulticastEnabled) {
                mMulticastSerialTestFlag = false;
            } else {
                mSyncServerStartAddress += 1;
                if (mSyncServerStartAddress > 253) {
                    mSyncServerStartAddress = 1;
                }
            }
        }
        mMainPC = CASE_ACTION_FIRST_SCAN;
        // virtual
    }

    /**
     * Waits for the probe result. A fixed address is retried after 5001 ticks. Serial subnet
     * probing waits here with no timeout until another step or callback changes mMainPC. Multicast
     * mode retries after 5001 ticks and, after more than five such timeouts, falls back to serial
     * probing.
     */
    protected void ExecuteActionFirstScan1() {
        if (!mSyncServerFixedAddress.equals("")) {
            mSyncServerReplyErrorTimeout += 1;
            if (mSyncServerReplyErrorTimeout > 5000) {
                mMainPC = CASE_ACTION_FIRST_SCAN;
            }
            return;
        }
        if (mMulticastSerialTestFlag) {
            return;
        }
        mSyncServerReplyErrorTimeout += 1;
        if (mSyncServerReplyErrorTimeout > 5000) {
            mMulticastSerialRetryKnown += 1;
            if (mMulticastSerialRetryKnown > SERVER_SCAN_KNOWN_RETRY) {
                mMulticastSerialRetryKnown = 0;
                mMulticastSerialTestFlag = true;
            }
            mMainPC = CASE_ACTION_FIRST_SCAN;
        }
    }

    /**
     * Reports the loss and prefers multicast for the rescan when allowed. It then joins the
     * lost-scan pause at step 913.
     */
    protected void ExecuteActionDisconnected() {
        if (mMulticastEnabled && mSyncServerFixedAddress.equals("")) {
            mMulticastSerialTestFlag = false;
        }
        OnSyncServerDisconnected(mSyncServerAddress);
        mSyncServerReplyErrorTimeout = 0;
        mMainPC = CASE_ACTION_LOST_SCAN + 3;
        // virtual
    }

    /**
     * In serial mode it waits, with no timeout, for something else to move mMainPC. In multicast
     * mode it retries after 501 ticks and falls back to serial after more than five retries.
     */
    protected void ExecuteActionLostScan1() {
        if (mMulticastSerialTestFlag) {
            return;
        }
        mSyncServerReplyErrorTimeout += 1;
        if (mSyncServerReplyErrorTimeout > 500) {
            mMulticastSerialRetryKnown += 1;
            if (mMulticastSerialRetryKnown > SERVER_SCAN_KNOWN_RETRY) {
                mMulticastSerialRetryKnown = 0;
                mMulticastSerialTestFlag = true;
            }
            mMainPC = CASE_ACTION_LOST_SCAN;
        }
    }

    /**
     * Probes again in the mode chosen by mMulticastSerialTestFlag. mSyncServerAddress is reused,
     * not recomputed, so serial mode tests the last probed or announced address.
     */
    protected void ExecuteActionLostScan() {
        SetStatus(TcnDriverTableStatus.tdtsScanning);
        if (mMulticastSerialTestFlag) {
            AsyncSerialTestSyncroServer();
        } else {
            AsyncMulticastTestSyncroServer();
        }
        mSyncServerReplyErrorTimeout = 0;
        mMainPC = CASE_ACTION_LOST_SCAN + 1;
    }

    protected void ExecuteActionBuffers() {
        // virtual
        mMainPC = CASE_ACTION_START;
    }

    public abstract void ExecuteFirstStart();

    /**
     * The presetted callback fires only on entering that status, but the auto refresh tick runs on
     * every pass through this step. Jobs queued by a refresh after the get-records step ran empty
     * are fetched first; the status is read before the jobs, as the refresh queues before it sets it.
     */
    protected void ExecuteActionFinish() {
        if(mStatus != TcnDriverTableStatus.tdtsPresetted) {
            if (mSyncTableGetRecordsJobs.size() > 0) {
                mMainPC = CASE_ACTION_START;
                return;
            }
            OnSyncServerPresetted(mSyncServerAddress);
        }
        TablesDoAutoRefresh();
        mMainPC = CASE_ACTION_START;
    }

    protected void ExecuteActionFirstScan() {
        mLocalIpAddress = TcnNetwork.TcnGetMyLocalIpAddress();
        SetStatus(TcnDriverTableStatus.tdtsScanning);
        if (mSyncServerFixedAddress.equals("")) {
            String [] ipSplit = mLocalIpAddress.split("\\.(?=[^.]+$)");
            mSyncServerAddress = ipSplit[0] + "." + String.valueOf(mSyncServerStartAddress);
            if (mSyncServerAddress.equals(mLocalIpAddress) && mMulticastSerialTestFlag) {
                mMainPC = CASE_ACTION_FIRST_SCAN + 2;
                return;
            }
            if (mMulticastSerialTestFlag) {
                AsyncSerialTestSyncroServer();
            } else {
                AsyncMulticastTestSyncroServer();
            }
        } else {
            mSyncServerAddress = mSyncServerFixedAddress;
            // A fixed address is always probed serially, overriding multicast mode.
            mMulticastSerialTestFlag = true;
            AsyncSerialTestSyncroServer();
        }
        mSyncServerReplyErrorTimeout = 0;
        mMainPC = CASE_ACTION_FIRST_SCAN + 1;
    }

    /**
     * Runs one step per call. A mMainPC value with no case runs nothing and stays unchanged.
     */
    protected void Execute() {
        ExecuteDebug();
        switch (mMainPC) {
            case -1:
                ExecuteFirstStart();
                break;
            case CASE_ACTION_START:
                ExecuteActionStart();
                break;
            case CASE_ACTION_SEND_BUFFERS + 1:
                ExecuteActionSendBuffers1();
                break;
            case CASE_ACTION_SEND_BUFFERS:
                ExecuteActionSendBuffers();
                break;
            case CASE_ACTION_GET_RECORDS + 3:
                ExecuteActionGetRecords3();
                break;
            case CASE_ACTION_GET_RECORDS + 2:
                ExecuteActionGetRecords2();
                break;
            case CASE_ACTION_GET_RECORDS + 1:
                ExecuteActionGetRecords1();
                break;
            case CASE_ACTION_GET_RECORDS:
                ExecuteActionGetRecords();
                break;
            case CASE_ACTION_SYNCRO_FOLDER + 2:
                ExecuteActionSyncroFolder2();
                break;
            case CASE_ACTION_SYNCRO_FOLDER + 1:
                ExecuteActionSyncroFolder1();
                break;
            case CASE_ACTION_SYNCRO_FOLDER:
                ExecuteActionSyncroFolder();
                break;
            case CASE_ACTION_GET_INFO + 2:
                ExecuteActionGetInfo2();
                break;
            case CASE_ACTION_GET_INFO + 1:
                ExecuteActionGetInfo1();
                break;
            case CASE_ACTION_GET_INFO:
                ExecuteActionGetInfo();
                break;
            case CASE_ACTION_FIRST_SCAN + 5:
                ExecuteActionFirstScan5();
                break;
            case CASE_ACTION_FIRST_SCAN + 4:
                ExecuteActionFirstScan4();
                break;
            case CASE_ACTION_FIRST_SCAN + 3:
                ExecuteActionFirstScan3();
                break;
            case CASE_ACTION_FIRST_SCAN + 2:
                ExecuteActionFirstScan2();
                break;
            case CASE_ACTION_FIRST_SCAN + 1:
                ExecuteActionFirstScan1();
                break;
            case CASE_ACTION_FIRST_SCAN:
                ExecuteActionFirstScan();
                break;
            case CASE_ACTION_LOST_SCAN + 3:
                ExecuteActionLostScan3();
                break;
            case CASE_ACTION_LOST_SCAN + 2:
                ExecuteActionLostScan2();
                break;
            case CASE_ACTION_LOST_SCAN + 1:
                ExecuteActionLostScan1();
                break;
            case CASE_ACTION_LOST_SCAN:
                ExecuteActionLostScan();
                break;
            case CASE_ACTION_DISCONNECTED:
                ExecuteActionDisconnected();
                break;
            case CASE_ACTION_BUFFERS:
                ExecuteActionBuffers();
                break;
            case CASE_ACTION_FINISH:
                ExecuteActionFinish();
                break;
        }
    }

    /**
     * Sets the first octet to probe and starts the thread. Thread.start throws if it is called a
     * second time.
     */
    public void StartClient(int mSyncServerStartAddress) {
        this.mSyncServerStartAddress = mSyncServerStartAddress;
        start();
    }

    @Override
    public void run() {
        while (true) {
            // The lock covers only the step, not the sleep, so the multicast listener can take it
            // between ticks. A runtime exception from a step is not caught here and ends run.
            synchronized (this) {
                Execute();
            }
            try {
                sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the listener only once; later calls return while one exists.
     */
    protected void MulticastServerStart() {
        if (mMulticastServer != null) {
            return;
        }
        mMulticastServer = new TcnMulticastServer() {
            @Override
            protected void OnRxMessage(MulticastSocket multicastSocket, String message, String ipAddress) {
                String mIpAddress = ipAddress.replaceAll("/", "");
                if (message.contains("FormioWebServerReady")) {
                    TcnDebugger.TcnDebuggerLogStack("FormioWebServer Found", mIpAddress, DEBUG_TO_FILE);
                    // Locked on the driver, so this change cannot interleave with a running step.
                    synchronized (TcnDriverTable.this) {
                        // Acts only in multicast mode. It stores the announcer's address, switches
                        // to serial and jumps to ExecuteActionLostScan, which probes that address.
                        if (mMulticastSerialTestFlag) {
                            return;
                        }
                        mSyncServerAddress = mIpAddress;
                        mMulticastSerialTestFlag = true;
                        mMainPC = CASE_ACTION_LOST_SCAN;
                    }
                }
            }
        };
        mMulticastServer.Initialize(mMulticastGroupAddress, mMultiCastTxPort, 0);
        // The listener's receive loop runs on a thread separate from the state machine.
        new Thread(mMulticastServer).start();
    }

    protected void MulticastServerStop() {
        if (mMulticastServer == null) {
            return;
        }
        // Stopping ends the server's thread and closes its socket; clearing the reference lets a
        // later MulticastServerStart create a new server.
        mMulticastServer.Stop();
        mMulticastServer = null;
    }

    /**
     * Clears queued record jobs, so a new connection starts with none.
     */
    protected void OnSyncServerConnected(String serverAddress) {
        TcnDebugger.TcnDebuggerLogStack("OnSyncServerConnected", mSyncServerAddress, DEBUG_TO_FILE);
        mSyncTableGetRecordsJobs.clear();
        SetStatus(TcnDriverTableStatus.tdtsConnected);
    }
    protected void OnSyncServerPresetted(String serverAddress) {
        TcnDebugger.TcnDebuggerLogStack("OnSyncServerPresetted", mSyncServerAddress, DEBUG_TO_FILE);
        SetStatus(TcnDriverTableStatus.tdtsPresetted);
    }

    protected void OnSyncServerDisconnected(String serverAddress) {
        TcnDebugger.TcnDebuggerLogStack("OnSyncServerDisconnected", mSyncServerAddress, DEBUG_TO_FILE);
        mSyncTableGetRecordsJobs.clear();
        SetStatus(TcnDriverTableStatus.tdtsScanning);
    }

    /**
     * Presets the refresh only on an actual change. Entering presetted starts the cycle at 0 and
     * entering scanning disables it with -1; other statuses leave the counter alone.
     */
    public void SetStatus(TcnDriverTableStatus status) {
        if(mStatus != status) {
            if(status == TcnDriverTableStatus.tdtsPresetted) {
                TablesDoAutoRefreshPreset(0);
            } else
            if(status == TcnDriverTableStatus.tdtsScanning) {
                TablesDoAutoRefreshPreset(-1);
            }
        }
        mStatus = status;
    }
    public TcnDriverTableStatus GetStatus() {
        return(mStatus);
    }
    public boolean TestStatus(TcnDriverTableStatus status) {
        return (mStatus == status);
    }
    //------------------------------------
    // Auto Refresh
    public void TablesDoAutoRefresh() {
        // Is Buffer Syncronization busy ?
        if(AsyncTestSyncroBufferFile() > 0) {
            return;
        }
        // Is Initialized by GetRecords Answer ?
        if(mTimeAutoRefreshCounter < 0) {
            return;
        }
        // time (ms)
        Long delta = new Date().getTime();
        // Ticks at most once a second. The next time is taken from now, not from the previous
        // target, so a late tick does not catch up skipped seconds.
        if(mTimeAutoRefreshNext > delta) {
            return;
        }
        mTimeAutoRefreshNext = delta + 1000;
        // Next Second
        mTimeAutoRefreshCounter += 1;
        // The counter is incremented before matching, so after a preset to 0 the values checked
        // run from 1 to mTimeAutoRefreshLimit and a listed 0 never matches. With limit 60, the
        // tick that reaches 60 refreshes the tables listing 60 and then resets the counter to 0.
        for (TcnTable table : mDatabase.mMainTableList) {
            if(table.mAutoRefreshTimeList != null) {
                if(table.mAutoRefreshTimeList.indexOf(mTimeAutoRefreshCounter) >= 0) {
                    table.DoRefresh();
                }
            }
        }
        if(mTimeAutoRefreshCounter >= mTimeAutoRefreshLimit) {
            mTimeAutoRefreshCounter = 0;
        }
    }
    /**
     * Sets the counter and delays the first tick by a second; a value of -1 disables refreshing.
     */
    public void TablesDoAutoRefreshPreset(int seconds){
        mTimeAutoRefreshCounter = seconds;
        Long delta = new Date().getTime();
        mTimeAutoRefreshNext = delta + 1000;
    }
    protected void LogError(String errorMessage, String errorResponse, String errorUrl) {
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
        // Each call adds two lines, so the trim below keeps the last ten errors.
        mSyncLog.add(timeStamp + " " + errorMessage + " [" + errorResponse + "]");
        mSyncLog.add(timeStamp + " Url [" + errorUrl + "]");
        // Keep at most 20 log lines
        while(mSyncLog.size() > 20) {
            mSyncLog.remove(0);
        }
    }
}
