/*
 * Shows a panel listing every file under the application's private "database" directory. The
 * constructor finds the panel, logger and status label by resource name and hides the panel. Show
 * runs the subclass hook, makes the panel visible, clears the logger, walks the directory tree
 * with TcnFiles.TcnFileTree, puts the file count in the status label and appends one relative path
 * per line. AddClientFormio presets each HTTP client with its connection data before keeping it in
 * mClientsList.
 */
package solraren.appmodule.filemanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import solraren.library.android.generic.TcnApplication;
import solraren.library.tcpipclient.TcnTcpIpHttpClientFormio;
import solraren.library.utility.TcnFiles;

public abstract class TcnAppModuleFileManager {

	private Activity 								mActivity;			
	private RelativeLayout 							mLayoutMain;		
	private TextView 								mTvStatoLabel;
	private TextView 								mTvLogger;
	public 	boolean 								mVisible = false;
	ArrayList<TcnTcpIpHttpClientFormio> 			mClientsList = new ArrayList<TcnTcpIpHttpClientFormio>();

	public TcnAppModuleFileManager(Activity MainActivity){ 
		// assegno l'ativity appena arrivata
		mActivity = MainActivity;
		mLayoutMain = (RelativeLayout) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_FileManager_RelativeLayout_Main")) ;
		mLayoutMain.setVisibility(View.GONE);
		
		mTvLogger = (TextView)mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_FileManager_TextView_Logger"));
		mTvLogger.setMovementMethod(new ScrollingMovementMethod());

		mTvStatoLabel = (TextView)mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_FileManager_TextView_StatoLabel"));
		
	}
	
	/**
	 * Preset runs before the add, so every client in the list has already received its address,
	 * database name and credentials.
	 */
	public void AddClientFormio(TcnTcpIpHttpClientFormio clientDaAggiungere,String ipAddress, String DBName, String User, String password ){
		// preseto il cliente
		clientDaAggiungere.Preset(ipAddress, DBName, User, password);
		// lo aggiungo alla lista
		mClientsList.add(clientDaAggiungere);
	}
	
	public void Hide(){
		// rendo invisibile
		mLayoutMain.setVisibility(View.GONE);
		mVisible=false;
	}

	protected abstract void OnCustomBeforeShow();

	public void Show() {
		// prima di rendere visibile eseguo l'evento
		OnCustomBeforeShow();
		mVisible=true;
		// rendo visibile
		mLayoutMain.setVisibility(View.VISIBLE);
		// inizializzo il logger
		mTvLogger.setText("");

	    // prendo il path della cartella database
	    String path = mActivity.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
	    // getDir creates the directory if it does not exist yet, so the walk always starts from a
	    // real folder.
	    List<String> ListOfFiles = TcnFiles.TcnFileTree(new File(path));
		
		// An empty directory shows "File Counter: 0" and leaves the logger blank.
		mTvStatoLabel.setText("File Counter: "+String.valueOf(ListOfFiles.size()));
		mTvStatoLabel.setBackgroundColor(Color.TRANSPARENT);
		
		// Removing the root path turns each absolute entry into a relative one, for example
		// "<root>/a/b.db" becomes "/a/b.db"; replace acts on every occurrence, not only the
		// leading one.
		for(int index=0;index<ListOfFiles.size();index++)
			mTvLogger.append(ListOfFiles.get(index).replace(path,"")+"\n");
	}	

}
