/*
 * Downloads a newer APK of an app and hands it to the system package installer, from a screen
 * whose layout and views are found by resource name. onCreate reads the app name, version and base
 * URL from the launching intent's extras and derives the download URL and the local target path.
 * The download button calls DownloadAndInstallAPK, which streams the file to that path, stores it
 * in mOutputFile and then calls InstallAPK. Progress and errors are appended to the log TextView
 * rather than thrown.
 */
package solraren.library.android.generic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TcnApplicationUpdate extends Activity {

    String mAppName = "";
    String mAppVersion = "";
    String mAppApkName = "";
    String mAppApkUrl = "";
    String mAppApkRoot = "";
    String  mAppApkFullPath = "";
    TextView mTextViewTitle;
    TextView mTextViewLog;
    Button  mBtnDownloadApp;
    Button  mBtnUpdateApp;
    File mOutputFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("tcn_library_android_application_update_activity", "layout", getPackageName()));

        // getExtras() must be non-null, so the activity has to be started with extras; a missing
        // key gives the text "null" through String.valueOf rather than failing.
        mAppName = String.valueOf(getIntent().getExtras().get("AppName"));
        mAppVersion = String.valueOf(getIntent().getExtras().get("AppVersion"));
        mAppApkName = mAppName + ".apk";
        // Example: AppName "Demo", AppVersion "12" and AppApkUrl "B" give "B/12/demo.apk"; only
        // the file name in the URL is lowercased, while the local file stays "Demo.apk".
        mAppApkUrl = getIntent().getExtras().get("AppApkUrl") + "/" + mAppVersion + "/" + mAppApkName.toLowerCase();
        // getExternalFilesDir can return null when shared storage is unavailable, and then the
        // root becomes the text "null".
        mAppApkRoot = String.valueOf(getApplicationContext().getExternalFilesDir(null));
        mAppApkFullPath = mAppApkRoot + "/" + mAppApkName;

        // getIdentifier lets the host app's resources supply the views; a name that is not found
        // yields id 0 and a null view, which fails at first use.
        mTextViewTitle = (TextView)findViewById(getResources().getIdentifier("application_update_activity_TextView_ListMain_Titolo", "id", this.getPackageName()));
        mTextViewLog = (TextView)findViewById(getResources().getIdentifier("application_update_activity_TextView_Log", "id", this.getPackageName()));

        // mBtnDownloadApp *****************************************************************************************************************************************************************************************************************************************************************************************************************
        mBtnDownloadApp = (Button)findViewById(getResources().getIdentifier("application_update_activity_Button_DownloadApp", "id", this.getPackageName()));
        mBtnDownloadApp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTextViewLog.setText("Start Downloading Application " + mAppName);
                DownloadAndInstallAPK();
            }
        });

        // mBtnUpdateApp ***********************************************************************************************************************************************************************************************************************************************************************************************************************
        mBtnUpdateApp = (Button)findViewById(getResources().getIdentifier("application_update_activity_Button_UpdateApp", "id", this.getPackageName()));
        // Its click uses mOutputFile, which only DownloadAndInstallAPK assigns, so it depends on a
        // download having run first.
        mBtnUpdateApp.setVisibility(View.GONE);
        mBtnUpdateApp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InstallAPK(mOutputFile);
            }
        });

    }

    /**
     * Builds a view intent for the downloaded APK; when the file does not exist, only "Installing"
     * is appended to the log and nothing is started.
     */
    void InstallAPK(File FileApk){
        Intent IntentInstall;
        if (FileApk.exists() ) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Uri uriApk = FileProvider.getUriForFile(getApplicationContext(), "eu.solraren.parcare", FileApk);
                IntentInstall = new Intent(Intent.ACTION_VIEW);
                IntentInstall.setData(uriApk);
                // The read grant lets the installer open the content URI without its own access to
                // this app's files.
                IntentInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                IntentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }else{
                // Older releases receive the plain file path with the package-archive MIME type.
                Uri uri = Uri.parse("file://" + mAppApkFullPath);
                IntentInstall = new Intent(Intent.ACTION_VIEW);
                IntentInstall.setDataAndType(uri, "application/vnd.android.package-archive");
                IntentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                IntentInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            try {
                // Starting from the Application context rather than an Activity requires
                // FLAG_ACTIVITY_NEW_TASK, which both branches set.
                getApplication().startActivity(IntentInstall);
            } catch (ActivityNotFoundException e) {
                // Raised when no installed app handles the intent; the exception text goes to the
                // log.
                e.printStackTrace();
                mTextViewLog.setText(mTextViewLog.getText() + "\n" + "Install Error in opening the file!");
                mTextViewLog.setText(mTextViewLog.getText() + "\n" + e.toString());
            }
        }else{
            mTextViewLog.setText(mTextViewLog.getText() + "\n" + "Installing");
        }

    }

    /**
     * Runs the whole download synchronously on the calling thread, then installs. Any IOException,
     * including a malformed URL or an HTTP error status from getInputStream, skips the install and
     * is appended to the log.
     */
    public void DownloadAndInstallAPK(){
        mTextViewLog.setText("Start Downloading Application " + mAppName);
        try {
            URL url = new URL(mAppApkUrl.toString());
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();
            mTextViewLog.setText(mTextViewLog.getText() + "\n" + "HttpURLConnection complete");
            mTextViewLog.postInvalidate();
            File file = new File(mAppApkRoot);
            if(!file.exists()){
                file.mkdirs();
            }
            mOutputFile = new File(mAppApkFullPath);
            // Removes a previous download at the same path before the new copy is written.
            if(mOutputFile.exists()){
                mOutputFile.delete();
            }
            FileOutputStream fos = new FileOutputStream(mOutputFile);
            try {
                InputStream is = c.getInputStream();
                try {
                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    // read returns -1 at end of stream and may fill less than the buffer, hence
                    // the explicit length passed to write.
                    while ((len1 = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len1);
                    }
                } finally {
                    is.close();
                }
            } finally {
                // The nested finally blocks close the input stream first, then the file stream and
                // the connection, even when the copy throws.
                fos.close();
                c.disconnect();
            }
            mTextViewLog.setText(mTextViewLog.getText() + "\n" + "Download Completed");
            InstallAPK(mOutputFile);
        }catch (IOException e) {
            mTextViewLog.setText(mTextViewLog.getText() + "\n" + "Error! " + e.toString());
        }
    }

}
