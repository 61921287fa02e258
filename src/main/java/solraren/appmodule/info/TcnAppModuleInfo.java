package solraren.appmodule.info;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.common.R;

import java.util.ArrayList;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.showPopUp.TcnShowPopUp;
import solraren.library.debugger.TcnDebugger;

/**
 * Base for the info panel, which hosts custom pages, the preferences editor and the debug view.
 * Custom pages should avoid indexes 98 and 99.
 */
public abstract class TcnAppModuleInfo {

	/**
	 * This must match the buttons looked up in the constructor and the five Button parameters of
	 * DoCustomPresetPageLayout.
	 */
	public static final int ButtonActionCount = 5; 
	/**
	 * This stays -1 until a page, the preferences or the debug view is shown.
	 */
	protected int 							mPageIndex = -1;
	public static final int PageIndexPreferences = 98;
	public static final int PageIndexDebug = 99;
	
	private Activity 						mActivity;			
	private RelativeLayout 					mLayoutMain;		
	private LinearLayout 					mLayoutButton;		
	private LinearLayout 					mLayoutLog;		
	private Button[] 						mButtonActionArray = new Button[ButtonActionCount];
	private TextView 						mTextViewTitolo;
	private TextView 						mTextViewDetail;
	private TextView 						mTextViewLog;
	private ImageView 						mImageIcon;
	private ListView 						mListViewMain;
	/**
	 * Each entry is {title, value}. The adapter and the preference editor read indexes 0 and 1, so
	 * every array needs at least two elements.
	 */
	protected ArrayList<String[]> 			mItemsList = new ArrayList<String[]>();

	
	/**
	 * Set only when the preference editor stores a different value. Hide reports it once and
	 * clears it.
	 */
	boolean mValuesChanged = false;

	protected abstract boolean OnCustomBeforeEditSetCapsLock(int PageIndex, String Title,String Value); 
	protected abstract void OnCustomAfterChanged(int PageIndex); 

	
	protected abstract void OnCustomBeforeShow();
	protected abstract void DoCustomPresetPageLayout(int PageIndex,TextView Titolo,TextView Detail, Button ButtonAction0,Button ButtonAction1,Button ButtonAction2,Button ButtonAction3,Button ButtonAction4);
	protected abstract void DoCustomPresetItemsList();
	protected abstract void DoCustomPresetLog();
	protected abstract void DoCustomAction(int PageIndex,int ButtonIndex);

	// listener per gestire bottoni
	private OnClickListener InfoOnClickListener= new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Buttons are matched by identity. DoCustomAction gets the current page and the button
			// index, 0 to 4.
			for(int index = 0; index<ButtonActionCount;index++){
				// ciclo per vedere che bottone è stato premuto
				if (v==mButtonActionArray[index])
					// eseguo l'action del bottone premuto
					DoCustomAction(mPageIndex, index);
			}
		}
	};


	// cancella i file del debugger
	private OnLongClickListener ImageLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long press, so no regular click follows it.
			TcnDebugger.TcnDebuggerClearFiles();
			return true;
		}
	};
	
	/**
	 * Rows read mItemsList directly, so after it is refilled a notifyDataSetChanged call is enough
	 * to redraw.
	 */
	private class TcnAppModuleInfoListViewAdapter extends BaseAdapter{
		private Context mContext;
		public TcnAppModuleInfoListViewAdapter(Context c){
			mContext = c;
		}
		@Override
		public Object getItem(int arg0) {
			return null;
		}
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		@Override
		public int getCount() {
			// l'item list contiene gli elemnti per il multi edit
			return mItemsList.size();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and both texts are rewritten every time so no stale value
			// shows.
			if (convertView == null)
				convertView = LayoutInflater.from(mContext).inflate(TcnApplication.mApplication.GetResLayoutByName(mActivity, "module_info_multirow"), parent, false);
			TextView tmpTitolo = (TextView)convertView.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Info_TextView_MultiTitle"));
			TextView tmpDetail = (TextView)convertView.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Info_TextView_MultiValue"));
			// titolo e valore dell'item
			tmpTitolo.setText(mItemsList.get(position)[0]);
			tmpDetail.setText(mItemsList.get(position)[1]);
			return convertView;
		}
	}

	public TcnAppModuleInfo(Activity MainActivity){ 

		// assegno l'ativity appena arrivata
		mActivity = MainActivity;
		mLayoutMain = (RelativeLayout) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Info_RelativeLayout_Main")) ;
		mLayoutLog = (LinearLayout) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Info_LinearLayout_Log")) ;
		mListViewMain = (ListView)mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Info_ListView_Main"));
		mLayoutButton = (LinearLayout) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Info_LinearLayout_Buttons")) ;
		// inizializzo i bottoni
		mButtonActionArray[0] = (Button) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Info_Button_Action0")) ;
		mButtonActionArray[1] = (Button) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Info_Button_Action1")) ;
		mButtonActionArray[2] = (Button) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Info_Button_Action2")) ;
		mButtonActionArray[3] = (Button) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Info_Button_Action3")) ;
		mButtonActionArray[4] = (Button) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Info_Button_Action4")) ;

		mTextViewTitolo = (TextView) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Info_TextView_Titolo")) ;
		mTextViewDetail = (TextView) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Info_TextView_Detail")) ;
		mTextViewLog = (TextView) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Info_TextView_Log")) ;
		mImageIcon  = (ImageView) mActivity.findViewById(TcnApplication.mApplication.GetResIdByName(mActivity, "Module_Info_ImageView_Icon")) ;
		mImageIcon.setOnLongClickListener(ImageLongClickListener);
		// assegno i listener
		for(int buttonIndex=0;buttonIndex<ButtonActionCount;buttonIndex++)
			mButtonActionArray[buttonIndex].setOnClickListener(InfoOnClickListener);
	}

	public boolean Visible(){
		return (mLayoutMain.getVisibility()==View.VISIBLE?true:false);
	}

	public void Hide(){
		// rendo invisibile
		mLayoutMain.setVisibility(View.GONE);
		// the preference editor on the rows is only for the preferences page
		mListViewMain.setOnItemClickListener(null);
		// se ho cambiato qualche preferenza invoco toccato
		if (mValuesChanged){
			// The flag is cleared before the callback, so a Hide called from inside the callback
			// does not report the change again.
			mValuesChanged = false;
			// forzo toccato se sono modificate le preference
			OnCustomAfterChanged(mPageIndex);
		}
	}	
	
	
	/**
	 * Chooses between the item list and the detail text. Levels 5, 6 and 7 always get the list.
	 * From preferences, levels 0, 3, 9 and 10 also get it. A level-3 user gets the list from
	 * preferences but the detail text on a normal page.
	 */
	public void AfterShow(Boolean AppPreferences) {
		Boolean PrefAccessLower = AppPreferences;
		// se la richiesta proviene dalle preference l'accesso e' ristretto
		if (AppPreferences)
			// le preference sono consentite solo ai livelli 0-3-9-10
			PrefAccessLower = 	(TcnApplication.ApplicationLevel == 0) |
								(TcnApplication.ApplicationLevel == 9) |
								(TcnApplication.ApplicationLevel == 10) |
								(TcnApplication.ApplicationLevel == 3); 
		
		// i livelli 5-6-7 o l'accesso consentito mostrano la lista, altrimenti il dettaglio
		if ((TcnApplication.ApplicationLevel == 5) | (TcnApplication.ApplicationLevel == 6) | 
				(TcnApplication.ApplicationLevel == 7)| (PrefAccessLower) ){
			mListViewMain.setVisibility(View.VISIBLE);
			mTextViewDetail.setVisibility(View.GONE);
		}
		else{
			mListViewMain.setVisibility(View.GONE);
			mTextViewDetail.setVisibility(View.VISIBLE);					
		}
	}
	
	// metodo per mostrare la pagina in base all'indice
	public void Show(final int PageIndex) {

		// Any preference change not yet reported through Hide is discarded here without calling
		// OnCustomAfterChanged.
		mLayoutLog.setVisibility(View.GONE);
		mValuesChanged = false;
		// prima di rendere visibile eseguo l'evento
		OnCustomBeforeShow();
		// subito dopo rendo il layout visibile
		mLayoutMain.setVisibility(View.VISIBLE);
		final TcnAppModuleInfoListViewAdapter adapter = new TcnAppModuleInfoListViewAdapter(mActivity);
		mListViewMain.setAdapter(adapter);

		// resetto i bottoni
		for(int buttonIndex = 0; buttonIndex < ButtonActionCount;buttonIndex++)
			mButtonActionArray[buttonIndex].setVisibility(View.GONE);

		mLayoutButton.setVisibility(View.VISIBLE);
		
		// passo all'evento custommizzabile il pageindex il titolo, il dettaglio e i bottoni con l'azione
		mPageIndex = PageIndex;
		// All buttons are hidden at this point, so the subclass must make visible only the ones
		// the page uses.
		DoCustomPresetPageLayout(PageIndex,mTextViewTitolo,mTextViewDetail,mButtonActionArray[0],mButtonActionArray[1],mButtonActionArray[2],mButtonActionArray[3],mButtonActionArray[4]);
		
		DoCustomPresetItemsList();
		
		AfterShow(false);
	}

	// metodo per mostrare le preference dell'app
	public void ShowPreferences(){

		mLayoutLog.setVisibility(View.GONE);

		// prima di rendere visibile eseguo l'evento
		OnCustomBeforeShow();
		// rendo comunque visibile
		mLayoutMain.setVisibility(View.VISIBLE);
		
		// autoassegno il page index per poter eseguire il cambiamento di page
		mPageIndex = PageIndexPreferences;

		// invoco il custom items
		DoCustomPresetItemsList();

		final TcnAppModuleInfoListViewAdapter adapter = new TcnAppModuleInfoListViewAdapter(mActivity);
		mListViewMain.setAdapter(adapter);
		// assegno il listener alla lista per multiedit
		mListViewMain.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// The value is captured when the row is tapped and serves as the old value for
				// change detection.
				final String key = mItemsList.get(arg2)[0];
				final String value = mItemsList.get(arg2)[1];
				TcnShowPopUp tmpShowPopUp = new TcnShowPopUp() {
					
					@Override
					protected void OnDoIt() {
						// An empty result from putValue counts as success. Any other result leaves
						// the items and the change flag untouched.
						if (TcnApplication.mPreferences.putValue(key, StrResult).equals("")){
							// segnalo il cambiamento se ho cambiato un valore
							if (value.equals(StrResult)==false)
								mValuesChanged = true;
							// ricarico i nuovi items
							DoCustomPresetItemsList();
							// Items are reloaded from the stored preferences before the adapter is
							// notified, so the row shows what was actually saved.
							adapter.notifyDataSetChanged();
						}
						else{
							Toast.makeText(mActivity,"!! Dato non Valido !!", Toast.LENGTH_LONG).show();
						}
					}
				};
				// The subclass decides caps lock for each key before the editor opens.
				tmpShowPopUp.TcnTextShowPopUp(TcnApplication.mMainActivity, key, value,R.drawable.app_icon_user_logged_256x256,  true, false, 0,OnCustomBeforeEditSetCapsLock(mPageIndex,key,value));
			}
		});
		// resetto i bottoni
		for(int buttonIndex = 0; buttonIndex < ButtonActionCount;buttonIndex++)
			mButtonActionArray[buttonIndex].setVisibility(View.GONE);
		// appena prima dello show assegno il titolo
		mTextViewTitolo.setText("Preferenze Applicazione");
		// rendo visibili i bottoni
		mLayoutButton.setVisibility(View.VISIBLE);
		
		AfterShow(true);
	}
	
	public void ExecuteDebug(){
		// Only the debug view shows the log. Every other show path hides it.
		mLayoutLog.setVisibility(View.VISIBLE);
		// prima di rendere visibile eseguo l'evento
		OnCustomBeforeShow();

		// rendo comunque visibile
		mLayoutMain.setVisibility(View.VISIBLE);
					
		// resetto i bottoni
		for(int buttonIndex = 0; buttonIndex < ButtonActionCount; buttonIndex++)
			mButtonActionArray[buttonIndex].setVisibility(View.GONE);
		
		// passo all'evento custommizzabile il pageindex il titolo, il dettaglio e i bottoni con l'azione
		mPageIndex = PageIndexDebug;
		DoCustomPresetPageLayout(mPageIndex,mTextViewTitolo,mTextViewDetail,mButtonActionArray[0],mButtonActionArray[1],mButtonActionArray[2],mButtonActionArray[3],mButtonActionArray[4]);
		
		DoCustomPresetItemsList();

		// mostro il log
		mTextViewLog.setText("");
		// The log is cleared first so the subclass refills it through Log.
		DoCustomPresetLog();
		
		final TcnAppModuleInfoListViewAdapter adapter = new TcnAppModuleInfoListViewAdapter(mActivity);
		mListViewMain.setAdapter(adapter);
		
		// appena prima dello show assegno il titolo
		mTextViewTitolo.setText("Informazioni Debug");
		// rendo visibili i bottoni
		mLayoutButton.setVisibility(View.VISIBLE);
		
		AfterShow(false);
	}
	

	/**
	 * The debug view opens only when the PIN popup reports a true result. Otherwise nothing
	 * changes.
	 */
	public void ShowDebug(){

		// creo il popup per la richiesta del pin
		TcnShowPopUp tmpShowPopUp = new TcnShowPopUp() {
			@Override
			protected void OnDoIt() {
				if (BooleanResult)
					ExecuteDebug();
			}
		};
		// lo appoggio alla classe show popup
		tmpShowPopUp.TcnPinInputShowPopUp(TcnApplication.mMainActivity,"DIGIT PIN (NFC)", R.drawable.module_cloud_icon_connection);

	}
	// accoda il valore al log
	public void Log(String value){
		// Appends by rewriting the whole text, and every entry ends with a newline.
		mTextViewLog.setText(mTextViewLog.getText()+value+"\n");
	}
	
	/**
	 * Only GONE counts as closed. Returning true means the panel consumed the back press. Hide may
	 * fire OnCustomAfterChanged here.
	 */
	public boolean BackPressed(){
		// gestisce il backpressed
		if (mLayoutMain.getVisibility() == View.GONE)
			return false;
		else{
			// nascondo il modulo
			Hide();
			// ritorno true
			return true;
		}
	}

}
