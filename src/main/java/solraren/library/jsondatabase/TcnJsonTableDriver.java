/*
 * Base for a background sync thread bound to one JSON database. StartClient records the server
 * start address and starts the thread, whose loop calls Execute under the object's lock every 5
 * ms. Execute and the record hooks are empty here, for subclasses to fill. WriteSyncroBufferFile
 * stores a data string as a time-stamped ".query" file in the database's sync folder, and the
 * connection callbacks log the server address and track mConnected.
 */
package solraren.library.jsondatabase;

import com.google.gson.internal.LinkedTreeMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

import solraren.library.debugger.TcnDebugger;
import solraren.library.utility.TcnFiles;

public class TcnJsonTableDriver extends Thread {

    public static final String SYNCRO_FOLDER = "SyncroBuffer";

    public TcnJsonDatabase mMainDatabase;

    public static final Boolean DEBUG_TO_FILE = true;

    public String mLocalIpAddress="";
    public int mSyncServerStartAddress=0;
    public String mSyncServerAddress="";
    public int mSyncServerPort = 3001;
    public boolean mSyncServerConnected=false;
    public boolean mSyncServerPresetted=false;
    public String mSyncServerFixedAddress="";
    public int mMainPC=-1;
    public int mPrescaler=0;
    public boolean mConnected=false;

    public TcnJsonTableDriver(TcnJsonDatabase MainDatabase) {
        mMainDatabase=MainDatabase;
    }

    /**
     * Thread.start may run only once per object, so a second call throws
     * IllegalThreadStateException.
     */
    public void StartClient(int ServerStartAddress) {
        mSyncServerStartAddress=ServerStartAddress;
        this.start();
    }

    /**
     * The loop never exits: an interrupt is logged and the loop goes on. Sleeping outside the
     * synchronized block lets other code that locks this driver run between passes.
     */
    public void run() {
        while (true) {
            synchronized (this) {
                Execute();
            }
            try {
                sleep(5);
            } catch (InterruptedException e) {
                TcnDebugger.TcnDebuggerLogStack("InterruptedException","",DEBUG_TO_FILE);
            }
        }
    }

    protected void Execute() {

    }

    public void WriteSyncroBufferFile(String Data) {
        File fichier;
        // Buffer files are named after the current time in milliseconds, with a ".query"
        // extension, moved forward while a file with that name already exists.
        long Stamp = Calendar.getInstance().getTimeInMillis();
        String FileSyncFullPath = mMainDatabase.mRootDataPath+"/"+SYNCRO_FOLDER+"/"+String.valueOf(Stamp)+".query";
        while (new File(FileSyncFullPath).exists()) FileSyncFullPath = mMainDatabase.mRootDataPath+"/"+SYNCRO_FOLDER+"/"+String.valueOf(++Stamp)+".query";
        // If the folder cannot be prepared, the data is not written and an error is logged.
        if (!TcnFiles.TcnPrepareFileForWrite(mMainDatabase.mRootDataPath, SYNCRO_FOLDER, String.valueOf(Calendar.getInstance().getTimeInMillis())+".query")) {
            TcnDebugger.TcnDebuggerLogStack("ERROR=FileWriteAccess", FileSyncFullPath, DEBUG_TO_FILE);
            return;
        }

        boolean Success = true;
        BufferedWriter outWriter = null;
        fichier = new File(FileSyncFullPath);
        try {
            try {
                outWriter = new BufferedWriter(new FileWriter(fichier));
                outWriter.write(Data);
            } catch (IOException e) {
                Success = false;
                TcnDebugger.TcnDebuggerLogStack("ERROR=IOException", fichier.getAbsolutePath(), DEBUG_TO_FILE);
            }
        } finally {
            // Catching Exception also covers outWriter still being null when the FileWriter could
            // not be opened.
            try {
                outWriter.close();
            } catch (Exception e) {
                TcnDebugger.TcnDebuggerLogStack("ERROR=Exception", fichier.getAbsolutePath(), DEBUG_TO_FILE);
            }
        }

        // Logged only when the buffer file was written
        if (Success) {
            TcnDebugger.TcnDebuggerLogStack("FileCreated", fichier.getAbsolutePath(), DEBUG_TO_FILE);

            File folder = new File(fichier.getParent());
            if (folder.exists() && folder.isDirectory()) {
                // Logs how many entries the sync folder holds after this write.
                TcnDebugger.TcnDebuggerLogStack("ListFileSize", String.valueOf(folder.listFiles().length), DEBUG_TO_FILE);
            }
        }
    }

    /**
     * The record and sync hooks below do nothing here; subclasses override them.
     */
    protected void DoAfterAddRecord(TcnJsonTable JsonTableInstance, LinkedTreeMap ValuesMap) {

    }

    protected void DoAfterSetRecord(TcnJsonTable JsonTableInstance, LinkedTreeMap ValuesMap) {

    }

    protected void DoSyncTable(TcnJsonTable JsonTableInstance) {

    }

    protected void DoBeforeDelRecord(TcnJsonTable JsonTableInstance, int recordIndex) {

    }

    /**
     * Only the connect and disconnect callbacks change mConnected; the preset callback just logs.
     */
    protected void OnSyncServerConnected(String LocalIpAddress) {
        TcnDebugger.TcnDebuggerLogStack("ServerAddress",mSyncServerAddress,DEBUG_TO_FILE);
        mConnected=true;
    }

    protected void OnSyncServerPresetted(String LocalIpAddress) {
        TcnDebugger.TcnDebuggerLogStack("ServerAddress",mSyncServerAddress,DEBUG_TO_FILE);
    }

    protected void OnSyncServerDisconnected(String LocalIpAddress) {
        TcnDebugger.TcnDebuggerLogStack("ServerAddress",mSyncServerAddress,DEBUG_TO_FILE);
        mConnected=false;
    }

}
