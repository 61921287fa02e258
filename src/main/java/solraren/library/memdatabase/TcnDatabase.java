/*
 * Abstract base for a file-backed table store: it holds the registered tables in mMainTableList,
 * the root folder and file extension they are stored under, and an optional sync driver.
 * Subclasses supply loading, saving, existence checks and buffer-file writing. The base class
 * finds tables by query path and suffix, and scans the root folder to list a table's files or to
 * find its highest numbered file. An empty mFilesExtension makes both scanning helpers return an
 * empty list or zero.
 */
package solraren.library.memdatabase;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

import solraren.library.debugger.TcnDebugger;

public abstract class TcnDatabase {
    /**
     * Folder name under the root that holds the .query buffer files; FilesGetSyncroFolder builds
     * the relative path from it.
     */
    public static final String SYNCRO_FOLDER_BASE = "SyncroBuffer";
    public static final Boolean DEBUG_TO_FILE = false;
    public String mFilesRootPath = "";
    public String mFilesSyncroFolderSuffix = "";
    /**
     * Sequence number that subclasses append to buffer file names; the JSON subclass wraps it back
     * to 0 after 99.
     */
    protected int mFilesSyncroBufferFileCounter = 0;
    public String mFilesExtension = "";
    public String mApiDeviceId = "";
    public String mApiUrl = "";
    public String mApiInstance = "";
    public boolean mToBackup = false;
    /**
     * Tables registered with this database. The Tables* methods walk it in order, and
     * TablesFindQueryPath returns the first match.
     */
    public List<TcnTable> mMainTableList = new ArrayList<>();
    private TcnDriverTable mSyncDriver = null;

    public abstract boolean FilesTableExists(TcnTable pTable);
    public abstract boolean FilesTableLoad(TcnTable pTable);
    public abstract boolean FilesTableSave(TcnTable pTable);
    public abstract void DoWriteSyncroBufferFile(TcnTable pTable,String pContent);
    public abstract void DoWritePatchBufferFile(TcnTable pTable,String pContent);

    /**
     * Both default parsers simply fail; a subclass that reads a format overrides them.
     */
    public boolean ParseFromJsonStream(TcnTable pTable,InputStreamReader input){
        return false;
    }

    public boolean ParseFromJsonString(TcnTable pTable,String pInput){
        return false;
    }

    public TcnDriverTable GetSyncDriver(){
        return mSyncDriver;
    }

    public void SetSyncDriver(TcnDriverTable pDriverTable){
        mSyncDriver = pDriverTable;
    }

    /**
     * Does nothing when no driver has been set.
     */
    public void ResetSyncroDriver(){
        if (mSyncDriver!=null){
            mSyncDriver.ExecuteActionFirstScan();
        }
    }

    /**
     * Only a table found in the list is closed and removed; a null table or one not in the list is
     * ignored.
     */
    public void TablesRemove(TcnTable pTable) {
        if(pTable == null) {
            return;
        }
        int i;
        i = mMainTableList.indexOf(pTable);
        if(i>=0) {
            pTable.Close();
            mMainTableList.remove(pTable);
        }
    }

    public void TablesClose(){
        for (TcnTable t : mMainTableList) {
            if(t!=null) {
                // The suffix is cleared before Close, so each table is left with an empty suffix.
                t.FileSetSuffix("");
                t.Close();
            }
        }
    }

    public int TablesGetCounter(){
        return mMainTableList.size();
    }

    public void TablesDoPreset(){
        for (TcnTable t : mMainTableList) {
            t.DoPreset();
        }
    }

    /**
     * Matches the query path and the suffix without regard to case, and treats a null suffix as
     * empty. If no registered table has that suffix, it builds a new JSON table from the file path
     * and name of the first table with the same query path, passing "data" and the lowercased
     * query path, and sets the original-case suffix. That new table is not added to
     * mMainTableList. Example: "Orders" with suffix "B", when only suffix "" is registered,
     * returns a new table on the same file with suffix "B". It returns null when no table has the
     * query path.
     */
    public TcnTable TablesFindQueryPath(String pQueryPath,String pSuffix){
        if (pSuffix==null){
            pSuffix ="";
        }
        for (TcnTable t : mMainTableList) {
            if (t.mFormioQueryPath.toLowerCase().equals(pQueryPath.toLowerCase())){
                if (t.FileGetSuffix().toLowerCase().equals(pSuffix.toLowerCase())) {
                    return t;
                }
            }
        }
        String vFilePath= "";
        String vFileName= "";
        for (TcnTable t : mMainTableList) {
            if (t.mFormioQueryPath.toLowerCase().equals(pQueryPath.toLowerCase())){
                vFilePath = t.mFilePath;
                vFileName = t.mFileName;
                break;
            }
        }
        TcnTable vResult = null;
        // An empty path or name, including the defaults when nothing matched, leaves the result
        // null.
        if (!vFilePath.equals("")){
            if (!vFileName.equals("")){
                vResult = new TcnTableJson(
                        (TcnDatabaseJson) this,
                        vFilePath,
                        vFileName,
                        "data",
                        pQueryPath.toLowerCase(),
                        TcnTable.TcnSyncroTableType.tjttFileSyncro);
                if (!pSuffix.equals("")) {
                    vResult.FileSetSuffix(pSuffix);
                }
            }
        }
        return vResult;
    }

    public void FilesDeleteAll() {
        try {
            File dir = new File(mFilesRootPath);
            FileUtils.deleteDirectory(dir);
        } catch (IOException pIOException){
            pIOException.printStackTrace();
        }
    }

    /**
     * Recursively lists everything under pFolder, folders included: each folder is added itself
     * and then its contents. A missing or unreadable folder yields an empty list, because
     * listFiles returns null for it.
     */
    public static List<File> FilesListTables(String pFolder) {
        File vRootFolder = new File(pFolder);
        List<File> vResult = new ArrayList<File>();
        File[] fileEntries = vRootFolder.listFiles();
        if(fileEntries == null) return vResult;
        vResult.addAll(Arrays.asList(fileEntries));
        for (File vEntry:fileEntries) {
            if (!vEntry.isFile()) {
                if (vEntry.isDirectory()) {
                    vResult.addAll(FilesListTables(vEntry.getAbsolutePath()));
                }
            }
        }
        return vResult;
    }

    public void FilesPrintTablesList() {
        List<File> vTables = FilesListTables(mFilesRootPath);
        for (File f:vTables) {
            TcnDebugger.TcnDebuggerLogStack("FilesPrintTables",f.getAbsolutePath(), DEBUG_TO_FILE);
        }
    }

    /**
     * An earlier backup is removed whole first, so the copy holds only the current files.
     */
    public void FilesBackupRootDirectory(){
        File vSource = new File(mFilesRootPath);
        // The backup sits beside the root as the root path plus ".bak". Copy errors are only
        // printed, so a failed copy can leave a partial backup.
        File vTarget = new File(mFilesRootPath+".bak");
        FileUtils.deleteQuietly(vTarget);
        try {
            FileUtils.copyDirectory(vSource, vTarget);
        } catch (IOException pIOException){
            pIOException.printStackTrace();
        }
    }

    public String FilesGetSyncroFolder() {
        /*
          Folder used for syncro files, optionally split by the syncro folder suffix
        */
        String vResult = "/" + SYNCRO_FOLDER_BASE + "/";
        // Example: with suffix "A" the result is "/SyncroBuffer/A/"; without one it is
        // "/SyncroBuffer/".
        if (!mFilesSyncroFolderSuffix.equals("")) {
            vResult = "/" + SYNCRO_FOLDER_BASE + "/" + mFilesSyncroFolderSuffix + "/";
        }
        return vResult;
    }

    /**
     * Searches root + table root extension + optional folder, at any depth, for file names that
     * start with pTableName and contain the extension. In simple mode the "name-" prefix and the
     * extension are stripped: table "orders" with file "orders-12.json" gives "12". An empty
     * extension or a missing folder gives an empty list.
     */
    public ArrayList<String> FilesGetTableList(
            TcnTable pTable,
            String pTableFolder,
            String pTableName,
            boolean pSimpleMode
    ) {
        ArrayList<String> vResult = new ArrayList<>();
        if (pTable.mDatabase.mFilesExtension.equals("")) {
            return vResult;
        }
        String vTableFolder = pTable.mDatabase.mFilesRootPath + pTable.mRootExtension;
        if(!pTableFolder.equals("")) {
            vTableFolder = vTableFolder + "/" + pTableFolder;
        }
        //--- List the files from the directory vTableFolder
        File vCheck = new File(vTableFolder);
        if (!vCheck.exists()) {
            return vResult;
        }
        String vCheckItem;
        // With TrueFileFilter for both files and directories, the search goes into every
        // subfolder.
        Collection<File> files = FileUtils.listFiles(vCheck, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
        for (File vFileName : files) {
            vCheckItem = vFileName.getName().toString();
            if (vCheckItem.startsWith(pTableName) && vCheckItem.contains(pTable.mDatabase.mFilesExtension)) {
                if(pSimpleMode) {
                    vCheckItem = vCheckItem.replace(pTableName + "-", "").replace(pTable.mDatabase.mFilesExtension, "");
                }
                vResult.add(vCheckItem);
            }
        }
        return vResult;
    }

    public ArrayList<String> FilesGetTableList(TcnTable pTable, boolean pSimpleMode){
        return FilesGetTableList(pTable,pTable.mFilePath,pTable.mFileName,pSimpleMode);
    }

    /**
     * Returns the highest number among the table's files, using the same naming as
     * FilesGetTableList: "orders-3.json" and "orders-12.json" give 12. It returns 0 when no file
     * has a number, when the folder is missing or when the extension is empty.
     */
    public int FilesGetTableLastIndex(
            TcnTable pTable,
            String pTableFolder,
            String pTableName){
        int vResult = 0;
        String vTableFolder = pTable.mDatabase.mFilesRootPath + pTable.mRootExtension;
        if (pTable.mDatabase.mFilesExtension.equals("")){
            return vResult;
        }
        if(pTableFolder.equals("")==false) {
            vTableFolder = vTableFolder + "/" + pTableFolder;
        }
        //--- List the files from the directory vTableFolder
        File vCheck = new File(vTableFolder);
        if (vCheck.exists() ==false) {
            return vResult; // It not exists, just return 0
        }
        String vCheckItem;
        String vData;
        int vCheckIndex = 0;
        Collection<File> files = FileUtils.listFiles(vCheck,TrueFileFilter.INSTANCE,TrueFileFilter.INSTANCE);
        for (File vFileName : files) {
            vCheckItem = vFileName.getName().toString();
            if (vCheckItem.startsWith(pTableName)){
                if (vCheckItem.contains(pTable.mDatabase.mFilesExtension)) {
                    vCheckItem = vCheckItem.replace(pTableName+"-","");
                    vCheckItem = vCheckItem.replace(pTable.mDatabase.mFilesExtension, "");
                }
            }
            // A name that does not reduce to an integer throws NumberFormatException and is
            // skipped, so it never lowers or raises the result.
            vData = vCheckItem;
            try {
                if (vData.equals("")==false) {
                    vCheckIndex = Integer.parseInt(vData);
                    if (vCheckIndex>vResult){
                        vResult = vCheckIndex;
                    }
                }
            } catch(NumberFormatException pNumberFormatException) {}
        }
        return vResult;
    }

    public int FilesGetTableLastIndex(TcnTable pTable){
        return FilesGetTableLastIndex(pTable,pTable.mFilePath,pTable.mFileName);
    }

    /**
     * Returns the extension with its dots removed, so ".json" becomes "json".
     */
    public String FilesGetExtension(){
        return mFilesExtension.replace(".", "");
    }

}
