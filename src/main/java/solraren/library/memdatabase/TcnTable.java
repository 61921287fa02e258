/*
 * Keeps an in-memory table whose content lives in a file handled by a TcnDatabase. Record reading,
 * writing, searching, sorting and patching are left to concrete subclasses, and the convenience
 * overloads here fill in mRecordIndex or default values before calling them. Loading and saving go
 * through mDatabase, so it must be set before almost any method runs. FileLoad fires
 * OnAfterFirstLoad once and stamps mResourceChanged. FileSave stamps mTimestamp and always clears
 * mBusy. Changing the suffix or the selected datetime closes the table and calls DoPreset.
 */
package solraren.library.memdatabase;

import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import solraren.library.debugger.TcnDebugger;
import solraren.library.utility.TcnDateTimeConversion;

/**
 * Raw types are suppressed because LinkedTreeMap and ArrayList are used without type arguments
 * throughout, for example in the patch arrays and SetAsArray.
 */
@SuppressWarnings("rawtypes") public abstract class TcnTable
{
    /**
     * Passed as the last argument of every TcnDebugger.TcnDebuggerLogStack call in the On* hooks
     * below.
     */
    public static final Boolean DEBUG_TO_FILE = false; // disable by false

    /**
     * Refreshed from the current date by FileSave on every save attempt, before FilesTableSave is
     * called.
     */
    public String mTimestamp = "";

    /**
     * TestActive only singles out tjttFile; every other type, or a null mSyncroTableType, goes
     * straight to a single FileLoad.
     */
    public enum TcnSyncroTableType
    {
        tjttFile,
        tjttFileSyncro,
        tjttSyncro,
        tjttPatch,
    }

    public String mFilePath;
    public String mFileName;
    /**
     * Changed only through FileSetSuffix, which also closes and presets the table; writing it any
     * other way would skip that reset.
     */
    private String mFileSuffix = "";
    /**
     * Only stored and returned in this class, and guarded by the same close-and-preset rule as the
     * suffix.
     */
    private String mDatetimeSelected = "";
    public String mRootExtension = "";
    public TcnDatabase mDatabase;


    public Object mJsonObject;

    /**
     * Cursor used by every overload that takes no record index, such as GetAsString(fieldname) and
     * SetChange(fieldname, value).
     */
    public int mRecordIndex;
    public LinkedTreeMap mJsonRecordRootPointer;
    public LinkedTreeMap mJsonRecordDataPointer;

    /**
     * TestActive returns true at once when this is set; Close clears it.
     */
    public boolean mActive = false;
    /**
     * Set after the first successful FileLoad and never cleared by Close, so OnAfterFirstLoad
     * fires only once per instance.
     */
    public boolean mLoaded = false;
    public boolean mSyncronyzed = false;
    public boolean mDoSyncro = false;
    /**
     * Cleared in FileSave's finally block whether the save succeeds or throws.
     */
    public boolean mBusy = false;
    public boolean mPresetted = false;
    /**
     * When set, OnAfterSyncronized and OnAfterPresetted remove this table from its database.
     */
    public boolean mRemoveAfterSyncro = false;
    // auto refresh time intervals
    public List<Integer> mAutoRefreshTimeList = new ArrayList<>();
    // set when the resource is changed
    public long mResourceChanged = 0;

    public List<Integer> mSortIndex = new ArrayList<Integer>();
    public TcnSyncroTableType mSyncroTableType;

    public String mFormioQueryPath = "";
    public String mFormioDataKey = "data";

    protected boolean mXmlAddRecordTimestamp = true;

    public ArrayList<ArrayList<TcnTableXml.TcnXmlRecordItem>> mXmlRecords = new ArrayList<>();
    public ArrayList<TcnTableXml.TcnXmlHeaderItem> mXmlHeader = new ArrayList<>();
    public ArrayList<ArrayList<TcnTableXml.TcnXmlRecordItem>> mAnswer = new ArrayList<>();

    public boolean mJsonRecordChanged = false;

    /**
     * These three are set together by JoinSet.
     */
    protected TcnTable mJoinTable = null;
    protected String mJoinMasterField = "";
    protected String mJoinSlaveField = "";

    // patch server
    public ArrayList<LinkedTreeMap> PatchArrayKeys = new ArrayList<>();
    /**
     * Each entry is a one-pair LinkedTreeMap built by the matching PatchAdd method, kept in
     * insertion order.
     */
    public ArrayList<LinkedTreeMap> PatchArrayIncrement = new ArrayList<>();
    public ArrayList<LinkedTreeMap> PatchArrayChange = new ArrayList<>();
    public ArrayList<LinkedTreeMap> PatchArrayAdd = new ArrayList<>();

    /** Test if the table is active and if not loads it. */
    public boolean TestActive() {
        // este table è gia aperta ?
        if(mActive)
            return true;
        // se tipo non File, forza caricamento senza testare il file
        if(mSyncroTableType == TcnSyncroTableType.tjttFile) {
            // A failed first load of a tjttFile table triggers FileSave to write the current
            // table, then the load at the return is retried. The save's own result is ignored and
            // the retry decides the outcome.
            if(FileLoad())
                return true;
            FileSave();
        }

        return FileLoad();
    }

    /**
     * Performs a real load rather than a check, so on success it has all of FileLoad's side
     * effects. TestFileExists asks the database without loading.
     */
    public boolean HasFile() {
        return FileLoad();
    }

    /**
     * Records are cleared without details, and mLoaded is left untouched.
     */
    public void Close() {
        this.ClearRecords(false);
        this.mActive = false;
        this.mPresetted = false;
    }

    public void Remove() {
        // Unregisters the table from its owning database.
        this.mDatabase.TablesRemove(this);
    }

    public boolean TestFileExists() {
        return this.mDatabase.FilesTableExists(this);
    }

    /**
     * Builds the bare file name without a path: name "list", suffix "b" and extension ".json" give
     * "list-b.json". An empty suffix gives "list.json".
     */
    public String FileGetFullName() {
        if (this.mFileSuffix.equals(""))
            return this.mFileName + this.mDatabase.mFilesExtension;
        else
            return this.mFileName + "-" + this.mFileSuffix + this.mDatabase.mFilesExtension;
    }

    /**
     * Gives only the directory: root path, then mRootExtension, then "/", then mFilePath, with no
     * trailing slash.
     */
    public String FileGetFullPath() {
        return this.mDatabase.mFilesRootPath + this.mRootExtension + "/" + this.mFilePath;
    }

    /**
     * Joins the directory and FileGetFullName. For example, root "/data", root extension "", path
     * "orders", name "list", suffix "b" and extension ".json" give "/data/orders/list-b.json".
     */
    public String FileGetFullPathName() {
        if (this.mFileSuffix.equals(""))
            return this.mDatabase.mFilesRootPath + this.mRootExtension + "/" +
                this.mFilePath + "/" +
                this.mFileName + this.mDatabase.mFilesExtension;
        else
            return this.mDatabase.mFilesRootPath + this.mRootExtension + "/" + this.mFilePath + "/" +
                this.mFileName + "-" + this.mFileSuffix + this.mDatabase.mFilesExtension;
    }

    /**
     * Same layout as the overload above, but the caller's suffix replaces mFileSuffix;
     * DoDeleteDetails uses it to name sibling files. A null suffix throws when equals is called on
     * it.
     */
    public String FileGetFullPathName(String suffix) {
        if (suffix.equals(""))
            return this.mDatabase.mFilesRootPath + this.mRootExtension + "/" +
                this.mFilePath + "/" +
                this.mFileName + this.mDatabase.mFilesExtension;
        else
            return this.mDatabase.mFilesRootPath + this.mRootExtension + "/" + this.mFilePath + "/" +
                this.mFileName + "-" + suffix + this.mDatabase.mFilesExtension;
    }

    public boolean FileDelete()
    {
        // The table is closed even when no file ends up being deleted.
        Close();
        // With an empty database file extension nothing is deleted and false is returned.
        if ( this.mDatabase.mFilesExtension.equals(""))
            return false;
        File f = new File(this.FileGetFullPathName());
        // Returns true whenever the file existed; the boolean from f.delete() is not examined.
        if (f.exists() ) {
            f.delete();
            return true;
        }
        return false;
    }

    public boolean FileLoad() {
        boolean canload;
        // The database does the actual reading; canload reports whether it succeeded.
        canload = this.mDatabase.FilesTableLoad(this);
        // Runs the first-load hook only on the first successful load. The hook sets mLoaded too,
        // so the assignment below repeats it.
        if ( !this.mLoaded && canload ) {
            this.OnAfterFirstLoad();
            this.mLoaded = true;
        }
        if ( canload ) {
            // Converting milliseconds to milliseconds leaves the value unchanged, so this is the
            // current epoch time in ms.
            this.mResourceChanged = TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis());

        }
        return canload;
    }

    /**
     * Any exception from the database save is printed and turned into a false result.
     */
    public boolean FileSave() {
        Date currentDateTime;
        currentDateTime = new Date();
        this.mTimestamp = TcnDateTimeConversion.TcnDateTimeToTimestamp(currentDateTime);
        try {
            return this.mDatabase.FilesTableSave(this);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.mBusy = false;
        }
        return false;
    }

    public String FileGetSuffix() { return this.mFileSuffix; }

    public String FileGetDatetimeSelected() { return this.mDatetimeSelected; }

    /**
     * Setting the current value is a no-op. A new value closes the table and runs DoPreset so the
     * subclass re-prepares against the new file name. A null value throws on equals.
     */
    public void FileSetSuffix(String value) {
        if( value.equals(this.mFileSuffix) )
            return;
        this.mFileSuffix = value;
        this.Close();
        this.DoPreset();
    }

    /**
     * Same no-op and close-then-preset rule as FileSetSuffix, applied to the selected datetime.
     */
    public void FileSetDatetimeSelected(String value) {
        if ( value.equals(this.mDatetimeSelected))
            return;
        this.mDatetimeSelected = value;
        this.Close();
        this.DoPreset();
    }

    /**
     * Delegates to the database with this table as context. The mask separator and sort order are
     * passed through unchanged.
     */
    public ArrayList<String> FilesGetTableList(String FileMaskSeparator, String OrderSort, boolean FilenameOnly) {
        return this.mDatabase.FilesGetTableList(this, FileMaskSeparator, OrderSort, FilenameOnly);
    }
    public ArrayList<String> FilesGetTableList(boolean FilenameOnly) {
        return this.mDatabase.FilesGetTableList(this, FilenameOnly);
    }

    public int FilesGetTableLastIndex() {
        return this.mDatabase.FilesGetTableLastIndex(this);
    }

    /**
     * Invoked by FileSetSuffix and FileSetDatetimeSelected right after Close.
     */
    public abstract void DoPreset();

    public abstract void DoRefresh();

    public abstract int GetAsIntegerTotal(String field);

    public abstract int GetAsIntegerMax(String field);

    public abstract int GetFieldsCount();

    public abstract String GetValuesPrefixSplitted(int recindex, String prefix);

    public abstract String GetFieldName(int fieldindex);

    public abstract String GetFieldValue(int fieldindex);

    public abstract int GetAsInteger(int recindex, String fieldname, int defaultvalue);

    public abstract Double GetAsDouble(int recindex, String fieldname, int defaultvalue);

    /**
     * Collects one value per record in record order, reading each with an empty-string default; an
     * empty table gives an empty list.
     */
    public ArrayList<String> GetAsStringArray(String fieldname) {
        ArrayList<String> values = new ArrayList<>();
        for (int c = 0; c < this.GetRecordCount(); c++) {
            values.add(this.GetAsString(c, fieldname));
        }
        return values;
    }

    /**
     * Missing values are read with a default of 0.
     */
    public ArrayList<Double> GetAsDoubleArray(String fieldname) {
        ArrayList<Double> values = new ArrayList<>();
        for (int c = 0; c < this.GetRecordCount(); c++) {
            values.add(this.GetAsDouble(c, fieldname, 0));
        }
        return values;
    }

    public abstract boolean GetAsBoolean(int recindex, String fieldname, boolean defaultvalue);

    public abstract String GetAsString(int recindex, String fieldname, String defaultvalue, ArrayList<ArrayList<TcnTableXml.TcnXmlRecordItem>> answer);

    public abstract int GetAsInteger(int recindex, String fieldname, int defaultvalue, ArrayList<ArrayList<TcnTableXml.TcnXmlRecordItem>> answer);

    public abstract int GetAsIntegerTotal(String fieldname, Object fieldtitle);

    public abstract int GetAsIntegerTotal(String fieldname, ArrayList<ArrayList<TcnTableXml.TcnXmlRecordItem>> answer);

    public abstract String GetAsString(int recindex, String fieldname, String defaultvalue);


    public String GetAsString(int recindex, String fieldname) {
       return this.GetAsString(recindex, fieldname, "");
    }

    /**
     * Like the other index-less getters, this reads the record at mRecordIndex.
     */
    public String GetAsString(String fieldname) {
        return this.GetAsString(this.mRecordIndex, fieldname, "");
    }

    public String GetAsString(String fieldname, String defaultvalue) {
        return this.GetAsString(this.mRecordIndex, fieldname, defaultvalue);
    }

    public int GetAsInteger(int recindex, String fieldname) {
        return this.GetAsInteger(recindex, fieldname, 0);
    }

    public int GetAsInteger(String fieldname) {
        // This call's result is discarded; only the second call's value is returned.
        this.GetAsInteger(this.mRecordIndex, fieldname, 0);
        return this.GetAsInteger(this.mRecordIndex, fieldname, 0);
    }

    public int GetAsInteger(String fieldname, int defaultvalue) {
        return this.GetAsInteger(this.mRecordIndex, fieldname, defaultvalue);
    }

    public boolean GetAsBoolean(int recindex, String fieldname) {
        return this.GetAsBoolean(recindex, fieldname, false);
    }

    public boolean GetAsBoolean(String fieldname) {
        return this.GetAsBoolean(this.mRecordIndex, fieldname, false);
    }

    public boolean GetAsBoolean(String fieldname, boolean defaultvalue) {
        return this.GetAsBoolean(this.mRecordIndex, fieldname, defaultvalue);
    }

    public abstract Object GetAsObject(int recindex, String fieldname);

    public abstract Object GetAsObject(String fieldname);

    public abstract void SetRecord(int recindex, ArrayList<String> keys, ArrayList<String> values, boolean applychange, boolean dodetails);

    public abstract void SetRecord(int recindex, Map<String, String> keyvalues, boolean applychange, boolean dodetails);

    abstract public boolean SetRecordData(int recindex, LinkedTreeMap recorddata, boolean applychange, boolean dodetails);

    public abstract int GetFieldsCount(int recIndex);

    public abstract String GetFieldValue(ArrayList<TcnTableXml.TcnXmlRecordItem> records, String fieldTag, String defaultFieldValue);

    public abstract boolean SetAsBoolean(int recindex, String fieldname, boolean value, boolean dochange, boolean dodetails);

    public abstract boolean SetAsString(int recindex, String fieldname, String value, boolean dochange, boolean dodetails);

    public abstract boolean SetAsArray(int recindex, String fieldname, ArrayList value, boolean dochange, boolean dodetails);

    abstract public boolean SetAsObject(int recindex, String fieldname, LinkedTreeMap value, boolean dochange, boolean dodetails);

    public boolean SetAsString(String fieldname, String value, boolean dochange, boolean dodetails) {
        return this.SetAsString(this.mRecordIndex, fieldname, value, dochange, dodetails);
    }

    public abstract boolean SetAsInteger(int recindex, String fieldname, int value, boolean dochange, boolean dodetails);

    public abstract boolean SetAsLong(int recindex, String fieldname, long value, boolean dochange, boolean dodetails);

    public boolean SetAsInteger(String fieldname, int value, boolean dochange, boolean dodetails) {
        return this.SetAsInteger(this.mRecordIndex, fieldname, value, dochange, dodetails);
    }

    public abstract boolean SetChange(int recindex, String fieldname, Object value);

    /**
     * ApplyChange runs only when SetChange succeeds. The applychange flag is handed to ApplyChange
     * as its dodetails parameter.
     */
    public boolean SetChange(int recindex, String fieldname, Object value , boolean applychange) {
        if( !this.SetChange(recindex, fieldname, value) )
            return false;

        return this.ApplyChange(applychange);
    }

    /**
     * Records the change on the cursor record without applying it.
     */
    public boolean SetChange(String fieldname, Object value) {
        return this.SetChange(this.mRecordIndex, fieldname, value);
    }

    /**
     * Same flow as the indexed overload, aimed at mRecordIndex.
     */
    public boolean SetChange(String fieldname, Object value, boolean applychange) {
        if( !this.SetChange(this.mRecordIndex, fieldname, value) )
            return false;

        return this.ApplyChange(applychange);
    }

    public abstract boolean ApplyChange(boolean dodetails);

    public abstract boolean FindSetAsString(String mastername, String masterfield, String fieldname, String value, boolean dochange, boolean dodetails);

    public abstract boolean FindSetAsBoolean(String mastername, String masterfield, String fieldname, boolean value, boolean dochange, boolean dodetails);

    public abstract void AddRecord(ArrayList<String> keys, ArrayList<String> values, boolean applychange);

    public abstract void AddRecord(String[] keys, String[] values, boolean applychange);

    public abstract void AddRecord(ArrayList<String> keys, ArrayList<String> values, boolean applychange, boolean dodetails, boolean dorecalltriggers);

    public abstract void AddRecord(String[] keys, String[] values, boolean applychange, boolean dodetails, boolean dorecalltriggers);

    public abstract void AddRecord(Map<String, String> keyvalues, boolean applychange, boolean dodetails, boolean dorecalltriggers);

    /** aggiunge un recod con VALORI Object e non solo String come da firmare i metodi methodi AddRecod */
    abstract public void AddRecordObject(LinkedTreeMap recorddata, boolean applychange, boolean dodetails, boolean dorecalltriggers);

    public abstract boolean MoveRecord(TcnTable toTable, int recindex, boolean applychange, boolean dodetails);

    public abstract boolean DelRecord(boolean applychange, boolean dodetails);

    public abstract boolean DelRecord(int recindex, boolean applychange, boolean dodetails);

    public abstract boolean DelRecord(LinkedTreeMap recorddata, boolean applychange, boolean dodetails);

    public abstract void FindQueryContains(String fieldname, String fieldvalue);

    public abstract void FindQueryWhere(String fieldname, String fieldvalue);

    public abstract String FindGetAsString(String mastername, String masterfield, String fieldname, String defvalue);

    public abstract boolean FindGetAsBoolean(String mastername, String masterfield, String fieldname, boolean defvalue);

    public abstract int FindGetAsInteger(String mastername, String masterfield, String fieldname, int defvalue);

    public abstract int GetFieldNo(ArrayList<TcnTableXml.TcnXmlRecordItem> records, String fieldTag);

    public abstract String GetFieldName(int recIndex, int fieldIndex);

    public abstract String GetFieldValue(int recIndex, int fieldIndex);

    public abstract int GetRecordCount();

    public abstract List<String> GetFieldNameList(boolean addNoColumn);

    public abstract int GetRecNo(String fieldname, String fieldvalue);

    public abstract int FindRecNo(String fieldname, String fieldvalue);

    public abstract boolean PatchApply(boolean writeflag, boolean canfallback);

    // indica se è abilitato l'ordinameto
    public abstract boolean DoSortNumberIndex(String fieldname);
    public abstract boolean DoSortStringIndex(String fieldname);

    abstract public void ClearRecords(boolean dodetails);

    /**
     * The first argument becomes the master field and joinfield becomes the slave field.
     */
    public void JoinSet(String mastername, TcnTable jointable, String joinfield) {
        this.mJoinTable = jointable;
        this.mJoinMasterField = mastername;
        this.mJoinSlaveField = joinfield;
    }


    /**
     * Empties the key, increment and array-add lists; PatchArrayChange is left as it is.
     */
    public void PatchPreset() {
        this.PatchArrayKeys.clear();
        this.PatchArrayIncrement.clear();
        this.PatchArrayAdd.clear();
    }

    /**
     * Each call appends a separate entry, so adding the same key twice gives two pairs rather than
     * an overwrite.
     */
    public void PatchAddKey(String key, Object value) {
        LinkedTreeMap pair = new LinkedTreeMap();
        pair.put(key,value);
        this.PatchArrayKeys.add(pair);
    }
    public void PatchAddIncrement(String key, Object value) {
        LinkedTreeMap pair = new LinkedTreeMap();
        pair.put(key,value);
        this.PatchArrayIncrement.add(pair);
    }
    public void PatchAddChange(String key, Object value) {
        LinkedTreeMap pair = new LinkedTreeMap();
        pair.put(key,value);
        this.PatchArrayChange.add(pair);
    }
    /**
     * The list value is stored as given, under a single key.
     */
    public void PatchAddArrayAdd(String key, ArrayList value) {
        LinkedTreeMap pair = new LinkedTreeMap();
        pair.put(key,value);
        this.PatchArrayAdd.add(pair);
    }

    /**
     * Logs, marks the table synchronized and then, if requested, removes it from the database.
     * After that the caller should not rely on the table staying registered.
     */
    protected void OnAfterSyncronized() {
        TcnDebugger.TcnDebuggerLogStack("OnAfterSyncronized", this.FileGetFullName(), DEBUG_TO_FILE);
        this.mSyncronyzed = true;
        if (this.mRemoveAfterSyncro)
            this.Remove();
    }

    /**
     * Sets mLoaded itself, so subclasses that override it without calling super still leave
     * FileLoad to set it.
     */
    protected void OnAfterFirstLoad() {
        TcnDebugger.TcnDebuggerLogStack("OnAfterFirstLoad", this.FileGetFullName(), DEBUG_TO_FILE);
        this.mLoaded = true;
    }

    /**
     * Marks the preset as done and, like the sync hook, may unregister the table.
     */
    protected void OnAfterPresetted() {
        TcnDebugger.TcnDebuggerLogStack("OnAfterPresetted", this.FileGetFullName(), DEBUG_TO_FILE);
        this.mPresetted = true;
        if (this.mRemoveAfterSyncro)
            this.Remove();
    }

    /**
     * Lists this table's files by name and treats each listed name other than the base name as a
     * suffix. If no record has fieldname equal to that name, the file at FileGetFullPathName(name)
     * is deleted. For example, with base "orders", listed names "orders", "17" and "42", and
     * records whose field holds only "17", only the "orders-42" file is removed.
     */
    public void DoDeleteDetails(String fieldname) { // master FK
        // Nothing is deleted if the table cannot be activated.
        if (!this.TestActive())
            return;
        // With zero records nothing is deleted at all.
        if (this.GetRecordCount() < 1)
            return;
        ArrayList<String> files = this.FilesGetTableList(true);
        for (int c = 0; c < files.size(); c++) {
            // Skips the entry matching the table's own base name so the master file itself is
            // never removed here.
            if (!Objects.equals(files.get(c), this.mFileName)) {
                // A negative record number means no record references this suffix.
                if ( this.FindRecNo(fieldname,files.get(c)) < 0 ) {
                    this.FileGetFullPathName(files.get(c));
                    File f = new File(this.FileGetFullPathName(files.get(c)));
                    // Files already missing are skipped, and the result of delete is not examined.
                    if ( f.exists() ) {
                        f.delete();
                    }
                }
            }
        }
    }


}
