/*
 * Shows the checkout detail screen for one check-in record and charges one chosen sale item to it.
 * onCreate reads the check-in id from the intent, looks up its timestamp, barcode, car plate and
 * target in Shared.sTableCheckInData, and stores them with the computed in, out and parking times
 * on the shared Shared.sShoppingCartModule object. Tapping a sale-item row copies that item's id,
 * description and price into the same shared object. The execute button then asks for confirmation
 * and calls DoShoppingCart, which works from that shared state, so an item must be picked before
 * executing.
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

import application.adapters.ShoppingCartListViewAdapter;
import application.attachments.AttachmentsActivity;
import application.common.R;
import application.common.Shared;

import solraren.library.android.generic.TcnApplication;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnEuroConversion;

public class ShoppingCartModuleDetail extends
		ActionBarActivity implements View.OnClickListener

 {

	private Button	mBtnShoppingCartExecute;
	private Button	mBtnShoppingCartAttachment;

	private LinearLayout	mLvCarPlate;
	private LinearLayout	mLvCarTarget;
	
	private RelativeLayout	mMainLayout;
	private TextView		mTvIngresso;
	private TextView		mTvCarPlate;
	private TextView		mTvCarTarget;
	
	private LinearLayout	mLvSaleItemName;
	private LinearLayout	mLvTopay;
	private TextView		mTvSaleItemName;
	private TextView		mTvTopay;

	private ListView				mListViewMain;	
	private ShoppingCartListViewAdapter	mShoppingChartAdapter;

	/**
	 * Intent extra key for the check-in record id; callers must supply it, because every lookup on
	 * this screen is keyed by it.
	 */
	public static final String SHOPPINGCART_EXTRA_CHECKINID = "CheckInId";


	/**
	 * Result code handed to setResult; it starts at 0 and becomes 1 once the execute confirmation
	 * dialog has been shown.
	 */
	private int mResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_shoppingcart_detail);

		TcnDateTimeConversion.TcnSetDateTime(0);

		mMainLayout = (RelativeLayout) findViewById(R.id.ShoppingCartDetailMainLayout);
		mBtnShoppingCartExecute = (Button) findViewById(R.id.ShoppingCartDetailButtonExecute	);
		mBtnShoppingCartExecute.setOnClickListener(this);

		mTvIngresso = (TextView) findViewById(R.id.ShoppingCartDetailtextViewIngresso);
		mTvCarPlate = (TextView) findViewById(R.id.ShoppingCartDetailtextViewCarPlate);
		mLvCarPlate	= (LinearLayout) findViewById(R.id.ShoppingCartDetailLayoutCarPlate);
		mTvCarTarget = (TextView) findViewById(R.id.ShoppingCartDetailtextViewCarTarget);
		mLvCarTarget	= (LinearLayout) findViewById(R.id.ShoppingCartDetailLayoutCarTarget);

		mTvSaleItemName = (TextView) findViewById(R.id.ShoppingCartDetailtextViewSaleItemName);
		mLvSaleItemName	= (LinearLayout) findViewById(R.id.ShoppingCartDetailLayoutSaleItemName);

		mLvTopay	= (LinearLayout) findViewById(R.id.ShoppingCartDetailLayoutToPay);
		mTvTopay   = (TextView) findViewById(R.id.ShoppingCartDetailtextViewToPay);
		 
		Intent intent = getIntent();

		// The id, timestamp and barcode are written to the shared module before any view is
		// filled, because RefreshDetails and the attachment preset below read them back from
		// there.
		Shared.sShoppingCartModule.mCheckInId = intent.getStringExtra(SHOPPINGCART_EXTRA_CHECKINID);
		Shared.sShoppingCartModule.mCheckInTimestamp = Shared.sTableCheckInData
				.FindGetAsString("_id", "fTimestamp", Shared.sShoppingCartModule.mCheckInId, "");
		Shared.sShoppingCartModule.mCheckInBarcode = Shared.sTableCheckInData
				.FindGetAsString("_id", "fBarcode", Shared.sShoppingCartModule.mCheckInId, "");
				

		// Out time, in time and parking duration are all derived here once, when the screen opens,
		// and are not recalculated later.
		Shared.sShoppingCartModule.mOutDateTime = TcnDateTimeConversion.TcnTimestampToItaDateTime(TcnDateTimeConversion.DTTimestamp);
 		Shared.sShoppingCartModule.mInDateTime	= TcnDateTimeConversion.TcnTimestampToItaDateTime(
 				Shared.sShoppingCartModule.mCheckInTimestamp);
		Shared.sShoppingCartModule.mParkingTime = TcnDateTimeConversion.TcnTimestampToNowHourMin(
				Shared.sShoppingCartModule.mCheckInTimestamp);
		
		mTvIngresso.setText(Shared.sShoppingCartModule.mInDateTime);
		
		// Fills the plate and target rows from the check-in record; a row whose value is empty is
		// hidden.
		RefreshDetails(true);

		mBtnShoppingCartAttachment	= (Button)findViewById( R.id.shoppingcart_Button_Attachment );
		mBtnShoppingCartAttachment.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				Intent intent = new Intent(TcnApplication.mMainActivity.getApplicationContext(),
						AttachmentsActivity.class);
				// The false extra and request code 701 go to AttachmentsActivity, started through
				// the main activity, so any result is delivered there rather than to this screen.
				intent.putExtra("TempFolder", false   );
				TcnApplication.mMainActivity.startActivityForResult(intent, 701);
			}
		}); 

		mListViewMain = (ListView) findViewById(R.id.ShoppingCartDetailListView);

		mListViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
			     new Intent(TcnApplication.mMainActivity.getApplicationContext(), ShoppingCartModuleDetail.class);

				// Converts the clicked list position into a table row index through mSortIndex, so
				// lookups hit the right record when the list order differs from the table order.
				int intPosition = Shared.sTableSaleItemData.mSortIndex.get(position);					

				Shared.sShoppingCartModule.mSaleItemDescription = Shared.sTableSaleItemData.GetAsString  
                                                                (intPosition,"fDescription");

				Shared.sShoppingCartModule.mSaleItemId = Shared.sTableSaleItemData.GetAsString
                                                                (intPosition,"_id");
            
				ShoppingCartModuleDetail.this.SetToPay(intPosition);
				ShoppingCartModuleDetail.this.SetSaleItemName(intPosition);

			}
		});


		mShoppingChartAdapter = new ShoppingCartListViewAdapter(TcnApplication.mMainActivity);
		mListViewMain.setAdapter(mShoppingChartAdapter);

	  // The attachment button is shown only when the logged user's configuration allows the
	  // "checkoutattachments" operation; otherwise it takes no space in the layout.
	  if (Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutattachments"))
	   {
		   mBtnShoppingCartAttachment.setVisibility(View.VISIBLE); 
	   }
	  else
	   {
		  mBtnShoppingCartAttachment.setVisibility(View.GONE);
	   }		   
 		
		// Uses the check-in barcode loaded above, so this call must stay after the lookups at the
		// top of onCreate.
		AttachmentsActivity.Preset(mBtnShoppingCartAttachment, Shared.sShoppingCartModule.mCheckInBarcode, false); 
	}

	
	private void RefreshDetails(boolean showAll) 
	{
		 SetCarPlate();
		 SetCarTarget();
	}
	
	@Override
	public void onStop()
	{
		// Passes mResult back whenever the screen stops, including after a plain back press.
		setResult(mResult);
		super.onStop();
	}
	
	@Override
	public void onClick(View view) 
	{
		if (view == mBtnShoppingCartExecute) 
		{
			// The name label still holds its placeholder text until a row is picked, so this
			// blocks execution without an item and shows the same text as a toast.
			if (mTvSaleItemName.getText().equals("Seleziona Articolo ..."))
	         {
				Toast.makeText(
		         TcnApplication.mMainActivity,"Seleziona Articolo ...", Toast.LENGTH_SHORT).show();
				return;
	         }
			 // show() returns at once, so mResult is set to 1 below before the user answers; the
			 // Yes handler therefore reports 1.
			 new AlertDialog.Builder(this)
		       .setIcon(android.R.drawable.ic_dialog_alert)
		       .setTitle("ParCare - ShoppingCart")
		       .setMessage("Vuoi veramente eseguire Addebito?")
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           @Override
				     public void onClick(DialogInterface dialog, int which) 
			         {
			           // Charges the item using the check-in and sale-item fields held on the
			           // shared module.
			           Shared.sShoppingCartModule.DoShoppingCart();
			           setResult(mResult);
			        	 finish();   
			         }
		        })			       
		        .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           @Override
				     public void onClick(DialogInterface dialog, int which) 
			         {
				   // Declining closes the screen as well, without charging.
				   finish();   
		            }
		         })
		     .show();
			 mResult = 1;
		}				
	}

	private void SetToPay(int intPosition)
	{
      
		// The price is read as an integer amount from the chosen row and kept on the shared module
		// for DoShoppingCart.
		Shared.sShoppingCartModule.mIntTopayAmount = Shared.sTableSaleItemData.GetAsInteger
				(intPosition,"fPrice");
		
		// Negative prices are clamped, so a stored fPrice of -150 is charged and shown as 0.
		if (Shared.sShoppingCartModule.mIntTopayAmount < 0) Shared.sShoppingCartModule.mIntTopayAmount = 0;

		mTvTopay.setText("\u20AC " + TcnEuroConversion.TcnLongIntToEuroCent (
				Shared.sShoppingCartModule.mIntTopayAmount));
		mTvTopay.setVisibility(View.VISIBLE);
		mLvTopay.setVisibility(View.VISIBLE);

	}

	private void SetCarPlate()
	{
 
		Shared.sShoppingCartModule.mCheckInCarPlate = Shared.sTableCheckInData
				.FindGetAsString("_id", "fCarPlate", Shared.sShoppingCartModule.mCheckInId, "");
		// An empty plate, which is also the lookup default when no record matches, hides both the
		// text and its container.
		if (! Shared.sShoppingCartModule.mCheckInCarPlate.equals(""))
         {
           mTvCarPlate.setText(Shared.sShoppingCartModule.mCheckInCarPlate);
		    mTvCarPlate.setVisibility(View.VISIBLE);
		    mLvCarPlate.setVisibility(View.VISIBLE);
         }
        else
         {
           mTvCarPlate.setText("");
           mTvCarPlate.setVisibility(View.GONE);
           mLvCarPlate.setVisibility(View.GONE);
         }
	}
	
	private void SetCarTarget()
	{
 
		Shared.sShoppingCartModule.mCheckInCarTarget = Shared.sTableCheckInData
				.FindGetAsString("_id", "fCarTarget", Shared.sShoppingCartModule.mCheckInId, "");
		// Same rule as the plate: an empty target hides its row.
		if (! Shared.sShoppingCartModule.mCheckInCarTarget.equals(""))
         {
           mTvCarTarget.setText(Shared.sShoppingCartModule.mCheckInCarTarget);
		    mTvCarTarget.setVisibility(View.VISIBLE);
		    mLvCarTarget.setVisibility(View.VISIBLE);
         }
        else
         {
           mTvCarTarget.setText("");
           mTvCarTarget.setVisibility(View.GONE);
           mLvCarTarget.setVisibility(View.GONE);
         }
	}


	private void SetSaleItemName(int intPosition)
	{
		Shared.sShoppingCartModule.mSaleItemDescription = Shared.sTableSaleItemData.GetAsString
				(intPosition,"fDescription");
		// An item with an empty description hides the name row; the label then no longer shows the
		// placeholder, so the check in onClick lets execution go ahead.
		if (! Shared.sShoppingCartModule.mSaleItemDescription.equals(""))
         {
           mTvSaleItemName.setText(Shared.sShoppingCartModule.mSaleItemDescription);
           mTvSaleItemName.setVisibility(View.VISIBLE);
		  mLvSaleItemName.setVisibility(View.VISIBLE);
         }
        else
         {
           mTvSaleItemName.setText("");
           mTvSaleItemName.setVisibility(View.GONE);
           mLvSaleItemName.setVisibility(View.GONE);
         }
	}
	
	
}
