/*
 * Keeps the in-memory database in step with a remote HTTP table server through a polled state
 * machine held in MainPC. Each call of Execute advances it one step: first it locates the server
 * by a fixed address, by an HTTP probe of one computed address, or by a multicast announcement,
 * then it cycles through info queries, uploads of queued change files from the syncroBuffer
 * folder, table downloads, and folders expanded into table downloads. Each asynchronous HTTP
 * request is started from a phase's base state, and the driver waits in the +1 state until a
 * callback sets MainPC to the next step or to CASE_ACTION_DISCONNECTED. Record additions and field
 * edits are not sent directly. The OnAfter hooks write them as four-line buffer files, which the
 * send step replays later against the current server address.
 */
package solraren.library.memdatabase;

import android.os.Build;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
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
import solraren.library.multicastserver.TcnMulticastServer;
import solraren.library.tcpipclient.TcnTcpIpHttpClientThread;
import solraren.library.utility.TcnNetwork;

public class TcnTableDriverFio extends TcnTableDriver {

    /**
     * Base values of the state machine phases. A phase waits in base+1 and continues in base+2,
     * and for scans also base+3; callbacks or Execute move MainPC into these.
     */
    public static final int CASE_ACTION_START = 0;
    public static final int CASE_ACTION_GET_INFO = 100;
    public static final int CASE_ACTION_SEND_BUFFERS = 200;
    public static final int CASE_ACTION_GET_RECORDS = 300;
    public static final int CASE_ACTION_SYNCRO_FOLDER = 400;
    public static final int CASE_ACTION_FINISH = 500;

    /**
     * Rescan entered after a multicast reply, a failed probe or a disconnect. Unlike
     * CASE_ACTION_FIRST_SCAN it leaves SyncServerAddress as it is, so a found or previous address
     * is probed directly.
     */
    public static final int CASE_ACTION_LOST_SCAN = 910;

    public static final int CASE_ACTION_FIRST_SCAN = 900;
    public static final int CASE_ACTION_DISCONNECTED = 999;

    /**
     * Lets a scan send a multicast query when the serial probe is switched off.
     */
    public static final boolean SERVER_SCAN_USE_MULTICAST = true;
    /**
     * Multicast timeouts tolerated before scanning returns to the serial probe. The counter must
     * exceed 5, so the sixth timeout of 500 calls switches back.
     */
    public static final int SERVER_SCAN_KNOWN_RETRY = 5;

    public static final boolean SUPER_DEBUG_MODE = false;

    /**
     * Work queues consumed from index 0 by Execute. The Do... methods append to them, and the
     * request callbacks remove the finished entry.
     */
    List<TcnMemDatabase.TcnMemTable> TableGetRecordsJobs = new ArrayList<>();
    List<String> TableSyncroFolderJobs = new ArrayList<>();
    List<String> TableGetInfoJobs = new ArrayList<>();

    /**
     * Counts Execute calls spent in a waiting state. It is reset before each wait and compared
     * with 6000 for requests, 500 for multicast waits and 1000 for the pause before a rescan.
     */
    int ReplyErrorTimeout = 0;

    /**
     * Counts consecutive multicast scan timeouts, checked against SERVER_SCAN_KNOWN_RETRY.
     */
    int ServerSerialTestRetryKnown = 0;
    /**
     * True selects the serial HTTP probe of SyncServerAddress and false the multicast query. Being
     * static, it is shared by every instance of the driver, and the multicast receiver ignores
     * replies while it is true.
     */
    public static boolean ServerSerialTestFlag = true;

    /**
     * Last folder listing returned by AsyncGetTableList, read by the CASE_ACTION_SYNCRO_FOLDER+2
     * step.
     */
    public TcnTableServerTcnWebApiFormio.FormioStructuredTable TableList = new TcnTableServerTcnWebApiFormio.FormioStructuredTable();

    /**
     * Receiver of server announcements, created by MulticastServerStart and cleared by
     * MulticastServerStop.
     */
    private TcnMulticastServer MulticastServer;
    private String mMulticastGroupAddress;
    private int mMultiCastRxPort;
    private int mMultiCastTxPort;
    private String mMulticastScannerMessage;

// Constructors --------------------------------------------------------------------------------------------------------------------------------------------//

    public TcnTableDriverFio(TcnMemDatabase aMainDatabase,String MyServerAddress,int MyServerPort) {
        // Fixed-address variant. A non-empty SyncServerFixedAddress makes each first scan probe
        // this address with the serial HTTP test and keeps the serial probe selected after
        // failures.
        super(aMainDatabase);
        ClassName = "TcnTableDriverFio";
        SyncServerFixedAddress = MyServerAddress; //use Fixed Server Ip
        SyncServerPort = MyServerPort;
    }

    public TcnTableDriverFio(TcnMemDatabase aMainDatabase, String MulticastGroupAddress,
                             int MultiCastRxPort, int MultiCastTxPort,
                             String MulticastScannerMessage, int aServerPort) {
        // Multicast variant. The scanner message goes to the group on MultiCastRxPort, the
        // receiver is initialised with MultiCastTxPort, and aServerPort is the HTTP port used once
        // an address is known.
        super(aMainDatabase);
        ClassName = "TcnTableDriverFio";
        mMulticastGroupAddress = MulticastGroupAddress;
        mMultiCastRxPort = MultiCastRxPort;
        mMultiCastTxPort = MultiCastTxPort;
        mMulticastScannerMessage = MulticastScannerMessage;

        SyncServerPort = aServerPort;
    }

// Methods -------------------------------------------------------------------------------------------------------------------------------------------------//

    private void MulticastServerStart()
    {
        // Only one receiver is kept, so a second start while one exists does nothing.
        if(MulticastServer!=null) return;

        MulticastServer = new TcnMulticastServer()
        {
            @Override
            protected void OnRxMessage(MulticastSocket socket, String Message, String FromAddress)
            {
                String ServerIpAddress = FromAddress.replaceAll("/","");
                if (Message.contains("FormioWebServerReady")) {
                    TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","FormioWebServer Found:"+ServerIpAddress,true);
                    // The receiver runs on its own thread. The lock keeps the flag check and the
                    // switch to CASE_ACTION_LOST_SCAN together, so once a reply is taken, later
                    // replies are ignored until multicast mode is chosen again.
                    synchronized (TcnTableDriverFio.this) {
                        if(ServerSerialTestFlag) return; //only for Multicast
                        SyncServerAddress = ServerIpAddress;
                        ServerSerialTestFlag = true; //next scan tests the found address directly
                        MainPC = CASE_ACTION_LOST_SCAN;
                    }
                }
            }
        };
        MulticastServer.Initialize(mMulticastGroupAddress,mMultiCastTxPort,0);
        new Thread(MulticastServer).start();
    }

    private void MulticastServerStop()
    {
        // Stopping with no receiver is a no-op. Clearing the field lets the next
        // MulticastServerStart create a new receiver.
        if(MulticastServer==null) return;

        MulticastServer.Stop();
        MulticastServer = null;
    }

    public String GetInfoQueryComposer(String aJob){
        String InfoQueryPath = "http://" + SyncServerAddress + ":" + SyncServerPort + "/info/submission?";
        InfoQueryPath += "QueryAction="+aJob;
        return InfoQueryPath;
    }

    public String GetRecordsQueryComposer(TcnMemDatabase.TcnMemTable aTable)
    {
        if(aTable.FormioQueryPath.equals("")) {
            String TableQueryPath = "http://" + SyncServerAddress + ":" + SyncServerPort + "/table/submission?";
            TableQueryPath += "tablefilepath=" + aTable.FilePath;
            TableQueryPath += "&tablefilename=" + aTable.FileName;
            TableQueryPath += "&tablefilesuffix=" + aTable.FileSuffix;
            return TableQueryPath;
        }else{
            return "http://" + SyncServerAddress + ":" + SyncServerPort + "/"+aTable.FormioQueryPath+"/submission";
        }
    }

    /**
     * Asks for the table list of a folder; AsyncGetTableList sends it with the OPTIONS method.
     */
    public String GetTableListQueryComposer(String aFolderPath)
    {
        String TableQueryPath = "http://" + SyncServerAddress + ":" + SyncServerPort + "/table/submission?";
        TableQueryPath += "tablefilepath=" + aFolderPath;
        TableQueryPath += "&queryaction=GetFolderList";
        return TableQueryPath;
    }

    /**
     * Probe URL of the serial scan. AsyncSerialTestSyncroServer checks its reply for a server
     * marker.
     */
    public String ScanServerQueryComposer()
    {
        String TableQueryPath = "http://" + SyncServerAddress + ":" + SyncServerPort + "/table/submission?";
        TableQueryPath += "queryaction=GetServerInfo";
        return TableQueryPath;
    }

    /**
     * The recid parameter is taken from the record's RecId field, so the server can address the
     * record itself.
     */
    public String AddRecordsQueryComposer(TcnMemDatabase.TcnMemTable aTable,ArrayList<TcnMemDatabase.TcnMemRecordItem> aRecord)
    {
        String TableQueryPath = "http://" + SyncServerAddress + ":" + SyncServerPort + "/table/submission?";
        TableQueryPath += "tablefilepath=" + aTable.FilePath;
        TableQueryPath += "&tablefilename=" + aTable.FileName;
        TableQueryPath += "&tablefilesuffix=" + aTable.FileSuffix;
        TableQueryPath += "&recid=" + aTable.GetFieldValue(aRecord,"RecId","");
        return TableQueryPath;
    }

    /**
     * Builds the same URL as AddRecordsQueryComposer. Only the method stored beside it in the
     * buffer file, PUT instead of POST, tells an edit from an addition.
     */
    public String SetRecordsQueryComposer(TcnMemDatabase.TcnMemTable aTable,ArrayList<TcnMemDatabase.TcnMemRecordItem> aRecord)
    {
        String TableQueryPath = "http://" + SyncServerAddress + ":" + SyncServerPort + "/table/submission?";
        TableQueryPath += "tablefilepath=" + aTable.FilePath;
        TableQueryPath += "&tablefilename=" + aTable.FileName;
        TableQueryPath += "&tablefilesuffix=" + aTable.FileSuffix;
        TableQueryPath += "&recid=" + aTable.GetFieldValue(aRecord,"RecId","");
        return TableQueryPath;
    }

    /**
     * Replaces the whole content of aTable with a server reply. Nothing changes when the reply
     * does not parse into a table (Gson yields null for an empty string) or when the table is
     * Busy. Records are added with AddRecordTimestamp switched off, and the previous setting is
     * restored after Save. Header map entries become Header items, and the table is marked Active.
     */
    public void FromJsonDataString(TcnMemDatabase.TcnMemTable aTable, String aTableJsonString,
                                   boolean CLearTable,boolean CLearHeader,boolean aActive)
    {
        Gson gson = new Gson();
        TcnTableServerTcnWebApiFormio.FormioStructuredTable jsonDataTable = gson.fromJson(aTableJsonString, TcnTableServerTcnWebApiFormio.FormioStructuredTable.class);

        if(jsonDataTable==null){
            TcnDebugger.TcnDebuggerLog("TcnTableDriverFio",
                    "ERROR Table jsonDataTable.records structure not found");
            return;
        }
        if(aTable.Busy){
            TcnDebugger.TcnDebuggerLog("TcnTableDriverFio",
                    "WARNING Table is Busy: "+aTable.FileName + aTable.FileSuffix);
            return;
        }

        ArrayList<String> RecordFieldNames = new ArrayList<>();
        ArrayList<String> RecordFieldValues = new ArrayList<>();

        // Existing records and header are dropped before loading, so a reply with an empty records
        // list leaves the table empty.
        aTable.ClearRecords(true);
        aTable.Header.clear();
        boolean PauseRecordTimestamp = aTable.AddRecordTimestamp;
        aTable.AddRecordTimestamp = false;

        for(TcnTableServerTcnWebApiFormio.FormioTableRecord record : jsonDataTable.records) {
             // The two lists are reused for every record, so they are cleared first. Each entry of
             // record.data becomes one field, in the map's iteration order.
             RecordFieldNames.clear();
             RecordFieldValues.clear();
            for (Map.Entry<String, String> entry : record.data.entrySet()) {
                RecordFieldNames.add(entry.getKey());
                RecordFieldValues.add(entry.getValue());
            }
            aTable.AddRecord(RecordFieldNames,RecordFieldValues,false,false,false);
        }

        for(Map.Entry<String,String> entry : jsonDataTable.header.entrySet()) {
            aTable.Header.add(new TcnMemDatabase.TcnMemHeaderItem(entry.getKey(),entry.getValue()));
        }

        aTable.Save();
        aTable.AddRecordTimestamp = PauseRecordTimestamp;
        aTable.Active = true;
    }

    @Override
    protected void Execute()
    {
        // Prescaler only throttles a trace log. After 60000 further calls the current state is
        // logged and counting restarts.
        Prescaler++;
        if(Prescaler>60000){
            TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","Execute():"+MainPC,true);
            Prescaler = 0;
        }
        // Each call performs at most one step. Waiting states only count calls; the HTTP and
        // multicast callbacks move MainPC on from outside this switch.
        switch (MainPC)
        {
            // Initial state. It clears SyncServerPresetted so the first completed cycle calls
            // OnSyncServerPresetted, then starts the first scan.
            case -1:
                MainPC = CASE_ACTION_FIRST_SCAN;
                SyncServerPresetted = false;
                break;

            case CASE_ACTION_START:
                MainPC = CASE_ACTION_GET_INFO;
                break;

            // Sends the oldest info job and waits. The job is removed by its callback, not here,
            // so it stays queued until a reply or a failure arrives.
            case CASE_ACTION_GET_INFO:
                if(TableGetInfoJobs.size()==0)
                {
                    MainPC = CASE_ACTION_SEND_BUFFERS;
                }else
                {
                    MainPC = CASE_ACTION_GET_INFO+1;
                    ReplyErrorTimeout=0;
                    AsyncGetInfo(TableGetInfoJobs.get(0));
                }
                break;

            case CASE_ACTION_GET_INFO+1:
                ReplyErrorTimeout++;
                // 6000 calls without a callback count as a lost server, as in the other request
                // waits.
                if(ReplyErrorTimeout>6000) {
                    TcnDebugger.TcnDebuggerLog("TcnTableDriverFio",
                            "Timeout Occourred:"+MainPC,true);
                    MainPC = CASE_ACTION_DISCONNECTED;
                }
                break;

            case CASE_ACTION_GET_INFO+2:
                MainPC = CASE_ACTION_SEND_BUFFERS;
                break;

            // Uploads one buffered change per pass, and AsyncSendSyncroBufferFile's return code
            // picks the next state. CASE_ACTION_SEND_BUFFERS+1 has no case here, so the driver
            // idles until an AsyncSetRecord callback sets MainPC.
            case CASE_ACTION_SEND_BUFFERS:
                int RetCode = AsyncSendSyncroBufferFile();
                switch (RetCode)
                {
                    case 0: //nothing to do
                        MainPC = CASE_ACTION_GET_RECORDS;
                        break;
                    case 1: //stay here to send more files
                        MainPC = CASE_ACTION_SEND_BUFFERS;
                        break;
                    case 2: //wait for the send result
                        MainPC = CASE_ACTION_SEND_BUFFERS+1;
                        break;
                }
                break;

            case CASE_ACTION_GET_RECORDS:
                // Downloads the oldest queued table. CASE_ACTION_GET_RECORDS+2 loops back here,
                // one table per iteration, until the queue is empty.
                if(TableGetRecordsJobs.size()==0)
                {
                    MainPC = CASE_ACTION_SYNCRO_FOLDER;
                }else
                {
                    TcnDebugger.TcnDebuggerLog("TcnTableDriverFio",
                            "AsyncLoadTable:"+TableGetRecordsJobs.get(0).FileName+TableGetRecordsJobs.get(0).FileSuffix,false);
                    MainPC = CASE_ACTION_GET_RECORDS+1;
                    ReplyErrorTimeout=0;
                    AsyncLoadTable(TableGetRecordsJobs.get(0));
                }
                break;

            case CASE_ACTION_GET_RECORDS+1:
                ReplyErrorTimeout++;
                if(ReplyErrorTimeout>6000) {
                    TcnDebugger.TcnDebuggerLog("TcnTableDriverFio",
                            "Timeout Occourred:"+MainPC,true);
                    MainPC = CASE_ACTION_DISCONNECTED;
                }
                break;

            case CASE_ACTION_GET_RECORDS+2:
                MainPC = CASE_ACTION_GET_RECORDS;
                break;

            case CASE_ACTION_SYNCRO_FOLDER:

                // Asks the server for the tables of the oldest queued folder.
                if(TableSyncroFolderJobs.size()==0)
                {
                    MainPC = CASE_ACTION_FINISH;
                }else
                {
                    ReplyErrorTimeout = 0;
                    MainPC = CASE_ACTION_SYNCRO_FOLDER+1;
                    AsyncGetTableList(TableSyncroFolderJobs.get(0));
                }
                break;

            case CASE_ACTION_SYNCRO_FOLDER+1:
                ReplyErrorTimeout++;
                if(ReplyErrorTimeout>6000) {
                    TcnDebugger.TcnDebuggerLog("TcnTableDriverFio",
                            "Timeout Occourred:"+MainPC,true);
                    MainPC = CASE_ACTION_DISCONNECTED;
                }
                break;

            case CASE_ACTION_SYNCRO_FOLDER+2:
                // Each listed table becomes a new TcnMemTable built from its DatabaseFolder and
                // TableName fields and is queued for download. The folder job is removed only
                // here, after a successful listing, and returning to CASE_ACTION_START lets the
                // next cycle fetch the tables in the GET_RECORDS phase.
                for(TcnTableServerTcnWebApiFormio.FormioTableRecord record : TableList.records) {
                    TcnMemDatabase.TcnMemTable itemTable = new TcnMemDatabase.TcnMemTable(mMainDatabase,
                            record.data.get("DatabaseFolder"), record.data.get("TableName"), false);
                    TableGetRecordsJobs.add(itemTable);
                }

                TableSyncroFolderJobs.remove(0);
                MainPC = CASE_ACTION_START;
                break;

            case CASE_ACTION_FINISH:
                // Reached once all queues are empty. OnSyncServerPresetted fires once per reset of
                // the flag, then the cycle restarts, so buffers and queues keep being polled while
                // connected.
                if(!SyncServerPresetted) OnSyncServerPresetted(SyncServerAddress);
                SyncServerPresetted = true;
                MainPC = CASE_ACTION_START;
                break;

            case CASE_ACTION_FIRST_SCAN:

                // Prepares and starts a probe. The outcome arrives through callbacks: +2 on
                // failure, +3 when the server is confirmed, or CASE_ACTION_LOST_SCAN after a
                // multicast reply.
                MyLocalIpAddress = TcnNetwork.TcnGetMyLocalIpAddress();
                SyncServerConnected = false;
                ReplyErrorTimeout = 0;
                MainPC = CASE_ACTION_FIRST_SCAN + 1;

                if(SyncServerFixedAddress.equals("")) {
                    //dynamic search
                    SyncServerAddress = (MyLocalIpAddress.split("\\.(?=[^\\.]+$)"))[0] + "." + SyncServerStartAddress;
                    // When that address is the device itself, the probe is skipped and +2 switches
                    // to multicast.
                    if (SyncServerAddress.equals(MyLocalIpAddress) && (ServerSerialTestFlag)) {
                        //Server Is my self .. skip...
                        MainPC = CASE_ACTION_FIRST_SCAN + 2;
                        break;
                    }
                    //scan from known to dynamic
                    if (ServerSerialTestFlag) {
                        AsyncSerialTestSyncroServer();
                    } else if(SERVER_SCAN_USE_MULTICAST) {
                        AsyncMulticastTestSyncroServer();
                    }
                }else{
                    //fixed address
                    SyncServerAddress = SyncServerFixedAddress;
                    // The fixed address forces the serial probe.
                    ServerSerialTestFlag = true;
                    AsyncSerialTestSyncroServer();
                }
                break;

            case CASE_ACTION_FIRST_SCAN + 1:
                // While the serial probe runs, this state only waits for its callback. In
                // multicast mode each 500 calls without a reply count one retry and restart the
                // scan; once the retries exceed SERVER_SCAN_KNOWN_RETRY, the scan returns to the
                // serial probe.
                if(ServerSerialTestFlag) break; //wait only for multicast
                ReplyErrorTimeout++;
                if(ReplyErrorTimeout>500) {
                    ServerSerialTestRetryKnown++;
                    if(ServerSerialTestRetryKnown
                            > SERVER_SCAN_KNOWN_RETRY) {
                        ServerSerialTestRetryKnown = 0;
                        ServerSerialTestFlag = true;
                    }
                    MainPC = CASE_ACTION_FIRST_SCAN;
                }
                break;

            case CASE_ACTION_FIRST_SCAN + 2:
                // The probe failed or found a different server. Dynamic mode turns to multicast
                // for the next scan, while fixed mode probes the same address again.
                if(SyncServerFixedAddress.equals("")) ServerSerialTestFlag = false; //from Serial scan to Multicast
                MainPC = CASE_ACTION_FIRST_SCAN;
                break;

            case CASE_ACTION_FIRST_SCAN + 3:
                // Server confirmed: the connection is reported and the sync cycle starts.
                SyncServerConnected = true;
                OnSyncServerConnected(SyncServerAddress);
                MainPC = CASE_ACTION_START;
                break;

            case CASE_ACTION_LOST_SCAN:

                // Same probe choice as CASE_ACTION_FIRST_SCAN, but SyncServerAddress is kept, so
                // the address from a multicast reply or the last connected server is tested again.
                SyncServerConnected = false;
                ReplyErrorTimeout = 0;
                MainPC = CASE_ACTION_LOST_SCAN + 1;
                //scan from known to dynamic
                if(ServerSerialTestFlag) {
                    AsyncSerialTestSyncroServer();
                }else if(SERVER_SCAN_USE_MULTICAST){
                    AsyncMulticastTestSyncroServer();
                }
                break;

            case CASE_ACTION_LOST_SCAN + 1:
                // Same retry rules as CASE_ACTION_FIRST_SCAN+1, restarting this lost scan instead.
                if(ServerSerialTestFlag) break; //wait only for multicast
                ReplyErrorTimeout++;
                if(ReplyErrorTimeout>500) {
                    ServerSerialTestRetryKnown++;
                    if(ServerSerialTestRetryKnown
                            > SERVER_SCAN_KNOWN_RETRY) {
                        ServerSerialTestRetryKnown = 0;
                        ServerSerialTestFlag = true;
                    }
                    MainPC = CASE_ACTION_LOST_SCAN;
                }
                break;

            case CASE_ACTION_LOST_SCAN + 2:
                // After a failed probe, dynamic mode uses multicast for the next scan, and a pause
                // comes first.
                if(SyncServerFixedAddress.equals("")) ServerSerialTestFlag = false;
                ReplyErrorTimeout = 0;
                MainPC = CASE_ACTION_LOST_SCAN + 3;
                break;

            case CASE_ACTION_LOST_SCAN + 3:
                // Pause of 1000 calls before the next lost scan, also entered after a disconnect.
                ReplyErrorTimeout++;
                if(ReplyErrorTimeout>1000) {
                    MainPC = CASE_ACTION_LOST_SCAN;
                }
                break;

            case CASE_ACTION_DISCONNECTED:
                // Every request failure ends here. Dynamic mode leaves the serial probe, the
                // disconnect is reported, and the lost-scan pause starts. Buffer files that no
                // callback deleted are sent again after reconnecting.
                if(SyncServerFixedAddress.equals("")) ServerSerialTestFlag = false;
                OnSyncServerDisconnected(SyncServerAddress);
                ReplyErrorTimeout = 0;
                MainPC = CASE_ACTION_LOST_SCAN + 3;
            break;


        }

    }

    @Override
    protected void OnAfterAddRecord(TcnMemDatabase.TcnMemTable aTable, ArrayList<TcnMemDatabase.TcnMemRecordItem> aRecord) {
        // Queues an addition as a four-line buffer file: URL, method, JSON body and the server
        // address it was built for. Default Gson output has no line breaks, so the body fits on
        // the third line. The base hook runs after the file is written.
        TcnTableServerTcnWebApiFormio.FormioTableRecord formioRecord = new TcnTableServerTcnWebApiFormio.FormioTableRecord(aTable.GetFieldValue(aRecord,"RecId",""),aTable.RecordToHashMap(aRecord));
        final String POST_PARAMS = new Gson().toJson(formioRecord);
        aTable.mMemDatabase.WriteSyncroBufferFile(AddRecordsQueryComposer(aTable,aRecord)+"\n"+"POST"+"\n"+POST_PARAMS+"\n"+SyncServerAddress);
        super.OnAfterAddRecord(aTable, aRecord);
    }

    @Override
    protected void OnAfterSetField(TcnMemDatabase.TcnMemTable aTable, ArrayList<TcnMemDatabase.TcnMemRecordItem> aRecord, String FieldName, String FieldValue) {
        // Edits send the whole record with PUT and an empty id in the body; the record is
        // identified by recid in the URL.
        TcnTableServerTcnWebApiFormio.FormioTableRecord formioRecord = new TcnTableServerTcnWebApiFormio.FormioTableRecord("",aTable.RecordToHashMap(aRecord));
        final String POST_PARAMS = new Gson().toJson(formioRecord);
        aTable.mMemDatabase.WriteSyncroBufferFile(SetRecordsQueryComposer(aTable,aRecord)+"\n"+"PUT"+"\n"+POST_PARAMS+"\n"+SyncServerAddress);
        TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","SetField "+aTable.Records.size());
        super.OnAfterSetField(aTable, aRecord, FieldName, FieldValue);
    }

    /**
     * Sends the first file of the syncroBuffer folder when sending is allowed. It returns 0 when
     * there is nothing to send, 1 when a file was dropped (fewer than four lines, an unknown
     * method or a read error) so the caller tries the next one, and 2 when a request was started.
     */
    public int AsyncSendSyncroBufferFile(){
        if(!SyncAllowSendBuffers) return 0;

        int nFiles = 0;
        File folder = new File(mMainDatabase.RootDataPath+"/syncroBuffer/");
        File[] ListFiles = folder.listFiles();
        if (ListFiles != null){
            nFiles = ListFiles.length;
            if(nFiles==0) return 0;
        }else{
            return 0;
        }
        TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","ListSyncroBufferFileLength "+nFiles,true);

        // Only one file is handled per call. listFiles has no specified order, so which buffered
        // change goes first is not fixed.
        File aFile = ListFiles[0];
        try {
            TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","ListSyncroBufferFile "+aFile.getAbsolutePath()+aFile.getName(),true);
            List<String> lines = FileUtils.readLines(aFile, "UTF-8");
            if(lines.size()<4) {
                TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","ListSyncroBufferFileDelete1 "+aFile.getAbsolutePath()+aFile.getName(),true);
                aFile.delete();
                return 1;
            }

            if(lines.get(1).equals("POST") || lines.get(1).equals("PUT") || lines.get(1).equals("DELETE")){
                if(!lines.get(3).equals(SyncServerAddress)){
                    TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","ListSyncroBufferFileDelete3 "+aFile.getAbsolutePath()+aFile.getName(),true);
                    lines.set(0,lines.get(0).replace(lines.get(3),SyncServerAddress)); //Fix ip address if changed
                }
                AsyncSetRecord(aFile,lines.get(0),lines.get(1),lines.get(2));
            }else{
                TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","ListSyncroBufferFileDelete2 "+aFile.getAbsolutePath()+aFile.getName(),true);
                aFile.delete();
                return 1; //no method file line delete file
            }
            return 2; //to next step
        } catch (IOException e) {
            e.printStackTrace();
            aFile.delete();
        }
        return 1; //read file error delete file
    }

    /**
     * Queues a folder whose tables are listed and downloaded during the next cycle. Adding the
     * same folder twice queues it twice.
     */
    public void DoSyncFolder(String aFolder) {
        TableSyncroFolderJobs.add(aFolder);
    }

    public void DoSyncFile(TcnMemDatabase.TcnMemTable aTable) {
        TableGetRecordsJobs.add(aTable);
    }

    public void DoGetMasterInfo()
    {
        TableGetInfoJobs.add("all");
    }

    /**
     * Empty here. An override receives the parsed info map after each successful info request.
     */
    protected void AsyncGetInfoResult(Map<String,String> aInfoMap){

    }

    /**
     * Fetches the table with GET and returns true once the request is created; the outcome arrives
     * in the callbacks. On success the reply replaces the table contents and the table is saved.
     * On every outcome the table is removed from MainTables and from the job queue, so a failed
     * download is not requested again on reconnect.
     */
    public boolean AsyncLoadTable(final TcnMemDatabase.TcnMemTable aTable){

        final String MasterTableUrl = GetRecordsQueryComposer(aTable);

        new TcnTcpIpHttpClientThread(MasterTableUrl,"GET","")
        {

            @Override
            protected void OnRxSuccess(StatusLine aStatus,String aResponse, Map<String, String> aHeader)
            {
                super.OnRxSuccess(aStatus,aResponse,aHeader);
                TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","AsyncLoadTableOnRxSuccess:"+MasterTableUrl,false);
                FromJsonDataString(aTable,aResponse,true,true,true);
                aTable.Save();
                mMainDatabase.MainTables.remove(aTable);
                TableGetRecordsJobs.remove(aTable);
                MainPC = CASE_ACTION_GET_RECORDS+2; //A single Iteration
            }

            @Override
            protected void OnRxFail(StatusLine aStatus,String aResponse){
                super.OnRxFail(aStatus,aResponse);
                mMainDatabase.MainTables.remove(aTable);
                TableGetRecordsJobs.remove(aTable);
                TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","AsyncLoadTableOnRxFail:"+MasterTableUrl,true);
                MainPC = CASE_ACTION_DISCONNECTED;
                //Try to recover server connection
            }

            @Override
            protected void OnRxTimeOut()
            {
                super.OnRxTimeOut();
                mMainDatabase.MainTables.remove(aTable);
                TableGetRecordsJobs.remove(aTable);
                TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","AsyncLoadTableOnRxTimeOut:"+MasterTableUrl,true);
                MainPC = CASE_ACTION_DISCONNECTED;
            }

            @Override
            protected void OnRxNoResponse(String aResponse)
            {
                super.OnRxNoResponse(aResponse);
                mMainDatabase.MainTables.remove(aTable);
                TableGetRecordsJobs.remove(aTable);
                TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","AsyncLoadTableOnRxNoResponse:"+MasterTableUrl,true);
                MainPC = CASE_ACTION_DISCONNECTED;
            }

        };

        return true;
    }

    /**
     * Replays a buffered change. Any server reply, success or failure, deletes the file and
     * restarts the cycle, so a change the server rejects is dropped. A timeout or no response
     * keeps the file and reports a disconnect, so the change is sent again after reconnecting.
     */
    public boolean AsyncSetRecord(final File aFile, String RemoteTableUrl, String POST_REQUEST_TYPE, String POST_PARAMS){

        TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","AsyncSetRecord:"+RemoteTableUrl+"|"+POST_REQUEST_TYPE+"|"+POST_PARAMS,true);
        new TcnTcpIpHttpClientThread(RemoteTableUrl,POST_REQUEST_TYPE,POST_PARAMS)
        {

            @Override
            protected void OnRxSuccess(StatusLine aStatus,String aResponse, Map<String, String> aHeader)
            {
                super.OnRxSuccess(aStatus,aResponse,aHeader);
                aFile.delete();
                TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","AsyncSetRecord:OnRxSuccess",true);
                MainPC = CASE_ACTION_START;
            }

            @Override
            protected void OnRxFail(StatusLine aStatus,String aResponse){
                super.OnRxFail(aStatus,aResponse);
                aFile.delete();
                TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","AsyncSetRecord:OnRxFail",true);
                MainPC = CASE_ACTION_START;
            }

            @Override
            protected void OnRxTimeOut()
            {
                super.OnRxTimeOut();
                TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","AsyncSetRecord:OnRxTimeOut",true);
                MainPC = CASE_ACTION_DISCONNECTED;
            }

            @Override
            protected void OnRxNoResponse(String aResponse)
            {
                super.OnRxNoResponse(aResponse);
                TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","AsyncSetRecord:OnRxNoResponse",true);
                MainPC = CASE_ACTION_DISCONNECTED;
            }

        };

        return true;
    }

    /**
     * Requests server info, and the job is removed on every outcome. A successful reply is parsed
     * by Gson into a map and passed to AsyncGetInfoResult before moving to CASE_ACTION_GET_INFO+2.
     */
    public boolean AsyncGetInfo(final String aJob){

        final String MasterTableUrl = GetInfoQueryComposer(aJob);
        TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","AsyncGetInfo:"+MasterTableUrl);

        new TcnTcpIpHttpClientThread(MasterTableUrl,"GET","")
        {

            @Override
            protected void OnRxSuccess(StatusLine aStatus,String aResponse, Map<String, String> aHeader)
            {
                super.OnRxSuccess(aStatus,aResponse,aHeader);

                TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","AsyncGetInfo:"+aResponse);
                Gson gson = new Gson();

                Map<String,String> InfoList = gson.fromJson(aResponse, new HashMap<String,String>().getClass());
                AsyncGetInfoResult(InfoList);
                TableGetInfoJobs.remove(aJob);
                MainPC = CASE_ACTION_GET_INFO+2;
            }

            @Override
            protected void OnRxFail(StatusLine aStatus,String aResponse){
                super.OnRxFail(aStatus,aResponse);
                TableGetInfoJobs.remove(aJob);
                MainPC = CASE_ACTION_DISCONNECTED;
            }

            @Override
            protected void OnRxTimeOut()
            {
                super.OnRxTimeOut();
                TableGetInfoJobs.remove(aJob);
                MainPC = CASE_ACTION_DISCONNECTED;
            }

            @Override
            protected void OnRxNoResponse(String aResponse)
            {
                super.OnRxNoResponse(aResponse);
                TableGetInfoJobs.remove(aJob);
                MainPC = CASE_ACTION_DISCONNECTED;
            }

        };

        return true;
    }

    /**
     * Fetches a folder's table list with OPTIONS and stores it in TableList. Failures only report
     * a disconnect, so the folder job stays queued and is requested again once reconnected.
     */
    private void AsyncGetTableList(final String aFolderPath)
    {
        final String ServerQueryUrl = GetTableListQueryComposer(aFolderPath);
        TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","AsyncGetTableList:"+ServerQueryUrl);

        new TcnTcpIpHttpClientThread(ServerQueryUrl,"OPTIONS","")
        {

            @Override
            protected void OnRxSuccess(StatusLine aStatus,String aResponse, Map<String, String> aHeader)
            {
                super.OnRxSuccess(aStatus,aResponse,aHeader);
                Gson gson = new Gson();
                TableList = gson.fromJson(aResponse,
                        TcnTableServerTcnWebApiFormio.FormioStructuredTable.class);

                MainPC = CASE_ACTION_SYNCRO_FOLDER+2; //cont to next step
            }

            @Override
            protected void OnRxFail(StatusLine aStatus,String aResponse){
                super.OnRxFail(aStatus,aResponse);
                MainPC = CASE_ACTION_DISCONNECTED;
            }

            @Override
            protected void OnRxTimeOut()
            {
                super.OnRxTimeOut();
                MainPC = CASE_ACTION_DISCONNECTED;
            }

            @Override
            protected void OnRxNoResponse(String aResponse)
            {
                super.OnRxNoResponse(aResponse);
                MainPC = CASE_ACTION_DISCONNECTED;
            }

        };
    }

    /**
     * Sends the scanner message to the multicast group and returns at once; replies arrive through
     * the receiver started here. When the device is offline the receiver is stopped and nothing is
     * sent, so the waiting state times out after 500 calls.
     */
    private void AsyncMulticastTestSyncroServer()
    {
        if(!TcnApplication.mApplication.TestDeviceIsOnline()) {
            TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","AsyncMulticastTestSyncroServer:"+"DeviceOffLine");
            MulticastServerStop();
            return;
        }
        MulticastServerStart();

        MulticastSocket multicastSocket = null;
        try {
            InetAddress group = InetAddress.getByName(mMulticastGroupAddress);

            // A separate socket is used only for sending. It joins and leaves the group around the
            // send and is closed in finally.
            multicastSocket = new MulticastSocket(mMultiCastRxPort);
            multicastSocket.joinGroup(group);

            byte[] buf = new byte[0];
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                buf = mMulticastScannerMessage.getBytes(StandardCharsets.UTF_8);
            }
            DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length, group, mMultiCastRxPort);
            multicastSocket.send(datagramPacket);
            TcnDebugger.TcnDebuggerLog("TcnTableDriverFio", "AsyncTestMulticastSyncroServer");
            multicastSocket.leaveGroup(group);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (multicastSocket != null) multicastSocket.close();
        }

    }

    /**
     * Probes SyncServerAddress over HTTP. A reply containing either marker string confirms the
     * server, and any other reply, failure, timeout or no response moves the current scan wait
     * state to its +2 step. Confirmation goes to CASE_ACTION_FIRST_SCAN+3 even from the lost scan,
     * since both scans share that connect step.
     */
    private void AsyncSerialTestSyncroServer(){

        String ServerQueryUrl = ScanServerQueryComposer();
        TcnDebugger.TcnDebuggerLog("TcnTableDriverFio","AsyncTestSerialSyncroServer:"+ServerQueryUrl);

        new TcnTcpIpHttpClientThread(ServerQueryUrl,"OPTIONS","")
        {

            @Override
            protected void OnRxSuccess(StatusLine aStatus,String aResponse, Map<String, String> aHeader)
            {
                super.OnRxSuccess(aStatus,aResponse,aHeader);
                if((aResponse.contains("WebApiFormio") || (aResponse.contains("ABCDEFGHIJK")))) {
                    MainPC = CASE_ACTION_FIRST_SCAN + 3;
                }else{
                    if (MainPC==CASE_ACTION_FIRST_SCAN+1) MainPC = CASE_ACTION_FIRST_SCAN + 2; //not a Formio server
                    if (MainPC==CASE_ACTION_LOST_SCAN+1) MainPC = CASE_ACTION_LOST_SCAN + 2; //not a Formio server
                }
            }

            @Override
            protected void OnRxFail(StatusLine aStatus,String aResponse){
                super.OnRxFail(aStatus,aResponse);
                if (MainPC==CASE_ACTION_FIRST_SCAN+1) MainPC = CASE_ACTION_FIRST_SCAN + 2; //Error
                if (MainPC==CASE_ACTION_LOST_SCAN+1) MainPC = CASE_ACTION_LOST_SCAN + 2; //Error
            }

            @Override
            protected void OnRxTimeOut()
            {
                super.OnRxTimeOut();
                if (MainPC==CASE_ACTION_FIRST_SCAN+1) MainPC = CASE_ACTION_FIRST_SCAN + 2; //Error
                if (MainPC==CASE_ACTION_LOST_SCAN+1) MainPC = CASE_ACTION_LOST_SCAN + 2; //Error
            }

            @Override
            protected void OnRxNoResponse(String aResponse)
            {
                super.OnRxNoResponse(aResponse);
                if (MainPC==CASE_ACTION_FIRST_SCAN+1) MainPC = CASE_ACTION_FIRST_SCAN + 2; //Error
                if (MainPC==CASE_ACTION_LOST_SCAN+1) MainPC = CASE_ACTION_LOST_SCAN + 2; //Error
            }

        };
    }

}
