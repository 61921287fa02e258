/*
 * Runs FTP work on an AsyncTask background thread through a shared Apache Commons Net FTPClient;
 * the first string parameter chooses Connect, Login, Download, Upload or Delete, and the rest
 * carry host and port, credentials, paths, a name filter and a policy string. Download and Upload
 * build FileItem lists by walking the local tree with java.io.File and the remote tree with MLSD
 * listings driven by the client's working directory. They filter the lists by name, compare
 * modification time and size, and transfer only entries that differ. Outcomes are left in the
 * public fields (reply code, positive-completion flag, error code, progress message), and the
 * task's Long result is null. Download also fills the runnable's ToBeDeletedList with local files
 * that no longer exist on the server.
 */
package solraren.library.client.tcnFtpClient;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import solraren.library.debugger.TcnDebugger;

public class TcnFtpClientAsync extends AsyncTask<String, Void, Long> {

    /**
     * Pairs a local file name with a remote file name; in this class such items are only held in
     * mFileList.
     */
    public static class FtpFileItem {
        String LocalFileName ;
        String RemoteFileName ;

        public FtpFileItem (String aLocalFileName, String aRemoteFileName) {
            LocalFileName = aLocalFileName ;
            RemoteFileName = aRemoteFileName ;
        }
    }

    private FTPClient mFtpClient ;
    /**
     * Result of the last Download, Upload or Delete: 0 success, 1 remote folder not reachable, 100
     * or 300 IOException while changing folder or listing, 200 nothing found, 201 nothing left
     * after the name filter, 400 a delete refused, 1000 plus the position of the file whose
     * transfer failed.
     */
    public int mErrorCode = 0 ;
    public String mFtpMessage = "" ;
    public int mFtpPreply ;
    public boolean mFtpPositiveCompletion ;
    private TcnFtpClientRunnable mMyRunnable;

    public static class FileItemOld {
        String SrcFileName = "" ;
        String SrcFilePath = "" ;
        String SrcFileFullPath = "" ;
        Date SrcDateTime ;
        long SrcSize ;
        String DstFileName = "" ;
        String DstFileFullPath = "" ;
        boolean IsEqual = false ;
    }

    /**
     * One file in a sync comparison: it is read from SrcFileFullPath + FileName, written to
     * DstFileFullPath + FileName and checked against DifFileFullPath + FileName, so each path must
     * end with "/".
     */
    public  static  class FileItem {
        String FileName = "" ;
        String SrcFileFullPath = "" ;
        String DstFileFullPath = "" ;
        String DifFileFullPath = "" ;
        Date SrcFileDateTime  ;
        long SrcFileSize ;
    }

    /**
     * Reused by every Download and Upload on this task; each operation clears a list before
     * refilling it.
     */
    ArrayList<FileItem> mLocalFileItemList ;
    ArrayList<FileItem> mRemoteFileItemList ;

    ArrayList<TcnFtpClientAsync.FtpFileItem> mFileList ;

    public TcnFtpClientAsync(FTPClient aFtpClient, ArrayList<TcnFtpClientAsync.FtpFileItem> aFileList,
                             TcnFtpClientRunnable aRun) {
        mMyRunnable = aRun;
        // Emptied at construction so the runnable never reports deletions left over from an
        // earlier task.
        mMyRunnable.ToBeDeletedList.clear();

        mFtpClient = aFtpClient ;
        mFileList = aFileList ;

        mLocalFileItemList = new ArrayList<>();
        mRemoteFileItemList = new ArrayList<>();
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Long doInBackground(String... params) {
        // Reset first so that an exception, or a command that is not recognised, leaves reply -1
        // and the flag false.
        mFtpPreply = -1 ;
        mFtpPositiveCompletion = false ;
        TcnDebugger.TcnDebuggerLog("TcnFtpClientAsync","Do:" + params[0]);
        try {
            if (params[0].equals("Connect")) {
                // params[1] is the host and params[2] the port; a non-numeric port throws
                // NumberFormatException, which none of the catch blocks below handles.
                mFtpClient.connect(params[1], Integer.parseInt(params[2]));
                TcnDebugger.TcnDebuggerLog("TcnFtpClientAsync","Done:" + params[0]);
                // Any 2xx reply code counts as success; otherwise the connection is closed at
                // once.
                mFtpPositiveCompletion= FTPReply.isPositiveCompletion(mFtpClient.getReplyCode()) ;
                if (!mFtpPositiveCompletion) mFtpClient.disconnect() ;
                else {
                    // Binary type keeps file bytes unaltered, and passive mode makes the server
                    // open the data port; both are set only after a successful connect.
                    mFtpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    mFtpClient.enterLocalPassiveMode();
                }
                mFtpPreply = mFtpClient.getReplyCode() ;
                // A no-argument hook distinct from AsyncTask's onPostExecute(Long), so it runs
                // here on the background thread, not the UI thread.
                this.onPostExecute() ;
            } else if (params[0].equals("Login")){
                mFtpClient.login(params[1], params[2]);
                TcnDebugger.TcnDebuggerLog("TcnFtpClientAsync","Done:" + params[0]);
                mFtpPositiveCompletion = FTPReply.isPositiveCompletion(mFtpClient.getReplyCode()) ;
                if (!mFtpPositiveCompletion) mFtpClient.disconnect() ;
                else mFtpClient.setFileType(FTP.BINARY_FILE_TYPE);
                mFtpPreply = mFtpClient.getReplyCode() ;
                this.onPostExecute() ;
            } else if (params[0].equals("Download")) {
                // Download order: local destination root, remote folder, local comparison folder,
                // local root scanned for deletions, name filter.
                mErrorCode = FTPDownload(params[1], params[2], params[3], params[4], params[5]);
                mFtpPositiveCompletion = (mErrorCode == 0) ;
                TcnDebugger.TcnDebuggerLog("TcnFtpClientAsync","Done:" + params[0]);
                if (!mFtpPositiveCompletion) mFtpClient.disconnect() ;
                mFtpPreply = mFtpClient.getReplyCode() ;
                this.onPostExecute() ;
            } else if (params[0].equals("Upload")) {
                // Upload order: local source root, remote destination, local comparison folder, an
                // extra local path, name filter, policy string.
                mErrorCode = FTPUpload(params[1], params[2], params[3], params[4], params[5], params[6]);
                mFtpPositiveCompletion = (mErrorCode == 0) ;
                TcnDebugger.TcnDebuggerLog("TcnFtpClientAsync","Done:" + params[0]);
                if (!mFtpPositiveCompletion) mFtpClient.disconnect() ;
                mFtpPreply = mFtpClient.getReplyCode() ;
                this.onPostExecute() ;
            } else if (params[0].equals("Delete")) {
                mErrorCode = FTPDelete(params[1], params[2], params[3], params[4], params[5]);
                mFtpPositiveCompletion = (mErrorCode == 0) ;
                TcnDebugger.TcnDebuggerLog("TcnFtpClientAsync","Done:" + params[0]);
                if (!mFtpPositiveCompletion) mFtpClient.disconnect() ;
                mFtpPreply = mFtpClient.getReplyCode() ;
                this.onPostExecute() ;
            } else {
                // Unknown commands only fire the hook, leaving reply -1 and the flag false.
                this.onPostExecute() ;
            }
        } catch (SocketException e1) {
            Log.e("HDW FTP", e1.getStackTrace().toString());
            TcnDebugger.TcnDebuggerLog("TcnFtpClientAsync","Socket Exception!");
            this.onPostExecute() ;
        } catch (UnknownHostException e) {
            Log.e("HDW FTP", e.getStackTrace().toString());
            this.onPostExecute() ;
        } catch (IOException e) {
            Log.e("HDW FTP", e.getStackTrace().toString());
            TcnDebugger.TcnDebuggerLog("TcnFtpClientAsync","IO Exception!");
            this.onPostExecute() ;
        }
        return null ;
    }

    protected void onProgressUpdate(String aFileName ) {
    }

    protected void onPostExecute() {
    }

    /**
     * Returns true when the item must be downloaded: when there is no comparison folder, when the
     * comparison copy is missing, or when time or size differ. Example: same size 2048 but times
     * one second apart gives true; equal time and size gives false.
     */
    private boolean LocalFileCompare(FileItem anItem) {
        boolean LRet = true ;
        if (anItem.DifFileFullPath.equals("")) {
            LRet = true;
        } else {
            File myFile = new File(anItem.DifFileFullPath + anItem.FileName);
            if (myFile.exists()) {
                Date aFileDateTime = new Date(myFile.lastModified());
                long aFileSize = myFile.length();
                // Date.equals compares milliseconds, so both timestamps must match to the
                // millisecond.
                LRet = (!(anItem.SrcFileDateTime.equals(aFileDateTime) && (anItem.SrcFileSize == aFileSize)));
                if (LRet)
                    TcnDebugger.TcnDebuggerLog("TcnFtpClientAsyncComp",
                            "FileDifferent:" + anItem.FileName + " Source " + anItem.SrcFileDateTime + " (" + anItem.SrcFileSize + ")" +
                                    " Destination " + aFileDateTime + " (" + aFileSize + ")");
            }
        }
        return LRet ;
    }

    private boolean RemoteFileCompare(FileItem anItem) {
        // Controlla se il Source è presente o differente dal Destination.
        //  Non controlla se il Source è vuoto
        boolean LRet = true ;
        boolean AFound = false ;

        // With an empty remote list, as when Upload had no comparison folder, every local file is
        // reported as different and uploaded.
        if (mRemoteFileItemList.size()==0) {
            LRet = true ;
        }
        else {
                Iterator<FileItem> myIter = mRemoteFileItemList.iterator();
                while (myIter.hasNext()) {
                    FileItem myRemoteFileItem = myIter.next() ;
                    // The remote entry's source path is its server folder and the local entry's
                    // destination path is the server folder it targets, so both sides hold the
                    // same server path for the same file.
                    if (myRemoteFileItem.SrcFileFullPath.equals(anItem.DstFileFullPath)) {
                        if (myRemoteFileItem.FileName.equals(anItem.FileName)) {
                            if ( (myRemoteFileItem.SrcFileDateTime.equals(anItem.SrcFileDateTime)) &&
                                 (myRemoteFileItem.SrcFileSize == anItem.SrcFileSize) )
                            {
                                AFound = true ;
                                break;
                            }
                        }
                    }
                }
                LRet = !AFound ;
        }
        return LRet ;
    }

    /**
     * Walks the local tree depth first, extending the three paths by the folder name plus "/" at
     * each level, so a file in a/b/ under roots S, D, F gets S a/b/, D a/b/, F a/b/. Returns -1
     * when the root is missing, else the size of the whole list, including entries already in it.
     */
    private int LocalListFilesFill (String SrcRootPath, String DstRootPath, String DifRootPrac,
                                     ArrayList<FileItem> aList) {
        int LRet = -1 ;
        FileItem myFile ;
        String LPath = SrcRootPath ;
        File directory = new File(LPath);
        if (directory.exists()) {
            File[] files = directory.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    // The count from the nested call is ignored; its entries land in the shared
                    // list.
                    LocalListFilesFill(LPath + file.getName() + "/", DstRootPath + file.getName() + "/",
                            DifRootPrac + file.getName() + "/", aList);
                } else {
                    myFile = new FileItem() ;
                    myFile.FileName = file.getName() ;
                    myFile.SrcFileDateTime = new Date(file.lastModified()) ;
                    myFile.SrcFileSize = file.length() ;
                    myFile.SrcFileFullPath = LPath  ;
                    myFile.DstFileFullPath = DstRootPath ;
                    myFile.DifFileFullPath = DifRootPrac ;
                    aList.add(myFile) ;
                }
            }
            LRet = aList.size()  ;
        }
        return LRet ;
    }

    /**
     * Lists whatever the working directory currently is, so the caller must first move into the
     * folder matching the root paths. Each subfolder is entered by a relative change and the
     * nested call ends with "..", bringing the client back to this level before the loop goes on.
     */
    private int RemoteListFilesFill (String SrcRootPath, String DstRootPath, String DifRootPrac,
                                     ArrayList<FileItem> aList) {
        int LRet = -1 ;
        FTPFile[] myListFiles ;
        FileItem myFile ;

        try {
            myListFiles = mFtpClient.mlistDir() ;
            for (FTPFile LFtpFile : myListFiles) {
                if (LFtpFile.isDirectory()) {
                    // Skipping "." and ".." keeps the walk from looping on itself or climbing
                    // above its root.
                    if (LFtpFile.getName().equals("..") || LFtpFile.getName().equals("."))
                        continue;
                    try {
                        // A subfolder that cannot be entered is skipped with its contents, and no
                        // ".." follows, so the working directory stays right.
                        if (mFtpClient.changeWorkingDirectory(LFtpFile.getName()))
                            RemoteListFilesFill(SrcRootPath + LFtpFile.getName() + "/",
                                                DstRootPath + LFtpFile.getName() + "/",
                                                DifRootPrac + LFtpFile.getName() + "/", aList);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Remote entries: the remote path is the source, the local path the destination
                    myFile = new FileItem() ;
                    myFile.FileName = LFtpFile.getName() ;
                    myFile.SrcFileDateTime = new Date(LFtpFile.getTimestamp().getTimeInMillis()) ;
                    myFile.SrcFileSize = LFtpFile.getSize() ;
                    myFile.SrcFileFullPath = DstRootPath ;
                    myFile.DstFileFullPath = SrcRootPath ;
                    myFile.DifFileFullPath = DifRootPrac ;
                    aList.add(myFile) ;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Runs even after a listing error so the parent level resumes in its own folder; the
            // top-level call therefore leaves the client one level above where it began.
            mFtpClient.changeWorkingDirectory("..") ;
            LRet = aList.size()  ;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return LRet ;
    }

    /**
     * Lists each local file with no entry of the same server folder and name in the remote list;
     * time and size are ignored. With toBeDeleted false the misses are only logged. The cost is
     * local count times remote count comparisons.
     */
    private void TestDelete(ArrayList<FileItem> aLocalList, ArrayList<FileItem> aRemoteList, boolean toBeDeleted) {
        boolean IFound ;
        // Cleared first so repeated calls never pile up duplicate paths.
        mMyRunnable.ToBeDeletedList.clear();
        for (FileItem myLocalFile : aLocalList) {
            IFound = false ;
            for (FileItem myRemoteFile : aRemoteList) {
                if (myRemoteFile.SrcFileFullPath.equals(myLocalFile.DstFileFullPath)) {
                    if (myRemoteFile.FileName.equals(myLocalFile.FileName)) {
                        IFound = true ;
                    }
                }
            }
            if (!IFound) {
                if (toBeDeleted) mMyRunnable.ToBeDeletedList.add(myLocalFile.SrcFileFullPath + myLocalFile.FileName);
                TcnDebugger.TcnDebuggerLog("TcnFtpClientAsyncDown",
                        "ToBeDeleted: " + myLocalFile.SrcFileFullPath + myLocalFile.FileName );
            }
        }
    }

    /**
     * Returns 0 on success, 1 when the server refuses the transfer and 2 on an I/O error; missing
     * parent folders are created before the output stream opens.
     */
    int FTPDownloadFile (FileItem anItem) {
        File myFile = new File(anItem.DstFileFullPath + anItem.FileName);
        File aParentFile = myFile.getParentFile();
        if (!aParentFile.exists())
            aParentFile.mkdirs();
        FileOutputStream fos= null ;
        try {
            fos = new FileOutputStream(anItem.DstFileFullPath + anItem.FileName);
            if (!mFtpClient.retrieveFile(anItem.SrcFileFullPath + anItem.FileName, fos)) return 1;
            fos.close();
            // Copies the server timestamp to the local file, so a later comparison that uses this
            // folder as its comparison folder can find equal times.
            myFile.setLastModified(anItem.SrcFileDateTime.getTime());
        } catch (IOException e) {
            e.printStackTrace();
            return 2 ;
        }
        this.onProgressUpdate(anItem.FileName);
        return 0;
    }

    /**
     * Starts at the server root, then enters each segment in turn, creating it when it cannot be
     * entered. "/a/b/" splits into "", "a", "b", and the empty segment is skipped. The loop keeps
     * going after a failure; the last error code wins, and any error gives false.
     */
    boolean FTPMakeAndChangeDir(String aPath) {
        boolean AResult = true ;
        String[] aSubPath = aPath.split("/");
        int aRet=0 ;
        try {
            mFtpClient.changeWorkingDirectory("//");
        } catch (IOException e) {
            e.printStackTrace();
            aRet = 1 ;
        }
        for (String sPath : aSubPath) {
            if (!sPath.equals("")) {
                try {
                    if (!mFtpClient.changeWorkingDirectory(sPath)) {
                        if (!mFtpClient.makeDirectory(sPath)) {
                            aRet = 2;
                        }
                        if (!mFtpClient.changeWorkingDirectory(sPath)) {
                            aRet = 3;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    aRet = 4 ;
                }
            }
        }
        AResult = (aRet==0) ;
        return AResult ;
    }

    /**
     * Returns 0 on success, 1 or 2 when the target folder cannot be reached or built, 3 when the
     * local file is missing, 4 on a write error and -1 when the server rejects the store.
     */
    int FTPUploadFile (FileItem anItem) {
        try {
            // A direct change is tried first, and the segment-by-segment creation only when the
            // folder does not yet exist.
            if (!mFtpClient.changeWorkingDirectory(anItem.DstFileFullPath))
                if (!FTPMakeAndChangeDir(anItem.DstFileFullPath))
                    return 2 ;
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
        boolean done = false;
        File myFile = new File(anItem.SrcFileFullPath + anItem.FileName);
        FileInputStream fis = null ;
        try {
            fis = new FileInputStream(myFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 3 ;
        }
        try {
            // The name is relative, so the file lands in the folder just entered.
            done = mFtpClient.storeFile(anItem.FileName, fis);
            if (!done) return -1 ;
        } catch (IOException e) {
            e.printStackTrace();
            return 4 ;
        } finally {
            try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        try {
            // The MFMT form is 14 digits in UTC, so the local time is formatted with a GMT zone; a
            // refusal here is ignored and the upload still counts as done.
            SimpleDateFormat aSimpleDateFormatGMT = new SimpleDateFormat("yyyyMMddHHmmss");
            aSimpleDateFormatGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
            done = mFtpClient.setModificationTime(anItem.FileName, aSimpleDateFormatGMT.format(anItem.SrcFileDateTime));
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.onProgressUpdate(anItem.FileName);
        return 0 ;
    }

    int FTPDownload(String aSrcLocalPath, String aDstRemotePath, String aDifLocalPath,
                    String aRootLocalPath, String aFileList) {
        int myRet = 0 ;
        int cont=1 ;

        TcnDebugger.TcnDebuggerLog("TcnFtpClientAsyncDown", "FileList: " + aFileList);

        boolean done = false;
        try {
            // A failed move to the root does not stop the work; only failing to reach the remote
            // folder from the root returns 1.
            done = mFtpClient.changeWorkingDirectory("//");
            if (done) {
                done = mFtpClient.changeWorkingDirectory(aDstRemotePath);
                if (!done) return 1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 100 ;
        }

        mRemoteFileItemList.clear();
        try {
            // Entered again because the following walk needs the working directory to be the
            // folder that matches the root paths.
            done = mFtpClient.changeWorkingDirectory(aDstRemotePath);
            if (done)
               RemoteListFilesFill(aSrcLocalPath, aDstRemotePath, aDifLocalPath, mRemoteFileItemList);
       } catch (IOException e) {
            e.printStackTrace();
            return 300 ;
        }

        if (mRemoteFileItemList.size()==0) {
            return 200 ;
        }
        // a local file is to be deleted only when it is gone from the server, listed or not
        ArrayList<FileItem> myAllRemoteFileItemList = new ArrayList<>(mRemoteFileItemList) ;

        // Matching is a case-insensitive substring test against the whole filter string, so with
        // filter "data.csv;x" a server file "a.csv" is also kept.
        if (!aFileList.equals("")) {
            int i = 0 ;
            while (i<mRemoteFileItemList.size()) {
                String aFN = mRemoteFileItemList.get(i).FileName ;
                if (!aFileList.toUpperCase().contains(aFN.toUpperCase())) {
                    // The index is not advanced after a removal because the next item moves into
                    // slot i.
                    mRemoteFileItemList.remove(i) ;
                    continue ;
                }
                i = i + 1 ;
            }
            if (mRemoteFileItemList.size()==0) {
                return 201 ;
            }
        }

        mLocalFileItemList.clear();
        // The local tree is given the remote folder as destination so its entries line up with
        // remote entries in TestDelete.
        LocalListFilesFill(aRootLocalPath, aDstRemotePath, aDifLocalPath, mLocalFileItemList);

        TcnDebugger.TcnDebuggerLog("TcnFtpClientAsyncDown", "LocalFileItemListSize: " + mLocalFileItemList.size() +
                " RemoteFileItemListSize: " + mRemoteFileItemList.size());

        TestDelete(mLocalFileItemList, myAllRemoteFileItemList, true);

        // cont counts every remote item, skipped ones included, so a failure on the third listed
        // file returns 1003.
        for (FileItem myItem : mRemoteFileItemList) {
            if (LocalFileCompare(myItem)) {
                mFtpMessage = "Download File " + String.valueOf(cont) + " di " + String.valueOf(mRemoteFileItemList.size());
                myRet = FTPDownloadFile (myItem) ;
                if (myRet != 0) {
                    myRet = 1000 + cont ;
                    break ;
                }
            }
            cont = cont + 1 ;
        }
        return myRet ;
    }

    int FTPUpload(String aSrcPath, String DstRemotePath, String DifLocalPath,
                  String DstLocalPath, String aFileList, String aPolicyList) {
        int i ;
        int myRet = 0 ;
        int cont=1 ;

        mLocalFileItemList.clear() ;
        LocalListFilesFill(aSrcPath, DstRemotePath, DifLocalPath, mLocalFileItemList);

        // The policy string is searched without case; with DONOTCHECKEMPTYFOLDER an empty local
        // tree carries on and just uploads nothing.
        if ((!aPolicyList.toUpperCase().contains("DONOTCHECKEMPTYFOLDER")) && (mLocalFileItemList.size()==0)) {
            return 200 ;
        }

        TcnDebugger.TcnDebuggerLog("TcnFtpClientAsyncUp", "LocalListSize: " + mLocalFileItemList.size());

        if (!aFileList.equals("")) {
            i = 0 ;
            while (i<mLocalFileItemList.size()) {
                String aFN = mLocalFileItemList.get(i).FileName ;
                if (!aFileList.toUpperCase().contains(aFN.toUpperCase())) {
                    mLocalFileItemList.remove(i) ;
                    continue ;
                }
                i = i + 1 ;
            }
            if (mLocalFileItemList.size()==0) {
                return 201 ;
            }
        }

        mRemoteFileItemList.clear() ;
        // The server is listed only when a comparison folder is given; otherwise the remote list
        // stays empty and every local file is uploaded.
        if (!DifLocalPath.equals("")) {
            try {
                boolean done = false;
                done = mFtpClient.changeWorkingDirectory(DstRemotePath);
                if (done) {
                    RemoteListFilesFill(aSrcPath, DstRemotePath, DifLocalPath, mRemoteFileItemList);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return 300;
            }
        }
        for (FileItem myItem : mLocalFileItemList) {
            if (RemoteFileCompare(myItem)) {
                // Progress text is left in a public field for readers on other threads; it is not
                // posted through AsyncTask progress.
                mFtpMessage = "Upload File " + String.valueOf(cont) + " di " + String.valueOf(mLocalFileItemList.size());
                TcnDebugger.TcnDebuggerLog("TcnFtpClientAsyncUp", "File: " + myItem.FileName);
                myRet = FTPUploadFile(myItem);
                if (myRet != 0) {
                    myRet = 1000 + cont;
                    break;
                }
            }
            cont = cont + 1 ;
        }
        return myRet ;
    }

    /**
     * Deletes only files in the remote folder itself, not below it. Names come from a
     * ";"-separated list and must match exactly, case included. The first refused deletion stops
     * the loop with 400, and files already removed stay removed.
     */
    int FTPDelete(String aSrcPath, String DstRootPath, String DifLocalPath,
                  String DstLocalPath, String aFileList) {
        int AResult = 0 ;

        TcnDebugger.TcnDebuggerLog("TcnFtpClientAsyncDel", "FileList: " + aFileList);

        boolean done = false;
        try {
            done = mFtpClient.changeWorkingDirectory("//");
            if (done) {
                done = mFtpClient.changeWorkingDirectory(DstRootPath);
                if (!done) return 1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 100 ;
        }
        String[] myListFileName = aFileList.split(";");
        List<String> aList = new ArrayList<>() ;
        Collections.addAll(aList, myListFileName);

        FTPFile[] myListFiles ;
        try {
            myListFiles = mFtpClient.mlistDir() ;
            for (FTPFile LFtpFile : myListFiles) {
                if (aList.indexOf(LFtpFile.getName())>=0) {
                    done = mFtpClient.deleteFile(LFtpFile.getName());
                    if (!done) {
                        AResult = 400 ;
                        break ;
                    }
                    TcnDebugger.TcnDebuggerLog("TcnFtpClientAsyncDel", LFtpFile.getName());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            AResult = 300 ;
        }
        return AResult ;
    }
}
