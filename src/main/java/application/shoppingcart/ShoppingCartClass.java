/*
 * Runs the check-out list screen: the constructor binds views and wires listeners, Show and Hide
 * toggle the screen, and Execute sorts Shared.TableDataCheckIn by SortKey and binds the list
 * adapter. A check-in can be picked from the list, by a typed barcode or by a hidden code from a
 * popup. Each of these opens ShoppingCartDetail with the record number, using request code 900.
 * The detail screen fills this object's fields through Shared.ShoppingCartObj. Its confirm step
 * calls DoShoppingCart, which writes a sale row to Shared.TableDataSale and then queues a receipt
 * built from the same fields.
 */
package application.shoppingcart;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.adapters.CheckInListViewAdapter;
import application.common.R;
import application.common.Shared;
import application.printers.ParcareDocument;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;

import solraren.library.android.showPopUp.TcnShowPopUp;
import solraren.library.memdatabase.TcnMemDatabase;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnEuroConversion;

public class ShoppingCartClass {

	String Ordinamento;
	/**
	 * True after Show; false after Hide or whenever a detail screen is launched over the list.
	 */
	public boolean Visible;

	/**
	 * Column name passed to TableDataCheckIn.SortIndex, changed only by the sort radio group.
	 */
	String SortKey = "Timestamp";

	/**
	 * Check-in values for the selected record, filled by ShoppingCartDetail and read later by
	 * DoAddSaleRecord and DoPrintDocument.
	 */
	String CheckInTimestamp = "";
	String CheckInBarcode = "";
	String CheckInCarPlate = "";
	String CheckInCarTarget = "";

	String SaleItemName = "";

	/**
	 * Amounts are integers formatted for display by TcnLongIntToEuroCent; ShoppingCartDetail sets
	 * IntTopayAmount from the chosen item's Price, clamped to zero or more.
	 */
	int IntFareAmount = 0;
	int IntPrepayAmount = 0;
	int IntTopayAmount = 0;
	int IntDiscountAmount = 100;

	/**
	 * Formatted entry, exit and stay strings set by ShoppingCartDetail and printed on the receipt.
	 */
	String InDateTime;
	String OutDateTime;
	String ParkingTime;

	RelativeLayout LayoutMain;
	LinearLayout LayoutFiltro;
	EditText FiltroScanner;

	ListView ListViewMain;
	CheckInListViewAdapter adapter;

	ImageButton IbScanner;
	ImageButton IbHiddenCode;

	/**
	 * File suffixes for sale-item tables; the detail list uses the clicked position as an index
	 * into this list and applies that entry to TableSaleItem.
	 */
	public ArrayList<String> MultiTables;


	// TABELLE ************************************************
	public TcnMemDatabase.TcnMemTable TableSaleItem = new TcnMemDatabase.TcnMemTable(Shared.mainDatabase, Shared.DB_TABLE_PATH_SALEITEM, false);
	// *********************************************************


	public ShoppingCartClass(){

		// findViewById runs on Shared.mActivity, so that activity must already show a layout
		// containing these ids, or the setVisibility calls fail on null.
		Visible = false;
		// ********************************************************************************
		// LAYOUT
		// ********************************************************************************

		LayoutMain = (RelativeLayout) Shared.mActivity.findViewById(R.id.shoppingcart_Layout_Main);
		// The screen and the scanner filter start hidden until Show is called.
		LayoutMain.setVisibility(View.GONE);

		LayoutFiltro = (LinearLayout) Shared.mActivity.findViewById(R.id.shoppingcart_Layout_FiltroScanner);
		LayoutFiltro.setVisibility(View.GONE);
		// ********************************************************************************

		// ********************************************************************************
		// COMPONENTI
		// ********************************************************************************

		// Field Barcode ...
		FiltroScanner = (EditText) Shared.mActivity.findViewById(R.id.shoppingcart_EditText_FiltroScanner);
		// IME_NULL is the action delivered for a hardware Enter key, as sent by keyboard-style
		// scanners; empty text is ignored, and the field is cleared so the next scan starts fresh.
		// Returning false leaves the event to default handling.
		FiltroScanner.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        String StrEdit = FiltroScanner.getText().toString();
		        if (actionId == EditorInfo.IME_NULL  &&  ! StrEdit.equals("")  ) {
					BarcodeSearch( StrEdit );
			        FiltroScanner.setText("");
		        }
		        return handled;
		    }
		});

		// Scelta Ordinamento ...
		final RadioGroup RadioSort = (RadioGroup) Shared.mActivity.findViewById(R.id.shoppingcart_RadioGroup_Ordinamento);
		RadioSort.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(RadioGroup group, int checkedId) {
		        // The sort key follows the position of the selected RadioButton
		        View RadioButtonChecked = RadioSort.findViewById(checkedId);
		        int jIndex = RadioSort.indexOfChild(RadioButtonChecked);
		        // Position 3 selects plate, 2 selects target, and any other position (including -1
		        // when nothing is checked) falls back to Timestamp; Execute then re-sorts and
		        // redraws.
		        if (jIndex == 3){
		        	SortKey = "CarPlate";
				}else if (jIndex == 2){
					SortKey = "CarTarget";
				}else {
					SortKey = "Timestamp";
				}
		        Execute();
		    }
		});

		// LISTVIEW
		ListViewMain = (ListView) Shared.mActivity.findViewById(R.id.shoppingcart_ListView_Main);
		ListViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long id) {

				Intent i = new Intent(Shared.mActivity.getApplicationContext(), ShoppingCartDetail.class);
		    	// The list shows the sorted order, so the clicked position is mapped through
		    	// TableDataCheckIn.Index to the real record number before it is passed on.
		    	i.putExtra("CheckInIndex", Shared.TableDataCheckIn.Index.get(index) );
		    	Shared.mActivity.startActivityForResult(i, 900);
				
				Visible = false;
			}
		});

		IbScanner = (ImageButton) Shared.mActivity.findViewById(R.id.shoppingcart_ImageButton_Scanner);
		IbScanner.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View arg0) {
            	try {
            		// ZXing
	            	 IntentIntegrator integrator = new IntentIntegrator(Shared.mActivity);
	                 // The scan result returns to the activity's onActivityResult, not here; a
	                 // failure to start the scanner is only printed.
	                 integrator.initiateScan();
            	} catch (Exception e) {
        			e.printStackTrace();
				}
			}
        });

		IbHiddenCode = (ImageButton) Shared.mActivity.findViewById(R.id.shoppingcart_ImageButton_HiddenCode);
		IbHiddenCode.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View arg0) {
            	PopupHiddenCode();
			}
        });

		// ********************************************************************************

		// ********************************************************************************
		// INIZIALIZZABLE
		// ********************************************************************************

		adapter = new CheckInListViewAdapter(Shared.mActivity);

		// ********************************************************************************

	}

	/**
	 * Shared.HideAll runs first so only this screen stays visible; the hidden-code button is
	 * offered only when the logged user has the "checkinsms" operation, and INVISIBLE keeps its
	 * layout space.
	 */
	public void Show(){
		Shared.HideAll();

		LayoutMain.setVisibility(View.VISIBLE);

		if (Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkinsms")){
			IbHiddenCode.setVisibility(View.VISIBLE);
		}else{
			IbHiddenCode.setVisibility(View.INVISIBLE);
		}
		Execute();
		Visible = true;
	}

	public void Hide(){

		LayoutMain.setVisibility(View.GONE);
		Visible = false;
	}

	/**
	 * The adapter is set again after sorting so the list redraws in the new order; an empty table
	 * hides the list and shows a toast instead.
	 */
	public void Execute(){

		Shared.TableDataCheckIn.SortIndex(SortKey);

		if ( Shared.TableDataCheckIn.GetRecordCount() != 0 ){
			ListViewMain.setAdapter(adapter);
			ListViewMain.setVisibility(View.VISIBLE);
		}else{
			Toast.makeText(Shared.mActivity, "Nessun Veicolo Presente!", Toast.LENGTH_SHORT).show();
			ListViewMain.setVisibility(View.GONE);

		}


	}

	/**
	 * Prints nothing when the user's "checkoutreceipt" setting gives 0 or fewer copies; otherwise
	 * it fills the receipt variables from the fields set by ShoppingCartDetail and queues the
	 * document with that many copies and the "checkoutprintall" flag.
	 */
	public void DoPrintDocument(){

		String StrDocInfo;
		int jDocCopies = Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutreceipt", 0);

		boolean jDocPrintAll = Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutprintall");

		if (jDocCopies > 0){

			ParcareDocument DocParcare = new ParcareDocument(null);
			DocParcare.Variables.Add("DocDateTime", TcnDateTimeConversion.TcnTimestampToItaDateTime(TcnDateTimeConversion.DTTimestamp));
			
			// Prepay and discount lines are added only for amounts above zero, so a value of 0
			// leaves them off the receipt.
			if (IntPrepayAmount > 0) {
				DocParcare.Variables.Add("PrepayAmount", TcnEuroConversion.TcnLongIntToEuroCent(IntPrepayAmount));
			}
			
			if (IntDiscountAmount > 0) {
				DocParcare.Variables.Add("DiscountAmount", TcnEuroConversion.TcnLongIntToEuroCent(IntDiscountAmount));
			}
			
			DocParcare.Variables.Add("CarPlate", CheckInCarPlate);
			DocParcare.Variables.Add("CarTarget", CheckInCarTarget);
			
			DocParcare.Variables.Add("FareAmount", TcnEuroConversion.TcnLongIntToEuroCent(IntFareAmount));
			DocParcare.Variables.Add("TopayAmount", TcnEuroConversion.TcnLongIntToEuroCent(IntTopayAmount)); 

			DocParcare.Variables.Add("InDateTime", InDateTime); 
			DocParcare.Variables.Add("OutDateTime", OutDateTime); 
			DocParcare.Variables.Add("ParkingTime", ParkingTime);
			DocParcare.Variables.Add("SaleItemDescription", TableSaleItem.GetAsString("Name"));
			
			DocParcare.TypeToPrint = "SaleReceipt";
			StrDocInfo = DocParcare.DoCreatePrintDocument();

			Shared.mParcareDocumentDriver.AddDocItem(StrDocInfo, jDocCopies, false, jDocPrintAll );
		}
	}

	/**
	 * TcnSetDateTime(0) runs before both steps below, and both read
	 * TcnDateTimeConversion.DTTimestamp, so the sale row and the receipt carry the same timestamp;
	 * the sale is recorded before printing.
	 */
	public void DoShoppingCart(){

		/*++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++*/
		// Si raccolgono i dati relativi al ...
		/*========================================================================*/
		TcnDateTimeConversion.TcnSetDateTime(0);

		/*++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++*/
		// Aggiornamento Sales ...
		/*========================================================================*/

		DoAddSaleRecord(IntTopayAmount);

		/*++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++*/
		// Print DocParcare
		/*========================================================================*/
		DoPrintDocument();
	}

	/**
	 * Appends one row to TableDataSale with the current timestamp, the check-in barcode, the
	 * selected item's table suffix and name, and the amount as a decimal string (for example 250
	 * becomes "250").
	 */
	public void DoAddSaleRecord(int AddTopay){

		/*++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++*/
		// Aggiornamento Sales ...
		/*========================================================================*/
		String[] StrFields = {"Timestamp", "Barcode", "ItemSuffix", "ItemDescription", "TopayAmount"};
		String[] StrValues = {TcnDateTimeConversion.DTTimestamp, CheckInBarcode, TableSaleItem.GetFileSuffix(), TableSaleItem.GetAsString("Name"), String.valueOf(AddTopay)};
		Shared.TableDataSale.AddRecord(StrFields, StrValues , true );

	}



	/**
	 * Returns the matching check-in record number, or a negative value when nothing matches. A hit
	 * opens the detail screen with that number directly, with no mapping through the sort index; a
	 * miss shows a toast.
	 */
	public int BarcodeSearch( String StrBarcode ){
		int jSearchResult = -1;

		// Only the first 12 characters are matched. For example, "123456789012345" looks up
		// "123456789012". Input shorter than 12 characters is looked up whole.
		String StrBarCode = StrBarcode.length() > 12 ? StrBarcode.substring(0, 12) : StrBarcode;

		jSearchResult = Shared.TableDataCheckIn.FindRecNo("Barcode", StrBarCode);

		if (jSearchResult >= 0) {

			Intent i = new Intent(Shared.mActivity.getApplicationContext(), ShoppingCartDetail.class);
    		i.putExtra("CheckInIndex", jSearchResult);
    		Shared.mActivity.startActivityForResult(i, 900);

			Visible = false;
		}

		if (jSearchResult < 0) {
			Toast.makeText(Shared.mActivity, "Veicolo non identificato!", Toast.LENGTH_SHORT).show();
		}

		return jSearchResult;
	}

	/**
	 * Works like BarcodeSearch but matches the CheckInHiddenCode column against the whole input,
	 * with no truncation.
	 */
	public int HiddenCodeSearch(String StrHiddenCode){

		int jSearchResult = -1;
		jSearchResult = Shared.TableDataCheckIn.FindRecNo("CheckInHiddenCode", StrHiddenCode);

		if (jSearchResult >= 0) {

			Intent i = new Intent(Shared.mActivity.getApplicationContext(), ShoppingCartDetail.class);
    		i.putExtra("CheckInIndex", jSearchResult);
    		Shared.mActivity.startActivityForResult(i, 900);

			Visible = false;
		}

		if (jSearchResult < 0) {
			Toast.makeText(Shared.mActivity, "Veicolo non identificato!", Toast.LENGTH_SHORT).show();
		}

		return jSearchResult;
	}

	private void PopupHiddenCode() {

		new TcnShowPopUp() {
			@Override
			protected void OnDoIt() {
				// Empty popup input is ignored, so no search runs and no toast appears.
				if (!StrResult.equals("")) {
					HiddenCodeSearch(StrResult);
				}
			}
		}.TcnTextShowPopUp(Shared.mActivity, "CODICE SOSTA", "", R.drawable.app_icon_sms_240x210, false, true, 3);
	}

	// ***************************************************************************************
	// Recupero Chiusure ...
	// ***************************************************************************************
	public int GetSalesList( String BarCode ){

		// QueryWhere leaves the rows matching the barcode in Answer, and the total sums
		// TopayAmount over them; for example, sales of 150 and 200 give 350.
		Shared.TableDataSale.QueryWhere("Barcode", BarCode);
		return Shared.TableDataSale.GetAsIntegerTotal("TopayAmount", Shared.TableDataSale.Answer);

	}

	/**
	 * RecNumber is a position inside the last query result Answer, not in the table, so
	 * GetSalesList or another QueryWhere must run first. The row's RecId is then resolved to its
	 * table record number before deletion; an empty RecId or a missing row deletes nothing.
	 */
	public void DeleteSaleRecord(int RecNumber){
		String StrRecId = Shared.TableDataSale.GetAsString(RecNumber, "RecId", "", Shared.TableDataSale.Answer);
		if ( ! StrRecId.equals("") ){
			int jRecno = Shared.TableDataSale.FindRecNo("RecId", StrRecId);
			if ( jRecno >= 0 ){
				Shared.TableDataSale.RecordDelete(jRecno, true);
			}
		}
	}

}
