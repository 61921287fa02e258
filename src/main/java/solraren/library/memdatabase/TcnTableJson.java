/*
 * Keeps a table in memory as a list of gson LinkedTreeMap records and exposes it through the
 * TcnTable API of reading, writing, finding, sorting, adding, deleting and patching. Each root
 * record holds "_id", a field map and "form". Most reads and writes go through a shared cursor:
 * SetRecordPointer sets mRecordIndex, mJsonRecordRootPointer and mJsonRecordDataPointer, and
 * overloads without an index read whatever record the cursor was last left on. Every change runs
 * an OnAfter* hook, which stamps mResourceChanged and forwards the record to the database's sync
 * driver if there is one. It then saves through mDatabase.FilesTableSave(this) if asked; mBusy is
 * set for that span and cleared here only when no save follows.
 */
package solraren.library.memdatabase;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import solraren.library.debugger.TcnDebugger;
import solraren.library.utility.TncJson;

public class TcnTableJson extends TcnTable {

    /**
     * JsonRecordAddData nests the caller's field map under this key, and PatchExecute reads field
     * maps through it. The cursor methods read the field map through mFormioDataKey instead, so
     * they see that same map only when the two keys are equal.
     */
    public static final String JSON_TABLE_DATA_ROOT = "data";
    public static final String JSON_TABLE_DATA_FORM = "form";
    /**
     * The record id key. JsonRecordAddData writes the same id both into the root record and into
     * its field map.
     */
    public static final String JSON_TABLE_DATA_RCID = "_id";

    /**
     * The table adds itself to the database's mMainTableList while it is being built, so each
     * construction registers one more entry. Building two tables for the same file therefore lists
     * both. Records start as an empty ArrayList.
     */
    public TcnTableJson(TcnDatabaseJson aDatabase,
                        String aFilePath,
                        String aFileName,
                        String aFormioDataKey,
                        String aFormioQueryPath,
                        TcnSyncroTableType aSyncroTableType) {

        this.mFileName = aFileName;
        this.mFilePath = aFilePath;
        this.mSyncroTableType = aSyncroTableType;

        this.mFormioQueryPath = aFormioQueryPath;
        this.mFormioDataKey   = aFormioDataKey;

        this.mDatabase     = aDatabase;
        this.mDatabase.mMainTableList.add(this);

        mJsonObject = new ArrayList<LinkedTreeMap>();
        TestActive();
    }

    /**
     * aFilePathAndName must hold the path at [0] and the name at [1]. An array shorter than two
     * throws ArrayIndexOutOfBoundsException before anything is registered.
     */
    public TcnTableJson(TcnDatabaseJson aDatabase,
                        String[] aFilePathAndName,
                        String aFormioDataKey,
                        String aFormioQueryPath,
                        TcnSyncroTableType aSyncroTableType) {
        this(aDatabase, aFilePathAndName[0],aFilePathAndName[1], aFormioDataKey, aFormioQueryPath, aSyncroTableType);
    }

    /**
     * Uses empty strings for both path and name.
     */
    public TcnTableJson(TcnDatabaseJson aDatabase,
                        String aFormioDataKey,
                        String aFormioQueryPath,
                        TcnSyncroTableType aSyncroTableType) {
        this(aDatabase,"","",aFormioDataKey, aFormioQueryPath, aSyncroTableType);
    }

     /*
     **
     ** basic table methods
     **
     */
     // record count
    @Override
     public int GetRecordCount() {
         // Reports 0 while TestActive fails, even if the list still holds records. The delete and
         // merge methods rely on this to reject every index while the table is inactive.
         if (!TestActive()) return 0;
         return(((ArrayList)mJsonObject).size());
     }
     // field count
     @Override
    public int GetFieldsCount(int aRecordIndex) {
        // Moves the cursor to aRecordIndex as a side effect. An index out of range, or a record
        // without a field map under mFormioDataKey, gives 0.
        if (!SetRecordPointer(aRecordIndex) || mJsonRecordDataPointer == null) return 0;
        return(mJsonRecordDataPointer.size());
    }

    @Override
    public int GetFieldsCount() {
        // Reads the cursor only, with no TestActive check, so it can report a record from before
        // the table went inactive.
        if (mJsonRecordDataPointer == null) return 0;
        return(mJsonRecordDataPointer.size());
    }

    @Override
    public void ClearRecords(boolean aDoSave) {
        // Clears the existing list in place rather than replacing it. TestActive runs only on the
        // saving path, just before the save.
        if (aDoSave) TestActive();
        if (mJsonObject != null) {
            ((ArrayList)mJsonObject).clear();
            if (aDoSave) FileSave();
        }
    }

    /**
     * On a bad index both pointers become null but mRecordIndex keeps its old value. Example: with
     * 3 records, index 3 fails and index 2 succeeds. Success does not promise a field map, because
     * the data pointer is null when the root lacks mFormioDataKey, so callers check it separately.
     */
    public boolean SetRecordPointer(int aRecordIndex) {
        if (mJsonObject == null
                 || !TestActive()
                 || (aRecordIndex < 0)
                 || ((ArrayList) mJsonObject).size() <= aRecordIndex) {
            mJsonRecordRootPointer = null;
            mJsonRecordDataPointer = null;
            return false;
        }
        mRecordIndex = aRecordIndex;
        // A list element that is not a LinkedTreeMap throws ClassCastException here. So does a
        // field map stored under a non-map value on the next line.
        mJsonRecordRootPointer = (LinkedTreeMap<String,Object>)((ArrayList)mJsonObject).get(mRecordIndex);
        mJsonRecordDataPointer = (LinkedTreeMap<String,Object>)mJsonRecordRootPointer.get(mFormioDataKey);
        return true;
    }

    /**
     * Uses the same bounds test as SetRecordPointer but leaves the cursor untouched, so
     * JsonRecordGetDataIndex and JsonRecordSetChanged can inspect records without moving it.
     */
    public LinkedTreeMap GetRecordRootPointer(int aRecordIndex) {

        if (mJsonObject == null
                || !TestActive()
                || (aRecordIndex < 0)
                || ((ArrayList) mJsonObject).size() <= aRecordIndex) { return null; }

        return (LinkedTreeMap) ((ArrayList) mJsonObject).get(aRecordIndex);
    }

    /**
     * Positions follow the data map's insertion order, which gson's LinkedTreeMap keeps. A record
     * without a data map gives "".
     */
    private String GetRecordFieldName(int aFieldIndex) {
        if (mJsonRecordDataPointer == null || mJsonRecordDataPointer.size() <= aFieldIndex) return "";
        List<String> valuesList = new ArrayList<String>(mJsonRecordDataPointer.keySet());
        return(valuesList.get(aFieldIndex));
    }

    /**
     * A nested map yields the literal "Object", and every other value goes through String.valueOf,
     * so a stored null yields "null". Example: for {a:5, b:{...}}, index 1 gives "Object". A
     * negative index passes the size test and makes the list get throw IndexOutOfBoundsException,
     * as it also does in GetRecordFieldName.
     */
    private String GetRecordFieldValue(int aFieldIndex) {
        if (mJsonRecordDataPointer == null || mJsonRecordDataPointer.size() <= aFieldIndex) return "";
        List<Object>  valuesList = new ArrayList<Object>(mJsonRecordDataPointer.values());
        if (valuesList.size() <= aFieldIndex) return("");
        if (valuesList.get(aFieldIndex) instanceof LinkedTreeMap) return("Object");
        return(String.valueOf(valuesList.get(aFieldIndex)));
    }

    // create new ID
    public String NewRecordId(String aPrefix) {
        // Builds current millis, "_", the prefix, "_", then a zero-padded random number from 0000
        // to 9999, e.g. "<millis>_000000_0042". Two calls in the same millisecond with the same
        // prefix give the same id whenever the random draws match.
        return String.valueOf(System.currentTimeMillis())+"_"+aPrefix+"_"+  String.format("%04d", new Random().nextInt(10000));
    }

    @Override
    public String GetFieldName(int aRecordIndex, int aFieldNo) {
            // Moves the cursor to aRecordIndex first. A failed move returns "" without touching
            // any field.
            if (!SetRecordPointer(aRecordIndex)) return "";
            return GetRecordFieldName(aFieldNo);
    }

    @Override
    public String GetFieldName(int aFieldNo) {
        // Reads the field name from the record the cursor was last left on.
        if (mJsonRecordDataPointer == null) return "";
        return GetRecordFieldName(aFieldNo);
    }

    @Override
    public String GetFieldValue(int aRecordIndex, int aFieldNo) {
        // Moves the cursor, so a later cursor-based read sees this record.
        if (!SetRecordPointer(aRecordIndex)) return "";
        return GetRecordFieldValue(aFieldNo);
    }

    @Override
    public String GetFieldValue(int aFieldNo) {
        // Reads the record the cursor was last left on.
        if (mJsonRecordDataPointer == null) return "";
        return GetRecordFieldValue(aFieldNo);
    }

    @Override
    public List<String> GetFieldNameList(boolean aSortFieldName) {
        // Without a current record the list is empty; names keep field order unless sorted into
        // natural String order.
        if (mJsonRecordDataPointer == null) return new ArrayList<String>();
        List<String> valuesList = new ArrayList<String>(mJsonRecordDataPointer.keySet());
        if (aSortFieldName) Collections.sort(valuesList);
        return valuesList;
    }

    @Override
    public String GetAsString(int aRecordIndex, String aFieldName, String aDefaultValue) {
        // aFieldName may be a dotted path into nested maps, as JsonRecordGetObjectValue resolves
        // it. The default is returned only when the value is absent or null.
        return JsonRecordGetStringValueDef(aRecordIndex,aDefaultValue, aFieldName);
    }

    @Override
    public int GetAsInteger(int aRecordIndex, String aFieldName, int aDefaultValue) {
        return JsonRecordGetIntegerValueDef(aRecordIndex,aDefaultValue, aFieldName);
    }

    @Override
    public boolean GetAsBoolean(int aRecordIndex, String aFieldName, boolean aDefaultValue) {
        return JsonRecordGetBooleanValueDef(aRecordIndex, aDefaultValue, aFieldName);
    }

    @Override
    public int GetAsIntegerTotal(String aFieldName, Object aJsonObject) {
            if (!TestActive()) return 0;
            if (!(aJsonObject instanceof ArrayList)) return 0;
            int intValue;
            int intTotal = 0;
            for (int recordIndex = 0; recordIndex < ((ArrayList)aJsonObject).size(); recordIndex++) {
                intValue = GetAsInteger(recordIndex,aFieldName, 0);
                intTotal = intTotal + intValue;
            }
            return(intTotal);
    }

    @Override
    public int GetAsIntegerTotal(String aFieldName) {
        if (!TestActive()) return 0;
        return(GetAsIntegerTotal(aFieldName, mJsonObject));
    }

    /**
     * The maximum starts at 0, so an empty table or all-negative values give 0. Example: values -3
     * and -1 return 0, not -1. Each record is read through GetAsInteger, which moves the cursor.
     */
    public int GetAsIntegerMax(String aFieldName, Object aJsonObject) {
        if (!TestActive()) return 0;
        if (!(aJsonObject instanceof ArrayList)) return 0;
        int intValue;
        int intMax = 0;
        for (int recordIndex = 0; recordIndex < ((ArrayList)aJsonObject).size(); recordIndex++) {
            intValue = GetAsInteger(recordIndex,aFieldName, 0);
            if (intValue > intMax){
                intMax =  intValue ;
            }
        }
        return(intMax);
    }

    @Override
    public int GetAsIntegerMax(String aFieldName) {
        // The TestActive check happens in the two-argument form.
        return(GetAsIntegerMax(aFieldName, mJsonObject));
    }

    @Override
    public String GetValuesPrefixSplitted(int aRecordIndex, String aPrefix) {
        TestActive();
        if (!SetRecordPointer(aRecordIndex) || mJsonRecordDataPointer == null) return "";
        String returnValue = "";
       
    	for (Map.Entry<String, Object> entry : ((LinkedTreeMap<String, Object>) mJsonRecordDataPointer).entrySet()) {
    		if (entry.getKey().toString().startsWith(aPrefix)) {
         	    returnValue =  returnValue + entry.getKey().toString().substring(aPrefix.length()) + "=" + entry.getValue() + ";";
    		}
    	}
    	return(returnValue);
    }

    @Override
    public Object GetAsObject(int aRecordIndex, String aFieldName) {
        // Returns the stored object itself rather than a string, so changing a returned map or
        // list changes the record without firing any hook or save.
        return JsonRecordGetObjectValue(aRecordIndex, aFieldName);
    }

    @Override
    public Object GetAsObject(String aFieldName) {
        // Uses mRecordIndex, so after a failed find (mRecordIndex -1) this returns null.
        return GetAsObject(mRecordIndex, aFieldName);
    }

    /*
     **
     ** set methods
     **
     */
    @Override
    public boolean SetAsString(int aRecordIndex, String aFieldName, String aValue, boolean aAppend, boolean aDoSave) {
        // Only this setter passes aDoSave on. The other SetAs* methods go through
        // JsonRecordSetValue, which saves whenever TcnJsonSetValue reports a value. It returns
        // true once the cursor moves, even if TcnJsonSetValue returns null and no hook fires.
        if (!SetRecordPointer(aRecordIndex)) return false;
        if (TncJson.TcnJsonSetValue(mJsonRecordDataPointer, aValue, aFieldName) != null) JsonRecordSetChanged(aRecordIndex, aDoSave);
        return true;
    }

    @Override
    public boolean SetAsInteger(int aRecordIndex, String aFieldName, int aValue, boolean aAppend, boolean aDoSave) {
        // Returns false when the index is out of range or the record has no field map, because
        // JsonRecordSetValue returns the data pointer or null.
        return JsonRecordSetValue(aRecordIndex, aValue, aFieldName) != null;
    }

    @Override
    public boolean SetAsBoolean(int aRecordIndex, String aFieldName, boolean aValue, boolean aAppend, boolean aDoSave) {
        // Boxing the value selects the Boolean overload of JsonRecordSetValue.
        return JsonRecordSetValue(aRecordIndex, Boolean.valueOf(aValue), aFieldName) != null;
    }

    @Override
    public boolean SetAsLong(int aRecordIndex, String aFieldName, long aValue, boolean aAppend, boolean aDoSave) {
        // Selects the long overload of JsonRecordSetValue.
        return JsonRecordSetValue(aRecordIndex, aValue, aFieldName) != null;
    }

    @Override
    public boolean SetAsObject(int aRecordIndex, String aFieldName, LinkedTreeMap aValue, boolean aAppend, boolean aDoSave) {
        // Stores the map under aFieldName through the LinkedTreeMap overload of
        // JsonRecordSetValue.
        return JsonRecordSetValue(aRecordIndex, aValue, aFieldName) != null;
    }

    @Override
    public boolean SetAsArray(int aRecordIndex, String aFieldName, ArrayList aValue, boolean aAppend, boolean aDoSave) {
        // Stores the list through the ArrayList overload of JsonRecordSetValue.
        return JsonRecordSetValue(aRecordIndex, aValue, aFieldName) != null;
    }

    // set a value without notifying; the change is committed by ApplyChange
    @Override
    public boolean SetChange(int aRecordIndex, String aFieldName, Object aValue) {
        if (!SetRecordPointer(aRecordIndex)) return false;
        // Values are compared by toString, so 1 and "1" count as equal and nothing is marked. A
        // null aValue throws NullPointerException whenever the old value exists. The flag is
        // shared across records, not kept for each one.
        Object oldValue = JsonRecordGetObjectValue(aRecordIndex, aFieldName);
        if (oldValue == null || !oldValue.toString().equals(aValue.toString())) {
            mJsonRecordChanged = true;
            TncJson.TcnJsonSetValue(mJsonRecordDataPointer, aValue, aFieldName);
        }
        return(true);
    }

    @Override
    public boolean ApplyChange(boolean aDoSave) {
        // The flag is cleared before notifying and the notice goes to mRecordIndex only. SetChange
        // calls on several records followed by one ApplyChange therefore fire a single hook, for
        // the last record touched.
        if (!mJsonRecordChanged) return true;
        mJsonRecordChanged = false;
        return(JsonRecordSetChanged(mRecordIndex, aDoSave));
    }

    /*
     **
     ** find methods
     **
     */
    @Override
    public int FindRecNo(String aKeyName, String aKeyValue) {
        // Checks the current record first, then scans from 0, skipping records without a field
        // map. The cursor is left on the match, or on the last record scanned when nothing matches
        // (-1).
        return JsonRecordLocateDataIndex(aKeyName, aKeyValue);
    }

    @Override
    public int GetRecNo(String aKeyName, String aKeyValue) {
        // Scans without moving the cursor, but stops with -1 at the first record that lacks a
        // field map, even if a later record would match.
        return JsonRecordGetDataIndex(aKeyName, aKeyValue);
    }

    @Override
    public String FindGetAsString(String aKey, String aField, String aKeyValue, String aDefaultValue) {
        // A miss stores -1 in mRecordIndex, so later calls that use mRecordIndex fail until the
        // cursor is moved again.
        mRecordIndex = FindRecNo(aKey, aKeyValue);
        if (mRecordIndex < 0) return aDefaultValue;
        return GetAsString(mRecordIndex, aField, aDefaultValue);
    }

    @Override
    public int FindGetAsInteger(String aKey, String aField, String aKeyValue, int aDefaultValue) {
        mRecordIndex = FindRecNo(aKey, aKeyValue);
        if (mRecordIndex < 0) return aDefaultValue;
        return GetAsInteger(mRecordIndex, aField, aDefaultValue);
    }

    @Override
    public boolean FindGetAsBoolean(String aKey, String aField, String aKeyValue, boolean aDefaultValue) {
        mRecordIndex = FindRecNo(aKey, aKeyValue);
        if (mRecordIndex < 0) return aDefaultValue;
        return GetAsBoolean(mRecordIndex, aField, aDefaultValue);
    }

    @Override
    public boolean FindSetAsString(String aKey, String aField, String aKeyValue, String aValue, boolean aAppend, boolean aDoSave) {
        // The argument order differs from the call: aKey, aKeyValue and aValue go in, then aField
        // as the path. A match saves whenever a value is set, whatever aDoSave says. A miss leaves
        // mRecordIndex at -1 and returns false.
        return JsonRecordSetValue(aKey, aKeyValue, aValue, aField) != null;
    }

    /*
     **
     ** sort methods; fill mSortIndex with record indexes in ascending order
     **
     */
    @Override
    public boolean DoSortStringIndex(String aFieldName) {
        // An insertion sort with n² field lookups. Each record goes in before the first strictly
        // greater entry, so equal values keep record order. Example: values b, a, b give [1, 0,
        // 2]. Every lookup moves the cursor.
        TestActive();
        mSortIndex.clear();
        for (int recordIndex = 0; recordIndex < ((ArrayList)mJsonObject).size(); recordIndex++) {
            String value = JsonRecordGetStringValue(recordIndex, aFieldName);
            boolean inserted = false;
            for (int sortIndex = 0; sortIndex < mSortIndex.size(); sortIndex++) {
                if (value.compareTo(JsonRecordGetStringValue(mSortIndex.get(sortIndex), aFieldName)) < 0) {
                    mSortIndex.add(sortIndex, recordIndex);
                    inserted = true;
                    break;
                }
            }
            if (!inserted) mSortIndex.add(recordIndex);
        }
        return(true);
    }

    @Override
    public boolean DoSortNumberIndex(String aFieldName) {
        TestActive();
        mSortIndex.clear();
        for (int recordIndex = 0; recordIndex < ((ArrayList)mJsonObject).size(); recordIndex++) {
            double value = JsonRecordGetDoubleValue(recordIndex, aFieldName);
            boolean inserted = false;
            for (int sortIndex = 0; sortIndex < mSortIndex.size(); sortIndex++) {
                // Writing !(value >= other) instead of value < other places a NaN value at the
                // front. Any value also goes in before the first NaN it meets, because every
                // comparison with NaN is false.
                if (!(value >= JsonRecordGetDoubleValue(mSortIndex.get(sortIndex), aFieldName))) {
                    mSortIndex.add(sortIndex, recordIndex);
                    inserted = true;
                    break;
                }
            }
            if (!inserted) mSortIndex.add(recordIndex);
        }
        return(true);
    }

    // check that the master field value exists in the joined table
    private boolean TestJoin() {
        // All three join settings must be set. A master value of "" never joins.
        if (mJoinTable == null) return false;
        if (mJoinMasterField.equals("")) return false;
        if (mJoinSlaveField.equals("")) return false;
        String masterValue = GetAsString(mJoinMasterField);
        if (masterValue.equals("")) return false;
        // The joined table's current record is tried before searching it, and that search moves
        // the joined table's cursor.
        if (mJoinTable.GetAsString(mJoinSlaveField).equals(masterValue)) return true;
        return(mJoinTable.FindRecNo(mJoinSlaveField, masterValue) >= 0);
    }

    /*
     **
     ** add methods
     **
     */
    @Override
    public void AddRecord(ArrayList<String> aFieldNames, ArrayList<String> aFieldValues, boolean aDoSave, boolean aDeletedRecord, boolean aDoRefresh) {
        AddRecord(aFieldNames, aFieldValues, aDoSave);
    }

    @Override
    public void AddRecord(ArrayList<String> aFieldNames, ArrayList<String> aFieldValues, boolean aDoSave) {
        // Names and values pair by position, and the longer list's extra entries are dropped. A
        // repeated name keeps its first position with the last value. Example: names [a,b,a] and
        // values [1,2,3] give {a:3, b:2}.
        LinkedTreeMap<String,Object> itemData = new LinkedTreeMap();
        for (int index = 0; index < Math.min(aFieldNames.size(),aFieldValues.size()) ; index++) {
            itemData.put(aFieldNames.get(index),aFieldValues.get(index));
        }
        JsonRecordAddData(itemData,aDoSave);
    }

    @Override
    public void AddRecord(String[] aFieldNames, String[] aFieldValues, boolean aDoSave, boolean aDeletedRecord, boolean aDoRefresh) {
        AddRecord(aFieldNames, aFieldValues, aDoSave);
    }

    @Override
    public void AddRecord(String[] aFieldNames, String[] aFieldValues, boolean aDoSave) {
        // Arrays pair the same way as the list form.
        List<String> list1 = Arrays.asList(aFieldNames);
        List<String> list2 = Arrays.asList(aFieldValues);
        LinkedTreeMap<String,Object> aNewData = new LinkedTreeMap() ;
        for (int i = 0; i < Math.min(list1.size(),list2.size()) ; i++) {
            aNewData.put(list1.get(i),list2.get(i));
        }
        JsonRecordAddData(aNewData,aDoSave);
    }

    @Override
    public void AddRecord(Map<String, String> aFieldValues, boolean aDoSave, boolean aDeletedRecord, boolean aDoRefresh) {
    	
        // Field order follows the iteration order of aFieldValues, so a HashMap gives an
        // unspecified order.
        ArrayList<String> aFieldNames = new ArrayList<String>();
        ArrayList<String> aValues = new ArrayList<String>();
        for (Map.Entry<String,String> entry : aFieldValues.entrySet()) {
            aFieldNames.add(entry.getKey());
            aValues.add(entry.getValue());
        }

        AddRecord(aFieldNames, aValues, aDoSave, aDeletedRecord, aDoRefresh);
    }

    @Override
    public void AddRecordObject(LinkedTreeMap aNewData, boolean aDoSave, boolean aDeletedRecord, boolean aDoRefresh) {
        // The caller's map itself becomes the record's field map and gains an "_id" entry. Later
        // edits to it by the caller change the stored record.
        JsonRecordAddData(aNewData,aDoSave);
    }

    /*
     **
     ** edit methods
     */
    // merge new data into a record
    @Override
    public boolean SetRecordData(int aRecordIndex, LinkedTreeMap aNewData, boolean aDoSave, boolean aClearData) {

        // Merges: keys in aNewData overwrite, and other fields stay unless aClearData clears them
        // first. The record pointer does not
        // move, and the set event and save follow even if no value differs. GetRecordCount is 0
        // while inactive, so every index fails then.
        if (aRecordIndex >= GetRecordCount()) return false;
        // Only the upper bound is checked, so a negative index throws IndexOutOfBoundsException
        // from the list get. putAll copies references, so nested maps and lists in aNewData are
        // shared with the record.
        LinkedTreeMap<String,Object> aLinkedTreeMapRoot = (LinkedTreeMap<String,Object>)((ArrayList)mJsonObject).get(aRecordIndex);
        if (aLinkedTreeMapRoot == null) return false;

        LinkedTreeMap<String,Object> aLinkedTreeMapData = (LinkedTreeMap<String,Object>)aLinkedTreeMapRoot.get(mFormioDataKey);
        if (aLinkedTreeMapData == null) return false;

        if (aClearData) aLinkedTreeMapData.clear();
        aLinkedTreeMapData.putAll(aNewData);
        JsonRecordSetChanged(aRecordIndex,aDoSave);
        return(true);
    }

    // delete a record
    @Override
    public boolean DelRecord(int aRecordIndex, boolean aDoSave, boolean aDeleteLocalOnly) {
        // As in SetRecordData, a negative index is not caught and the list get throws.
        if (aRecordIndex >= GetRecordCount()) return false;
        LinkedTreeMap<String,Object> aLinkedTreeMapRoot = (LinkedTreeMap<String,Object>)((ArrayList)mJsonObject).get(aRecordIndex);
        if (aLinkedTreeMapRoot == null) return false;
        return(DelRecord(aLinkedTreeMapRoot,aDoSave,aDeleteLocalOnly));
    }

    @Override
    public boolean DelRecord(LinkedTreeMap aLinkedTreeMapRoot, boolean aDoSave, boolean aDeleteLocalOnly) {
        mBusy = true;
        if (TestActive()) ((ArrayList)mJsonObject).remove(aLinkedTreeMapRoot);
        OnAfterDelRecord(aLinkedTreeMapRoot);
        if (aDoSave) mDatabase.FilesTableSave(this);
        else mBusy = false;
        return(true);
    }

    // delete actual record
    @Override
    public boolean DelRecord(boolean aDoSave, boolean aDeleteLocalOnly) {
        // Deletes the record at the cursor. After a failed SetRecordPointer the root pointer is
        // null, so nothing matching is removed but the hook still runs with null.
        return(DelRecord(mJsonRecordRootPointer,aDoSave,aDeleteLocalOnly));
    }

    /*
   **
   ** patch methods; have "where" condition and set/update value an array
   **
   */
    private void PatchExecute() {

        if (mJsonObject == null) return;

        ArrayList recordIdxMatch = new ArrayList();

        for (int recordIndexLoop = 0; recordIndexLoop < ((ArrayList)mJsonObject).size() ; recordIndexLoop++) {
            LinkedTreeMap<String,Object> aLinkedTreeMapData = (LinkedTreeMap<String,Object>)((ArrayList)mJsonObject).get(recordIndexLoop);
            // Records without a "data" map are skipped. A non-map value there throws
            // ClassCastException.
            aLinkedTreeMapData = (LinkedTreeMap<String,Object>)aLinkedTreeMapData.get(JSON_TABLE_DATA_ROOT);

            if (aLinkedTreeMapData != null) {
                int keysFound = 0;
                for (int keyFieldIndexLoop = 0; keyFieldIndexLoop < PatchArrayKeys.size(); keyFieldIndexLoop++) {
                    // Only the first key of each entry is read, and an empty entry map throws
                    // IndexOutOfBoundsException from toArray()[0].
                    String keyName  = (String)PatchArrayKeys.get(keyFieldIndexLoop).keySet().toArray()[0];
                    Object keyValue = PatchArrayKeys.get(keyFieldIndexLoop).get(keyName);

                    Object fieldValue;

                    // With a list value, every element equal (by toString) to the field adds a
                    // hit. Example: keys [{status:[a,b]}, {type:x}] against status b and type x
                    // give 2 hits, which equals the 2 entries, so the record matches.
                    if (keyValue instanceof ArrayList) {
                        for (int keyMatchLoop = 0; keyMatchLoop < ((ArrayList)keyValue).size(); keyMatchLoop++) {
                            fieldValue = ((ArrayList)keyValue).get(keyMatchLoop);
                            if (fieldValue != null && aLinkedTreeMapData.get(keyName) != null) {
                                String value1 = aLinkedTreeMapData.get(keyName).toString();
                                String value2 = fieldValue.toString();
                                if (value1.equals(value2)) {
                                     keysFound=keysFound+1;
                                }
                            }
                        }
                    } else {
                        if (aLinkedTreeMapData.get(keyName) != null) {
                            String value1 = aLinkedTreeMapData.get(keyName).toString();
                            String value2 = keyValue.toString();
                            if (value1.equals(value2)) {
                                keysFound=keysFound+1;
                            }
                        }
                    }
                }

                // An empty PatchArrayKeys makes 0 equal 0, so every record with a "data" map
                // matches.
                if (keysFound == PatchArrayKeys.size()) {
                    recordIdxMatch.add(recordIndexLoop);
                }
            }
        }

        if (recordIdxMatch.size()==0) return;

        // Adds Integer and Double pairs. Integer plus Double widens to Double, and Integer plus
        // Integer wraps on overflow. Example: field 2.0 with increment 1 stores 3.0. A missing
        // field takes the increment as its starting value, and any other type pair, such as Long
        // or String, is left unchanged through continue.
        if (PatchArrayIncrement.size() > 0) {
            for (int recordIdxMatchLoop = 0; recordIdxMatchLoop < recordIdxMatch.size(); recordIdxMatchLoop++) {
                LinkedTreeMap<String,Object> aLinkedTreeMapData = (LinkedTreeMap<String,Object>)((ArrayList)mJsonObject).get((int)recordIdxMatch.get(recordIdxMatchLoop));
                aLinkedTreeMapData = (LinkedTreeMap<String,Object>)aLinkedTreeMapData.get(JSON_TABLE_DATA_ROOT);
                for (int keyFieldIndexLoop = 0; keyFieldIndexLoop < PatchArrayIncrement.size(); keyFieldIndexLoop++) {
                    String keyName  = (String)PatchArrayIncrement.get(keyFieldIndexLoop).keySet().toArray()[0];
                    Object keyValue = PatchArrayIncrement.get(keyFieldIndexLoop).get(keyName);

                    if (keyValue != null) {
                        Object fieldValue = aLinkedTreeMapData.get(keyName);
                        if (fieldValue != null) {
                            if (keyValue instanceof Double && fieldValue instanceof Double) {
                                keyValue = (Double) fieldValue + (Double) keyValue;
                            } else if (fieldValue instanceof Double && keyValue instanceof Integer) {
                                keyValue = (Double) fieldValue + (Integer) keyValue;
                            } else if (fieldValue instanceof Integer && keyValue instanceof Double) {
                                keyValue = (Integer) fieldValue + (Double) keyValue;
                            } else if (fieldValue instanceof Integer && keyValue instanceof Integer) {
                                keyValue = (Integer) fieldValue + (Integer) keyValue;
                            } else {
                                continue;
                            }
                        }
                        aLinkedTreeMapData.put(keyName, keyValue);
                    }
                }
            }
        }

        // Overwrites or creates each named field, and a null patch value stores null.
        if (PatchArrayChange.size() > 0) {
            for (int recordIdxMatchLoop = 0; recordIdxMatchLoop < recordIdxMatch.size(); recordIdxMatchLoop++) {
                LinkedTreeMap<String,Object> aLinkedTreeMapData = (LinkedTreeMap<String,Object>)((ArrayList)mJsonObject).get((int)recordIdxMatch.get(recordIdxMatchLoop));
                aLinkedTreeMapData = (LinkedTreeMap<String,Object>)aLinkedTreeMapData.get(JSON_TABLE_DATA_ROOT);
                for (int keyFieldIndexLoop = 0; keyFieldIndexLoop < PatchArrayChange.size(); keyFieldIndexLoop++) {
                    String keyName  = (String)PatchArrayChange.get(keyFieldIndexLoop).keySet().toArray()[0];
                    Object keyValue = PatchArrayChange.get(keyFieldIndexLoop).get(keyName);
                    aLinkedTreeMapData.put(keyName,keyValue);
                }
            }
        }

    	// A list patch value is appended to an existing list field in place, or stored as the
    	// field when the field is absent. Then the patch's own list object is stored, so several
    	// matched records can share it. A non-list on either side leaves the field untouched.
    	if (PatchArrayAdd.size() > 0) {
            for (int recordIdxMatchLoop = 0; recordIdxMatchLoop < recordIdxMatch.size(); recordIdxMatchLoop++) {
                LinkedTreeMap<String,Object> aLinkedTreeMapData = (LinkedTreeMap<String,Object>)((ArrayList)mJsonObject).get((int)recordIdxMatch.get(recordIdxMatchLoop));
                aLinkedTreeMapData = (LinkedTreeMap<String,Object>)aLinkedTreeMapData.get(JSON_TABLE_DATA_ROOT);
                for (int keyFieldIndexLoop = 0; keyFieldIndexLoop < PatchArrayAdd.size(); keyFieldIndexLoop++) {
                    String keyName  = (String)PatchArrayAdd.get(keyFieldIndexLoop).keySet().toArray()[0];
                    Object keyValue = PatchArrayAdd.get(keyFieldIndexLoop).get(keyName);
                    Object fieldValue = aLinkedTreeMapData.get(keyName);
                    if (keyValue instanceof ArrayList ) {
                        if (fieldValue == null || fieldValue instanceof ArrayList) {
                            if (fieldValue == null) {
                                aLinkedTreeMapData.put(keyName, keyValue);
                            } else {
                                ((ArrayList) fieldValue).addAll((ArrayList) keyValue);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean PatchApply(boolean aDoSave, boolean aDeleteLocalOnly) {

        // A tjttPatch table skips the local patch, but the hook and the optional save still run
        // and the result is always true.
        mBusy = true;

        if (mSyncroTableType != TcnSyncroTableType.tjttPatch) {
            PatchExecute();
        }

        OnAfterPatchRecord();
        if (aDoSave) mDatabase.FilesTableSave(this);
        else mBusy = false;
        return(true);
    }

    /*
     **
     ** table update events
     **
     */
    private void OnAfterSetRecord(LinkedTreeMap aLinkedTreeMapRoot) {
        // toMillis on MILLISECONDS returns its input, so this is the current epoch millis. The
        // four OnAfter* hooks differ only in the log label and the sync driver call.
        mResourceChanged = (TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis()));
        TcnDebugger.TcnDebuggerLogStack("OnAfterSetRecord","",DEBUG_TO_FILE);
        if (mDatabase.GetSyncDriver() != null) mDatabase.GetSyncDriver().DoAfterSetRecord(this,aLinkedTreeMapRoot);
    }

    private void OnAfterAddRecord(LinkedTreeMap aLinkedTreeMapRoot) {
        mResourceChanged = (TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis()));
        TcnDebugger.TcnDebuggerLogStack("OnAfterAddRecord","",DEBUG_TO_FILE);
        if (mDatabase.GetSyncDriver() != null) mDatabase.GetSyncDriver().DoAfterAddRecord(this,aLinkedTreeMapRoot);
    }

    private void OnAfterDelRecord(LinkedTreeMap aLinkedTreeMapRoot) {
        mResourceChanged = (TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis()));
        TcnDebugger.TcnDebuggerLogStack("OnAfterDerlRecord","",DEBUG_TO_FILE);
        if (mDatabase.GetSyncDriver() != null) mDatabase.GetSyncDriver().DoAfterDelRecord(this,aLinkedTreeMapRoot);
    }

    private void OnAfterPatchRecord() {
        mResourceChanged = (TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis()));
        TcnDebugger.TcnDebuggerLogStack("OnAfterPatchRecord","",DEBUG_TO_FILE);
        if (mDatabase.GetSyncDriver() != null) mDatabase.GetSyncDriver().DoAfterPatchRecord(this);
    }

    /*
     **
     ** table sync events
     **
     */
    // Do preset
    @Override
    public void DoPreset() {

        // Logs the query path together with the file suffix.
        TcnDebugger.TcnDebuggerLogStack("TcnTableDoPreset",mFormioQueryPath +" "+ FileGetSuffix(),false);

        // File-backed table types load from file only while inactive, so a table that is already
        // active keeps its in-memory records.
        if ((mSyncroTableType == TcnSyncroTableType.tjttFile || mSyncroTableType == TcnSyncroTableType.tjttFileSyncro ) && !mActive ) {
            FileLoad();
        }
        if (mDatabase.GetSyncDriver() != null) {
            // mResourceChanged is reset to 0 before every sync started here, whatever the table
            // type.
            mResourceChanged = 0L;
            mDatabase.GetSyncDriver().DoSyncTable(this);
        }
    }
    // Do refresh
    @Override
    public void DoRefresh() {

        TcnDebugger.TcnDebuggerLogStack("TcnTableDoRefresh",mFormioQueryPath +" "+ FileGetSuffix(),false);

        // Unlike DoPreset, this never loads from file and syncs only tjttSyncro and tjttFileSyncro
        // tables.
        if ((mSyncroTableType == TcnSyncroTableType.tjttSyncro || mSyncroTableType == TcnSyncroTableType.tjttFileSyncro )
                && mDatabase.GetSyncDriver() != null) {
            mDatabase.GetSyncDriver().DoSyncTable(this);
        }
    }

    /*
    **
    **
    ** Json Record methods
    **
    **
     */

    private Integer JsonRecordLocateRootIndex(String aKeyName,String aKeyValue) {

        Integer recordIndex = -1;

        if (!TestActive()) return recordIndex;
        for (int recordIndexLoop = 0; recordIndexLoop < ((ArrayList)mJsonObject).size() ; recordIndexLoop++) {
            if (!SetRecordPointer(recordIndexLoop)) return recordIndex;
            if (TncJson.TcnJsonGetStringValue(mJsonRecordRootPointer.get(aKeyName)).equals(aKeyValue)) {
                mRecordIndex = recordIndexLoop;
                return recordIndexLoop;
            }
        }
        return recordIndex;
    }

    private Integer JsonRecordLocateDataIndex(String aKeyName,String aKeyValue) {

        Integer recordIndex = -1;

        if (!TestActive()) return recordIndex;

        // Checking the current record first means that, when several records match, the cursor's
        // record wins. Example: records 0 and 2 both hold id x and the cursor is on 2, so the
        // result is 2, not 0.
        if (mJsonRecordDataPointer != null && mRecordIndex >= 0 && mRecordIndex < ((ArrayList)mJsonObject).size()) {
            if (TncJson.TcnJsonGetStringValue(mJsonRecordDataPointer.get(aKeyName)).equals(aKeyValue)) {
                return mRecordIndex;
            }
        }

        // SetRecordPointer also sets mRecordIndex, so on a miss both mRecordIndex and the pointers
        // end on the last record.
        for (int recordIndexLoop = 0; recordIndexLoop < ((ArrayList)mJsonObject).size() ; recordIndexLoop++) {
            if (!SetRecordPointer(recordIndexLoop)) return recordIndex;
            if (mJsonRecordDataPointer == null) continue;
            if (TncJson.TcnJsonGetStringValue(mJsonRecordDataPointer.get(aKeyName)).equals(aKeyValue)) {
                mRecordIndex = recordIndexLoop;
                return recordIndexLoop;
            }
        }

        return recordIndex;
    }

    private Integer JsonRecordGetDataIndex(String aKeyName,String aKeyValue) {

        Integer recordIndex = -1;

        if (!TestActive()) return recordIndex;

        for (int recordIndexLoop = 0; recordIndexLoop < ((ArrayList)mJsonObject).size() ; recordIndexLoop++) {
            // Reads records through local pointers so the shared cursor stays where it was.
            LinkedTreeMap<String,Object> mJsonRecordRootPointerLocal = GetRecordRootPointer(recordIndexLoop);
            if (mJsonRecordRootPointerLocal == null) return recordIndex;
            LinkedTreeMap<String,Object> mJsonRecordDataPointerLocal = (LinkedTreeMap<String,Object>)mJsonRecordRootPointerLocal.get(mFormioDataKey);
            if (mJsonRecordDataPointerLocal == null) return recordIndex;
            if (TncJson.TcnJsonGetStringValue(mJsonRecordDataPointerLocal.get(aKeyName)).equals(aKeyValue)) {
                return recordIndexLoop;
            }
        }

        return recordIndex;
    }

    /**
     * Resolves path parts from TncJson.TcnJsonGetPathParts. An intermediate segment that is not a
     * map is passed over, so the lookup continues in the current map. No parts at all return the
     * whole field map.
     */
    private Object JsonRecordGetObjectValueOld(int aRecordIndex,String... aPathSrc) {

        String[] aPath = TncJson.TcnJsonGetPathParts(aPathSrc);
        if (!SetRecordPointer(aRecordIndex)) return null;
        LinkedTreeMap<String, Object> aValuePointer = mJsonRecordDataPointer;

        if (aPathSrc.length == 0) return aValuePointer;
        if (aValuePointer == null) return(null);
        for (int listIndex = 0; listIndex < aPath.length - 1; listIndex++) {
            if (aValuePointer.get(aPath[listIndex]) == null) return null;
            if (aValuePointer.get(aPath[listIndex]) instanceof LinkedTreeMap) {
                aValuePointer = (LinkedTreeMap<String, Object>)aValuePointer.get(aPath[listIndex]);
            }
        }

        return (aValuePointer.get(aPath[aPath.length - 1]));
    }


    private Object JsonRecordGetObjectValue(int aRecordIndex,String aPath) {

        TestActive();
        // Splits the path on dots, for example "addr.city" over {addr:{city:X}} gives X. "."
        // splits to nothing and returns the whole field map. A missing segment returns null, and a
        // non-map value in the middle throws ClassCastException.
        String[] aPathSrc = aPath.split("\\.");

        if (!SetRecordPointer(aRecordIndex)) return null;
        LinkedTreeMap<String, Object> aValuePointer = mJsonRecordDataPointer;

        if (aPathSrc.length == 0) return aValuePointer;
        if (aValuePointer == null) return(null);

        for (int listIndex = 0; listIndex < aPathSrc.length ; listIndex++) {
            if (aValuePointer.get(aPathSrc[listIndex]) != null && listIndex+1 < aPathSrc.length) {
                aValuePointer = (LinkedTreeMap<String, Object>)aValuePointer.get(aPathSrc[listIndex]);
            } else {
                return (aValuePointer.get(aPathSrc[listIndex]));
            }
        }

        return null;
    }

    private Object JsonRecordGetObjectValue(String aKeyName,String aKeyValue,String aPath) {

        // Moves the cursor to the found record before reading it.
        Integer recordIndex = JsonRecordLocateDataIndex(aKeyName,aKeyValue);
        if (recordIndex < 0) return null;

        return(JsonRecordGetObjectValue(recordIndex,aPath));
    }

    private String JsonRecordGetStringValue(int aRecordIndex,String aPath) {
        // Moves the cursor, and leaves the conversion of null or non-string values to TncJson.
        return TncJson.TcnJsonGetStringValue(JsonRecordGetObjectValue(aRecordIndex,aPath));
    }

    private double JsonRecordGetDoubleValue(int aRecordIndex,String aPath) {
        return TncJson.TcnJsonGetDoubleValue(JsonRecordGetObjectValue(aRecordIndex,aPath));
    }

    /**
     * The lookup runs twice, each time moving the cursor to the same record. Only a null result
     * gives the default, so a stored "" comes back as "".
     */
    private String JsonRecordGetStringValueDef(int aRecordIndex,String aDefValue,String aPath) {
        TestActive();
        if (JsonRecordGetObjectValue(aRecordIndex,aPath) == null) return aDefValue;
        return TncJson.TcnJsonGetStringValue(JsonRecordGetObjectValue(aRecordIndex,aPath));
    }

    /**
     * Falls back to the default only when the value is absent or null. Converting a present value
     * to int is left to TncJson.
     */
    private int JsonRecordGetIntegerValueDef(int aRecordIndex,int aDefValue,String aPath) {
        TestActive();
        if (JsonRecordGetObjectValue(aRecordIndex,aPath) == null) return aDefValue;
        return TncJson.TcnJsonGetIntegerValue(JsonRecordGetObjectValue(aRecordIndex,aPath));
    }

    private Double JsonRecordGetDoubleValueDef(int aRecordIndex,Double aDefValue,String aPath) {
        TestActive();
        if (JsonRecordGetObjectValue(aRecordIndex,aPath) == null) return aDefValue;
        return TncJson.TcnJsonGetDoubleValue(JsonRecordGetObjectValue(aRecordIndex,aPath));
    }

    /**
     * Falls back to the default only when the value is absent or null. A present value is
     * converted by TncJson.
     */
    private boolean JsonRecordGetBooleanValueDef(int aRecordIndex,boolean aDefValue,String aPath) {
        TestActive();
        if (JsonRecordGetObjectValue(aRecordIndex,aPath) == null) return aDefValue;
        return TncJson.TcnJsonGetBooleanValue(JsonRecordGetObjectValue(aRecordIndex,aPath));
    }

    private String JsonRecordGetStringValue(String aKeyName,String aKeyValue,String aPath) {

        Integer recordIndex = JsonRecordLocateDataIndex(aKeyName,aKeyValue);
        // Returns null on a miss, unlike the *Def readers, which return a default.
        if (recordIndex < 0) return null;

        return(JsonRecordGetStringValue(recordIndex,aPath));
    }

    private String JsonRecordGetStringValue(int aRecordIndex,int aFieldNo) {
        // Moves the cursor through GetFieldName. A field number out of range gives the name "",
        // which is then looked up as a key.
        String aFieldName = GetFieldName(aRecordIndex,aFieldNo);
        if (mJsonRecordDataPointer == null) return "";
        return TncJson.TcnJsonGetStringValue(mJsonRecordDataPointer.get(aFieldName));
    }

    /**
     * Saves whenever TcnJsonSetValue returns non-null. It returns the record's field map, which
     * may be null, or null for a bad index, so callers test only for null.
     */
    private Object JsonRecordSetValue(int aRecordIndex,String aValue,String aPath) {
        if (!SetRecordPointer(aRecordIndex)) return null;
        if (TncJson.TcnJsonSetValue(mJsonRecordDataPointer,aValue, aPath) != null) JsonRecordSetChanged(aRecordIndex,true);
        return(mJsonRecordDataPointer);
    }

    private Object JsonRecordSetValue(String aKeyName,String aKeyValue,String aValue,String aPath) {
        // A miss stores -1 in mRecordIndex, which makes the next SetRecordPointer call fail and
        // return null.
        mRecordIndex = JsonRecordLocateDataIndex(aKeyName,aKeyValue);
        return(JsonRecordSetValue(mRecordIndex,aValue,aPath));
    }

    /**
     * Same flow as the String overload: it saves whenever TcnJsonSetValue reports a value.
     */
    private Object JsonRecordSetValue(int aRecordIndex,int aValue,String aPath) {
        if (!SetRecordPointer(aRecordIndex)) return null;
        if (TncJson.TcnJsonSetValue(mJsonRecordDataPointer,aValue, aPath) != null) JsonRecordSetChanged(aRecordIndex,true);
        return(mJsonRecordDataPointer);
    }

    private Object JsonRecordSetValue(int aRecordIndex,long aValue,String aPath) {
        if (!SetRecordPointer(aRecordIndex)) return null;
        if (TncJson.TcnJsonSetValue(mJsonRecordDataPointer,aValue, aPath) != null) JsonRecordSetChanged(aRecordIndex,true);
        return(mJsonRecordDataPointer);
    }

    private Object JsonRecordSetValue(int aRecordIndex,LinkedTreeMap aValue,String aPath) {
        if (!SetRecordPointer(aRecordIndex)) return null;
        if (TncJson.TcnJsonSetValue(mJsonRecordDataPointer,aValue, aPath) != null) JsonRecordSetChanged(aRecordIndex,true);
        return(mJsonRecordDataPointer);
    }

    private Object JsonRecordSetValue(int aRecordIndex,ArrayList aValue,String aPath) {
        if (!SetRecordPointer(aRecordIndex)) return null;
        if (TncJson.TcnJsonSetValue(mJsonRecordDataPointer,aValue, aPath) != null) JsonRecordSetChanged(aRecordIndex,true);
        return(mJsonRecordDataPointer);
    }

    private Object JsonRecordSetValue(String aKeyName,String aKeyValue,Integer aValue,String aPath) {
        mRecordIndex = JsonRecordLocateDataIndex(aKeyName,aKeyValue);
        // A null aValue throws NullPointerException when it is unboxed.
        return(JsonRecordSetValue(mRecordIndex,aValue.intValue(),aPath));
    }

    private Object JsonRecordSetValue(int aRecordIndex,Boolean aValue,String aPath) {
        if (!SetRecordPointer(aRecordIndex)) return null;
        if (TncJson.TcnJsonSetValue(mJsonRecordDataPointer,aValue, aPath) != null) JsonRecordSetChanged(aRecordIndex,true);
        return(mJsonRecordDataPointer);
    }

    private Object JsonRecordSetValue(String aKeyName,String aKeyValue,Boolean aValue,String aPath) {
        mRecordIndex = JsonRecordLocateDataIndex(aKeyName,aKeyValue);
        return(JsonRecordSetValue(mRecordIndex,aValue,aPath));
    }

    private boolean JsonRecordSetChanged(int aRecordIndex,boolean aDoSave) {
        // Looks up the root without moving the cursor. A bad index returns false with no hook, no
        // save and mBusy unchanged.
        LinkedTreeMap<String, Object> aLinkedTreeMapRoot = GetRecordRootPointer(aRecordIndex);
        if (aLinkedTreeMapRoot == null) return(false);
        mBusy = true;
        OnAfterSetRecord(aLinkedTreeMapRoot);
        if (aDoSave) mDatabase.FilesTableSave(this);
        else mBusy = false;
        return(true);
    }

    private boolean JsonRecordSetChanged(String aKeyName,String aKeyValue,boolean aDoSave) {

        // Finds the record by field value, moves the cursor there, then notifies and optionally
        // saves. A miss leaves mRecordIndex at -1 and returns false.
        mRecordIndex = JsonRecordLocateDataIndex(aKeyName,aKeyValue);

        if (!SetRecordPointer(mRecordIndex)) return(false);
        mBusy = true;
        OnAfterSetRecord(mJsonRecordRootPointer);
        if (aDoSave) mDatabase.FilesTableSave(this);
        else mBusy = false;
        return(true);
    }

    private boolean JsonRecordAddRoot(LinkedTreeMap aLinkedTreeMap, boolean aDoSave) {
        mBusy = true;
        // The record is added only while active, yet the hook and the optional save run in any
        // case, before the cursor moves.
        if (TestActive()) ((ArrayList)mJsonObject).add(aLinkedTreeMap);
        OnAfterAddRecord(aLinkedTreeMap);
        if (aDoSave) mDatabase.FilesTableSave(this);
        else mBusy = false;
        // The cursor moves to the last list element, which is the new record only if the add
        // happened. An inactive empty list leaves mRecordIndex at -1. The data pointer is read
        // from the new record through mFormioDataKey, so it is its field map only when that key is
        // "data".
        mRecordIndex = ((ArrayList)mJsonObject).size() - 1 ;
        if (mRecordIndex >= 0) {
            mJsonRecordRootPointer = (LinkedTreeMap<String, Object>)((ArrayList)mJsonObject).get(mRecordIndex);
            mJsonRecordDataPointer = (LinkedTreeMap<String, Object>)aLinkedTreeMap.get(mFormioDataKey);
        }
        return(true);
    }

    public boolean JsonRecordAddData(LinkedTreeMap aLinkedTreeMap, boolean aDoSave) {

        LinkedTreeMap<String,Object> aDataItem = new LinkedTreeMap();

        String aRCID = TncJson.TcnJsonGetStringValue(aLinkedTreeMap.get(JSON_TABLE_DATA_RCID));
        // An id of "" or "NULL" is replaced by a fresh one with prefix "000000". An existing id is
        // kept without checking other records for duplicates.
        if (aRCID.equals("") || aRCID.equals("NULL"))  aRCID = NewRecordId("000000");

        // set Json root attributes
        aDataItem.put(JSON_TABLE_DATA_RCID, aRCID);
        // The caller's map is nested by reference, not copied.
        aDataItem.put(JSON_TABLE_DATA_ROOT, aLinkedTreeMap);
        aDataItem.put(JSON_TABLE_DATA_FORM, mFormioQueryPath);
        // set record data data attributes, same as Json root
        aLinkedTreeMap.put(JSON_TABLE_DATA_RCID, aRCID);

        return(JsonRecordAddRoot(aDataItem,aDoSave));
    }

    /*
   **
   **
   **  interface methods that do nothing
   **
   **
    */
    @Override
    public void FindQueryContains(String aField, String aValue) {

    }

    @Override
    public void FindQueryWhere(String aField, String aValue) {

    }

    /**
     * Writes nothing and always returns false, unlike FindSetAsString.
     */
    @Override
    public boolean FindSetAsBoolean(String aKey, String aKeyValue, String aField, boolean aValue, boolean aAppend, boolean aDoSave) {
        return false;
    }

    /**
     * Returns null, so assigning the result to a double throws NullPointerException.
     */
    @Override
    public Double GetAsDouble(int aRecordIndex, String aFieldName, int aDefaultValue) {
        return null;
    }

    /**
     * Each overload that takes TcnTableXml records returns a fixed value and ignores its input.
     */
    @Override
    public int GetAsInteger(int aRecordIndex, String aFieldName, int aDefaultValue, ArrayList<ArrayList<TcnTableXml.TcnXmlRecordItem>> aSourceArrayList) {
        return 0;
    }

    @Override
    public int GetAsIntegerTotal(String aField, ArrayList<ArrayList<TcnTableXml.TcnXmlRecordItem>> aSourceArrayList) {
        return 0;
    }

    @Override
    public String GetAsString(int aRecordIndex, String aFieldName, String aDefaultValue, ArrayList<ArrayList<TcnTableXml.TcnXmlRecordItem>> aSourceArrayList) {
        return "";
    }

    @Override
    public int GetFieldNo(ArrayList<TcnTableXml.TcnXmlRecordItem> aRecord, String aFieldName) {
        // Returns 0, the same value the first field would have.
        return 0;
    }

    @Override
    public String GetFieldValue(ArrayList<TcnTableXml.TcnXmlRecordItem> aRecord, String aFieldName, String aDefaultString) {
        return null;
    }

    /**
     * Moves nothing and always reports failure.
     */
    @Override
    public boolean MoveRecord(TcnTable aSourceTable, int aSourceRecordIndex, boolean aDeletedRecord, boolean aSCaseTranslation) {
        return false;
    }

    // edit methods
    @Override
    public void SetRecord(int aRecordIndex, ArrayList<String> aFieldNames, ArrayList<String> aFieldValues, boolean aCreateRecordIfNoExists, boolean aDoRefresh) {

    }

    /**
     * Both SetRecord overloads leave the table unchanged, even with aCreateRecordIfNoExists set.
     */
    @Override
    public void SetRecord(int aRecordIndex, Map<String, String> aFieldValues, boolean aCreateRecordIfNoExists, boolean aDoRefresh) {

    }
}
