/*
 * JSON implementation of the database. Gson parses each table into generic objects, and the root
 * must be a JSON array. Each table loads from and saves to one UTF-8 file, and change content is
 * written as .query buffer files into the syncro folder under the root. Loading sets the table's
 * mActive only after a successful parse, and saving sets mBusy false before each of its returns.
 * Both buffer writers read the sync driver's ghost mode first, so a driver must be set before they
 * run, and they share the inherited file counter.
 */
package solraren.library.memdatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

import solraren.library.debugger.TcnDebugger;
import solraren.library.utility.TcnFiles;

public class TcnDatabaseJson extends TcnDatabase {

    /**
     * mFilesRootPath stays empty here, and FilesTableSave refuses to save until it is set.
     */
    public TcnDatabaseJson(String pApiInstance, String pSyncroFolderSuffix){
        mApiInstance = pApiInstance;
        mFilesExtension = ".json";
        mFilesSyncroFolderSuffix = pSyncroFolderSuffix;
    }

    /**
     * Reads the whole stream into pTable.mJsonObject as Gson's generic types. A JSON array becomes
     * an ArrayList, which is the only shape accepted. For example "[{...}]" passes, "{...}" parses
     * to a map and fails, and empty input gives null and fails. On failure mJsonObject keeps
     * whatever was parsed.
     */
    @Override
    public boolean ParseFromJsonStream (TcnTable pTable,InputStreamReader pInput){
        //--- Inits
        Gson gson;
        GsonBuilder builder;
        //--- Parser the JSON readed
        builder = new GsonBuilder();
        gson = builder.create();
        try {
            pTable.mJsonObject = gson.fromJson(pInput, Object.class);
        } catch(Exception pException) {
            TcnDebugger.TcnDebuggerLogStack(
                    "ERROR Json is invalid",
                    pTable.FileGetFullName() + " " + pException.getMessage(),
                    DEBUG_TO_FILE);
            return false;
        }
        //--- Check the  strucure is right
        if (pTable.mJsonObject instanceof ArrayList == false) {
            TcnDebugger.TcnDebuggerLogStack(
                    "ERROR Table structure is wrong",
                    pTable.FileGetFullName(),
                    DEBUG_TO_FILE);
            return false;
        }
        //--- Return
        return true;
    }

    /**
     * Same parse and shape check as ParseFromJsonStream, but the input is a string.
     */
    @Override
    public boolean ParseFromJsonString (TcnTable pTable,String pInput){
        //--- Inits
        Gson gson;
        GsonBuilder builder;
        //--- Parser the JSON readed
        builder = new GsonBuilder();
        gson = builder.create();
        try {
            pTable.mJsonObject = gson.fromJson(pInput, Object.class);
        } catch(Exception pException) {
            TcnDebugger.TcnDebuggerLogStack(
                    "ERROR Json is invalid",
                    pTable.FileGetFullName()  + " " + pException.getMessage(),
                    DEBUG_TO_FILE);
            return false;
        }
        //--- Check the  strucure is right
        if (pTable.mJsonObject instanceof ArrayList == false) {
            TcnDebugger.TcnDebuggerLogStack(
                    "ERROR Table structure is wrong",
                    pTable.FileGetFullName(),
                    DEBUG_TO_FILE);
            return false;
        }
        //--- Return
        return true;
    }

    /**
     * Writes pContent to a new file in root + syncro folder, named "<millis>-NNN.query", for
     * example "<millis>-007.query". Only syncro and file-syncro tables are written, and nothing is
     * written in ghost mode.
     */
    @Override
    public void DoWriteSyncroBufferFile(TcnTable pTable,String pContent) {
        //--- Avoid store is disable
        if (pTable.mDatabase.GetSyncDriver().mGhostMode){
            return;
        }
        //---Avoid no end point syncro
        if ((pTable.mSyncroTableType !=  TcnTable.TcnSyncroTableType.tjttSyncro) &&
                (pTable.mSyncroTableType !=  TcnTable.TcnSyncroTableType.tjttFileSyncro)) {
            return;
        }
        //---Create the file key name
        String vFileNameAux = String.format("%03d",mFilesSyncroBufferFileCounter);
        mFilesSyncroBufferFileCounter++;
        if (mFilesSyncroBufferFileCounter>99) mFilesSyncroBufferFileCounter=0;
        String vFileKey = mFilesRootPath + FilesGetSyncroFolder()+String.valueOf(Calendar.getInstance().getTimeInMillis()) + "-"+vFileNameAux+".query";
        //--- Verify if you can access to the file operation
        if (TcnFiles.TcnPrepareFileForWrite(mFilesRootPath,
                FilesGetSyncroFolder(),
                String.valueOf(Calendar.getInstance().getTimeInMillis()) +".query") == false) {
            TcnDebugger.TcnDebuggerLogStack("ERROR=FileWriteAccess",vFileKey, DEBUG_TO_FILE);
            return;
        }
        //---- Create the file
        File vFile = new File(vFileKey);
        BufferedWriter vBufferedWriter = null;
        try {
            vBufferedWriter = new BufferedWriter(new FileWriter(vFile));
            vBufferedWriter.write(pContent);
        } catch (IOException pIOException) {
            TcnDebugger.TcnDebuggerLogStack("ERROR=IOException",vFile.getAbsolutePath(), DEBUG_TO_FILE);
            return;
        } finally {
            try {
                vBufferedWriter.close();
            } catch (Exception pException) {
                TcnDebugger.TcnDebuggerLogStack("ERROR=Exception",vFile.getAbsolutePath(), DEBUG_TO_FILE);
            }
        }
        TcnDebugger.TcnDebuggerLogStack("FileCreated",vFile.getAbsolutePath(), DEBUG_TO_FILE);
        // Log the number of files in the syncro folder
        File vCheck = new File(vFile.getParent());
        if (vCheck.exists() ==true) {
            if (vCheck.isDirectory()) {
                TcnDebugger.TcnDebuggerLogStack("ListFileSize",
                        String.valueOf(vCheck.listFiles().length),
                        DEBUG_TO_FILE);
            }
        }
    }

    /**
     * Works like DoWriteSyncroBufferFile, with the same folder, naming and counter, but patch
     * tables are accepted as well as syncro and file-syncro ones.
     */
    @Override
    public void DoWritePatchBufferFile(TcnTable pTable,String pContent) {
        //--- Avoid store is disable
        if (pTable.mDatabase.GetSyncDriver().mGhostMode){
            return;
        }
        // Avoid no end point syncro
        if ((pTable.mSyncroTableType !=  TcnTable.TcnSyncroTableType.tjttSyncro) &&
                (pTable.mSyncroTableType !=  TcnTable.TcnSyncroTableType.tjttFileSyncro) &&
                (pTable.mSyncroTableType !=  TcnTable.TcnSyncroTableType.tjttPatch)) {
            return;
        }
        //Create the file key name
        String vFileNameAux = String.format("%03d",mFilesSyncroBufferFileCounter);
        mFilesSyncroBufferFileCounter++;
        if (mFilesSyncroBufferFileCounter>99) mFilesSyncroBufferFileCounter=0;
        String vFileKey = mFilesRootPath + FilesGetSyncroFolder()+String.valueOf(Calendar.getInstance().getTimeInMillis()) + "-"+vFileNameAux+".query";
        // Verify if you can access to the file operation
        if (TcnFiles.TcnPrepareFileForWrite(mFilesRootPath,
                FilesGetSyncroFolder(),
                String.valueOf(Calendar.getInstance().getTimeInMillis()) +".query") == false) {
            TcnDebugger.TcnDebuggerLogStack("ERROR=FileWriteAccess",vFileKey, DEBUG_TO_FILE);
            return;
        }
        //---- Create the file
        File vFile = new File(vFileKey);
        BufferedWriter vBufferedWriter = null;
        try {
            vBufferedWriter = new BufferedWriter(new FileWriter(vFile));
            vBufferedWriter.write(pContent);
        } catch (IOException pIOException) {
            TcnDebugger.TcnDebuggerLogStack("ERROR=IOException",vFile.getAbsolutePath(), DEBUG_TO_FILE);
            return;
        } finally {
            try {
                vBufferedWriter.close();
            } catch (Exception pException) {
                TcnDebugger.TcnDebuggerLogStack("ERROR=Exception",vFile.getAbsolutePath(), DEBUG_TO_FILE);
            }
        }
        TcnDebugger.TcnDebuggerLogStack("FileCreated",vFile.getAbsolutePath(), DEBUG_TO_FILE);
        // Log the number of files in the syncro folder
        File vCheck = new File(vFile.getParent());
        if (vCheck.exists() ==true) {
            if (vCheck.isDirectory()) {
                TcnDebugger.TcnDebuggerLogStack("ListFileSize",
                        String.valueOf(vCheck.listFiles().length),
                        DEBUG_TO_FILE);
            }
        }
    }

    @Override
    public boolean FilesTableExists (TcnTable pTable) {
        //--- Verify file exists
        File vValidator = new File(pTable.FileGetFullPathName());
        return vValidator.exists();
    }

    /**
     * mActive is cleared before reading and set again only after the file parses into an array. A
     * missing file returns false before mActive is touched.
     */
    @Override
    public boolean FilesTableLoad (TcnTable pTable){
        //--- Verify file exists
        if (FilesTableExists(pTable)==false) {
            return false;
        }
        Boolean vResult = Boolean.valueOf(false);
        //---Init table states
        pTable.mActive = false;
        //---Open the file
        InputStream vInputStream;
        InputStreamReader vInputStreamReader;
        File vValidator = new File(pTable.FileGetFullPathName());
        vInputStream = null;
        try {
            try {
                vInputStream = new FileInputStream(vValidator);
                vInputStreamReader = new InputStreamReader(vInputStream, StandardCharsets.UTF_8);
                vResult = ParseFromJsonStream(pTable,vInputStreamReader);
                // Closing the reader also closes the underlying stream; the finally block closes
                // the stream again for the paths where an exception skipped this line.
                vInputStreamReader.close();
            } catch(FileNotFoundException pFileNotFoundException) {
                TcnDebugger.TcnDebuggerLogStack(
                        "ERROR FileNotFoundException",
                        pTable.FileGetFullName() + " " + pFileNotFoundException.getMessage(),
                        DEBUG_TO_FILE);
            } catch(IOException pIOException) {
                TcnDebugger.TcnDebuggerLogStack(
                        "ERROR IOException",
                        pTable.FileGetFullName() + " " + pIOException.getMessage(),
                        DEBUG_TO_FILE);
                vResult = Boolean.valueOf(false);
            }
        } finally {
            if(vInputStream!=null) {
                try {
                    vInputStream.close();
                } catch(IOException pIOException) {
                    TcnDebugger.TcnDebuggerLogStack(
                            "ERROR IOException",
                            pTable.FileGetFullName() + " " + pIOException.getMessage(),
                            DEBUG_TO_FILE);
                    vResult = Boolean.valueOf(false);
                }
            }
        }
        //--- Solve for parse error
        if(vResult==false) {
            return false;
        }
        pTable.mActive = true;
        return true;
    }

    /**
     * Replaces the table file with pretty-printed UTF-8 JSON of mJsonObject. The root path, file
     * path and file name must all be non-empty, and the folder root/filePath is created when it is
     * absent. mBusy is set false before every return, whether the save succeeds or fails.
     */
    @Override
    public boolean FilesTableSave(TcnTable pTable) {
        if (mFilesRootPath.equals("") ||
                pTable.mFilePath.equals("") ||
                pTable.mFileName.equals("")) {
            TcnDebugger.TcnDebuggerLogStack(
                    "ERROR File Name",
                    pTable.FileGetFullName(),
                    DEBUG_TO_FILE);
            pTable.mBusy = false;
            return false;
        }
        //--- Verify dirfectory path exists
        File vHelpPath = new File(mFilesRootPath+"/"+pTable.mFilePath+"/");
        // The save continues if the folder already exists or mkdirs creates it; if both fail, the
        // save stops.
        if( !( vHelpPath.isDirectory() || vHelpPath.mkdirs() ) ) {
            TcnDebugger.TcnDebuggerLogStack(
                    "ERROR UnableToCreateDirectory",
                    mFilesRootPath+"/" + pTable.mFilePath,
                    DEBUG_TO_FILE);
            pTable.mBusy = false;
            return false;
        }
        //--- Create the instance to saves
        File vValidator = new File(pTable.FileGetFullPathName());
        OutputStream vOutputStream;
        OutputStreamWriter vOutputStreamWriter;
        BufferedWriter vBufferedWriter;
        // enableComplexMapKeySerialization writes maps with complex-object keys as arrays of
        // key/value pairs instead of using the keys' toString values.
        Gson vGson = new GsonBuilder().enableComplexMapKeySerialization()
                .setPrettyPrinting()
                .create();
        vOutputStream = null;
        boolean vSaved = true;
        try {
            try {
                vOutputStream = new FileOutputStream(vValidator);
                vOutputStreamWriter = new OutputStreamWriter(vOutputStream, StandardCharsets.UTF_8);
                vBufferedWriter = new BufferedWriter(vOutputStreamWriter);
                vGson.toJson(pTable.mJsonObject,vBufferedWriter);
                // Closing the buffered writer flushes the JSON through to the file. The finally
                // block then handles the stream for the paths where an exception was thrown.
                vBufferedWriter.close();
            } catch(FileNotFoundException pFileNotFoundException) {
                TcnDebugger.TcnDebuggerLogStack(
                        "ERROR FileNotFoundException",
                        pTable.FileGetFullName() + " " + pFileNotFoundException.getMessage(),
                        DEBUG_TO_FILE);
                vSaved = false;
            } catch(IOException pIOException) {
                TcnDebugger.TcnDebuggerLogStack(
                        "ERROR IOException",
                        pTable.FileGetFullName() + " " + pIOException.getMessage(),
                        DEBUG_TO_FILE);
                vSaved = false;
            }
        } finally {
            if(vOutputStream!=null) {
                try {
                    // Errors while flushing or closing are only logged and leave vSaved unchanged.
                    vOutputStream.flush();
                    vOutputStream.close();
                } catch(IOException pIOException) {
                    TcnDebugger.TcnDebuggerLogStack(
                            "ERROR IOException",
                            pTable.FileGetFullName() + " " + pIOException.getMessage(),
                            DEBUG_TO_FILE);
                }
            }
        }
        pTable.mBusy = false;
        return vSaved;
    }

}
