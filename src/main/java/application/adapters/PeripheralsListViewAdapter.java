/*
 * Lists the Bluetooth devices already bonded to the phone that match a type: 1 keeps devices whose
 * names match the printer patterns, and 2 keeps those matching the scanner patterns. Each match is
 * stored as a three-string row of name, address and model code, and getView shows those rows. A
 * row is highlighted when its "model-address" text equals the text of the paired view in the
 * matching setup activity. The list is built once in the constructor and never refreshed.
 */
package application.adapters;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import application.parcare.Shared;

import eu.solraren.parcare.R;

import java.util.ArrayList;
import java.util.Set;

import solraren.library.printer.TcnPrinterSetupActivity;
import solraren.library.scanner.TcnScannerSetupActivity;

public class PeripheralsListViewAdapter extends BaseAdapter {
    /**
     * Taken when the adapter is created; the constructor reads the bonded devices from it straight
     * away.
     */
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Each inner list always holds exactly three entries in the order name, address, model code;
     * getItemName, getItemAddress, getItemModel and getView all read them by index 0, 1 and 2.
     */
    ArrayList<ArrayList <String>> DevicesList = new ArrayList<ArrayList <String>>();
    private Context context;
    int mType;
    Set<BluetoothDevice> pairedDevices;

    /**
     * Any aType other than 1 or 2 matches no case, so the list stays empty and getCount returns 0.
     * Devices paired after construction appear only in a newly created adapter.
     */
    public PeripheralsListViewAdapter(Context context, int aType) {
        this.context = context;
        mType = aType;

        pairedDevices = mBluetoothAdapter.getBondedDevices();
        for(BluetoothDevice bt : pairedDevices) {
            // Every branch below calls methods on the name, so unnamed devices are skipped rather
            // than matched.
            if(bt.getName() == null) continue;
            switch(aType) {
                case 1: // Printer
                    // Branches are tried in order and only the first match is added. This first
                    // test is case-sensitive, while the later ones compare the upper-cased name,
                    // so the pattern in lower case is not matched here.
                    if(bt.getName().contains("XXZN")) {
                        ArrayList<String> NewDevice = new ArrayList<String>();
                        NewDevice.add(bt.getName());    // Name
                        NewDevice.add(bt.getAddress()); // Address
                        NewDevice.add("ZQ110");         // Model
                        DevicesList.add(NewDevice);
                    }
                    else if(bt.getName().toUpperCase().contains("MYPRIA")) {
                        ArrayList<String> NewDevice = new ArrayList<String>();
                        NewDevice.add(bt.getName());    // Name
                        NewDevice.add(bt.getAddress()); // Address
                        NewDevice.add("MYPRI");         // Model
                        DevicesList.add(NewDevice);
                    }
                    else if(bt.getName().toUpperCase().contains("SUP58") || bt.getName().toUpperCase().contains("SUNPHOR")) {
                        ArrayList<String> NewDevice = new ArrayList<String>();
                        NewDevice.add(bt.getName());    // Name
                        NewDevice.add(bt.getAddress()); // Address
                        NewDevice.add("BT58M");         // Model
                        DevicesList.add(NewDevice);
                    }
                    else if(bt.getName().toUpperCase().contains("Q3X")) {
                        ArrayList<String> NewDevice = new ArrayList<String>();
                        NewDevice.add(bt.getName());    // Name
                        NewDevice.add(bt.getAddress()); // Address
                        NewDevice.add("CPQ3X");         // Model
                        DevicesList.add(NewDevice);
                    }
                    break;
                case 2: // Scanner
                    // Case-sensitive and checked first, so a device named "HID Barcode Scanner M5"
                    // gets model SBM5A rather than SBHID.
                    if(bt.getName().contains("M5")) {
                        ArrayList<String> NewDevice = new ArrayList<String>();
                        NewDevice.add(bt.getName());    // Name
                        NewDevice.add(bt.getAddress()); // Address
                        NewDevice.add("SBM5A");         // Model
                        DevicesList.add(NewDevice);
                    }
                    else if(bt.getName().toUpperCase().equals("BARCODE SCANNER")) {
                        ArrayList<String> NewDevice = new ArrayList<String>();
                        NewDevice.add(bt.getName());    // Name
                        NewDevice.add(bt.getAddress()); // Address
                        NewDevice.add("SBRCO");         // Model
                        DevicesList.add(NewDevice);
                    }
                    else if(bt.getName().toUpperCase().equals("BARCODE SCANNER SPP")) {
                        ArrayList<String> NewDevice = new ArrayList<String>();
                        NewDevice.add(bt.getName());    // Name
                        NewDevice.add(bt.getAddress()); // Address
                        NewDevice.add("SBRCO");         // Model
                        DevicesList.add(NewDevice);
                    }
                    else if(bt.getName().toUpperCase().contains("HID BARCODE SCANNER")) {
                        ArrayList<String> NewDevice = new ArrayList<String>();
                        NewDevice.add(bt.getName());    // Name
                        NewDevice.add(bt.getAddress()); // Address
                        NewDevice.add("SBHID");         // Model
                        DevicesList.add(NewDevice);
                    }
                    break;
            }
        }
    }

    @Override
    public int getCount() {
        return DevicesList.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are not exposed as objects; callers read fields through getItemName, getItemAddress
        // and getItemModel instead.
        return null;
    }

    /**
     * A position outside 0..getCount()-1 throws IndexOutOfBoundsException from the outer list.
     */
    public String getItemName(int position) { return DevicesList.get(position).get(0); }
    public String getItemAddress(int position) { return DevicesList.get(position).get(1); }
    public String getItemModel(int position) { return DevicesList.get(position).get(2); }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated only when there is no recycled view; a recycled view keeps whatever
        // background it had before.
        if (convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            convertView = mInflater.inflate(R.layout.peripherals_multirow, parent, false);
        }
        // Name
        TextView textViewItemName = (TextView) convertView.findViewById(R.id.PeripheralsMultiName);
        textViewItemName.setText(DevicesList.get(position).get(0));
        // Address
        TextView textViewItemAddress = (TextView) convertView.findViewById(R.id.PeripheralsMultiAddress);
        textViewItemAddress.setText(DevicesList.get(position).get(1));
        // Model
        TextView textViewItemModel = (TextView) convertView.findViewById(R.id.PeripheralsMultiModel);
        textViewItemModel.setText(DevicesList.get(position).get(2));
        // layout
        LinearLayout mRow = (LinearLayout) convertView.findViewById(R.id. PeripheralsMultiRow);
        // Both branches set the background explicitly so that a recycled row cannot keep an
        // earlier highlight. For any other mType, the background is left as the recycled view had
        // it.
        switch(mType){
            case 1: // Printer
                // The paired text is compared with the model code, a hyphen, and then the address.
                // A row with model CPQ3X is highlighted only if the paired text reads "CPQ3X-"
                // followed by that row's address.
                if(TcnPrinterSetupActivity.TVPairedPrinter.getText().toString().equals(DevicesList.get(position).get(2) + "-" + DevicesList.get(position).get(1))){
                    mRow.setBackgroundColor(ContextCompat.getColor(Shared.mActivity, R.color.colorPrimaryMiddle));
                }
                else{
                    mRow.setBackgroundColor(ContextCompat.getColor(Shared.mActivity, R.color.colorWhite));
                }
                break;
            case 2: // Scanner
                if(TcnScannerSetupActivity.TVPairedScanner.getText().toString().equals(DevicesList.get(position).get(2) + "-" + DevicesList.get(position).get(1))){
                    mRow.setBackgroundColor(ContextCompat.getColor(Shared.mActivity, R.color.colorPrimaryMiddle));
                }
                else{
                    mRow.setBackgroundColor(ContextCompat.getColor(Shared.mActivity, R.color.colorWhite));
                }
                break;
        }
        return convertView;
    }
}
