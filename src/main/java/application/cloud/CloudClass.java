/*
 * Runs the cloud setup and synchronization screen as a step machine. ProgramCounter holds the
 * current step, and run() calls DoAction() on a main-thread Handler every 100 ms until the counter
 * returns to 0. Each step updates the status views and then does one of three things: it moves the
 * counter on itself, it parks at ACTION_WAIT_CONFIRM until the button copies NextProgramCounter
 * in, or it starts an FTP or HTTP transfer whose callbacks write SuccessProgramCounter or
 * ErrorPogramCounter. Transfers land in a "-Download" sibling of the database root and are moved
 * into the live tree afterwards. Batch, syncro and one-shot procedures chain the other flows
 * through NextActionCounter.
 */
package application.cloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.parcare.Shared;
import application.utility.DataEntry;

import eu.solraren.parcare.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import solraren.library.client.httpClient.TcnHttpClientRunnable;
import solraren.library.client.tcnFtpClient.TcnFtpClientRunnable;
import solraren.library.debugger.TcnDebugger;
import solraren.library.memdatabase.TcnMemDatabase;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnFiles;

/**
 * Implements Runnable so that this same instance can be reposted to the handler as the polling
 * tick, with all step state kept in its fields.
 */
public class CloudClass implements Runnable
	{
		/**
		 * Each base code is followed by sub-steps base+1, base+2 and so on, so the bases are
		 * spaced to keep those ranges apart. ACTION_INSTALL_NEWSET uses 100 to 120,
		 * ACTION_DOWNLOAD_FILES uses 200 to 202, and ACTION_UPDATE_APPLICATION uses 400 to 404.
		 */
		public	static	final 	int			ACTION_INSTALL_NEWSET			= 100;
		public	static	final 	int			ACTION_DOWNLOAD_FILES			= 200;
		public	static	final 	int			ACTION_UPLOAD_FILES				= 300;
		public	static	final 	int			ACTION_DELETE_FILES				= 350;
		public	static	final 	int			ACTION_UPDATE_APPLICATION		= 400;
		public	static	final 	int			ACTION_DOWNLOAD_APPLICATION		= 650;
		public	static	final 	int			ACTION_UPDATE_LICENSE			= 450;
		public	static	final 	int			ACTION_CLEAR_ALLDATA			= 500;
		public	static	final 	int			ACTION_UPLOAD_LOGS				= 800;
		public	static	final 	int			ACTION_INSTALL_DEVICE			= 550;
		/**
		 * ACTION_ERROR and ACTION_CANCEL have cases in DoAction that end the flow. The three
		 * ACTION_WAIT_* codes have no case, so a tick does nothing while one of them is set and
		 * the loop keeps polling until a callback or the button changes the counter.
		 */
		public	static	final 	int			ACTION_ERROR					= 900;
		public	static	final 	int			ACTION_CANCEL					= 910;
		public	static	final 	int			ACTION_WAIT_CONFIRM				= 940;
		public	static	final 	int			ACTION_WAIT_FTP					= 920;
		public	static	final 	int			ACTION_WAIT_HTTP				= 930;

		/**
		 * These procedure codes reuse the single-flow steps, and ACTION_BATCH_PROCEDURES+2 is the
		 * shared loop over the rows of a procedure table.
		 */
		public	static	final 	int			ACTION_BATCH_PROCEDURES			= 600;
		public	static	final 	int			ACTION_SYNCRO_PROCEDURES		= 610;
		public	static	final 	int			ACTION_ONESHOT_PROCEDURES		= 620;


		/**
		 * Set by CloudCheckMainDevices to the suffix of the chosen device configuration table; an
		 * empty value means no table was chosen.
		 */
		static	String CloudDeviceId="";
		/**
		 * Application mode of the chosen configuration, where 0 is reported as master and 1 as
		 * slave; it is reset to -1 before each search.
		 */
		static	int    CloudDeviceApplicationMode=-1;
		/**
		 * Evaluated once when the class is initialised, so Shared.mActivity must already be set by
		 * then.
		 */
		public	final static String	APPLICATION_DOWNLOAD_PATH = Shared.mActivity.getExternalFilesDir(null).getAbsolutePath() + "/download";

		/**
		 * Created without an explicit Looper, so it posts to the looper of the thread that
		 * constructs this object; the step code touches views, so that thread must be the UI
		 * thread.
		 */
		private final Handler		handler = new Handler();
		private	volatile long 		startTime;
		/**
		 * A value of -1 marks the loop as running; Stop() writes a real duration, and run() stops
		 * reposting once it sees any other value.
		 */
		private	volatile long 		elapsedTime;
		private RelativeLayout          LayoutMain;
		private LinearLayout			LayoutDataEntry;
		private TextView    			TextViewStato;
		private TextView    			TextViewStatoValore;
		private EditText    			EditTextLog;
		private ImageView    			ImageIcon;
		private Button   				ButtonEsegui;
		/**
		 * Filled from batch rows and passed to the FTP client, telling it whether a local root and
		 * a remote root were each given explicitly.
		 */
		private	boolean					mLocalAction;
		private	boolean					mRemoteAction;

		private DataEntry 				Dentry;
		public	boolean 				Visible;
		/**
		 * Current step; 0 means idle, and run() stops the loop when a step leaves it at 0.
		 */
		public	int 					ProgramCounter = 0;
		/**
		 * Index of the next batch row to read. It is advanced before the row's flow is dispatched,
		 * so returning to the loop continues with the following row.
		 */
		private	int 					BatchIndex = 0;
		/**
		 * Targets chosen by DoExecuteFtp or DoExecuteHttp; the transfer callbacks copy one of them
		 * into ProgramCounter.
		 */
		private	int 					SuccessProgramCounter = 0;
		private	int 					ErrorPogramCounter = 0;
		private	String					mMessage="";
		/**
		 * Step that the button (or the dialog's Yes) moves to while the machine waits at
		 * ACTION_WAIT_CONFIRM.
		 */
		private	int 					NextProgramCounter = 0;
		/**
		 * When nonzero, a successful result jumps here instead of finishing, and
		 * SetUserInterfaceWaitAlert skips its prompt; the batch loop sets it to keep rows running
		 * unattended.
		 */
		private int						NextActionCounter = 0;
		/**
		 * When true, a final success calls onBackPressed on the activity so that the screen leaves
		 * by itself.
		 */
		private boolean					DoNotConfirm = false;
		String							NewAppVersion = "";
		/**
		 * Chooses whether the button advances at once (false) or first asks through a Yes/No
		 * dialog built from mMessage (true).
		 */
		boolean 						WaitAlert = false;
		/**
		 * The root paths are relative to the database root; DoExecuteFtp turns them into the
		 * absolute m*FullPath values handed to the FTP client.
		 */
		private String					mLocalRootPath="";
		private String					mRemoteRootPath="";
		private String					mDiffRootPath="";
		private String					mCompareRootPath="";
		private String					mLocalFullPath="";
		private String					mRemoteFullPath="";
		private String					mDiffFullPath="";
		private String					mCompareFullPath="";
		private String					mFilesList="";
		private String					mParameters="";
		private String					mWaitConfirm="";
		/**
		 * Copy options read by CopyFolders and set by the Preset methods or batch rows.
		 */
		private boolean					mDoClear=false;
		private boolean					mDoDelete=false;
		private boolean					mDoDiff=false;
		private boolean					mCopyFoldersResult=true;
		/**
		 * Sorted base names of the downloaded one-shot procedure files; the head entry is the one
		 * being run, and it is removed once its table is finished.
		 */
		private ArrayList<String>		mOneShotFilesList = new ArrayList<>();
		/**
		 * Procedure table whose rows are read by the batch loop; its RootExtension points it at
		 * the download staging tree.
		 */
		private	TcnMemDatabase.TcnMemTable	BatchTable;
		private	String					mProcedure="";
		private String					ftpServerAddress="";
		private int						ftpServerPort=21;
		private String					ftpUsername="";
		private String					ftpPassword="";

		/**
		 * Looks up the screen's views from Shared.mActivity, so it must run after the activity has
		 * its content view, and it starts with the screen hidden.
		 */
		public CloudClass()
			{
				LayoutMain = (RelativeLayout) Shared.mActivity.findViewById(R.id.cloud_Layout_Main);
				LayoutMain.setVisibility(View.GONE);
				
				LayoutDataEntry = (LinearLayout) Shared.mActivity.findViewById(R.id.cloud_DataEntryLinearLayout);
				LayoutDataEntry.setVisibility(View.GONE);

				TextViewStatoValore = (TextView) Shared.mActivity.findViewById(R.id.cloud_TextView_StatoValore);
				TextViewStato = (TextView) Shared.mActivity.findViewById(R.id.cloud_TextView_Stato);
				
				EditTextLog = (EditText) Shared.mActivity.findViewById(R.id.cloud_EditText_Log);
				ImageIcon = (ImageView) Shared.mActivity.findViewById(R.id.cloud_ImageView_Icon);

				ButtonEsegui = (Button) Shared.mActivity.findViewById(R.id.cloud_Button_Esegui);
				ButtonEsegui.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
							{
								// With no alert pending, a click simply resumes at the stored next
								// step; the polling loop picks the change up on its next tick.
								if(!WaitAlert)
								{
									ProgramCounter = NextProgramCounter;
								}
								else
								{
									new AlertDialog.Builder(Shared.mActivity)
											.setIcon(android.R.drawable.ic_dialog_alert)
											.setTitle("ParCare - Connessione")
											.setMessage(mMessage)
											.setPositiveButton("Yes", new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface arg0, int arg1)
													{
														ProgramCounter = NextProgramCounter;
													}
											})
											.setNegativeButton("No", new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
													{
														// Declining moves to ACTION_CANCEL, which DoAction
														// turns into the "interrupted" result and a cleared
														// log.
														ProgramCounter = ACTION_CANCEL;
													}
											})
											.show();
								}
							}
					});
			}

		/**
		 * Appends a line to the log view and shows it; the text grows until ClearLog or the next
		 * SetUserInterfaceInit empties it.
		 */
		private void AddLog (String text)
			{
				EditTextLog.setVisibility(View.VISIBLE);
				EditTextLog.setText(EditTextLog.getText().toString() + text + "\n");
			}

		private void ClearLog ()
			{
				EditTextLog.setVisibility(View.GONE);
				EditTextLog.setText("");
			}

		/**
		 * Starts a new step's display. Because it always calls ClearLog, any log lines added
		 * before it in the same flow are wiped.
		 */
		private void SetUserInterfaceInit (String pStato, String pStatoValore, boolean Show)
			{
				TextViewStato.setText(pStato);
				TextViewStatoValore.setText(pStatoValore);
				TextViewStatoValore.setBackgroundColor(ContextCompat.getColor(Shared.mActivity, R.color.colorWhite));
				ButtonEsegui.setText("PROSEGUI");
				ButtonEsegui.setVisibility(Show ? View.VISIBLE : View.GONE);
				ClearLog();
			}

		/**
		 * Parks the machine at ACTION_WAIT_CONFIRM, a code with no DoAction case, until the button
		 * copies nc into ProgramCounter without a dialog.
		 */
		private void SetUserInterfaceWaitConfirm (int nc)
			{
				TextViewStatoValore.setText("Attesa Conferma");
				TextViewStatoValore.setBackgroundColor(ContextCompat.getColor(Shared.mActivity, R.color.colorWhite));
				ButtonEsegui.setText("PROSEGUI");
				ButtonEsegui.setVisibility(View.VISIBLE);
				ProgramCounter = ACTION_WAIT_CONFIRM;
				NextProgramCounter = nc;
				WaitAlert = false;
			}
		/**
		 * Same parking as SetUserInterfaceWaitConfirm, but the button asks through a dialog first.
		 * Inside an unattended batch row (NextActionCounter nonzero) it skips the wait and goes
		 * straight to nc.
		 */
		private void SetUserInterfaceWaitAlert (int nc,String Message)
			{
				if(NextActionCounter==0)
				{
					TextViewStatoValore.setText("Attesa Conferma");
					TextViewStatoValore.setBackgroundColor(ContextCompat.getColor(Shared.mActivity, R.color.colorWhite));
					ButtonEsegui.setText("PROSEGUI");
					ButtonEsegui.setVisibility(View.VISIBLE);
					ProgramCounter = ACTION_WAIT_CONFIRM;
					NextProgramCounter = nc;
					WaitAlert = true;
					// Messages coming from procedure tables carry a literal backslash-n; this
					// replaces it with real line breaks. For example, "Go?\nSure" typed as text
					// becomes two lines.
					mMessage = Message.replace("\\n","\n");
				}
				else
					{
						ProgramCounter = nc;
					}
			}

		/**
		 * Ends a flow: -1 means failed, 1 means cancelled, 0 means succeeded. The counter drops to
		 * 0 first, so the loop stops unless a success has a NextActionCounter to resume at; a
		 * failure inside a batch therefore ends the whole batch.
		 */
		private void SetUserInterfaceResult (int Result)
			{
				ProgramCounter = 0;
				switch (Result)
					{
					case (-1):
						TextViewStatoValore.setText("!!! Azione Fallita !!!");
						TextViewStatoValore.setBackgroundColor(ContextCompat.getColor(Shared.mActivity, R.color.colorInfoError));
						break;
					case (1):
						TextViewStatoValore.setText("Azione Interrotta");
						TextViewStatoValore.setBackgroundColor(ContextCompat.getColor(Shared.mActivity, R.color.colorDataTextLight));
						ClearLog();
						break;
					case (0):
						if (NextActionCounter!=0)
						{
							ProgramCounter = NextActionCounter;
						}
						else
						{
							TextViewStatoValore.setText("Azione Terminata Correttamente");
							TextViewStatoValore.setBackgroundColor(ContextCompat.getColor(Shared.mActivity, R.color.colorPrimaryMiddle));
							if (DoNotConfirm == true)
								{
									Shared.mActivity.onBackPressed();
								}
						}
						ClearLog();
						break;
					}
				ButtonEsegui.setVisibility(View.GONE);
			}

		/**
		 * Entry point for the screen. NextActionCounter and mProcedure are cleared so that
		 * leftovers from an earlier batch cannot redirect or change the new flow; actionCounter
		 * picks the first step and Start() begins polling.
		 */
		public void Show (int actionCounter,boolean ForceConfirm)
			{
				DoNotConfirm = ForceConfirm;
				Shared.HideAll();
				Visible = true;
				NextActionCounter=0;
				mProcedure="";

				LayoutMain.setVisibility(View.VISIBLE);
				if (Dentry != null) {Dentry.Clear(true);}
				LayoutDataEntry.setVisibility(View.GONE);
				ButtonEsegui.setVisibility(View.GONE);
				EditTextLog.setVisibility(View.GONE);
				ImageIcon.setImageResource(R.drawable.cloud_connection);

				ProgramCounter = actionCounter;
				ImageIcon.setImageResource(R.drawable.cloud_connection);
				Start();
			}

		/**
		 * Only hides the layout; it does not touch ProgramCounter or the handler, so a running
		 * flow keeps ticking.
		 */
		public void Hide()
			{
				LayoutMain.setVisibility(View.GONE);
				Visible = false;
			}

		public void SwitchGostMode ()
			{
				if (Shared.GhostMode == false)
					{
						Shared.GhostMode = true;
					}
				else
					{
						Shared.GhostMode = false;
					}
			}

		/**
		 * Copies the two data-entry fields into Shared before validating them, so empty values are
		 * stored even when the check fails. Dentry must already be built by the
		 * ACTION_INSTALL_NEWSET step.
		 */
		public	 boolean CloudCheckInstallationData ()
			{
				Shared.CustomerCode = Dentry.GetStringByIndex(0);
				Shared.LicenseCode = Dentry.GetStringByIndex(1);
				if (Shared.CustomerCode.equals(""))
					{
						Toast.makeText(Shared.mActivity,"Digita Codice Impianto",Toast.LENGTH_SHORT).show();
						return false;
					}
				if (Shared.LicenseCode.equals(""))
					{
						Toast.makeText(Shared.mActivity,"Digita Codice Licenza",Toast.LENGTH_SHORT).show();
						return false;
					}
				return true;
			}

		/**
		 * Picks the device configuration table for this device in two passes over the sorted table
		 * names. The first pass looks for a table whose BuildSerial equals this device's serial;
		 * the second takes the first table with an empty BuildSerial. With tables A (other
		 * serial), B (empty) and C (this serial), C is chosen. Returns true when a table was
		 * picked.
		 */
		public	 static boolean CloudCheckMainDevices ()
			{
				String CloudDeviceConfigId;
				CloudDeviceId="";
				CloudDeviceApplicationMode=-1;
				// The temporary table reads the just-downloaded copies under
				// "-Download/LiveDire/ConfDire" and is removed from the database again before
				// returning.
				TcnMemDatabase.TcnMemTable TableConfDeviceConfig = new TcnMemDatabase.TcnMemTable(Shared.mainDatabase, "",Shared.DB_TABLE_PATH_DEVICECONFIG[1], false);
				TableConfDeviceConfig.RootExtension="-Download/LiveDire/ConfDire";
				ArrayList<String> TablesList = TableConfDeviceConfig.GetTableList(true);
				Collections.sort(TablesList);
				for (String CloudDevice : TablesList)
					{
						CloudDeviceConfigId=CloudDevice;
						TableConfDeviceConfig.SetFileSuffix(CloudDeviceConfigId);
						if (TableConfDeviceConfig.GetAsString("BuildSerial").equals(android.os.Build.SERIAL))
							{
								CloudDeviceId=CloudDeviceConfigId;
								CloudDeviceApplicationMode = TableConfDeviceConfig.GetAsInteger(0,"ApplicationMode",0);
								break;
							}
					}
				// no configuration matches this device: take the first free one
				if (CloudDeviceId.equals(""))
					{
						for (String CloudDevice : TablesList)
							{
								CloudDeviceConfigId=CloudDevice;
								TableConfDeviceConfig.SetFileSuffix(CloudDeviceConfigId);
								if (TableConfDeviceConfig.GetAsString("BuildSerial").equals(""))
									{
										CloudDeviceId = CloudDevice;
										CloudDeviceApplicationMode = TableConfDeviceConfig.GetAsInteger(0,"ApplicationMode",0);
										break;
									}
							}
					}
				// Dropping the temporary table keeps the download-side copy out of
				// Shared.mainDatabase; only the static id and mode survive.
				Shared.mainDatabase.RemoveTable(TableConfDeviceConfig);
				return (!CloudDeviceId.equals(""));
			}

		void StartHttpRunnable(String ServerAddress,String RemoteFolderName,String RemoteFileName,String LocalFolderName,String LocalFileName)
		{
			httpClientRunnable.Start(ServerAddress, RemoteFolderName, RemoteFileName, LocalFolderName, LocalFileName);
		}

		/**
		 * Records both outcome steps before starting the request, so the callbacks always have a
		 * target. Only ACTION_DOWNLOAD_APPLICATION starts a transfer; the method always returns
		 * false.
		 */
		boolean DoExecuteHttp (int httpOperation, int SuccessActionCount, int ErrorActionCount)
		{
			SuccessProgramCounter = SuccessActionCount;
			ErrorPogramCounter = ErrorActionCount;
			ProgramCounter = ACTION_WAIT_HTTP;
			if (httpOperation==ACTION_DOWNLOAD_APPLICATION)
			{
                    ImageIcon.setImageResource(R.drawable.cloud_download);
                    // The remote folder is built from NewAppVersion, which step
                    // ACTION_UPDATE_APPLICATION+1 derives from the downloaded license data.
                    StartHttpRunnable("download.vendor.example", "Application/Release/"+NewAppVersion, "parcare.apk", APPLICATION_DOWNLOAD_PATH, "parcare.apk");
            }
            return (false);
		}
		/**
		 * Progress with lineFeed appends to the log and otherwise overwrites the status text.
		 * Success and error only write the step counter, which run() acts on at its next tick.
		 */
		TcnFtpClientRunnable ftpClientRunnable = new TcnFtpClientRunnable()
		{
			@Override
			protected void OnProgress(String progressSheet, boolean lineFeed)
			{
				if (lineFeed==true)
				{
					AddLog(progressSheet);
				}
				else
				{
					TextViewStatoValore.setText(progressSheet);
				}
			}
			@Override
			protected void OnSuccess(String Message)
			{
				ProgramCounter=SuccessProgramCounter;
				super.OnSuccess(Message);
			}
			@Override
			protected void OnError(String errorMessage)
			{
				ProgramCounter=ErrorPogramCounter;
				super.OnError(errorMessage);
				AddLog(errorMessage);
			}
		};
		/**
		 * Same callback pattern as the FTP client, used only for the application download.
		 */
		TcnHttpClientRunnable httpClientRunnable = new TcnHttpClientRunnable()
		{
			@Override
			protected void OnProgress(String progressSheet, boolean lineFeed)
			{
				if (lineFeed==true)
				{
					AddLog(progressSheet);
				}
				else
				{
					TextViewStatoValore.setText(progressSheet);
				}
			}
			@Override
			protected void OnSuccess(String Message)
			{
				ProgramCounter=SuccessProgramCounter;
				super.OnSuccess(Message);
			}
			@Override
			protected void OnError(String errorMessage)
			{
				ProgramCounter=ErrorPogramCounter;
				super.OnError(errorMessage);
				AddLog(errorMessage);
			}
		};

		/**
		 * Stages paths and options for a later DoExecuteFtp. The compare root is always the local
		 * root, and mDoDiff is not changed here.
		 */
		void PresetFtp (String localRootPath, String remoteRootPath, String diffRootPath, String filesList, String Parameters,boolean doClear, boolean doDelete, String waitMessage)
		{
			mLocalRootPath=localRootPath;
			mRemoteRootPath=remoteRootPath;
			mDiffRootPath=diffRootPath;
			mCompareRootPath=localRootPath;
			mFilesList=filesList;
			mParameters=Parameters;
			mWaitConfirm=waitMessage;
			mDoClear=doClear;
			mDoDelete=doDelete;
		}
		/**
		 * Stages a transfer of exactly one table file. Local and remote roots are both the table's
		 * FilePath, and the diff root is set only when doDiffRoot is true.
		 */
		void PresetFtpTable (TcnMemDatabase.TcnMemTable Table, boolean doDiffRoot, boolean doClear, boolean doDelete, String waitMessage)
		{
			mLocalRootPath=Table.FilePath;
			mRemoteRootPath=Table.FilePath;
			mDiffRootPath=(doDiffRoot==true ? Table.FilePath : "");
			mCompareRootPath=mLocalRootPath;
			mFilesList=Table.GetFileFullName();
			mWaitConfirm=waitMessage;
			mDoClear=doClear;
			mDoDelete=doDelete;
			mDoDiff=doDiffRoot;
		}
		/**
		 * Builds the absolute paths, then starts the transfer named by ftpOperation and leaves the
		 * machine waiting at ACTION_WAIT_FTP. For example, a local root "LiveDire/ConfDire"
		 * resolves to RootDataPath + "-Download/LiveDire/ConfDire/", and the remote path becomes
		 * the server base + CustomerCode + "/LiveDire/ConfDire/". Always returns false.
		 */
		boolean DoExecuteFtp (int ftpOperation, int SuccessActionCount, int ErrorActionCount)
			{
				SuccessProgramCounter = SuccessActionCount;
				ErrorPogramCounter = ErrorActionCount;
				ProgramCounter = ACTION_WAIT_FTP;
				String	remoteServerPath = "/AppAndCloudData/ParCareCloud/data/instances/";
				// A DeleteFiles procedure works on the live tree rather than the download staging
				// tree.
				if (mProcedure.equals("DeleteFiles"))
					{
						mLocalFullPath = Shared.mainDatabase.RootDataPath + "/" + mLocalRootPath + "/";
					}
				else
					{
						mLocalFullPath = Shared.mainDatabase.RootDataPath + "-Download/" + mLocalRootPath + "/";
					}
				mRemoteFullPath = remoteServerPath + Shared.CustomerCode + "/" + mRemoteRootPath + "/";
				ftpServerAddress = "server.vendor.example";
				ftpServerPort = 21;
				ftpUsername="FTP_USERNAME";
				ftpPassword="FTP_PASSWORD";
				if (!mDiffRootPath.equals(""))
					{
						mDiffFullPath = Shared.mainDatabase.RootDataPath + "/" + mDiffRootPath + "/";
					}
				else
					{
						mDiffFullPath = "";
					}
				// Compare and diff paths always point into the live tree, so the client can
				// compare downloaded or uploaded files against what is installed.
				if (!mCompareRootPath.equals(""))
				{
					mCompareFullPath = Shared.mainDatabase.RootDataPath + "/" + mCompareRootPath + "/";
				}
				else
				{
					mCompareFullPath = "";
				}

				switch (ftpOperation)
					{
						case ACTION_DOWNLOAD_FILES:
							  ImageIcon.setImageResource(R.drawable.cloud_download);
							  TextViewStatoValore.setText("Download Folder");
						      ftpClientRunnable.Start(Shared.mActivity,20, mLocalFullPath, mRemoteFullPath, mDiffFullPath, mCompareFullPath, mFilesList, mParameters,mLocalAction,mRemoteAction,ftpServerAddress,ftpServerPort,ftpUsername,ftpPassword,true);
							break;

						// Uploads read from the live tree directly instead of mLocalFullPath. In
						// ghost mode the transfer is skipped and the flow moves straight to the
						// success step.
						case ACTION_UPLOAD_FILES:
							ImageIcon.setImageResource(R.drawable.cloud_upload);
							TextViewStatoValore.setText("Upload Folder");
							if (Shared.GhostMode!=true) {
								ftpClientRunnable.Start(Shared.mActivity, 10, Shared.mainDatabase.RootDataPath + "/" + mLocalRootPath + "/", mRemoteFullPath, mDiffFullPath, mCompareFullPath, mFilesList, mParameters,mLocalAction,mRemoteAction,ftpServerAddress,ftpServerPort,ftpUsername,ftpPassword,true);
							}
							else
							{
								ProgramCounter=SuccessActionCount;
							}
							break;
						case ACTION_DELETE_FILES:
							ImageIcon.setImageResource(R.drawable.cloud_download);
							TextViewStatoValore.setText("Delete Files");
						    ftpClientRunnable.Start(Shared.mActivity,30, mLocalFullPath, mRemoteFullPath, mDiffFullPath, mCompareFullPath, mFilesList, mParameters,mLocalAction,mRemoteAction,ftpServerAddress,ftpServerPort,ftpUsername,ftpPassword,true);
							break;
					}
				return (false);
			}

			/**
			 * Moves a finished download into the live tree. With mDoClear set and no diff, it
			 * first deletes the live target; then it moves the staging folder, and with mDoDelete
			 * it deletes the files the FTP client listed. For example, "/d/db-Download/LiveDire/"
			 * maps to "/d/db/LiveDire/" by removing "-Download". Failures of individual file
			 * deletions do not affect mCopyFoldersResult.
			 */
			private void CopyFolders ()
				{
					mCopyFoldersResult=true;
					try
						{
							if (mDoClear==true && mDoDiff==false)
							{
								FileUtils.deleteDirectory(new File(mLocalFullPath.replace ("-Download","")));
							}
						}
					catch (IOException e)
						{
							e.printStackTrace();
							mCopyFoldersResult=false;
						}

					// A missing staging folder (nothing was downloaded) is not counted as a
					// failure; only a failed move is.
					if (new File(mLocalFullPath).exists() && !TcnFiles.TcnCopyAndDeleteFolder (mLocalFullPath, mLocalFullPath.replace ("-Download","")))
						mCopyFoldersResult=false;

					if (mDoDelete==true)
					{
						for (String delete : ftpClientRunnable.ToBeDeletedList)
						{
							File FileToBeDeleted = new File(delete);
							FileToBeDeleted.delete();
						}
					}
				}

			/**
			 * Removes the whole "-Download" staging tree so that a new installation starts with
			 * nothing left from earlier transfers; errors are only printed.
			 */
			private void DeleteDownloadFolders ()
				{
					try
						{
							FileUtils.deleteDirectory(new File(Shared.mainDatabase.RootDataPath + "-Download"));
						}
					catch (IOException e)
						{
							e.printStackTrace();
						}
				}

			/**
			 * Reads LicenseCode from the staged license before moving MainDire into the live tree.
			 * Success needs both the move and a nonempty code; the move runs first, so it happens
			 * even when the code turns out empty, and the failure branch then asks the table to
			 * delete its file.
			 */
			private boolean TestCopyLicense ()
				{
					String TmpLicense;
					TcnMemDatabase.TcnMemTable TableMainLicense = new TcnMemDatabase.TcnMemTable(Shared.mainDatabase, "", Shared.DB_TABLE_PATH_LICENSE[1], false);
					TableMainLicense.RootExtension="-Download/MainDire";
					TmpLicense = TableMainLicense.GetAsString("LicenseCode");
					if (TcnFiles.TcnCopyAndDeleteFolder (Shared.mainDatabase.RootDataPath + "-Download/MainDire", Shared.mainDatabase.RootDataPath + "/MainDire") && !"".equals(TmpLicense))
						{
							return true;
						}
					else
						{
							TableMainLicense.DeleteFile();
							return false;
						}
				}

		/**
		 * Returns the AppVersion value from the license copy in the download staging tree, which
		 * step ACTION_UPDATE_APPLICATION downloads first.
		 */
		private String TestAppVersionLicense()
		{
			TcnMemDatabase.TcnMemTable TableMainLicense = new TcnMemDatabase.TcnMemTable(Shared.mainDatabase, "", Shared.DB_TABLE_PATH_LICENSE[1], false);
			TableMainLicense.RootExtension="-Download/MainDire";
			return TableMainLicense.GetAsString("AppVersion");
		}

		/**
		 * Executes one step per tick. Codes with no case here, such as the wait codes, do nothing,
		 * so the machine stays put until something outside changes ProgramCounter.
		 */
		void DoAction ()
			{
				switch (ProgramCounter)
					{
						case 0:
							break;
						case (ACTION_CANCEL):
							SetUserInterfaceResult(1);
							break;

						case (ACTION_ERROR):
							SetUserInterfaceResult(-1);
							break;

						// Clears the staging tree and waits for the customer and license codes. In
						// ghost mode the fields are prefilled.
						case (ACTION_INSTALL_NEWSET):
							DeleteDownloadFolders();
							SetUserInterfaceInit("Installazione Completa","Inserimento Dati Licenza",true);
							SetUserInterfaceWaitConfirm(ACTION_INSTALL_NEWSET+1);
							LayoutDataEntry.setVisibility(View.VISIBLE);
							String customer = "";
							String license = "";
							if(Shared.GhostMode==true)
                                {
                                    customer = "IT-MI-DEMO-0000";
                                    license="ITMIDEMO65854731";
								}
								Dentry = new DataEntry(Shared.mActivity, LayoutDataEntry, new String[]{"Codice Impianto", "Codice Licenza"}, new String[] {customer,license}, new int[] {InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS}, null);
							Dentry.SetTitleText("Dati Licenza");
							break;
						// On valid input, the counter advances to the license download on the next
						// tick; otherwise the flow fails.
						case (ACTION_INSTALL_NEWSET+1):
								if (CloudCheckInstallationData() == true)
									{
										ProgramCounter++;
									}
								else
									{
									    SetUserInterfaceResult(-1);
									}
								break;
						case (ACTION_INSTALL_NEWSET+2):
								SetUserInterfaceInit("Installazione Completa","Download Licenza",false);
                                LayoutDataEntry.setVisibility(View.GONE);
								PresetFtpTable(Shared.TableMainLicense, false, false, false, "");
								DoExecuteFtp(ACTION_DOWNLOAD_FILES, ACTION_INSTALL_NEWSET+3, ACTION_ERROR);
								break;

						// The downloaded license must be nonempty and equal to the code the user
						// typed; on a mismatch the staged license file is deleted before failing.
						case (ACTION_INSTALL_NEWSET+3):
							TcnMemDatabase.TcnMemTable TableMainLicense = new TcnMemDatabase.TcnMemTable(Shared.mainDatabase, "", Shared.DB_TABLE_PATH_LICENSE[1], false);
							TableMainLicense.RootExtension="-Download/MainDire";
							String TmpLicense = TableMainLicense.GetAsString("LicenseCode");
							if (TmpLicense != "" && TmpLicense.equals(Shared.LicenseCode))
								{
									AddLog("Codice Licenza valido");
									ProgramCounter++;
								}
							else
								{
									AddLog("!!! Codice Licenza non valido");
									TableMainLicense.DeleteFile();
									SetUserInterfaceResult(-1);
								}
							break;

						// Downloads all device configuration tables into the staging tree so that
						// CloudCheckMainDevices can choose one.
						case (ACTION_INSTALL_NEWSET+4):
								SetUserInterfaceInit("Installazione Completa","Download Devices",false);
                                LayoutDataEntry.setVisibility(View.GONE);
								PresetFtp("LiveDire/ConfDire","LiveDire/ConfDire","","","",false,false,"");
								DoExecuteFtp(ACTION_DOWNLOAD_FILES, ACTION_INSTALL_NEWSET+5, ACTION_ERROR);
								break;
						// Mode 0 and mode 1 each ask for confirmation with the chosen id. With no
						// usable table, ghost mode falls back to a fixed master id, and otherwise
						// the installation fails.
						case (ACTION_INSTALL_NEWSET+5):
							if (CloudCheckMainDevices() == true)
								{
									switch (CloudDeviceApplicationMode)
									{
										case 0:
											SetUserInterfaceWaitAlert(ACTION_INSTALL_NEWSET+6,"Dispositivo MASTER Accettato\nIdentificativo: " + CloudDeviceId + "\nVuoi Proseguire?");
											break;
										case 1:
											SetUserInterfaceWaitAlert(ACTION_INSTALL_NEWSET+6,"Dispositivo SLAVE Accettato\nIdentificativo: " + CloudDeviceId + "\nVuoi Proseguire?");
											break;
									}
								}
							else
								{
									if(Shared.GhostMode==true)
										{
											CloudDeviceApplicationMode=0;
											CloudDeviceId="000000";
											SetUserInterfaceWaitAlert(ACTION_INSTALL_NEWSET+6,"GHOST MODE!!!!\nDispositivo MASTER Accettato\nIdentificativo: " + CloudDeviceId + "\nVuoi Proseguire?");
										} else {
										AddLog("!!! Dispositivo non disponibile ...");
										SetUserInterfaceResult(-1);
									}}
							break;

						// Writes this device's build data and mode into the chosen configuration
						// table, saves it, and uploads that one file. The next step is the full
						// set download for mode 0, the configuration-only move for mode 1, or a
						// failure for any other mode.
						case (ACTION_INSTALL_NEWSET+6):
							SetUserInterfaceInit("Installazione Device","Upload Device",false);
							Shared.TableConfDeviceConfig.SetFileSuffix(CloudDeviceId);
							Shared.TableConfDeviceConfig.SetAsString("BuildBrand",android.os.Build.BRAND,true,false);
							Shared.TableConfDeviceConfig.SetAsString("BuildManufacturer",android.os.Build.MANUFACTURER,true,false);
							Shared.TableConfDeviceConfig.SetAsString("BuildModel",android.os.Build.MODEL,true,false);
							Shared.TableConfDeviceConfig.SetAsString("BuildVersionRelease",android.os.Build.VERSION.RELEASE,true,false);
							Shared.TableConfDeviceConfig.SetAsString("BuildSerial",android.os.Build.SERIAL,true,false);
							Shared.TableConfDeviceConfig.SetAsString("ApplicationMode",String.valueOf(CloudDeviceApplicationMode),true,false);
							Shared.TableConfDeviceConfig.Save();
							PresetFtpTable(Shared.TableConfDeviceConfig, false, false, false, "");
							switch (CloudDeviceApplicationMode)
								{
									case 0:
										DoExecuteFtp(ACTION_UPLOAD_FILES,ACTION_INSTALL_NEWSET+10, ACTION_ERROR);
										break;						
									case 1:
										DoExecuteFtp(ACTION_UPLOAD_FILES, ACTION_INSTALL_NEWSET+20, ACTION_ERROR);
										break;
									default:
										AddLog("!!! Modalità non riconosciuta\n o non disponibile ...");
										SetUserInterfaceResult(-1);
								}
							break;
									
						case (ACTION_INSTALL_NEWSET+10):
								SetUserInterfaceInit ("Installazione Completa","Download Set Temporaneo",false);							
								PresetFtp("LiveDire","LiveDire","","","",false,false,"");
								DoExecuteFtp (ACTION_DOWNLOAD_FILES, ACTION_INSTALL_NEWSET+11, ACTION_ERROR);
								break;				

						case (ACTION_INSTALL_NEWSET+11):
								SetUserInterfaceWaitAlert (ACTION_INSTALL_NEWSET+12,"Vuoi eseguire Installazione?\nAttenzione !!!\nTutti i dati ParCare presenti sul dispositivo verranno cancellati");
								break;				

						// Moves both staged trees into place. Because of the short-circuit,
						// MainDire is not moved when the LiveDire move fails.
						case (ACTION_INSTALL_NEWSET+12):
								if (TcnFiles.TcnCopyAndDeleteFolder (Shared.mainDatabase.RootDataPath + "-Download/LiveDire", Shared.mainDatabase.RootDataPath + "/LiveDire") && TcnFiles.TcnCopyAndDeleteFolder (Shared.mainDatabase.RootDataPath + "-Download/MainDire", Shared.mainDatabase.RootDataPath + "/MainDire"))
									{
										SetUserInterfaceResult(0);
										Shared.PresetApplication(false);
									}
								else
									{
										SetUserInterfaceResult(-1);
									}
								break;
										
						// Mode 1 uses only the configuration tables from the staging tree, not the
						// full LiveDire set.
						case (ACTION_INSTALL_NEWSET+20):						
								if (TcnFiles.TcnCopyAndDeleteFolder (Shared.mainDatabase.RootDataPath + "-Download/LiveDire/ConfDire", Shared.mainDatabase.RootDataPath + "/LiveDire/ConfDire"))
									{
										SetUserInterfaceResult(0);
										Shared.PresetApplication(true);
									}
								else
									{
										SetUserInterfaceResult(-1);
									}
								break;

						// Relies on paths staged earlier by a Preset method or a batch row, and
						// downloads into the staging tree before anything is copied.
						case (ACTION_DOWNLOAD_FILES):							
								SetUserInterfaceInit ("Download Files","Download Files", false);							
								DoExecuteFtp (ACTION_DOWNLOAD_FILES, ACTION_DOWNLOAD_FILES + 1, ACTION_ERROR);
								break;				

						// Asks with the staged confirmation text. Inside an unattended batch row,
						// SetUserInterfaceWaitAlert skips the prompt.
						case (ACTION_DOWNLOAD_FILES + 1):
								SetUserInterfaceWaitAlert (ACTION_DOWNLOAD_FILES + 2,mWaitConfirm);
								break;
						case (ACTION_DOWNLOAD_FILES + 2):
								CopyFolders ();
								if (mCopyFoldersResult)
								{
									SetUserInterfaceResult (0);
									Shared.PresetApplication(false);
								}
								else
									SetUserInterfaceResult (-1);
								break;

						// With no break, a single tick both sets up the display and starts the
						// upload.
						case (ACTION_UPLOAD_FILES):							
								SetUserInterfaceInit ("Salvataggio Dati","",false);							
								ProgramCounter++;
								// falls through: the upload starts right away

						case (ACTION_UPLOAD_FILES + 1):
								DoExecuteFtp (ACTION_UPLOAD_FILES, ACTION_UPLOAD_FILES + 2, ACTION_ERROR);
								break;
						case (ACTION_UPLOAD_FILES + 2):
								SetUserInterfaceResult(0);
								break;

						// Unlike the upload flow, this step breaks, so the delete starts on the
						// next tick.
						case (ACTION_DELETE_FILES):							
								SetUserInterfaceInit ("Delete Files","Delete Files",false);							
								ProgramCounter++;
								break;

						case (ACTION_DELETE_FILES + 1):
								DoExecuteFtp (ACTION_DELETE_FILES, ACTION_DELETE_FILES + 2, ACTION_ERROR);
								break;
						case (ACTION_DELETE_FILES + 2):
								SetUserInterfaceResult(0);
								break;

						case (ACTION_UPDATE_APPLICATION):							
								SetUserInterfaceInit ("Aggiornamento Applicazione","",false);
								PresetFtpTable(Shared.TableMainLicense,false,false,false,"");
								DoExecuteFtp (ACTION_DOWNLOAD_FILES, ACTION_UPDATE_APPLICATION + 1, ACTION_ERROR);
								break;
						// Compares the installed and offered versions as strings. An offered
						// version that is not newer asks before downgrading; otherwise the
						// download step follows.
						case (ACTION_UPDATE_APPLICATION + 1):
							String CurrentApplicationVersion = Shared.mTcnApplication.GetAppVersion(Shared.mActivity);
							String NewApplicationVersion = TestAppVersionLicense();
							ClearLog();
							AddLog("Versione Attuale: " + CurrentApplicationVersion);
							AddLog("Versione Disponibile: " + NewApplicationVersion);
							// Keeps characters 0-1 and 3-4 of the offered version, so "01.23.45"
							// gives "0123", which names the remote folder; the version needs at
							// least five characters.
							NewAppVersion = NewApplicationVersion.substring(0,2) + NewApplicationVersion.substring(3,5);
							if (CurrentApplicationVersion.compareTo(NewApplicationVersion) >= 0)
								{
									SetUserInterfaceWaitAlert (ACTION_UPDATE_APPLICATION + 2,"Sei veramente sicuro di eseguire \nl'installazione di una versione precedente?");
									}
							else
								{
									ProgramCounter++;
								}
							break;

						case (ACTION_UPDATE_APPLICATION + 2):
							SetUserInterfaceInit ("Aggiornamento Applicazione","Download Applicazione",false);
								DoExecuteHttp(ACTION_DOWNLOAD_APPLICATION,ACTION_UPDATE_APPLICATION + 3,ACTION_ERROR);
								break;
						case (ACTION_UPDATE_APPLICATION + 3):
							AddLog("Applicazione ricevuta correttamente");
							SetUserInterfaceWaitAlert (ACTION_UPDATE_APPLICATION + 4, "Vuoi eseguire l'installazione \ndella nuova versione?");
							break;

						// Hands the downloaded package file to the system installer through an
						// ACTION_VIEW intent, then reports success.
						case (ACTION_UPDATE_APPLICATION + 4):
							File file = new File(APPLICATION_DOWNLOAD_PATH,"parcare.apk");
							Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							Shared.mActivity.startActivity(intent);
							SetUserInterfaceResult(0);
							break;

						case (ACTION_UPDATE_LICENSE):							
								SetUserInterfaceInit ("Rinnovo licenza","Attuale Licenza",false);
								PresetFtpTable(Shared.TableMainLicense, false, false, false, "");
								DoExecuteFtp (ACTION_DOWNLOAD_FILES, ACTION_UPDATE_LICENSE + 1, ACTION_ERROR);
								break;

						// The live license is replaced only when TestCopyLicense succeeds; the
						// application is then preset again with the new license.
						case (ACTION_UPDATE_LICENSE + 1):
								if (TestCopyLicense() == true)
									{
										Shared.PresetApplication(false);
										SetUserInterfaceResult(0);
									}
								else
									{
										SetUserInterfaceResult(-1);
									}
								break;

						case (ACTION_CLEAR_ALLDATA):
								SetUserInterfaceInit ("Cancellazione Dati","Inserimento Password",true);
								SetUserInterfaceWaitConfirm (ACTION_CLEAR_ALLDATA+1);
								LayoutDataEntry.setVisibility(View.VISIBLE);

								Dentry = new DataEntry(Shared.mActivity, LayoutDataEntry,
										new String[]{"Codice Password"},
										new String[] {""},
										new int[] {InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS}, null);
								Dentry.SetTitleText("Password di conferma");
								break;
							
						// Goes on only when the entered text matches the fixed confirmation word;
						// any other entry fails the flow.
						case (ACTION_CLEAR_ALLDATA + 1):
							LayoutDataEntry.setVisibility(View.GONE);
							 if (Dentry.GetStringByIndex(0).equals("GRAZIE"))
								{
									ProgramCounter++;
								}
							else
								{
									SetUserInterfaceResult(-1);
								}
							break;

						case (ACTION_CLEAR_ALLDATA + 2):
								AddLog ("Password Confermata");
								SetUserInterfaceWaitAlert (ACTION_CLEAR_ALLDATA + 3, "Vuoi eseguire la cancellazione?\nAttenzione !!!\nTutti i dati ParCare presenti sul dispositivo verranno cancellati");
								break;

						// Deletes all local data and then presets the application again from its
						// empty state.
						case (ACTION_CLEAR_ALLDATA + 3):
								Shared.ClearAllData();
								SetUserInterfaceResult(0);
								Shared.PresetApplication(true);
								break;
							
						// Shows the device data currently stored in the configuration table before
						// asking to take it over with this device.
						case (ACTION_INSTALL_DEVICE):							
								SetUserInterfaceWaitAlert (ACTION_INSTALL_DEVICE+1, "Vuoi eseguire l'installazione del device?");
								ClearLog();
								AddLog("Produttore: " + Shared.TableConfDeviceConfig.GetAsString("BuildBrand"));
								AddLog("Modello: " + Shared.TableConfDeviceConfig.GetAsString("BuildModel"));
								AddLog("Numero Seriale: " + Shared.TableConfDeviceConfig.GetAsString("BuildSerial"));
								AddLog("");
								AddLog("ATTENZIONE, proseguendo il dispositivo precedentemente configurato, sarà inutilizzabile");
								break;
						// Overwrites the stored device data with this device's build values, saves
						// the table and uploads it.
						case (ACTION_INSTALL_DEVICE + 1):
							SetUserInterfaceInit("Installazione Device","Upload Livedire",false);
							Shared.TableConfDeviceConfig.SetAsString("BuildBrand",android.os.Build.BRAND,true,false);
							Shared.TableConfDeviceConfig.SetAsString("BuildManufacturer",android.os.Build.MANUFACTURER,true,false);
							Shared.TableConfDeviceConfig.SetAsString("BuildModel",android.os.Build.MODEL,true,false);
							Shared.TableConfDeviceConfig.SetAsString("BuildVersionRelease",android.os.Build.VERSION.RELEASE,true,false);
							Shared.TableConfDeviceConfig.SetAsString("BuildSerial",android.os.Build.SERIAL,true,false);
							Shared.TableConfDeviceConfig.Save();
							PresetFtpTable(Shared.TableConfDeviceConfig, false, false, false, "");
							DoExecuteFtp(ACTION_UPLOAD_FILES,ACTION_INSTALL_DEVICE+2, ACTION_ERROR);
							break;
						case (ACTION_INSTALL_DEVICE + 2):
							Shared.PresetApplication(false);
							SetUserInterfaceResult(0);
							break;

						// Downloads only BatchProcedures.xml into the staging ExecDire folder.
						case (ACTION_BATCH_PROCEDURES):
							SetUserInterfaceInit ("Procedure Batch","",false);
							PresetFtp("ExecDire","ExecDire","","BatchProcedures.xml","",false,false,"");
							DoExecuteFtp (ACTION_DOWNLOAD_FILES, ACTION_BATCH_PROCEDURES+1,ACTION_ERROR);
							break;

						// Loads the staged procedure table and starts the row loop at row 0. The
						// one-shot list is emptied, so the end of this loop finishes the flow.
						case ACTION_BATCH_PROCEDURES+1:
							mOneShotFilesList.clear();
							BatchTable = new TcnMemDatabase.TcnMemTable(Shared.mainDatabase, "", "BatchProcedures", false);
							BatchTable.RootExtension="-Download/ExecDire";
							BatchIndex=0;
							ProgramCounter++;
							break;

						// Reads one row into the shared transfer fields. An empty root takes the
						// other root's value, so LocalRootPath "" with RemoteRootPath "LogfDire"
						// gives both roots "LogfDire", with mLocalAction false and mRemoteAction
						// true. A row with no confirmation text returns to this loop after
						// success; a row with text ends the loop once its flow succeeds.
						case (ACTION_BATCH_PROCEDURES+2):
							if(BatchIndex< BatchTable.GetRecordCount())
							{
								mProcedure = BatchTable.GetAsString(BatchIndex, "Procedure", "");
								Boolean mEnable = BatchTable.GetAsBoolean(BatchIndex, "Enable", false);
								mLocalRootPath = BatchTable.GetAsString(BatchIndex, "LocalRootPath", "");
								mRemoteRootPath = BatchTable.GetAsString(BatchIndex, "RemoteRootPath", "");
								mFilesList = BatchTable.GetAsString(BatchIndex, "FilesList", "");
								mWaitConfirm = BatchTable.GetAsString(BatchIndex, "WaitConfirm", "");
								mLocalAction = (!mLocalRootPath.equals(""));
								mRemoteAction = (!mRemoteRootPath.equals(""));
								if(mLocalRootPath.equals(""))
								{
									mLocalRootPath=mRemoteRootPath;
								}
								if(mRemoteRootPath.equals(""))
								{
									mRemoteRootPath=mLocalRootPath;
								}
								mCompareRootPath=mLocalRootPath;
                                mDoDiff = BatchTable.GetAsBoolean(BatchIndex, "DoDiff", false);
								mDoClear = BatchTable.GetAsBoolean(BatchIndex, "DoClear", false);
								mDoDelete = BatchTable.GetAsBoolean(BatchIndex, "DoDelete", false);
								mParameters = BatchTable.GetAsString(BatchIndex, "Parameters", "");
								if (mDoDiff==true)
								{
									mDiffRootPath=mLocalRootPath;
								}
								else
								{
									mDiffRootPath="";
								}
								if (mWaitConfirm.equals(""))
								{
									NextActionCounter=ACTION_BATCH_PROCEDURES+2;
								}
								else
									{
										NextActionCounter=0;
									}
								BatchIndex++;
								TcnDebugger.TcnDebuggerLog("BatchProcedures:",mProcedure);
								// Dispatches to the matching single flow. Download and upload rows
								// also need both roots; a disabled or unknown row goes straight to
								// the next row.
								if (mProcedure.equals("DownloadFiles") && mEnable==true && !mLocalRootPath.equals("") && !mRemoteRootPath.equals(""))
									{
										ProgramCounter = ACTION_DOWNLOAD_FILES;
									}
								else if (mProcedure.equals("UploadFiles") && mEnable==true && !mLocalRootPath.equals("") && !mRemoteRootPath.equals(""))
									{
										ProgramCounter = ACTION_UPLOAD_FILES;
									}
								else if (mProcedure.equals("DeleteFiles") && mEnable==true)
									{
										ProgramCounter = ACTION_DELETE_FILES;
									}
								else if (mProcedure.equals("UpdateLicense") && mEnable==true)
									{
										ProgramCounter = ACTION_UPDATE_LICENSE;
									}
								else if (mProcedure.equals("UpdateApplication") && mEnable==true)
									{
										ProgramCounter = ACTION_UPDATE_APPLICATION;
									}
								else
									{
										NextActionCounter=0;
										ProgramCounter = ACTION_BATCH_PROCEDURES+2;
									}
							}
							else
								{
								if (mOneShotFilesList.size()>0)
									{
										BatchTable.DeleteFile();
										Shared.mainDatabase.RemoveTable(BatchTable);
										mOneShotFilesList.remove(0);
										ProgramCounter = ACTION_ONESHOT_PROCEDURES + 2;
									}
									else
										{
											NextActionCounter=0;
											SetUserInterfaceResult(0);
										}
								}
							break;

						// Same as the batch entry, but it downloads and runs SyncroProcedures.xml.
						case ACTION_SYNCRO_PROCEDURES:
							SetUserInterfaceInit ("Procedure Syncro","",false);
							PresetFtp("ExecDire","ExecDire","","SyncroProcedures.xml","",false,false,"");
							DoExecuteFtp (ACTION_DOWNLOAD_FILES,ACTION_SYNCRO_PROCEDURES+1,ACTION_ERROR);
							break;

						// Loads the staged syncro table and enters the shared row loop directly.
						// The cleared one-shot list makes the loop's end finish the flow.
						case ACTION_SYNCRO_PROCEDURES+1:
								mOneShotFilesList.clear();
								BatchTable = new TcnMemDatabase.TcnMemTable(Shared.mainDatabase, "", "SyncroProcedures", false);
								BatchTable.RootExtension="-Download/ExecDire";
								BatchIndex=0;
								ProgramCounter = ACTION_BATCH_PROCEDURES+2;
								break;

						// Empties the staging ExecDire first so that the file scan sees only what
						// this download brings, then downloads the whole ExecDire folder.
						case (ACTION_ONESHOT_PROCEDURES):
							try {FileUtils.deleteDirectory(new File(Shared.mainDatabase.RootDataPath + "-Download/ExecDire"));} catch (IOException e) {e.printStackTrace();}
							SetUserInterfaceInit ("Procedure OneShot","",false);
							PresetFtp("ExecDire","ExecDire","","","",true,true,"");
							DoExecuteFtp (ACTION_DOWNLOAD_FILES,ACTION_ONESHOT_PROCEDURES+1,ACTION_ERROR);
							break;

						// Collects base names containing "OneShot" and sorts them, so
						// "OneShot02.xml" and "OneShot01.xml" run as OneShot01 and then OneShot02.
						// With none found, it loads the syncro table from the same download
						// without fetching it again.
						case ACTION_ONESHOT_PROCEDURES+1:
							File mFileDirectory = new File(Shared.mainDatabase.RootDataPath + "-Download/ExecDire");
							mOneShotFilesList.clear();
							if( mFileDirectory.exists() )
							{
								for(File oneShotFile : mFileDirectory.listFiles())
								{
									if (oneShotFile.getName().contains("OneShot"))
									{
										mOneShotFilesList.add(FilenameUtils.getBaseName(oneShotFile.getName()));
									}
								}
								Collections.sort(mOneShotFilesList);
							}
							if(mOneShotFilesList.size()>0) {ProgramCounter = ACTION_ONESHOT_PROCEDURES+2;}
							else {ProgramCounter = ACTION_SYNCRO_PROCEDURES+1;}
							break;

						// An empty list means every one-shot table has run, so the syncro
						// procedure follows; otherwise the head file is loaded as the next table
						// for the row loop.
						case ACTION_ONESHOT_PROCEDURES+2:
							if(mOneShotFilesList.size()==0 )
								{
									ProgramCounter = ACTION_SYNCRO_PROCEDURES;
								}
							else
								{
									SetUserInterfaceInit("OneShotProcedure",mOneShotFilesList.get(0),false);
									BatchTable = new TcnMemDatabase.TcnMemTable(Shared.mainDatabase, "",mOneShotFilesList.get(0),false);
									BatchTable.RootExtension="-Download/ExecDire";
									BatchIndex=0;
									ProgramCounter = ACTION_BATCH_PROCEDURES+2;
								}
							break;

						// Uploads the log folder with the live LogfDire as diff root and passes a
						// parameter string through to the FTP client.
						case (ACTION_UPLOAD_LOGS):
								SetUserInterfaceInit ("Upload Device Logs","Upload Logs",false);						
								PresetFtp("LogfDire","LogfDire","LogfDire","","doNotCheckEmptyFolder",false,false,"");
								DoExecuteFtp (ACTION_UPLOAD_FILES, ACTION_UPLOAD_LOGS+1, ACTION_ERROR);
								break;
						case (ACTION_UPLOAD_LOGS + 1):
								SetUserInterfaceResult(0);
								break;
					}
			}

		/**
		 * Lifts StrictMode restrictions on the calling thread, because the steps run on this
		 * thread and do file work, then marks the loop as running and posts the first tick.
		 */
		public void Start ()
			{
				TcnDateTimeConversion.TcnSetDateTime(0);
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
				startTime = System.currentTimeMillis();
				elapsedTime = -1;
				handler.post(this);
			}

		/**
		 * Any value other than -1 stops run() from reposting.
		 */
		public void Stop ()
			{
				elapsedTime = System.currentTimeMillis() - startTime;
			}

		/**
		 * One tick: run the current step, then stop when it leaves the counter at 0, or repost
		 * after 100 ms while the loop is still marked as running. Waiting states are nonzero, so
		 * polling continues through them.
		 */
		@Override
		public void run ()
			{
				DoAction();
				TcnDebugger.TcnDebuggerLog("CloudProgramCunter:",String.valueOf(ProgramCounter));
				if (ProgramCounter == 0)
					{
						Stop();
					}
				else if (elapsedTime == -1)
					{
						handler.postDelayed(this, 100);
					}
			}
	}
