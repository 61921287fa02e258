/*
 * Holds a root data folder path and a list of JSON tables. Folder-level deletes and backups act on
 * that path, and preset and refresh are passed to every table in list order.
 */
package solraren.library.jsondatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class TcnJsonDatabase {

    public static final Boolean DEBUG_TO_FILE = true;

    public String mRootDataPath = "";
    public List<TcnJsonTable> mMainTableList = new ArrayList<>();

    public void DeleteAllFiles() {
        try {
            org.apache.commons.io.FileUtils.deleteDirectory(new File(mRootDataPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void BackupRootDirectory() {
        File mainDir = new File(mRootDataPath);
        // The backup is a sibling folder with ".bak" appended. The old backup is deleted first,
        // and copy errors are only printed.
        File bakackupDir = new File(mRootDataPath+".bak");
        FileUtils.deleteQuietly(bakackupDir);
        try {
            FileUtils.copyDirectory(mainDir,bakackupDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void DoPreset() {
        for (TcnJsonTable tableInstance:mMainTableList) {
            tableInstance.DoPreset();
        }
    }

    public void DoRefresh() {
        for (TcnJsonTable tableInstance:mMainTableList) {
            tableInstance.DoRefresh();
        }
    }

}
