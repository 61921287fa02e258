/*
 * Serves in-memory database tables as JSON over HTTP for a form-style client. Each verb handler
 * builds a FormioRequestHandler, which reads the URI and query parameters and finds or loads the
 * table. It also builds a FormioResponseHandler, which holds the single response to send. The
 * handler then dispatches on the form, table or info route flags to methods that read records,
 * list table files, or add, replace and delete records keyed by their RecId field. Results and
 * errors pass through the response handler, which starts as 200 with "{}". Finalize runs after
 * every dispatch so a table loaded from file only for this request is removed again.
 */
package solraren.library.memdatabase;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import solraren.library.debugger.TcnDebugger;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnFiles;
import solraren.library.webservernanohttpd.TcnNanoHTTPD;

@SuppressWarnings("all")
public class TcnTableServerTcnWebApiFormio extends TcnTableServerTcn {
    /**
     * Hands the database and listening port straight to the base server; no state of its own is
     * added here.
     */
    public TcnTableServerTcnWebApiFormio(TcnMemDatabase memDataBase, int serverPort) {
        super(memDataBase, serverPort);
    }

    /**
     * Per-request state: route flags, raw query parameters with their defaults, and the table the
     * request acts on. Initialize must be called before any Do method reads these fields, and
     * Finalize after them.
     */
    public class FormioRequestHandler {
        public TcnNanoHTTPD.IHTTPSession mSession;
        /**
         * Limit and Skip keep the raw query values and stay null when absent; unlike the fields
         * below they get no empty-string default.
         */
        public String Limit, Skip;
        public String TableFilePath, TableFileName, TableFileSuffix;
        /**
         * DeviceId and CounterId default to "000000" and are used only to build a RecId in
         * DoTableAddRecord when the client sends none.
         */
        public String QueryAction, DeviceId, CounterId, RecId;
        /**
         * Set by substring match on the URI, so more than one flag can be true at once; the verb
         * handlers decide which flag wins.
         */
        public boolean FormRequest = false, TableRequest = false, InfoRequest = false;

        public TcnMemDatabase.TcnMemTable Table = null;
        /**
         * True only when GetFileTable created the table for this request, which tells Finalize
         * that this request owns it and must remove it.
         */
        public boolean TableLoaded = false;

        /**
         * Returns true with the fields filled, or false after writing an error into
         * responseHandler: 406 for an unknown route or a non-submission URI, 416 for too few path
         * segments, 404 when a named table cannot be found or used.
         */
        public boolean Initialize(TcnNanoHTTPD.IHTTPSession session, FormioResponseHandler responseHandler) {
            mSession = session;
            // Plain contains checks, so "/api/table/submission" sets TableRequest, and a URI
            // holding both "/form/" and "/table/" sets both flags.
            if (session.getUri().contains("/form/"))
                FormRequest = true;
            if (session.getUri().contains("/table/"))
                TableRequest = true;
            if (session.getUri().contains("/info/"))
                InfoRequest = true;
            if ((!InfoRequest) && (!FormRequest) && (!TableRequest) && (!InfoRequest)) {
                responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Unknown request");
                return false;
            }
            // Every accepted route must also contain "/submission"; a bare "/table/x" is rejected
            // here even though its route flag is set.
            if (!session.getUri().contains("/submission")) {
                responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Not Submission");
                return false;
            }
            // A leading slash gives an empty first element: "/table/submission" splits to ["",
            // "table", "submission"], length 3, which passes.
            String[] params = session.getUri().split("/");
            if (params.length < 3) {
                responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, "Invalid ParamNo");
                return false;
            }
            Limit = session.getParms().get("limit");
            Skip = session.getParms().get("skip");
            // Missing file parts become empty strings so the equals calls in GetOpenTable and the
            // path concatenations in the Do methods never meet null.
            TableFilePath = session.getParms().get("tablefilepath");
            if (TableFilePath == null)
                TableFilePath = "";
            TableFileName = session.getParms().get("tablefilename");
            if (TableFileName == null)
                TableFileName = "";
            TableFileSuffix = session.getParms().get("tablefilesuffix");
            if (TableFileSuffix == null)
                TableFileSuffix = "";
            QueryAction = session.getParms().get("queryaction");
            if (QueryAction == null)
                QueryAction = "";
            RecId = session.getParms().get("recid");
            if (RecId == null) {
                RecId = "";
            }
            DeviceId = session.getParms().get("deviceid");
            if (DeviceId == null) {
                DeviceId = "000000";
            }
            CounterId = session.getParms().get("counterid");
            if (CounterId == null) {
                CounterId = "000000";
            }
            // With no table file name, no lookup is made and Initialize succeeds with Table null;
            // the Do methods that test Table for null then answer 404 "Table Not Found".
            if (!TableFileName.equals("")) {
                // A table already active in the database is preferred; a file load is tried only
                // when no open table matches.
                GetOpenTable();
                if (Table == null)
                    GetFileTable();
                if (Table != null) {
                    // A loaded table is accepted; a table whose mLoaded is false is still accepted
                    // when a queryaction is given, so OPTIONS queries can run against it.
                    if (Table.mLoaded || (!QueryAction.equals("")))
                        return true;
                }
                responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Table Not Found");
                return false;
            } else {
                return true;
            }
        }

        /**
         * Removes the table only when this request created it, so tables found open in the
         * database stay in place. This also covers a file table that Initialize loaded but then
         * rejected, because TableLoaded is already true by then.
         */
        public void Finalize() {
            if ((Table != null) && (TableLoaded))
                mMemDataBase.RemoveTable(Table);
        }

        /**
         * Linear scan of MainTables; a table matches only when path, name and suffix are all
         * exactly equal and it is Active, and the first match is taken.
         */
        private void GetOpenTable() {
            for (TcnMemDatabase.TcnMemTable searcTable : mMemDataBase.MainTables) {
                if (searcTable.FilePath.equals(TableFilePath) && searcTable.FileName.equals(TableFileName) && searcTable.FileSuffix.equals(TableFileSuffix)) {
                    if (searcTable.Active) {
                        Table = searcTable;
                        return;
                    }
                }
            }
        }

        /**
         * Marks ownership before building the table, then sets the suffix before calling Load.
         * Initialize checks mLoaded afterwards to decide whether the table can be used.
         */
        private void GetFileTable() {
            TableLoaded = true;
            Table = new TcnMemDatabase.TcnMemTable(mMemDataBase, TableFilePath, TableFileName, false);
            Table.SetFileSuffix(TableFileSuffix);
            Table.Load();
        }
    }

    /**
     * Holds the one response a request returns. It starts as 200 with body "{}", and each
     * SetResponse replaces it, so the last call made wins.
     */
    public class FormioResponseHandler {
        public class ResponseData {
            public String Action, Error;

            public ResponseData() {
                Action = "";
                Error = "";
            }
        }

        /**
         * Body for error-style responses: Action is the verb label given to the constructor and
         * Error is the message of the latest SetResponse.
         */
        public ResponseData Result;
        TcnNanoHTTPD.Response mResponse;

        public FormioResponseHandler(String action) {
            Result = new ResponseData();
            Result.Action = action;
            mResponse = newFixedLengthResponse(TcnNanoHTTPD.Response.Status.OK, "application/json", "{}");
        }

        /**
         * Serializes Result with Gson, so a POST rejected as duplicate returns
         * {"Action":"Add","Error":"Record Already Exists"} with status 406. Delete also uses it
         * for success, with status 200 and an empty Error.
         */
        public void SetResponse(TcnNanoHTTPD.Response.IStatus status, String error) {
            Result.Error = error;
            mResponse = newFixedLengthResponse(status, "application/json", new Gson().toJson(Result));
        }

        /**
         * Replaces the response with a finished one; the read methods use this for their success
         * bodies.
         */
        public void SetResponse(TcnNanoHTTPD.Response response) {
            mResponse = response;
        }

        public TcnNanoHTTPD.Response GetResponse() {
            return (mResponse);
        }
    }

    /**
     * Returns a JSON array with one FormioFormRecord per table row. The RecId field is moved out
     * into _id and every other field goes into data. A row with fields RecId=A1 and Name=x becomes
     * {"_id":"A1","data":{"Name":"x"}}.
     */
    public boolean DoFormGetRecords(FormioRequestHandler _handler, FormioResponseHandler responseHandler) {
        List<FormioFormRecord> _records = new ArrayList<FormioFormRecord>();
        if (_handler.Table == null) {
            responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Table Not Found");
            return false;
        }
        String _recId = "";

        for (ArrayList<TcnMemDatabase.TcnMemRecordItem> memRecord : _handler.Table.Records) {
            // Reset for each row so a row without a RecId field gets "" instead of the previous
            // row's id.
            _recId = "";
            Map<String, String> recordFields = new HashMap<>();
            for (TcnMemDatabase.TcnMemRecordItem memField : memRecord) {
                if (!memField.FieldName.equals("RecId")) {
                    recordFields.put(memField.FieldName, memField.Value);
                } else
                    _recId = memField.Value;
            }
            FormioFormRecord _record = new FormioFormRecord(_recId, recordFields);
            _records.add(_record);
        }
        Gson gson = new Gson();
        responseHandler.SetResponse(newFixedLengthResponse(TcnNanoHTTPD.Response.Status.OK, "application/json", gson.toJson(_records)));
        return true;
    }

    public boolean DoInfoRequest(FormioRequestHandler _handler, FormioResponseHandler responseHandler) {
        Map<String, String> _records = new HashMap<>();

        FillInfoRequest(_records);
        Gson gson = new Gson();
        responseHandler.SetResponse(newFixedLengthResponse(TcnNanoHTTPD.Response.Status.OK, "application/json", gson.toJson(_records)));
        return true;
    }

    /**
     * Returns a FormioStructuredTable with request metadata, every row and the header. Unlike the
     * form variant, RecId stays inside each row's data and is also copied to the record's RecId.
     * Header entries are keyed by their Index, so a repeated Index keeps the later value.
     */
    public boolean DoTableGetRecords(FormioRequestHandler handler, FormioResponseHandler responseHandler) {
        if (handler.Table == null) {
            responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Table Not Found");
            return false;
        }
        FormioStructuredTable _records = new FormioStructuredTable();

        _records.metadata.put("FilePath", handler.TableFilePath);
        _records.metadata.put("FileName", handler.TableFileName);
        _records.metadata.put("FileSuffix", handler.TableFileSuffix);
        // Path and name are joined with "/" and the suffix is appended as-is. For example, path
        // "data", name "orders" and suffix ".tbl" give "data/orders.tbl", while an empty path
        // gives "/orders.tbl".
        _records.metadata.put("FileFullName", handler.TableFilePath + "/" + handler.TableFileName + handler.TableFileSuffix);
        _records.metadata.put("Timestamp", handler.Table.Timestamp);
        _records.metadata.put("QueryAction", handler.QueryAction);

        String _recId = "";
        for (ArrayList<TcnMemDatabase.TcnMemRecordItem> memRecord : handler.Table.Records) {
            _recId = "";
            Map<String, String> recordFields = new HashMap<>();
            for (TcnMemDatabase.TcnMemRecordItem memField : memRecord) {
                if (memField.FieldName.equals("RecId"))
                    _recId = memField.Value;
                recordFields.put(memField.FieldName, memField.Value);
            }
            FormioTableRecord record = new FormioTableRecord(_recId, recordFields);
            _records.records.add(record);
        }

        for (TcnMemDatabase.TcnMemHeaderItem headItem : handler.Table.Header)
            _records.header.put(headItem.Index, headItem.Value);
        Gson gson = new Gson();
        responseHandler.SetResponse(newFixedLengthResponse(TcnNanoHTTPD.Response.Status.OK, "application/json", gson.toJson(_records)));
        return true;
    }

    /**
     * Dispatches on an exact, case-sensitive queryaction match. Any other value returns false and
     * leaves the default 200 "{}" response in place.
     */
    public boolean DoTableOption(FormioRequestHandler handler, FormioResponseHandler responseHandler) {
        if (handler.QueryAction.equals("GetTableInfo"))
            return DoTableGetInfo(handler, responseHandler);
        if (handler.QueryAction.equals("GetSuffixList"))
            return DoTableGetSuffixList(handler, responseHandler);
        if (handler.QueryAction.equals("GetFullList"))
            return DoTableGetFullList(handler, responseHandler);
        if (handler.QueryAction.equals("GetFolderList"))
            return DoTableGetFolderList(handler, responseHandler);
        if (handler.QueryAction.equals("GetServerInfo"))
            return DoServerInfo(handler, responseHandler);
        return false;
    }

    /**
     * Sends metadata only, with the record count as a string. Header and records are set to null,
     * which Gson omits by default, so the JSON has just the metadata object.
     */
    public boolean DoTableGetInfo(FormioRequestHandler handler, FormioResponseHandler responseHandler) {
        FormioStructuredTable _records = new FormioStructuredTable();

        _records.metadata.put("FilePath", handler.TableFilePath);
        _records.metadata.put("FileName", handler.TableFileName);
        _records.metadata.put("FileSuffix", handler.TableFileSuffix);
        _records.metadata.put("FileFullName", handler.TableFilePath + "/" + handler.TableFileName + handler.TableFileSuffix);
        _records.metadata.put("Timestamp", handler.Table.Timestamp);
        _records.metadata.put("RecordCount", String.valueOf(handler.Table.GetRecordCount()));
        _records.metadata.put("QueryAction", handler.QueryAction);
        _records.header = null;
        _records.records = null;
        Gson gson = new Gson();
        responseHandler.SetResponse(newFixedLengthResponse(TcnNanoHTTPD.Response.Status.OK, "application/json", gson.toJson(_records)));
        return true;
    }

    /**
     * Lists every file under RootDataPath whose extension matches the main driver extension,
     * compared case-insensitively. Each file becomes a record keyed by its absolute path. The
     * request's own file fields only fill the metadata.
     */
    public boolean DoTableGetFullList(FormioRequestHandler _handler, FormioResponseHandler responseHandler) {
        FormioStructuredTable _records = new FormioStructuredTable();

        _records.metadata.put("FilePath", _handler.TableFilePath);
        _records.metadata.put("FileName", _handler.TableFileName);
        _records.metadata.put("FileSuffix", _handler.TableFileSuffix);
        _records.metadata.put("FileFullName", _handler.TableFilePath + "/" + _handler.TableFileName + _handler.TableFileSuffix);
        _records.metadata.put("QueryAction", _handler.QueryAction);
        _records.header = null;

        List<File> DataBaseFiles = TcnMemDatabase.ListTables(mMemDataBase.RootDataPath);
        for (File fileitem : DataBaseFiles) {
            if (fileitem.isFile()) {
                String FileExtension = TcnFiles.TcnGetFileExtension(fileitem);
                if (FileExtension.toUpperCase().equals(mMemDataBase.GetMainDriverFileExtension().toUpperCase())) {
                    Map<String, String> _recordsItem = new HashMap<>();
                    _recordsItem.put("AbsolutePath", fileitem.getAbsolutePath());
                    // Strips the root plus a slash and then the file name. With root "/srv/db" and
                    // file "/srv/db/sales/orders.tbl", DatabasePath is "sales/orders.tbl" and
                    // DatabaseFolder is "sales".
                    String databasepath = fileitem.getAbsolutePath().replace(mMemDataBase.RootDataPath + "/", "");
                    _recordsItem.put("DatabasePath", databasepath);
                    databasepath = databasepath.replace("/" + fileitem.getName(), "");
                    _recordsItem.put("DatabaseFolder", databasepath);
                    _recordsItem.put("FileName", fileitem.getName());
                    _recordsItem.put("FileSize", String.valueOf(fileitem.length()));
                    String lastTimestamp = TcnDateTimeConversion.TcnDateTimeToTimestamp(new Date(fileitem.lastModified()));
                    _recordsItem.put("Timestamp", lastTimestamp);
                    // removeExtension drops only the last extension, so "orders.tbl" gives
                    // TableName "orders".
                    String tableName = FilenameUtils.removeExtension(fileitem.getName());
                    _recordsItem.put("TableName", tableName);

                    FormioTableRecord record = new FormioTableRecord(fileitem.getAbsolutePath(), _recordsItem);
                    _records.records.add(record);
                }
            }
        }

        Gson gson = new Gson();
        responseHandler.SetResponse(newFixedLengthResponse(TcnNanoHTTPD.Response.Status.OK, "application/json", gson.toJson(_records)));
        return true;
    }

    /**
     * Same listing as DoTableGetFullList but rooted at RootDataPath plus the requested
     * TableFilePath, with only path and action in the metadata.
     */
    public boolean DoTableGetFolderList(FormioRequestHandler _handler, FormioResponseHandler responseHandler) {
        FormioStructuredTable _records = new FormioStructuredTable();

        _records.metadata.put("FilePath", _handler.TableFilePath);
        _records.metadata.put("QueryAction", _handler.QueryAction);
        _records.header = null;

        // Splits on forward or back slash and rejects any segment that is exactly "..", with 406,
        // before the disk is read. So "a/../b" is refused while "a..b" passes.
        for (String segment : _handler.TableFilePath.split("[/\\\\]")) {
            if (segment.equals("..")) {
                responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Invalid Path");
                return false;
            }
        }
        List<File> DataBaseFiles = TcnMemDatabase.ListTables(mMemDataBase.RootDataPath + "/" + _handler.TableFilePath);
        for (File fileitem : DataBaseFiles) {
            if (fileitem.isFile()) {
                String FileExtension = TcnFiles.TcnGetFileExtension(fileitem);
                if (FileExtension.toUpperCase().equals(mMemDataBase.GetMainDriverFileExtension().toUpperCase())) {
                    Map<String, String> _recordsItem = new HashMap<>();
                    _recordsItem.put("AbsolutePath", fileitem.getAbsolutePath());
                    String databasepath = fileitem.getAbsolutePath().replace(mMemDataBase.RootDataPath + "/", "");
                    _recordsItem.put("DatabasePath", databasepath);
                    databasepath = databasepath.replace("/" + fileitem.getName(), "");
                    _recordsItem.put("DatabaseFolder", databasepath);
                    _recordsItem.put("FileName", fileitem.getName());
                    _recordsItem.put("FileSize", String.valueOf(fileitem.length()));
                    String lastTimestamp = TcnDateTimeConversion.TcnDateTimeToTimestamp(new Date(fileitem.lastModified()));
                    _recordsItem.put("Timestamp", lastTimestamp);
                    String tableName = FilenameUtils.removeExtension(fileitem.getName());
                    _recordsItem.put("TableName", tableName);

                    FormioTableRecord record = new FormioTableRecord(fileitem.getAbsolutePath(), _recordsItem);
                    _records.records.add(record);
                }
            }
        }

        Gson gson = new Gson();
        responseHandler.SetResponse(newFixedLengthResponse(TcnNanoHTTPD.Response.Status.OK, "application/json", gson.toJson(_records)));
        return true;
    }

    /**
     * Adds one record from the posted JSON. Failures set an error response; success sets none, so
     * the client gets the default 200 "{}".
     */
    public boolean DoTableAddRecord(FormioRequestHandler _handler, FormioResponseHandler responseHandler) {
        TcnDebugger.TcnDebuggerLog("TcnTableServerTcnWebApiFormio", "DoTableAddRecord-BEGIN");
        Gson gson = new Gson();
        String _recId = _handler.RecId;

        if (_recId.equals("")) {
            // With no recid given, the id is DeviceId, current milliseconds and CounterId joined
            // by dashes. For example, defaults at 5000 ms give "000000-5000-000000".
            _recId = _handler.DeviceId + "-" + String.valueOf(Calendar.getInstance().getTimeInMillis()) + "-" + _handler.CounterId;
        }
        // A negative FindRecNo result means no row has this RecId; an existing one is refused
        // before the body is read.
        if (_handler.Table.FindRecNo("RecId", _recId) >= 0) {
            responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Record Already Exists");
            return false;
        }

        FormioFormRecord record = null;
        String _postJson = "";

        Map<String, String> files = new HashMap<String, String>();
        try {
            // The raw JSON is taken from the "postData" entry. If that entry is absent, _postJson
            // is null and Gson returns null for it, which the null check below turns into 406.
            _handler.mSession.parseBody(files);
            _postJson = files.get("postData");
        } catch (IOException e) {
            e.printStackTrace();
            responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.INTERNAL_ERROR, "Post Data Read Error");
            return false;
        } catch (TcnNanoHTTPD.ResponseException e) {
            e.printStackTrace();
            responseHandler.SetResponse(e.getStatus(), e.getMessage());
            return false;
        }
        try {
            record = gson.fromJson(_postJson, FormioFormRecord.class);
        } catch (JsonParseException e) {
            responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Invalid Post JSON Data Format");
            e.printStackTrace();
            return false;
        }

        if (record == null) {
            responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Invalid Post JSON Data Format");
            return false;
        }

        if (record.data == null) {
            responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Invalid Post JSON Data Format");
            return false;
        } else {
            // Any RecId the client sent is overwritten, and the put adds one if missing. The
            // stored id is therefore always the one just checked for duplicates.
            for (Map.Entry<String, String> element : record.data.entrySet()) {
                if (element.getKey().equals("RecId"))
                    element.setValue(_recId);
            }
            record.data.put("RecId", _recId);
        }

        // OnAfterSyncronized follows each table write in this class, here and in set and delete.
        _handler.Table.AddRecord(record.data, true, false, false);
        _handler.Table.OnAfterSyncronized();

        TcnDebugger.TcnDebuggerLog("TcnTableServerTcnWebApiFormio", "DoTableAddRecord-END");
        return true;
    }

    /**
     * Replaces the row with the given recid by the posted data map. The map is stored as sent; its
     * RecId entry, if any, is not rewritten to match the query value.
     */
    public boolean DoTableSetRecord(FormioRequestHandler _handler, FormioResponseHandler responseHandler) {
        TcnDebugger.TcnDebuggerLog("TcnTableServerTcnWebApiFormio", "DoTableSetRecord-BEGIN");
        Gson gson = new Gson();
        String _recId = _handler.RecId;
        int _recNo;

        if (_recId.equals("")) {
            responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Record Not Found");
            return false;
        }
        if (_handler.Table == null) {
            responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Table Not Found");
            return false;
        }

        _recNo = _handler.Table.FindRecNo("RecId", _handler.RecId);
        if (_recNo < 0) {
            responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Record Not Found");
            return false;
        }

        FormioFormRecord record = null;
        String _postJson = "";

        Map<String, String> files = new HashMap<String, String>();
        try {
            _handler.mSession.parseBody(files);
            _postJson = files.get("postData");
            // When there is no "postData" entry but a "content" entry exists, that value is used
            // as a file path and the file is read as UTF-8 to get the JSON.
            if (_postJson == null && files.get("content") != null)
                _postJson = FileUtils.readFileToString(new File(files.get("content")), "UTF-8");
        } catch (IOException e) {
            // Read errors are only printed here. _postJson then stays as it was, usually null, and
            // the checks below answer 406.
            e.printStackTrace();
        } catch (TcnNanoHTTPD.ResponseException e) {
            e.printStackTrace();
        }

        try {
            record = gson.fromJson(_postJson, FormioFormRecord.class);
        } catch (JsonParseException e) {
            responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Invalid Put JSON Data Format");
            e.printStackTrace();
            return false;
        }

        if (record == null) {
            responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Invalid Put JSON Data Format");
            return false;
        }

        if (record.data == null) {
            responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_ACCEPTABLE, "Invalid Put JSON Data Format");
            return false;
        }

        _handler.Table.SetRecord(_recNo, record.data, true, false);
        _handler.Table.OnAfterSyncronized();

        TcnDebugger.TcnDebuggerLog("TcnTableServerTcnWebApiFormio", "DoTableSetRecord-END");
        return true;
    }

    /**
     * Deletes the row whose RecId equals the recid parameter. It answers 200 with
     * {"Action":"Delete","Error":""}, or 404 when recid is empty or no row matches.
     */
    public boolean DoTableDeleteRecord(FormioRequestHandler handler, FormioResponseHandler responseHandler) {
        int _recNo;
        if (handler.RecId.equals("")) {
            responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Record Not Found");
            return false;
        }

        _recNo = handler.Table.FindRecNo("RecId", handler.RecId);
        if (_recNo >= 0) {
            handler.Table.RecordDelete(_recNo, true);
            handler.Table.OnAfterSyncronized();
            responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.OK, "");
            return true;
        } else {
            responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_FOUND, "Record Not Found");
            return false;
        }
    }

    /**
     * Fixed body that identifies the server type; it does not look at the table or any parameter.
     */
    public boolean DoServerInfo(FormioRequestHandler handler, FormioResponseHandler responseHandler) {
        responseHandler.SetResponse(newFixedLengthResponse(TcnNanoHTTPD.Response.Status.OK, "application/json", "{\"ServerType\":\"WebApiFormio\"}"));
        return true;
    }

    /**
     * The else-if chain dispatches only the first true flag in the order form, table, info. A
     * failed Initialize has already set the error response, and Finalize still runs before it is
     * returned.
     */
    @Override
    public TcnNanoHTTPD.Response OnGETRequest(TcnNanoHTTPD.IHTTPSession session) {
        FormioRequestHandler handler = new FormioRequestHandler();
        FormioResponseHandler responseHandler = new FormioResponseHandler("Get");
        if (handler.Initialize(session, responseHandler)) {
            if (handler.FormRequest)
                DoFormGetRecords(handler, responseHandler);
            else if (handler.TableRequest)
                DoTableGetRecords(handler, responseHandler);
            else if (handler.InfoRequest)
                DoInfoRequest(handler, responseHandler);
        }
        handler.Finalize();
        return responseHandler.GetResponse();
    }

    /**
     * The flags are tested separately here, so a URI with both form and table flags gets 501 first
     * and then the table result may replace it. A URI with only the info flag gets the default 200
     * "{}".
     */
    @Override
    public TcnNanoHTTPD.Response OnOPTIONSRequest(TcnNanoHTTPD.IHTTPSession session) {
        FormioRequestHandler handler = new FormioRequestHandler();
        FormioResponseHandler responseHandler = new FormioResponseHandler("Get");
        if (handler.Initialize(session, responseHandler)) {
            if (handler.FormRequest)
                responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_IMPLEMENTED, "Form Request Not Implemented");
            if (handler.TableRequest)
                DoTableOption(handler, responseHandler);
        }
        handler.Finalize();
        return responseHandler.GetResponse();
    }

    /**
     * Same dispatch pattern as OPTIONS; a successful add leaves the default 200 "{}" as the
     * answer.
     */
    @Override
    public TcnNanoHTTPD.Response OnPOSTRequest(TcnNanoHTTPD.IHTTPSession session) {
        FormioRequestHandler handler = new FormioRequestHandler();
        FormioResponseHandler responseHandler = new FormioResponseHandler("Add");
        if (handler.Initialize(session, responseHandler)) {
            if (handler.FormRequest)
                responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_IMPLEMENTED, "Form Request Not Implemented");
            if (handler.TableRequest)
                DoTableAddRecord(handler, responseHandler);
        }
        handler.Finalize();
        return responseHandler.GetResponse();
    }

    /**
     * Same dispatch pattern; the "Set" label appears in any error body produced while replacing a
     * record.
     */
    @Override
    public TcnNanoHTTPD.Response OnPUTRequest(TcnNanoHTTPD.IHTTPSession session) {
        FormioRequestHandler handler = new FormioRequestHandler();
        FormioResponseHandler responseHandler = new FormioResponseHandler("Set");
        if (handler.Initialize(session, responseHandler)) {
            if (handler.FormRequest)
                responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_IMPLEMENTED, "Form Request Not Implemented");
            if (handler.TableRequest)
                DoTableSetRecord(handler, responseHandler);
        }
        handler.Finalize();
        return responseHandler.GetResponse();
    }

    /**
     * Same dispatch pattern; the "Delete" label appears in every body this handler produces
     * through SetResponse.
     */
    @Override
    public TcnNanoHTTPD.Response OnDELETERequest(TcnNanoHTTPD.IHTTPSession session) {
        FormioRequestHandler handler = new FormioRequestHandler();
        FormioResponseHandler responseHandler = new FormioResponseHandler("Delete");
        if (handler.Initialize(session, responseHandler)) {
            if (handler.FormRequest)
                responseHandler.SetResponse(TcnNanoHTTPD.Response.Status.NOT_IMPLEMENTED, "Form Request Not Implemented");
            if (handler.TableRequest)
                DoTableDeleteRecord(handler, responseHandler);
        }
        handler.Finalize();
        return responseHandler.GetResponse();
    }

    /**
     * Same id-plus-map shape as FormioFormRecord, with a no-argument constructor and no other
     * behavior.
     */
    public static class FormioStandardTable {
        private String _id;
        private Map<String, String> data;

        public FormioStandardTable() {
        }
    }

    /**
     * JSON shape {"_id":...,"data":{...}}. Form GET uses it for output, and POST and PUT parse
     * into it, where only data is read.
     */
    public class FormioFormRecord {
        private String _id;
        private Map<String, String> data;

        public FormioFormRecord(String __id, Map<String, String> _data) {
            _id = __id;
            data = _data;
        }
    }

    /**
     * Row with its RecId alongside the full field map; in the file listings RecId holds the file's
     * absolute path instead.
     */
    public static class FormioTableRecord {
        public String RecId;
        public Map<String, String> data;

        public FormioTableRecord(String _recId, Map<String, String> _data) {
            RecId = _recId;
            data = _data;
        }
    }

    /**
     * Gson serializes the private metadata map like the public fields. Records and header start
     * empty, and a method sets them to null to leave them out of the JSON.
     */
    public static class FormioStructuredTable {
        public FormioStructuredTable() {
        }

        private Map<String, String> metadata = new HashMap<>();
        public List<FormioTableRecord> records = new ArrayList<FormioTableRecord>();
        public Map<String, String> header = new HashMap<>();
    }

    /**
     * Makes no change to the response, so "GetSuffixList" returns the default 200 "{}".
     */
    public boolean DoTableGetSuffixList(FormioRequestHandler _handler, FormioResponseHandler responseHandler) {
        return true;
    }

    /**
     * Empty here, so the info route returns "{}". Being protected, it can be overridden to put
     * entries into the map that DoInfoRequest serializes.
     */
    protected void FillInfoRequest(Map<String, String> _records) {
    }
}
