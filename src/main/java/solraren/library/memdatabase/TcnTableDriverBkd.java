/*
 * Keeps an in-memory table in step with a remote HTTP API. LoadExecute locks the table and sends a
 * GET whose success callback hands the body to FromJsonDataString, which replaces the rows;
 * failure or timeout only clears the lock. The set-field, add-record and delete-row hooks each
 * build a POST payload for update, append or delete. That payload is sent at once when this driver
 * is the table's main driver and is otherwise written to the database's sync buffer file. The
 * nested classes are the Gson shapes for reading and writing these JSON forms.
 */
package solraren.library.memdatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.StatusLine;

import solraren.library.debugger.TcnDebugger;
import solraren.library.tcpipclient.TcnTcpIpHttpClientThread;

public class TcnTableDriverBkd extends TcnTableDriver  {

    public TcnTableDriverBkd(TcnMemDatabase.TcnMemTable aTable) {
        mTable  = aTable;
    }

    private String UrlComposer( String aAction )  {
        String      Result = mTable.mMemDatabase.mApiUrl;
        if ( aAction.equals("") ) Result += "/get?"; else Result += "/set?";
        if ( !mTable.mApiServiceId.equals("") )         Result += "&serviceId="  + mTable.mApiServiceId;
        if ( !mTable.FileSuffix.equals("") )            Result += "&fileSuffix=" + mTable.FileSuffix;
        if ( !mTable.mMemDatabase.mApiInstance.equals("") ) Result += "&instance="   + mTable.mMemDatabase.mApiInstance;
        if ( !aAction.equals("") )                      Result += "&action="     + aAction;
        return Result;
    }


    /**
     * While mLocked is set, it returns false and sends nothing. Otherwise it takes the lock, which
     * each callback below releases: success through FromJsonDataString, failure and timeout
     * directly. True therefore means a request was started, not that data arrived.
     */
    public boolean LoadExecute() {
        boolean Result = true;

        if ( mTable.mLocked ) {
           Result    = false;
        }   else {
            mTable.mLocked = true;
            String  ApiRequest  = UrlComposer( "" );
            TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "LoadExecuteRequest:" + ApiRequest);
            new TcnTcpIpHttpClientThread(ApiRequest, "GET", "" ){
                @Override
                protected void OnRxSuccess(StatusLine aStatusLine, String aStringData ) {
                    super.OnRxSuccess( aStatusLine, aStringData );
                    TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "LoadExecuteLoaded:" + mTable.FileName + "" + mTable.FileSuffix );
                    // FromJsonDataString releases the lock even when this body cannot be parsed.
                    FromJsonDataString( aStringData );
                }
                @Override
                protected void OnRxFail( StatusLine aStatusLine, String aStringData ) {
                    super.OnRxFail( aStatusLine, aStringData );
                    // Releasing the lock without touching the rows keeps the old data and lets a
                    // later LoadExecute retry.
                    mTable.mLocked = false;
                }
                @Override
                protected void OnRxTimeOut() {
                    super.OnRxTimeOut();
                    mTable.mLocked = false;
                }
            };
        }
        return Result;
    }






    /**
     * aNewRecord must not be empty, because its first item's Value is sent as the record key.
     * aFieldName goes into the JSON as is, with no quotes added; the value and key are escaped.
     */
    protected void OnAfterSetFieldExecute( ArrayList<TcnMemDatabase.TcnMemRecordItem> aNewRecord, String aFieldName, String aFieldValue ) {
        TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "SetField " + aNewRecord.size() );
        TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "SetField " + aNewRecord.get(0).FieldName );
        TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "SetField " + aNewRecord.get(0).Value );
        TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "SetField " + aFieldName );
        TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "SetField " + aFieldValue );
        // With HTML escaping off, characters such as <, > and = are written literally rather than
        // as unicode escapes.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // Example: aFieldName "CarPlate" with its quotes, value AB1 and first item value K give
        // fields {"CarPlate":{}}, values [["AB1"]] and keys [["K"]], so one field of one record is
        // addressed through the first item's value.
        String ApiPayload = "{\"data\": {\"fields\": {" + aFieldName + ":{}},\"values\": [[" + gson.toJson(aFieldValue)
                + "]],\"keys\": [[" + gson.toJson(aNewRecord.get(0).Value) + "]],\"indexes\": []}}";
        TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "SetField " + ApiPayload );
        String ApiUrl    = UrlComposer( "update" );
        String ApiMethod = "POST";
        // This is a reference comparison: only the table's main driver sends the request now, and
        // any other driver appends URL, method and payload, one per line, to the sync buffer file
        // instead.
        if ( mTable.tcnMainTableDriver == this ) {
            new TcnTcpIpHttpClientThread( ApiUrl, ApiMethod, ApiPayload );
        }  else {
            mTable.mMemDatabase.WriteSyncroBufferFile( ApiUrl + "\n" + ApiMethod + "\n" + ApiPayload );
            TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "ApiRecordUrl "     + ApiUrl );
            TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "ApiRecordMethod "  + ApiMethod );
            TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "ApiRecordPayload " + ApiPayload );
        }
    }

    /**
     * Every field is sent, and every value is quoted as a JSON string. Example: A=1, B=x gives
     * fields {"A":{}, "B":{}} and values [["1","x"]], with keys left empty.
     */
    protected void OnAfterAddRecordExecute( ArrayList<TcnMemDatabase.TcnMemRecordItem> aNewRecord ) {
        String  FieldDef = "";
        String  FieldVal = "";
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        for ( TcnMemDatabase.TcnMemRecordItem aField : aNewRecord ) {
            // The separator goes before every field but the first. Gson writes even an empty name
            // as a pair of quotes, so FieldDef is never empty after one pass, and an empty record
            // gives fields {} and values [[]].
            if ( !FieldDef.equals("") ) { FieldDef += ", "; FieldVal += ","; }
            FieldDef += gson.toJson( aField.FieldName ) + ":{}";
            FieldVal += gson.toJson( aField.Value );
        }
        TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "AddRecord " + FieldDef );
        TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "AddRecord " + FieldVal );
        String ApiPayload = "{\"data\": {\"fields\": {" + FieldDef + "},\"values\": [[" + FieldVal
                + "]],\"keys\": [],\"indexes\": []}}";
        String ApiUrl    = UrlComposer( "append" );
        String ApiMethod = "POST";
        if ( mTable.tcnMainTableDriver == this ) {
            new TcnTcpIpHttpClientThread( ApiUrl, ApiMethod, ApiPayload );
        }  else {
            mTable.mMemDatabase.WriteSyncroBufferFile( ApiUrl + "\n" + ApiMethod + "\n" + ApiPayload );
            TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "ApiRecordUrl "     + ApiUrl );
            TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "ApiRecordMethod "  + ApiMethod );
            TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "ApiRecordPayload " + ApiPayload );
        }
    }


    /**
     * It must run while the row is still in mTable.Records, since the key is read from it. A row
     * at or past the end is ignored with no request; a negative row passes the check and get
     * throws.
     */
    protected void OnBeforeDelRecordExecute( int aRow ) {
        if ( aRow < mTable.Records.size() )  {
            TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "DelRecord " + aRow );
            // FieldDef and FieldVal only feed the log; the payload carries just the key, the first
            // item's value, with empty fields and values.
            String  FieldDef = "";
            String  FieldVal = "";
            for ( TcnMemDatabase.TcnMemRecordItem aField : mTable.Records.get(aRow) ) {
                FieldDef += "\"" + aField.FieldName + "\":{}, ";
                FieldVal += "\"" + aField.Value + "\",";
            }
            TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "DelRecord " + FieldDef );
            TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "DelRecord " + FieldVal );
            String ApiPayload = "{\"data\": {\"fields\": {},\"values\": [],\"keys\": [["
                    + new GsonBuilder().disableHtmlEscaping().create().toJson( mTable.Records.get(aRow).get(0).Value ) + "]]}}";
            String ApiUrl    = UrlComposer( "delete" );
            String ApiMethod = "POST";
            if ( mTable.tcnMainTableDriver == this ) {
                new TcnTcpIpHttpClientThread( ApiUrl, ApiMethod, ApiPayload );
            }  else {
                mTable.mMemDatabase.WriteSyncroBufferFile( ApiUrl + "\n" + ApiMethod + "\n" + ApiPayload );
                TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "ApiRecordUrl "     + ApiUrl );
                TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "ApiRecordMethod "  + ApiMethod );
                TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "ApiRecordPayload " + ApiPayload );
            }
        }
    }




    private class JsonTable {
        protected JsonTable() {
        }

        /**
         * Picks the text form by exact runtime class: Integer, String, Double and Boolean are
         * handled, and any other class gives an empty string. A null argument throws at getClass,
         * so both callers here turn null into an empty string first.
         */
        public String TcnTbaValueToStringValue( Object aValue )  {
            String Result = "";
            if        (aValue.getClass() == Integer.class ) {
                Result = String.valueOf( (Integer)  aValue );
            }  else if (aValue.getClass() == String.class )  {
                Result = String.valueOf( (String)   aValue );
            }  else if (aValue.getClass() == Double.class )  {
                // Whole doubles are written without the decimal part
                if ( Math.round( (Double)aValue ) == (Double)aValue ) {
                    // Example: 3.0 gives 3 and 2.5 gives 2.5; 1e20 is past the long range, so
                    // Math.round saturates, the test fails and it prints as 1.0E20.
                    Result = String.valueOf( (long)Math.round( (Double)  aValue ) );
                }  else {
                    Result = String.valueOf( (Double)  aValue  );
                }
            }  else if (aValue.getClass() == Boolean.class )  {
                Result = String.valueOf( (Boolean)   aValue );
            }
            return Result;
        }
        public ArrayList<String> TcnTbaValuesToStringValues( ArrayList aValues )  {
            ArrayList<String> Result = new ArrayList<String>();
            for ( Object lValue : aValues ) {
                // Null keeps its slot as an empty string, so positions still match the field
                // names.
                if ( lValue != null ) {
                    Result.add( TcnTbaValueToStringValue( lValue ) );
                } else {
                    Result.add("");
                }
            }
            return Result;
        }
    }

    /**
     * Gson target for the load response, which must nest everything under a records key, as in
     * {"records":{"fields":{"A":{}},"values":[[1]]}}. A key absent from the JSON can leave the
     * matching field null, which FromJsonDataString checks before use.
     */
    public class JsonDataTable {
        public JsonDataTableContent records = new JsonDataTableContent();
    }

    public class JsonDataTableContent {
        /**
         * Gson fills a Map-typed field with an insertion-ordered map, so the field names keep
         * their JSON order; FromJsonDataString pairs them with each row's values by position.
         */
        public Map<String, HashMap> fields    = new HashMap<String, HashMap>();
        public Map<String, HashMap> keys      = new HashMap<String, HashMap>();
        public ArrayList<ArrayList> values    = new ArrayList<ArrayList>();
        public ArrayList<ArrayList> keyValues = new ArrayList<ArrayList>();
        public Map<String, HashMap> errors    = new HashMap<String, HashMap>();
    }

    /**
     * Gson target for a posted table. The getters return empty lists rather than null when a part
     * is missing, and the two value getters read only the first row.
     */
    public class JsonPostTable extends JsonTable {
        public Map<String, HashMap> fields    = new HashMap<String, HashMap>();
        public Map<String, HashMap> keys      = new HashMap<String, HashMap>();
        public ArrayList<ArrayList> values    = new ArrayList<ArrayList>();
        public ArrayList<ArrayList> keyValues = new ArrayList<ArrayList>();
        public ArrayList            errors    = new          ArrayList();
        public JsonPostTable() {
            super();
        }
        public  ArrayList<String>   GetTabKeyNames(){
            ArrayList<String>   keyNames = new ArrayList<String>();
            if ( keys != null )   keyNames.addAll( keys.keySet() );
            return keyNames;
        }
        public  ArrayList<String> GetTabKeyValues() {
            if ( keyValues != null && keyValues.size()>=1 && keyValues.get(0) != null ) {
                return TcnTbaValuesToStringValues( (ArrayList) keyValues.get(0) );
            }  else {
                return new ArrayList<String>();
            }
        }
        public  ArrayList<String>   GetTabFieldNames(){
            if (  fields != null && fields.size()>=1 ) {
                return new ArrayList<String>(  fields.keySet() );
            }  else {
                return new ArrayList<String>();
            }
        }
        public  ArrayList<String> GetTabFieldValues() {
            if ( values != null && values.size()>=1 && values.get(0) != null ) {
                return TcnTbaValuesToStringValues( (ArrayList) values.get(0) );
            }  else {
                return new ArrayList<String>();
            }
        }
    }




    private class JsonGetTable extends JsonTable {
        public ArrayList recordsColNames = new ArrayList();
        public ArrayList records         = new ArrayList();
        public ArrayList headers         = new ArrayList();
        public ArrayList headersColNames = new ArrayList();
        private JsonGetTable() {
        }
    }



    /**
     * Each record becomes a plain list of its item values under the names from
     * mTable.FieldNames(), giving
     * {"data":{"recordsColNames":[...],"records":[[...]],"headers":[],"headersColNames":[]}}.
     * Values keep their runtime types, so Gson picks how each is written.
     */
    public String ToJsonString() {
        int Cont1 = 0;
        JsonGetTable jsonTable = new JsonGetTable();
        jsonTable.recordsColNames = mTable.FieldNames();
        for( ArrayList<TcnMemDatabase.TcnMemRecordItem> aRecord : mTable.Records) {
            ArrayList NewRecord = new ArrayList<Object>();
            for( TcnMemDatabase.TcnMemRecordItem lRecord : aRecord) {
                NewRecord.add( lRecord.Value );
            }
            jsonTable.records.add( NewRecord );
            Cont1++;
        }
        Gson gson = new GsonBuilder().create();
        String json = "{\"data\":" + gson.toJson(jsonTable) + "}";
        return json;
    }

    public JsonPostTable  FromJsonString( String aJsonString ) {
        // mTable.ClearRecords(false) runs before parsing, whatever the outcome, and no rows are
        // added back here; the parsed object is returned to the caller instead.
        mTable.ClearRecords( false );
        JsonPostTable jsonPostTable = new JsonPostTable();
        try {
            Gson gson = new GsonBuilder().create();
            jsonPostTable = gson.fromJson( aJsonString, JsonPostTable.class);
        } catch (JsonParseException e) {
            TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "FromJson" + e );
        }
        // After a JsonParseException this is still the empty table made above, but empty input
        // makes Gson return null, so the caller can get null.
        return jsonPostTable;
    }


    public void  FromJsonDataString( String aJsonString ) {
        ArrayList<String>    FieldNames = new ArrayList<String>();
        JsonDataTable jsonDataTable = new JsonDataTable();
        try {
            Gson gson = new GsonBuilder().create();
            jsonDataTable = gson.fromJson( aJsonString, JsonDataTable.class);
        } catch (JsonParseException e) {
            TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "FromJson" + e );
            jsonDataTable = null;
        }

        // Gson returns null for empty input, and a JsonParseException leaves null too, so both
        // land here and the table is kept. So does a records object without fields or values.
        if ( jsonDataTable == null || jsonDataTable.records == null || jsonDataTable.records.fields == null || jsonDataTable.records.values == null ) {
            TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "ERROR Table jsonDataTable.records structure not found" );
            mTable.mLocked = false;
        } else {
            // The old rows are cleared only once the body has the expected shape, so a bad
            // response leaves them in place.
            mTable.ClearRecords( true );
            // AddRecordTimestamp is saved and switched off while the loaded rows go in, then
            // restored after Save.
            boolean TempAddRecordTimestamp = mTable.AddRecordTimestamp;
            mTable.AddRecordTimestamp = false;
            for ( String key : jsonDataTable.records.fields.keySet() ) {
                TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "Json Fields" + key + " " + String.valueOf( jsonDataTable.records.fields.get(key) ) );
                FieldNames.add( key );
            }
            TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "AddInternalRecordSize1 " + mTable.Records.size() );
            for ( ArrayList Record : jsonDataTable.records.values ) {
                ArrayList<String> FieldValues = new ArrayList<String>();
                for ( Object Value : Record ) {
                    if ( Value != null  )  {
                        // Gson reads JSON numbers in a raw ArrayList as Double; a whole one is
                        // written without the decimal part, so 0 arrives as "0".
                        FieldValues.add( new JsonTable().TcnTbaValueToStringValue( Value ) );
                    } else {
                        FieldValues.add( "" );
                    }
                }
                // Example: with fields A, B and row [1.0, null], this call gets A, B and the
                // strings 1 and an empty one.
                mTable.AddSyncroRecord(FieldNames, FieldValues);
            }
            mTable.Save();
            mTable.AddRecordTimestamp = TempAddRecordTimestamp;
            mTable.Active = true;
            // The lock LoadExecute took is released here on success, or in the branch above on a
            // bad body.
            mTable.mLocked = false;
            if (!mTable.mSyncronized) mTable.OnAfterSyncronized();
            if ( mTable.GetRecordCount() == 0 ) {
                TcnDebugger.TcnDebuggerLog("TcnTableDriverBkd", "aaaaa " + aJsonString );
            }
        }
    }


}
