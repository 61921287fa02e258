/*
 * Keeps one table as a JSON array of records in memory and gives indexed, typed access to the
 * fields of each record. A record is a map whose fields sit under the key held in mFormioDataKey.
 * The data gets in through DoPreset or DoRefresh: these either read "<root>/<path>/<name>.json"
 * through LoadFromFile and ParseFromJsonStream, or hand the table to the driver's DoSyncTable.
 * Almost every accessor first calls SetRecordPointer, which moves a record cursor shared by all
 * methods. Any later call therefore repositions it. Writers raise mBusy and then run the driver's
 * after-set or after-add hook, and SaveToFile clears mBusy whenever the caller asks for a save.
 */
package solraren.library.jsondatabase;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import solraren.library.debugger.TcnDebugger;
import solraren.library.utility.TncJson;

/**
 * A table registers itself with its TcnJsonDatabase when constructed. It reports changes to an
 * optional TcnJsonTableDriver, which may be null: every driver call below is guarded.
 */
@SuppressWarnings("Convert2Lambda")
public class TcnJsonTable  {

    // Type
    public enum TcnJsonTableType {
        tjttFileSyncroPreset,   // Table sincronizzata da file , i dati sono presettati nella creazione della classe (locale)
        tjttFileSyncro,         // Table sincronizzata da file , i dati cambiano e vengono ricaricati ad ogni domanda  (locale)
        tjttSyncroPreset,       // Table sincronizzata da api , i dati sono presettati nella creazione della classe (webservice)
        tjttSyncro              // Table sincronizzata da api , i dati cambiano e vengono ricaricati ad ogni domanda (webservice)
    }
    /**
     * Passed as the last argument of every TcnDebugger.TcnDebuggerLogStack call in this class.
     */
    public static final Boolean DEBUG_TO_FILE = true;

    // Variable
    private Gson mGson;

    /**
     * Root of the parsed document. Gson returns an ArrayList for a JSON array and a LinkedTreeMap
     * for a JSON object, so the accessors cast it to ArrayList and each element to LinkedTreeMap.
     */
    public Object mJsonObject;

    /**
     * Together with mFilePath and the database root, this forms the file
     * "<root>/<path>/<name>.json". An empty name makes both load and save refuse.
     */
    public String mFileName;
    public String mFilePath;
    public TcnJsonTableType mType;
    /**
     * Stored from the constructor argument but not read anywhere in this class.
     */
    public String mFormioQueryPath;
    /**
     * Key inside each root record that holds the field map. The constructor starts it at "data"
     * and then replaces it with pDataKey, so the caller's value always wins.
     */
    public String mFormioDataKey;
    public String mTimestamp;
    /**
     * Set true only by a successful LoadFromFile, and set false at the start of every load.
     * ParseFromJsonString/ParseFromJsonStream do not touch it, so code that parses directly must
     * set it for the accessors to see any records.
     */
    public boolean mActive;
    /**
     * Becomes true only through OnAfterPresetted.
     */
    public boolean mPresetted;

    public TcnJsonDatabase mDatabase;
    public TcnJsonTableDriver mTableDriver;

    /**
     * Cursor over the current root record; mRecordDataPointer is the map under mFormioDataKey in
     * that record. Both are null after any failed positioning.
     */
    public LinkedTreeMap mRecordRootPointer;
    public LinkedTreeMap mRecordDataPointer;
    /**
     * Raised by the public writers before they change data. It is cleared either by SaveToFile,
     * which resets it on every return path, or directly when no save follows.
     */
    public boolean mBusy;

    // Init procedure
    public TcnJsonTable(TcnJsonDatabase pDatabase, TcnJsonTableDriver pTableDriver, String pFilePath, String pFileName, String pDataKey, String pQueryPath,
                        TcnJsonTableType pType)  {
        // The defaults set here for the query path and data key are overwritten a few lines below
        // by the constructor arguments.
        mActive=false;
        mPresetted=false;
        mBusy = false;
        mFormioQueryPath = "";
        mFormioDataKey = "data";
        mTimestamp = "";

        mFileName = pFileName;
        mFilePath = pFilePath;
        mType = pType;
        mFormioQueryPath = pQueryPath;
        mFormioDataKey = pDataKey;

        mDatabase = pDatabase;
        mTableDriver = pTableDriver;
        // Self-registration means every constructed table appears in the database's list, even if
        // it is never loaded.
        pDatabase.mMainTableList.add(this);

        // GSON remove null value
        mGson = new Gson();
    }

    /**
     * Expects at least two elements: index 0 is the folder under the database root and index 1 is
     * the file name without ".json". A shorter array throws ArrayIndexOutOfBoundsException.
     */
    public TcnJsonTable(TcnJsonDatabase pDatabase, TcnJsonTableDriver pTableDriver, String[] pTablePaths, String pDataKey, String pQueryPath,
                        TcnJsonTableType pType)  {
        this(pDatabase,pTableDriver,pTablePaths[0],pTablePaths[1],pDataKey,pQueryPath,pType);
    }

    /**
     * Path and name are empty here, so LoadFromFile returns false and SaveToFile logs an error.
     * Such a table can only get data through the driver or the parse methods.
     */
    public TcnJsonTable(TcnJsonDatabase pDatabase, TcnJsonTableDriver pTableDriver, String pDataKey, String pQueryPath,
                        TcnJsonTableType pType)  {
        this(pDatabase,pTableDriver,"","",pDataKey,pQueryPath,pType);
    }


    // LOAD/SAVE DATA ////////
    // GSON LOAD JSON STRING
    public boolean ParseFromJsonString(String pJsonString)  {
        Object mTempJsonObject;
        try {
            // mJsonObject is assigned only if parsing succeeds, so an exception leaves the
            // previous data in place. A non-array result is still stored even though the method
            // then returns false.
            mJsonObject = mGson.fromJson(pJsonString, Object.class);
            mTempJsonObject = mJsonObject;
        } catch (Exception e)  {
            TcnDebugger.TcnDebuggerLogStack("ERROR Json is invalid", mFilePath+"/"+mFileName+" "+e.getMessage(),DEBUG_TO_FILE);
            return false;
        }

        // A table must be a JSON array. For example, "[{...},{...}]" passes, while "{...}" is kept
        // in mJsonObject but reported as a wrong structure.
        if  (mTempJsonObject instanceof ArrayList<?>) {
            return true;
        } else {
            TcnDebugger.TcnDebuggerLogStack("ERROR Table structure is wrong", mFilePath + "/" + mFileName ,DEBUG_TO_FILE);
            return false;
        }
    }


    /**
     * Same contract as ParseFromJsonString but reads from a stream, which is how LoadFromFile
     * feeds it. The caller owns the reader and closes it.
     */
    public boolean ParseFromJsonStream(InputStreamReader pJsonStream)  {
        Object mTempJsonObject;
        GsonBuilder mGsonBuilder = new GsonBuilder();
        try {
            mJsonObject = mGsonBuilder.create().fromJson(pJsonStream, Object.class);
            mTempJsonObject = mJsonObject;
        } catch (Exception e)  {
            TcnDebugger.TcnDebuggerLogStack("ERROR Json is invalid", mFilePath + "/" + mFileName+ " "+e.getMessage(),DEBUG_TO_FILE);
            return false;
        }
        if  (mTempJsonObject instanceof ArrayList<?>) {
            return true;
        } else {
            TcnDebugger.TcnDebuggerLogStack("ERROR Table structure is wrong", mFilePath + "/" + mFileName,DEBUG_TO_FILE);
            return false;
        }
    }


    // GSON SAVE JSON FILE
    public boolean SaveToFile()  {
        // Check Path
        if (mDatabase.mRootDataPath.equals("") || mFileName.equals("") || mFileName.equals("")) {
            TcnDebugger.TcnDebuggerLogStack ("ERROR File Name",mFilePath+"/"+mFileName,DEBUG_TO_FILE);
            mBusy = false;
            return false;
        }
        // Check path (an already existing directory is fine)
        File mRootPathTest = new File(mDatabase.mRootDataPath + "/" + mFilePath + "/");
        // mkdirs returns false both on failure and when the folder already exists, so isDirectory
        // separates the two cases.
        if (!mRootPathTest.mkdirs() && !mRootPathTest.isDirectory()) {
            TcnDebugger.TcnDebuggerLogStack ("ERROR UnableToCreateDirectory",mDatabase.mRootDataPath + "/" + mFilePath,DEBUG_TO_FILE);
            mBusy = false;
            return false;
        }
        // Check file name ..
        String mFilePathName = mDatabase.mRootDataPath +"/" + mFilePath + "/" + mFileName +".json";
        File mFile = new File(mFilePathName);

        // Pretty-printed output. Complex map-key serialization lets maps with non-string keys be
        // written as arrays of entries instead of using their toString.
        Gson mGsonJsonSaver = new GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().create();

        FileOutputStream  mOutputStream = null;
        // Starts optimistic. Any exception, including one while flushing or closing the stream,
        // turns the result false, but mBusy is cleared in every case.
        boolean mSaved = true;
        try {
            mOutputStream = new FileOutputStream(mFile);
            BufferedWriter mJsonWriter;
            // The StandardCharsets constant is only used on API 19 and later; older devices fall
            // back to the charset name, which is why that branch can throw the IOException handled
            // below.
            if (Build.VERSION.SDK_INT>=19) {
                mJsonWriter = new BufferedWriter(new OutputStreamWriter(mOutputStream, StandardCharsets.UTF_8));
            } else {
                mJsonWriter = new BufferedWriter(new OutputStreamWriter(mOutputStream, "UTF-8"));
            }
            mGsonJsonSaver.toJson(mJsonObject, mJsonWriter);
            // Closing the writer flushes the buffered JSON into the stream. The finally block then
            // flushes and closes the underlying stream again, which only guards the path where
            // toJson threw before this close.
            mJsonWriter.close();
        } catch (FileNotFoundException e) {
            TcnDebugger.TcnDebuggerLogStack ("ERROR FileNotFoundException",mFilePath+"/"+mFileName+ " "+e.getMessage(),DEBUG_TO_FILE);
            mSaved = false;
        } catch (IOException e) {
            TcnDebugger.TcnDebuggerLogStack ("ERROR IOException",mFilePath+"/"+mFileName+ " "+e.getMessage(),DEBUG_TO_FILE);
            mSaved = false;
        } finally {
            if (mOutputStream != null) {
                try {
                    mOutputStream.flush();
                    mOutputStream.close();
                } catch (IOException e)   {
                    TcnDebugger.TcnDebuggerLogStack ("ERROR IOException",mFilePath+"/"+mFileName+ " "+e.getMessage(),DEBUG_TO_FILE);
                    mSaved = false;
                }
            }
        }
        mBusy = false;
        return mSaved;
    }


    // GSON LOAD JSON FILE
    private Boolean LoadFromFile()  {
        Boolean mResult=false;

        // Check Path
        if (mDatabase.mRootDataPath.equals("") || mFileName.equals("")) {
            return false;
        }
        if (mFileName.equals("")) {
            return false;
        }

        // Check file name ..
        String mFilePathName = mDatabase.mRootDataPath +"/" + mFilePath + "/" + mFileName +".json";
        File mFile = new File(mFilePathName);

        Gson mGsonJsonLoader = new GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().create();

        FileInputStream mFIS = null;

        // Deactivated before reading, so a failed reload leaves every accessor returning its empty
        // default instead of serving the old data.
        mActive=false;

        try {
            mFIS = new FileInputStream(mFile);
            InputStreamReader mJsonReader;
            if (Build.VERSION.SDK_INT>=19) {
                mJsonReader = new InputStreamReader(mFIS, StandardCharsets.UTF_8);
            } else {
                mJsonReader = new InputStreamReader(mFIS, "UTF-8");
            }
            // The parse result decides success. A missing file only logs and leaves mResult false.
            mResult = ParseFromJsonStream(mJsonReader);
            mJsonReader.close();
        } catch (FileNotFoundException e) {
            TcnDebugger.TcnDebuggerLogStack ("ERROR FileNotFoundException",mFilePath+"/"+mFileName+ " "+e.getMessage(),DEBUG_TO_FILE);
        } catch (IOException e) {
            TcnDebugger.TcnDebuggerLogStack ("ERROR IOException",mFilePath+"/"+mFileName+ " "+e.getMessage(),DEBUG_TO_FILE);
        } finally {
            if (mFIS != null) {
                try {
                    mFIS.close();
                } catch (IOException e) {
                    TcnDebugger.TcnDebuggerLogStack ("ERROR IOException",mFilePath+"/"+mFileName+ " "+e.getMessage(),DEBUG_TO_FILE);
                    // A failure while closing the file also counts as a failed load, even when
                    // parsing succeeded.
                    mResult=false;
                }
            }
        }
        if (!mResult) return false;

        mActive=true;
        return true;
    }


    // TABLE MANAGMENT
    // Check if active
    private boolean TestActive() {
        if (!mActive)  return false;
        return true;
    }

    // Set Record Pointer Fast
    public boolean SetRecordPointer(int pRecord)  {
        if (!TestActive()) {
            mRecordRootPointer = null;
            mRecordDataPointer = null;
            return false;
        }

        if (pRecord<0) {
            mRecordRootPointer = null;
            mRecordDataPointer = null;
            return false;
        }

        // Valid indexes run from 0 to size-1; with three records, index 3 fails here and index 2
        // succeeds.
        if (((ArrayList<Object>)mJsonObject).size()>pRecord) {
            mRecordRootPointer = (LinkedTreeMap) ((ArrayList<Object>)mJsonObject).get(pRecord);
            // The cast fails with ClassCastException if the data key holds something other than a
            // JSON object, such as a string or an array.
            mRecordDataPointer = (LinkedTreeMap) mRecordRootPointer.get(mFormioDataKey)  ;
        } else  {
            mRecordRootPointer = null;
            mRecordDataPointer = null;
            return false;
        }
        return true;
    }

    // GET RECORD FIELD NAME and INDEX
    private String GetRecordFieldName(int pFieldNo)  {
        String mResult;

        if (mRecordDataPointer == null || mRecordDataPointer.size()<=pFieldNo) {
            return "";
        }

        // Extract field name
        mResult = new ArrayList<String>( mRecordDataPointer.keySet() )
                    .get(pFieldNo);

        return mResult;
    }

    /**
     * Returns -1 when there is no data map or the name is absent, otherwise the position in the
     * same key order used by GetRecordFieldName.
     */
    private Integer GetRecordFieldNo(String pFieldName)  {
        Integer mResult;

        if (mRecordDataPointer == null) return -1;
        // Extract field name
        mResult = new ArrayList<String>( mRecordDataPointer.keySet() )
                .indexOf(pFieldName);

        return mResult;
    }


    // EXTERNAL ACCESS FUNCTIONS

    // GET Records Numbers
    public int GetRecordCount()   {
        // An inactive table reports zero records instead of touching mJsonObject.
        if (!TestActive()) return 0;
        return ((ArrayList<Object>)mJsonObject).size();
    }

    // GET Field Numbers
    public int GetFieldsCount(int pRecord)   {
        // Returns 0 for a bad index, for a record without a data map, and for an empty data map
        // alike.
        if (!SetRecordPointer(pRecord) || mRecordDataPointer == null) {
            return 0;
        }
        return mRecordDataPointer.size();
    }

    // GET FiledName as String
    public String GetFieldName(int pRecord,int pFieldNo)   {
        if (!SetRecordPointer(pRecord)) {
            return "";
        }
        return GetRecordFieldName(pFieldNo);
    }

    // GET FiledNo from FiledName
    public Integer GetFieldNo(int pRecord,String pFieldName)   {
        if (!SetRecordPointer(pRecord)) {
            return -1;
        }
        return GetRecordFieldNo(pFieldName);
    }

    // Lookup a Filter Record by RAW JSIN Root Path
    public Integer LocateRootIndex(String pPath,String pValue) {
        String mTempFieldValue;

        if (!TestActive()) {
            return -1;
        }

        for (int mTempRecord=0;mTempRecord<((ArrayList<Object>)mJsonObject).size();mTempRecord++) {
            if (!SetRecordPointer(mTempRecord)) {
                return -1;
            }
            // Values are compared as strings through TncJson.TcnJsonGetStringValue, so numbers and
            // booleans match by their string form.
            mTempFieldValue = TncJson.TcnJsonGetStringValue(mRecordRootPointer.get(pPath));
            if (mTempFieldValue.equals(pValue)) {
                return mTempRecord;
            }
        }
        return -1;
    }

    // Lookup a Filter Record by Data Path
    public Integer LocateDataIndex(String pPath,String pValue) {
        String mTempFieldValue;

        if (!TestActive()) {
            return -1;
        }

        for (int mTempRecord=0;mTempRecord<((ArrayList<Object>)mJsonObject).size();mTempRecord++) {
            if (!SetRecordPointer(mTempRecord)) {
                return -1;
            }
            if (mRecordDataPointer == null) continue;
            mTempFieldValue = TncJson.TcnJsonGetStringValue(mRecordDataPointer.get(pPath));
            if (mTempFieldValue.equals(pValue)) {
                return mTempRecord;
            }
        }
        return -1;
    }

    // GET FieldValue by Index
    public String GetFieldValue(int pRecord,int pFieldNo, String pDefaultValue)   {
        // GetFieldName also moves the cursor, so mRecordDataPointer below belongs to pRecord.
        String mFieldName = GetFieldName(pRecord,pFieldNo);

        // Skip Invalid Field
        if (mFieldName.equals("")) {
            return pDefaultValue;
        }
        return TncJson.TcnJsonGetStringValue((mRecordDataPointer.get(mFieldName)));
    }

    public String GetFieldValue(int pRecord,int pFieldNo)   {
        return GetFieldValue(pRecord,pFieldNo,"");
    }

    // GET FieldValue by Name
    public String GetFieldValue(int pRecord,String pFieldName, String pDefaultValue)   {
        // The default is used only when the record or its data map is missing. An absent field
        // name is passed on to TncJson as null and gets whatever that helper returns.
        if (!SetRecordPointer(pRecord) || mRecordDataPointer == null) {
            return pDefaultValue;
        }
        return TncJson.TcnJsonGetStringValue (mRecordDataPointer.get(pFieldName));
    }

    /**
     * Same lookup as the String overload, but converted by TncJson.TcnJsonGetIntegerValue. Gson
     * stores every JSON number as Double, so the helper does the conversion.
     */
    public Integer GetFieldValue(int pRecord,String pFieldName, int pDefaultValue)   {
        if (!SetRecordPointer(pRecord) || mRecordDataPointer == null) {
            return pDefaultValue;
        }
        return TncJson.TcnJsonGetIntegerValue (mRecordDataPointer.get(pFieldName));
    }

    /**
     * Long variant, with the same rule that the default only covers a missing record or data map.
     */
    public Long GetFieldValue(int pRecord,String pFieldName, Long pDefaultValue)   {
        if (!SetRecordPointer(pRecord) || mRecordDataPointer == null) {
            return pDefaultValue;
        }
        return TncJson.TcnJsonGetLongValue (mRecordDataPointer.get(pFieldName));
    }

    /**
     * Boolean variant, converted by TncJson.TcnJsonGetBooleanValue.
     */
    public Boolean GetFieldValue(int pRecord,String pFieldName, Boolean pDefaultValue)   {
        if (!SetRecordPointer(pRecord) || mRecordDataPointer == null) {
            return pDefaultValue;
        }
        return TncJson.TcnJsonGetBooleanValue (mRecordDataPointer.get(pFieldName));
    }


    // GET Full FieldValue even Map or List
    public Object GetFieldObject(int pRecord,String pFieldName)   {
        if (!SetRecordPointer(pRecord) || mRecordDataPointer == null) {
            return null;
        }
        return mRecordDataPointer.get(pFieldName);
    }


    // GraphJSON Management ///////
    // GET RAW JSON STRING from a Pointer
    public Object GetRecordPath (int pRecord, String... pPathArray)   {
        String[] mPathParts = TncJson.TcnJsonGetPathParts(pPathArray);
        if (!SetRecordPointer(pRecord)) {
            return null;
        }

        // Go back only the last Graph LinkedTreeMap
        LinkedTreeMap mRecordRootPointer = null;
        if (this.mRecordDataPointer == null) return null;
        mRecordRootPointer = this.mRecordDataPointer;
        // Every segment except the last must lead to a map; a missing segment or one that is a
        // list or a scalar ends the walk with null.
        for (int mTempLoop=0;mTempLoop<mPathParts.length-1;mTempLoop++) {
            if (mRecordRootPointer.get(mPathParts[mTempLoop]) == null) {
                return null;
            }
            if (!(mRecordRootPointer.get(mPathParts[mTempLoop]) instanceof LinkedTreeMap)) {
                return null;
            }
            mRecordRootPointer = (LinkedTreeMap)mRecordRootPointer.get(mPathParts[mTempLoop]);
        }

        // Last Level
        return mRecordRootPointer.get(mPathParts[mPathParts.length-1]);
    }

    // GET RAW JSON STRING from a Pointer
    public Object GetRecordPath (String pFieldQuery, String pFieldValue, String... pPathArray)   {
        Integer mTempRecord;

        mTempRecord = LocateDataIndex(pFieldQuery,pFieldValue) ;

        // No matching record means null. The path is split only after a record is found.
        if (mTempRecord<0) return null;

        String[] mPathParts = TncJson.TcnJsonGetPathParts(pPathArray);

        // Go back only the last Graph LinkedTreeMap
        LinkedTreeMap mRecordRootPointer = null;
        if (this.mRecordDataPointer == null) return null;
        mRecordRootPointer = this.mRecordDataPointer;
        for (int mTempLoop=0;mTempLoop<mPathParts.length-1;mTempLoop++) {
            if (mRecordRootPointer.get(mPathParts[mTempLoop]) == null) {
                return null;
            }
            if (!(mRecordRootPointer.get(mPathParts[mTempLoop]) instanceof LinkedTreeMap)) {
                return null;
            }
            mRecordRootPointer = (LinkedTreeMap)mRecordRootPointer.get(mPathParts[mTempLoop]);
        }

        // Last Level
        return mRecordRootPointer.get(mPathParts[mPathParts.length-1]);
    }


    // GET JSON String from a Pointer
    public String GetRecordStringValue (int pRecord, String... pPathArray)   {
        // Shortcut that converts the nested value with TncJson.TcnJsonGetStringValue; a broken
        // path hands null to that helper.
        return TncJson.TcnJsonGetStringValue(GetRecordPath(pRecord,pPathArray));
    }


    // SET RAW JSON OBJECT in a Pointer
    public Object SetRecordPath (int pRecord, Boolean pChanged, String... pPathArray)   {
        String[] mPathParts = TncJson.TcnJsonGetPathParts(pPathArray);
        if (!SetRecordPointer(pRecord)) {
            return null;
        }

        // Go back only the last Graph LinkedTreeMap
        LinkedTreeMap mRecordRootPointer = null;
        if (this.mRecordDataPointer == null) return null;
        mRecordRootPointer = this.mRecordDataPointer;
        for (int mTempLoop=0;mTempLoop<mPathParts.length-1;mTempLoop++) {
            if (mRecordRootPointer.get(mPathParts[mTempLoop]) == null) {
                mRecordRootPointer.put(mPathParts[mTempLoop], new LinkedTreeMap<String,String>());
            }
            if (!(mRecordRootPointer.get(mPathParts[mTempLoop]) instanceof LinkedTreeMap)) {
                return null;
            }
            mRecordRootPointer = (LinkedTreeMap)mRecordRootPointer.get(mPathParts[mTempLoop]);
        }

        Object mReturnValue = mRecordRootPointer.get(mPathParts[mPathParts.length - 1]);

        // Exclude object ..
        if (mReturnValue!=null) {
            // Refuses to overwrite a nested object with a flag: null is returned and nothing
            // changes.
            if (mReturnValue instanceof LinkedTreeMap ) {
                return null;
            }
        }

        // Change only if different (used for data)
        if (mReturnValue != pChanged) {
            mRecordRootPointer.put(mPathParts[mPathParts.length - 1], pChanged);
            SetRecordChanged(pRecord,true);
        }

        return mReturnValue;
    }


    // Direct Access to the Table
    public LinkedTreeMap GetFieldLinkedTreeMap(int pRecord,String pFieldName)   {
        if (!SetRecordPointer(pRecord) || mRecordDataPointer == null) {
            return null;
        }
        return (LinkedTreeMap) mRecordDataPointer.get(pFieldName);
    }

    // GET Array List Size
    public Integer GetFieldArrayListSize(int pRecord,String pFieldName, int pDefaultSize)   {
        if (!SetRecordPointer(pRecord) || mRecordDataPointer == null) {
            return pDefaultSize;
        }
        Object mTemp =  mRecordDataPointer.get(pFieldName);
        if (mTemp==null) return pDefaultSize;
        if (mTemp instanceof ArrayList<?>) {
            return  ((ArrayList) mTemp).size();
        }
        return pDefaultSize;
    }

    // Direct Access to the Table
    public Object GetRecordDataObject(int pRecord)   {
        if (!SetRecordPointer(pRecord)) {
            return null;
        }
        return mRecordRootPointer.get(mFormioDataKey);
    }

    /**
     * Leaves the map unchanged and returns false if the field is absent and pCreate is false, or
     * if the stored object is the same instance as pFieldValue. Otherwise it writes, fires the
     * driver's after-set hook with the whole root record, and returns true.
     */
    private boolean SetFieldValue(LinkedTreeMap pRootRecord,LinkedTreeMap pRecord,String pFieldName, String pFieldValue, boolean pCreate)  {
        if (!pRecord.containsKey(pFieldName) && !pCreate) {
            return false;
        }
        if (pRecord.get(pFieldName)==pFieldValue) return false;
        pRecord.put(pFieldName, pFieldValue);
        DoAfterSetRecord(pRootRecord);
        return true;
    }

    private boolean SetFieldValue(LinkedTreeMap pRootRecord,LinkedTreeMap pRecord,String pFieldName, Integer pFieldValue, boolean pCreate)  {
        if (!pRecord.containsKey(pFieldName) && !pCreate) {
            return false;
        }
        if (pRecord.get(pFieldName)==pFieldValue) return false;
        pRecord.put(pFieldName, pFieldValue);
        DoAfterSetRecord(pRootRecord);
        return true;
    }

    private boolean SetFieldValue(LinkedTreeMap pRootRecord,LinkedTreeMap pRecord,String pFieldName, Boolean pFieldValue, boolean pCreate)  {
        if (!pRecord.containsKey(pFieldName) && !pCreate) {
            return false;
        }
        if (pRecord.get(pFieldName)==pFieldValue) return false;
        pRecord.put(pFieldName, pFieldValue);
        DoAfterSetRecord(pRootRecord);
        return true;
    }

    private boolean SetFieldValue(LinkedTreeMap pRootRecord,LinkedTreeMap pRecord,String pFieldName, Double pFieldValue, boolean pCreate)  {
        if (!pRecord.containsKey(pFieldName) && !pCreate) {
            return false;
        }
        if (pRecord.get(pFieldName)==pFieldValue) return false;
        pRecord.put(pFieldName, pFieldValue);
        DoAfterSetRecord(pRootRecord);
        return true;
    }

    // SET FieldValue
    private boolean SetFieldValue(LinkedTreeMap pRootRecord,LinkedTreeMap pRecord,String pFieldName, Object pFieldValue, boolean pCreate)  {
        if (!pRecord.containsKey(pFieldName) && !pCreate) {
            return false;
        }
        pRecord.put(pFieldName, pFieldValue);
        DoAfterSetRecord(pRootRecord);
        return true;
    }

    /**
     * Positions the cursor, marks the table busy and delegates to the private writer. The file is
     * saved only when something was written and pSave is true; in every other case mBusy is
     * cleared here.
     */
    public boolean SetFieldValue(int pRecord,String pFieldName, String pFieldValue, boolean pCreate,boolean pSave)  {
        boolean mResult;
        if (!SetRecordPointer(pRecord) || mRecordDataPointer == null) return false;
        mBusy = true;
        mResult = SetFieldValue(mRecordRootPointer,mRecordDataPointer,pFieldName,pFieldValue,pCreate);
        if (mResult && pSave) {
            SaveToFile();
        } else {
            mBusy = false;;
        }
        return mResult;
    }

    /**
     * Integer variant. Note that values read back from a file are Doubles, so a stored number is
     * never the same instance as the Integer passed in.
     */
    public boolean SetFieldValue(int pRecord,String pFieldName, Integer pFieldValue, boolean pCreate,boolean pSave)  {
        boolean mResult;
        if (!SetRecordPointer(pRecord) || mRecordDataPointer == null) return false;
        mBusy = true;
        mResult = SetFieldValue(mRecordRootPointer,mRecordDataPointer,pFieldName,pFieldValue,pCreate);
        if (mResult && pSave) {
            SaveToFile();
        } else {
            mBusy = false;;
        }
        return mResult;
    }

    /**
     * Boolean variant with the same busy, hook and save sequence.
     */
    public boolean SetFieldValue(int pRecord,String pFieldName, Boolean pFieldValue, boolean pCreate,boolean pSave)  {
        boolean mResult;
        if (!SetRecordPointer(pRecord) || mRecordDataPointer == null) return false;
        mBusy = true;
        mResult = SetFieldValue(mRecordRootPointer,mRecordDataPointer,pFieldName,pFieldValue,pCreate);
        if (mResult && pSave) {
            SaveToFile();
        } else {
            mBusy = false;;
        }
        return mResult;
    }

    /**
     * Double variant with the same busy, hook and save sequence.
     */
    public boolean SetFieldValue(int pRecord,String pFieldName, Double pFieldValue, boolean pCreate,boolean pSave)  {
        boolean mResult;
        if (!SetRecordPointer(pRecord) || mRecordDataPointer == null) return false;
        mBusy = true;
        mResult = SetFieldValue(mRecordRootPointer,mRecordDataPointer,pFieldName,pFieldValue,pCreate);
        if (mResult && pSave) {
            SaveToFile();
        } else {
            mBusy = false;;
        }
        return mResult;
    }

    // SET FieldValue
    public boolean SetFieldValue(int pRecord,String pFieldName, Object pFieldValue, boolean pCreate,boolean pSave)  {
        boolean mResult;
        if (!SetRecordPointer(pRecord) || mRecordDataPointer == null) return false;
        mBusy = true;
        mResult = SetFieldValue(mRecordRootPointer,mRecordDataPointer,pFieldName,pFieldValue,pCreate);
        if (mResult && pSave) {
            SaveToFile();
        } else {
            mBusy = false;;
        }
        return mResult;
    }

    // Start a CHANGE EVENT on the Driver
    public boolean SetRecordChanged(int pRecord, boolean pSave)   {
        if (!SetRecordPointer(pRecord)) return false;
        mBusy = true;
        DoAfterSetRecord(mRecordRootPointer);     // Run after-set procedure from driver with RAW Map
        if (pSave) {
            SaveToFile();
        } else {
            mBusy = false;;
        }
        return true;
    }

    public boolean SetRecordChanged(String pField,String pValue,boolean pSave)   {
        // Finds the record by a data-map field. A failed search yields -1, which SetRecordPointer
        // rejects, so nothing fires.
        if (!SetRecordPointer(LocateDataIndex(pField,pValue))) return false;
        mBusy = true;
        DoAfterSetRecord(mRecordRootPointer);
        if (pSave) {
            SaveToFile();
        } else {
            mBusy = false;;
        }
        return true;
    }

    // Add Record to data base
    public boolean AddRootRecord(LinkedTreeMap pRecord, boolean pSave)   {
        if (!TestActive()) {
            return false;
        }
        mBusy = true;
        ((ArrayList) mJsonObject).add(pRecord);
        DoAfterAddRecord(pRecord);
        if (pSave) {
            SaveToFile();
        } else {
            mBusy = false;;
        }
        return true;
    }



    // DRIVER MANAGEMENT ///////////
    protected void DoAfterSetRecord(LinkedTreeMap pRecord) {
        TcnDebugger.TcnDebuggerLogStack ("DoAfterSetRecord", "", DEBUG_TO_FILE);
        if (mTableDriver!=null) {
            mTableDriver.DoAfterSetRecord(this, pRecord);
        }
    }

    /**
     * Same pattern for additions; the driver receives the exact map object now stored in the
     * array.
     */
    protected void DoAfterAddRecord(LinkedTreeMap pRecord) {
        TcnDebugger.TcnDebuggerLogStack ("DoAfterAddRecord", "", DEBUG_TO_FILE);
        if (mTableDriver!=null) {
            mTableDriver.DoAfterAddRecord(this, pRecord);
        }
    }

    // EVENT RUNNED AFTER A SYNCROINIZATION MADE BY THE DRIVER
    protected void OnAfterPresetted() {
        mPresetted = true;
    }

    // PRESET
    public void DoPreset() {
        if  ((mType == TcnJsonTableType.tjttFileSyncroPreset) || (mType == TcnJsonTableType.tjttFileSyncro)) {
            LoadFromFile();
        }
        if  ((mType == TcnJsonTableType.tjttSyncroPreset) || (mType == TcnJsonTableType.tjttSyncro)) {
            if (mTableDriver!=null) {
                mTableDriver.DoSyncTable(this);
            }
        }
    }

    // EVENT RUNNED AFTER A SYNCROINIZATION MADE BY THE DRIVER
    protected void OnAfterSyncronized() {
    }

    // ONLY SINCRO TABLEs
    public void DoRefresh()   {
        // Only the non-preset types reload. The Preset variants keep the data from DoPreset, so
        // refreshing them does nothing.
        if (mType==TcnJsonTableType.tjttFileSyncro)  {
            LoadFromFile();
        }
        if (mType==TcnJsonTableType.tjttSyncro)  {
            if (mTableDriver!=null) {
                mTableDriver.DoSyncTable(this);
            }
        }
    }

    /**
     * No resources are held between calls, since file streams are opened and closed inside each
     * load or save.
     */
    public void Close()   {
        // Do nothing
    }



}
