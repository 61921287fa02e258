/*
 * Keeps local JSON tables in step with an HTTP form server through a state machine that repeated
 * Execute calls advance. Record adds and edits are first written as four-line buffer files (URL,
 * method, JSON body, server address). Each pass replays those files one at a time, then downloads
 * every queued table, then starts over. The server is reached at a fixed address or found by
 * probing an address on the device's subnet with an HTTP GET, falling back to a UDP multicast
 * query whose reply a listener thread catches. HTTP requests run on client threads whose callbacks
 * move the state field mMainPC, while Execute starts requests and counts waiting ticks.
 */
package solraren.library.jsondatabase;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.http.StatusLine;

import solraren.library.android.generic.TcnApplication;
import solraren.library.debugger.TcnDebugger;
import solraren.library.multicastserver.TcnMulticastServer;
import solraren.library.tcpipclient.TcnTcpIpHttpClientThread;
import solraren.library.utility.TcnNetwork;
import solraren.library.utility.TncJson;

public class TcnJsonTableDriverFormio extends TcnJsonTableDriver {
    //----------> DEBUGGER
    public static final Boolean DEBUG_TO_FILE = true;
    /**
     * Static, so one value is shared by every instance: true means the server is tested by an HTTP
     * GET at mSyncServerAddress, false means a multicast query is sent instead.
     */
    public static boolean ServerSerialTestFlag = true;
    public static final boolean SERVER_SCAN_USE_MULTICAST = true;
    public static final int SERVER_SCAN_KNOWN_RETRY = 5;
    /**
     * Base codes of the state machine in Execute; sub-states are these values plus 1 to 3, for
     * example CASE_ACTION_FIRST_SCAN + 1 (901) waits for the probe result.
     */
    public static final int CASE_ACTION_START = 0;
    public static final int CASE_ACTION_SEND_BUFFERS = 200;
    public static final int CASE_ACTION_GET_RECORDS = 300;
    public static final int CASE_ACTION_FINISH = 500;
    public static final int CASE_ACTION_DISCONNECTED = 999;
    public static final int CASE_ACTION_FIRST_SCAN = 900;
    public static final int CASE_ACTION_LOST_SCAN = 910;
    /**
     * Queue of tables waiting for download: DoSyncTable appends without duplicates,
     * CASE_ACTION_GET_RECORDS takes the head, and AsyncLoadTable's callbacks remove it.
     */
    List<TcnJsonTable> TableGetRecordsJobs = new ArrayList<>();
    List<String> TableSyncroFolderJobs = new ArrayList<>();
    List<String> TableGetInfoJobs = new ArrayList<>();
    //----------> Server Scanner Helpers
    int ReplyErrorTimeout = 0;
    /**
     * Counts expired multicast waits; ReplyErrorTimeout above it is the tick counter those waits
     * use, reset before each wait.
     */
    int ServerSerialTestRetryKnown = 0;
    /**
     * Form path used by ScanServerQueryComposer to probe whether a host is the sync server.
     */
    public String ServerConfigFormId = "form-server-config";
    private TcnMulticastServer MulticastServer;

    //--------------->Multicast
    private String mMulticastGroupAddress;
    private int mMultiCastRxPort;
    private int mMultiCastTxPort;
    private String mMulticastScannerMessage;


    //--------------->Formio
    public TcnJsonTableDriverFormio(TcnJsonDatabase aDatabase, String aSyncServerFixedAddress, int aSyncServerPort) {
        // Fixed-address setup: the scan in Execute skips discovery and always tests this address
        // with an HTTP GET.
        super(aDatabase);
        mSyncServerFixedAddress = aSyncServerFixedAddress;
        mSyncServerPort = aSyncServerPort;
    }

    public TcnJsonTableDriverFormio(TcnJsonDatabase aDatabase, String aMulticastGroupAddress, int aMultiCastRxPort, int aMultiCastTxPort, String aMulticastScannerMessage, int aSyncServerPort) {
        // Discovery setup: replies are heard on the Tx port and queries are sent to the group on
        // the Rx port, as used in MulticastServerStart and AsyncMulticastTestSyncroServer.
        super(aDatabase);
        mMulticastGroupAddress = aMulticastGroupAddress;
        mMultiCastRxPort = aMultiCastRxPort;
        mMultiCastTxPort = aMultiCastTxPort;
        mMulticastScannerMessage = aMulticastScannerMessage;
        mSyncServerPort = aSyncServerPort;
    }

    /**
     * Returns at once if a listener already exists, so repeated scans reuse one listener thread.
     */
    private void MulticastServerStart() {
        if (MulticastServer != null) return;
        MulticastServer = new TcnMulticastServer() {
            @Override
            protected void OnRxMessage(MulticastSocket aSocket, String aMessage, String aClientAddress) {
                String ResoledIp = aClientAddress.replaceAll("/", "");
                if (aMessage.contains("FormioWebServerReady")) {
                    TcnDebugger.TcnDebuggerLogStack("FormioWebServerFound", ResoledIp, DEBUG_TO_FILE);
                    synchronized (TcnJsonTableDriverFormio.this) {
                        // Locks on the driver; a reply that arrives while serial mode is already
                        // on is ignored, so only the first reply picks the address. Jumping to
                        // CASE_ACTION_LOST_SCAN then confirms that host with an HTTP GET.
                        if (ServerSerialTestFlag) return;
                        mSyncServerAddress = ResoledIp;
                        ServerSerialTestFlag = true;
                        mMainPC = CASE_ACTION_LOST_SCAN;
                    }
                }
            }
        };
        MulticastServer.Initialize(mMulticastGroupAddress, mMultiCastTxPort, 0);
        new Thread(MulticastServer).start();
    }

    private void MulticastServerStop() {
        // Dropping the reference after Stop lets MulticastServerStart create a fresh listener
        // later.
        if (MulticastServer == null) return;
        MulticastServer.Stop();
        MulticastServer = null;
    }

    /**
     * The query action is appended as is, without URL encoding.
     */
    public String GetInfoQueryComposer(String aQueryAction) {
        String Url = "http://" + mSyncServerAddress + ":" + mSyncServerPort + "/info/submission?";
        Url += "QueryAction" + "=" + aQueryAction;
        return Url;
    }

    /**
     * Download URL built from the table's mFormioQueryPath under the current server address and
     * port.
     */
    public String GetRecordsQueryComposer(TcnJsonTable aTable) {
        return "http://" + mSyncServerAddress + ":" + mSyncServerPort + "/" + aTable.mFormioQueryPath + "/" + "submission";
    }
    /**
     * Both parameters are appended without URL encoding, so the path must not contain characters
     * such as '&' or spaces.
     */
    public String GetTableListQueryComposer(String aTableFilePath) {
        String Url = "http://" + mSyncServerAddress + ":" + mSyncServerPort + "/table/submission?";
        Url += "tablefilepath" + "=" + aTableFilePath;
        Url += "&";
        Url += "queryaction" + "=" + "GetFolderList";
        return Url;
    }

    public String ScanServerQueryComposer() {
        return "http://" + mSyncServerAddress + ":" + mSyncServerPort + "/" + ServerConfigFormId + "/" + "submission";
    }

    public String AddRecordQueryComposer(TcnJsonTable aTable, LinkedTreeMap aLinkedTreeMap) {
        String Id = TncJson.TcnJsonGetStringValue(aLinkedTreeMap.get("_" + "id"));
        String Path = TncJson.TcnJsonGetStringValue(aLinkedTreeMap.get("form"));
        return "http://" + mSyncServerAddress + ":" + mSyncServerPort + "/" + Path + "/" + "submission" + "/" + Id;
    }
    /**
     * Builds the same URL as AddRecordQueryComposer; only the method written to the buffer file
     * differs (PUT instead of POST).
     */
    public String SetRecordQueryComposer(TcnJsonTable aTable, LinkedTreeMap aLinkedTreeMap) {
        String Id = TncJson.TcnJsonGetStringValue(aLinkedTreeMap.get("_" + "id"));
        String Path = TncJson.TcnJsonGetStringValue(aLinkedTreeMap.get("form"));
        return "http://" + mSyncServerAddress + ":" + mSyncServerPort + "/" + Path + "/" + "submission" + "/" + Id;
    }

    /**
     * Sends one query datagram and returns; the answer comes through the listener started here.
     * When the device is offline the listener is stopped and nothing is sent.
     */
    private void AsyncMulticastTestSyncroServer() {
        if (!TcnApplication.mApplication.TestDeviceIsOnline()) {
            TcnDebugger.TcnDebuggerLogStack("DeviceOffLine", "", DEBUG_TO_FILE);
            MulticastServerStop();
            return;
        }
        MulticastServerStart();
        MulticastSocket ClientSocket = null;
        InetAddress InetServerGroup;
        try {
            InetServerGroup = InetAddress.getByName(mMulticastGroupAddress);
            ClientSocket = new MulticastSocket(mMultiCastRxPort);
            ClientSocket.joinGroup(InetServerGroup);
            byte[] TCN_TxBuffer = new byte[0];
            // Below KITKAT the buffer stays empty, so the datagram goes out with no payload.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                TCN_TxBuffer = mMulticastScannerMessage.getBytes(StandardCharsets.UTF_8);
            }
            DatagramPacket HelloWorldPacket = new DatagramPacket(TCN_TxBuffer, TCN_TxBuffer.length, InetServerGroup, mMultiCastRxPort);
            ClientSocket.send(HelloWorldPacket);
            TcnDebugger.TcnDebuggerLogStack("AsyncTestMulticastSyncroServer", "", DEBUG_TO_FILE);

            // The send socket is used once and closed; replies are handled by the separate
            // listener socket.
            ClientSocket.leaveGroup(InetServerGroup);
            ClientSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
            if (ClientSocket != null) ClientSocket.close();
        }
    }

    private void AsyncSerialTestSyncroServer() {
        // Fires an HTTP GET at the config form of mSyncServerAddress; the callbacks report the
        // result by moving mMainPC.
        String ApiQuery = ScanServerQueryComposer();
        TcnDebugger.TcnDebuggerLogStack("Start", ApiQuery, DEBUG_TO_FILE);
        new TcnTcpIpHttpClientThread(ApiQuery, "GET", "") {
            @Override
            protected void OnRxSuccess(StatusLine aStatusLine, String aContentString, Map<String, String> aHeader) {
                super.OnRxSuccess(aStatusLine, aContentString, aHeader);
                // A reply only counts as the server when its body holds one of the two markers;
                // any other body is handled like a failure.
                if (!aContentString.contains("WebApiFormio") && !aContentString.contains("ABCDEFGHIJK")) {
                    // Each failure path advances only from a waiting state (901 to 902 or 911 to
                    // 912), so a late callback after the machine has moved on leaves mMainPC
                    // alone.
                    if (mMainPC == CASE_ACTION_FIRST_SCAN + 1) mMainPC = CASE_ACTION_FIRST_SCAN + 2;
                    if (mMainPC == CASE_ACTION_LOST_SCAN + 1) mMainPC = CASE_ACTION_LOST_SCAN + 2;
                } else {
                    // Success always jumps to the connected state 903, from the first scan and
                    // from a lost scan alike.
                    mMainPC = CASE_ACTION_FIRST_SCAN + 3;
                }
            }

            @Override
            protected void OnRxFail(StatusLine aStatusLine, String aContentString) {
                super.OnRxFail(aStatusLine, aContentString);
                if (mMainPC == CASE_ACTION_FIRST_SCAN + 1) mMainPC = CASE_ACTION_FIRST_SCAN + 2;
                if (mMainPC == CASE_ACTION_LOST_SCAN + 1) mMainPC = CASE_ACTION_LOST_SCAN + 2;
            }

            @Override
            protected void OnRxTimeOut() {
                super.OnRxTimeOut();
                if (mMainPC == CASE_ACTION_FIRST_SCAN + 1) mMainPC = CASE_ACTION_FIRST_SCAN + 2;
                if (mMainPC == CASE_ACTION_LOST_SCAN + 1) mMainPC = CASE_ACTION_LOST_SCAN + 2;
            }

            @Override
            protected void OnRxNoResponse(String aMessage) {
                super.OnRxNoResponse(aMessage);
                if (mMainPC == CASE_ACTION_FIRST_SCAN + 1) mMainPC = CASE_ACTION_FIRST_SCAN + 2;
                if (mMainPC == CASE_ACTION_LOST_SCAN + 1) mMainPC = CASE_ACTION_LOST_SCAN + 2;
            }
        };
    }

    //-----------------> Server
    public boolean AsyncLoadTable(final TcnJsonTable aTable) {
        // Starts the GET for one table and returns true at once; the result arrives in the
        // callbacks, which remove the table from the queue and set mMainPC for Execute.
        String ApiQuery = GetRecordsQueryComposer(aTable);
        TcnDebugger.TcnDebuggerLogStack("Start", ApiQuery, DEBUG_TO_FILE);
        new TcnTcpIpHttpClientThread(ApiQuery, "GET", "") {
            @Override
            protected void OnRxSuccess(StatusLine aStatusLine, String aContentString, Map<String, String> aHeader) {
                super.OnRxSuccess(aStatusLine, aContentString, aHeader);
                TcnDebugger.TcnDebuggerLogStack("OnRxSuccess", ApiQuery, DEBUG_TO_FILE);
                // A body that does not parse drops the table from this pass and marks it inactive,
                // but the loop goes on with the next table (state 303).
                if (aTable.ParseFromJsonString(aContentString)) {
                    TableGetRecordsJobs.remove(aTable);
                    aTable.mActive = true;
                    // mPresetted picks the hook: OnAfterPresetted while it is not set,
                    // OnAfterSyncronized after that.
                    if (!aTable.mPresetted) {
                        aTable.OnAfterPresetted();
                    } else {
                        aTable.OnAfterSyncronized();
                    }
                    mMainPC = CASE_ACTION_GET_RECORDS + 2;
                } else {
                    TableGetRecordsJobs.remove(aTable);
                    aTable.mActive = false;
                    mMainPC = CASE_ACTION_GET_RECORDS + 3;
                }
            }

            @Override
            protected void OnRxFail(StatusLine aStatusLine, String aContentString) {
                // Network errors drop the table from the queue and send the machine to
                // CASE_ACTION_DISCONNECTED, which starts a new server search.
                super.OnRxFail(aStatusLine, aContentString);
                TableGetRecordsJobs.remove(aTable);
                TcnDebugger.TcnDebuggerLogStack("OnRxFail", ApiQuery, DEBUG_TO_FILE);
                mMainPC = CASE_ACTION_DISCONNECTED;
            }

            @Override
            protected void OnRxTimeOut() {
                super.OnRxTimeOut();
                TableGetRecordsJobs.remove(aTable);
                TcnDebugger.TcnDebuggerLogStack("OnRxTimeOut", ApiQuery, DEBUG_TO_FILE);
                mMainPC = CASE_ACTION_DISCONNECTED;
            }

            @Override
            protected void OnRxNoResponse(String aMessage) {
                super.OnRxNoResponse(aMessage);
                TableGetRecordsJobs.remove(aTable);
                TcnDebugger.TcnDebuggerLogStack("OnRxNoResponse", ApiQuery, DEBUG_TO_FILE);
                mMainPC = CASE_ACTION_DISCONNECTED;
            }
        };
        return true;
    }

    /**
     * Replays one buffered request. A reply, accepted or rejected, deletes the buffer file so it
     * is not sent again; a timeout or no response keeps the file for the next pass after
     * reconnection.
     */
    public boolean AsyncSetRecord(final File aFile, String aApiQuery, String aRequestMethod, String aContentString) {
        TcnDebugger.TcnDebuggerLogStack("Start", aApiQuery + "|" + aRequestMethod + "|" + aContentString, DEBUG_TO_FILE);
        new TcnTcpIpHttpClientThread(aApiQuery, aRequestMethod, aContentString) {
            @Override
            protected void OnRxSuccess(StatusLine aStatusLine, String aContentString, Map<String, String> aHeader) {
                super.OnRxSuccess(aStatusLine, aContentString, aHeader);
                aFile.delete();
                TcnDebugger.TcnDebuggerLogStack("OnRxSuccess", "", DEBUG_TO_FILE);
                TcnDebugger.TcnDebuggerLogStack("FileDeleted", aFile.getAbsolutePath(), DEBUG_TO_FILE);
                mMainPC = CASE_ACTION_START;
            }

            @Override
            protected void OnRxFail(StatusLine aStatusLine, String aContentString) {
                super.OnRxFail(aStatusLine, aContentString);
                aFile.delete();
                TcnDebugger.TcnDebuggerLogStack("OnRxFail", "", DEBUG_TO_FILE);
                TcnDebugger.TcnDebuggerLogStack("FileDeleted", aFile.getAbsolutePath(), DEBUG_TO_FILE);
                mMainPC = CASE_ACTION_START;
            }

            @Override
            protected void OnRxTimeOut() {
                super.OnRxTimeOut();
                TcnDebugger.TcnDebuggerLogStack("OnRxTimeOut", "", DEBUG_TO_FILE);
                mMainPC = CASE_ACTION_DISCONNECTED;
            }

            @Override
            protected void OnRxNoResponse(String aMessage) {
                super.OnRxNoResponse(aMessage);
                TcnDebugger.TcnDebuggerLogStack("OnRxNoResponse", "", DEBUG_TO_FILE);
                mMainPC = CASE_ACTION_DISCONNECTED;
            }
        };
        return true;
    }

    /**
     * Advances the sync state machine by one step each call; waits are measured in calls, so
     * timeouts depend on how often the caller runs it.
     */
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    @Override
    protected void Execute() {
        mPrescaler++;
        // Logs the current state once every 60001 calls.
        if (mPrescaler > 60000) {
            TcnDebugger.TcnDebuggerLogStack("Execute", String.valueOf(mMainPC), false);
            mPrescaler = 0;
        }
        switch (mMainPC) {
            // Initial state: clearing mSyncServerPresetted makes CASE_ACTION_FINISH call
            // OnSyncServerPresetted after the first full pass.
            case -1:
                mMainPC = CASE_ACTION_FIRST_SCAN;
                mSyncServerPresetted = false;
                break;
            case CASE_ACTION_START:
                mMainPC = CASE_ACTION_SEND_BUFFERS;
                break;
            case CASE_ACTION_SEND_BUFFERS:
                // Result 0 means no buffer files remain, 1 means a bad file was deleted so the
                // next file is tried, 2 means a request is in flight.
                switch (AsyncSendSyncroBufferFile()) {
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
                break;
            // Waits only for AsyncSetRecord's callbacks, which set CASE_ACTION_START or
            // CASE_ACTION_DISCONNECTED; no counter runs here.
            case CASE_ACTION_SEND_BUFFERS + 1:
                break;
            case CASE_ACTION_GET_RECORDS:
                // An empty queue ends the pass, so tables are only downloaded once every buffered
                // change has been sent.
                if (TableGetRecordsJobs.size() == 0) {
                    mMainPC = CASE_ACTION_FINISH;
                    break;
                }
                TcnDebugger.TcnDebuggerLogStack("AsyncLoadTable", TableGetRecordsJobs.get(0).mFileName, DEBUG_TO_FILE);
                AsyncLoadTable(TableGetRecordsJobs.get(0));
                mMainPC = CASE_ACTION_GET_RECORDS + 1;
                ReplyErrorTimeout = 0;
                break;
            case CASE_ACTION_GET_RECORDS + 1:
                ReplyErrorTimeout++;
                // After more than 6000 calls without a callback the server counts as lost.
                if (ReplyErrorTimeout > 6000) {
                    TcnDebugger.TcnDebuggerLogStack("Timeout Occourred", mMainPC, DEBUG_TO_FILE);
                    mMainPC = CASE_ACTION_DISCONNECTED;
                }
                break;
            case CASE_ACTION_GET_RECORDS + 2:
                mMainPC = CASE_ACTION_GET_RECORDS;
                break;
            case CASE_ACTION_GET_RECORDS + 3:
                mMainPC = CASE_ACTION_GET_RECORDS;
                break;
            case CASE_ACTION_FINISH:
                // OnSyncServerPresetted fires once per run; later passes loop straight back to
                // sending buffers.
                if (!mSyncServerPresetted) OnSyncServerPresetted(mSyncServerAddress);
                mSyncServerPresetted = true;
                mMainPC = CASE_ACTION_START;
                break;
            case CASE_ACTION_DISCONNECTED:
                // Without a fixed address the next search starts in multicast mode; the wait in
                // state 913 precedes it.
                if (mSyncServerFixedAddress.equals("")) ServerSerialTestFlag = false;
                OnSyncServerDisconnected(mSyncServerAddress);
                ReplyErrorTimeout = 0;
                mMainPC = CASE_ACTION_LOST_SCAN + 3;
                break;

            case CASE_ACTION_FIRST_SCAN:
                mLocalIpAddress = TcnNetwork.TcnGetMyLocalIpAddress();
                mSyncServerConnected = false;
                if (mSyncServerFixedAddress.equals("")) {
                    // Same subnet as the device, last octet replaced by the start address
                    mSyncServerAddress = mLocalIpAddress.split("\\.(?=[^.]+$)")[0] + "." + String.valueOf(mSyncServerStartAddress);
                    // If the guess is the device itself, state 902 switches to multicast instead
                    // of probing its own address.
                    if (mSyncServerAddress.equals(mLocalIpAddress) && ServerSerialTestFlag) {
                        mMainPC = CASE_ACTION_FIRST_SCAN + 2;
                        break;
                    }
                    if (ServerSerialTestFlag) {
                        AsyncSerialTestSyncroServer();
                    } else {
                        AsyncMulticastTestSyncroServer();
                    }
                    ReplyErrorTimeout = 0;
                    mMainPC = CASE_ACTION_FIRST_SCAN + 1;
                    break;
                }
                mSyncServerAddress = mSyncServerFixedAddress;
                // With a fixed address the scan is always an HTTP test of that address.
                ServerSerialTestFlag = true;
                AsyncSerialTestSyncroServer();
                ReplyErrorTimeout = 0;
                mMainPC = CASE_ACTION_FIRST_SCAN + 1;
                break;
            case CASE_ACTION_FIRST_SCAN + 1:
                // In serial mode the wait has no counter and ends only through a probe callback.
                if (ServerSerialTestFlag) return;
                ReplyErrorTimeout++;
                if (ReplyErrorTimeout > 500) {
                    ServerSerialTestRetryKnown++;
                    // After the sixth expired multicast wait the counter resets and the next scan
                    // returns to the HTTP test.
                    if (ServerSerialTestRetryKnown > SERVER_SCAN_KNOWN_RETRY) {
                        ServerSerialTestRetryKnown = 0;
                        ServerSerialTestFlag = true;
                    }
                    mMainPC = CASE_ACTION_FIRST_SCAN;
                }
                break;
            case CASE_ACTION_FIRST_SCAN + 2:
                // Drops to multicast after a failed HTTP test unless an address is fixed, then
                // repeats the first scan.
                if (mSyncServerFixedAddress.equals(""))
                    ServerSerialTestFlag = false;
                mMainPC = CASE_ACTION_FIRST_SCAN;
                break;
            case CASE_ACTION_FIRST_SCAN + 3:
                // Connection confirmed; syncing starts with the buffered changes.
                mSyncServerConnected = true;
                OnSyncServerConnected(mSyncServerAddress);
                mMainPC = CASE_ACTION_START;
                break;
            case CASE_ACTION_LOST_SCAN:
                // Same probing as the first scan but against the address already held, which a
                // multicast reply may have replaced.
                mSyncServerConnected = false;
                if (ServerSerialTestFlag) {
                    AsyncSerialTestSyncroServer();
                } else {
                    AsyncMulticastTestSyncroServer();
                }
                ReplyErrorTimeout = 0;
                mMainPC = CASE_ACTION_LOST_SCAN + 1;
                break;
            case CASE_ACTION_LOST_SCAN + 1:
                if (ServerSerialTestFlag) return;
                ReplyErrorTimeout++;
                if (ReplyErrorTimeout > 500) {
                    ServerSerialTestRetryKnown++;
                    if (ServerSerialTestRetryKnown > SERVER_SCAN_KNOWN_RETRY) {
                        ServerSerialTestRetryKnown = 0;
                        ServerSerialTestFlag = true;
                    }
                    mMainPC = CASE_ACTION_LOST_SCAN;
                }
                break;
            case CASE_ACTION_LOST_SCAN + 2:
                // After a failed test the machine pauses in state 913 before probing again, unlike
                // the first scan which retries at once.
                if (mSyncServerFixedAddress.equals(""))
                    ServerSerialTestFlag = false;
                ReplyErrorTimeout = 0;
                mMainPC = CASE_ACTION_LOST_SCAN + 3;
                break;
            case CASE_ACTION_LOST_SCAN + 3:
                ReplyErrorTimeout++;
                // About 1000 calls of pause before the next search attempt.
                if (ReplyErrorTimeout > 1000) {
                    mMainPC = CASE_ACTION_LOST_SCAN;
                    break;
                }
                break;
        }
    }

    /**
     * Queues the add as a POST buffer file; Gson writes compact JSON on one line, so the body
     * stays the third line of the file.
     */
    @Override
    protected void DoAfterAddRecord(TcnJsonTable aTable, LinkedTreeMap aLinkedTreeMap) {
        Gson gson = new Gson();
        String JsonBodyBuffer = gson.toJson(aLinkedTreeMap);
        String ApiQuery = AddRecordQueryComposer(aTable, aLinkedTreeMap);
        String RequestMethod = "POST";
        String FileContent = ApiQuery + "\n" + RequestMethod + "\n" + JsonBodyBuffer + "\n" + mSyncServerAddress;
        WriteSyncroBufferFile(FileContent);
        super.DoAfterAddRecord(aTable, aLinkedTreeMap);
    }

    /**
     * Same as DoAfterAddRecord but the buffered request uses PUT.
     */
    @Override
    protected void DoAfterSetRecord(TcnJsonTable aTable, LinkedTreeMap aLinkedTreeMap) {
        Gson gson = new Gson();
        String JsonBodyBuffer = gson.toJson(aLinkedTreeMap);
        String ApiQuery = SetRecordQueryComposer(aTable, aLinkedTreeMap);
        String RequestMethod = "PUT";
        String FileContent = ApiQuery + "\n" + RequestMethod + "\n" + JsonBodyBuffer + "\n" + mSyncServerAddress;
        WriteSyncroBufferFile(FileContent);
        super.DoAfterSetRecord(aTable, aLinkedTreeMap);
    }

    /**
     * Returns 0 when the buffer folder is missing or empty, 1 after deleting a file it cannot use,
     * 2 after starting the request for one file.
     */
    public int AsyncSendSyncroBufferFile() {
        File dir = new File(mMainDatabase.mRootDataPath + "/SyncroBuffer/");
        File[] listOfFiles = dir.listFiles();
        if (listOfFiles == null) return 0;
        if (listOfFiles.length == 0) return 0;
        TcnDebugger.TcnDebuggerLogStack("ListSyncroBufferFileLength ", String.valueOf(listOfFiles.length), DEBUG_TO_FILE);
        // listFiles gives no set order, so the file sent first is not necessarily the oldest.
        File ActiveFile = listOfFiles[0];
        TcnDebugger.TcnDebuggerLogStack("ListSyncroBufferFile ", ActiveFile.getAbsolutePath(), DEBUG_TO_FILE);
        try {
            List<String> lines = FileUtils.readLines(ActiveFile, "UTF-8");
            // A file needs at least URL, method, body and server address lines; shorter files are
            // dropped.
            if (lines.size() < 4) {
                TcnDebugger.TcnDebuggerLogStack("ListSyncroBufferFileDelete1", ActiveFile.getAbsolutePath(), DEBUG_TO_FILE);
                ActiveFile.delete();
                return 1;
            }
            if (!lines.get(1).equals("POST") && !lines.get(1).equals("PUT") && !lines.get(1).equals("DELETE")) {
                TcnDebugger.TcnDebuggerLogStack("UnknownMethod", lines.get(1), DEBUG_TO_FILE);
                TcnDebugger.TcnDebuggerLogStack("ListSyncroBufferFileDelete2", ActiveFile.getAbsolutePath(), DEBUG_TO_FILE);
                ActiveFile.delete();
                return 1;
            }
            if (!lines.get(3).equals(mSyncServerAddress)) {
                TcnDebugger.TcnDebuggerLogStack("ListSyncroBufferFileDelete3", ActiveFile.getAbsolutePath(), DEBUG_TO_FILE);
                String ApiQuery = lines.get(0).replace(lines.get(3), mSyncServerAddress);
                lines.set(0, ApiQuery);
            }
            AsyncSetRecord(ActiveFile, lines.get(0), lines.get(1), lines.get(2));
        } catch (IOException e) {
            e.printStackTrace();
            ActiveFile.delete();
            return 1;
        }
        return 2;
    }

    /**
     * indexOf uses equals, so asking twice for a table already queued adds it once.
     */
    @Override
    public void DoSyncTable(TcnJsonTable aTable) {
        if (TableGetRecordsJobs.indexOf(aTable) < 0) {
            TcnDebugger.TcnDebuggerLogStack("DoSyncTable", "", false);
            TableGetRecordsJobs.add(aTable);
        }
    }


}
