/*
 * Serves the tables of an in-memory JSON database over HTTP. URIs of the form
 * /<resource>/submission/<id> map to a table and a record, and URIs of the form /welcome map to a
 * greeting. Each request handler builds a FormioRequestHandler, which parses the URI and query
 * parameters, and a FormioResponseHandler, which holds the single response to return. It then
 * calls one Do* method, which writes either a result or a JSON error into that response and
 * returns false on failure. Initialize must succeed before any Do* method runs, because they read
 * the session, resource name and record id that it fills in.
 */
package solraren.library.memdatabase;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import solraren.library.debugger.TcnDebugger;
import solraren.library.webservernanohttpd.TcnNanoHTTPD;

/**
 * GET returns a whole table, PUT replaces one record's data, POST adds a record and DELETE removes
 * one. OPTIONS answers table and server info queries.
 */
public class TcnServerTableWebApiFormioJson extends TcnServerTable {


    //-----------------------------------------
    // Constructor/Destructor
    //-----------------------------------------

    public TcnServerTableWebApiFormioJson(TcnDatabaseJson memDatabase, int port) {
        super(memDatabase, port);
    }

    //-----------------------------------------
    // Overrides
    //-----------------------------------------

    protected void FillInfoRequest(Map<String, String> parms)
    {
    }

    //-----------------------------------------
    // Static
    //-----------------------------------------

    public enum RequestType {
        /**
         * Only FormioRequestHandler.Initialize changes the type from UNKNOWN, and a request still
         * UNKNOWN after parsing is rejected before any dispatch.
         */
        UNKNOWN,                // unkown request
        WELCOME,                // welcome page information
        SUBMISSION}             // lists submissions that satisfy the search query


    /**
     * Pairs a record id with its field map; in this class it appears only as the element type of
     * FormioStructuredTable.records.
     */
    public static class FormioTableRecord {
        public String RecId;
        public Map<String, String> data;

        public  FormioTableRecord(String zAnId, Map<String, String> zAData){
            this.RecId = zAnId;
            this.data = zAData;
        }
    }

    /**
     * Serialized with Gson, which also writes private fields, so metadata appears in the JSON
     * output; Gson omits fields set to null by default.
     */
    public static class FormioStructuredTable {
        private Map<String, String> metadata = new HashMap<>();
        public List<FormioTableRecord> records = new ArrayList<>();
        public Map<String, String> header = new HashMap<>();
    }

    //-----------------------------------------
    // Variables
    //-----------------------------------------

    //-----------------------------------------
    // Methods
    //-----------------------------------------


    public boolean DoGetWelcome(FormioRequestHandler zRequest, FormioResponseHandler zResponse) {
        // Unlike the other replies, this body is plain text rather than JSON.
        zResponse.SetResponse(newFixedLengthResponse(TcnNanoHTTPD.Response.Status.OK, "text/plain","Welcome SolrarenFormioServer Version:00.22"));
        return true;
    }

    /**
     * Matches queryaction exactly and case-sensitively; QueryAction is never null because
     * Initialize defaults it to "". An unmatched action returns false without touching the
     * response, so the client gets the handler's default 200 "{}".
     */
    public boolean DoTableOption(FormioRequestHandler zRequest, FormioResponseHandler zResponse) {
        if (zRequest.QueryAction.equals("GetTableInfo")) {
            return DoTableGetInfo(zRequest, zResponse);
        } else
            if (zRequest.QueryAction.equals("GetSuffixList")) {
                return DoTableGetSuffixList(zRequest, zResponse);
        }  else
        if (zRequest.QueryAction.equals("GetServerInfo")) {
            return DoServerInfo(zRequest, zResponse);
        }
        else return false;
    }

    public boolean DoTableGetSuffixList(FormioRequestHandler zRequest, FormioResponseHandler zResponse) {
        return true;
    }

    /**
     * The suffix is appended without a separator, so it must carry its own dot:
     * tablefilepath=/data, tablefilename=orders, tablefilesuffix=.json gives FileFullName
     * "/data/orders.json".
     */
    public boolean DoTableGetInfo(FormioRequestHandler zRequest, FormioResponseHandler zResponse) {
        FormioStructuredTable aStructure = new FormioStructuredTable();
        aStructure.metadata.put("FilePath",zRequest.TableFilePath);
        aStructure.metadata.put("FileName",zRequest.TableFileName);
        aStructure.metadata.put("FileSuffix",zRequest.TableFileSuffix);
        aStructure.metadata.put("FileFullName",zRequest.TableFilePath+"/"+zRequest.TableFileName+zRequest.TableFileSuffix);
        aStructure.metadata.put("QueryAction", zRequest.QueryAction);

        // Nulling these makes Gson leave them out, so the reply carries only the metadata object.
        aStructure.header = null;
        aStructure.records = null;

        Gson aGSON = new Gson();
        zResponse.SetResponse(newFixedLengthResponse(TcnNanoHTTPD.Response.Status.OK, "application/json", aGSON.toJson(aStructure)));
        return true;
    }

    public boolean DoTableGetRecords(FormioRequestHandler zRequest, FormioResponseHandler zResponse)
    {
        // The table is chosen by the resource segment of the URI plus the file-suffix request
        // header; the record id in the URI is not used, so the whole table is returned.
        TcnTable aTable = mMemDataBase.TablesFindQueryPath(zRequest.mResourceName,zRequest.mSession.getHeaders().get("file-suffix"));
        if (aTable == null) {
            zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Table Not Found");
            return false;
        }

        Gson aGSON = new Gson();
        String aChanged = zRequest.mSession.getHeaders().get("resource-changed");


        // Lets a client skip a full download. If it sends the counter it last saw and that still
        // equals the table's mResourceChanged, it gets "DataUnchanged". For example, with a table
        // counter of 5, a header of "5" gives "DataUnchanged", while "4", "0" or no header gives
        // the full JSON. The value "0" always forces full data.
        if ((aChanged != null) && !aChanged.equals("0") && aChanged.equals(String.valueOf(aTable.mResourceChanged))) {
            zResponse.SetResponse(newFixedLengthResponse(TcnNanoHTTPD.Response.Status.OK, "text/plain", "DataUnchanged"));
        }
        else {
            zResponse.SetResponse(newFixedLengthResponse(TcnNanoHTTPD.Response.Status.OK, "application/json", aGSON.toJson(aTable.mJsonObject)));
        }

        // Added after the body is chosen, because AddResponseHeader acts on the current response
        // and a later SetResponse would drop the header. The client echoes this counter on its
        // next GET.
        zResponse.AddResponseHeader("resource-changed",String.valueOf(aTable.mResourceChanged));

        return true;
    }

    public boolean DoTableSetRecord(FormioRequestHandler zRequest, FormioResponseHandler zResponse, String zRawData)
    {
        TcnDebugger.TcnDebuggerLogStack("DoTableSetRecord","BEGIN",DEBUG_TO_FILE);
        TcnDebugger.TcnDebuggerLogStack("DebugDoTablePreSetRecord",zRawData,DEBUG_TO_FILE);

        // Checks run in a fixed order: record id, resource name, table lookup, body parsing, table
        // activation, then record existence. Each failure leaves a JSON error and returns false.
        if (zRequest.mSubmissionRecId.equals("")) {
            zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Record Not Found");
            return false;
        }

        if (zRequest.mResourceName.equals("")) {
            zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Table Not Found");
            return false;
        }

        TcnTable aTable = mMemDataBase.TablesFindQueryPath(zRequest.mResourceName,zRequest.mSession.getHeaders().get("file-suffix"));
        if (aTable == null) {
            zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Table Not Found");
            return false;
        }

        Gson aGSON = new Gson();
        LinkedTreeMap<String,Object> aMapObject;
        try {
            // An empty body, which GetBody returns when content-length is missing, makes Gson
            // return null rather than throw, so the null check below is what catches it.
            aMapObject = aGSON.fromJson(zRawData, LinkedTreeMap.class);
        }  catch (com.google.gson.JsonParseException aException) {
            zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Invalid Put JSON Data Format (1)");
            return false;
        }
        if (aMapObject == null) {
            zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Invalid Put JSON Data Format (2)");
            return false;
        }

        // The body must wrap the record as {"data":{...}}, and only the inner object is written to
        // the table.
        LinkedTreeMap<String,Object> aRecordMap = (LinkedTreeMap<String,Object>) aMapObject.get("data");
        if (aRecordMap == null) {
            zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Invalid Put JSON Data Format (3)");
            return false;
        }

        //if the table is not loaded try to load it
        if (!aTable.TestActive()) {
            String aQueryParm = zRequest.mSession.getQueryParameterString();
            if (aQueryParm.contains("resource-create=true")) {
                if (!aTable.FileLoad()) {
                    aTable.FileSave();
                }

            }
            //still not active than send an error
            if (!aTable.TestActive()) {
                zResponse.SetResponse(TcnNanoHTTPD.Response.Status.CONFLICT, "Table Not Active");
                return false;
            }
        }

        // Finds the record whose "_id" field equals the id from the URI; a negative index means
        // there is no such record.
        int aRecNo = aTable.GetRecNo("_id",zRequest.mSubmissionRecId);

        if (aRecNo < 0) {
            zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Record Not Found");
            return false;
        }

        TcnDebugger.TcnDebuggerLogStack("DebugDoTableSetRecord",zRawData,DEBUG_TO_FILE);
        aTable.SetRecordData(aRecNo,aRecordMap,true,false);


        zResponse.SetResponse(TcnNanoHTTPD.Response.Status.OK, "");

        TcnDebugger.TcnDebuggerLogStack("DoTableSetRecord","END",DEBUG_TO_FILE);
        return true;
    }

    /**
     * Follows the same steps as DoTableSetRecord, but the id in the URI must not already exist. A
     * duplicate is reported with NOT_FOUND and "Record AlreadyExists". The URI id is only checked
     * here and is not inserted into the posted data.
     */
    public boolean DoTableAddRecord(FormioRequestHandler zRequest, FormioResponseHandler zResponse, String zRawData)
    {
        TcnDebugger.TcnDebuggerLogStack("DoTableAddRecord","BEGIN",DEBUG_TO_FILE);
        if (zRequest.mSubmissionRecId.equals("")) {
            zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Record Not Found");
            return false;
        }

        if (zRequest.mResourceName.equals("")) {
            zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Table Not Found");
            return false;
        }
        TcnTable aTable = mMemDataBase.TablesFindQueryPath(zRequest.mResourceName,zRequest.mSession.getHeaders().get("file-suffix"));
        if (aTable == null) {
            zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Table Not Found");
            return false;
        }
        Gson aGSON = new Gson();
        LinkedTreeMap<String,Object> aMapObject;
        try {
            aMapObject = aGSON.fromJson(zRawData, LinkedTreeMap.class);
        }  catch (com.google.gson.JsonParseException aException) {
            zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Invalid Post JSON Data Format (1)");
            return false;
        }
        if (aMapObject == null) {
            zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Invalid Post JSON Data Format (2)");
            return false;
        }

        LinkedTreeMap<String,Object> aRecordMap = (LinkedTreeMap<String,Object>) aMapObject.get("data");
        if (aRecordMap == null) {
            zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Invalid Post JSON Data Format (3)");
            return false;
        }
        //if the table is not loaded try to load it
        if (!aTable.TestActive()) {
            String aQueryParm = zRequest.mSession.getQueryParameterString();
            if (aQueryParm.contains("resource-create=true")) {
                if (!aTable.FileLoad()) {
                    aTable.FileSave();
                }

            }
            //still not active than send an error
            if (!aTable.TestActive()) {
                zResponse.SetResponse(TcnNanoHTTPD.Response.Status.CONFLICT, "Table Not Active");
                return false;
            }
        }

        // Here a non-negative index, meaning the record exists, is the failure case.
        int aRecNo = aTable.GetRecNo("_id",zRequest.mSubmissionRecId);

        if (aRecNo >= 0) {
            zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Record AlreadyExists");
            return false;
        }

        TcnDebugger.TcnDebuggerLogStack("DebugDoTableAddRecord",zRawData,DEBUG_TO_FILE);
        aTable.AddRecordObject(aRecordMap,true,false,false);

        zResponse.SetResponse(TcnNanoHTTPD.Response.Status.OK, "");
        return true;
    }

    /**
     * Needs no body. Because OnDELETERequest dispatches here for a WELCOME URI too, such a request
     * has an empty record id and fails at the first check with NOT_FOUND.
     */
    public boolean DoTableDeleteRecord(FormioRequestHandler zRequest, FormioResponseHandler zResponse)
    {
        TcnDebugger.TcnDebuggerLogStack("DoTableDeleteRecord","BEGIN",DEBUG_TO_FILE);
        if (zRequest.mSubmissionRecId.equals("")) {
            zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Record Not Found");
            return false;
        }

        if (zRequest.mResourceName.equals("")) {
            zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Table Not Found");
            return false;
        }

        TcnTable aTable = mMemDataBase.TablesFindQueryPath(zRequest.mResourceName,zRequest.mSession.getHeaders().get("file-suffix"));
        if (aTable == null) {
            zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Table Not Found");
            return false;
        }

        //if the table is not loaded try to load it
        if (!aTable.TestActive()) {
            String aQueryParm = zRequest.mSession.getQueryParameterString();
            if (aQueryParm.contains("resource-create=true")) {
                if (!aTable.FileLoad()) {
                    aTable.FileSave();
                }

            }
            //still not active than send an error
            if (!aTable.TestActive()) {
                zResponse.SetResponse(TcnNanoHTTPD.Response.Status.CONFLICT, "Table Not Active");
                return false;
            }
        }

        TcnDebugger.TcnDebuggerLogStack("DoTableDeleteRecord RecordCounter",String.valueOf(aTable.GetRecordCount()),DEBUG_TO_FILE);
        int aRecNo = aTable.GetRecNo("_id",zRequest.mSubmissionRecId);
        TcnDebugger.TcnDebuggerLogStack("DoTableDeleteRecord RecordNo",String.valueOf(aRecNo),DEBUG_TO_FILE);

        if (aRecNo < 0) {
            zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Record Not Found");
            return false;
        }

        aTable.DelRecord(aRecNo,true,false);
        zResponse.SetResponse(TcnNanoHTTPD.Response.Status.OK, "");

        TcnDebugger.TcnDebuggerLogStack("DoTableDeleteRecord","END",DEBUG_TO_FILE);
        return true;
    }

    public boolean DoServerInfo(FormioRequestHandler zRequest, FormioResponseHandler zResponse) {
        String aMessage = "{\"ServerType\":\"WebApiFormio\"}";
        zResponse.SetResponse(newFixedLengthResponse(TcnNanoHTTPD.Response.Status.OK, "application/json", aMessage));
        return true;
    }

    /**
     * Reads exactly content-length bytes, in chunks of at most 8192, and decodes them as UTF-8.
     * For example, a length of 20000 reads 8192, 8192 and then 3616 bytes. The result is "" when
     * the header is missing, the length is zero or negative, or an IOException occurs. A stream
     * that ends early yields only the bytes received.
     */
    private String GetBody(TcnNanoHTTPD.IHTTPSession zSession) {
        String aBody = "";

        try {
            Map<String, String> aHeaders = zSession.getHeaders();
            if ((aHeaders != null) && (aHeaders.get("content-length") != null)) {
                int aContentLenght = Integer.parseInt(aHeaders.get("content-length"));
                if (aContentLenght > 0) {
                    byte[] aChunk = new byte[Math.min(aContentLenght, 8192)];
                    ByteArrayOutputStream aBuffer = new ByteArrayOutputStream(aChunk.length);
                    int aCounter = 0;
                    while (aCounter < aContentLenght) {
                        // Capping each read at the remaining count keeps the loop from waiting for
                        // bytes past the declared body.
                        int aRead = zSession.getInputStream().read(aChunk, 0, Math.min(aChunk.length, aContentLenght - aCounter));
                        if (aRead == -1) {
                            break;
                        }
                        aBuffer.write(aChunk, 0, aRead);
                        aCounter += aRead;
                    }
                    aBody = new String(aBuffer.toByteArray(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return aBody;
    }

    //--------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------Server side-------------------------------------------------------
    //--------------------------------------------------------------------------------------------------------------------

    //============================================ create generic form ===============================================
    public class FormioRequestHandler {
        // query parmeters
        public String Limit;
        public String Skip;
        public String DeviceId;
        public String CounterId;
        public String TableFilePath;
        public String TableFileName;
        public String TableFileSuffix;
        public String QueryAction;
        public TcnNanoHTTPD.IHTTPSession mSession;     // main session
        /**
         * These stay UNKNOWN and "" until Initialize sets them; the enclosing class reads them
         * directly, since private members of an inner class are visible to it.
         */
        private RequestType mRequestType = RequestType.UNKNOWN;
        private String mResourceName = "";
        private String  mSubmissionRecId = "";

        /**
         * "/orders/submission/abc123" splits into "", "orders", "submission", "abc123", giving
         * resource "orders" and id "abc123". "/orders/submission" and "/orders/submission/" both
         * split to three parts, because split drops trailing empty strings, and leave the id "".
         * The keywords are compared case-insensitively.
         */
        public boolean Initialize(TcnNanoHTTPD.IHTTPSession zSession, FormioResponseHandler zResponse) {
            mSession = zSession;

            String aUrlParams = zSession.getUri();
            String[] aParams = aUrlParams.split("/");

            if ((aParams.length >= 3) && aParams[2].toUpperCase().equals("SUBMISSION")) {
                if (aParams.length >= 4) {
                    mSubmissionRecId = aParams[3];
                } else {
                    mSubmissionRecId = "";
                }
                mRequestType = RequestType.SUBMISSION;
                mResourceName = aParams[1];
            } else if ((aParams.length >= 2) && aParams[1].toUpperCase().equals("WELCOME")) {
                mRequestType = RequestType.WELCOME;
            }


            // The rejection is already stored in zResponse, so callers only skip dispatch and
            // return it.
            if (mRequestType == RequestType.UNKNOWN) {
                zResponse.SetResponse(TcnNanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Unknown request");
                return false;
            }

            // Limit and Skip stay null when absent. The table parameters default to "" so later
            // equals calls and concatenation never see null, and deviceid and counterid default to
            // "000000".
            Limit = zSession.getParms().get("limit");
            Skip = zSession.getParms().get("skip");

            //------get parms -----------
            TableFilePath = zSession.getParms().get("tablefilepath");
            if (TableFilePath == null) TableFilePath ="";
            TableFileName = zSession.getParms().get("tablefilename");
            if (TableFileName == null) TableFileName ="";
            TableFileSuffix = zSession.getParms().get("tablefilesuffix");
            if (TableFileSuffix == null) TableFileSuffix="";
            QueryAction = zSession.getParms().get("queryaction");
            if (QueryAction == null) QueryAction="";
            DeviceId = zSession.getParms().get("deviceid");
            if (DeviceId == null) DeviceId="000000";
            CounterId = zSession.getParms().get("counterid");
            if (CounterId == null) CounterId="000000";

            return true;
        }

        public void Finalize() {
        }
    }

    /**
     * Holds one current response that each SetResponse call replaces, so the last call wins. The
     * constructor's 200 "{}" is what the client gets when a dispatch sets nothing.
     */
    public class FormioResponseHandler {
        public ResponseData Result;
        TcnNanoHTTPD.Response mResponse;

        public FormioResponseHandler(String zAction) {
            Result = new ResponseData();
            Result.Action = zAction;
            mResponse = TcnNanoHTTPD.newFixedLengthResponse(TcnNanoHTTPD.Response.Status.OK, "application/json", "{}");
        }

        public class ResponseData {
            public String Action = "";
            public String Error = "";
        }

        /**
         * The Action given to the constructor is echoed with the message. For example, a handler
         * built with "Set" and called with NOT_FOUND and "Table Not Found" produces
         * {"Action":"Set","Error":"Table Not Found"}. Success paths pass "" with OK.
         */
        public void SetResponse(TcnNanoHTTPD.Response.IStatus status, String errorMessage) {
            Result.Error = errorMessage;
            Gson aGSON = new Gson();
            mResponse = TcnNanoHTTPD.newFixedLengthResponse(status, "application/json", aGSON.toJson(Result));
        }

        public void SetResponse(TcnNanoHTTPD.Response zResponse) {
            mResponse = zResponse;
        }

        public void AddResponseHeader(String zName, String zValue) {
            // Guards against a null passed to SetResponse(Response).
            if (mResponse == null) return;
            mResponse.addHeader(zName, zValue);
        }

        public TcnNanoHTTPD.Response GetResponse()
        {
            return mResponse;
        }
    }

    /**
     * Both URI types are served on GET: a submission URI returns the table JSON or
     * "DataUnchanged", and a welcome URI returns the greeting text.
     */
    @Override
    public TcnNanoHTTPD.Response OnGETRequest(TcnNanoHTTPD.IHTTPSession zSession) {

        FormioRequestHandler aRequest = new FormioRequestHandler();
        FormioResponseHandler aResponse = new FormioResponseHandler("Get");

        if (aRequest.Initialize(zSession,aResponse)) {

            if (aRequest.mRequestType == RequestType.SUBMISSION) {
               DoTableGetRecords(aRequest, aResponse);

            } else if (aRequest.mRequestType == RequestType.WELCOME) {
               DoGetWelcome(aRequest, aResponse);
             }
            }

        aRequest.Finalize();
        return aResponse.GetResponse();
    }

    @Override
    public TcnNanoHTTPD.Response OnPUTRequest(TcnNanoHTTPD.IHTTPSession zSession) {

        // The body is read before the URI is parsed, so it is consumed even when Initialize
        // rejects the request.
        String aRecords = GetBody(zSession);
        FormioRequestHandler aRequest = new FormioRequestHandler();
        FormioResponseHandler aResponse = new FormioResponseHandler("Set");

        if (aRequest.Initialize(zSession,aResponse)) {
            if (aRequest.mRequestType == RequestType.SUBMISSION)  {
               DoTableSetRecord(aRequest, aResponse, aRecords);
            }

        }

        aRequest.Finalize();
        return aResponse.GetResponse();
    }

    @Override
    public TcnNanoHTTPD.Response OnPOSTRequest(TcnNanoHTTPD.IHTTPSession zSession) {


        String aRecords =  GetBody(zSession);

        FormioRequestHandler aRequest = new FormioRequestHandler();
        FormioResponseHandler aResponse = new FormioResponseHandler("Add");

        if (aRequest.Initialize(zSession,aResponse))
        {
            if (aRequest.mRequestType == RequestType.SUBMISSION) {
                DoTableAddRecord(aRequest, aResponse, aRecords);
            }
        }

        aRequest.Finalize();
        return aResponse.GetResponse();
    }

    @Override
    public TcnNanoHTTPD.Response OnDELETERequest(TcnNanoHTTPD.IHTTPSession zSession) {

        FormioRequestHandler aRequest = new FormioRequestHandler();
        FormioResponseHandler aResponse = new FormioResponseHandler("Delete");

        if (aRequest.Initialize(zSession,aResponse))
        {
            // Unlike the other handlers, this one does not check the request type before
            // dispatching.
            DoTableDeleteRecord(aRequest, aResponse);
        }

        aRequest.Finalize();
        return aResponse.GetResponse();
    }

    @Override
    public TcnNanoHTTPD.Response OnOPTIONSRequest(TcnNanoHTTPD.IHTTPSession zSession)
    {
        FormioRequestHandler aRequest = new FormioRequestHandler();
        FormioResponseHandler aResponse = new FormioResponseHandler("Get");

        if (aRequest.Initialize(zSession,aResponse))
        {
            // Reached only after Initialize accepts a WELCOME or SUBMISSION URI, so info queries
            // must be sent to one of those paths with a queryaction parameter.
            DoTableOption(aRequest, aResponse);
        }

        aRequest.Finalize();
        return aResponse.GetResponse();
    }

}
