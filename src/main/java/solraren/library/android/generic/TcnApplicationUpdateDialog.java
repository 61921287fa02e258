/*
 * Shows an update dialog for an app, downloads the APK for the given version and hands it to the
 * package installer, reporting each step in a log TextView inside the dialog. Show stores the
 * activity, derives the URL and local path, inflates the layout found by resource name and wires
 * the two buttons; apply runs DownloadAndInstallAPK, which calls InstallAPK on success. Cancel, an
 * install attempt and an IOException during download each store a result in StrResult and then
 * call the OnDoIt hook, which subclasses override to react.
 */
package solraren.library.android.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TcnApplicationUpdateDialog {
    String mAppName = "";
    String mAppVersion = "";
    String mAppApkName = "";
    String mAppApkUrl = "";
    String mAppApkRoot = "";
    String  mAppApkFullPath = "";

    Activity    mActivity;
    File        mOutputFile;
    TextView    mLogTextView;
    public static final String UPDATE_DIALOG_RETURN_CANCELED = "Canceled";
    /**
     * Holds either UPDATE_DIALOG_RETURN_CANCELED or the full log text, set just before OnDoIt
     * runs.
     */
    public String StrResult = "";

    public void Show(final Activity Activity, final String ApplicationDescription, final int ApplicationImage, final String ApplicationName, final String ApplicationVersion, final String ApplicationUrl, Boolean AutoClickOnApply){

        mActivity = Activity;
        mAppName = ApplicationName;
        // Dots are stripped for the URL path: version "1.2.3", name "Demo" and base "B" give
        // "B/123/demo.apk", saved locally as Demo.apk.
        mAppVersion = ApplicationVersion.replace(".", "");
        mAppApkName = mAppName + ".apk";
        mAppApkUrl = ApplicationUrl + "/" + mAppVersion + "/" + mAppApkName.toLowerCase();
        mAppApkRoot = String.valueOf(mActivity.getExternalFilesDir(null));
        mAppApkFullPath = mAppApkRoot + "/" + mAppApkName;

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(Activity);
        View dialogView = layoutInflaterAndroid.inflate(mActivity.getResources().getIdentifier("tcn_library_android_application_update_dialog", "layout", mActivity.getPackageName()), null);
        AlertDialog.Builder AlertDialogBuilder = new AlertDialog.Builder(Activity);
        AlertDialogBuilder.setView(dialogView);
        // show() builds and displays the dialog at once; the views are then looked up in the
        // inflated view, not in the activity.
        final AlertDialog alertDialog = AlertDialogBuilder.show();

        ImageView   IMG_ApplicationImage = (ImageView) dialogView.findViewById(mActivity.getResources().getIdentifier("update_dialog_ImageView_application", "id", mActivity.getPackageName()));
        TextView    TXT_ApplicationDescription = (TextView) dialogView.findViewById(mActivity.getResources().getIdentifier("update_dialog_TextView_title", "id", mActivity.getPackageName()));
        Button      BTN_OkYes = (Button) dialogView.findViewById(mActivity.getResources().getIdentifier("update_dialog_Button_yes", "id", mActivity.getPackageName()));
        Button      BTN_Cancel = (Button) dialogView.findViewById(mActivity.getResources().getIdentifier("update_dialog_Button_no", "id", mActivity.getPackageName()));
        mLogTextView = (TextView) dialogView.findViewById(mActivity.getResources().getIdentifier("update_dialog_TextView_log", "id", mActivity.getPackageName()));

        // The visible title keeps the dotted version, not the stripped one.
        TXT_ApplicationDescription.setText(ApplicationDescription + "V:" + ApplicationVersion);
        IMG_ApplicationImage.setImageResource(ApplicationImage);

        BTN_OkYes.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Log always prepends a line break, so after clearing, the log starts with an
                // empty line.
                mLogTextView.setText("");
                DownloadAndInstallAPK();
            }
        });

        BTN_Cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                StrResult = UPDATE_DIALOG_RETURN_CANCELED;
                alertDialog.dismiss();
                OnDoIt();
            }
        });

        // The Boolean is unboxed here, so null throws; true starts the download as if apply had
        // been pressed.
        if (AutoClickOnApply) {
            BTN_OkYes.callOnClick();
        }

    }

    /**
     * Appends a line break and the message; Show must have run so mLogTextView is set.
     */
    void Log (String LogMessage){
        mLogTextView.setText(mLogTextView.getText() + "\n" + LogMessage);
    }

    void InstallAPK(File FileApk){
        Intent IntentInstall;
        if (FileApk.exists() ) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Uri uriApk = FileProvider.getUriForFile(mActivity, "eu.solraren.parcare", FileApk);
                IntentInstall = new Intent(Intent.ACTION_VIEW);
                IntentInstall.setData(uriApk);
                IntentInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                IntentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }else{
                Uri uri = Uri.parse("file://" + mAppApkFullPath);
                IntentInstall = new Intent(Intent.ACTION_VIEW);
                IntentInstall.setDataAndType(uri, "application/vnd.android.package-archive");
                IntentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                IntentInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            try {
                // Started from the stored activity; no handler for the intent raises
                // ActivityNotFoundException, logged below.
                mActivity.startActivity(IntentInstall);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Log("Install Error in opening the file!");
                Log(e.toString());
            }
        }else{
            Log("Installing");
        }
        // Runs whether or not the file existed or the installer started, so OnDoIt follows every
        // install attempt and sees the whole log.
        StrResult = (String) mLogTextView.getText();
        OnDoIt();
    }

    /**
     * Downloads synchronously on the calling thread to mAppApkFullPath, replacing any earlier
     * file, then installs; an IOException, such as an HTTP error status or malformed URL, is
     * logged and reported through StrResult and OnDoIt instead.
     */
    public void DownloadAndInstallAPK(){
        Log("Start Downloading Application " + mAppName);
        try {
            URL url = new URL(mAppApkUrl.toString());
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();
            Log("HttpURLConnection Completd");
            File file = new File(mAppApkRoot);
            if(!file.exists()){
                file.mkdirs();
            }
            mOutputFile = new File(mAppApkFullPath);
            if(mOutputFile.exists()){
                mOutputFile.delete();
            }
            FileOutputStream fos = new FileOutputStream(mOutputFile);
            try {
                InputStream is = c.getInputStream();
                try {
                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    // The actual count goes to write because reads can be short; -1 marks end of
                    // stream.
                    while ((len1 = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len1);
                    }
                } finally {
                    is.close();
                }
            } finally {
                // Reached even if the copy throws, so the file stream and connection are released
                // after the input stream.
                fos.close();
                c.disconnect();
            }
            Log("Download Completed");
            InstallAPK(mOutputFile);
        }catch (IOException e) {
            Log("Error! " + e.toString());
            StrResult = (String) mLogTextView.getText();
            OnDoIt();
        }
    }

    // Hook called when the dialog finishes; StrResult holds the outcome
    protected void OnDoIt() {

    }

}
