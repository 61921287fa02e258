/*
 * Loads and saves in-memory tables through overridable hooks, finds and numbers their files on
 * disk, and runs a polling thread for sync work. Load and Save wrap LoadExecute and SaveExecute,
 * which subclasses supply, and also maintain the table's mLoaded and Busy flags. Every file path
 * is built from the database's RootDataPath plus the table's RootExtension, FilePath, FileName and
 * FileSuffix, and ends with mFileExtension. An empty mFileExtension turns off listing, indexing
 * and deleting, though DeleteFile still closes the table. StartClient starts the thread, whose
 * loop calls Execute under the driver's lock every 5 ms.
 */
package solraren.library.memdatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

import solraren.library.debugger.TcnDebugger;

public class TcnTableDriver extends Thread{
    protected String ClassName="TcnTableDriver";
    /**
     * Subclasses set this. It is matched as a substring of file names when scanning, and appended
     * to the name when building paths.
     */
    public String mFileExtension="";// e.g. .xml
    public String MyLocalIpAddress="";
    public int SyncServerStartAddress=0;
    public String SyncServerAddress="";
    public int SyncServerPort=3001;
    public boolean SyncServerConnected=false;
    public boolean SyncServerPresetted=false;
    public String SyncServerFixedAddress="";
    public int MainPC=-1;
    public int Prescaler=0;
    /**
     * Set to true by OnSyncServerConnected and to false by OnSyncServerDisconnected.
     */
    public boolean Connected;
    public boolean SyncAllowSendBuffers=true;
    public TcnMemDatabase mMainDatabase;

    public TcnTableDriver(TcnMemDatabase owner){
        mMainDatabase=owner;
    }

    /**
     * OnAfterFirstLoad runs only on the first successful load. A failed load leaves mLoaded false,
     * so a later successful load still triggers it.
     */
    protected boolean Load(TcnMemDatabase.TcnMemTable owner){
        boolean Success=LoadExecute(owner);
        if(!owner.mLoaded && Success){
            owner.OnAfterFirstLoad();
           owner.mLoaded=true;
        }
        return Success;
    }

    /**
     * Any exception from SaveExecute is printed and turns into false. Busy is cleared in finally,
     * so a failed or throwing save still releases the table.
     */
    protected boolean Save(TcnMemDatabase.TcnMemTable owner){
        boolean Success=false;
        try {
            Success = SaveExecute(owner);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            owner.Busy = false;

        }
        return Success;
    }


    /**
     * Scans the folder recursively and keeps names that start with FilePreFix and contain the
     * extension anywhere. A missing folder gives an empty list.
     */
    public ArrayList<String> GetTableList(TcnMemDatabase.TcnMemTable owner, String SubFolder,
                                          String FilePreFix, boolean RemoveExtension){
        ArrayList<String> FileList=new ArrayList<>();
        if(mFileExtension.equals("")){
            return FileList;
        }

        String RootPath=owner.mMemDatabase.RootDataPath+owner.RootExtension;
        if(!SubFolder.equals("")){
            RootPath=RootPath+"/"+SubFolder;
        }
        File directory = new File(RootPath);
        if(!directory.exists()){
            return FileList;
        }
        Collection<File> files = FileUtils.listFiles(directory, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
        for (File file : files) {
            String fileName=file.getName().toString();
            if(fileName.startsWith(FilePreFix) && fileName.contains(mFileExtension)){
                if(RemoveExtension){
                    // replace removes every occurrence, not just the ends. With prefix "Tab",
                    // "Tab7.xml" gives "7", but "TabTab.xml" gives "".
                    fileName=fileName.replace(FilePreFix,"").replace(mFileExtension,"");
                }
                FileList.add(fileName);
            }
        }
        return FileList;
    }

    public ArrayList<String> GetTableList(TcnMemDatabase.TcnMemTable owner,boolean RemoveExtension){
        // The table's FilePath is the subfolder and its FileName is the prefix.
        return GetTableList(owner,owner.FilePath,owner.FileName,RemoveExtension);
    }

    /**
     * Returns the highest numeric index found, or 0 when there is none. With prefix "Tab", the
     * files "Tab7.xml" and "Tab12.xml" give 12. The search path starts at RootDataPath plus RootExtension.
     */
    public int GetTableLastIndex(TcnMemDatabase.TcnMemTable Owner,String SubFolder,
                                          String FilePreFix){
        int LastIndex=0;
        if(mFileExtension.equals("")){
            return LastIndex;
        }

        String RootPath=Owner.mMemDatabase.RootDataPath+Owner.RootExtension;

        if(!SubFolder.equals("")){
            RootPath=RootPath+"/"+SubFolder;
        }
        File directory = new File(RootPath);
        if(!directory.exists()){
            return LastIndex;
        }
        Collection<File> files = FileUtils.listFiles(directory, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
        for (File file : files) {
           String fileName=file.getName().toString();
            // A name that does not match keeps its full text, so it still counts if it is all
            // digits, for example a file named "15".
            if(fileName.startsWith(FilePreFix) && fileName.contains(mFileExtension)){
               fileName=fileName.replace(FilePreFix,"").replace(mFileExtension,"");
            }
            try{
                if(!fileName.equals("")) {
                    // A non-numeric name, or a number beyond int range, throws
                    // NumberFormatException and is skipped. A negative number never beats the
                    // starting 0.
                    if (Integer.parseInt(fileName) > LastIndex) {
                        LastIndex = Integer.parseInt(fileName);
                    }
                }
            }catch (NumberFormatException e){
                // not a numeric index, skip it
            }
        }
        return LastIndex;
    }

    public int GetTableLastIndex(TcnMemDatabase.TcnMemTable owner) {
        return GetTableLastIndex(owner, owner.FilePath, owner.FileName);
    }

    /**
     * The table is closed before the extension check, so it is closed even when no file is
     * deleted. The result of delete is ignored.
     */
    public void DeleteFile(TcnMemDatabase.TcnMemTable owner){
        owner.Close();
        if(mFileExtension.equals("")){
            return;
        }
        File FileToOpen=new File(owner.mMemDatabase.RootDataPath+owner.RootExtension+"/"+owner.FilePath+
                "/"+owner.FileName+owner.FileSuffix+mFileExtension);
        if(FileToOpen.exists()){
            FileToOpen.delete();
        }
    }

    /**
     * Gives the bare name only. For example, FileName "Tab", FileSuffix "1" and ".xml" give
     * "Tab1.xml".
     */
    public String GetFileFullName(TcnMemDatabase.TcnMemTable owner){
        return owner.FileName+owner.FileSuffix+mFileExtension;
    }


    public void StartClient(int ServerAddress){
        SyncServerStartAddress=ServerAddress;
        // A Thread can be started only once, so a second StartClient call throws
        // IllegalThreadStateException.
        start();
    }

    /**
     * The loop never ends, and an interrupt is only printed. Execute holds this driver's monitor,
     * so it cannot overlap other code that synchronizes on the driver. Sleeping outside the lock
     * gives that other code a chance to run.
     */
    public void run() {
        while (true) {
            synchronized (this) {
                Execute();
            }
            try {
                Thread.sleep(5);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void OnSyncServerConnected(String CallerDriver){
        TcnDebugger.TcnDebuggerLog(ClassName,"OnSyncServerConnected:"+SyncServerAddress,true);
        Connected=true;
    }

    protected void OnSyncServerDisconnected(String CallerDriver){
        TcnDebugger.TcnDebuggerLog(ClassName,"OnSyncServerDisconnected:"+SyncServerAddress,true);
        Connected=false;
    }

    protected void OnSyncServerPresetted(String CallerDriver){
        TcnDebugger.TcnDebuggerLog(ClassName,"OnSyncServerPresetted:"+SyncServerAddress,true);
    }

    /**
     * The default does nothing, so the thread idles until a subclass overrides this.
     */
    protected void Execute(){}

    /**
     * The defaults report failure, so a plain TcnTableDriver can never load or save a table.
     */
    protected boolean LoadExecute(TcnMemDatabase.TcnMemTable mTable){
        return false;
    }
    protected boolean SaveExecute(TcnMemDatabase.TcnMemTable mTable){
        return false;
    }

    protected boolean TestFileExists(TcnMemDatabase.TcnMemTable mTable){
        return false;
    }

    /**
     * These record hooks do nothing here; subclasses can override them.
     */
    protected void OnBeforeDelRecord(TcnMemDatabase.TcnMemTable mTable, int index){

    }

    protected void OnAfterAddRecord(TcnMemDatabase.TcnMemTable mTable, ArrayList<TcnMemDatabase.TcnMemRecordItem> aRecord){

    }

    protected void OnAfterSetRecord(TcnMemDatabase.TcnMemTable mTable, ArrayList<TcnMemDatabase.TcnMemRecordItem> aRecord){

    }

    protected void OnAfterSetField(TcnMemDatabase.TcnMemTable mTable, ArrayList<TcnMemDatabase.TcnMemRecordItem> aRecord,
    String FieldName,String ValueToSet){

    }

}
