/*
 * Runs the screen where the user picks the printer, scanner, display, register or Wi-Fi network
 * the app uses, and holds static Bluetooth and Wi-Fi status checks. The caller first passes a
 * status table and the field names to store each choice under through
 * TcnDeviceSetupActivityPreset. The activity then reads the DeviceType intent extra, labels the
 * screen, shows the current choice from the table and lists candidates through
 * TcnDeviceListViewAdapter. Tapping a row confirms through a dialog or an IP popup, after which
 * DoPair writes model-dash-address to the label and the table field and the activity finishes; the
 * delete button stores an empty string the same way.
 */
package solraren.library.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.showPopUp.TcnShowPopUp;
import solraren.library.memdatabase.TcnTable;

public class TcnDeviceSetupActivity extends Activity {

	/**
	 * Type codes shared with the list adapter and passed as the DeviceType extra; SERVERIP has a
	 * storage field in DoPair but gets only the default labels, no icon and no list rows.
	 */
	public static final int DEVICE_SETUP_TYPE_PRINTER = 1;
	public static final int DEVICE_SETUP_TYPE_SCANNER = 2;
	public static final int DEVICE_SETUP_TYPE_DISPLAY = 3;
	public static final int DEVICE_SETUP_TYPE_REGISTER = 4;
	public static final int DEVICE_SETUP_TYPE_WIFISSID = 5;
	public static final int DEVICE_SETUP_TYPE_SERVERIP = 6;

	/**
	 * Stays 0 when the extra is absent, which gives generic labels, no icon, an empty list and a
	 * DoPair that only updates the label.
	 */
	int DeviceType = 0;
	
	private TcnDeviceListViewAdapter	mTcnDeviceListViewAdapter;
	/**
	 * Static so the dialogs and the adapter can reach the current instance; assigned in onCreate.
	 */
	static	Activity	mActivity;

	/**
	 * Public static so the adapter's getView can compare each row with the current choice; it
	 * holds model-dash-address text.
	 */
	public static TextView TVPairedDevice;
	static TextView TVPairedTitolo;
	/**
	 * The table and the field names are static and assigned only by the preset call, so they
	 * persist across launches of the activity and are shared with the static status checks.
	 */
	static	TcnTable			mStatusTable;
	static ImageView IvFunctionIcon;
	ListView ListViewMain;
	Button UnpairButton;
	/**
	 * These hold field names in mStatusTable, not device values.
	 */
	static String   mFieldPairedPrinter = "";
	static String   mFieldPairedScanner = "";
	static String   mFieldPairedDisplay = "";
	static String   mFieldPairedRegister = "";
	static String   mFieldPairedWifiSsid = "";
	static String   mFieldPairedServerIp = "";
	
	/**
	 * Must run before the activity starts for types 1 to 5, because onCreate reads mStatusTable to
	 * show the stored choice for those types.
	 */
	public static void TcnDeviceSetupActivityPreset(
			TcnTable aStatusTable,
			String  aFieldPairedPrinter,
			String  aFieldPairedScanner,
			String  aFieldPairedDisplay,
			String  aFieldPairedRegister,
			String  aFieldPairedWifiSsid,
			String  aFieldPairedServerIp
			) {
		mStatusTable    = aStatusTable;
		mFieldPairedPrinter = aFieldPairedPrinter;
		mFieldPairedScanner = aFieldPairedScanner;
		mFieldPairedDisplay = aFieldPairedDisplay;
		mFieldPairedRegister =aFieldPairedRegister;
		mFieldPairedWifiSsid =aFieldPairedWifiSsid;
		mFieldPairedServerIp =aFieldPairedServerIp;
	}

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int ResId;

		ResId = getResources().getIdentifier("tcn_library_device_setup_activity","layout", getPackageName());
		setContentView(ResId);

		// Read before anything is set up, because every switch below and the adapter depend on it.
		DeviceType = getIntent().getIntExtra("DeviceType", 0);

		UnpairButton = (Button) findViewById(getResources().getIdentifier("device_setup_activity_Button_Delete", "id", getPackageName()));
		UnpairButton.setOnClickListener(ShowBthandleClick);	
		switch (DeviceType) {
			case (DEVICE_SETUP_TYPE_PRINTER): UnpairButton.setText("ELIMINA STAMPANTE"); break;
			case (DEVICE_SETUP_TYPE_DISPLAY): UnpairButton.setText("ELIMINA DISPLAY"); break;
			case (DEVICE_SETUP_TYPE_SCANNER): UnpairButton.setText("ELIMINA SCANNER"); break;
			case (DEVICE_SETUP_TYPE_REGISTER): UnpairButton.setText("ELIMINA REGISTER"); break;
			case (DEVICE_SETUP_TYPE_WIFISSID): UnpairButton.setText("ELIMINA RETE WIFI"); break;
			default: UnpairButton.setText("ELIMINA PERIFERICA");
		}

		ResId = getResources().getIdentifier("device_setup_activity_TextView_PairedDevice", "id", getPackageName());
		TVPairedDevice = (TextView)findViewById(ResId);
		switch (DeviceType) {
			// Shows the stored choice, for example ZQ110-<address> for a printer; the adapter
			// highlights the matching row by this exact text.
			case (DEVICE_SETUP_TYPE_PRINTER): TVPairedDevice.setText(mStatusTable.GetAsString(mFieldPairedPrinter)); break;
			case (DEVICE_SETUP_TYPE_DISPLAY): TVPairedDevice.setText(mStatusTable.GetAsString(mFieldPairedDisplay)); break;
			case (DEVICE_SETUP_TYPE_SCANNER): TVPairedDevice.setText(mStatusTable.GetAsString(mFieldPairedScanner)); break;
			case (DEVICE_SETUP_TYPE_REGISTER): TVPairedDevice.setText(mStatusTable.GetAsString(mFieldPairedRegister)); break;
			case (DEVICE_SETUP_TYPE_WIFISSID): TVPairedDevice.setText(mStatusTable.GetAsString(mFieldPairedWifiSsid)); break;
			default: TVPairedDevice.setText("");
		}
			
		
		ResId = getResources().getIdentifier("device_setup_activity_TextView_ListMain_Titolo", "id", getPackageName());
		TVPairedTitolo = (TextView) findViewById(ResId);
		switch (DeviceType) {
			case (DEVICE_SETUP_TYPE_PRINTER): TVPairedTitolo.setText("Stampanti Disponibili"); break;
			case (DEVICE_SETUP_TYPE_DISPLAY): TVPairedTitolo.setText("Display Disponibili"); break;
			case (DEVICE_SETUP_TYPE_SCANNER): TVPairedTitolo.setText("Scanner Disponibili"); break;
			case (DEVICE_SETUP_TYPE_REGISTER): TVPairedTitolo.setText("Registratori Disponibili"); break;
			case (DEVICE_SETUP_TYPE_WIFISSID): TVPairedTitolo.setText("Attuale WIFI SSID"); break;
			default: TVPairedTitolo.setText("Periferiche Disponibili");			
		}

		ResId = getResources().getIdentifier("device_setup_activity_ImageView_FunctionIcon", "id", getPackageName());
		IvFunctionIcon = (ImageView) findViewById(ResId);
		switch (DeviceType) {
			case (DEVICE_SETUP_TYPE_PRINTER):
				ResId = getResources().getIdentifier("library_icon_setup_printer", "drawable", getPackageName());
				IvFunctionIcon.setImageResource(ResId);
				break;
			case (DEVICE_SETUP_TYPE_SCANNER):
				ResId = getResources().getIdentifier("library_icon_setup_scanner", "drawable", getPackageName());
				IvFunctionIcon.setImageResource(ResId);
				break;
			case (DEVICE_SETUP_TYPE_DISPLAY):
				ResId = getResources().getIdentifier("library_icon_setup_display", "drawable", getPackageName());
				IvFunctionIcon.setImageResource(ResId);
				break;
			case (DEVICE_SETUP_TYPE_REGISTER):
				ResId = getResources().getIdentifier("library_icon_setup_register", "drawable", getPackageName());
				IvFunctionIcon.setImageResource(ResId);
				break;
			case (DEVICE_SETUP_TYPE_WIFISSID):
				ResId = getResources().getIdentifier("library_icon_setup_wifi", "drawable", getPackageName());
				IvFunctionIcon.setImageResource(ResId);
				break;
		}
		// Assigned before the adapter is created, because the adapter receives mActivity as its
		// context.
		mActivity = this;
		
		ListViewMain = (ListView)findViewById(getResources().getIdentifier("device_setup_activity_ListView_Main", "id", getPackageName()));		
		
		// The listener reads mTcnDeviceListViewAdapter, which is assigned a few lines below;
		// clicks can only arrive after onCreate returns, so it is set by then.
		ListViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				AskPair( mTcnDeviceListViewAdapter.getItemModel(position), mTcnDeviceListViewAdapter.getItemAddress(position), position);
			}
		});
		
		mTcnDeviceListViewAdapter = new TcnDeviceListViewAdapter(mActivity, DeviceType);
	    ListViewMain.setAdapter(mTcnDeviceListViewAdapter);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	    // Only shows a warning; the list was already built in onCreate from the bonded devices the
	    // adapter could read.
	    if (!TcnApplication.mApplication.TestBluetoothEnabled()) {
		    Toast.makeText(getApplicationContext(), "Abilita Bluetooth", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The label is updated first, then the same text goes to the table field for the current type.
	 * For Wi-Fi the cached mSSID is cleared so the next TestErrorWifi rereads the new value; with
	 * DeviceType 0 only the label changes.
	 */
	private void DoPair(String aModelAddress) {
		TVPairedDevice.setText(aModelAddress);
		switch (DeviceType) {
		case (DEVICE_SETUP_TYPE_PRINTER):  mStatusTable.SetChange(mFieldPairedPrinter, aModelAddress, true); break;
		case (DEVICE_SETUP_TYPE_DISPLAY):  mStatusTable.SetChange(mFieldPairedDisplay, aModelAddress, true); break;
		case (DEVICE_SETUP_TYPE_SCANNER):  mStatusTable.SetChange(mFieldPairedScanner, aModelAddress, true); break;
		case (DEVICE_SETUP_TYPE_REGISTER): mStatusTable.SetChange(mFieldPairedRegister, aModelAddress, true); break;
		case (DEVICE_SETUP_TYPE_WIFISSID): mStatusTable.SetChange(mFieldPairedWifiSsid, aModelAddress, true); mSSID = null; break;
		case (DEVICE_SETUP_TYPE_SERVERIP): mStatusTable.SetChange(mFieldPairedServerIp, aModelAddress, true); break;
		default:
		}
	}
	
	/**
	 * Entries whose name contains TCPIP or HTTP get their address from an IP popup; all others,
	 * such as Bluetooth devices or the speech entry, need only a yes/no confirmation, after which
	 * model-dash-address is stored and the screen closes.
	 */
	private void AskPair(final String aModel, final String aAddress, final int  aPosition) {
		
		if (mTcnDeviceListViewAdapter.getItemName(aPosition).contains("TCPIP")) {
			AskIpAddress(aModel, aAddress, aPosition);
			return;
		}
		if (mTcnDeviceListViewAdapter.getItemName(aPosition).contains("HTTP")) {
			AskIpAddress(aModel, aAddress, aPosition);
			return;
		}
		
		AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mActivity);

		mAlertDialog.setTitle("Conferma Installazione ...");
		mAlertDialog.setMessage("Sei sicuro di Installare il dispositivo?");
		mAlertDialog.setPositiveButton("SI",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DoPair(aModel + "-" + aAddress);
				TcnDeviceSetupActivity.this.finish();
			}
		});
		mAlertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		mAlertDialog.show();
	}
	
	/**
	 * The stored value joins the row's model with the popup's StrResultAddressPort text, not the
	 * row address, giving for example NEVAD-<entered address>; nothing is stored unless the popup
	 * calls OnDoIt.
	 */
	private void AskIpAddress(final String aModel, final String aAddress, final int  aPosition) {
		TcnShowPopUp mTcnShowPopUp = new TcnShowPopUp() {
			@Override
			protected void OnDoIt() {
				DoPair(aModel + "-" + StrResultAddressPort);
				TcnDeviceSetupActivity.this.finish();
			}
		};
		mTcnShowPopUp.TcnNetIpShowPopUp(mActivity, "INDIRIZZO IP", "");
	}
	
	/**
	 * Confirming stores an empty string in the label and the table field for the current type,
	 * then closes; NO only dismisses the dialog.
	 */
	private void AskUnpair() {
		
		AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mActivity);

		mAlertDialog.setTitle("Conferma Installazione ...");
		mAlertDialog.setMessage("Sei Sicuro di Eliminare il dispositivo?");
		mAlertDialog.setPositiveButton("SI",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DoPair("");
				TcnDeviceSetupActivity.this.finish();
			}
		});
		mAlertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		mAlertDialog.show();
	}
	
	/**
	 * The delete button always asks for confirmation before clearing the stored choice.
	 */
	private View.OnClickListener ShowBthandleClick = new View.OnClickListener() {
		@Override
		public void onClick(View aView) {
			Button  xButton = (Button) aView;
			AskUnpair();
		}
	};
	
	/**
	 * These static checks run without an activity instance; ErrorBt is true when Bluetooth was off
	 * at the last TestErrorBt call.
	 */
	public static boolean    ErrorBt;
	public static void TestErrorBt() {
		ErrorBt = ! TcnApplication.mApplication.TestBluetoothEnabled();
 	}

	/**
	 * Returns a text status rather than setting a flag, read fresh on each call.
	 */
	public static  String GetStatusBt() {
		if (TcnApplication.mApplication.TestBluetoothEnabled()) return "OK";
		return "Disabled";
	}
	
	public static boolean    ErrorEth;
	
	/**
	 * Cached SSID cut from the stored Wi-Fi value; null means it must be read again, which DoPair
	 * forces after a new Wi-Fi choice.
	 */
	public static String mSSID;
	public static boolean    ErrorWifi;
	public static void TestErrorWifi(boolean aIsOnline) {
 		// Does nothing until the preset has supplied the table. On first use the SSID is cut from
 		// the stored value: WFSID-Office gives Office, while any value shorter than 7 characters,
 		// such as an empty one, gives an empty SSID and avoids a substring past the end.
 		if (mStatusTable == null) return;
 		// the stored value is "WFSID-<ssid>": skip the 6-character model prefix
 		if (mSSID == null)
 			mSSID = (mStatusTable.GetAsString(mFieldPairedWifiSsid).length() < 7)?"":mStatusTable.GetAsString(mFieldPairedWifiSsid).substring(6);
 		
 		// ErrorWifi becomes true when the application reports the cached SSID's network as not
 		// online.
 		boolean xResult = TcnApplication.mApplication.TestDeviceIsOnline(mSSID);
 		ErrorWifi = !xResult;
	}

	/**
	 * Ethernet is never reported as failing; the flag is simply reset to false.
	 */
	public static void TestErrorEth() {
		ErrorEth = false;
	}
}
