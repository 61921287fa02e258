/*
 * Keeps a table in memory as a list of records, where each record is an ordered list of
 * field-name/value string pairs, alongside a separate list of header index/value pairs. Each
 * constructor registers the table in its database's mMainTableList, so the database can reach
 * every table built this way. Reads go by record and field position or by field name, with a
 * default when nothing matches. Finds scan the records for a matching value, and sets can add
 * missing fields and save. Adding, changing and deleting records notify the database's sync
 * driver, but only when callbacks are requested, mDoSyncro is on and a driver exists.
 */
package solraren.library.memdatabase;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Several overridden members at the end only return a fixed value, so callers get true, false, 0,
 * "" or null from them whatever the input.
 */
public class TcnTableXml extends TcnTable {

    /**
     * Field name for the generated record id, which AddRecord puts first in a local record when
     * mXmlAddRecordTimestamp is set.
     */
    public static final String XML_TABLE_DATA_RCID = "RecId";

    /**
     * Describes a column: its name, whether it belongs to the key, and a free parameter string;
     * XmlFieldNames and XmlFieldKeys read these.
     */
    public static class TcnXmlFieldItem {
        public String Name;           // Field name
        public boolean Key;
        public String Param;          // Field parameter

        public TcnXmlFieldItem(String mName, boolean mKey, String mParam) {
            Param = "";
            Name = mName;
            Key = mKey;
            if (!mParam.equals(null)) Param = mParam;
        }

        public TcnXmlFieldItem(String mName) {
            Name = mName;
            Key = false;
            Param = "";
        }

        public String GetName() {
            return Name;
        }
    }

    public static class TcnXmlHeaderItem {
        public String Index;          // Field name
        public String Value = "";     // Field value

        public TcnXmlHeaderItem(String mIndex, String mValue) {
            Index = mIndex;
            if (!mValue.equals(null)) Value = mValue;
        }
    }

    /**
     * One name/value cell of a record; a record is an ArrayList of these, kept in insertion order.
     */
    public static class TcnXmlRecordItem {
        public String FieldName;       // Field name
        public String Value = "";      // Field value

        public TcnXmlRecordItem(String mObjectName, String mObjectValue) {
            FieldName = mObjectName;
            // A null value leaves Value as "", so readers of Value never see null from this
            // constructor.
            if (mObjectValue != null) Value = mObjectValue;
        }

        public TcnXmlRecordItem(String mObjectValue) {
            // Builds an unnamed cell, which no name lookup in this class can match unless it
            // searches for "".
            FieldName = "";
            if (!mObjectValue.equals(null)) Value = mObjectValue;
        }

        public String GetValue() {
            return Value;
        }
    }


    /**
     * Column list in order; XmlUpdateKeyValues uses a key's position here as the index of its cell
     * inside a record.
     */
    public ArrayList<TcnXmlFieldItem> mFields = new ArrayList<TcnXmlFieldItem>();
    public ArrayList<String> mKeyNames = new ArrayList<String>();
    /**
     * Filled by position to match mKeyNames; XmlUpdateKeyValues replaces entries with set, so it
     * must already hold as many entries as mKeyNames.
     */
    public ArrayList<String> mKeyValues = new ArrayList<String>();

    /**
     * Sequence part of generated record ids; it is per table instance and grows by one for each
     * record that gets an id.
     */
    private int mRecIDCounter = 0;

    /***********************************
     * Init table object
     *
     * @pFileName      File name (Without path)
     * @pFilePath      Path only (Without filename)
     */
    public TcnTableXml(TcnDatabase mDatabase, String pFilePath, String pFileName, boolean pDoSyncro) {
        // Link this obj to main list of database

        mFileName = pFileName;
        mFilePath = pFilePath;

        mDoSyncro = pDoSyncro;

        this.mDatabase = mDatabase;
        // Registration happens in every constructor, because the other two delegate here.
        this.mDatabase.mMainTableList.add(this);
    }

    public TcnTableXml(TcnDatabase mDatabase, String pFilePath, String pFileName, String pUrl, boolean pDoSyncro) {
        this(mDatabase, pFilePath, pFileName, pDoSyncro);

        // Set after delegation, so the table is already in the database list when the URL is
        // stored.
        mFormioQueryPath = pUrl;
    }

    // pFile holds the path at index 0 and the file name at index 1
    public TcnTableXml(TcnDatabase mDatabase, String[] pFile, boolean pDoSyncro) {
        this(mDatabase, pFile[0], pFile[1], pDoSyncro);
    }

    /***********************************
     * @return Number of records
     */
    @Override
    public int GetRecordCount() {
        TestActive();
        return mXmlRecords.size();
    }


    @Override
    public int GetFieldsCount(int mRecord) {
        TestActive();
        // An index at or beyond the end gives 0 rather than an exception.
        if (mXmlRecords.size() <= mRecord) return 0;

        return mXmlRecords.get(mRecord).size();
    }

    @Override
    public void ClearRecords(boolean pSave) {
        // TestActive is only called when the clear will also be saved.
        if (pSave) TestActive();
        mXmlRecords.clear();
        if (pSave) FileSave();
    }

    /***********************************
     * @param mRecord   Record location.
     * @param mField    Field location.
     * @return Return the filed name
     */
    @Override
    public String GetFieldName(int mRecord, int mField) {
        TestActive();

        // Both bounds are checked in turn, so a missing record or a missing field gives "" instead
        // of throwing.
        if (mXmlRecords.size() <= mRecord) return "";
        if (mXmlRecords.get(mRecord).size() <= mField) return "";
        return (mXmlRecords.get(mRecord).get(mField).FieldName);
    }

    /***********************************
     * @param mRecord   Record location.
     * @param mField    Field location.
     * @return Return the value of a Field.
     */
    @Override
    public String GetFieldValue(int mRecord, int mField) {
        TestActive();

        if (mXmlRecords.size() <= mRecord) return "";
        if (mXmlRecords.get(mRecord).size() <= mField) return "";

        return (mXmlRecords.get(mRecord).get(mField).Value);
    }

    /***********************************
     * @param pRecord     Record where get value of field
     * @param pFielName   Field to get value of range nn,jj,yy
     * @param pDefValue   Default value returned
     * @return Return the value of a Field.
     */
    @Override
    public String GetFieldValue(ArrayList<TcnXmlRecordItem> pRecord, String pFielName, String pDefValue) {
        // pFielName may list several names separated by commas. Records are scanned in field order
        // and the first cell matching any listed name wins, so for names "b,a" and a record [a=1,
        // b=2] the result is "1".
        String[] mFields = pFielName.split(",");
        for (TcnXmlRecordItem mItem : pRecord) {
            for (int mIndex = 0; mIndex < mFields.length; mIndex++) if (mItem.FieldName.equals(mFields[mIndex]))
                return mItem.Value;
        }
        return pDefValue;
    }

    @Override
    public int GetFieldNo(ArrayList<TcnXmlRecordItem> mMemoryList, String pFielName) {
        // Matches the whole name exactly, with no comma splitting, and returns the position of the
        // first match or -1.
        int mIndex = 0;
        for (TcnXmlRecordItem mNode : mMemoryList) {
            if (mNode.FieldName.equals(pFielName)) return mIndex;
            mIndex++;
        }
        return -1;
    }

    @Override
    public String GetAsString(int mRecord, String mField, String pDefValue, ArrayList<ArrayList<TcnXmlRecordItem>> mMemoryList) {
        TestActive();
        // With an empty list, size - 1 is -1, so record 0 already returns the default.
        if (mRecord > mMemoryList.size() - 1) return pDefValue;
        return (GetFieldValue(mMemoryList.get(mRecord), mField, pDefValue));
    }

    @Override
    public String GetAsString(int mRecord, String pFieldName, String pDefValue) {
        return (GetAsString(mRecord, pFieldName, pDefValue, mXmlRecords));
    }

    @Override
    public int GetAsInteger(int mRecord, String mField, int pDefValue, ArrayList<ArrayList<TcnXmlRecordItem>> mMemoryList) {
        TestActive();
        if (mRecord > mMemoryList.size() - 1) return pDefValue;
        try {
            // A missing field yields "", which makes parseInt throw, so missing, empty and
            // non-numeric values all give pDefValue.
            return (Integer.parseInt(GetFieldValue(mMemoryList.get(mRecord), mField, "")));
        } catch (NumberFormatException e) {
            return pDefValue;
        }
    }

    @Override
    public int GetAsInteger(int mRecord, String mField, int pDefValue) {
        return (GetAsInteger(mRecord, mField, pDefValue, mXmlRecords));
    }

    @Override
    public boolean GetAsBoolean(int mRecord, String pFieldName, boolean pDefValue) {
        String pDummy = GetAsString(mRecord, pFieldName, "");

        // Case is ignored, so "TRUE" reads as true; any other text, including a missing field,
        // gives pDefValue.
        if (pDummy.toLowerCase().equals("true")) return (true);
        if (pDummy.toLowerCase().equals("false")) return (false);
        return (pDefValue);
    }

    @Override
    public Double GetAsDouble(int mRecord, String mField, int pDefValue) {
        Double fDummy = 0.0;
        return (fDummy);
    }

    @Override
    public int GetAsIntegerTotal(String mField, ArrayList<ArrayList<TcnXmlRecordItem>> mMemoryList) {
        int mQty = 0;
        int mIndx = 0;
        TestActive();
        // Cells that are missing or not integers count as 0, so values "3", "x", "5" total 8.
        for (ArrayList<TcnXmlRecordItem> mList : mMemoryList) {
            mQty += GetAsInteger(mIndx, mField, 0, mMemoryList);
            mIndx++;
        }
        return (mQty);
    }

    @Override
    public int GetAsIntegerTotal(String mField) {
        return (GetAsIntegerTotal(mField, mXmlRecords));
    }

    public int GetAsIntegerMax(String mField, ArrayList<ArrayList<TcnXmlRecordItem>> mMemoryList) {
        // The running maximum starts at 0, so if every value is negative or unparsable the result
        // is 0.
        int mQty = 0;
        int mCurrent = 0;
        int mIndx = 0;
        TestActive();
        for (ArrayList<TcnXmlRecordItem> mList : mMemoryList) {
            mCurrent = GetAsInteger(mIndx, mField, 0, mMemoryList);
            if (mCurrent > mQty) mQty = mCurrent;
            mIndx++;
        }
        return (mQty);
    }

    @Override
    public int GetAsIntegerMax(String mField) {
        return (GetAsIntegerMax(mField, mXmlRecords));
    }

    @Override
    public String GetValuesPrefixSplitted(int mRecord, String pPrefix) {
        String pResponse = "";

        TestActive();

        if (mXmlRecords.size() <= mRecord) return "";

        // The prefix is stripped from each matching name and the pairs are joined in field order;
        // prefix "cfg_" over [cfg_a=1, x=9, cfg_b=2] gives "a=1;b=2;".
        for (TcnXmlRecordItem mField : mXmlRecords.get(mRecord)) {
            if (mField.FieldName.startsWith(pPrefix)) {
                pResponse += mField.FieldName.substring(pPrefix.length()) + "=" + mField.Value + ";";
            }
        }
        return (pResponse);
    }

    @Override
    public boolean SetAsString(int mRecord, String pFieldName, String pParam, boolean pAddIfMissing, boolean pSave) {
        boolean mChanged = false;

        TestActive();
        // mBusy is cleared on every return path except the one that saves, where it is left set
        // when FileSave is called.
        mBusy = true;
        // On an empty table with pAddIfMissing, a record holding only this field is created first.
        // For mRecord 0, the set that follows finds the value already equal and returns false. For
        // mRecord 2, the range check fails and false is returned, but the new record stays.
        if ((mXmlRecords.size() == 0) && pAddIfMissing) AddRecord(new String[]{pFieldName}, new String[]{pParam}, false);
        if (mRecord > mXmlRecords.size() - 1) {
            mBusy = false;
            return false;
        }
        // The field name is matched exactly here, with no comma splitting as in the getters.
        mChanged = XmlSetFieldValue(mXmlRecords.get(mRecord), pFieldName, pParam, pAddIfMissing);

        if (pSave) FileSave();
        else mBusy = false;
        return (mChanged);
    }

    @Override
    public boolean SetAsInteger(int mRecord, String pFieldName, int pParam, boolean pAddIfMissing, boolean pSave) {
        boolean mChanged = false;

        TestActive();
        mBusy = true;
        // Same flow as SetAsString; the int is stored as its decimal text, so GetAsInteger can
        // parse it back.
        if ((mXmlRecords.size() == 0) && pAddIfMissing) AddRecord(new String[]{pFieldName}, new String[]{String.valueOf(pParam)}, false);
        if (mRecord > mXmlRecords.size() - 1) {
            mBusy = false;
            return false;
        }

        mChanged = XmlSetFieldValue(mXmlRecords.get(mRecord), pFieldName, String.valueOf(pParam), pAddIfMissing);
        if (pSave) FileSave();
        else mBusy = false;
        return (mChanged);
    }

    @Override
    public boolean SetAsBoolean(int mRecord, String pFieldName, boolean pParam, boolean pAddIfMissing, boolean pSave) {
        boolean mChanged = false;

        TestActive();
        mBusy = true;
        // The boolean is stored as "true" or "false", which GetAsBoolean reads back
        // case-insensitively.
        if ((mXmlRecords.size() == 0) && pAddIfMissing) AddRecord(new String[]{pFieldName}, new String[]{String.valueOf(pParam)}, false);
        if (mRecord > mXmlRecords.size() - 1) {
            mBusy = false;
            return false;
        }
        mChanged = XmlSetFieldValue(mXmlRecords.get(mRecord), pFieldName, String.valueOf(pParam), pAddIfMissing);
        if (pSave) FileSave();
        else mBusy = false;
        return (mChanged);
    }

    @Override
    public int FindRecNo(String pFieldToFind, String pValueToFind) {
        TestActive();

        // mRecordIndex is shared state: after a miss it is left equal to the record count, and the
        // Find*Get methods overwrite it with the result.
        mRecordIndex = 0;
        for (ArrayList<TcnXmlRecordItem> mList : mXmlRecords) {
            if (GetFieldValue(mList, pFieldToFind, "").equals(pValueToFind)) return (mRecordIndex);
            mRecordIndex++;
        }
        return (-1);
    }

    @Override
    public String FindGetAsString(String pFieldToFind, String pFieldToGet, String pValueToFind, String pDefValue) {
        mRecordIndex = FindRecNo(pFieldToFind, pValueToFind);
        if (mRecordIndex >= 0)
            return (GetFieldValue(mXmlRecords.get(mRecordIndex), pFieldToGet, pDefValue));
        else
            return (pDefValue);
    }

    @Override
    public int FindGetAsInteger(String pFieldToFind, String pFieldToGet, String pValueToFind, int pDefValue) {
        mRecordIndex = FindRecNo(pFieldToFind, pValueToFind);
        if (mRecordIndex >= 0) {
            try {
                return (Integer.parseInt(GetFieldValue(mXmlRecords.get(mRecordIndex), pFieldToGet, "")));
            } catch (NumberFormatException e) {
                return pDefValue;
            }
        }
        return (pDefValue);
    }

    @Override
    public boolean FindGetAsBoolean(String pFieldToFind, String pFieldToGet, String pValueToFind, boolean pDefValue) {
        mRecordIndex = FindRecNo(pFieldToFind, pValueToFind);
        // Once a record is found, a missing or non-"true" field gives false rather than pDefValue;
        // pDefValue is used only when no record matches.
        if (mRecordIndex >= 0)
            return (GetFieldValue(mXmlRecords.get(mRecordIndex), pFieldToGet, "").toLowerCase().equals("true"));
        else
            return (pDefValue);
    }

    @Override
    public boolean FindSetAsString(String pFieldToFind, String pFieldToSet, String pValueToFind, String pValueToSet, boolean pAppend, boolean pSave) {
        boolean mFound = false;
        boolean mChanged = false;

        TestActive();
        // Only the first matching record is updated
        for (ArrayList<TcnXmlRecordItem> mList : mXmlRecords) {
            if (GetFieldValue(mList, pFieldToFind, "").equals(pValueToFind)) {
                mFound = true;
                // Inside a matching record the target field is always added if absent.
                mChanged = XmlSetFieldValue(mList, pFieldToSet, pValueToSet, true);
                break;
            }
        }
        // With pAppend and no match, a new two-field record is added that holds the search pair
        // and the set pair.
        if (!mFound && pAppend) {
            AddRecord(new String[]{pFieldToFind, pFieldToSet}, new String[]{pValueToFind, pValueToSet}, false);
            mChanged = true;
        }

        // The result is true only when something changed and it was saved; a change made with
        // pSave false still returns false.
        if (mChanged && pSave) {
            FileSave();
            return true;
        }

        return false;
    }
    @Override
    public boolean FindSetAsBoolean(String pFieldToFind, String pFieldToSet, String pValueToFind, boolean pValueToSet, boolean pAppend, boolean pSave) {
        // The boolean is turned into "true" or "false" text and handed to the string version.
        return (FindSetAsString(pFieldToFind, pFieldToSet, pValueToFind, (pValueToSet ?"true":"false"), pAppend, pSave));
    }

    @Override
    public void FindQueryWhere(String pFieldToFind, String pValueToFind) {
        TestActive();

        // mAnswer receives the same record list objects, not copies, so edits made through it
        // change the table.
        mAnswer.clear();
        for (ArrayList<TcnXmlRecordItem> mList : mXmlRecords) {
            if (GetFieldValue(mList, pFieldToFind, "").equals(pValueToFind))
                mAnswer.add(mList);
        }
    }

    @Override
    public void FindQueryContains(String pFieldToFind, String pValueToFind) {
        TestActive();

        mAnswer.clear();
        for (ArrayList<TcnXmlRecordItem> mList : mXmlRecords) {
            // A missing field reads as "", and every string contains "", so an empty search value
            // selects all records.
            if (GetFieldValue(mList, pFieldToFind, "").contains(pValueToFind))
                mAnswer.add(mList);
        }
    }

    @Override
    public boolean DoSortStringIndex(String pFieldToFind) {
        String mValueToCompare = "";
        String mValueActive = "";
        boolean mDone = false;
        int mCounter = 0;
        int mRecNo = 0;

        TestActive();
        // mSortIndex ends up holding record positions ordered by the field's text, compared with
        // String.compareTo, which is case-sensitive.
        mSortIndex.clear();
        for (ArrayList<TcnXmlRecordItem> mList : mXmlRecords) {
            mValueToCompare = GetFieldValue(mList, pFieldToFind, "");
            mDone = false;
            if (mSortIndex.size() != 0) {
                for (mCounter = 0; mCounter < mSortIndex.size(); mCounter++) {
                    mValueActive = GetFieldValue(mXmlRecords.get(mSortIndex.get(mCounter)), pFieldToFind, "");
                    // The new record goes before the first entry that is strictly greater, so
                    // equal values keep record order. Values "b","a","b" give [0], then [1,0],
                    // then [1,0,2].
                    if (mValueToCompare.compareTo(mValueActive) < 0) {
                        mSortIndex.add(mCounter, mRecNo);
                        mDone = true;
                        break;
                    }
                }
            } else {
                mSortIndex.add(mRecNo);
                mDone = true;
            }
            if (!mDone) mSortIndex.add(mRecNo);
            mRecNo++;
        }
        return (true);
    }

    public String HeaderGetAsString(String pIndex) {
        TestActive();

        // Header entries are the outer loop, so the first entry in header order matching any
        // listed name wins, whatever the order of the names.
        String[] mIndexs = pIndex.split(",");
        for (int i = 0; i < mXmlHeader.size(); i++) {
            for (int i2 = 0; i2 < mIndexs.length; i2++) {
                if (mXmlHeader.get(i).Index.equals(mIndexs[i2]))
                    return mXmlHeader.get(i).Value;
            }
        }
        return "";
    }

    public boolean HeaderSetAsString(String pIndex, String pValue, boolean pSave) {
        int i = 0;
        TestActive();

        // Here the index is matched whole, with no comma splitting; a missing index is appended,
        // an existing one is overwritten, and the result is always true.
        for (i = 0; i < mXmlHeader.size(); i++) {
            if (mXmlHeader.get(i).Index.equals(pIndex)) break;
        }

        if (i >= mXmlHeader.size()) {
            mXmlHeader.add(new TcnXmlHeaderItem(pIndex, pValue));
            if (pSave) FileSave();
            return true;
        } else {
            mXmlHeader.get(i).Value = pValue;
            if (pSave) FileSave();
            return true;
        }
    }

    public boolean HeaderSetAsInteger(String pIndex, int pValue, boolean pSave) {
        return false;
    }

    public int HeaderGetAsInteger(String pIndex) {
        try {
            // A missing index gives "", which makes parseInt throw, so the result is 0 for missing
            // and non-numeric entries alike.
            return (Integer.parseInt(HeaderGetAsString(pIndex)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void AddRecord(ArrayList<String> mNewFields, ArrayList<String> mNewValues, boolean pSave, boolean mCallback, boolean mIsLocal) {
        TestActive();

        mBusy = true;
        ArrayList<TcnXmlRecordItem> mNewRecord = new ArrayList<TcnXmlRecordItem>();

        // The id is device id, current epoch milliseconds and the counter left-padded with zeros
        // to six digits; counter 7 becomes "000007". Larger counters keep all their digits, since
        // leftPad does not truncate.
        if (mIsLocal && mXmlAddRecordTimestamp) {
            // Table is with TIMESTAMP for each record
            mNewRecord.add(new TcnXmlRecordItem(XML_TABLE_DATA_RCID, (mDatabase.mApiDeviceId + "-" +
                    Calendar.getInstance().getTimeInMillis() + "-" + StringUtils.leftPad(String.valueOf(mRecIDCounter), 6, "0"))));
            mRecIDCounter++;
        }

        // Fields and values are paired by position, and extra entries in the longer list are
        // dropped; three names with two values give two cells.
        for (int i = 0; i < Math.min(mNewFields.size(), mNewValues.size()); i++) {
            mNewRecord.add(new TcnXmlRecordItem(mNewFields.get(i), mNewValues.get(i)));
        }

        // The sync driver is notified only after the record is in mXmlRecords.
        mXmlRecords.add(mNewRecord);

        OnAfterAddRecord(mNewRecord, mCallback);
        if (pSave) FileSave();
        else mBusy = false;
    }

    @Override
    public void AddRecord(ArrayList<String> mNewFields, ArrayList<String> mNewValues, boolean pSave) {
        AddRecord(mNewFields, mNewValues, pSave, true, true);
    }

    @Override
    public void AddRecord(String[] mNewFields, String[] mNewValues, boolean pSave, boolean mCallback, boolean mIsLocal) {
        ArrayList<String> pNewFields = new ArrayList<String>(Arrays.asList(mNewFields));
        ArrayList<String> pNewValues = new ArrayList<String>(Arrays.asList(mNewValues));

        AddRecord(pNewFields, pNewValues, pSave, mCallback, mIsLocal);
    }

    @Override
    public void AddRecord(String[] mNewFields, String[] mNewValues, boolean pSave) {
        AddRecord(mNewFields, mNewValues, pSave, true, true);
    }

    @Override
    public void AddRecord(Map<String, String> mNewValues, boolean pSave, boolean mCallback, boolean mIsLocal) {
        ArrayList<String> mNewFields = new ArrayList<String>();
        ArrayList<String> mValues = new ArrayList<String>();

        // Field order follows the map's own iteration order.
        Iterator mIt = mNewValues.entrySet().iterator();
        while (mIt.hasNext()) {
            Map.Entry mPair = (Map.Entry) mIt.next();
            mNewFields.add((String) mPair.getKey());
            mValues.add((String) mPair.getValue());
        }
        AddRecord(mNewFields, mValues, pSave, mCallback, mIsLocal);
    }

    @Override
    public void AddRecordObject(LinkedTreeMap mObject, boolean pSave, boolean mCallback, boolean mIsLocal) {
    }

    @Override
    public boolean MoveRecord(TcnTable pTable, int mRecord, boolean pRemove, boolean pSave) {
        TestActive();

        // The bound is checked through pTable's GetRecordCount, while the record is taken from
        // pTable.mXmlRecords.
        if (mRecord > pTable.GetRecordCount() - 1) return false;

        // The same list object is appended, so without pRemove both tables share that record and
        // changes through either show in both.
        mXmlRecords.add(pTable.mXmlRecords.get(mRecord));
        if (pRemove) {
            pTable.mXmlRecords.remove(mRecord);
        }
        if (pSave) {
            FileSave();
            // Both tables are saved, since each one's record list changed or now holds a shared
            // record.
            pTable.FileSave();
        }
        return (true);
    }

    @Override
    public void SetRecord(int mRecord, ArrayList<String> mNewFields, ArrayList<String> mNewValues, boolean pSave, boolean mCallback) {
        TestActive();
        mBusy = true;

        // Each pair goes through SetAsString with add-if-missing and no save, so each changed
        // field fires its own field callback before the record callback.
        for (int i = 0; i < Math.min(mNewFields.size(), mNewValues.size()); i++) {
            SetAsString(mRecord, mNewFields.get(i), mNewValues.get(i), true, false);
        }

        // mRecord must be a valid index here, because the record is fetched directly for the
        // callback.
        OnAfterSetRecord(mXmlRecords.get(mRecord), mCallback);

        if (pSave) FileSave();
        else mBusy = false;
    }

    @Override
    public void SetRecord(int mRecord, Map<String, String> mNewValues, boolean pSave, boolean mCallback) {
        ArrayList<String> mNewFields = new ArrayList<String>();
        ArrayList<String> mValues = new ArrayList<String>();

        Iterator mIt = mNewValues.entrySet().iterator();
        while (mIt.hasNext()) {
            Map.Entry mPair = (Map.Entry) mIt.next();
            mNewFields.add((String) mPair.getKey());
            mValues.add((String) mPair.getValue());
        }
        SetRecord(mRecord, mNewFields, mValues, pSave, mCallback);
    }

    @Override
    public boolean SetRecordData(int mRecord, LinkedTreeMap mValues, boolean pNew, boolean pSave) {
        // SetRecordData is NOT SUPPORTED from TcnTableXml obj
        return false;
    }

    @Override
    public boolean DelRecord(int mRecord, boolean pSave, boolean mCallback) {
        TestActive();
        mBusy = true;
        if (mRecord > mXmlRecords.size() - 1) {
            mBusy = false;
            return false;
        }

        // The driver is told before removal, so the index still points at the record being
        // deleted.
        OnBeforeDelRecord(mRecord, mCallback);

        // The cell list is emptied before removal, so any other holder of the same list, such as
        // mAnswer or a table it was moved to, sees an empty record.
        mXmlRecords.get(mRecord).clear();
        mXmlRecords.remove(mRecord);

        if (pSave) FileSave();
        else mBusy = false;
        return (true);
    }

    @Override
    public boolean DelRecord(LinkedTreeMap mRecord, boolean pSave, boolean mCallback) {
        return false;
        // Now use this function is not supported
    }

    @Override
    public boolean DelRecord(boolean pSave, boolean mCallback) {
        return false;
        // Now use this function is not supported
    }

    private void OnAfterAddRecord(ArrayList<TcnXmlRecordItem> pRecord, boolean mCallback) {
        // Each of the three conditions is enough to skip the driver: callbacks off for this call,
        // syncing off for the table, or no driver.
        if (!mCallback || !mDoSyncro || mDatabase.GetSyncDriver() == null) return;
        mDatabase.GetSyncDriver().DoAfterAddRecord(this, pRecord);
    }

    private void OnAfterSetRecord(ArrayList<TcnXmlRecordItem> pRecord, boolean mCallback) {
        if (!mCallback || !mDoSyncro || mDatabase.GetSyncDriver() == null) return;
        mDatabase.GetSyncDriver().DoAfterSetRecord(this, pRecord);
    }

    private void OnAfterSetField(ArrayList<TcnXmlRecordItem> pRecord, String pFieldName, String pValue, boolean mCallback) {
        if (!mCallback || !mDoSyncro || mDatabase.GetSyncDriver() == null) return;
        mDatabase.GetSyncDriver().DoAfterSetField(this, pRecord, pFieldName, pValue);
    }

    protected void OnBeforeDelRecord(int mRecord, boolean mCallback) {
        if (!mCallback || !mDoSyncro || mDatabase.GetSyncDriver() == null) return;
        mDatabase.GetSyncDriver().DoBeforeDelRecord(this, mRecord);
    }

    @Override
    public void DoPreset() {
    }

    @Override
    public void DoRefresh() {
    }

    private ArrayList<String> XmlFieldNames() {
        ArrayList<String> mValues = new ArrayList<String>();
        Iterator<TcnXmlFieldItem> mIt = mFields.iterator();
        while (mIt.hasNext()) {
            TcnXmlFieldItem mPair = mIt.next();
            mValues.add(mPair.Name);
        }

        return (mValues);
    }

    /**
     * Keeps only fields marked Key, in mFields order.
     */
    private ArrayList<String> XmlFieldKeys() {
        ArrayList<String> mValues = new ArrayList<String>();
        Iterator<TcnXmlFieldItem> mIt = mFields.iterator();
        while (mIt.hasNext()) {
            TcnXmlFieldItem mPair = mIt.next();
            if (mPair.Key) mValues.add(mPair.Name);
        }
        return (mValues);
    }

    private boolean XmlSetFieldValue(ArrayList<TcnXmlRecordItem> mRecord, String mFieldName, String pValue, boolean pAddIfMissing, boolean pCallback) {
        String[] mFields = mFieldName.split(",");

        for (TcnXmlRecordItem mItem : mRecord) {
            // The first cell with exactly this name is updated. An equal value returns false with
            // no callback, so callers can tell a real change.
            if (mItem.FieldName.equals(mFieldName)) {
                if (!mItem.Value.equals(pValue)) {
                    mItem.Value = pValue;
                    OnAfterSetField(mRecord, mFieldName, pValue, pCallback);
                    return (true);
                } else return (false);
            }
        }
        if (pAddIfMissing) {
            // A missing field is appended at the end of the record and reported through the field
            // callback.
            mRecord.add(new TcnXmlRecordItem(mFieldName, pValue));
            OnAfterSetField(mRecord, mFieldName, pValue, pCallback);
            return (true);
        }
        return (false);
    }

    private boolean XmlSetFieldValue(ArrayList<TcnXmlRecordItem> mRecord, String mFieldName, String pValue, boolean pAddIfMissing) {
        // Defaults the field callback to on.
        return (XmlSetFieldValue(mRecord, mFieldName, pValue, pAddIfMissing, true));
    }

    private ArrayList<String> XmlGetRecordValuesAsNewStringList(int mRecIndex, int mUpToField) {
        ArrayList<String> mValues = new ArrayList<String>();
        if (mXmlRecords.size() > mRecIndex) {
            // Collects every cell value of the record in field order; an out-of-range index gives
            // an empty list.
            for (TcnXmlRecordItem mField : mXmlRecords.get(mRecIndex)) {
                mValues.add(mField.Value);
            }
        }
        return (mValues);
    }

    private ArrayList<String> XmlGetRecordValuesAsNewStringList(int mRecIndex) {
        if (mXmlRecords.size() > mRecIndex)
            return (XmlGetRecordValuesAsNewStringList(mRecIndex, mXmlRecords.get(mRecIndex).size()));
        else
            return (new ArrayList<String>());
    }

    @Override
    public boolean SetChange(int mRecord, String mField, Object mValue) {
        return (true);
    }

    @Override
    public boolean ApplyChange(boolean pSave) {
        return (true);
    }

    @Override
    public boolean PatchApply(boolean pSave, boolean mCallback) {
        return (true);
    }

    private void XmlUpdateKeyValues(int mRecord) {
        if (mRecord >= mXmlRecords.size()) return;

        ArrayList<TcnXmlRecordItem> mList = mXmlRecords.get(mRecord);
        for (int i = 0; i < mKeyNames.size(); i++) {
            // A key's position in mFields is used as the cell index in the record, so this assumes
            // records hold their cells in column order. With mFields [Id, Name] and key Name, cell
            // 1 is copied.
            int mIndex = XmlFieldNames().indexOf(mKeyNames.get(i));
            if (mIndex >= 0) {
                mKeyValues.set(i, mList.get(mIndex).Value);
            }

        }
    }

    @Override
    public boolean SetAsLong(int mRecord, String pField, long lValue, boolean pAddIfMissing, boolean pSave) {
        return false;
    }

    @Override
    public boolean SetAsObject(int mRecord, String pField, LinkedTreeMap pValue, boolean pAddIfMissing, boolean pSave) {
        return (true);
    }

    @Override
    public boolean SetAsArray(int mRecord, String pField, ArrayList pValue, boolean pAddIfMissing, boolean pSave) {
        return (true);
    }

    @Override
    public LinkedTreeMap GetAsObject(int mRecord, String pField) {
        return null;
    }

    @Override
    public LinkedTreeMap GetAsObject(String pField) {
        return null;
    }

    @Override
    public List<String> GetFieldNameList(boolean pAddEmpty) {
        return null;
    }

    @Override
    public boolean DoSortNumberIndex(String pFieldToFind)   {
        return false;
    }

    @Override
    public int GetAsIntegerTotal(String mField, Object pFilter) {
        return 0;
    }

    @Override
    public String GetFieldValue(int mField) {
        return "";
    }

    @Override
    public String GetFieldName(int mField) {
        return "";
    }

    @Override
    public int GetFieldsCount() {
        return 0;
    }

    @Override
    public int GetRecNo(String mField, String mValue) {
        return 0;
    }

    public Map<String, String> XmlRecordToHashMap(ArrayList<TcnXmlRecordItem> mXmlRecord) {
        Map<String, String> mRecord = new HashMap<String, String>();

        for (TcnXmlRecordItem mField : mXmlRecord) {
            // Keys are field names, so if a name appears twice, the later cell's value wins.
            mRecord.put(mField.FieldName, mField.Value);
        }
        return mRecord;
    }

}
