/*
 * Static file helpers over java.io and Apache Commons IO. They cover whole-file string write and
 * read, folder move, age-based purge, path and extension parsing, directory checks and a recursive
 * listing. Failures in the read, write and move helpers are printed and turned into an empty
 * string or false rather than thrown.
 */
package solraren.library.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class TcnFiles {
    public static void TcnWriteStringAsFile(String FilePath, String FileName, String SourceString){
        // Replaces any existing file with the same name; an I/O error is only printed.
        try (FileWriter Fw=new FileWriter(new File(FilePath,FileName))) {
            Fw.write(SourceString);
            Fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static String TcnReadStringAsFile(String FilePath, String FileName){
        String LVal="";
        String lLine="";
        try (FileReader Fr=new FileReader(new File(FilePath,FileName));
             BufferedReader Br = new BufferedReader(Fr)) {
            while ((lLine = Br.readLine()) != null) {
                // Every line is followed by CRLF whatever its original ending, so the text comes
                // back with CRLF separators. A missing or unreadable file yields an empty string.
                LVal=LVal+lLine+"\r\n";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Strip out the last 2 characters as a new line has been added on read
        if(LVal.length()>=2){
            LVal=LVal.substring(0,LVal.length()-2);
        }
        return LVal;
    }


    public static boolean TcnCopyAndDeleteFolder(String RemoteFolderPath,String LocalFolderPath){
        File srcDir = new File(RemoteFolderPath);
        File destDir = new File(LocalFolderPath);
        try {
            // The source is deleted only after the copy succeeds. A failed delete still returns
            // false with both copies left in place.
            FileUtils.copyDirectory(srcDir, destDir);

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        try {
            FileUtils.deleteDirectory(srcDir);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    public static int TcnPurgeFolder(String FolderPath, int DaysToTrash){
        int NFileDeleted=0;
        // The 24L makes the whole product long arithmetic, so large day counts cannot overflow
        // int; 7 days reach back 604,800,000 ms.
        long PurgeTime = System.currentTimeMillis() - DaysToTrash * 24L * 60 * 60 * 1000;


        File groundwaterDir = new File(FolderPath);
        if (groundwaterDir.exists()) {
            // Lists files in all subfolders; directories themselves are never deleted.
            Collection<File> files = FileUtils.listFiles(groundwaterDir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);

            for (File file : files) {
                if (file.lastModified() < PurgeTime) {
                    file.delete();
                    // Counts each old file whether or not delete succeeded.
                    NFileDeleted=NFileDeleted+1;
                }
            }
        }
        return NFileDeleted;
    }
    public static String TcnGetParentDirPath(String FilePath){
        boolean endsWithSlash = FilePath.endsWith(File.separator);
        // "/a/b/c" and "/a/b/c/" both give "/a/b", because a trailing separator moves the search
        // start before it. A path with no separator throws StringIndexOutOfBoundsException.
        return FilePath.substring(0, FilePath.lastIndexOf(File.separatorChar, endsWithSlash ? FilePath.length() - 2 : FilePath.length() - 1));
    }

    public static String TcnGetFileExtension(File ThisFile){
        String Extension = "";
        String filePath = ThisFile.getName();

        // "a.txt" gives "txt" and "a.tar.gz" gives "gz"; "a" and ".hidden" give an empty string.
        if (filePath.lastIndexOf(".") != -1 && filePath.lastIndexOf(".") != 0)
        {
            Extension = filePath.substring(filePath.lastIndexOf(".")+1);
        }

        return Extension;
    }

    public static boolean TcnPrepareFileForRead(String RootDirectory,String RelativePath,String FileName) {
        boolean ReturnVal = true;
        if(RootDirectory.equals("")==false){
            // An empty root leaves RelativePath as given; otherwise the root is joined with "/".
            RelativePath = RootDirectory + "/" + RelativePath;
        }
        File fp=new File(RelativePath);

        if(!(fp.exists() && fp.isDirectory())){
            return false;
        }

        File f = new File(RelativePath + "/" + FileName);
        if (f.exists()==false){
            return false;
        }

        return ReturnVal;
    }
    //Ensures the directory to write to exists, creating it if needed.
    public static boolean TcnPrepareFileForWrite(String RootDirectory, String LocName , String UndTag){
        boolean ReturnVal = true;
        String RelativePath =RootDirectory+"/"+LocName;
        if(RootDirectory.equals("")){
            RelativePath = LocName;
        }
        // check if the directory exist if not create it
        File fp=new File(RelativePath);
        if(!(fp.exists() && fp.isDirectory())){
            // Try to create
            if(!fp.mkdirs()){
                return false;
            }
        }
        return ReturnVal;
    }
    /**
     * List the files of a folder and of all its subdirectories.
     *
     * @param rootFolder The folder to list contents of.
     * @return List of the absolute paths of all the files, each followed by its size in brackets.
     */
    public static List<String> TcnFileTree(File rootFolder){
        List<String> fileTree = new ArrayList<String>();
        List<File> allFiles = new ArrayList<File>();
        allFiles.add(rootFolder);
        File tmpf;

        do{
            // Get Element
            tmpf=allFiles.remove(0);
            // list Dir
            if (tmpf.listFiles()!=null){
                for (File entry : tmpf.listFiles()) {
                    if (entry.isDirectory()) {
                        allFiles.add(entry.getAbsoluteFile());
                    } else {
                        // it's file add
                        fileTree.add(entry.getAbsoluteFile()+" ("+String.valueOf(entry.length())+")");
                    }
                }
            }

        }while(allFiles.isEmpty()==false);

        return fileTree;
    }
}
