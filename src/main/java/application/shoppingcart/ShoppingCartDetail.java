/*
 * Activity that shows one check-in record and charges it. onCreate reads the record number from
 * the intent and copies timestamp, barcode, plate, target and formatted times into
 * Shared.ShoppingCartObj, which the sale row and receipt read later. Choosing a row in the item
 * list switches TableSaleItem to the matching suffix from MultiTables, then loads price and name
 * from its first record. The execute button requires a chosen item, asks for confirmation, then
 * calls DoShoppingCart and closes.
 */
package application.shoppingcart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.adapters.ShoppingChartListViewAdapter;
import application.attachments.AttachmentsActivity;
import application.common.R;
import application.common.Shared;

import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnEuroConversion;

public class ShoppingCartDetail extends ActionBarActivity implements View.OnClickListener {
	RelativeLayout MainLayout;
    Button btnShoppingCartAttachment;
	Button btnShoppingCartExecute;
	private ListView ListViewMain;
	private ShoppingChartListViewAdapter adapter;
	
	TextView TvIngresso;
	TextView TvCarPlate;
	LinearLayout LvCarPlate;

	TextView TvCarTarget;
	LinearLayout LvCarTarget;

	TextView TvSaleItemName;
	LinearLayout LvSaleItemName;
	
	LinearLayout LvTopay;
	TextView TvTopay;
	
	/**
	 * Record number in TableDataCheckIn; it is 0 when the intent carries no extra.
	 */
	int CheckInIndex = 0;
	/**
	 * Result is 0 until the confirmation dialog is shown, then 1, and onStop passes it to
	 * setResult again.
	 */
	int Result;

	String SaleItemSuffix ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_shoppingcart_detail);

        // Called before DTTimestamp is read below for the exit time.
        TcnDateTimeConversion.TcnSetDateTime(0);
        
		MainLayout = (RelativeLayout) findViewById(R.id.ShoppingCartDetailMainLayout);

		btnShoppingCartExecute = (Button) findViewById(R.id.ShoppingCartDetailButtonExecute);
		btnShoppingCartExecute.setOnClickListener(this);

		TvIngresso = (TextView) findViewById(R.id.ShoppingCartDetailtextViewIngresso);

		TvCarPlate = (TextView) findViewById(R.id.ShoppingCartDetailtextViewCarPlate);
		LvCarPlate = (LinearLayout) findViewById(R.id.ShoppingCartDetailLayoutCarPlate);

		TvCarTarget = (TextView) findViewById(R.id.ShoppingCartDetailtextViewCarTarget);
		LvCarTarget = (LinearLayout) findViewById(R.id.ShoppingCartDetailLayoutCarTarget);

		TvSaleItemName = (TextView) findViewById(R.id.ShoppingCartDetailtextViewSaleItemName);
		LvSaleItemName = (LinearLayout) findViewById(R.id.ShoppingCartDetailLayoutSaleItemName);

		LvTopay = (LinearLayout) findViewById(R.id.ShoppingCartDetailLayoutToPay);
		TvTopay = (TextView) findViewById(R.id.ShoppingCartDetailtextViewToPay);

		// Ricezione dati trasmessi ...
		CheckInIndex = getIntent().getIntExtra("CheckInIndex", 0);
		
		// ****************************************************************************
		// CheckIn ...
		Shared.ShoppingCartObj.CheckInTimestamp = Shared.TableDataCheckIn.GetAsString(CheckInIndex, "Timestamp", "");  
        
		// The barcode is also used by AttachmentsActivity.Preset here and by DoAddSaleRecord when
		// the charge is made.
		Shared.ShoppingCartObj.CheckInBarcode = Shared.TableDataCheckIn.GetAsString(CheckInIndex, "Barcode", "");


		// ****************************************************************************
		// INFO Data e Ora = Ingresso - Uscita - Parking time ...
		Shared.ShoppingCartObj.OutDateTime = TcnDateTimeConversion.TcnTimestampToItaDateTime(TcnDateTimeConversion.DTTimestamp);
		Shared.ShoppingCartObj.InDateTime = TcnDateTimeConversion.TcnTimestampToItaDateTime(Shared.ShoppingCartObj.CheckInTimestamp);
		// The stay time is computed from the check-in timestamp and stored only for the receipt.
		Shared.ShoppingCartObj.ParkingTime = TcnDateTimeConversion.TcnTimestampToNowHourMin(Shared.ShoppingCartObj.CheckInTimestamp);

		TvIngresso.setText(Shared.ShoppingCartObj.InDateTime);

		// Shows the plate and target rows, hiding each one whose value is empty.
		RefreshDetails(true);
		
		
		btnShoppingCartAttachment = (Button) findViewById(R.id.shoppingcart_Button_Attachment);
		btnShoppingCartAttachment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Shared.mActivity.getApplicationContext(), AttachmentsActivity.class);
	            i.putExtra("TempFolder", false);
	            // Launched from Shared.mActivity with request code 701, so the result goes to that
	            // activity, not to this one.
	            Shared.mActivity.startActivityForResult(i, 701);
			}
		});
		
		// ------------------------------------------------------------------------------
		// Multiprezzo Servizi di Parcheggio ...
		// ------------------------------------------------------------------------------


		ListViewMain = (ListView) findViewById(R.id.ShoppingCartDetailListView);
		
		ListViewMain.setOnItemClickListener( new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> arg0, View arg1, int index,
	                long id) {
	        	@SuppressWarnings("unused")
				Intent i = new Intent(Shared.mActivity.getApplicationContext(), ShoppingCartDetail.class);
	        	// The clicked position is used directly as an index into MultiTables.
	        	SaleItemSuffix = Shared.ShoppingCartObj.MultiTables.get(index).toString();
	        	// The suffix must be set before SetToPay and SetSaleItemName, because both read
	        	// record 0 of whichever table the suffix selects.
	        	Shared.ShoppingCartObj.TableSaleItem.SetFileSuffix(SaleItemSuffix);
				SetToPay();
	        	SetSaleItemName();
	        }        
	    }); 
		
		// ------------------------------------------------------------------------------
		
		adapter = new ShoppingChartListViewAdapter(Shared.mActivity);
		ListViewMain.setAdapter(adapter);
		// ------------------------------------------------------------------------------
		if (Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutattachments")){
			btnShoppingCartAttachment.setVisibility(View.VISIBLE);
		}else{
			btnShoppingCartAttachment.setVisibility(View.GONE);
		}
		AttachmentsActivity.Preset(btnShoppingCartAttachment, Shared.ShoppingCartObj.CheckInBarcode, false);
		
    }

	private void RefreshDetails(boolean Refresh){
		SetCarPlate();
        SetCarTarget();
	}
	
	@Override
	public void onStop() {
		setResult(Result);
	    super.onStop();
	}
	
	
	@Override
	public void onClick(View v) {
		if (v == btnShoppingCartExecute) {
			
			// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			// Verifiche multiprezzo ...
			// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
			if (TvSaleItemName.getText().equals("Seleziona Articolo ...")){
				Toast.makeText(Shared.mActivity, "Seleziona Articolo ...", Toast.LENGTH_SHORT).show();
				
			} else {
			
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("ParCare - ShoppingCart")
				.setMessage("Vuoi veramente eseguire Addebito?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// DoShoppingCart reads the fields this activity filled; both buttons close
						// the screen, but only Yes records and prints.
						Shared.ShoppingCartObj.DoShoppingCart();
						finish();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
				// Set as soon as the dialog is shown, before either button is pressed.
				Result = 1;
				setResult(Result);
			}
		}
	}

	// ******************************************
	// Multiprezzi Servizi di Parcheggio ...
	// ******************************************

	private void SetToPay(){
		// Reads Price from record 0 of the selected item table, defaulting to 0; a negative price
		// becomes 0. For example, 250 is shown as the euro sign followed by the
		// TcnLongIntToEuroCent form of 250.
		Shared.ShoppingCartObj.IntTopayAmount = Shared.ShoppingCartObj.TableSaleItem.GetAsInteger(0, "Price", 0);
		
		if(Shared.ShoppingCartObj.IntTopayAmount<0){
			Shared.ShoppingCartObj.IntTopayAmount=0;
		}
		TvTopay.setText("\u20AC" + ' ' + TcnEuroConversion.TcnLongIntToEuroCent(Shared.ShoppingCartObj.IntTopayAmount));

		TvTopay.setVisibility(View.VISIBLE);
		LvTopay.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Stores the plate for the receipt and hides the plate row when the record has none.
	 */
	private void SetCarPlate(){

		Shared.ShoppingCartObj.CheckInCarPlate = Shared.TableDataCheckIn.GetAsString(CheckInIndex, "CarPlate", "");
		
		if ( ! Shared.ShoppingCartObj.CheckInCarPlate.equals("")){
			TvCarPlate.setText(Shared.ShoppingCartObj.CheckInCarPlate);
			TvCarPlate.setVisibility(View.VISIBLE);
			LvCarPlate.setVisibility(View.VISIBLE);
		}else{
			TvCarPlate.setText("");
			TvCarPlate.setVisibility(View.GONE);
			LvCarPlate.setVisibility(View.GONE);
		}
	}

	/**
	 * Same pattern as SetCarPlate, for the CarTarget column.
	 */
	private void SetCarTarget(){

		Shared.ShoppingCartObj.CheckInCarTarget = Shared.TableDataCheckIn.GetAsString(CheckInIndex, "CarTarget", "");

		if ( ! Shared.ShoppingCartObj.CheckInCarTarget.equals("")){
			TvCarTarget.setText(Shared.ShoppingCartObj.CheckInCarTarget);
			TvCarTarget.setVisibility(View.VISIBLE);
			LvCarTarget.setVisibility(View.VISIBLE);
		}else{
			TvCarTarget.setText("");
			TvCarTarget.setVisibility(View.GONE);
			LvCarTarget.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stores the chosen item's name for the sale and receipt and hides its row when the name is
	 * empty.
	 */
	private void SetSaleItemName(){
		Shared.ShoppingCartObj.SaleItemName = Shared.ShoppingCartObj.TableSaleItem.GetAsString(0, "Name", "");

		if ( ! Shared.ShoppingCartObj.SaleItemName.equals("")){
			TvSaleItemName.setText(Shared.ShoppingCartObj.SaleItemName);
			TvSaleItemName.setVisibility(View.VISIBLE);
			LvSaleItemName.setVisibility(View.VISIBLE);
		}else{
			TvSaleItemName.setText("");
			TvSaleItemName.setVisibility(View.GONE);
			LvSaleItemName.setVisibility(View.GONE);
		}

	}
}
