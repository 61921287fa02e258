/*
 * Drives the screen listing the vehicles currently checked in, and the path from choosing one to
 * recording a sale and printing its receipt. A vehicle is chosen by tapping the sorted list, by
 * typing or scanning a barcode, or by entering a hidden code in a popup; each route stores the
 * record's _id in mCheckInId and opens ShoppingCartModuleDetail with request code 900. The public
 * sale fields and mIntTopayAmount are read by DoShoppingCart, which appends an entry to the
 * record's fSaleList and then queues the receipt on the shared document driver. All data lives in
 * the shared check-in and sale-item tables.
 */
package application.shoppingcart;

import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import application.common.MainActivity;
import application.common.R;
import application.common.Shared;
import application.printers.ParcareDocument;

import com.google.gson.internal.LinkedTreeMap;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.generic.TcnApplicationModule;
import solraren.library.android.showPopUp.TcnShowPopUp;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnEuroConversion;
import solraren.library.utility.TncJson;

/********************************************************************************************************/
public class ShoppingCartModuleClass extends TcnApplicationModule  
	{
	public static final String MODULE_SHOPPINGCART_ID				= "ShoppingCart";
	
	public String mInDateTime;
	public String mOutDateTime;
	public String mParkingTime;
	
	/**
	 * Field name passed to DoSortStringIndex; set by the sort radio group and applied on every
	 * Execute.
	 */
	private String mSortKey = "fTimestamp"; 
	
	@SuppressWarnings({"MismatchedReadAndWriteOfArray", "FieldCanBeLocal"})
	private int mIntDiscountAmount = 0;
	private int mIntPrepayAmount = 0;
	private int mIntFareAmount = 0;
	/**
	 * Amount stored in the new sale entry and printed as the total to pay.
	 */
	public int mIntTopayAmount = 0;
	
	/**
	 * Copied into the fBarcode of each new sale entry.
	 */
	public String mCheckInBarcode = "";
	public String mCheckInCarPlate = "";
	public String mCheckInCarTarget = "";
	public String mCheckInId = "";							
	public String mSaleItemDescription = "";				
	public String mSaleItemId = "";							
	public String mCheckInTimestamp = "";

	private LinearLayout mLayoutFiltro;
	private EditText mFiltroScanner;
	private CheckInListViewAdapter mCheckInAdapter;
	
	private ListView mListViewMain;

	private ImageButton mIbScanner;
	private ImageButton mIbHiddenCode;
	
	/************************************************************************/
	public ShoppingCartModuleClass(ConstraintLayout aMainLayout,ViewGroup aToolbar)
		{
		super(MODULE_SHOPPINGCART_ID,"",aMainLayout,aToolbar);

		// mLayoutMain comes from the base module; the screen starts hidden until Show.
		mLayoutMain = (RelativeLayout) TcnApplication.mMainActivity.findViewById(R.id.shoppingcart_Layout_Main);
		mLayoutMain.setVisibility(View.GONE);

		mLayoutFiltro = (LinearLayout) TcnApplication.mMainActivity.findViewById(R.id.shoppingcart_Layout_FiltroScanner);
		mLayoutFiltro.setVisibility(View.GONE);

		mFiltroScanner = (EditText) TcnApplication.mMainActivity.findViewById(R.id.shoppingcart_EditText_FiltroScanner);
		mFiltroScanner.setOnEditorActionListener(new EditText.OnEditorActionListener()
			{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
				String barcode = mFiltroScanner.getText().toString();
				// IME_NULL is the action id Android passes when the Enter key triggers the editor,
				// so only an Enter press searches, and empty text is ignored.
				if (actionId==EditorInfo.IME_NULL)
					{
					if (barcode.equals("")==false )
						{
						BarcodeSearch( barcode );
						
						// Clearing the field lets the next code be entered from scratch.
						mFiltroScanner.setText("");						
						}
					}
				// Returning false leaves the event unconsumed, so default handling still runs.
				return false;
				}
			});
		
		final RadioGroup RadioSort = (RadioGroup) TcnApplication.mMainActivity.findViewById(R.id.shoppingcart_RadioGroup_Ordinamento);
		RadioSort.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{
			public void onCheckedChanged(RadioGroup radioGroup,int checkedId)
				{
				View checkedRadioButton = RadioSort.findViewById(checkedId);
				// The position of the checked button picks the key: 3 sorts by plate, 2 by target,
				// and any other position by timestamp.
				int sortnomber = RadioSort.indexOfChild(checkedRadioButton);
				if (sortnomber==3)
					mSortKey="fCarPlate";
				else if (sortnomber==2) 
					mSortKey="fCarTarget";
				 else 
					mSortKey="fTimestamp";
				// Re-sorts and rebinds the list so the new order shows at once.
				Execute();
				}
			});
		
		mListViewMain = (ListView) TcnApplication.mMainActivity.findViewById(R.id.shoppingcart_ListView_Main);
		mListViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
			public void onItemClick(AdapterView<?> parent, final View view,final int position, long id)
				{
				Intent intent = new Intent(TcnApplication.mMainActivity.getApplicationContext(),ShoppingCartModuleDetail.class);
				// The tapped position is mapped through mSortIndex to a record number, since rows
				// follow the current sort order rather than the table order.
				ShoppingCartModuleClass.this.mCheckInId = Shared.sTableCheckInData.GetAsString(Shared.sTableCheckInData.mSortIndex.get(position), "_id");
				intent.putExtra("CheckInId",ShoppingCartModuleClass.this.mCheckInId );
				// The module is marked not visible while the detail activity is in front.
				TcnApplication.mMainActivity.startActivityForResult(intent,900);
				ShoppingCartModuleClass.this.mVisible = false;
				}
			});

		mIbScanner = (ImageButton) TcnApplication.mMainActivity.findViewById(R.id.shoppingcart_ImageButton_Scanner);
		mIbScanner.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View aButton)
				{
				try
					{
					// Launches the ZXing scan activity for result on the main activity.
					IntentIntegrator integrator = new IntentIntegrator(TcnApplication.mMainActivity);
					integrator.initiateScan();					
					}
				catch (Exception e)
					{
					// A failure to start the scan is only logged; the screen stays as it is.
					e.printStackTrace();
					}
				}
			});
		
		mIbHiddenCode = (ImageButton) TcnApplication.mMainActivity.findViewById(R.id.shoppingcart_ImageButton_HiddenCode);
		mIbHiddenCode.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View aButton)
				{
				PopupHiddenCode();
				}
			});
		
		mCheckInAdapter = new CheckInListViewAdapter(TcnApplication.mMainActivity);
		}

	/********************************************************************************************************/
	public void Show()
		{
		MainActivity.SharedObj.HideAll();
		mLayoutMain.setVisibility(View.VISIBLE);
		// The hidden-code button needs the checkinsms right; INVISIBLE keeps its space in the
		// layout.
		if (Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkinsms"))
			mIbHiddenCode.setVisibility(View.VISIBLE);
		else
			mIbHiddenCode.setVisibility(View.INVISIBLE);
		Execute();
		mVisible = true;
		}

	/********************************************************************************************************/
	public void Hide()
		{
		mLayoutMain.setVisibility(View.GONE);
		mVisible = false;
		}

	/********************************************************************************************************/
	public void Execute()
		{
		// Both tables are re-sorted on each call, so changes made in the detail screen show up
		// when the list is shown again.
		Shared.sTableSaleItemData.DoSortStringIndex("fSortIndex");
		Shared.sTableCheckInData.DoSortStringIndex(mSortKey);
		
		// With no check-ins the list is hidden and only a toast is shown.
		if (Shared.sTableCheckInData.GetRecordCount()==0)
			{
			Toast.makeText(TcnApplication.mMainActivity, "Nessun Veicolo Presente!", Toast.LENGTH_SHORT).show();
			mListViewMain.setVisibility(ListView.GONE);
			}
		else
			{
			// Setting the adapter again makes the list redraw from the newly sorted index.
			mListViewMain.setAdapter(mCheckInAdapter);
			mListViewMain.setVisibility(ListView.VISIBLE);
			}
		
		}

	/********************************************************************************************************/
	public void DoPrintDocument()
		{
		boolean vCheckOutPrintAll;
		
		// The copy count comes from the user's checkoutreceipt setting, defaulting to 0; zero or
		// less means no receipt.
		int vCheckOutCopies = Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutreceipt", 0);

		vCheckOutPrintAll = Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutprintall");
		
		if ( vCheckOutCopies > 0 ) 
			{
			// Built without a driver and used only to render the receipt file whose name is queued
			// below.
			ParcareDocument tDocument = new ParcareDocument( null );
			tDocument.mVariables.Add("fDocDateTime",TcnDateTimeConversion.TcnTimestampToItaDateTime(TcnDateTimeConversion.DTTimestamp));
			// The prepaid and discount lines are added only when positive, so a zero amount leaves
			// them off the receipt.
			if ( this.mIntPrepayAmount > 0 )
				tDocument.mVariables.Add("fPrepayAmount",TcnEuroConversion.TcnLongIntToEuroCent( this.mIntPrepayAmount));
			if ( this.mIntDiscountAmount > 0 )
				tDocument.mVariables.Add("fDiscountAmount",TcnEuroConversion.TcnLongIntToEuroCent( this.mIntDiscountAmount));
			
			tDocument.mVariables.Add("fCarPlate",this.mCheckInCarPlate);
			tDocument.mVariables.Add("fCarTarget",this.mCheckInCarTarget);
			tDocument.mVariables.Add("fFareAmount",TcnEuroConversion.TcnLongIntToEuroCent(this.mIntFareAmount));
			tDocument.mVariables.Add("fTopayAmount",TcnEuroConversion.TcnLongIntToEuroCent(this.mIntTopayAmount));
			tDocument.mVariables.Add("fInDateTime",this.mInDateTime);
			tDocument.mVariables.Add("fOutDateTime",this.mOutDateTime);
			tDocument.mVariables.Add("fParkingTime",this.mParkingTime);
			tDocument.mVariables.Add("fSaleItemDescription",this.mSaleItemDescription);

			tDocument.mTypeToPrint = "SaleReceipt";
			// Queued without confirmation; checkoutprintall decides whether the copies print
			// straight through or with a prompt before each further one.
			Shared.sParcareDocumentDriver.AddDocItem(tDocument.DoCreatePrintDocument(), vCheckOutCopies, false, vCheckOutPrintAll );
			}
		}
	
	/********************************************************************************************************/
	public void DoShoppingCart()
		{
		// Runs before both steps, which read TcnDateTimeConversion.DTTimestamp for the sale entry
		// and for the receipt date.
		TcnDateTimeConversion.TcnSetDateTime(0);
		// The sale is stored before the receipt is queued, so the record is updated even when no
		// receipt is configured.
		DoAddSaleRecord(mIntTopayAmount);
		DoPrintDocument();
		}
	
	/********************************************************************************************************/
	public void DoAddSaleRecord(int aToPayAmount) 
		{		
		// RecPos is where the updated list is written back; the current fSaleList is read through
		// mJsonRecordDataPointer.
		int RecPos = Shared.sTableCheckInData.FindRecNo("_id", this.mCheckInId);
		ArrayList<LinkedTreeMap<String, Object> > SalesList = (ArrayList) Shared.sTableCheckInData.mJsonRecordDataPointer.get("fSaleList");
		ArrayList<LinkedTreeMap<String, Object> > NewSaleList = new ArrayList <LinkedTreeMap<String, Object>>();
		
		// A missing list starts as a new empty one; otherwise a shallow ArrayList clone is taken
		// and the entry is appended to the copy, leaving the old list object unchanged.
		if ( SalesList != null )
			NewSaleList = (ArrayList<LinkedTreeMap<String, Object>>)SalesList.clone();

		LinkedTreeMap<String,Object> JsRecord = new LinkedTreeMap<String, Object>();
		// Each entry keeps the time, barcode, item id, description and amount to pay.
		JsRecord.put("fTimestamp", TcnDateTimeConversion.DTTimestamp);
		JsRecord.put("fBarcode", this.mCheckInBarcode);
		JsRecord.put("fItemId", this.mSaleItemId);
		JsRecord.put("fItemDescription",this.mSaleItemDescription);
		JsRecord.put("fTopayAmount",aToPayAmount);
				
		NewSaleList.add(JsRecord);
		Shared.sTableCheckInData.SetAsArray(RecPos,"fSaleList",NewSaleList, true, true);
		}
	
	/********************************************************************************************************/
	public int BarcodeSearch (String aBarcode) 
		{		
		Intent intent;
		int NewRecPos;
		
		// Only the first 12 characters identify the check-in
		if (aBarcode.length() > 12)
			aBarcode = aBarcode.substring(0,12);
		// Example: a 15-character scan is searched by its first 12 characters, while a
		// 10-character one is searched as it is; the record number is returned, negative when
		// nothing matches.
		NewRecPos = Shared.sTableCheckInData.FindRecNo("fBarcode", aBarcode );
		
		if( NewRecPos >= 0 )
			{
			intent = new Intent(TcnApplication.mMainActivity.getApplicationContext(), ShoppingCartModuleDetail.class);
			this.mCheckInId = Shared.sTableCheckInData.GetAsString(NewRecPos, "_id");
			intent.putExtra("CheckInId",this.mCheckInId);
			TcnApplication.mMainActivity.startActivityForResult(intent, 900);
			mVisible = false;
			}
		
		// When nothing is found only a toast is shown, and mCheckInId keeps its previous value.
		if (NewRecPos<0)
			Toast.makeText(TcnApplication.mMainActivity, "Veicolo non identificato!", Toast.LENGTH_SHORT).show();
		return NewRecPos;	
		}
	
	/********************************************************************************************************/
	public int HiddenCodeSearch (String aHiddenCode) 
		{		
		Intent intent;
		int NewRecPos;
		
		// The hidden code is matched in full, with no truncation.
		NewRecPos = Shared.sTableCheckInData.FindRecNo("fHiddenCode", aHiddenCode );
		
		if( NewRecPos >= 0 )
			{
			intent = new Intent(TcnApplication.mMainActivity.getApplicationContext(), ShoppingCartModuleDetail.class);
			this.mCheckInId = Shared.sTableCheckInData.GetAsString(NewRecPos, "_id");
			intent.putExtra("CheckInId",this.mCheckInId);
			TcnApplication.mMainActivity.startActivityForResult(intent, 900);
			mVisible = false;
			}
		
		if (NewRecPos<0)
			Toast.makeText(TcnApplication.mMainActivity, "Veicolo non identificato!", Toast.LENGTH_SHORT).show();
		return NewRecPos;	
		}
	
	/********************************************************************************************************/
	private void PopupHiddenCode() 
		{
		// The anonymous subclass supplies OnDoIt, which gets the typed text in StrResult; empty
		// input does nothing.
		TcnShowPopUp tPopup = new TcnShowPopUp()
			{
			protected void OnDoIt()
				{
				if (this.StrResult.equals("")==false)
					HiddenCodeSearch (this.StrResult);
				}
			};
		String Prompt = "CODICE SOSTA";
		// Phone-type input gives a numeric keypad.
		tPopup.TcnTextShowPopUp(TcnApplication.mMainActivity, Prompt, "",R.drawable.app_icon_sms_240x210,false , true, InputType.TYPE_CLASS_PHONE,false);
		}
	
	/********************************************************************************************************/
	public int GetSalesList (String aBarcode) 
		{		
		int Amount;
		
		// Returns 0 when the barcode matches no record; unlike BarcodeSearch, the barcode is not
		// truncated here.
		if (Shared.sTableCheckInData.FindRecNo("fBarcode", aBarcode )<0)
			return 0;
		
		ArrayList<LinkedTreeMap<String, Object> > SalesList = (ArrayList) Shared.sTableCheckInData.mJsonRecordDataPointer.get("fSaleList");
		// Sums fTopayAmount over the sale entries, so the result is a total amount rather than a
		// list.
		Amount = TncJson.TcnJsonGetIntegerTotal(SalesList,"fTopayAmount");
			
		return Amount;	
		}

	/********************************************************************************************************/
	public void DeleteSaleRecord (String aCheckInId,int SalesLine) 
	{		
		int RecNo;
		ArrayList<LinkedTreeMap<String, Object>> SalesList;
		ArrayList<LinkedTreeMap<String, Object>> NewSaleList;
		
		// Works on a copy, as DoAddSaleRecord does, and writes it back to the record found by _id.
		RecNo = Shared.sTableCheckInData.FindRecNo("_id", aCheckInId);			
		SalesList = (ArrayList) Shared.sTableCheckInData.mJsonRecordDataPointer.get("fSaleList");
		NewSaleList = new ArrayList<LinkedTreeMap<String, Object>>();

		if (SalesList != null)
		{
			NewSaleList = (ArrayList<LinkedTreeMap<String, Object>>) SalesList.clone();
		}	
		// SalesLine is a zero-based index; one outside the list, including any index on an empty
		// list, makes ArrayList.remove throw IndexOutOfBoundsException.
		NewSaleList.remove(SalesLine);
		Shared.sTableCheckInData.SetAsArray(RecNo, "fSaleList", NewSaleList, true, true);
	}
	
	
	/********************************************************************************************************/}
