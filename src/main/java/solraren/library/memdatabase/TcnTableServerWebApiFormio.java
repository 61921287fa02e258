/*
 * Serves in-memory database tables over HTTP as JSON, shaped like form submissions. Each GET,
 * OPTIONS, POST and DELETE handler builds a FormioRequestHandler, which checks the URI, reads
 * query parameters and resolves the table. It also builds a FormioResponseHandler that starts as
 * 200 with "{}", and the Do methods overwrite that response. GET returns records, OPTIONS
 * dispatches metadata and file listings on queryaction, POST adds a record under a server-made
 * RecId, and DELETE removes a record by recid. Finalize runs after every request so that tables
 * loaded from file only for that request are removed from the database again.
 */
package solraren.library.memdatabase;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

import solraren.library.debugger.TcnDebugger;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnFiles;

public class TcnTableServerWebApiFormio extends TcnTableServer {

    //region Constructor
    public TcnTableServerWebApiFormio(TcnMemDatabase aMemDataBase) {
        super(aMemDataBase);
    }
    //endregion

    //region FormioClasses
    public static class FormioTableRecord {
        /**
         * For table requests the id is kept here and also stays inside data.
         */
        public String RecId;
        public Map<String, String> data;
        public FormioTableRecord(String aRecId, Map<String, String> aData) {
            RecId = aRecId;
            data = aData;
        }
    }

    /**
     * Serialized by Gson under the JSON keys "_id" and "data"; the same shape is parsed from POST
     * bodies.
     */
    public class FormioFormRecord {
        private String _id;
        private Map<String, String> data;
        public FormioFormRecord(String aRecId, Map<String, String> aData) {
            _id = aRecId;
            data = aData;
        }
    }

    /**
     * Gson omits null fields by default, so Do methods set header or records to null to drop them
     * from the response.
     */
    public static class FormioTable {
        private Map<String, String> metadata;
        public List<FormioTableRecord> records;
        public Map<String, String> header;

        public FormioTable() {
            metadata = new HashMap<>();
            records = new ArrayList<>();
            header = new HashMap<>();
        }
    }
    //endregion

    //region FormioSessionHandlers
    public class FormioResponseHandler {
        /**
         * Starts as 200 "{}", so a path that never calls SetResponse, such as an unknown
         * queryaction or a successful add, still returns an empty JSON object.
         */
        NanoHTTPD.Response mResponse;
        public class ResponseData {
            public String Action = "";
            public String Error = "";
            public ResponseData() {
            }
        }
        public ResponseData Result;
        public FormioResponseHandler(String aAction) {
            Result = new ResponseData();
            Result.Action = aAction;
            mResponse =  NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", "{}");
        }
        /**
         * The body is the serialized Result, for example {"Action":"Delete","Error":"Record Not
         * Found"}.
         */
        public void SetResponse(NanoHTTPD.Response.IStatus aStatus, String aError) {
            Result.Error = aError;
            Gson gson = new Gson();
            mResponse =  NanoHTTPD.newFixedLengthResponse(aStatus, "application/json", gson.toJson(Result));
        }
        public void SetResponse(NanoHTTPD.Response aResponse) {
            mResponse =  aResponse;
        }
        public NanoHTTPD.Response GetResponse() {
            return mResponse;
        }
    }

    public class FormioRequestHandler {
        /**
         * After Initialize, path, name, suffix, queryaction and recid default to "", deviceid and
         * counterid default to "000000", and limit and skip stay null when absent.
         */
        public String Limit, Skip, TableFilePath, TableFileName, TableFileSuffix, RecId, QueryAction, DeviceId, CounterId;
        public boolean FormRequest = false, TableRequest = false;
        public NanoHTTPD.IHTTPSession mSession;
        public TcnMemDatabase.TcnMemTable Table = null;
        public boolean TableLoaded = false;

        /**
         * Checks run in order, and the first failure writes an error response and returns false.
         * The URI must contain "/form/" or "/table/"; both can hold, and each sets its own flag.
         * It must also contain "/submission". A table is resolved only when tablefilename is
         * given, so Table stays null otherwise.
         */
        public boolean Initialize(NanoHTTPD.IHTTPSession aSession, FormioResponseHandler aFormioResponseHandler) {
            mSession = aSession;
            if (aSession.getUri().contains("/form/")) {
                FormRequest = true;
            }
            if (aSession.getUri().contains("/table/")) {
                TableRequest = true;
            }
            if (!FormRequest && !TableRequest) {
                aFormioResponseHandler.SetResponse(NanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Unknown request");
                return false;
            }

            if (!aSession.getUri().contains("/submission")) {
                aFormioResponseHandler.SetResponse(NanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Not Submission");
                return false;
            }

            String[] lPath = aSession.getUri().split("/");
            if (lPath.length < 3) {
                aFormioResponseHandler.SetResponse(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, "Invalid ParamNo");
                return false;
            }

            Limit = aSession.getParms().get("limit");
            Skip = aSession.getParms().get("skip");
            TableFilePath = aSession.getParms().get("tablefilepath");
            if (TableFilePath == null) {
                TableFilePath = "";
            }
            TableFileName = aSession.getParms().get("tablefilename");
            if (TableFileName == null) {
                TableFileName = "";
            }
            TableFileSuffix = aSession.getParms().get("tablefilesuffix");
            if (TableFileSuffix == null) {
                TableFileSuffix = "";
            }
            QueryAction = aSession.getParms().get("queryaction");
            if (QueryAction == null) {
                QueryAction = "";
            }
            RecId = aSession.getParms().get("recid");
            if (RecId == null) {
                RecId = "";
            }
            DeviceId = aSession.getParms().get("deviceid");
            if (DeviceId == null) {
                DeviceId = "000000";
            }
            CounterId = aSession.getParms().get("counterid");
            if (CounterId == null) {
                CounterId = "000000";
            }

            // An already-open table is preferred, and the file is loaded only when none matches.
            if (!TableFileName.equals("")) {
                GetOpenTable();
                if (Table == null) {
                    GetFileTable();
                }
                // With a queryaction, a table that failed to load is still accepted, so OPTIONS
                // metadata queries can run on it.
                if (Table == null || (!Table.mLoaded && QueryAction.equals("")) ) {
                    aFormioResponseHandler.SetResponse(NanoHTTPD.Response.Status.NOT_FOUND, "Table Not Found");
                    return false;
                }
            }

            return true;
        }

        /**
         * Call only after the response is built. It removes only a table this request loaded
         * itself, so shared open tables stay in the database.
         */
        public void Finalize() {
            if (Table != null && TableLoaded) {
                mMemDataBase.RemoveTable(Table);
            }
        }

        /**
         * The path, name and suffix must all match and the table must be active; the first such
         * table in MainTables wins.
         */
        private void GetOpenTable() {
            for (TcnMemDatabase.TcnMemTable lt : mMemDataBase.MainTables) {
                if (lt.FilePath.equals(TableFilePath) && lt.FileName.equals(TableFileName) && lt.FileSuffix.equals(TableFileSuffix) && lt.Active) {
                    Table = lt;
                    break;
                }
            }
        }

        private void GetFileTable() {
            // Marks the table as owned by this request, so Finalize removes it.
            TableLoaded = true;
            Table = new TcnMemDatabase.TcnMemTable(mMemDataBase,TableFilePath, TableFileName, true);
            Table.SetFileSuffix(TableFileSuffix);
            Table.Load();
            TcnDebugger.TcnDebuggerLog("Formio-TableName", Table.FilePath + "|" + Table.FileName + "|" + Table.FileSuffix + "|" + String.valueOf(Table.GetRecordCount()));
        }
    }
    //endregion

    //region OnServerMethods
    @Override
    public NanoHTTPD.Response OnGETRequest(NanoHTTPD.IHTTPSession aSession) {
        // Without tablefilename, Table is null and the reply is NOT_FOUND. If the URI matches both
        // "/form/" and "/table/", the table response replaces the form response, because
        // SetResponse overwrites.
        FormioRequestHandler Rqh = new FormioRequestHandler();
        FormioResponseHandler Rsh = new FormioResponseHandler("Get");
        if (Rqh.Initialize(aSession, Rsh)) {
            if (Rqh.Table == null) {
                Rsh.SetResponse(NanoHTTPD.Response.Status.NOT_FOUND, "Table Not Found");
            } else if (Rqh.FormRequest) {
                DoFormGetRecords(Rqh, Rsh);
            }
            if (Rqh.TableRequest && Rqh.Table != null) {
                DoTableGetRecords(Rqh, Rsh);
            }
        }
        Rqh.Finalize();
        return Rsh.GetResponse();
    }

    @Override
    public NanoHTTPD.Response OnOPTIONSRequest(NanoHTTPD.IHTTPSession aSession) {
        FormioRequestHandler Rqh = new FormioRequestHandler();
        FormioResponseHandler Rsh = new FormioResponseHandler("Get");
        if (Rqh.Initialize(aSession, Rsh)) {
            if (Rqh.FormRequest) {
                Rsh.SetResponse(NanoHTTPD.Response.Status.NOT_IMPLEMENTED, "Form Request Not Implemented");
            }
            if (Rqh.TableRequest) {
                DoTableOption(Rqh, Rsh);
            }
        }
        Rqh.Finalize();
        return Rsh.GetResponse();
    }

    @Override
    public NanoHTTPD.Response OnPOSTRequest(NanoHTTPD.IHTTPSession aSession) {
        // POST adds one record to a table named by the query parameters.
        FormioRequestHandler Rqh = new FormioRequestHandler();
        FormioResponseHandler Rsh = new FormioResponseHandler("Add");
        if (Rqh.Initialize(aSession, Rsh)) {
            if (Rqh.FormRequest) {
                Rsh.SetResponse(NanoHTTPD.Response.Status.NOT_IMPLEMENTED, "Form Request Not Implemented");
            }
            if (Rqh.TableRequest) {
                DoTableAddRecord(Rqh, Rsh);
            }
        }
        Rqh.Finalize();
        return Rsh.GetResponse();
    }

    @Override
    public NanoHTTPD.Response OnDELETERequest(NanoHTTPD.IHTTPSession aSession) {
        // DELETE removes the record whose RecId equals the recid parameter.
        FormioRequestHandler Rqh = new FormioRequestHandler();
        FormioResponseHandler Rsh = new FormioResponseHandler("Delete");
        if (Rqh.Initialize(aSession, Rsh)) {
            if (Rqh.FormRequest) {
                Rsh.SetResponse(NanoHTTPD.Response.Status.NOT_IMPLEMENTED, "Form Request Not Implemented");
            }
            if (Rqh.TableRequest) {
                DoTableDeleteRecord(Rqh, Rsh);
            }
        }
        Rqh.Finalize();
        return Rsh.GetResponse();
    }
    //endregion

    //region DoMethods
    public boolean DoFormGetRecords(FormioRequestHandler aRqh, FormioResponseHandler aRsh) {
        // Replies with a top-level JSON array of {"_id","data"} objects. RecId is moved out of
        // data into _id, and a record without a RecId item gets "".
        List<FormioFormRecord> JsonRecords = new ArrayList<>();
        Map<String, String> mRecord;
        String RecId ="";
        for (ArrayList<TcnMemDatabase.TcnMemRecordItem> mRecords : aRqh.Table.Records) {
            mRecord = new HashMap<>();
            RecId = "";
            for (TcnMemDatabase.TcnMemRecordItem mRecordItem : mRecords) {
                if (!mRecordItem.FieldName.equals("RecId")) {
                    mRecord.put(mRecordItem.FieldName, mRecordItem.Value);
                } else {
                    RecId = mRecordItem.Value;
                }
            }
            JsonRecords.add(new FormioFormRecord(RecId, mRecord));
        }
        Gson gson = new Gson();
        aRsh.SetResponse(  newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", gson.toJson(JsonRecords)));
        return true;
    }

    /**
     * Replies with one object holding metadata, records and header. RecId is copied into each
     * record's own field and also kept in data; when several items share a field name, the last
     * one wins.
     */
    public boolean DoTableGetRecords(FormioRequestHandler aRqh, FormioResponseHandler aRsh) {
        FormioTable FTable = new FormioTable();
        String RecId ="";
        FTable.metadata.put("FilePath", aRqh.TableFilePath);
        FTable.metadata.put("FileName", aRqh.TableFileName);
        FTable.metadata.put("FileSuffix", aRqh.TableFileSuffix);
        // FileFullName joins path and name with "/", then appends the suffix directly, as in
        // "Conf/Users" plus "000000" giving "Conf/Users000000".
        FTable.metadata.put("FileFullName", aRqh.TableFilePath + "/" + aRqh.TableFileName + aRqh.TableFileSuffix);
        FTable.metadata.put("Timestamp", aRqh.Table.Timestamp);
        FTable.metadata.put("QueryAction", aRqh.QueryAction);

        for (ArrayList<TcnMemDatabase.TcnMemRecordItem> mRecords : aRqh.Table.Records) {
            Map<String, String> mRecord = new HashMap<>();
            RecId = "";
            for (TcnMemDatabase.TcnMemRecordItem mRecordItem : mRecords) {
                if (mRecordItem.FieldName.equals("RecId")) {
                    RecId = mRecordItem.Value;
                }
                mRecord.put(mRecordItem.FieldName, mRecordItem.Value);
            }
            FTable.records.add(new FormioTableRecord(RecId, mRecord));
        }

        for (TcnMemDatabase.TcnMemHeaderItem lField : aRqh.Table.Header) {
            // Header Index values become map keys, so a repeated Index keeps only its last Value.
            FTable.header.put(lField.Index, lField.Value);
        }
        Gson gson = new Gson();
        aRsh.SetResponse(  newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", gson.toJson(FTable)));
        return true;
    }

    /**
     * An empty or unrecognised queryaction returns false and leaves the response untouched, so the
     * client gets 200 "{}".
     */
    public boolean DoTableOption(FormioRequestHandler aRqh, FormioResponseHandler aRsh) {
        if (aRqh.QueryAction.equals("GetTableInfo")) {
            return DoTableGetInfo(aRqh, aRsh);
        } else if (aRqh.QueryAction.equals("GetSuffixList")) {
            return DoTableGetSuffixList(aRqh, aRsh);
        } else if (aRqh.QueryAction.equals("GetFullList")) {
            return DoTableGetFullList(aRqh, aRsh);
        } else if (aRqh.QueryAction.equals("GetFolderList")) {
            return DoTableGetFolderList(aRqh, aRsh);
        } else if (aRqh.QueryAction.equals("GetServerInfo")) {
            return DoServerInfo(aRqh, aRsh);
        } else {
            return false;
        }
    }

    /**
     * Reads aRqh.Table, so the request must name a table with tablefilename. Header and records
     * are nulled and omitted, which leaves only the metadata, including RecordCount.
     */
    public boolean DoTableGetInfo(FormioRequestHandler aRqh, FormioResponseHandler aRsh) {
        FormioTable FTable = new FormioTable();
        FTable.metadata.put("FilePath", aRqh.TableFilePath);
        FTable.metadata.put("FileName", aRqh.TableFileName);
        FTable.metadata.put("FileSuffix", aRqh.TableFileSuffix);
        FTable.metadata.put("FileFullName", aRqh.TableFilePath + "/" + aRqh.TableFileName + aRqh.TableFileSuffix);
        FTable.metadata.put("Timestamp", aRqh.Table.Timestamp);
        FTable.metadata.put("RecordCount", String.valueOf(aRqh.Table.GetRecordCount()));
        FTable.metadata.put("QueryAction", aRqh.QueryAction);
        FTable.header = null;
        FTable.records = null;
        Gson gson = new Gson();
        aRsh.SetResponse(  newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", gson.toJson(FTable)));
        return true;
    }

    /**
     * Returns true without setting a response, so the client receives the default 200 "{}".
     */
    public boolean DoTableGetSuffixList(FormioRequestHandler aRqh, FormioResponseHandler aRsh) {
        return true;
    }

    /**
     * Lists files from TcnMemDatabase.ListTables on RootDataPath. Only files whose extension
     * matches GetMainDriverFileExtension(), ignoring case, are kept, and each record's id is the
     * file's absolute path.
     */
    public boolean DoTableGetFullList(FormioRequestHandler aRqh, FormioResponseHandler aRsh) {
        Map<String, String> mRecord;
        FormioTable FTable = new FormioTable();
        FTable.metadata.put("FilePath", aRqh.TableFilePath);
        FTable.metadata.put("FileName", aRqh.TableFileName);
        FTable.metadata.put("FileSuffix", aRqh.TableFileSuffix);
        FTable.metadata.put("FileFullName", aRqh.TableFilePath + "/" + aRqh.TableFileName + aRqh.TableFileSuffix);
        FTable.metadata.put("QueryAction", aRqh.QueryAction);
        FTable.header = null;

        List<File> FullList = TcnMemDatabase.ListTables(mMemDataBase.RootDataPath);
        for (File lf : FullList) {
            if (lf.isFile() && TcnFiles.TcnGetFileExtension(lf).toUpperCase().equals(mMemDataBase.GetMainDriverFileExtension().toUpperCase())) {
                mRecord = new HashMap<>();
                mRecord.put("AbsolutePath", lf.getAbsolutePath());
                // For a root of "/data" and the file "/data/Conf/Users.ext", DatabasePath is
                // "Conf/Users.ext", DatabaseFolder is "Conf" and TableName is "Users". A file
                // directly in the root has no "/name" to strip, so DatabaseFolder equals its file
                // name.
                String DatabasePath = lf.getAbsolutePath().replace(mMemDataBase.RootDataPath + "/", "");
                mRecord.put("DatabasePath", DatabasePath);
                mRecord.put("DatabaseFolder", DatabasePath.replace("/" + lf.getName(), ""));
                mRecord.put("FileName", lf.getName());
                mRecord.put("FileSize", String.valueOf(lf.length()));
                mRecord.put("Timestamp", TcnDateTimeConversion.TcnDateTimeToTimestamp(new Date(lf.lastModified())));
                mRecord.put("TableName", FilenameUtils.removeExtension(lf.getName()));
                FTable.records.add(new FormioTableRecord(lf.getAbsolutePath(), mRecord));
            }
        }

        Gson gson = new Gson();
        aRsh.SetResponse(newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", gson.toJson(FTable)));
        return true;
    }

    /**
     * Same records as DoTableGetFullList, but the listing starts from tablefilepath under
     * RootDataPath.
     */
    public boolean DoTableGetFolderList(FormioRequestHandler aRqh, FormioResponseHandler aRsh) {
        Map<String, String> mRecord;
        FormioTable FTable = new FormioTable();
        FTable.metadata.put("FilePath", aRqh.TableFilePath);
        FTable.metadata.put("QueryAction", aRqh.QueryAction);
        FTable.header = null;
        // Splitting on both "/" and "\" means a path such as "a/../b" or "a\..\b" is rejected
        // before any listing.
        for (String lSegment : aRqh.TableFilePath.split("[/\\\\]")) {
            if (lSegment.equals("..")) {
                aRsh.SetResponse(NanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Invalid Table Path");
                return false;
            }
        }
        // The root and tablefilepath are joined with "/", so an empty tablefilepath lists from the
        // root followed by a trailing "/".
        List<File> FullList = TcnMemDatabase.ListTables(mMemDataBase.RootDataPath + "/" + aRqh.TableFilePath);
        for (File lf : FullList) {
            if (lf.isFile() && TcnFiles.TcnGetFileExtension(lf).toUpperCase().equals(mMemDataBase.GetMainDriverFileExtension().toUpperCase())) {
                mRecord = new HashMap<>();
                mRecord.put("AbsolutePath", lf.getAbsolutePath());
                String DatabasePath = lf.getAbsolutePath().replace(mMemDataBase.RootDataPath + "/", "");
                mRecord.put("DatabasePath", DatabasePath);
                mRecord.put("DatabaseFolder", DatabasePath.replace("/" + lf.getName(), ""));
                mRecord.put("FileName", lf.getName());
                mRecord.put("FileSize", String.valueOf(lf.length()));
                mRecord.put("Timestamp", TcnDateTimeConversion.TcnDateTimeToTimestamp(new Date(lf.lastModified())));
                mRecord.put("TableName", FilenameUtils.removeExtension(lf.getName()));
                FTable.records.add(new FormioTableRecord(lf.getAbsolutePath(), mRecord));
            }
        }

        Gson gson = new Gson();
        aRsh.SetResponse(newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", gson.toJson(FTable)));
        return true;
    }

    public boolean DoTableAddRecord(FormioRequestHandler aRqh, FormioResponseHandler aRsh) {
        // New record id: device, current time in millis, counter
        String mRecId = aRqh.DeviceId + "-" + String.valueOf(Calendar.getInstance().getTimeInMillis()) + "-" + aRqh.CounterId;
        // Rejected only when the same id already exists, for example two adds from the same device
        // and counter within one millisecond.
        int SourceRecNo = aRqh.Table.FindRecNo("RecId", mRecId);
        if (SourceRecNo >= 0) {
            aRsh.SetResponse(NanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Record Already Exists");
            return false;
        } else {
            final HashMap<String, String> map = new HashMap<>();
            String PostData="";
            try {
                // For a body that is not form-encoded, NanoHTTPD stores the raw body in the map
                // under "postData".
                aRqh.mSession.parseBody(map);
                PostData = map.get("postData");
            } catch (IOException e) {
                e.printStackTrace();
                aRsh.SetResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "Post Data Read Error");
                return false;
            } catch (NanoHTTPD.ResponseException e) {
                e.printStackTrace();
                aRsh.SetResponse(e.getStatus(), e.getMessage());
                return false;
            }

            Gson gson = new Gson();
            FormioFormRecord NewRecord;
            try {
                // The body is expected as {"_id":...,"data":{...}}, and _id is ignored. Gson
                // returns null for a null or empty string, which the check below turns into
                // NOT_ACCEPTABLE.
                NewRecord = gson.fromJson(PostData, FormioFormRecord.class);
            } catch (JsonParseException e) {
                aRsh.SetResponse(NanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Invalid Post JSON Data Format");
                e.printStackTrace();
                return false;
            }

            if (NewRecord == null) {
                aRsh.SetResponse(  NanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Invalid Post JSON Data Format");
                return false;
            } else {
                if (NewRecord.data == null) {
                    aRsh.SetResponse(NanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Invalid Post JSON Data Format");
                    return false;
                }

                // RecId is overwritten with the generated id only when the posted data already has
                // a RecId key; otherwise the map is added as posted.
                for (Map.Entry<String, String> entry : NewRecord.data.entrySet()) {
                    if (entry.getKey().equals("RecId")) {
                        entry.setValue(mRecId);
                    }
                }

                // On success the response stays at the default 200 "{}", so the generated id is
                // not sent back.
                aRqh.Table.AddRecord(NewRecord.data, true, true, true);
                return true;
            }

        }
    }

    public boolean DoTableDeleteRecord(FormioRequestHandler aRqh, FormioResponseHandler aRsh) {
        // recid is required, and an empty value is reported the same way as an unknown id.
        if (aRqh.RecId.equals("")) {
            aRsh.SetResponse(NanoHTTPD.Response.Status.NOT_FOUND, "Record Not Found");
            return false;
        } else {
            // A negative FindRecNo result means no record has this RecId.
            int SourceRecNo = aRqh.Table.FindRecNo("RecId", aRqh.RecId);
            if (SourceRecNo >= 0) {
                aRqh.Table.RecordDelete(SourceRecNo, true);
                // The success body is {"Action":"Delete","Error":""}.
                aRsh.SetResponse(NanoHTTPD.Response.Status.OK, "");
                return true;
            } else {
                aRsh.SetResponse(NanoHTTPD.Response.Status.NOT_FOUND, "Record Not Found");
                return false;
            }
        }
    }

    public boolean DoServerInfo(FormioRequestHandler aRqh, FormioResponseHandler aRsh) {
        // Fixed body that lets clients identify this server type, whatever table was named.
        aRsh.SetResponse(  newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", "{\"ServerType\":\"WebApiFormio\"}"));
        return true;
    }
    //endregion

}
