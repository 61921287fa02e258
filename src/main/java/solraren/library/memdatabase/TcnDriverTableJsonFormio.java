/*
 * Keeps an in-memory JSON table store in sync with an HTTP form server. It finds the server by
 * multicast or at a fixed address, then checks it with a GET. It loads each queued table with a
 * GET. Local add, set, delete and patch calls are written as buffer files, which are later
 * replayed one at a time as PUT, POST, DELETE or PATCH requests. All requests are asynchronous,
 * and each callback reports its outcome only by setting the shared step value mMainPC and by
 * updating the job list or the buffer folder.
 */
package solraren.library.memdatabase;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import solraren.library.android.generic.TcnApplication;
import solraren.library.debugger.TcnDebugger;
import solraren.library.tcpipclient.TcnTcpIpHttpClientVolley;
import solraren.library.tcpipclient.TcnTcpIpHttpClientVolleyRequest;
import solraren.library.utility.TcnNumbersConversion;
import solraren.library.utility.TncJson;

public class TcnDriverTableJsonFormio extends TcnDriverTableJson {

    /**
     * Only the second constructor sets this. While it stays empty, the server probe uses the
     * welcome path and the welcome markers instead of the config form's submission path.
     */
    private String mFormioSyncServerConfigFormId = "";
    /**
     * Set only in the constructors, where a fixed suffix is appended to the caller's token. It is
     * then passed unchanged to every request.
     */
    private String mXjwttoken = "";

    /**
     * Passed as the last argument of every debug log call in this class, so one switch controls
     * whether those traces go to file.
     */
    private static final Boolean DEBUG_TO_FILE  = false;

    /**
     * Request header names. FormioGetHeaders adds all four of them, and AsyncLoadTable reads the
     * resource-changed value back from the response headers.
     */
    public static final String HEADER_RESOURCE_CHANGED = "resource-changed";
    public static final String HEADER_FILE_SUFFIX = "file-suffix";
    public static final String HEADER_DATETIME_SELECTED = "datetime-selected";
    public static final String HEADER_INSTANCE_SELECTED_LABEL = "instance-selected-label";

    /**
     * Query parameter names appended to record URLs by the add and patch URL composers.
     */
    public static final String PARAMETER_RESOURCE_CREATE = "resource-create";
    public static final String PARAMETER_RECORD_CREATE = "record-create";
    public static final String PARAMETER_KEY_CHECK = "key-check";
    /**
     * A load response whose whole body equals this string means the table has not changed, so
     * parsing is skipped.
     */
    public static final String KEY_DATA_UNCHANGED = "DataUnchanged";

    /**
     * Dotted paths into a record's data object. Only the changed-timestamp path is used here, and
     * it is stripped before a PUT.
     */
    private static final String TABLE_DATA_EVENTS_ARCHIVED = "events.archived";
    private static final String TABLE_DATA_EVENTS_CHANGED_TS = "events.changed.ts";
    private static final String TABLE_DATA_EVENTS_CHANGED_USERID = "events.changed.userId";
    private static final String TABLE_DATA_EVENTS_CREATED_TS = "events.created.ts";
    private static final String TABLE_DATA_EVENTS_CREATED_USERID = "events.created.userId";
    private static final String TABLE_DATA_EVENTS_LASTMSG_TS = "events.lastMsg.ts";
    private static final String TABLE_DATA_EVENTS_LASTMSG_USERID = "events.lastMsg.userId";


    /**
     * Constructor for discovery by multicast. It stores the group, the ports and the scan message
     * used by AsyncMulticastTestSyncroServer. It does not set a config form id, so the probe uses
     * the welcome path. TcnApplication.mMainActivity must already be set, because the HTTP client
     * is built from it.
     */
    public TcnDriverTableJsonFormio(TcnDatabaseJson aDatabase,
                                    String aMulticastGroupAddress,
                                    int aMultiCastRxPort,
                                    int aMultiCastTxPort,
                                    String aMulticastScannerMessage,
                                    int aSyncServerPort,
                                    String aXjwttoken) {
        super(aDatabase);
        mMulticastGroupAddress = aMulticastGroupAddress;
        mMultiCastRxPort = aMultiCastRxPort;
        mMultiCastTxPort = aMultiCastTxPort;
        mMulticastScannerMessage = aMulticastScannerMessage;
        mSyncServerPort = aSyncServerPort;
        mXjwttoken = aXjwttoken + "00.00";

        mHttpClientVolley = new TcnTcpIpHttpClientVolley(TcnApplication.mMainActivity);

    }

    /**
     * Constructor for a fixed server address with a config form id. Since no multicast group or
     * scan message is stored, discovery relies on the fixed address and on the GET probe.
     */
    public TcnDriverTableJsonFormio(TcnDatabaseJson aDatabase,
                                    String aSyncServerFixedAddress,
                                    int aSyncServerPort,
                                    String aFormioSyncServerConfigFormId,
                                    String aXjwttoken) {
        super(aDatabase);
        mFormioSyncServerConfigFormId = aFormioSyncServerConfigFormId;
        mSyncServerFixedAddress = aSyncServerFixedAddress;
        mSyncServerPort = aSyncServerPort;
        mXjwttoken = aXjwttoken + "00.00";

        mHttpClientVolley = new TcnTcpIpHttpClientVolley(TcnApplication.mMainActivity);

    }

    /**
     * Builds the headers for every request. The instance label is always sent. Suffix and datetime
     * are added only when they are non-empty, and they must not be null because equals is called
     * on them. Resource-changed is added only when a table is given, so buffer replays, which pass
     * null, never send it.
     */
    private Map<String, String> FormioGetHeaders(String aFileSuffix, String aDatetimeSelected, TcnTable aTable) {
        Map<String, String> vHeaders = new HashMap<String, String>();
        vHeaders.put(HEADER_INSTANCE_SELECTED_LABEL, mDatabase.mApiInstance);
        if (!aFileSuffix.equals("")) vHeaders.put(HEADER_FILE_SUFFIX, aFileSuffix);
        if (!aDatetimeSelected.equals("")) vHeaders.put(HEADER_DATETIME_SELECTED, aDatetimeSelected);
        if (aTable != null) vHeaders.put(HEADER_RESOURCE_CHANGED, String.valueOf(aTable.mResourceChanged));
        return vHeaders;
    }

    private String FormioGetRecordsQueryComposer(TcnTable aTable) {
        return "http://" + mSyncServerAddress + ":" + mSyncServerPort + "/" + aTable.mFormioQueryPath + "/submission";
    }

    /**
     * Example: with config form id "cfg", the probe URL is ".../cfg/submission". With an empty id,
     * it is ".../welcome".
     */
    private String FormioScanServerQueryComposer() {
        if (!mFormioSyncServerConfigFormId.equals("")){
            return "http://" + mSyncServerAddress + ":" + mSyncServerPort + "/" + mFormioSyncServerConfigFormId + "/submission";
        } else {
            return "http://" + mSyncServerAddress + ":" + mSyncServerPort + "/welcome";
        }
    }

    /**
     * Stores the raw reply as the welcome message before testing it. The check is a substring test
     * for one of two markers, and which pair is used depends on whether a config form id was
     * configured.
     */
    private boolean FormioTestServerIdentificationResult(String aSyncServerWelcomeMessage) {
        mSyncServerWelcomeMessage = aSyncServerWelcomeMessage;
        if (!mFormioSyncServerConfigFormId.equals("")){
            return aSyncServerWelcomeMessage.contains("WebApiFormio") || aSyncServerWelcomeMessage.contains("ABCDEFGHIJK");
        } else {
            return aSyncServerWelcomeMessage.contains("Welcome") || aSyncServerWelcomeMessage.contains("SolrarenFormioServer");
        }
    }


    /**
     * Takes the submission URL from the record itself, using its "form" and "_id" values, not the
     * table's query path. So a record without these values gives empty path segments.
     */
    private String FormioQueryUrlComposer(LinkedTreeMap aLinkedTreeMap) {
        String vId = TncJson.TcnJsonGetStringValue(aLinkedTreeMap.get("_id"));
        String vForm = TncJson.TcnJsonGetStringValue(aLinkedTreeMap.get("form"));
        return "http://" + mSyncServerAddress + ":" + mSyncServerPort + "/" + vForm + "/submission/" + vId;
    }


    /**
     * Patch URLs end in "/submission/" with no record id, because a patch selects its records
     * through the filters in its body.
     */
    private String FormioQueryPatchUrlComposer(TcnTableJson aTable) {
        String vForm = aTable.mFormioQueryPath;
        return "http://" + mSyncServerAddress + ":" + mSyncServerPort + "/" + vForm + "/submission/";
    }

    /**
     * Appends the flags as a query string, so that only the first one uses "?". Example: with both
     * flags true the result is ".../form/submission/id?resource-create=true&key-check=true". With
     * only key check, it is "...?key-check=true".
     */
    private String FormioAddRecordQueryComposer(TcnTableJson aTable, LinkedTreeMap aLinkedTreeMap, boolean aResourceCreate, boolean aKeyCheck) {
        String vUrl;
        vUrl = FormioQueryUrlComposer(aLinkedTreeMap);
        if (aResourceCreate) {
            vUrl += "?" + PARAMETER_RESOURCE_CREATE + "=true";
            if (aKeyCheck) vUrl += "&" + PARAMETER_KEY_CHECK + "=true";
        } else {
            if (aKeyCheck) vUrl += "?" + PARAMETER_KEY_CHECK + "=true";
        }
        return vUrl;
    }

    private String FormioSetRecordQueryComposer(TcnTableJson aTable, LinkedTreeMap aLinkedTreeMap) {
        return FormioQueryUrlComposer(aLinkedTreeMap);
    }

    private String FormioDelRecordQueryComposer(TcnTableJson aTable, LinkedTreeMap aLinkedTreeMap) {
        return FormioQueryUrlComposer(aLinkedTreeMap);
    }


    /**
     * Same query string logic as the add composer, but with record-create as the second flag.
     * DoAfterPatchRecord always passes true for both flags, giving
     * "?resource-create=true&record-create=true".
     */
    private String FormioPatchRecordQueryComposer(TcnTableJson aTable, LinkedTreeMap aLinkedTreeMap, boolean aResourceCreate, boolean aRecordCreate) {
        String vUrl;
        vUrl = FormioQueryPatchUrlComposer(aTable);
        if (aResourceCreate) {
            vUrl += "?" + PARAMETER_RESOURCE_CREATE + "=true";
            if (aRecordCreate) vUrl += "&" + PARAMETER_RECORD_CREATE + "=true";
        } else {
            if (aRecordCreate) vUrl += "?" + PARAMETER_RECORD_CREATE + "=true";
        }
        return vUrl;
    }




    /**
     * Replays one buffered request. It returns true at once, before any reply, and the file's fate
     * is decided in the callbacks. A file is deleted on success and on any failure the server
     * answered, except a 400 without a key-violation or not-found text. That case and a missing
     * reply keep the file for a later retry and set mMainPC to 999.
     */
    private boolean FormioAsyncSendSyncroBufferFile(
            final File aFile,
            final String aUrl,
            final String aMethod,
            final String aBody,
            final String aFileSuffix,
            final String aDatetimeSelected) {
        TcnDebugger.TcnDebuggerLogStack("FormioAsyncSendSyncroBufferFile-StartSendBuffer", aUrl + "|" + aMethod + "|" + aBody, DEBUG_TO_FILE);

        new TcnTcpIpHttpClientVolleyRequest(mHttpClientVolley, aUrl, aMethod, aBody, mXjwttoken, FormioGetHeaders(aFileSuffix, aDatetimeSelected, null)) {

            @Override
            protected void OnRxSuccess(String aStatus, String aData, Map<String, String> aHeaders) {
                super.OnRxSuccess(aStatus, aData, aHeaders);

                TcnDebugger.TcnDebuggerLogStack("FormioAsyncSendSyncroBufferFile-OnRxSuccess", "", DEBUG_TO_FILE);

                TcnDebugger.TcnDebuggerLogStack("FormioAsyncSendSyncroBufferFile-FileDeleted", aFile.getAbsolutePath(), DEBUG_TO_FILE);

                // The file is deleted only after the server accepted it, so a crash before this
                // point resends the same request next time.
                aFile.delete();

                mMainPC = 0;
            }

            @Override
            protected void OnRxFail(String aStatus, String aData) {
                super.OnRxFail(aStatus, aData);
                TcnDebugger.TcnDebuggerLogStack("FormioAsyncSendSyncroBufferFile-OnRxFail-Url", aUrl, DEBUG_TO_FILE);
                TcnDebugger.TcnDebuggerLogStack("FormioAsyncSendSyncroBufferFile-OnRxFail-Status", aStatus, DEBUG_TO_FILE);
                TcnDebugger.TcnDebuggerLogStack("FormioAsyncSendSyncroBufferFile-OnRxFail-Data", aData, DEBUG_TO_FILE);
                LogError("FormioAsyncSendSyncroBufferFile-OnRxFail-Status", aStatus, aUrl);
                // A 400 that reports a duplicate key or a missing record can never succeed on
                // retry. So the file is dropped to stop it blocking the queue, because the queue
                // always resends the first file first.
                if (aStatus.contains("(400)")) {
                    if (aData.contains("KeyViolation") || aData.contains("Record Not Found")) {
                        aFile.delete();
                        TcnDebugger.TcnDebuggerLogStack("FormioAsyncSendSyncroBufferFile-FileDeleted", aFile.getAbsolutePath(), DEBUG_TO_FILE);
                        mMainPC = 0;
                    } else {
                        mMainPC = 999;
                    }
                } else {
                    // Errors other than 400 also delete the file, so the request is not retried.
                    aFile.delete();
                    TcnDebugger.TcnDebuggerLogStack("FormioAsyncSendSyncroBufferFile-FileDeleted", aFile.getAbsolutePath(), DEBUG_TO_FILE);
                    mMainPC = 0;
                }
            }

            @Override
            protected void OnRxNoResponse(String aStatus) {
                super.OnRxNoResponse(aStatus);
                TcnDebugger.TcnDebuggerLogStack("FormioAsyncSendSyncroBufferFile-OnRxNoResponse", aStatus, DEBUG_TO_FILE);
                LogError("FormioAsyncSendSyncroBufferFile-OnRxNoResponse", aStatus, aUrl);
                // The file is left in place, so the next send pass retries the same request.
                mMainPC = 999;
            }


        };

        return true;
    }


    /**
     * Ricerca del Server di Sync via Multicast
     */
    @Override
    protected void AsyncMulticastTestSyncroServer() {
        // When the device is offline the multicast server is stopped and nothing is sent.
        // Otherwise it is started before the scan message goes out.
        if (!TcnApplication.mApplication.TestDeviceIsOnline()) {
            TcnDebugger.TcnDebuggerLogStack("DeviceOffLine", "", DEBUG_TO_FILE);
            MulticastServerStop();
        } else {
            MulticastServerStart();

            MulticastSocket multicastSocket = null;
            try {
                // Manda il messaggio di scansione senza attendere risposte.
                // Traduco quindi l'id del gruppo di multicast in inetaddress
                InetAddress group = InetAddress.getByName(mMulticastGroupAddress);
                multicastSocket = new MulticastSocket(mMultiCastRxPort);
                multicastSocket.joinGroup(group);

                // The scan message is sent as UTF-8 to the group on the receive port, so any reply
                // has to arrive through the multicast server started above.
                byte[] vintro = mMulticastScannerMessage.getBytes(StandardCharsets.UTF_8);
                DatagramPacket hi = new DatagramPacket(vintro, vintro.length,
                        group, mMultiCastRxPort);
                multicastSocket.send(hi);
                TcnDebugger.TcnDebuggerLogStack("AsyncTestMulticastSyncroServer", "", DEBUG_TO_FILE);

                multicastSocket.leaveGroup(group);
                multicastSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The close in the finally block also covers the path where send or join throws
                // after the socket was opened.
                if (multicastSocket != null) multicastSocket.close();
            }

        }
    }


    /**
     * Test Server di sync via chiamata GET
     */
    @Override
    protected void AsyncSerialTestSyncroServer() {
        // Probes the server address that is currently set. The transitions depend on the value
        // mMainPC has when the reply arrives: 901 moves to 902 and 911 moves to 912 on any
        // failure, while an identified reply always sets 903.
        final String vUrl = FormioScanServerQueryComposer();
        TcnDebugger.TcnDebuggerLogStack("AsyncSerialTestSyncroServer-StartRequest", vUrl, DEBUG_TO_FILE);

        new TcnTcpIpHttpClientVolleyRequest(mHttpClientVolley, vUrl, "GET", "", mXjwttoken, FormioGetHeaders("", "", null)) {

            @Override
            protected void OnRxSuccess(String aStatus, String aData, Map<String, String> aHeaders) {
                super.OnRxSuccess(aStatus, aData, aHeaders);

                TcnDebugger.TcnDebuggerLogStack("AsyncSerialTestSyncroServer-OnRxSuccess", aData, DEBUG_TO_FILE);

               if (!FormioTestServerIdentificationResult(aData)) {
                    LogError("AsyncSerialTestSyncroServer-OnRxSuccessNoIdentification", aStatus, vUrl);
                    if (mMainPC == 901) mMainPC = 902;
                    if (mMainPC == 911) mMainPC = 912;
                } else {
                    mMainPC = 903;
                }
            }

            @Override
            protected void OnRxFail(String aStatus, String aData) {
                super.OnRxFail(aStatus, aData);
                TcnDebugger.TcnDebuggerLogStack("AsyncSerialTestSyncroServer-OnRxFail-Url", vUrl, DEBUG_TO_FILE);
                TcnDebugger.TcnDebuggerLogStack("AsyncSerialTestSyncroServer-OnRxFail-Status", aStatus, DEBUG_TO_FILE);
                LogError("AsyncSerialTestSyncroServer-OnRxFail", aStatus, vUrl);
                if (mMainPC == 901) mMainPC = 902;
                if (mMainPC == 911) mMainPC = 912;
            }

            @Override
            protected void OnRxNoResponse(String aStatus) {
                super.OnRxNoResponse(aStatus);
                TcnDebugger.TcnDebuggerLogStack("AsyncSerialTestSyncroServer-OnRxNoResponse-Url", vUrl, DEBUG_TO_FILE);
                TcnDebugger.TcnDebuggerLogStack("AsyncSerialTestSyncroServer-OnRxNoResponse-Status", aStatus, DEBUG_TO_FILE);
                LogError("AsyncSerialTestSyncroServer-OnRxNoResponse", aStatus, vUrl);
                // With no reply while in 901, a null status moves to 902 and any non-null status
                // moves to 904. The 911 case is checked afterwards and is not affected, because
                // 901 never becomes 911 here.
                if (mMainPC == 901) {
                    if (aStatus == null) {
                        mMainPC = 902;
                    } else {
                        mMainPC = 904;
                    }
                }
                if (mMainPC == 911) mMainPC = 912;

            }
        };
    }

    /**
     * Does nothing for this driver, because tables are loaded only through AsyncLoadTable.
     */
    @Override
    protected void AsyncGetTableList(String aFormatstring) {
    }


    @Override
    protected boolean AsyncLoadTable(final TcnTable aTable) {
        // Loads one table and decides in the callbacks whether to drop it from the job list. Every
        // path removes it, except a reply that comes while buffer files are pending and a 400
        // without the file-not-found text. Those two keep the job for a later pass.
        final String vUrl = FormioGetRecordsQueryComposer(aTable);
        TcnDebugger.TcnDebuggerLogStack("AsyncLoadTable-StartRequestLoad", vUrl, DEBUG_TO_FILE);

        new TcnTcpIpHttpClientVolleyRequest(mHttpClientVolley, vUrl, "GET", "", mXjwttoken, FormioGetHeaders(aTable.FileGetSuffix(), aTable.FileGetDatetimeSelected(), aTable)) {

            @Override
            protected void OnRxSuccess(String aStatus, String aData, Map<String, String> aHeaders) {
                super.OnRxSuccess(aStatus, aData, aHeaders);
                // Se ci sono dati da spedire, il caricamento viene rimandato.
                if (AsyncTestSyncroBufferFile() > 0) {
                    TcnDebugger.TcnDebuggerLogStack("AsyncLoadTable-OnRxSuccessBusy", vUrl, DEBUG_TO_FILE);
                    mMainPC = 302;
                    return;
                }
                // Check if Data Unchanged.
                if (aData.equals(KEY_DATA_UNCHANGED)) {
                    TcnDebugger.TcnDebuggerLogStack("AsyncLoadTable-OnRxSuccessDataUnchanged", vUrl, DEBUG_TO_FILE);
                    mSyncTableGetRecordsJobs.remove(aTable);
                    aTable.mActive = true;
                    mMainPC = 302;
                    return;
                }
                // Check if DataChanged
                Long vRC = TcnNumbersConversion.TcnStrToLongDef(aHeaders.get(HEADER_RESOURCE_CHANGED), 1L);
                if (aTable.mResourceChanged == vRC && vRC != 0) {
                    TcnDebugger.TcnDebuggerLogStack("AsyncLoadTable-OnRxSuccessUpdatedTable", vUrl, DEBUG_TO_FILE);
                    mSyncTableGetRecordsJobs.remove(aTable);
                    aTable.mActive = true;
                    mMainPC = 302;
                    return;
                }
                // The new value is stored before parsing, so the next request sends it and the
                // server can answer with the unchanged marker.
                aTable.mResourceChanged = vRC;
                TcnDebugger.TcnDebuggerLogStack("AsyncLoadTable-OnRxSuccess", vUrl, DEBUG_TO_FILE);

                // File-synced tables are also saved locally after a successful parse. The first
                // successful load of a table calls OnAfterPresetted, and later loads call
                // OnAfterSyncronized.
                if (aTable.mDatabase.ParseFromJsonString(aTable, aData)) {
                    if (aTable.mSyncroTableType == TcnTable.TcnSyncroTableType.tjttFileSyncro) {
                        mDatabase.FilesTableSave(aTable);
                    }

                    // Elimina dalla lista
                    mSyncTableGetRecordsJobs.remove(aTable);
                    aTable.mActive = true;
                    if (!aTable.mPresetted) {
                        aTable.OnAfterPresetted();
                    } else {
                        aTable.OnAfterSyncronized();
                    }
                    mMainPC = 302;
                } else {
                    // A parse failure drops the job and marks the table inactive, so it is not
                    // retried until DoSyncTable queues it again.
                    mSyncTableGetRecordsJobs.remove(aTable);
                    aTable.mActive = false;
                    mMainPC = 303;
                }
            }

            @Override
            protected void OnRxFail(String aStatus, String aData) {
                super.OnRxFail(aStatus, aData);
                TcnDebugger.TcnDebuggerLogStack("AsyncLoadTable-OnRxFail-Url", vUrl, DEBUG_TO_FILE);
                TcnDebugger.TcnDebuggerLogStack("AsyncLoadTable-OnRxFail-Status", aStatus, DEBUG_TO_FILE);
                LogError("AsyncLoadTable-OnRxFail", aStatus, vUrl);
                // Only a 400 without the file-not-found text keeps the job and sets 999. Every
                // other failure drops it and sets 303.
                if (aStatus.contains("(400)")) {
                    if (aData.contains("FileNotFound")) {
                        mSyncTableGetRecordsJobs.remove(aTable);
                        mMainPC = 303;
                    } else {
                        mMainPC = 999;
                    }
                } else {
                    mSyncTableGetRecordsJobs.remove(aTable);
                    mMainPC = 303;
                }
            }

            @Override
            protected void OnRxNoResponse(String aStatus) {
                super.OnRxNoResponse(aStatus);
                // The job is dropped even though the step goes to 999, so the table must be queued
                // again through DoSyncTable.
                mSyncTableGetRecordsJobs.remove(aTable);
                TcnDebugger.TcnDebuggerLogStack("AsyncLoadTable-OnRxNoResponse", aStatus, DEBUG_TO_FILE);
                LogError("AsyncLoadTable-OnRxNoResponse", aStatus, vUrl);
                mMainPC = 999;
            }
        };
        return true;
    }

    @Override
    public void ExecuteFirstStart() {
        // Start always begins at step 900 with the status set to scanning.
        mMainPC = 900;
        SetStatus(TcnDriverTableStatus.tdtsScanning);
    }

    @Override
    protected void ExecuteActionStart() {
        mMainPC = 200;
    }

    @Override
    protected void ExecuteActionGetRecords() {
        // Pending buffer files take priority over loading, and step 600 is chosen while any file
        // remains. With no jobs, the step is 500. Otherwise only the first queued table is
        // requested, and the step becomes 301.
        if (AsyncTestSyncroBufferFile() > 0) {
            mMainPC = 600;
            return;
        }
        if (mSyncTableGetRecordsJobs.size() == 0) {
            mMainPC = 500;
            return;
        } else {
            AsyncLoadTable(mSyncTableGetRecordsJobs.get(0));
            mMainPC = 301;
            // The reply error timeout is reset each time a new load request is issued.
            mSyncServerReplyErrorTimeout = 0;
        }
    }

    // Buffer send to Syncro Server Management.
    @Override
    public int AsyncTestSyncroBufferFile() {
        // Counts every entry in the syncro buffer folder. A missing folder, or a path that is not
        // a folder, makes listFiles return null, which counts as 0.
        File vFolder = new File(mDatabase.mFilesRootPath + mDatabase.FilesGetSyncroFolder());
        File[] vListOfFiles = vFolder.listFiles();
        if (vListOfFiles != null) {
            if (vListOfFiles.length > 0) TcnDebugger.TcnDebuggerLogStack("AsyncTestSyncroBufferFile", "", DEBUG_TO_FILE);
            return vListOfFiles.length;
        }
        return 0;
    }

    @Override
    public void AsyncDeleteSyncroBufferFiles() {
        File aDirectory = new File(mDatabase.mFilesRootPath + mDatabase.FilesGetSyncroFolder());
        try {
            // Commons IO cleanDirectory removes everything inside the folder but keeps the folder
            // itself. Its IOException is rethrown unchecked, so the caller sees the failure.
            FileUtils.cleanDirectory(aDirectory);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public int ExecuteAsyncSendSyncroBufferFile() {
        File vFolder = new File(mDatabase.mFilesRootPath + mDatabase.FilesGetSyncroFolder());
        File[] vListOfFiles = vFolder.listFiles();
        if (vListOfFiles != null) {
            if (vListOfFiles.length == 0) return 0;
            // Files are sorted by pathname, so the file whose path sorts first is always handled
            // first. A file kept after a failure therefore blocks the ones behind it.
            Arrays.sort(vListOfFiles);
            // get first file, trasmit and delete or not
            File vFileToSend = vListOfFiles[0];
            TcnDebugger.TcnDebuggerLogStack("ListSyncroBufferFileLength ", String.valueOf(vListOfFiles.length), DEBUG_TO_FILE);
            TcnDebugger.TcnDebuggerLogStack("ListSyncroBufferFile ", vFileToSend.getAbsolutePath(), DEBUG_TO_FILE);

            try {
                List<String> vLines = FileUtils.readLines(vFileToSend, "UTF-8");
                if (vLines.size() < 4) {
                    // File incomplete, retry n times before delete invalid file
                    TcnDebugger.TcnDebuggerLogStack("ListSyncroBufferFileDelete1", vFileToSend.getAbsolutePath(), DEBUG_TO_FILE);
                    // The retry counter is shared by all files and is reset by every other
                    // outcome. So only 20 calls in a row that see a short file make it be deleted.
                    mEmptyBufferFileRetry++;
                    if (mEmptyBufferFileRetry >= 20) {
                        // delete this file.
                        mEmptyBufferFileRetry = 0;
                        vFileToSend.delete();
                    }
                    return 1;
                }

                // Only these four methods are replayed. Any other value in the method line means
                // the file is dropped at once, without retries.
                if (!vLines.get(1).equals("POST")
                        && !vLines.get(1).equals("PUT")
                        && !vLines.get(1).equals("DELETE")
                        && !vLines.get(1).equals("PATCH")) {
                    // Unknown method
                    TcnDebugger.TcnDebuggerLogStack("UnknownMethod", vLines.get(1), DEBUG_TO_FILE);
                    TcnDebugger.TcnDebuggerLogStack("ListSyncroBufferFileDelete2", vFileToSend.getAbsolutePath(), DEBUG_TO_FILE);
                    mEmptyBufferFileRetry = 0;
                    vFileToSend.delete();
                    return 1;
                }

                URI vIpAddress;
                try {
                    vIpAddress = new URI(vLines.get(0));
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    // File uri Invalid, non posso far nulla, e non devo far fallire il tutto, quindi devo cancellare questo file.
                    mEmptyBufferFileRetry = 0;
                    vFileToSend.delete();
                    TcnDebugger.TcnDebuggerLogStack("ListSyncroBufferFileDeleteInvalidUrl", vFileToSend.getAbsolutePath(), DEBUG_TO_FILE);
                    return 1;
                }

                if (vIpAddress.getHost() == null) {
                    // File incomplete, not valid to send to the Host.
                    mEmptyBufferFileRetry = 0;
                    vFileToSend.delete();
                    TcnDebugger.TcnDebuggerLogStack("ListSyncroBufferFileDeleteInvalidHost", vFileToSend.getAbsolutePath(), DEBUG_TO_FILE);
                    return 1;
                } else {
                    // A file is replayed only if its URL host and port both match the server in
                    // use now. Files made for another server are deleted, not redirected.
                    if (vIpAddress.getHost().equals(mSyncServerAddress)
                            && (vIpAddress.getPort() == mSyncServerPort)) {
                        // Gson writes the body on one line, so the count of lines shows which
                        // optional headers were written. Five lines carry the suffix only, six
                        // lines carry both, and four lines carry neither.
                        if (vLines.size() == 5) {
                            // manca datetime selected
                            FormioAsyncSendSyncroBufferFile(vFileToSend, vLines.get(0), vLines.get(1), vLines.get(2), vLines.get(4), "");
                        } else if (vLines.size() == 6) {
                            FormioAsyncSendSyncroBufferFile(vFileToSend, vLines.get(0), vLines.get(1), vLines.get(2), vLines.get(4), vLines.get(5));
                        } else {
                            // manca file suffix e datetime selected
                            FormioAsyncSendSyncroBufferFile(vFileToSend, vLines.get(0), vLines.get(1), vLines.get(2), "", "");
                        }
                        mEmptyBufferFileRetry = 0;
                        return 2;
                    } else {
                        // File destinato a un server diverso
                        mEmptyBufferFileRetry = 0;
                        vFileToSend.delete();
                        TcnDebugger.TcnDebuggerLogStack("ListSyncroBufferFileDeleteDifferentUrl", vFileToSend.getAbsolutePath(), DEBUG_TO_FILE);
                        return 1;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // err reading file, non posso far nulla, e non devo far fallire il tutto, quindi devo cancellare questo file.
                mEmptyBufferFileRetry = 0;
                vFileToSend.delete();
                return 1;
            }
        }
        return 0;
    }


    @Override
    protected void DoAfterSetRecord(TcnTableJson aTable, LinkedTreeMap aRecord) {
        // The changed-timestamp field is stripped from the record's data before serialization, so
        // the PUT body is built after that call and does not carry it.
        TncJson.TcnJsonRemoveValue(TncJson.TcnJsonGetObjectValue(aRecord, "data"), TABLE_DATA_EVENTS_CHANGED_TS);
        Gson vGson = new Gson();
        String vBodyData = vGson.toJson(aRecord);
        // Writes the six line buffer layout that ExecuteAsyncSendSyncroBufferFile reads back. The
        // URL comes from the record's own form and _id. The base class hook runs only after the
        // buffer file is written.
        aTable.mDatabase.DoWriteSyncroBufferFile(
                aTable,
                FormioSetRecordQueryComposer(aTable, aRecord) +
                        "\n" + "PUT" +
                        "\n" + vBodyData +
                        "\n" + mSyncServerAddress +
                        "\n" + aTable.FileGetSuffix() +
                        "\n" + aTable.FileGetDatetimeSelected()
        );
        super.DoAfterSetRecord(aTable, aRecord);
    }

    @Override
    protected void DoAfterAddRecord(TcnTableJson aTable, LinkedTreeMap aRecord) {
        Gson vGson = new Gson();
        String vBodyData = vGson.toJson(aRecord);
        // New records are queued as a POST with both resource-create and key-check set. A key
        // violation reply later makes the buffer file be discarded.
        aTable.mDatabase.DoWriteSyncroBufferFile(
                aTable,
                FormioAddRecordQueryComposer(aTable, aRecord, true, true) +
                        "\n" + "POST" +
                        "\n" + vBodyData +
                        "\n" + mSyncServerAddress +
                        "\n" + aTable.FileGetSuffix() +
                        "\n" + aTable.FileGetDatetimeSelected()
        );
        super.DoAfterAddRecord(aTable, aRecord);
    }

    @Override
    protected void DoAfterDelRecord(TcnTableJson aTable, LinkedTreeMap aRecord) {
        Gson vGson = new Gson();
        String vBodyData = vGson.toJson(aRecord);
        // The whole record is serialized as the body of the DELETE, although only its form and _id
        // go into the URL.
        aTable.mDatabase.DoWriteSyncroBufferFile(
                aTable,
                FormioDelRecordQueryComposer(aTable, aRecord) +
                        "\n" + "DELETE" +
                        "\n" + vBodyData +
                        "\n" + mSyncServerAddress +
                        "\n" + aTable.FileGetSuffix() +
                        "\n" + aTable.FileGetDatetimeSelected()
        );
        super.DoAfterDelRecord(aTable, aRecord);
    }



    /**
     * Scrive nel buffer una chiamata PATCH composta da filters, doIncrement, doChange e doArrayAdd.
     */
    @Override
    protected void DoAfterPatchRecord(TcnTableJson aTable) {
        // Builds the body as {dataKey: {filters, doIncrement, doChange, doArrayAdd}} from the
        // table's four patch lists. Only the first key of each list entry is used.
        final String cAction = "action";
        final String cfieldName = "fieldName";
        final String cvalues = "values";

        final String cAddRecord = "doArrayAdd";
        final String cChange = "doChange";
        final String cIncrement = "doIncrement";

        LinkedTreeMap<String,Object> vBodyData = new LinkedTreeMap<>();

        ArrayList<ArrayList<LinkedTreeMap<String,Object>>> vFilters = new ArrayList<>();
        // Each key entry becomes its own filter group with action 1. Example: the entry {code: 5}
        // gives [[{action:1, fieldName:"code", values:["5"]}]]. A list value is passed as it is,
        // and any other value is turned into a one item string list.
        for (int I = 0; I< aTable.PatchArrayKeys.size(); I++) {
            ArrayList<LinkedTreeMap<String,Object>> vLine = new ArrayList<>();
            LinkedTreeMap<String,Object> vTmpValue = new LinkedTreeMap<>();
            vTmpValue.put(cAction, 1); // 1: filters equal
            LinkedTreeMap<String,Object> vLinkedTreeMap =  aTable.PatchArrayKeys.get(I);
            Object vField = vLinkedTreeMap.keySet().toArray()[0];

            vTmpValue.put(cfieldName, vField);
            if (vLinkedTreeMap.get(vField) instanceof ArrayList) {
                ArrayList<String> valuesArray = (ArrayList<String>) vLinkedTreeMap.get(vField);
                vTmpValue.put(cvalues, valuesArray);
            } else {
                ArrayList<String> valuesArray = new ArrayList<>();
                valuesArray.add(vLinkedTreeMap.get(vField).toString());
                vTmpValue.put(cvalues, valuesArray);
            }
            vLine.add(vTmpValue);
            vFilters.add(vLine);
        }
        // Filters are always added, even when the list is empty. The three action sections below
        // are added only when they hold at least one field.
        vBodyData.put("filters", vFilters);

        LinkedTreeMap<String,Object> vValues;
        // doIncrement
        vValues = new LinkedTreeMap<>();
        for (int I = 0; I< aTable.PatchArrayIncrement.size(); I++) {
            Object vField = aTable.PatchArrayIncrement.get(I).keySet().toArray()[0];
            // If the same field appears twice, the later entry replaces the earlier one in the
            // map, so only the last increment for a field is sent.
            vValues.put((String) vField, aTable.PatchArrayIncrement.get(I).get(vField));
        }
        if (vValues.size() > 0) vBodyData.put(cIncrement, vValues);

        // doChange
        vValues = new LinkedTreeMap<>();
        for (int I = 0; I< aTable.PatchArrayChange.size(); I++) {
            Object vField = aTable.PatchArrayChange.get(I).keySet().toArray()[0];
            vValues.put((String) vField, aTable.PatchArrayChange.get(I).get(vField));
        }
        if (vValues.size() > 0) vBodyData.put(cChange, vValues);

        // doArrayAdd
        vValues = new LinkedTreeMap<>();
        for (int I = 0; I< aTable.PatchArrayAdd.size(); I++) {
            Object vField = aTable.PatchArrayAdd.get(I).keySet().toArray()[0];
            // Each doArrayAdd value is cast to ArrayList, so an entry holding any other type
            // throws ClassCastException here.
            vValues.put((String) vField, (ArrayList) aTable.PatchArrayAdd.get(I).get(vField));
        }
        if (vValues.size() > 0) vBodyData.put(cAddRecord, vValues);

        Gson vGson = new Gson();
        LinkedTreeMap<String,Object> vArr = new LinkedTreeMap<>();
        // The patch body is nested under the table's own data key, so the server receives the
        // filters and the actions inside that key.
        vArr.put(aTable.mFormioDataKey, vBodyData);
        String vBodyDataString = vGson.toJson(vArr);

        // Uses the patch buffer writer but the same six line layout. So the send loop replays it
        // as a PATCH to ".../submission/?resource-create=true&record-create=true".
        aTable.mDatabase.DoWritePatchBufferFile(
                aTable,
                FormioPatchRecordQueryComposer(aTable, vArr, true, true)+
                        "\n" + "PATCH" +
                        "\n" + vBodyDataString +
                        "\n" + mSyncServerAddress +
                        "\n" + aTable.FileGetSuffix() +
                        "\n" + aTable.FileGetDatetimeSelected()
        );

        super.DoAfterPatchRecord(aTable);
    }

    /**
     * Load Table in buffer but not execute now
     *
     * @param aTable JsonTable
     */
    @Override
    public void DoSyncTable(TcnTableJson aTable) {
        // Queues a load job only for syncro and file-syncro tables, and only while the driver is
        // connected or presetted. Other calls are ignored without notice. Each table is queued at
        // most once, and the duplicate check compares table objects.
        if ((aTable.mSyncroTableType == TcnTable.TcnSyncroTableType.tjttSyncro)||(aTable.mSyncroTableType == TcnTable.TcnSyncroTableType.tjttFileSyncro)) {
            if (TestStatus(TcnDriverTableStatus.tdtsConnected)||TestStatus(TcnDriverTableStatus.tdtsPresetted)) {
                if (mSyncTableGetRecordsJobs.indexOf(aTable) < 0) {
                    if (aTable.FileGetSuffix().equals("")) {
                        TcnDebugger.TcnDebuggerLogStack("DoAddJobSyncTable", aTable.mFormioQueryPath, false);
                    } else {
                        TcnDebugger.TcnDebuggerLogStack("DoAddJobSyncTable", aTable.mFormioQueryPath + " (" + aTable.FileGetSuffix() + ")", false);
                    }
                    mSyncTableGetRecordsJobs.add(aTable);
                } else {
                    TcnDebugger.TcnDebuggerLogStack("OnAlreadyPresentJobSyncTable", aTable.mFormioQueryPath + " " +aTable.FileGetSuffix(), false);
                }
            }
        }
    }



}
