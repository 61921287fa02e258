/*
 * Builds the rows for the device-setup list from the phone's paired Bluetooth devices, keeping
 * only names that match a known pattern for the requested device type and tagging each with a
 * model code. Each row is a three-string list of name, address and model; the constructor fills it
 * once, and getCount, the getItem accessors and getView read it by position. Fixed non-Bluetooth
 * entries (network, speech, current Wi-Fi SSID) are appended after the scan. getView highlights
 * the row whose model and address match the text in TcnDeviceSetupActivity.TVPairedDevice, so that
 * static view must be set before the list draws.
 */
package solraren.library.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

import solraren.library.android.generic.TcnApplication;

public class TcnDeviceListViewAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Device-type constant from TcnDeviceSetupActivity; it selects which name patterns and fixed
	 * rows the constructor uses, and whether getView colours rows (printer and scanner only).
	 */
	int mType;
	
	BluetoothAdapter	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	Set<BluetoothDevice> pairedDevices;
	/**
	 * Rows in display order; each inner list holds the name at index 0, the address at 1 and the
	 * model code at 2, the layout every accessor and getView rely on.
	 */
	ArrayList<ArrayList<String>> DevicesList = new ArrayList<ArrayList<String>>();

	public TcnDeviceListViewAdapter(Context context, int aType) {

		this.context = context;
		mType = aType;
		
		// Only devices already bonded with the phone are listed; nothing here starts discovery, so
		// a device must be paired in the system settings first.
		pairedDevices = mBluetoothAdapter.getBondedDevices();
		for(BluetoothDevice bt : pairedDevices) {
			// Skipped because every pattern test below calls methods on the name.
			if (bt.getName() == null) continue;
			// DEVICE_SETUP_TYPE_PRINTER
			if (mType == TcnDeviceSetupActivity.DEVICE_SETUP_TYPE_PRINTER) {
				// XXZN and XXZT are matched case-sensitively, while the later patterns compare the
				// upper-cased name, so both "mypria" and "MyPriA" yield MYPRI.
				if (bt.getName().contains("XXZN")) {
					ArrayList<String> rowDetails = new ArrayList<String>();
					rowDetails.add(bt.getName());
					rowDetails.add(bt.getAddress());
					rowDetails.add("ZQ110");
					DevicesList.add(rowDetails);
				}
				if (bt.getName().contains("XXZT")) {
					ArrayList<String> rowDetails = new ArrayList<String>();
					rowDetails.add(bt.getName());
					rowDetails.add(bt.getAddress());
					rowDetails.add("ZQ210");
					DevicesList.add(rowDetails);
				}
				else if (bt.getName().toUpperCase().contains("MYPRIA")) {
					ArrayList<String> rowDetails = new ArrayList<String>();
					rowDetails.add(bt.getName());
					rowDetails.add(bt.getAddress());
					rowDetails.add("MYPRI");
					DevicesList.add(rowDetails);
				}
				else if (bt.getName().toUpperCase().contains("SUP58") || bt.getName().toUpperCase().contains("SUNPHOR")) {	
					ArrayList<String> rowDetails = new ArrayList<String>();
					rowDetails.add(bt.getName());
					rowDetails.add(bt.getAddress());
					rowDetails.add("BT58M");
					DevicesList.add(rowDetails);
				}
				else if (bt.getName().toUpperCase().contains("Q3X")) {
					ArrayList<String> rowDetails = new ArrayList<String>();
					rowDetails.add(bt.getName());
					rowDetails.add(bt.getAddress());
					rowDetails.add("CPQ3X");
					DevicesList.add(rowDetails);
				}
				else if (bt.getName().toUpperCase().contains("BLUETOOTH PRINTER")) {
					ArrayList<String> rowDetails = new ArrayList<String>();
					rowDetails.add(bt.getName());
					rowDetails.add(bt.getAddress());
					rowDetails.add("ESCPO");
					DevicesList.add(rowDetails);
				}
				else if (bt.getName().toUpperCase().contains("PRINTER001")) {
					ArrayList<String> rowDetails = new ArrayList<String>();
					rowDetails.add(bt.getName());
					rowDetails.add(bt.getAddress());
					rowDetails.add("ESCPO");
					DevicesList.add(rowDetails);
				}
			}
			
			// DEVICE_SETUP_TYPE_SCANNER
			if (mType == TcnDeviceSetupActivity.DEVICE_SETUP_TYPE_SCANNER) {
				// The scanner tests form one else-if chain, so each name yields at most one row
				// and earlier tests win: "HID Barcode Scanner M5" becomes SBM5A because the
				// case-sensitive M5 test comes first. The three BARCODE SCANNER forms must equal
				// the whole upper-cased name, so "HID BARCODE SCANNER" falls through to SBHID.
				if (bt.getName().contains("M5")) {
					ArrayList<String> rowDetails = new ArrayList<String>();
					rowDetails.add(bt.getName());
					rowDetails.add(bt.getAddress());
					rowDetails.add("SBM5A");
					DevicesList.add(rowDetails);
				}
				else if (bt.getName().toUpperCase().contains("BCST-70")) {
					ArrayList<String> rowDetails = new ArrayList<String>();					
					rowDetails.add(bt.getName());
					rowDetails.add(bt.getAddress());
					rowDetails.add("SBRCO");
					DevicesList.add(rowDetails);
				}
				else if (bt.getName().toUpperCase().equals("BARCODE SCANNER")) {
					ArrayList<String> rowDetails = new ArrayList<String>();
					rowDetails.add(bt.getName());
					rowDetails.add(bt.getAddress());
					rowDetails.add("SBRCO");
					DevicesList.add(rowDetails);
				}
				else if (bt.getName().toUpperCase().equals("BARCODE SCANNER SPP")) {
					ArrayList<String> rowDetails = new ArrayList<String>();
					rowDetails.add(bt.getName());
					rowDetails.add(bt.getAddress());
					rowDetails.add("SBRCO");
					DevicesList.add(rowDetails);
				}
				else if (bt.getName().toUpperCase().equals("BARCODE SCANNERSPP")) {
					ArrayList<String> rowDetails = new ArrayList<String>();
					rowDetails.add(bt.getName());
					rowDetails.add(bt.getAddress());
					rowDetails.add("SBRCO");
					DevicesList.add(rowDetails);
				}
				else if (bt.getName().toUpperCase().contains("HID BARCODE SCANNER")) {
					ArrayList<String> rowDetails = new ArrayList<String>();
					rowDetails.add(bt.getName());
					rowDetails.add(bt.getAddress());
					rowDetails.add("SBHID");
					DevicesList.add(rowDetails);
				}
				else if (bt.getName().toUpperCase().equals("WIRELESS SCANNER")) {
					ArrayList<String> rowDetails = new ArrayList<String>();
					rowDetails.add(bt.getName());
					rowDetails.add(bt.getAddress());
					rowDetails.add("SBRLF");
					DevicesList.add(rowDetails);
				}
			}
			// DEVICE_SETUP_TYPE_DISPLAY
			if (mType == TcnDeviceSetupActivity.DEVICE_SETUP_TYPE_DISPLAY) {
				// Display and register entries need the exact upper-cased name, so "icd-2002"
				// matches but "ICD-2002 X" does not.
				if (bt.getName().toUpperCase().equals("ICD-2002")) {
					ArrayList<String> rowDetails = new ArrayList<String>();
					rowDetails.add(bt.getName());
					rowDetails.add(bt.getAddress());
					rowDetails.add("ICD20");
					DevicesList.add(rowDetails);
				}

			}
			// DEVICE_SETUP_TYPE_REGISTER
			if (mType == TcnDeviceSetupActivity.DEVICE_SETUP_TYPE_REGISTER) {
				if (bt.getName().toUpperCase().equals("NEVADA")) {
					ArrayList<String> rowDetails = new ArrayList<String>();
					rowDetails.add(bt.getName());
					rowDetails.add(bt.getAddress());
					rowDetails.add("NEVAD");
					DevicesList.add(rowDetails);
				}
			}
		}

		// DEVICE_SETUP_TYPE_REGISTER
		if (mType == TcnDeviceSetupActivity.DEVICE_SETUP_TYPE_REGISTER) {
			// Added after the scan, so these fixed entries follow any paired devices. The address
			// is left empty because the setup activity sends names containing TCPIP or HTTP to an
			// IP prompt and uses the address typed there.
			ArrayList<String> rowDetails = new ArrayList<String>();
			rowDetails.add("TCPIP");
			rowDetails.add("");
			rowDetails.add("NEVAD");
			DevicesList.add(rowDetails);	
			rowDetails = new ArrayList<String>();
			rowDetails.add("HTTP");
			rowDetails.add("");
			rowDetails.add("SYNCR");
			DevicesList.add(rowDetails);	
		}		
		// DEVICE_SETUP_TYPE_DISPLAY
		if (mType == TcnDeviceSetupActivity.DEVICE_SETUP_TYPE_DISPLAY) {
			// The TCPIP entry also goes through the IP prompt; the speech entry has no network
			// address, so "DEV" fills the address slot and confirming it stores TTS-DEV.
			ArrayList<String> rowDetails = new ArrayList<String>();
			rowDetails.add("TCPIP");
			rowDetails.add("");
			rowDetails.add("ICD20");
			DevicesList.add(rowDetails);	
			rowDetails = new ArrayList<String>();
			rowDetails.add("TEXT TO SPEECH");
			rowDetails.add("DEV");
			rowDetails.add("TTS");
			DevicesList.add(rowDetails);	
		}
		// DEVICE_SETUP_TYPE_WIFISSID
		if (mType == TcnDeviceSetupActivity.DEVICE_SETUP_TYPE_WIFISSID) {
			// Name and address are both the SSID the application reports when the adapter is
			// built; choosing it stores WFSID-<ssid>.
			ArrayList<String> rowDetails = new ArrayList<String>();
			rowDetails.add(TcnApplication.mApplication.GetCurrentSsid());
			rowDetails.add(TcnApplication.mApplication.GetCurrentSsid());
			rowDetails.add("WFSID");
			DevicesList.add(rowDetails);	
		}
	}

	/**
	 * No method here changes the list after the constructor, so the count stays fixed for the
	 * adapter's lifetime.
	 */
	public int getCount() {
		return DevicesList.size();
	}

	/**
	 * These accessors index the row lists directly and throw IndexOutOfBoundsException for
	 * positions outside 0 to getCount()-1.
	 */
	public String getItemName(int position) {
		return DevicesList.get(position).get(0);
	}
	public String getItemAddress(int position) {
		return DevicesList.get(position).get(1);
	}

	public String getItemModel (int position) {
		return DevicesList.get(position).get(2);
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		TextView TVName;
		TextView TVAddress;
		TextView TVModel;		
		LinearLayout LLMain;

		int ResId;
		
		// The layout and view ids are looked up by name at runtime, so the host app must ship
		// resources with exactly these names; an unknown name yields id 0.
		ResId = context.getResources().getIdentifier("tcn_library_device_setup_multirow", "layout", context.getPackageName());
		// A recycled row is reused as is, which is why every text field below is set again on each
		// call.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(ResId, parent, false);
		}

		ResId = context.getResources().getIdentifier("tcn_library_device_setup_multirow_TextView_Name", "id", context.getPackageName());
		TVName = (TextView) convertView.findViewById(ResId);
		TVName.setText(DevicesList.get(position).get(0));

		ResId = context.getResources().getIdentifier("tcn_library_device_setup_multirow_TextView_Address", "id", context.getPackageName());
		TVAddress = (TextView) convertView.findViewById(ResId);
		TVAddress.setText(DevicesList.get(position).get(1));
		
		ResId = context.getResources().getIdentifier("tcn_library_device_setup_multirow_TextView_Model", "id", context.getPackageName());
		TVModel = (TextView) convertView.findViewById(ResId);
		TVModel.setText(DevicesList.get(position).get(2));
		
		ResId = context.getResources().getIdentifier("tcn_library_device_setup_multirow_Layout_Main", "id", context.getPackageName());
		LLMain = (LinearLayout) convertView.findViewById(ResId);
		
		// DEVICE_SETUP_TYPE_PRINTER
		if (mType == TcnDeviceSetupActivity.DEVICE_SETUP_TYPE_PRINTER) {
			// The paired text has the model-dash-address form that DoPair stores, so a ZQ110 row
			// is highlighted when the label reads ZQ110-<its address>. Both branches set a colour,
			// so a recycled row drops an earlier highlight.
			if (TcnDeviceSetupActivity.TVPairedDevice.getText().toString().equals(DevicesList.get(position).get(2) + "-" + DevicesList.get(position).get(1))) {
				LLMain.setBackgroundColor(0xFF9ACA3C);
			}
			else {
				LLMain.setBackgroundColor(0x0000FF00);
			}
		}
		// DEVICE_SETUP_TYPE_SCANNER
		if (mType == TcnDeviceSetupActivity.DEVICE_SETUP_TYPE_SCANNER) {
			// Same test for scanners; the other types never touch the background.
			if (TcnDeviceSetupActivity.TVPairedDevice.getText().toString().equals(DevicesList.get(position).get(2) + "-" + DevicesList.get(position).get(1))) {
				LLMain.setBackgroundColor(0xFF9ACA3C);
			}
			else {
				LLMain.setBackgroundColor(0x0000FF00);
			}
		}	
		return convertView;
	}
}
