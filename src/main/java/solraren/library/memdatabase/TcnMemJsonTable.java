/*
 * Converts an in-memory table to and from JSON with Gson. ToJsonString reads the inherited field
 * names and Records rows and emits them as column names plus value rows, wrapped in a data object.
 * FromJsonString empties the table and parses incoming JSON into a JsonPostTable. That object's
 * getters turn its keys, fields and first value rows into string lists for the caller, and the
 * parsed data is not written back into the table.
 */
package solraren.library.memdatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TcnMemJsonTable extends TcnMemDatabase.TcnMemTable {


    public TcnMemJsonTable(String aFilePath, String aFileName)
    {
        super(null,aFilePath,aFileName,false);
        AddRecordTimestamp= false;
    }


    /**
     * Each row becomes a plain list of its items' values in item order, with no names attached;
     * the names travel once, in recordsColNames.
     */
    public String    ToJsonString()
    {
        int nRecords=0;
        JsonGetTable jsonTable = new JsonGetTable();

        jsonTable.recordsColNames= FieldNames();
        for(ArrayList<TcnMemDatabase.TcnMemRecordItem> vRow:Records ){
            ArrayList aRecordData = new ArrayList();

            for( TcnMemDatabase.TcnMemRecordItem gItem: vRow )
            {
                aRecordData.add(gItem.Value);
            }
            jsonTable.records.add(aRecordData);
            nRecords++;
        }

        Gson gson = new GsonBuilder().create();

        // Wraps the serialized table as the value of a single data member, so callers read the
        // table under that key.
        String aTextJsonData = "{\"data\":"+gson.toJson(jsonTable)+"}";
        return aTextJsonData;

    }

    public  JsonPostTable FromJsonString(String  aJsonString)
    {
        // Records are cleared before parsing, so the table is left empty afterwards even when
        // parsing fails.
        ClearRecords();
        JsonPostTable jsonPostTable = new JsonPostTable();

        try {

            Gson gson = new GsonBuilder().create();
            jsonPostTable = gson.fromJson(aJsonString,JsonPostTable.class);

        }
        catch (JsonParseException e) {
            // On malformed JSON the error is only printed and the empty JsonPostTable built above
            // is returned, so callers get empty lists rather than an exception.
            System.out.println("FromJson"+e);
        }
       return jsonPostTable;

    }

    private class JsonTable
    {
        public JsonTable()
        {

        }
        /**
         * A Double holding a whole number prints without a fraction: 3.0 gives "3", while 2.5
         * gives "2.5". Gson reads untyped JSON numbers as Double, so integer inputs arrive this
         * way. Any type other than Integer, String, Double or Boolean gives an empty string.
         */
        public String TcnTbaValueToStringValue(Object aValue)
        {
            return (aValue.getClass()==Integer.class ? String.valueOf(aValue):
                    (aValue.getClass()==String.class ? String.valueOf(aValue):
                            (aValue.getClass()==Double.class ? (Math.round((Double) aValue)==(Double) aValue) ? String.valueOf(Math.round((Double) aValue)):String.valueOf((Double) aValue) :
                                    (aValue.getClass()==Boolean.class ? String.valueOf(aValue):
                                            "")    )));
        }
        public  ArrayList<String> TcnTbaValuesToStringValues(ArrayList aValues)
        {
            ArrayList<String> aStringValues= new ArrayList<String>();

            for(Object object:aValues )
            {
                // Null entries map to empty strings, so the output keeps the input's length and
                // positions.
                if (object!=null)
                    aStringValues.add( TcnTbaValueToStringValue(object));
                else {
                    aStringValues.add("");
                }
            }

            return aStringValues;
        }
    }
    private class JsonGetTable extends JsonTable
    {
        public ArrayList recordsColNames;
        public ArrayList records;
        /**
         * ToJsonString never fills headers or headersColNames, so they serialize as empty arrays.
         */
        public ArrayList headers;
        public ArrayList headersColNames;
        // Constructor
        private JsonGetTable()
        {
            recordsColNames = new ArrayList();
            records = new ArrayList();
            headers = new ArrayList();
            headersColNames = new ArrayList();
        }

    }
    /**
     * Defaults from the constructor remain for members absent from the input JSON, but a JSON null
     * sets a member to null, hence the null guards in the getters.
     */
    public class JsonPostTable extends JsonTable
    {
        public Map<String,HashMap> fields;
        public Map<String,HashMap> keys;
        public ArrayList<ArrayList> values;
        public ArrayList<ArrayList> keyValues;
        public ArrayList errors;

        public JsonPostTable()
        {
            fields = new HashMap<String,HashMap>();
            keys = new HashMap<String,HashMap>();
            values = new ArrayList<ArrayList>();
            keyValues = new ArrayList<ArrayList>();
            errors = new ArrayList();
        }

        public  ArrayList<String> GetTabKeyNames()
        {
            ArrayList<String> aKeyNames= new ArrayList<String>();
            if (keys!=null )
                aKeyNames.addAll(keys.keySet());
            return aKeyNames;
        }
        public  ArrayList<String> GetTabKeyValues()
        {
           // Only the first key row is used; a missing, empty or null keyValues yields an empty
           // list.
           return (keyValues!=null && keyValues.size()>=1 && keyValues.get(0)!=null ? TcnTbaValuesToStringValues(keyValues.get(0)) : new ArrayList<String>());
        }
        public  ArrayList<String> GetTabFieldNames()
        {
            ArrayList<String> aFieldNameValues= new ArrayList<String>();
            // Only the map's keys are returned; the per-field maps are ignored here.
            return ((fields != null &&  fields.size()>=1) ? new ArrayList(fields.keySet()) : aFieldNameValues);
        }
        public  ArrayList<String> GetTabFieldValues()
        {
            // As with key values, only the first row of values is converted.
            return (values!=null && values.size()>=1 && values.get(0)!=null ? TcnTbaValuesToStringValues(values.get(0)) : new ArrayList<String>());
        }
     }

}
