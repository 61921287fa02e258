/*
 * Binds a client panel and its scrolling logger, both looked up by resource name in the given
 * activity, and keeps the panel hidden until Show is called. Show runs the subclass hook first,
 * then makes the panel visible, clears the logger and, when a driver table handler has been
 * assigned, writes whether it is in the presetted state together with its sync server address.
 * Hide and Show are the only methods here that set the public Visible flag.
 */
package solraren.appmodule.client;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solraren.library.android.generic.TcnApplication;
import solraren.library.memdatabase.TcnDriverTable;
import solraren.library.memdatabase.TcnDriverTableXmlFio;

public abstract class TcnAppModuleClient {

	/**
	 * Public and never assigned here, so it stays null until a caller or subclass sets it; while
	 * null, Show leaves the logger empty.
	 */
	public 	TcnDriverTableXmlFio 					tcnDriverTableFio;			// driver per database

	private TextView 								mTvLogger;
	private Activity 								mActivity;			
	private RelativeLayout 							mLayoutMain;		
	public 	boolean 								Visible = false;
	
	public TcnAppModuleClient(Activity MainActivity){ 
		mActivity = MainActivity;
		// The views must already exist in the activity's content, otherwise findViewById yields
		// null and the setVisibility call below fails.
		mLayoutMain = (RelativeLayout) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Client_RelativeLayout_Main")) ;
		mLayoutMain.setVisibility(View.GONE);
		
		mTvLogger = (TextView)mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Client_TextView_Logger"));
		mTvLogger.setMovementMethod(new ScrollingMovementMethod());
	}
	
	public void Hide(){
		// rendo nascosto
		mLayoutMain.setVisibility(View.GONE);
		Visible=false;
	}
	
	protected abstract void OnCustomBeforeShow();
	
	/**
	 * The hook runs before the null check, so a subclass can assign tcnDriverTableFio there and
	 * still have its status reported.
	 */
	public void Show(){
		// prima di rendere visibile eseguo l'evento
		OnCustomBeforeShow();
		Visible=true;
		// rendo visibile
		mLayoutMain.setVisibility(View.VISIBLE);
		mTvLogger.setText("");
		if(tcnDriverTableFio!=null) {
			if (tcnDriverTableFio.TestStatus(TcnDriverTable.TcnDriverTableStatus.tdtsPresetted))
				mTvLogger.append("TcnTableDriverFio Connected: " + tcnDriverTableFio.mSyncServerAddress +"\n");
			else
				mTvLogger.append("TcnTableDriverFio Unconnected\n");
		}
	}	
	


}
