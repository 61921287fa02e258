/*
 * Runs cloud maintenance jobs as a step machine on the UI thread: Show sets mProgramCounter to a
 * CLOUD_ACTION code and Start posts run, which calls DoAction every 100 ms until the counter drops
 * to 0. DoAction does one step per tick and moves the counter on, or parks it on a wait code that
 * has no case of its own, so ticks do nothing until the FTP/HTTP callbacks or the PROSEGUI button
 * set it again. Files are downloaded into a staging folder (root data path plus download
 * extension) and copied into the live data folders only after they are confirmed. The abstract
 * DoCustom hooks give subclasses control of paths, tables, license and device checks, and the
 * reset after install. Batch, sync and one-shot runs read procedure tables and send each record
 * through the same download, upload and delete steps.
 */
package solraren.appmodule.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.utility.DataEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import solraren.library.client.httpClient.TcnHttpClientRunnable;
import solraren.library.client.tcnFtpClient.TcnFtpClientRunnable;
import solraren.library.memdatabase.TcnDatabaseXml;
import solraren.library.memdatabase.TcnTable;
import solraren.library.memdatabase.TcnTableXml;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnFiles;

/**
 * Subclasses must supply every DoCustom hook, and the layout must contain the Module_Cloud views
 * that the constructor looks up.
 */
public abstract class TcnAppModuleCloud implements Runnable {

    /**
     * Entry codes for Show and DoAction. Sub-steps use the codes just above them (201 and 202
     * after 200, 601 and 602 after 600), so new codes must leave room for those steps. The counter
     * value 0 means idle and stops the loop.
     */
    public static final int CLOUD_ACTION_INSTALL_NEWSET = 100;
    public static final int CLOUD_ACTION_DOWNLOAD_FILES = 200;
    public static final int CLOUD_ACTION_UPLOAD_FILES = 300;
    public static final int CLOUD_ACTION_DELETE_FILES = 350;
    public static final int CLOUD_ACTION_UPDATE_APPLICATION = 400;
    public static final int CLOUD_ACTION_UPDATE_LICENSE = 450;
    public static final int CLOUD_ACTION_CLEAR_ALLDATA = 500;
    public static final int CLOUD_ACTION_UPLOAD_LOGS = 800;
    public static final int CLOUD_ACTION_BATCH_PROCEDURES = 600;
    public static final int CLOUD_ACTION_INSTALL_DEVICE = 550;
    public static final int CLOUD_ACTION_DOWNLOAD_APPLICATION = 650;
    public static final int CLOUD_ACTION_SYNCRO_PROCEDURES = 610;
    public static final int CLOUD_ACTION_ONESHOT_PROCEDURES = 620;
    public static final int CLOUD_ACTION_ERROR = 900;
    public static final int CLOUD_ACTION_WAIT_FTP = 920;
    public static final int CLOUD_ACTION_WAIT_HTTP = 930;
    public static final int CLOUD_ACTION_WAIT_CONFIRM = 940;
    public static final int CLOUD_ACTION_CANCEL = 910;
    private boolean mDoNotConfirm = false;    // Flag ESCI alla fine della procedura
    private int mProgramCounter = 0;                // Selettore del programma
    private String mApplicationDownloadPath = "";
    /**
     * Procedure table loaded by steps 601, 611 or 622 and read row by row in step 602.
     */
    private TcnTable mBatchTable;
    /**
     * Next row of mBatchTable that step 602 will read. It is reset to 0 whenever a table is
     * loaded.
     */
    private int mBatchIndex = 0;
    /**
     * DoExecuteFtp and DoExecuteHttp set these two counters, and the client callbacks copy one of
     * them into mProgramCounter when the transfer ends.
     */
    private int mSuccessProgramCounter = 0;
    private int mErrorPogramCounter = 0;
    /**
     * Step that the PROSEGUI button, or Yes in the alert dialog, jumps to when the machine is
     * parked on CLOUD_ACTION_WAIT_CONFIRM.
     */
    private int mNextProgramCounter = 0;
    /**
     * Non-zero only while a batch record runs without a WaitConfirm text. Its value is then 602,
     * and both SetUserInterfaceWaitAlert and SetUserInterfaceResult(0) jump straight back to the
     * batch loop instead of stopping.
     */
    private int mNextActionCounter = 0;
    /**
     * When true, the button opens a Yes/No dialog showing mMessage instead of moving on at once.
     */
    private boolean mWaitAlert = false;
    private String mMessage = "";

    /**
     * Version folder for the HTTP download, built in step 401 from the licensed version string.
     */
    private String mNewAppVersion = "";
    // FTP
    private String mLocalRootPath = "";
    /**
     * The relative roots below are turned by DoExecuteFtp into the full paths that are passed to
     * the FTP client.
     */
    private String mRemoteRootPath = "";
    /**
     * Folder the FTP client compares against. It is empty unless diffing is asked for, either
     * through DoDiff in a batch row or through PresetFtp's DiffRootPath.
     */
    private String mDiffRootPath = "";
    private String mCompareRootPath = "";
    /**
     * For downloads this is the staging path, and CopyFolders derives the live destination from it
     * by removing the download extension.
     */
    private String mLocalFullPath = "";
    private String mRemoteFullPath = "";
    private String mDiffFullPath = "";
    private String mCompareFullPath = "";
    /**
     * Files the FTP client should handle. An empty value is passed through unchanged, as in the
     * folder-wide downloads of steps 104, 110 and 620.
     */
    private String mFilesList = "";
    private String mParameters = "";
    /**
     * Confirmation text shown after a download. An empty value in a batch row means the batch
     * continues without asking.
     */
    private String mWaitConfirm = "";
    private boolean mDoClear = false;               // Svuota Destinazione
    private boolean mDoDelete = false;              // Cancella File copiati
    private boolean mDoDiff = false;                // Usa la cartella locale come percorso di differenza
    /**
     * Set only in step 602: each flag is true when the batch row named its own local or remote
     * root, before the missing one is copied from the other.
     */
    private boolean mLocalAction;
    private boolean mRemoteAction;

    /**
     * Data-entry form created in steps 100 and 500 and read in steps 101 and 501, which must
     * therefore come after it exists.
     */
    private DataEntry mDentry;
    private LinearLayout mLayoutDataEntry;
    private RelativeLayout mLayoutMain;

    private TextView mTextViewStatoValore;
    private TextView mTextViewStato;
    private EditText mEditTextLog;
    private ImageView mImageIcon;
    private Button mButtonEsegui;

    /**
     * Both clients are anonymous subclasses built in the constructor whose callbacks drive
     * mProgramCounter.
     */
    private TcnFtpClientRunnable mFtpClientRunnable;
    private TcnHttpClientRunnable mHttpClientRunnable;

    private Activity mActivity;
    private String mProcedure = "";
    private String mFtpServerAddress = "";
    /**
     * Port and credentials are overwritten on each DoExecuteFtp call from the Beta or Cloud public
     * fields.
     */
    private int mFtpServerPort = 21;
    private String mFtpUsername = "";
    private String mFtpPassword = "";

    /**
     * Base names of the one-shot tables found in the staged exec folder, kept sorted. Index 0 is
     * the table being run, and it is removed when that table has been worked through.
     */
    private ArrayList<String> mOneShotFilesList = new ArrayList<String>();
    /**
     * Outcome of the last CopyFolders call, read by step 202.
     */
    private boolean mCopyFoldersResult = true;

    /**
     * Appends one line to the log view and makes the log visible. The whole text is rebuilt on
     * every call.
     */
    private void AddLog(String LogString) {
        mEditTextLog.setVisibility(View.VISIBLE);
        String LogString2 = mEditTextLog.getText().toString();
        mEditTextLog.setText(LogString2 + LogString + "\n");
    }

    /**
     * Adds each entry of the list as its own log line, in list order.
     */
    private void AddLog(ArrayList<String> LogList) {
        mEditTextLog.setVisibility(View.VISIBLE);
        for (String LogString : LogList) {
            AddLog(LogString);
        }
    }

    /**
     * Hides the log and empties it, so old progress lines do not carry over into the next step.
     */
    private void ClearLog() {
        mEditTextLog.setVisibility(View.GONE);
        mEditTextLog.setText("");
    }

    /**
     * A Handler created without a Looper binds to the thread that builds this object, so run and
     * every DoAction step execute on that thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Resets the status panel at the start of a job. The button is shown only when ExecButton is
     * true, which is the case for the data-entry steps that need a press to continue.
     */
    private void SetUserInterfaceInit(String StatoTit, String StatoVal, boolean ExecButton) {
        mTextViewStato.setText(StatoTit);
        mTextViewStatoValore.setText(StatoVal);
        mTextViewStatoValore.setBackgroundColor(ContextCompat.getColor(mActivity, solraren.library.android.generic.TcnApplication.mApplication.GetResColorByName(mActivity, "colorWhite")));
        mButtonEsegui.setText("PROSEGUI");
        mButtonEsegui.setVisibility(ExecButton ? View.VISIBLE : View.GONE);
        ClearLog();
    }

    /**
     * Parks the machine: the counter becomes CLOUD_ACTION_WAIT_CONFIRM, which DoAction ignores,
     * until the button copies NextProgramCounter back.
     */
    private void SetUserInterfaceWaitConfirm(int NextProgramCounter) {
        mTextViewStatoValore.setText("Attesa Conferma");
        mTextViewStatoValore.setBackgroundColor(ContextCompat.getColor(mActivity, solraren.library.android.generic.TcnApplication.mApplication.GetResColorByName(mActivity, "colorWhite")));
        mButtonEsegui.setText("PROSEGUI");
        mButtonEsegui.setVisibility(View.VISIBLE);
        mProgramCounter = CLOUD_ACTION_WAIT_CONFIRM;
        mNextProgramCounter = NextProgramCounter;
        mWaitAlert = false;
    }

    /**
     * Like SetUserInterfaceWaitConfirm, but the button press also asks for Yes/No with Message. No
     * answers cancel the job.
     */
    private void SetUserInterfaceWaitAlert(int NextProgramCounter, String Message) {
        // A batch row with no WaitConfirm text sets mNextActionCounter, so the prompt is skipped
        // and the step moves straight to NextProgramCounter on the next tick.
        if(mNextActionCounter!=0){
            mProgramCounter = NextProgramCounter;
        }else {
            mTextViewStatoValore.setText("Attesa Conferma");
            mTextViewStatoValore.setBackgroundColor(ContextCompat.getColor(mActivity, solraren.library.android.generic.TcnApplication.mApplication.GetResColorByName(mActivity, "colorWhite")));
            mButtonEsegui.setText("PROSEGUI");
            mButtonEsegui.setVisibility(View.VISIBLE);
            mProgramCounter = CLOUD_ACTION_WAIT_CONFIRM;
            mNextProgramCounter = NextProgramCounter;
            mWaitAlert = true;
            // Batch tables store line breaks as the two characters backslash and n. Example:
            // "Vuoi\nproseguire" becomes two lines in the dialog.
            mMessage = Message.replace("\\n", "\n");
        }
    }

    /**
     * Ends a job with -1 for failure, 0 for success or 1 for cancel. Setting the counter to 0
     * makes run stop the loop, unless the success case sends it back to the batch step.
     */
    private void SetUserInterfaceResult(int Result) {
        mProgramCounter = 0;
        switch (Result) {
            case -1:
                mTextViewStatoValore.setText("!!! Azione Fallita !!!");
                mTextViewStatoValore.setBackgroundColor(ContextCompat.getColor(mActivity, solraren.library.android.generic.TcnApplication.mApplication.GetResColorByName(mActivity, "colorInfoError")));
                break;
            case 0:
                // Inside an automatic batch run, success returns to step 602 for the next row,
                // with no final message and no close.
                if(mNextActionCounter!=0){
                    mProgramCounter=mNextActionCounter;
                 }else {
                    mTextViewStatoValore.setText("Azione Terminata Correttamente");
                    mTextViewStatoValore.setBackgroundColor(ContextCompat.getColor(mActivity, solraren.library.android.generic.TcnApplication.mApplication.GetResColorByName(mActivity, "colorPrimaryMiddle")));
                    // When Show was called with DoNotConfirm set, a successful end closes the
                    // screen through the activity's back action.
                    if (mDoNotConfirm) {
                        mActivity.onBackPressed();
                    }
                }
                ClearLog();
                break;
            case 1:
                mTextViewStatoValore.setText("Azione Interrotta");
                mTextViewStatoValore.setBackgroundColor(ContextCompat.getColor(mActivity, solraren.library.android.generic.TcnApplication.mApplication.GetResColorByName(mActivity, "colorDataTextLight")));
                ClearLog();
                break;
        }
        mButtonEsegui.setVisibility(View.GONE);
    }

    public boolean Visible = false;              // Flag che identifica se la finestra è visibile
    /**
     * Toggled by SwitchGostMode. When set, uploads are skipped (reported as done at once), step
     * 105 accepts a fixed master device, and the licence form is prefilled.
     */
    public boolean GhostMode = false;
    public String LicenseCode = "";

    protected String mCloudDeviceId = "";            // Identificativo del dispositivo
    protected int mCloudDeviceApplicationMode = -1;  // Modalità applicativa del device (0 MASTER, 1 SLAVE)

    /**
     * Flips GhostMode each time it is called.
     */
    public void SwitchGostMode() {
        GhostMode = !GhostMode;
    }

    /**
     * Looks up every view by resource name through TcnApplication, hides the panel, and wires the
     * button and both transfer clients to the shared counter. Views must exist in the activity's
     * layout, and the external files dir must be available, or the lookups fail.
     */
    public TcnAppModuleCloud(Activity activity) {
        mActivity = activity;
        // Target folder of the HTTP application download, which step 404 hands to the package
        // installer.
        mApplicationDownloadPath = mActivity.getExternalFilesDir(null).getAbsolutePath() + "/download";
        mLayoutMain = (RelativeLayout) mActivity.findViewById(solraren.library.android.generic.TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Cloud_RelativeLayout_Main"));
        mLayoutMain.setVisibility(View.GONE);
        mLayoutDataEntry = (LinearLayout) mActivity.findViewById(solraren.library.android.generic.TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Cloud_LinearLayout_DataEntry"));
        mLayoutDataEntry.setVisibility(View.GONE);
        mTextViewStatoValore = (TextView) mActivity.findViewById(solraren.library.android.generic.TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Cloud_TextView_StatoValore"));
        mTextViewStato = (TextView) mActivity.findViewById(solraren.library.android.generic.TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Cloud_TextView_Stato"));
        mEditTextLog = (EditText) mActivity.findViewById(solraren.library.android.generic.TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Cloud_EditText_Log"));
        mImageIcon = (ImageView) mActivity.findViewById(solraren.library.android.generic.TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Cloud_ImageView_Icon"));
        mButtonEsegui = (Button) mActivity.findViewById(solraren.library.android.generic.TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Cloud_Button_Esegui"));
        mButtonEsegui.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain confirm moves on at once. In alert mode, the dialog decides between the
                // next step and CLOUD_ACTION_CANCEL.
                if (!mWaitAlert) {
                    mProgramCounter = mNextProgramCounter;
                }else{
                    new AlertDialog.Builder(mActivity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Cloud - Connessione")
                            .setMessage(mMessage)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mProgramCounter = mNextProgramCounter;
                                }})
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // CLOUD_ACTION_CANCEL is handled on the next tick as
                                    // SetUserInterfaceResult(1), which shows "Azione Interrotta"
                                    // and stops the loop.
                                    mProgramCounter = CLOUD_ACTION_CANCEL;
                                }})
                            .show();
                }
            }
        });

        // Callbacks from the FTP client: progress text with progressBar set goes to the log, any
        // other progress text goes to the status line, and success or error sets the counter to
        // the targets stored by DoExecuteFtp.
        mFtpClientRunnable = new TcnFtpClientRunnable() {

            @Override
            protected void OnProgress(String progressMessage, boolean progressBar) {
                if (progressBar) {
                    AddLog(progressMessage);
                } else {
                    mTextViewStatoValore.setText(progressMessage);
                }
            }

            @Override
            protected void OnSuccess(String messageSuccess) {
                // Resumes the state machine, which polls every 100 ms while parked on
                // CLOUD_ACTION_WAIT_FTP.
                mProgramCounter = mSuccessProgramCounter;
                super.OnSuccess(messageSuccess);
            }

            @Override
            protected void OnError(String messageError) {
                // Sends the machine to the error step (CLOUD_ACTION_ERROR in every call here),
                // which ends the job as failed. The error text stays in the log.
                mProgramCounter = mErrorPogramCounter;
                super.OnError(messageError);
                AddLog(messageError);
            }
        };

        // Same callback wiring as the FTP client, used while the machine waits on
        // CLOUD_ACTION_WAIT_HTTP.
        mHttpClientRunnable = new TcnHttpClientRunnable() {
            @Override
            protected void OnProgress(String progressMessage, boolean progressBar) {
                if (progressBar) {
                    AddLog(progressMessage);
                } else {
                    mTextViewStatoValore.setText(progressMessage);
                }
            }

            @Override
            protected void OnSuccess(String messageSuccess) {
                mProgramCounter = mSuccessProgramCounter;
                super.OnSuccess(messageSuccess);
            }

            @Override
            protected void OnError(String messageError) {
                mProgramCounter = mErrorPogramCounter;
                super.OnError(messageError);
                AddLog(messageError);
            }
        };

    }

    /**
     * Moves a finished download from staging into the live tree. Example: with root "/data" and
     * extension "/download", mLocalFullPath "/data/download/Conf/" is copied to "/data/Conf/", and
     * the staged copy is deleted.
     */
    private void CopyFolders() {
        mCopyFoldersResult = true;
        try {
            // Clearing the live folder first makes it an exact copy of the download. With diffing
            // on, the live folder is kept, because it holds the files the download was compared
            // against.
            if (mDoClear&&!mDoDiff) {
                // The replace removes every occurrence of the extension string in the path, not
                // only the first one.
                FileUtils.deleteDirectory(new File(mLocalFullPath.replace(DoCustomGetDownloadPathExtension(), "")));
            }
        } catch (IOException e) {
            e.printStackTrace();
            mCopyFoldersResult = false;
        }
        // A missing staging folder is not an error, for example when nothing was downloaded. A
        // failed copy marks the result false even if the clear step succeeded.
        if (new File(mLocalFullPath).exists() && !TcnFiles.TcnCopyAndDeleteFolder(mLocalFullPath, mLocalFullPath.replace(DoCustomGetDownloadPathExtension(), ""))) {
            mCopyFoldersResult = false;
        }
        // Removes local files that the FTP client listed during the transfer, for rows that ask
        // for DoDelete.
        if (mDoDelete) {
            for (String file : mFtpClientRunnable.ToBeDeletedList) {
                new File(file).delete();
            }
        }
    }

    /**
     * Wipes the whole staging tree so that a new install does not pick up leftovers. IO errors are
     * only printed.
     */
    private void DeleteDownloadFolders() {
        try {
            FileUtils.deleteDirectory(new File(DoCustomGetRootDataPath() + DoCustomGetDownloadPathExtension()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires the form made in step 100. It stores field 0 through DoCustomSetCustomerCode and
     * field 1 in LicenseCode, and returns false with a toast if either is empty.
     */
    public boolean CloudCheckInstallationData() {
        DoCustomSetCustomerCode(mDentry.GetStringByIndex(0));
        LicenseCode = mDentry.GetStringByIndex(1);
        if (DoCustomGetCustomerCode().equals("")) {
            Toast.makeText(mActivity, "Digita Codice Impianto", Toast.LENGTH_SHORT).show();
            return false;
        } else if (LicenseCode.equals("")) {
            Toast.makeText(mActivity, "Digita Codice Licenza", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Connection settings for two FTP targets. DoExecuteFtp uses the Beta set when
     * DoCustomTestBuildDebugMode is true and the Cloud set otherwise.
     */
    public String FtpDataSourcePathBeta = "";
    public String FtpServerAddressBeta = "";
    public int FtpServerPortBeta = 0;
    public String FtpUsernameBeta = "";
    public String FtpPasswordBeta = "";
    public String FtpDataSourcePathCloud = "";
    public String FtpServerAddressCloud = "";
    public int FtpServerPortCloud = 0;
    public String FtpUsernameCloud = "";
    public String FtpPasswordCloud = "";

    protected abstract void DoCustomClearAllData();

    protected abstract void DoCustomSetCustomerCode(String CustomerCode);

    protected abstract String DoCustomGetCustomerCode();

    /**
     * Base of every local path built here. The download extension is appended to it for the
     * staging tree.
     */
    protected abstract String DoCustomGetRootDataPath();

    /**
     * Suffix that separates staging from live data. CopyFolders removes it from paths, so it
     * should not occur elsewhere in those paths.
     */
    protected abstract String DoCustomGetDownloadPathExtension();

    protected abstract String DoCustomGetFolderRoot();

    protected abstract String DoCustomGetFolderConf();

    protected abstract String DoCustomGetFolderMain();

    protected abstract String DoCustomGetFolderLog();

    protected abstract boolean DoCustomTestBuildDebugMode();

    protected abstract TcnDatabaseXml DoCustomGetMainDatabase();

    protected abstract TcnTable DoCustomGetTableMainLicense();

    /**
     * Called after a successful install or update. The flag is true after the slave install, data
     * clear and CLOUD_ACTION_CLEAR_ALLDATA paths, and false after the others.
     */
    protected abstract void DoCustomPresetApplication(boolean fromMain);

    /**
     * Its result decides step 105. The step's messages read mCloudDeviceId and
     * mCloudDeviceApplicationMode, which are protected so that the subclass can set them.
     */
    protected abstract boolean DoCustomTestMainDevices();

    protected abstract boolean DoCustomTestLicenseCode(String LicenseCode);

    protected abstract boolean DoCustomTestCopyLicense();

    protected abstract String DoCustomGetAppVersion();

    protected abstract String DoCustomGetAppVersionLicense();

    protected abstract String DoCustomGetAppDownloadUrl();

    protected abstract String DoCustomGetAppFileName();

    protected abstract String DoCustomGetBatchProcedureFileName();

    protected abstract String DoCustomGetSyncroProcedureFileName();

    /**
     * Returns the device table that steps 106 and 551 upload. Its mFilePath and file name become
     * the FTP paths.
     */
    protected abstract TcnTable DoCustomSetTableDevice(String CloudDeviceId, int CloudDeviceApplicationMode);

    /**
     * Fills the list with lines that step 550 shows in the log under the install prompt.
     */
    protected abstract void OnCustomInstallDeviceRequest(ArrayList<String> messageList);


    protected abstract void OnCustomBeforeShow();

    /**
     * Remote and local folder that holds the batch, sync and one-shot procedure tables.
     */
    public String FtpFolderExec = "ExecDire";



    /**
     * Entry point for a job: ProgramCounter should be one of the CLOUD_ACTION entry codes. Any
     * value DoAction does not handle leaves the loop polling without doing anything.
     */
    public void Show(int ProgramCounter, boolean DoNotConfirm) {
        OnCustomBeforeShow();
        mDoNotConfirm = DoNotConfirm;
        Visible = true;
        // Clears state left by an earlier batch: mNextActionCounter would otherwise skip prompts,
        // and a leftover mProcedure of "DeleteFiles" would make DoExecuteFtp use live paths.
        mNextActionCounter=0;
        mProcedure = "";
        mLayoutMain.setVisibility(View.VISIBLE);
        if (mDentry != null) {
            mDentry.Clear(true);
        }
        mLayoutDataEntry.setVisibility(View.GONE);
        mButtonEsegui.setVisibility(View.GONE);
        mEditTextLog.setVisibility(View.GONE);
        mImageIcon.setImageResource(solraren.library.android.generic.TcnApplication.mApplication.GetResDrawableByName(mActivity, "module_cloud_icon_connection"));
        mProgramCounter = ProgramCounter;
        // Start posts the first tick, so the first step runs after this method returns.
        Start();
    }

    /**
     * Hides the panel only. A running loop keeps ticking until its counter reaches 0.
     */
    public void Hide() {
        mLayoutMain.setVisibility(View.GONE);
        Visible = false;
    }

    void StartHttpRunnable(String url, String serverFolder, String serverFile, String localFolder, String localFile) {
        mHttpClientRunnable.Start(url, serverFolder, serverFile, localFolder, localFile);
    }

    /**
     * Sets the result targets and parks the machine on CLOUD_ACTION_WAIT_HTTP before starting the
     * client, so the callbacks always find a waiting state.
     */
    boolean DoExecuteHttp(int Action, int NextProgramCounter, int ErrorProgramCounter) {
        mSuccessProgramCounter = NextProgramCounter;
        mErrorPogramCounter = ErrorProgramCounter;
        mProgramCounter = CLOUD_ACTION_WAIT_HTTP;
        switch (Action) {
            case CLOUD_ACTION_DOWNLOAD_APPLICATION:
                mImageIcon.setImageResource(solraren.library.android.generic.TcnApplication.mApplication.GetResDrawableByName(mActivity, "module_cloud_icon_download"));
                // The server folder includes mNewAppVersion. Example: licensed version "12.34"
                // gives "Application/Release/1234".
                StartHttpRunnable(DoCustomGetAppDownloadUrl(), "Application/Release/" + mNewAppVersion, DoCustomGetAppFileName(), mApplicationDownloadPath, DoCustomGetAppFileName());
                break;
            default:
                return false;
        }
        return false;
    }

    /**
     * Loads the transfer settings for one folder job. mDoDiff, mLocalAction and mRemoteAction keep
     * whatever values they already had.
     */
    void PresetFtp(String LocalRootPath, String RemoteRootPath, String DiffRootPath, String FilesList, String Parameters, boolean DoClear, boolean DoDelete, String WaitConfirm) {
        mLocalRootPath = LocalRootPath;
        mRemoteRootPath = RemoteRootPath;
        mDiffRootPath = DiffRootPath;
        mCompareRootPath = LocalRootPath;
        mFilesList = FilesList;
        mParameters = Parameters;
        mWaitConfirm = WaitConfirm;
        mDoClear = DoClear;
        mDoDelete = DoDelete;
    }

    /**
     * Uses the table's own folder on both sides and its file name as the only file. DoDiff also
     * makes that folder the diff path, and mParameters is not changed.
     */
    void PresetFtpTable(TcnTable Table, boolean DoDiff, boolean DoClear, boolean DoDelete, String WaitConfirm) {
        mLocalRootPath = Table.mFilePath;
        mRemoteRootPath = Table.mFilePath;
        mDiffRootPath =  (DoDiff) ? Table.mFilePath : "";
        mCompareRootPath = mLocalRootPath;
        mFilesList = Table.FileGetFullName();
        mWaitConfirm = WaitConfirm;
        mDoClear = DoClear;
        mDoDelete = DoDelete;
        mDoDiff = DoDiff;
    }

    /**
     * Builds the full paths from the preset roots and starts the FTP client in the mode for
     * Action. The counter is parked on CLOUD_ACTION_WAIT_FTP until a callback sets the next step
     * or the error step.
     */
    boolean DoExecuteFtp(int Action, int NextProgramCounter, int ErrorProgramCounter) {
        mSuccessProgramCounter = NextProgramCounter;
        mErrorPogramCounter = ErrorProgramCounter;
        mProgramCounter = CLOUD_ACTION_WAIT_FTP;
        // A batch DeleteFiles row works on the live tree. Every other job downloads into staging
        // first. Example: root "/data", extension "/download", root "Conf" gives
        // "/data/download/Conf/".
        if (!mProcedure.equals("DeleteFiles")) {
            mLocalFullPath = DoCustomGetRootDataPath() + DoCustomGetDownloadPathExtension() + "/" + mLocalRootPath + "/";
        } else {
            mLocalFullPath = DoCustomGetRootDataPath() + "/" + mLocalRootPath + "/";
        }
        // The remote path is the data source path, then the customer code, then the remote root.
        // For example "src/" + "C1" + "/" + "Conf" + "/".
        if (!DoCustomTestBuildDebugMode()) {
            mRemoteFullPath = FtpDataSourcePathCloud + DoCustomGetCustomerCode() + "/" + mRemoteRootPath + "/";
            mFtpServerAddress = FtpServerAddressCloud;
            mFtpServerPort = FtpServerPortCloud;
            mFtpUsername = FtpUsernameCloud;
            mFtpPassword = FtpPasswordCloud;
        } else {
            mRemoteFullPath = FtpDataSourcePathBeta + DoCustomGetCustomerCode() + "/" + mRemoteRootPath + "/";
            mFtpServerAddress = FtpServerAddressBeta;
            mFtpServerPort    = FtpServerPortBeta;
            mFtpUsername      = FtpUsernameBeta;
            mFtpPassword      = FtpPasswordBeta;
        }
        // Diff and compare paths always point into the live tree, so downloads are compared
        // against the files already installed.
        if (!mDiffRootPath.equals("")) {
            mDiffFullPath = DoCustomGetRootDataPath() + "/" + mDiffRootPath + "/";
        } else {
            mDiffFullPath = "";
        }
        if (!mCompareRootPath.equals("")) {
            mCompareFullPath = DoCustomGetRootDataPath() + "/" + mCompareRootPath + "/";
        } else {
            mCompareFullPath = "";
        }
        switch (Action) {
            case CLOUD_ACTION_DOWNLOAD_FILES:
                mImageIcon.setImageResource(solraren.library.android.generic.TcnApplication.mApplication.GetResDrawableByName(mActivity, "module_cloud_icon_download"));
                mTextViewStatoValore.setText("Download Folder");
                // The mode value is the second argument, and 20, 10 and 30 are passed for
                // download, upload and delete. The last argument is always true here.
                mFtpClientRunnable.Start(mActivity, 20, mLocalFullPath, mRemoteFullPath, mDiffFullPath, mCompareFullPath, mFilesList, mParameters, mLocalAction, mRemoteAction, mFtpServerAddress, mFtpServerPort, mFtpUsername, mFtpPassword, true);
                break;
            case CLOUD_ACTION_UPLOAD_FILES:
                mImageIcon.setImageResource(solraren.library.android.generic.TcnApplication.mApplication.GetResDrawableByName(mActivity, "module_cloud_icon_upload"));
                mTextViewStatoValore.setText("Upload Folder");
                // In ghost mode nothing is sent, and the next step runs as if the upload had
                // succeeded.
                if (GhostMode) {
                    mProgramCounter = NextProgramCounter;
                } else {
                    // Uploads read from the live folder, not from staging.
                    mFtpClientRunnable.Start(mActivity, 10, DoCustomGetRootDataPath() + "/" + mLocalRootPath + "/", mRemoteFullPath, mDiffFullPath, mCompareFullPath, mFilesList, mParameters, mLocalAction, mRemoteAction, mFtpServerAddress, mFtpServerPort, mFtpUsername, mFtpPassword, true);
                }
                break;
            case CLOUD_ACTION_DELETE_FILES:
                mImageIcon.setImageResource(solraren.library.android.generic.TcnApplication.mApplication.GetResDrawableByName(mActivity, "module_cloud_icon_download"));
                mTextViewStatoValore.setText("Delete Files");
                mFtpClientRunnable.Start(mActivity, 30, mLocalFullPath, mRemoteFullPath, mDiffFullPath, mCompareFullPath, mFilesList, mParameters, mLocalAction, mRemoteAction, mFtpServerAddress, mFtpServerPort, mFtpUsername, mFtpPassword, true);
                break;
            default:
                return false;
        }
        return false;
    }

    /**
     * Runs one step for the current counter. Wait codes have no case, so ticks do nothing while
     * parked.
     */
    void DoAction() {
        switch (mProgramCounter) {
            case CLOUD_ACTION_DOWNLOAD_FILES:
                SetUserInterfaceInit("Download Files", "Download Files", false);
                // After the download the flow goes to 201, where it confirms (or continues
                // directly in an automatic batch), and then to 202, which copies staging into
                // live.
                DoExecuteFtp(CLOUD_ACTION_DOWNLOAD_FILES, 201, CLOUD_ACTION_ERROR);
                break;
            case 201:
                // mWaitConfirm is the batch row's text or the empty preset. An empty prompt still
                // appears here unless mNextActionCounter is set.
                SetUserInterfaceWaitAlert(202, mWaitConfirm);
                break;
            case 202:
                // On success, SetUserInterfaceResult runs first. In a batch it only sets the
                // counter to 602, so the preset still runs before the next row.
                CopyFolders();
                if (mCopyFoldersResult) {
                    SetUserInterfaceResult(0);
                    DoCustomPresetApplication(false);
                } else {
                    SetUserInterfaceResult(-1);
                }
                break;
            case CLOUD_ACTION_UPLOAD_FILES:
                SetUserInterfaceInit("Salvataggio Dati", "", false);
                // Falls through into 301 on the same tick, so the upload starts at once.
                mProgramCounter++;
            case 301:
                DoExecuteFtp(CLOUD_ACTION_UPLOAD_FILES, 302, CLOUD_ACTION_ERROR);
                break;
            case 302:
                SetUserInterfaceResult(0);
                break;
            case CLOUD_ACTION_DELETE_FILES:
                SetUserInterfaceInit("Delete Files", "Delete Files", false);
                // Unlike upload, delete breaks here and starts on the next tick, as step 351.
                mProgramCounter++;
                break;
            case 351:
                DoExecuteFtp(CLOUD_ACTION_DELETE_FILES, 352, CLOUD_ACTION_ERROR);
                break;
            case 352:
                SetUserInterfaceResult(0);
                break;
            case CLOUD_ACTION_INSTALL_DEVICE:
                // Prompt first, then the subclass's request lines are logged. The log is cleared
                // between the two, because the wait alert does not clear it.
                SetUserInterfaceWaitAlert(551, "Vuoi eseguire l'installazione del device?");
                ClearLog();
                ArrayList<String> stringList = new ArrayList<>();
                OnCustomInstallDeviceRequest(stringList);
                AddLog(stringList);
                break;
            case 551:
                SetUserInterfaceInit("Installazione Device", "Upload Livedire", false);
                // Uploads the device table from its live folder to the same folder on the server.
                PresetFtpTable(DoCustomSetTableDevice(mCloudDeviceId, mCloudDeviceApplicationMode), false, false, false, "");
                DoExecuteFtp(CLOUD_ACTION_UPLOAD_FILES, 552, CLOUD_ACTION_ERROR);
                break;
            case 552:
                DoCustomPresetApplication(false);
                SetUserInterfaceResult(0);
                break;
            // Full install, in this order: enter codes, download the licence and check it,
            // download conf, accept the device, upload the device table, then the master downloads
            // the root and main folders or the slave takes the conf folder.
            case CLOUD_ACTION_INSTALL_NEWSET:
                DeleteDownloadFolders();
                SetUserInterfaceInit("Installazione Completa", "Inserimento Dati Licenza", true);
                // The form waits for PROSEGUI, which moves to 101 where the entered codes are
                // read.
                SetUserInterfaceWaitConfirm(101);
                mLayoutDataEntry.setVisibility(View.VISIBLE);
                String DefaultCustomerCode = "";
                String DefaultLiceseCode = "";
                // Prefills both fields only in debug builds or ghost mode. Otherwise both start
                // empty.
                if (DoCustomTestBuildDebugMode() || GhostMode) {
                    DefaultCustomerCode = "IT-MI-DEMO-0000";
                    DefaultLiceseCode = "ITMIDEMO";
                }
                mDentry = new DataEntry(mActivity, mLayoutDataEntry, new String[]{"Codice Impianto", "Codice Licenza"}, new String[]{DefaultCustomerCode, DefaultLiceseCode}, new int[]{4096, 4096}, null);
                mDentry.SetTitleText("Dati Licenza");
                break;
            case 101:
                // Empty codes end the install as failed. Valid ones move to 102 on the next tick.
                if (CloudCheckInstallationData()) {
                    mProgramCounter++;
                } else {
                    SetUserInterfaceResult(-1);
                }
                break;
            case 102:
                SetUserInterfaceInit("Installazione Completa", "Download Licenza", false);
                mLayoutDataEntry.setVisibility(View.GONE);
                PresetFtpTable(DoCustomGetTableMainLicense(), false, false, false, "");
                // The licence table lands in staging, and the subclass check at 103 compares it
                // with the entered licence code.
                DoExecuteFtp(CLOUD_ACTION_DOWNLOAD_FILES, 103, CLOUD_ACTION_ERROR);
                break;
            case 103:
                if (DoCustomTestLicenseCode(LicenseCode)) {
                    AddLog("Codice Licenza valido");
                    mProgramCounter++;
                } else {
                    AddLog("!!! Codice Licenza non valido");
                    SetUserInterfaceResult(-1);
                }
                break;
            case 104:
                SetUserInterfaceInit("Installazione Completa", "Download Devices", false);
                mLayoutDataEntry.setVisibility(View.GONE);
                // Downloads the whole conf folder (the file list is empty) into staging for the
                // device check at 105.
                PresetFtp(DoCustomGetFolderConf(), DoCustomGetFolderConf(), "", "", "", false, false, "");
                DoExecuteFtp(CLOUD_ACTION_DOWNLOAD_FILES, 105, CLOUD_ACTION_ERROR);
                break;
            case 105:
                if (DoCustomTestMainDevices()) {
                    // A mode other than 0 or 1 matches no case, so the counter stays at 105 and
                    // the check repeats on each tick.
                    switch (mCloudDeviceApplicationMode) {
                        case 0:
                            SetUserInterfaceWaitAlert(106,"Dispositivo MASTER Accettato\nIdentificativo: " + mCloudDeviceId + "\nVuoi Proseguire?");
                            break;
                        case 1:
                            SetUserInterfaceWaitAlert(106,"Dispositivo SLAVE Accettato\nIdentificativo: " + mCloudDeviceId + "\nVuoi Proseguire?");
                            break;
                    }
                } else if (GhostMode) {
                    mCloudDeviceApplicationMode = 0;
                    mCloudDeviceId = "000000";
                    SetUserInterfaceWaitAlert(106,"GHOST MODE!!!!\nDispositivo MASTER Accettato\nIdentificativo: " + mCloudDeviceId + "\nVuoi Proseguire?");
                } else {
                    AddLog("!!! Dispositivo non disponibile ...");
                    SetUserInterfaceResult(-1);
                }
                break;
            case 106:
                SetUserInterfaceInit("Installazione Device", "Upload Device", false);
                PresetFtpTable(DoCustomSetTableDevice(mCloudDeviceId, mCloudDeviceApplicationMode), false, false, false, "");
                // Master devices go on to 110 to download the full set. Slave devices go to 120,
                // which installs only the conf folder downloaded at 104.
                switch (mCloudDeviceApplicationMode) {
                    case 0: // MASTER
                        DoExecuteFtp(CLOUD_ACTION_UPLOAD_FILES, 110, CLOUD_ACTION_ERROR);
                        break;
                    case 1: // SLAVE
                        DoExecuteFtp(CLOUD_ACTION_UPLOAD_FILES, 120, CLOUD_ACTION_ERROR);
                        break;
                    default: // ERROR
                        AddLog("!!! Modalità non riconosciuta\n o non disponibile ...");
                        SetUserInterfaceResult(-1);
                        break;
                }
                break;
            case 110:
                SetUserInterfaceInit("Installazione Completa", "Download Set Temporaneo", false);
                // Downloads the whole root folder into staging. Step 112 installs it together with
                // the main folder.
                PresetFtp(DoCustomGetFolderRoot(), DoCustomGetFolderRoot(), "", "", "", false, false, "");
                DoExecuteFtp(CLOUD_ACTION_DOWNLOAD_FILES, 111, CLOUD_ACTION_ERROR);
                break;
            case 111:
                // Last confirmation before live data is replaced. No answers cancel, and staging
                // is left as it is.
                SetUserInterfaceWaitAlert(112, "Vuoi eseguire Installazione?\nAttenzione !!!\nTutti i dati di questo applicativo presenti sul dispositivo verranno cancellati");
                break;
            case 112:
                String fromRoot = DoCustomGetRootDataPath() + DoCustomGetDownloadPathExtension() + "/" + DoCustomGetFolderRoot();
                String toRoot = DoCustomGetRootDataPath() + "/" + DoCustomGetFolderRoot();
                String fromMain = DoCustomGetRootDataPath() + DoCustomGetDownloadPathExtension() + "/" + DoCustomGetFolderMain();
                String toMain = DoCustomGetRootDataPath() + "/" + DoCustomGetFolderMain();

                // Root is moved first. If that fails, the main folder is not attempted and the job
                // fails.
                if ((TcnFiles.TcnCopyAndDeleteFolder(fromRoot, toRoot)) && (TcnFiles.TcnCopyAndDeleteFolder(fromMain, toMain))) {
                    SetUserInterfaceResult(0);
                    DoCustomPresetApplication(false);
                } else {
                    SetUserInterfaceResult(-1);
                }
                break;
            case 120:
                // Slave install: only the conf folder from step 104 goes live, and the preset runs
                // with true.
                String from = DoCustomGetRootDataPath() + DoCustomGetDownloadPathExtension() + "/" + DoCustomGetFolderConf();
                String to = DoCustomGetRootDataPath() + "/" + DoCustomGetFolderConf();
                if (TcnFiles.TcnCopyAndDeleteFolder(from, to)) {
                    SetUserInterfaceResult(0);
                    DoCustomPresetApplication(true);
                } else {
                    SetUserInterfaceResult(-1);
                }
                break;
            case CLOUD_ACTION_CLEAR_ALLDATA:
                SetUserInterfaceInit("Cancellazione Dati", "Inserimento Password", true);
                // Asks for a password before any data is removed. PROSEGUI leads to 501.
                SetUserInterfaceWaitConfirm(501);
                mLayoutDataEntry.setVisibility(View.VISIBLE);
                mDentry = new DataEntry(mActivity, mLayoutDataEntry, new String[]{"Codice Password"}, new String[]{""}, new int[]{4096}, null);
                mDentry.SetTitleText("Password di conferma");
                break;
            case 501:
                mLayoutDataEntry.setVisibility(View.GONE);
                String Password = mDentry.GetStringByIndex(0);
                // Accepts a fixed confirmation word, also with one trailing space. Anything else
                // ends the job as failed.
                if (Password.equals("GRAZIE") || Password.equals("GRAZIE ")) {
                    mProgramCounter++;
                } else {
                    SetUserInterfaceResult(-1);
                }
                break;
            case 502:
                AddLog("Password Confermata");
                // A second Yes/No confirmation follows the password check before
                // DoCustomClearAllData runs.
                SetUserInterfaceWaitAlert(503, "Vuoi eseguire la cancellazione?\n!!! ATTENZIONE !!!\nTutti i dati di questa applicazione\npresenti sul dispositivo\nverranno cancellati.");
                break;
            case 503:
                DoCustomClearAllData();
                SetUserInterfaceResult(0);
                DoCustomPresetApplication(true);
                break;
            case CLOUD_ACTION_UPLOAD_LOGS:
                SetUserInterfaceInit("Upload Device Logs", "Upload Logs", false);
                // Uploads the log folder and diffs it against itself. The Parameters string is
                // passed through to the FTP client unchanged.
                PresetFtp(DoCustomGetFolderLog(), DoCustomGetFolderLog(), DoCustomGetFolderLog(), "", "doNotCheckEmptyFolder", false, false, "");
                DoExecuteFtp(CLOUD_ACTION_UPLOAD_FILES, 801, CLOUD_ACTION_ERROR);
                break;
            case 801:
                SetUserInterfaceResult(0);
                break;
            case CLOUD_ACTION_UPDATE_APPLICATION:
                SetUserInterfaceInit("Aggiornamento Applicazione", "", false);
                PresetFtpTable(DoCustomGetTableMainLicense(), false, false, false, "");
                // Downloads the licence table, which holds the licensed application version used
                // at 401.
                DoExecuteFtp(CLOUD_ACTION_DOWNLOAD_FILES, 401, CLOUD_ACTION_ERROR);
                break;
            case 401:
                String AttualeVersione = DoCustomGetAppVersion();
                String LicenzaVersione = DoCustomGetAppVersionLicense();
                ClearLog();
                AddLog("Versione Attuale: " + AttualeVersione);
                AddLog("Versione Disponibile: " + LicenzaVersione);
                // Keeps characters 0–1 and 3–4 of the licensed version. Example: "12.34.5" gives
                // "1234". The string must have at least 5 characters.
                mNewAppVersion = LicenzaVersione.substring(0, 2) + LicenzaVersione.substring(3, 5);
                // Plain string comparison: "02.10" is greater than "02.09". If the installed
                // version is the same or newer, the user must confirm a downgrade. Otherwise 402
                // runs on the next tick.
                if (AttualeVersione.compareTo(LicenzaVersione) >= 0) {
                    SetUserInterfaceWaitAlert(402, "Sei veramente sicuro di eseguire \nl'installazione di una versione precedente?");
                } else {
                    mProgramCounter++;
                }
                break;
            case 402:
                SetUserInterfaceInit("Aggiornamento Applicazione", "Download Applicazione", false);
                // The HTTP download lands in mApplicationDownloadPath. Step 403 then asks before
                // the install.
                DoExecuteHttp(CLOUD_ACTION_DOWNLOAD_APPLICATION, 403, CLOUD_ACTION_ERROR);
                break;
            case 403:
                AddLog("Applicazione ricevuta correttamente");
                SetUserInterfaceWaitAlert(404, "Vuoi eseguire l'installazione \ndella nuova versione?");
                break;
            case 404:
                File file = new File(mApplicationDownloadPath, DoCustomGetAppFileName());

                // Hands the downloaded package to the system installer. The job ends as successful
                // as soon as the installer activity is started.
                Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                mActivity.startActivity(promptInstall);
                SetUserInterfaceResult(0);
                break;
            case CLOUD_ACTION_UPDATE_LICENSE:
                SetUserInterfaceInit("Rinnovo licenza", "Attuale Licenza", false);
                PresetFtpTable(DoCustomGetTableMainLicense(), false, false, false, "");
                DoExecuteFtp(CLOUD_ACTION_DOWNLOAD_FILES, 451, CLOUD_ACTION_ERROR);
                break;
            case 451:
                // The subclass decides whether the downloaded licence can be used. Only then does
                // the application preset run.
                if (DoCustomTestCopyLicense()) {
                    DoCustomPresetApplication(false);
                    SetUserInterfaceResult(0);
                } else {
                    SetUserInterfaceResult(-1);
                }
                break;
            case CLOUD_ACTION_BATCH_PROCEDURES:
                SetUserInterfaceInit("Procedure Batch", "", false);
                // Downloads only the batch table into the staged exec folder. Step 601 loads it.
                PresetFtp(FtpFolderExec, FtpFolderExec, "", DoCustomGetBatchProcedureFileName() + ".xml", "", false, false, "");
                DoExecuteFtp(CLOUD_ACTION_DOWNLOAD_FILES, 601, CLOUD_ACTION_ERROR);
                break;
            case CLOUD_ACTION_SYNCRO_PROCEDURES:
                SetUserInterfaceInit("Procedure Syncro", "", false);
                PresetFtp(FtpFolderExec, FtpFolderExec, "", DoCustomGetSyncroProcedureFileName() + ".xml", "", false, false, "");
                DoExecuteFtp(CLOUD_ACTION_DOWNLOAD_FILES, 611, CLOUD_ACTION_ERROR);
                break;
            case CLOUD_ACTION_ONESHOT_PROCEDURES:
                // Empties the staged exec folder so that one-shot files already run do not come
                // back.
                try {
                    FileUtils.deleteDirectory(new File(DoCustomGetRootDataPath() + DoCustomGetDownloadPathExtension() + "/" + FtpFolderExec));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                SetUserInterfaceInit("Procedure OneShot", "", false);
                // Downloads the whole exec folder with clear and delete set. CopyFolders does not
                // run on this path, because 621 follows directly.
                PresetFtp(FtpFolderExec, FtpFolderExec, "", "", "", true, true, "");
                DoExecuteFtp(CLOUD_ACTION_DOWNLOAD_FILES, 621, CLOUD_ACTION_ERROR);
                break;
            case 621:
                File folder = new File(DoCustomGetRootDataPath() + DoCustomGetDownloadPathExtension() + "/" + FtpFolderExec);
                mOneShotFilesList.clear();
                if (folder.exists()) {
                    // Only names containing "OneShot" are run. Sorting by base name fixes their
                    // order, for example "OneShot01" before "OneShot02".
                    for (File listFile : folder.listFiles()) {
                        if (listFile.getName().contains("OneShot")) {
                            mOneShotFilesList.add(FilenameUtils.getBaseName(listFile.getName()));
                        }
                    }
                    Collections.sort(mOneShotFilesList);
                }
                // With no one-shot tables, 611 loads the sync table from the same staged folder
                // without downloading it again.
                if (mOneShotFilesList.size() > 0) {
                    mProgramCounter = 622;
                } else {
                    mProgramCounter = 611;
                }
                break;
            case 622:
                // When the list is empty, the flow goes to the sync job (610), which downloads the
                // sync table fresh.
                if(mOneShotFilesList.size()==0){
                    mProgramCounter = CLOUD_ACTION_SYNCRO_PROCEDURES;
                }else {
                    SetUserInterfaceInit("OneShotProcedure", mOneShotFilesList.get(0), false);
                    // Loads the first one-shot table from the staged exec folder, through
                    // mRootExtension, and starts the row loop at 602.
                    mBatchTable = new TcnTableXml(DoCustomGetMainDatabase(), "", mOneShotFilesList.get(0), false);
                    mBatchTable.mRootExtension = DoCustomGetDownloadPathExtension() + "/" + FtpFolderExec;
                    mBatchIndex = 0;
                    mProgramCounter = CLOUD_ACTION_BATCH_PROCEDURES + 2;
                }
                break;
            case 611:
                mOneShotFilesList.clear();
                // Loads the sync table from staging into the main database and starts its rows at
                // 602.
                mBatchTable = new TcnTableXml(DoCustomGetMainDatabase(), "", DoCustomGetSyncroProcedureFileName(), false);
                mBatchTable.mRootExtension = DoCustomGetDownloadPathExtension() + "/" + FtpFolderExec;
                mBatchIndex = 0;
                mProgramCounter = CLOUD_ACTION_BATCH_PROCEDURES + 2;
                break;
            case 601:
                mOneShotFilesList.clear();
                mBatchTable = new TcnTableXml(DoCustomGetMainDatabase(), "", DoCustomGetBatchProcedureFileName(), false);
                mBatchTable.mRootExtension = DoCustomGetDownloadPathExtension() + "/" + FtpFolderExec;
                mBatchIndex = 0;
                mProgramCounter++;
                break;
            // Turns one table row into a job: it copies the row's settings into the transfer
            // fields, advances mBatchIndex, and sets the counter to the matching entry code. The
            // entry steps then run as if started by Show.
            case 602:
                if (mBatchIndex < mBatchTable.GetRecordCount()) {
                    mProcedure = mBatchTable.GetAsString(mBatchIndex, "Procedure", "");
                    Boolean Enable = mBatchTable.GetAsBoolean(mBatchIndex, "Enable", false);
                    mLocalRootPath = mBatchTable.GetAsString(mBatchIndex, "LocalRootPath", "");
                    mRemoteRootPath = mBatchTable.GetAsString(mBatchIndex, "RemoteRootPath", "");
                    mFilesList = mBatchTable.GetAsString(mBatchIndex, "FilesList", "");
                    mWaitConfirm = mBatchTable.GetAsString(mBatchIndex, "WaitConfirm", "");
                    // A row may give only one root. The missing side takes the other's value, and
                    // the two flags record which side was given.
                    mLocalAction = (!mLocalRootPath.equals(""));
                    mRemoteAction= (!mRemoteRootPath.equals(""));
                    if (mLocalRootPath.equals("")) {
                        mLocalRootPath = mRemoteRootPath;
                    }
                    if (mRemoteRootPath.equals("")) {
                        mRemoteRootPath = mLocalRootPath;
                    }
                    mCompareRootPath = mLocalRootPath;
                    mDoDiff = mBatchTable.GetAsBoolean(mBatchIndex, "DoDiff", false);
                    mDoClear = mBatchTable.GetAsBoolean(mBatchIndex, "DoClear", false);
                    mDoDelete = mBatchTable.GetAsBoolean(mBatchIndex, "DoDelete", false);
                    mParameters = mBatchTable.GetAsString(mBatchIndex, "Parameters", "");
                    // Diffing compares against the same live folder the row writes to.
                    if (mDoDiff) {
                        mDiffRootPath = mLocalRootPath;
                    }else {
                        mDiffRootPath = "";
                    }
                    // No WaitConfirm text means continue automatically. With a text,
                    // mNextActionCounter is 0, so that job's prompt is shown and its result screen
                    // stops the run after that row.
                    if (mWaitConfirm.equals("")) {
                        mNextActionCounter = CLOUD_ACTION_BATCH_PROCEDURES+2;
                    } else {
                        mNextActionCounter = 0;
                    }
                    // The index moves on before the row's job runs, so when the job returns to 602
                    // it reads the next row.
                    mBatchIndex++;
                    solraren.library.debugger.TcnDebugger.TcnDebuggerLog("BatchProcedures:",mProcedure);
                    // Download and upload rows need both roots. Delete, licence and update rows
                    // need only to be enabled.
                    if (mProcedure.equals("DownloadFiles") && (Enable) && (!mLocalRootPath.equals("")) && (!mRemoteRootPath.equals(""))) {
                        mProgramCounter = CLOUD_ACTION_DOWNLOAD_FILES;
                    } else if (mProcedure.equals("UploadFiles") && (Enable) && (!mLocalRootPath.equals(""))  && (!mRemoteRootPath.equals(""))) {
                        mProgramCounter = CLOUD_ACTION_UPLOAD_FILES;
                    } else if (mProcedure.equals("DeleteFiles") && (Enable)) {
                        mProgramCounter = CLOUD_ACTION_DELETE_FILES;
                    } else if (mProcedure.equals("UpdateLicense") && (Enable)) {
                        mProgramCounter = CLOUD_ACTION_UPDATE_LICENSE;
                    } else if (mProcedure.equals("UpdateApplication") && (Enable)) {
                        mProgramCounter = CLOUD_ACTION_UPDATE_APPLICATION;
                    } else{
                        // Disabled or unknown rows are skipped, and the next row is read on the
                        // next tick.
                        mNextActionCounter=0;
                        mProgramCounter=CLOUD_ACTION_BATCH_PROCEDURES+2;
                    }
                } else {
                    // At the end of a one-shot table, its file and database entry are removed and
                    // 622 takes the next name. Once the list is empty, 622 moves on to the sync
                    // job.
                    if (mOneShotFilesList.size() > 0) {
                        mBatchTable.FileDelete();
                        DoCustomGetMainDatabase().TablesRemove(mBatchTable);
                        mOneShotFilesList.remove(0);
                        mProgramCounter = CLOUD_ACTION_ONESHOT_PROCEDURES + 2;
                    }else {
                        // End of a batch or sync table, with no one-shot tables left: show the
                        // success screen and stop.
                        mNextActionCounter=0;
                        SetUserInterfaceResult(0);
                    }
                }
                break;
            case CLOUD_ACTION_ERROR:
                SetUserInterfaceResult(-1);
                break;
            case CLOUD_ACTION_CANCEL:
                SetUserInterfaceResult(1);
                break;
        }
    }

    /**
     * mElapsedTime is -1 while the loop runs. Stop sets it to the run time, and run then stops
     * scheduling itself.
     */
    private volatile long mStartTime;                       // Salva il tempo di avvio del servizio
    private volatile long mElapsedTime;                     // Memorizza il tempo di esecuzione

    /**
     * Restarts the loop: it resets the elapsed marker and posts the first tick to the handler.
     */
    public void Start() {
        TcnDateTimeConversion.TcnSetDateTime(0);
        // Allows every operation on this thread under StrictMode, so that disk and network calls
        // made from the handler thread are not flagged.
        StrictMode.ThreadPolicy gfgPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(gfgPolicy);
        mStartTime = System.currentTimeMillis();
        mElapsedTime = -1;
        mHandler.post(this);
    }

    /**
     * Records the run time. Since mElapsedTime is then no longer -1, run does not post another
     * tick.
     */
    public void Stop() {
        mElapsedTime = (System.currentTimeMillis() - mStartTime);
    }

    /**
     * One tick: run the current step, then either stop (counter 0) or schedule the next tick 100
     * ms later.
     */
    @Override
    public void run() {
        DoAction();
        solraren.library.debugger.TcnDebugger.TcnDebuggerLog("CloudProgramCunter:",String.valueOf(mProgramCounter));
        if (mProgramCounter == 0) {
            Stop();
        } else {
            // Ticks are scheduled only while no Stop has been recorded since the last Start, so
            // there is only one chain of posted ticks at a time.
            if (mElapsedTime == -1) {
                mHandler.postDelayed(this, 100);
            }
        }
    }

}
