/*
 * Serves a JSON HTTP API over XML tables kept in an in-memory database: GET reads records or info,
 * OPTIONS answers table and folder queries chosen by a queryaction parameter, and POST, PUT and
 * DELETE add, replace or remove table records. Each request builds a FormioRequestHandler, which
 * parses the URI and query parameters and finds the table, and a FormioResponseHandler, which
 * holds the Response that is finally returned. Initialize must run first, then at most one Do...
 * method, then Finalize, which drops a table from mMemDataBase only if this request loaded it from
 * file. Bodies are read and written with Gson; error replies serialize a small Action/Error
 * object.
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
import solraren.library.memdatabase.TcnTableXml.TcnXmlHeaderItem;
import solraren.library.memdatabase.TcnTableXml.TcnXmlRecordItem;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnFiles;
import solraren.library.webservernanohttpd.TcnNanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.NanoHTTPD.ResponseException;

//**************************************************************************************************
public class TcnServerTableWebApiFormioXml extends TcnServerTable
{
    //**************************************************************************************************
    public TcnServerTableWebApiFormioXml(TcnDatabaseXml pDatabase, int pServerPort)
    {
        super(pDatabase, pServerPort);
    }

    //**************************************************************************************************
    public class FormioFormRecord
    {
        /**
         * Field names are the JSON keys Gson reads and writes: a body like
         * {"_id":"x","data":{"Name":"Bob"}} fills both, and DoFormGetRecords emits arrays of
         * objects with these same two keys.
         */
        private String                  _id;
        private Map<String, String>     data;

        public FormioFormRecord(String pId, Map<String, String> pData)
        {
            _id = pId;
            data = pData;
        }
    }

    //**************************************************************************************************
    public static class FormioStandardTable
    {
        private String                      _id;
        private Map<String, String>         data;
    }

    //**************************************************************************************************
    public static class FormioStructuredTable
    {
        /**
         * Gson serializes this private field as well, and by default it omits null fields, so
         * setting header or records to null removes that key from the JSON reply.
         */
        private Map<String, String>         metadata = new HashMap<String, String>();
        public Map<String, String>          header = new HashMap<String, String>();
        public List<FormioTableRecord>      records = new ArrayList<FormioTableRecord>();
    }

    //**************************************************************************************************
    public static class FormioTableRecord
    {
        /**
         * For table records this is the RecId field of the row; in file listings it holds the
         * file's absolute path instead.
         */
        public String                   RecId;
        public Map<String, String>      data;

        public FormioTableRecord(String pId, Map<String, String> pData)
        {
            RecId = pId;
            data = pData;
        }
    }

    //**************************************************************************************************
    public class FormioRequestHandler
    {
        public IHTTPSession         mSession;
        /**
         * Each flag is set by a plain substring test on the URI, so more than one can be true; the
         * GET dispatcher tests form, then table, then info, so form wins.
         */
        public boolean              FormRequest = false;
        public boolean              TableRequest = false;
        public boolean              InfoRequest = false;
        public String               Limit;
        public String               Skip;
        public String               TableFilePath;
        public String               TableFileName;
        public String               TableFileSuffix;
        public String               QueryAction;
        public String               RecId;
        public String               DeviceId;
        public String               CounterId;

        /**
         * Either a shared table found in mMemDataBase.mMainTableList or a private instance loaded
         * from file; TableLoaded marks the second case so Finalize knows to remove it.
         */
        public TcnTable             Table = null;
        public boolean              TableLoaded = false;

        /**
         * Returns false after putting an error reply into pResponse; callers still call Finalize,
         * so any table loaded before the failure is cleaned up.
         */
        public boolean Initialize(IHTTPSession pSession, FormioResponseHandler pResponse)
        {
            mSession = pSession;

            // The segment may sit anywhere in the URI, e.g. "/api/table/t1/submission" is still a
            // table request.
            if (pSession.getUri().contains("/form/"))
            {
                FormRequest = true;
            }
            if (pSession.getUri().contains("/table/"))
            {
                TableRequest = true;
            }
            if (pSession.getUri().contains("/info/"))
            {
                InfoRequest = true;
            }
            // A URI with none of the three segments is refused with 406.
            if ((!InfoRequest) && (!FormRequest) && (!TableRequest) && (!InfoRequest))
            {
                pResponse.SetResponse(Response.Status.NOT_ACCEPTABLE, "Unknown request");
                return false;
            }

            // Every accepted request, including info requests, must also contain "/submission",
            // e.g. "/info/x/submission".
            if (!pSession.getUri().contains("/submission"))
            {
                pResponse.SetResponse(Response.Status.NOT_ACCEPTABLE, "Not Submission");
                return false;
            }

            // URL Example:
            // localhost:3000/form/abc_abc/submission
            // localhost:3000/table/abc_abc/submission

            String[]  lUrlData = pSession.getUri().split("/");
            // "/table/abc_abc/submission" splits into "", "table", "abc_abc", "submission", so
            // length 4; only the count is checked, the parts themselves are not read.
            if (lUrlData.length < 3)
            {
                pResponse.SetResponse(Response.Status.RANGE_NOT_SATISFIABLE, "Invalid ParamNo");
                return false;
            }

            // Query parameters:
            // limit
            // skip

            Limit = pSession.getParms().get("limit");
            // Limit and Skip stay null when absent, unlike the parameters below, which get
            // defaults.
            Skip = pSession.getParms().get("skip");

            // Query parameters:
            // tablefilepath
            // tablefilename
            // tablefilesuffix
            // queryaction
            // recid
            // deviceid
            // counterid
            TableFilePath = pSession.getParms().get("tablefilepath");
            // Missing parameters become "" so later code can test with equals("") without null
            // checks.
            if (TableFilePath == null)
            {
                TableFilePath = "";
            }
            TableFileName = pSession.getParms().get("tablefilename");
            if (TableFileName == null)
            {
                TableFileName = "";
            }
            TableFileSuffix = pSession.getParms().get("tablefilesuffix");
            if (TableFileSuffix == null)
            {
                TableFileSuffix = "";
            }
            QueryAction = pSession.getParms().get("queryaction");
            if (QueryAction == null)
            {
                QueryAction = "";
            }
            RecId = pSession.getParms().get("recid");
            if (RecId == null)
            {
                RecId = "";
            }
            DeviceId = pSession.getParms().get("deviceid");
            if (DeviceId == null)
            {
                // DeviceId and CounterId default to "000000"; DoTableAddRecord builds generated
                // record ids from them.
                DeviceId = "000000";
            }
            CounterId = pSession.getParms().get("counterid");
            if (CounterId == null)
            {
                CounterId = "000000";
            }

            // Without a table name Table stays null; the record handlers then answer 404
            // themselves, while listing and info actions run without a table.
            if (!TableFileName.equals(""))
            {
                // A table already open in the database is preferred, so edits go to the shared
                // instance rather than a second copy read from disk.
                GetOpenTable();
                if (Table == null)
                {
                    GetFileTable();
                }
                // A freshly loaded table whose file did not load is accepted only when a
                // queryaction is given; e.g. OPTIONS with queryaction=GetFolderList proceeds,
                // while a plain GET on a missing file gets 404.
                if ((Table == null) || ((Table.mLoaded == false) && (QueryAction.equals(""))))
                {
                    pResponse.SetResponse(Response.Status.NOT_FOUND, "Table Not Found");
                    return false;
                }
            }
            return true;
        }

        /**
         * Shared tables found by GetOpenTable are left in place; only a table this request loaded
         * is removed, so per-request file loads do not pile up in the database.
         */
        public void Finalize()
        {
            if ((Table != null) && TableLoaded)
            {
                mMemDataBase.TablesRemove(Table);
            }
        }

        /**
         * Path, name and suffix must all match exactly and the table must be active; the first
         * match in list order is used.
         */
        private void GetOpenTable()
        {
            for (TcnTable lTable : mMemDataBase.mMainTableList)
            {
                if (lTable.mFilePath.equals(TableFilePath) && lTable.mFileName.equals(TableFileName) && lTable.FileGetSuffix().equals(TableFileSuffix) && (lTable.mActive))
                {
                    Table = lTable;
                    break;
                }
            }
        }

        private void GetFileTable()
        {
            // The flag is set before the load so Finalize removes this instance whether or not
            // FileLoad succeeded.
            TableLoaded = true;
            Table = new TcnTableXml(mMemDataBase,TableFilePath,TableFileName,false);
            Table.FileSetSuffix(TableFileSuffix);
            Table.FileLoad();
        }
    }

    //**************************************************************************************************
    public class FormioResponseHandler
    {
        public ResponseData             Result;
        Response                        mResponse;

        /**
         * The default reply is 200 with "{}", so a handler that succeeds without setting a reply,
         * such as add or set, returns an empty JSON object.
         */
        public FormioResponseHandler(String pAction)
        {
            Result = new ResponseData();
            Result.Action = pAction;
            mResponse = TcnNanoHTTPD.newFixedLengthResponse(Status.OK, "application/json", "{}");
        }

        /**
         * Serializes Result with the given error, e.g. {"Action":"Get","Error":"Table Not Found"},
         * replacing any reply set earlier.
         */
        public void SetResponse(Response.IStatus pStatus, String pError)
        {
            Result.Error = pError;
            Gson lGson = new Gson();
            String lJson = lGson.toJson(Result);
            mResponse = TcnNanoHTTPD.newFixedLengthResponse(pStatus, "application/json", lJson);
        }

        /**
         * Replaces the reply wholesale; Result is not serialized on this path.
         */
        public void SetResponse(Response pResponse)
        {
            mResponse = pResponse;
        }

        public Response GetResponse()
        {
            return mResponse;
        }

        //**************************************************************************************************
        public class ResponseData
        {
            /**
             * Set by the constructor to "Get", "Add", "Set" or "Delete" depending on the HTTP
             * method.
             */
            public String                   Action = "";
            public String                   Error = "";
        }
    }

    //**************************************************************************************************
    @Override
    public Response OnGETRequest(IHTTPSession pSession)
    {
        FormioRequestHandler        lHandler;
        FormioResponseHandler       lResponse;

        lHandler = new FormioRequestHandler();
        lResponse = new FormioResponseHandler("Get");
        if (lHandler.Initialize(pSession, lResponse))
        {
            // Only one branch runs because of the else chain, so a URI containing both "/form/"
            // and "/table/" is treated as a form request.
            if (lHandler.FormRequest)
            {
                DoFormGetRecords(lHandler, lResponse);
            }
            else
            if (lHandler.TableRequest)
            {
                DoTableGetRecords(lHandler, lResponse);
            }
            else
            if (lHandler.InfoRequest)
            {
                DoInfoRequest(lHandler, lResponse);
            }
        }
        // Runs whether Initialize succeeded or not, because a table may have been loaded before
        // Initialize failed.
        lHandler.Finalize();
        return(lResponse.GetResponse());
    }

    //**************************************************************************************************
    @Override
    public Response OnOPTIONSRequest(IHTTPSession pSession)
    {
        FormioRequestHandler        lHandler;
        FormioResponseHandler       lResponse;

        lHandler = new FormioRequestHandler();
        // OPTIONS replies reuse the "Get" action name in any error object.
        lResponse = new FormioResponseHandler("Get");
        if (lHandler.Initialize(pSession, lResponse))
        {
            if (lHandler.FormRequest)
            {
                lResponse.SetResponse(Status.NOT_IMPLEMENTED,"Form Request Not Implemented");
            }
            // These are separate ifs, so if both flags are set the table result overwrites the 501
            // reply; an info request here keeps the default "{}".
            if (lHandler.TableRequest)
            {
                DoTableOption(lHandler, lResponse);
            }
        }
        lHandler.Finalize();
        return(lResponse.GetResponse());
    }

    //**************************************************************************************************
    @Override
    public Response OnPOSTRequest(IHTTPSession pSession)
    {
        FormioRequestHandler        lHandler;
        FormioResponseHandler       lResponse;

        lHandler = new FormioRequestHandler();
        lResponse = new FormioResponseHandler("Add");
        if (lHandler.Initialize(pSession, lResponse))
        {
            if (lHandler.FormRequest)
            {
                lResponse.SetResponse(Status.NOT_IMPLEMENTED,"Form Request Not Implemented");
            }
            // On success DoTableAddRecord sets no reply, so the client receives the default 200
            // "{}".
            if (lHandler.TableRequest)
            {
                DoTableAddRecord(lHandler, lResponse);
            }
        }
        lHandler.Finalize();
        return(lResponse.GetResponse());
    }

    //**************************************************************************************************
    @Override
    public Response OnPUTRequest(IHTTPSession pSession)
    {
        FormioRequestHandler        lHandler;
        FormioResponseHandler       lResponse;

        lHandler = new FormioRequestHandler();
        lResponse = new FormioResponseHandler("Set");
        if (lHandler.Initialize(pSession, lResponse))
        {
            if (lHandler.FormRequest)
            {
                lResponse.SetResponse(Status.NOT_IMPLEMENTED,"Form Request Not Implemented");
            }
            if (lHandler.TableRequest)
            {
                // As with POST, a successful update returns the default "{}".
                DoTableSetRecord(lHandler, lResponse);
            }
        }
        lHandler.Finalize();
        return(lResponse.GetResponse());
    }

    //**************************************************************************************************
    @Override
    public Response OnDELETERequest(IHTTPSession pSession)
    {
        FormioRequestHandler        lHandler;
        FormioResponseHandler       lResponse;

        lHandler = new FormioRequestHandler();
        lResponse = new FormioResponseHandler("Delete");
        if (lHandler.Initialize(pSession, lResponse))
        {
            if (lHandler.FormRequest)
            {
                lResponse.SetResponse(Status.NOT_IMPLEMENTED,"Form Request Not Implemented");
            }
            if (lHandler.TableRequest)
            {
                // Delete sets an explicit reply on every path it takes, success included.
                DoTableDeleteRecord(lHandler, lResponse);
            }
        }
        lHandler.Finalize();
        return(lResponse.GetResponse());
    }

    //**************************************************************************************************
    public boolean DoFormGetRecords(FormioRequestHandler pHandler, FormioResponseHandler pResponse)
    {
        // Builds a JSON array with one object per record: the RecId field moves to "_id" and the
        // rest go into "data", e.g. items RecId=A1 and Name=Bob give
        // {"_id":"A1","data":{"Name":"Bob"}}.
        String                              lRecId = "";
        Map<String, String>                 lData;
        List<FormioFormRecord>              lRecords;
        Gson                                lGson;

        if (pHandler.Table == null)
        {
            pResponse.SetResponse(Status.NOT_FOUND,"Table Not Found");
            return(false);
        }

        lRecords = new ArrayList<FormioFormRecord>();
        for (ArrayList<TcnXmlRecordItem> lXmlRecord : pHandler.Table.mXmlRecords)
        {
            lData = new HashMap<String, String>();
            // Reset for each record so a record with no RecId field gets "_id":"" instead of the
            // previous record's id.
            lRecId = "";
            for (TcnXmlRecordItem lItem : lXmlRecord)
            {
                if (!lItem.FieldName.equals("RecId"))
                {
                    lData.put(lItem.FieldName, lItem.Value);
                }
                else
                {
                    lRecId = lItem.Value;
                }
            }
            lRecords.add(new FormioFormRecord(lRecId,lData));
        }

        // Create Gson object
        lGson = new Gson();
        pResponse.SetResponse(newFixedLengthResponse(Status.OK, "application/json", lGson.toJson(lRecords)));
        return(true);
    }

    //**************************************************************************************************
    public boolean DoInfoRequest(FormioRequestHandler pHandler, FormioResponseHandler pResponse)
    {
        Gson                                lGson;
        HashMap<String, String>             lInfo;

        lInfo = new HashMap<String, String>();
        // FillInfoRequest is empty in this class, so the reply is "{}" unless a subclass overrides
        // it to add entries.
        FillInfoRequest(lInfo);

        // Create Gson object
        lGson = new Gson();
        pResponse.SetResponse(newFixedLengthResponse(Status.OK, "application/json", lGson.toJson(lInfo)));
        return(true);
    }

    //**************************************************************************************************
    protected void FillInfoRequest(Map<String, String> pInfo)
    {

    }

    //**************************************************************************************************
    public boolean DoTableGetRecords(FormioRequestHandler pHandler, FormioResponseHandler pResponse)
    {
        Gson                                lGson;
        FormioStructuredTable               lRecords;
        Map<String, String>                 lData;
        String                              lRecId = "";

        if (pHandler.Table == null)
        {
            pResponse.SetResponse(Status.NOT_FOUND,"Table Not Found");
            return(false);
        }

        // Reply shape is {"metadata":{...},"header":{...},"records":[{"RecId":...,"data":{...}}]}.
        lRecords = new FormioStructuredTable();
        lRecords.metadata.put("FilePath",pHandler.TableFilePath);
        lRecords.metadata.put("FileName",pHandler.TableFileName);
        lRecords.metadata.put("FileSuffix",pHandler.TableFileSuffix);
        // The suffix is appended with no separator and the path is joined with "/", e.g. path
        // "data", name "t1", suffix ".xml" give "data/t1.xml"; an empty path gives "/t1.xml".
        lRecords.metadata.put("FileFullName",pHandler.TableFilePath + "/" + pHandler.TableFileName + pHandler.TableFileSuffix);
        lRecords.metadata.put("Timestamp",pHandler.Table.mTimestamp);
        lRecords.metadata.put("QueryAction",pHandler.QueryAction);


        for (ArrayList<TcnXmlRecordItem> lXmlRecord : pHandler.Table.mXmlRecords)
        {
            lData = new HashMap<String, String>();
            lRecId = "";

            for (TcnXmlRecordItem lItem : lXmlRecord)
            {
                if (lItem.FieldName.equals("RecId"))
                {
                    lRecId = lItem.Value;
                }
                // Unlike the form reply, RecId is kept inside data as well as copied to the
                // record's RecId.
                lData.put(lItem.FieldName,lItem.Value);
            }
            lRecords.records.add(new FormioTableRecord(lRecId,lData));
        }

        for (TcnXmlHeaderItem lItem : pHandler.Table.mXmlHeader)
        {
            // Header items are keyed by Index, so two items with the same Index keep only the
            // later value.
            lRecords.header.put(lItem.Index,lItem.Value);
        }

        // Create Gson object
        lGson = new Gson();
        pResponse.SetResponse(newFixedLengthResponse(Status.OK, "application/json", lGson.toJson(lRecords)));
        return(true);
    }

    //**************************************************************************************************
    public boolean DoTableOption(FormioRequestHandler pHandler, FormioResponseHandler pResponse)
    {
        // Unknown or empty actions fall through to return false without setting a reply, so the
        // client gets the default 200 "{}"; GetSuffixList likewise sets nothing.
        if (pHandler.QueryAction.equals("GetTableInfo"))
        {
            return(DoTableGetInfo(pHandler, pResponse));
        }
        else
        if (pHandler.QueryAction.equals("GetSuffixList"))
        {
            return(DoTableGetSuffixList(pHandler, pResponse));
        }
        else
        if (pHandler.QueryAction.equals("GetFullList"))
        {
            return(DoTableGetFullList(pHandler, pResponse));
        }
        else
        if (pHandler.QueryAction.equals("GetFolderList"))
        {
            return(DoTableGetFolderList(pHandler, pResponse));
        }
        else
        if (pHandler.QueryAction.equals("GetServerInfo"))
        {
            return(DoServerInfo(pHandler, pResponse));
        }

        return(false);
    }

    //**************************************************************************************************
    public boolean DoTableGetInfo(FormioRequestHandler pHandler, FormioResponseHandler pResponse)
    {
        Gson                                lGson;
        FormioStructuredTable               lRecords;

        lRecords = new FormioStructuredTable();
        lRecords.metadata.put("FilePath",pHandler.TableFilePath);
        lRecords.metadata.put("FileName",pHandler.TableFileName);
        lRecords.metadata.put("FileSuffix",pHandler.TableFileSuffix);
        lRecords.metadata.put("FileFullName",pHandler.TableFilePath + "/" + pHandler.TableFileName + pHandler.TableFileSuffix);
        lRecords.metadata.put("Timestamp",pHandler.Table.mTimestamp);
        // RecordCount is the only field that needs record data; header and records are nulled so
        // the JSON carries metadata only.
        lRecords.metadata.put("RecordCount",String.valueOf(pHandler.Table.GetRecordCount()));
        lRecords.metadata.put("QueryAction",pHandler.QueryAction);
        lRecords.header = null;
        lRecords.records = null;

        // Create Gson object
        lGson = new Gson();
        pResponse.SetResponse(newFixedLengthResponse(Status.OK, "application/json", lGson.toJson(lRecords)));
        return(true);
    }

    //**************************************************************************************************
    public boolean DoTableGetFullList(FormioRequestHandler pHandler, FormioResponseHandler pResponse)
    {
        Gson                                lGson;
        FormioStructuredTable               lRecords;
        Map<String, String>                 lData;

        lRecords = new FormioStructuredTable();
        lRecords.metadata.put("FilePath",pHandler.TableFilePath);
        lRecords.metadata.put("FileName",pHandler.TableFileName);
        lRecords.metadata.put("FileSuffix",pHandler.TableFileSuffix);
        lRecords.metadata.put("FileFullName",pHandler.TableFilePath + "/" + pHandler.TableFileName + pHandler.TableFileSuffix);
        lRecords.metadata.put("QueryAction",pHandler.QueryAction);
        lRecords.header = null;

        // Walks the whole database root, keeping files whose extension matches the database's
        // extension, compared case-insensitively.
        for (File file : TcnDatabase.FilesListTables(mMemDataBase.mFilesRootPath))
        {
            if (file.isFile() && TcnFiles.TcnGetFileExtension(file).toUpperCase().equals(mMemDataBase.FilesGetExtension().toUpperCase()))
            {
                lData = new HashMap<String, String>();
                lData.put("AbsolutePath",file.getAbsolutePath());
                // Paths are made relative by removing the root plus "/", e.g. root "/db" and file
                // "/db/a/t1.xml" give DatabasePath "a/t1.xml", then removing "/t1.xml" gives
                // DatabaseFolder "a".
                String lPath = file.getAbsolutePath().replace(mMemDataBase.mFilesRootPath + "/","");
                lData.put("DatabasePath",lPath);
                lPath = lPath.replace("/" + file.getName(),"");
                lData.put("DatabaseFolder",lPath);
                lData.put("FileName",file.getName());
                lData.put("FileSize",String.valueOf(file.length()));
                lData.put("Timestamp",TcnDateTimeConversion.TcnDateTimeToTimestamp(new Date(file.lastModified())));
                lData.put("TableName",FilenameUtils.removeExtension(file.getName()));
                // The absolute path doubles as the record id, so each listed file has a distinct
                // id.
                lRecords.records.add(new FormioTableRecord(file.getAbsolutePath(),lData));
            }
        }

        // Create Gson object
        lGson = new Gson();
        pResponse.SetResponse(newFixedLengthResponse(Status.OK, "application/json", lGson.toJson(lRecords)));
        return(true);
    }

    //**************************************************************************************************
    public boolean DoTableGetFolderList(FormioRequestHandler pHandler, FormioResponseHandler pResponse)
    {
        Gson                                lGson;
        FormioStructuredTable               lRecords;
        Map<String, String>                 lData;

        lRecords = new FormioStructuredTable();
        lRecords.metadata.put("FilePath",pHandler.TableFilePath);
        lRecords.metadata.put("QueryAction",pHandler.QueryAction);
        lRecords.header = null;

        // The path is split on both "/" and "\" and any ".." segment is refused with 406 before
        // the path is joined to the root, e.g. "a/../b" yields "Invalid Path".
        for (String lPart : pHandler.TableFilePath.split("[/\\\\]"))
        {
            if (lPart.equals(".."))
            {
                pResponse.SetResponse(Status.NOT_ACCEPTABLE,"Invalid Path");
                return(false);
            }
        }

        // An empty tablefilepath lists from the root itself; entries are built the same way as in
        // the full list.
        for (File file : TcnDatabase.FilesListTables(mMemDataBase.mFilesRootPath + "/" + pHandler.TableFilePath))
        {
            if (file.isFile() && TcnFiles.TcnGetFileExtension(file).toUpperCase().equals(mMemDataBase.FilesGetExtension().toUpperCase()))
            {
                lData = new HashMap<String, String>();
                lData.put("AbsolutePath",file.getAbsolutePath());
                String lPath = file.getAbsolutePath().replace(mMemDataBase.mFilesRootPath + "/","");
                lData.put("DatabasePath",lPath);
                lPath = lPath.replace("/" + file.getName(),"");
                lData.put("DatabaseFolder",lPath);
                lData.put("FileName",file.getName());
                lData.put("FileSize",String.valueOf(file.length()));
                lData.put("Timestamp",TcnDateTimeConversion.TcnDateTimeToTimestamp(new Date(file.lastModified())));
                lData.put("TableName",FilenameUtils.removeExtension(file.getName()));
                lRecords.records.add(new FormioTableRecord(file.getAbsolutePath(),lData));
            }
        }

        // Create Gson object
        lGson = new Gson();
        pResponse.SetResponse(newFixedLengthResponse(Status.OK, "application/json", lGson.toJson(lRecords)));
        return(true);
    }

    //**************************************************************************************************
    public boolean DoTableGetSuffixList(FormioRequestHandler pHandler, FormioResponseHandler pResponse)
    {
        return(true);
    }

    //**************************************************************************************************
    public boolean DoTableAddRecord(FormioRequestHandler pHandler, FormioResponseHandler pResponse)
    {
        // Tags the BEGIN and END stack log entries; DEBUG_TO_FILE is not declared here and decides
        // where they are written.
        final String DEBUG_TAG = "DoTableAddRecord";

        String                              lRecId;
        Gson                                lGson;
        Map<String, String>                 lFiles;
        String                              lPostData = "";
        FormioFormRecord                    lRecord;

        TcnDebugger.TcnDebuggerLogStack(DEBUG_TAG,"BEGIN", DEBUG_TO_FILE);

        lRecId = pHandler.RecId;
        if (lRecId.equals(""))
        {
            // A generated id has the form device-milliseconds-counter, e.g. defaults with a clock
            // value of 12345 ms give "000000-12345-000000".
            lRecId = pHandler.DeviceId + "-" + String.valueOf(Calendar.getInstance().getTimeInMillis()) + "-" + pHandler.CounterId;
        }

        if (pHandler.Table == null)
        {
            pResponse.SetResponse(Status.NOT_FOUND,"Table Not Found");
            return(false);
        }

        // A found row number is 0 or more, so an existing id, given or generated, is refused with
        // 406 rather than added twice.
        if (pHandler.Table.FindRecNo("RecId",lRecId) >= 0)
        {
            pResponse.SetResponse(Status.NOT_ACCEPTABLE,"Record Already Exists");
            return(false);
        }

        lFiles                 = new HashMap<String, String>();
        try
        {
            // parseBody fills the map; NanoHTTPD stores a non-form POST body as text under
            // "postData".
            pHandler.mSession.parseBody(lFiles);
            // If "postData" is absent this is null, and Gson returns null for null input, which
            // the null check below turns into a 406.
            lPostData = lFiles.get("postData");
        }
        catch (ResponseException e) {e.printStackTrace(); pResponse.SetResponse(e.getStatus(),e.getMessage()); return(false);}
        catch (IOException e) {e.printStackTrace(); pResponse.SetResponse(Status.INTERNAL_ERROR,"Post Body Read Error"); return(false);}

        lGson = new Gson();
        try
        {
            // Only "data" is used from the body; an "_id" value is read but the stored id comes
            // from lRecId.
            lRecord         = lGson.fromJson(lPostData, FormioFormRecord.class);
        }
        catch (JsonParseException e)
        {
            pResponse.SetResponse(Status.NOT_ACCEPTABLE,"Invalid Post JSON Data Format");
            e.printStackTrace();
            return(false);
        }

        if (lRecord == null)
        {
            pResponse.SetResponse(Status.NOT_ACCEPTABLE,"Invalid Post JSON Data Format");
            return (false);
        }

        if (lRecord.data == null)
        {
            pResponse.SetResponse(Status.NOT_ACCEPTABLE,"Invalid Post JSON Data Format");
            return (false);
        }

        // Force RecId to be uniform
        for (Map.Entry<String, String> entry : lRecord.data.entrySet())
        {
            if (entry.getKey().equals("RecId"))
            {
                entry.setValue(lRecId);
            }
        }
        // Whatever RecId the client sent, the stored value is lRecId, and the put also adds it
        // when data had none, e.g. {"data":{"RecId":"zz"}} with no recid parameter stores the
        // generated id.
        lRecord.data.put("RecId",lRecId);

        // The record is added to the handler's table, which is the shared open instance when
        // GetOpenTable found one.
        pHandler.Table.AddRecord(lRecord.data,true,false,false);
        pHandler.Table.OnAfterSyncronized();
        TcnDebugger.TcnDebuggerLogStack(DEBUG_TAG,"END", DEBUG_TO_FILE);
        return(true);
    }

    //**************************************************************************************************
    public boolean DoTableSetRecord(FormioRequestHandler pHandler, FormioResponseHandler pResponse)
    {
        final String DEBUG_TAG = "DoTableSetRecord";

        String                              lRecId;
        Gson                                lGson;
        Map<String, String>                 lFiles;
        String                              lPostData = "";
        FormioFormRecord                    lRecord;

        TcnDebugger.TcnDebuggerLogStack(DEBUG_TAG,"BEGIN", DEBUG_TO_FILE);

        lRecId = pHandler.RecId;
        // Unlike add, no id is generated: the recid parameter must name an existing record.
        if (lRecId.equals(""))
        {
            pResponse.SetResponse(Status.NOT_FOUND,"Record Not Found");
            return(false);
        }
        if (pHandler.Table == null)
        {
            pResponse.SetResponse(Status.NOT_FOUND,"Table Not Found");
            return(false);
        }

        int lRecNo = pHandler.Table.FindRecNo("RecId",pHandler.RecId);
        if (lRecNo < 0)
        {
            pResponse.SetResponse(Status.NOT_FOUND,"Record Not Found");
            return(false);
        }

        lFiles                 = new HashMap<String, String>();
        try
        {
            pHandler.mSession.parseBody(lFiles);
            lPostData = lFiles.get("postData");
            // A PUT body may arrive as a temporary file whose path NanoHTTPD stores under
            // "content", so it is read from there when "postData" is missing.
            if ((lPostData == null) && (lFiles.get("content") != null))
            {
                lPostData = FileUtils.readFileToString(new File(lFiles.get("content")), "UTF-8");
            }
        }
        catch (ResponseException e) {e.printStackTrace();}
        catch (IOException e) {e.printStackTrace();}

        lGson = new Gson();
        try
        {
            lRecord         = lGson.fromJson(lPostData, FormioFormRecord.class);
        }
        catch (JsonParseException e)
        {
            pResponse.SetResponse(Status.NOT_ACCEPTABLE,"Invalid Put JSON Data Format");
            e.printStackTrace();
            return(false);
        }

        if (lRecord == null)
        {
            pResponse.SetResponse(Status.NOT_ACCEPTABLE,"Invalid Post JSON Data Format");
            return (false);
        }

        if (lRecord.data == null)
        {
            pResponse.SetResponse(Status.NOT_ACCEPTABLE,"Invalid Post JSON Data Format");
            return (false);
        }

        // Replaces the row found above with the posted data map; RecId is not forced here as it is
        // in DoTableAddRecord.
        pHandler.Table.SetRecord(lRecNo,lRecord.data,true,false);
        pHandler.Table.OnAfterSyncronized();
        TcnDebugger.TcnDebuggerLogStack(DEBUG_TAG,"END", DEBUG_TO_FILE);
        return(true);
    }

    //**************************************************************************************************
    public boolean DoTableDeleteRecord(FormioRequestHandler pHandler, FormioResponseHandler pResponse)
    {
        int lRecNo;

        if (pHandler.RecId.equals(""))
        {
            pResponse.SetResponse(Status.NOT_FOUND,"Record Not Found");
            return(false);
        }
        if (pHandler.Table == null)
        {
            pResponse.SetResponse(Status.NOT_FOUND,"Table Not Found");
            return(false);
        }

        // A missing id and an unknown id both end in 404, while an empty recid is refused before
        // any lookup.
        lRecNo = pHandler.Table.FindRecNo("RecId",pHandler.RecId);
        if (lRecNo >= 0)
        {
            pHandler.Table.DelRecord(lRecNo,true,true);
            pHandler.Table.OnAfterSyncronized();
            // Success returns {"Action":"Delete","Error":""}, unlike add and set, which return
            // "{}".
            pResponse.SetResponse(Status.OK,"");
            return(true);
        }

        pResponse.SetResponse(Status.NOT_FOUND,"Record Not Found");
        return(false);
    }

    //**************************************************************************************************
    public boolean DoServerInfo(FormioRequestHandler pHandler, FormioResponseHandler pResponse)
    {
        // Fixed reply that identifies the server kind; it is reached through OPTIONS on a table
        // URI with queryaction=GetServerInfo.
        pResponse.SetResponse(newFixedLengthResponse(Status.OK, "application/json", "{\"ServerType\":\"WebApiFormio\"}"));
        return(true);
    }
}
