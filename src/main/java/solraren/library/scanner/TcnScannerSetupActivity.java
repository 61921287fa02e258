/*
 * Lets the user pick or remove the paired scanner. onCreate loads the list from
 * PeripheralsListViewAdapter in scanner mode and shows the stored "PairedScanner" value. Choosing
 * a row asks to install "model-address", and the button asks to remove the current pairing. A
 * confirmed choice runs DoPair, which sets the label, stores the value in
 * Shared.TableDataDeviceStatus, calls Shared.PresetScanners and closes the activity. If Bluetooth
 * is disabled, onStart shows a toast but does not stop the user.
 */
package solraren.library.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import application.adapters.PeripheralsListViewAdapter;
import application.parcare.Shared;

import eu.solraren.parcare.R;

public class TcnScannerSetupActivity extends Activity {

	/**
	 * Static field; each new instance replaces it with its own label, so it refers to the latest
	 * one.
	 */
	public static TextView TVPairedScanner;
	
	ListView ListViewMain;

    private PeripheralsListViewAdapter Adapter;
	
    /**
     * Whatever view is clicked, this opens AskUnpair. The Button cast throws if the view is not a
     * Button, and the cast value is unused.
     */
    private View.OnClickListener ShowBthandleClick = 
    	new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				Button KeyCode = (Button)arg0;
				AskUnpair();			
			}
		};
		
	/**
	 * Stored in onCreate; the dialog builders need it as their context.
	 */
	static Activity mActivity;	    		               
	    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.tcn_library_scanner_setup_activity);

        findViewById(R.id.setup_scanner_scan_Bt_button).setOnClickListener(ShowBthandleClick);
		TVPairedScanner = (TextView)findViewById(R.id.setup_scanner_PairedScanner);	    		               
        TVPairedScanner.setText(Shared.TableDataDeviceStatus.GetAsString("PairedScanner"));
	    
	    // Must be set before the list lookup on the next lines and before any dialog, both of
	    // which use it.
	    mActivity = this;
        
        ListViewMain = (ListView)mActivity.findViewById(R.id.scannersetup_ListView_Main);
        ListViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The listener reads Adapter, which is only created below. Taps cannot occur until
				// onCreate has finished, so it is assigned by then. Model M and address A become
				// "M-A".
				AskPair(Adapter.getItemModel(position) + "-" + Adapter.getItemAddress(position));
			}		
        });
        
        // 2 selects the scanner list
        Adapter = new PeripheralsListViewAdapter(mActivity,2);
        ListViewMain.setAdapter(Adapter);                    
    	
    }
     
    
	@Override
	protected void onStart() {	
		super.onStart();
	
		// The toast is the only reaction; the activity still lets a scanner be chosen without
		// Bluetooth.
		if (Shared.mTcnApplication.IsBluetoothEnabled() == false) {
			
        	Toast toast = Toast.makeText(getApplicationContext(), "Abilita "+"Bluetooth", Toast.LENGTH_SHORT);
			toast.show();
        	
		}

	}

	
    private void DoPair(String aPaired) {
    	
    	// Label, stored value and preset are updated in one place so they cannot drift apart.
    	TVPairedScanner.setText(aPaired);
    	
    	Shared.TableDataDeviceStatus
    		.SetAsString("PairedScanner",
    			aPaired,
    			true,
    			true
    			);
    	
    	// Called after the store, so the scanner preset runs with the new value.
    	Shared.PresetScanners();
    	
    }
  	
    
   	/**
   	 * aPaired must be final for the anonymous listener to capture it.
   	 */
   	private void AskPair(final String aPaired) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(TcnScannerSetupActivity.mActivity);

		alertDialog.setTitle("Conferma Installazione ...");

		alertDialog.setMessage("Sei sicuro di Installare lo Scanner?");

		alertDialog.setIcon(R.drawable.ic_menu_camera);

		alertDialog.setPositiveButton("SI",

				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
						DoPair(aPaired);
						
						// Closing happens only on SI; NO cancels the dialog and leaves the list on
						// screen.
						finish();						
												
					}

				});

		alertDialog.setNegativeButton("NO",

				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						dialog.cancel();

					}
				});

		alertDialog.show();

	}

	
	private void AskUnpair() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(TcnScannerSetupActivity.mActivity);

		// Same title as the install dialog; the message tells the two apart.
		alertDialog.setTitle("Conferma Installazione ...");

		alertDialog.setMessage("Sei Sicuro di Eliminare lo Scanner?");

		alertDialog.setIcon(R.drawable.ic_menu_camera);

		alertDialog.setPositiveButton("SI",

				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
						// An empty string is stored and shown. TcnScannerDriver.Preset returns
						// early on an empty id, so no scanner model is built from it.
						DoPair("");
						
						finish();						
						
					}

				});

		alertDialog.setNegativeButton("NO",

				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						dialog.cancel();

					}
				});

		alertDialog.show();

	}
    
    
}
