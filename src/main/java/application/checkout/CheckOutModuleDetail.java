/*
 * Shows the detail of one parking checkout and lets the operator adjust it before payment.
 * onCreate reads a check-in id and barcode from the intent and loads the matching check-in record,
 * or builds defaults from the barcode when the id is empty. It then fills the session fields of
 * Shared.sDrawerModule: fare, prepay, preset, shopping-cart sales, discount, charge, bond, car
 * plate and car target. SetToPay combines those fields into the amount due and sends it to the
 * customer display, so it must run after the fare, prepay and sales fields are set. Popups guarded
 * by per-operator config operations change these values, and the execute button passes the session
 * to DrawerModuleAsk.AskPayment, which calls Shared.sCheckOutModule.DoCheckOut.
 */
package application.checkout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.attachments.AttachmentsActivity;
import application.common.R;
import application.common.Shared;
import application.drawer.DrawerModuleAsk;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.showPopUp.TcnShowPopUp;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnEuroConversion;
import solraren.library.utility.TncJson;

public class CheckOutModuleDetail extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Intent extra keys read in onCreate. The id extra must be present, possibly as an empty
	 * string, because mCheckInId.equals is called on it without a null check.
	 */
	public static final String CHECKOUT_EXTRA_CHECKINID 	= "CheckInId";
	public static final String CHECKOUT_EXTRA_CHECKINBARCODE = "CheckInBarcode";
	
	/**
	 * Result code reported in onStop. It stays at the int default 0 unless the execute button was
	 * pressed, which sets it to 1.
	 */
	private int mResult;

	private RelativeLayout	mMainLayout;		
	private Button 			mBtnCheckOutExecute;
	private ImageView 		mIvCarPlate;
	private TextView 		mTvIngresso;
	private TextView 		mTvCarPlate;
	private LinearLayout 	mLvCarPlate;
	private ImageView 		mIvCarTarget;
	private TextView 		mTvCarTarget;
	private LinearLayout 	mLvCarTarget;
	private ImageView 		mIvFare;
	private TextView 		mTvFareIcon;
	private TextView 		mTvSosta;
	private TextView 		mTvTariffa;
	private ImageView 		mIvTariffa;
	private LinearLayout 	mLvFare;

	private LinearLayout 	mLvPrepay;
	private TextView 		mTvPrepay;

	private LinearLayout 	mLvShoppingCart;
	private ImageView 		mIvShoppingCart;	
	private TextView 		mTvShoppingCart;

	private LinearLayout 	mLvTopay;
	private ImageView 		mIvToPay;	
	private TextView 		mTvTopay;

	private LinearLayout 	mLvDiscount;
	private TextView 		mTvDiscount;

	private LinearLayout 	mLvCharge;
	private TextView 		mTvCharge;

	private LinearLayout 	mLvBond;
	private TextView 		mTvBond;

	/**
	 * An empty id means there is no check-in record for this checkout. Every Set method and popup
	 * tests it to choose between reading the record and using fixed defaults.
	 */
	private String 	mCheckInId 			= "";
	private String 	mCheckInBarcode 	= "";
	/**
	 * Raw string copies of the record's prepay and preset fields, kept before they are parsed into
	 * the session integers.
	 */
	private String  mStrPrepayAmount 	= "";
	private String  mStrPresetAmount 	= "";
	private Button mBtnCheckOutAttachment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_checkout_detail);

		//=== MainTCN.DateTime =====================================================================================================
		TcnDateTimeConversion.TcnSetDateTime(0);

		//=== Screen Objects =======================================================================================================
		mMainLayout = (RelativeLayout) findViewById(R.id.CheckOutDetailMainLayout);		
		mBtnCheckOutExecute = (Button) findViewById(R.id.CheckOutDetailButtonExecute);
		mBtnCheckOutExecute.setOnClickListener(this);
		mTvIngresso = (TextView) findViewById(R.id.CheckOutDetailtextViewIngresso);
		mTvCarPlate = (TextView) findViewById(R.id.CheckOutDetailtextViewCarPlate);	
		mLvCarPlate = (LinearLayout) findViewById(R.id.CheckOutDetailLayoutCarPlate);		
		mIvCarPlate = (ImageView) findViewById(R.id.CheckOutDetailimageViewCarPlate);		
		mTvCarTarget = (TextView) findViewById(R.id.CheckOutDetailtextViewCarTarget);
		mLvCarTarget = (LinearLayout) findViewById(R.id.CheckOutDetailLayoutCarTarget);			
		mIvCarTarget = (ImageView) findViewById(R.id.CheckOutDetailimageViewCarTarget);			
		mLvFare = (LinearLayout) findViewById(R.id.CheckOutDetailLayoutFare);
		mIvFare = (ImageView) findViewById(R.id.CheckOutDetailImageViewFare);
		mTvFareIcon = (TextView) findViewById(R.id.CheckOutDetailTextViewFareIcon);
		mTvSosta = (TextView) findViewById(R.id.CheckOutDetailtextViewSosta);		
		mTvTariffa = (TextView) findViewById(R.id.CheckOutDetailtextViewTariffa);		
		mIvTariffa = (ImageView) findViewById(R.id.CheckOutDetailimageViewTariffa);
		
		mLvPrepay = (LinearLayout) findViewById(R.id.CheckOutDetailLayoutPrepay);		
		mTvPrepay = (TextView) findViewById(R.id.CheckOutDetailtextViewPrepay);
		
		mLvShoppingCart = (LinearLayout) findViewById(R.id.CheckOutDetailLayoutShoppingCart);		
		mTvShoppingCart = (TextView) findViewById(R.id.CheckOutDetailtextViewShoppingCart);
		mIvShoppingCart = (ImageView) findViewById(R.id.CheckOutDetailimageViewShoppingCart);		
		
		mLvTopay = (LinearLayout) findViewById(R.id.CheckOutDetailLayoutToPay);
		mTvTopay = (TextView) findViewById(R.id.CheckOutDetailtextViewToPay);
		mIvToPay = (ImageView) findViewById(R.id.CheckOutDetailimageViewToPay);

		mTvDiscount = (TextView) findViewById(R.id.CheckOutDetailtextViewDiscount);
		mLvDiscount = (LinearLayout) findViewById(R.id.CheckOutDetailLayoutDiscount);

		mTvCharge = (TextView) findViewById(R.id.CheckOutDetailtextViewCharge);
		mLvCharge = (LinearLayout) findViewById(R.id.CheckOutDetailLayoutCharge);

		mTvBond = (TextView) findViewById(R.id.CheckOutDetailtextViewBond);
		mLvBond = (LinearLayout) findViewById(R.id.CheckOutDetailLayoutBond);		
		
		mIvCarPlate.setClickable(true);
		mIvCarPlate.setOnClickListener(this);

		mIvCarTarget.setClickable(true);
		mIvCarTarget.setOnClickListener(this);

		mIvFare.setClickable(true);
		mIvFare.setOnClickListener(this);

		// The to-pay icon responds only when the operator has at least one of the three adjustment
		// permissions. Discount and charge are numeric settings that count as enabled above 0, and
		// bond is a plain flag.
		mIvToPay.setClickable(
				   (Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutdiscount", 0) > 0)
				|| (Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutcharge", 0) > 0)
				|| (Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutbond"))
		);
		mIvToPay.setOnClickListener(this);

		
		mIvShoppingCart.setClickable(true);		
		mIvShoppingCart.setOnClickListener(this);

		mIvTariffa.setOnClickListener(this);

		
		//=== Dati ===============================================================================================================000
		final Intent intent = getIntent();
		mCheckInId = intent.getStringExtra(CHECKOUT_EXTRA_CHECKINID);
		// The GetAsString calls below take no record argument, so they read whatever record this
		// lookup on "_id" selects.
		Shared.sTableCheckInData.FindRecNo("_id",mCheckInId);
		mCheckInBarcode = intent.getStringExtra(CHECKOUT_EXTRA_CHECKINBARCODE);		
		// Stored as the string "false". PopupChangeFare sets it to "true" when the operator picks
		// another fare.
		Shared.sDrawerModule.mDrawerSessionRecordFareChanged = "false";
		
		//=== Initial Setup 0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000
		if(!mCheckInId.equals("")) {
			// Copies the identifying fields of the check-in record into the shared session so that
			// later steps and the checkout itself read them from one place.
			Shared.sDrawerModule.mDrawerSessionRecordCheckInTimestamp 	= Shared.sTableCheckInData.GetAsString("fTimestamp","");
			Shared.sDrawerModule.mDrawerSessionRecordCheckInBarcode 	= Shared.sTableCheckInData.GetAsString("fBarcode","");
			Shared.sDrawerModule.mDrawerSessionRecordCheckInCounter 	= Shared.sTableCheckInData.GetAsString("fCounter","");
			Shared.sDrawerModule.mDrawerSessionRecordCheckInHiddenCode  = Shared.sTableCheckInData.GetAsString("fHiddenCode","");
		}
		else {
			// No check-in record: the timestamp is taken from the barcode
			Shared.sDrawerModule.mDrawerSessionRecordCheckInTimestamp 	= "20" + mCheckInBarcode.substring(0,6) + "-" + mCheckInBarcode.substring(6,12) + "-000";
			// The timestamp assigned just above is rebuilt from the barcode, so the barcode must
			// have at least 12 characters or substring throws. For example, barcode
			// "2401151030459999" gives "20240115-103045-000". The fixed counter and hidden code
			// mark a checkout that has no check-in.
			Shared.sDrawerModule.mDrawerSessionRecordCheckInBarcode 	= mCheckInBarcode;
			Shared.sDrawerModule.mDrawerSessionRecordCheckInCounter  	= "0000";
			Shared.sDrawerModule.mDrawerSessionRecordCheckInHiddenCode 	= "NOCKIN";
		}
		// Must follow the if/else above, because the in time and the parking time both convert the
		// session check-in timestamp that the branch has just filled.
		Shared.sCheckOutModule.mOutDateTime 	= TcnDateTimeConversion.TcnTimestampToItaDateTime(TcnDateTimeConversion.DTTimestamp);		
		Shared.sCheckOutModule.mInDateTime 		= TcnDateTimeConversion.TcnTimestampToItaDateTime(Shared.sDrawerModule.mDrawerSessionRecordCheckInTimestamp);		
		mTvIngresso.setText(Shared.sCheckOutModule.mInDateTime);		
		Shared.sCheckOutModule.mParkingTime 	= TcnDateTimeConversion.TcnTimestampToNowHourMin(Shared.sDrawerModule.mDrawerSessionRecordCheckInTimestamp);
		mTvSosta.setText(Shared.sCheckOutModule.mParkingTime);
		// true makes SetFare select the fare from the record's fFareIndex, or from suffix "000000"
		// when there is no record.
		RefreshDetails(true);

		//=== Attachments Setup ================================================================================================00
		mBtnCheckOutAttachment = (Button) findViewById(R.id.checkout_Button_Attachment);
		// The attachments screen is started from the main activity with request code 701, so its
		// result goes to that activity and not to this one.
		mBtnCheckOutAttachment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(TcnApplication.mMainActivity.getApplicationContext(), AttachmentsActivity.class);
				intent.putExtra("TempFolder", false);
				TcnApplication.mMainActivity.startActivityForResult(intent, 701);
			}
		});
		// The attachment button appears only for operators granted "checkoutattachments".
		if (Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutattachments")) {
			mBtnCheckOutAttachment.setVisibility(View.VISIBLE);
		} 
		else {
			mBtnCheckOutAttachment.setVisibility(View.GONE);
		}
		
		
		// Gets the session barcode that the initial setup above has already stored.
		AttachmentsActivity.Preset(mBtnCheckOutAttachment, Shared.sDrawerModule.mDrawerSessionRecordCheckInBarcode, false);

		//=== checkRegisterState ===============================================================================================00
		Shared.sTcnRegisterDriver.TestReply();
		
	}
	
	/**
	 * Order matters. SetPreset fills the preset amount that SetFare passes to the fare's Preset.
	 * Fare, prepay and sales must be stored before the three adjustment setters, because each of
	 * those calls SetToPay. Every refresh resets discount, charge and bond to 0 and clears and
	 * reloads the plate and target.
	 */
	private void RefreshDetails(boolean ATestPrepay) {
		SetPreset();
		SetFare(ATestPrepay,true);
		SetPrepay();
		SetShoppingCart();
		SetDiscount(0);
		SetCharge(0); 
		SetBond(0); 
		SetCarPlate(true);
		SetCarTarget(true);
	}
	
	@Override
	public void onStop() {
		// Hands back 1 after the execute button was used, otherwise 0.
		setResult(mResult);
        super.onStop();
	}
	
	
	@Override
	public void onClick(View v)  {
		// Kept outside the else-if chain below. The compared views are distinct, so at most one
		// branch runs anyway.
		if (v == mBtnCheckOutExecute) {
			mResult = 1;
			setResult(mResult);
			TestRegister();		// -> DoCheckOut()
		}		
		if (v == mIvToPay) {
		    	Integer DiscountEnabled = Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutdiscount", 0);
		    	Integer ChargeEnabled   = Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutcharge", 0);
		    	boolean BondEnabled     = Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutbond");
		    	// Counts the enabled adjustments. For example, a discount setting of 500, a charge
		    	// setting of 0 and bond allowed give 2, which opens the chooser. Exactly one opens
		    	// its own popup directly, and none does nothing.
		    	Integer Enabled = (DiscountEnabled > 0?1:0) + (ChargeEnabled > 0?1:0) + (BondEnabled?1:0);
		    	if (Enabled > 1) {
		    		PopupDiscountChargeBondSelect();
		    	}
		    	else if (DiscountEnabled > 0) {
		    		PopupDiscount();
		    	}
		    	else if (ChargeEnabled > 0) {
		    		PopupCharge();
		    	}
		    	else if (BondEnabled) {
		    		PopupBond();
		    	}
		}				
		else if (v == mIvCarPlate) {
			// Plate, target, fare change and shopping cart each need their own config operation;
			// without it the operator only sees a toast.
			if (Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutcarplate")) {
				PopupCarPlate();		// --> SetCarPlate
			}
			else {
				Toast toast = Toast.makeText(this, "Operatore non abilitato!", Toast.LENGTH_SHORT);toast.show();
			}
		}
		else if (v == mIvCarTarget) {
			if (Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutcartarget")) {
			    PopupCarTarget();
			}
			else {
				Toast toast = Toast.makeText(this, "Operatore non abilitato!", Toast.LENGTH_SHORT);toast.show();
			}
		}
		else if (v == mIvFare) {
			if (Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutchngfare")) {
			    PopupChangeFare();
			}
			else {
				Toast toast = Toast.makeText(this, "Operatore non abilitato!", Toast.LENGTH_SHORT);toast.show();
			}
		}
		else if (v == mIvShoppingCart) {
			if (Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutshoppingcart")) {
			    PopupShoppingCart();
			}
			else {
				Toast toast = Toast.makeText(this, "Operatore non abilitato!", Toast.LENGTH_SHORT);toast.show();
			}
		}
		else if (v == mIvTariffa) {   
		    // No permission check here. PopupEuroFare itself opens an input only for free-type
		    // fares.
		    PopupEuroFare();
		}		
	}
//=== SetFare ==================================================================================================================00
	private void SetFare( boolean aTestPrepay, boolean aCalcola ) {
		
		// aTestPrepay re-selects the fare from the check-in record. false keeps the fare already
		// selected, for example one chosen in PopupChangeFare.
		if( aTestPrepay )  {
			if(!mCheckInId.equals("")) {
				Shared.sFaresObj.SelectBySuffix(Shared.sTableCheckInData.GetAsString("fFareIndex",""));
			}
			else {
				Shared.sFaresObj.SelectBySuffix("000000");
			}
		}
		// With no fare selected, the amount shows a warning and checkout cannot be executed.
		if( Shared.sFaresObj.mFareSelected == null) {
			mTvTariffa.setText("!!! Tariffa Assente !!!");
			mTvTariffa.setBackgroundColor(ContextCompat.getColor(TcnApplication.mMainActivity, R.color.colorInfoWarning));
        	mBtnCheckOutExecute.setEnabled(false);
		}
		else {
			// Passes the check-in timestamp and the preset amount, so SetPreset must already have
			// run.
			Shared.sFaresObj.mFareSelected.Preset(Shared.sDrawerModule.mDrawerSessionRecordCheckInTimestamp, Shared.sDrawerModule.mDrawerSessionRecordPresetAmount);
			Shared.sDrawerModule.mDrawerSessionRecordTimeSpent = TcnDateTimeConversion.TcnTimestampToNowMin(Shared.sDrawerModule.mDrawerSessionRecordCheckInTimestamp);
	    	// aCalcola false keeps the fare amount already stored, which PopupEuroFare sets by
	    	// hand before calling here.
	    	if( aCalcola ) Shared.sDrawerModule.mDrawerSessionRecordFareAmount = Shared.sFaresObj.mFareSelected.Calcola();
	        // A negative amount from Calcola is handled like a missing fare: warning text and
	        // execute disabled.
	        if (Shared.sDrawerModule.mDrawerSessionRecordFareAmount < 0) {
				mTvTariffa.setText("!!! Tariffa Assente !!!");
				mTvTariffa.setBackgroundColor(ContextCompat.getColor(TcnApplication.mMainActivity, R.color.colorInfoWarning));
	        	mBtnCheckOutExecute.setEnabled(false);
	        }
	        else {
				mTvTariffa.setText("€ " + TcnEuroConversion.TcnLongIntToEuroCent(Shared.sDrawerModule.mDrawerSessionRecordFareAmount));
				mTvTariffa.setBackgroundColor(ContextCompat.getColor(TcnApplication.mMainActivity, R.color.colorWhite));
	        	mBtnCheckOutExecute.setEnabled(true);
	        }
			//---Menu -> Icona -------------------------------------------------------------------------------------------000
			Drawable drawableId;
			// The fare icon and its caption come from the selected fare and are refreshed on every
			// SetFare call that finds a fare.
			drawableId = TcnApplication.mMainActivity.getResources().getDrawable(Shared.sFaresObj.GetSelectedIconResId());
			mTvFareIcon.setBackgroundDrawable(drawableId);
			mTvFareIcon.setText(Shared.sFaresObj.GetSelectedIconText());			
	 	}
	}
//=== SetPrepay ================================================================================================================00	
	private void SetPrepay() {
		if (!mCheckInId.equals("")) {
			mStrPrepayAmount = Shared.sTableCheckInData.GetAsString("fPrepayAmount","");
		}
		else {
			mStrPrepayAmount = "0";
		}
		// A missing record field yields an empty string, and Integer.parseInt("") throws, so both
		// empty and malformed values become 0.
		try {
			Shared.sDrawerModule.mDrawerSessionRecordPrepayAmount = Integer.parseInt(mStrPrepayAmount);
		} 
		catch (NumberFormatException e) {
			Shared.sDrawerModule.mDrawerSessionRecordPrepayAmount = 0;
		}
		// The prepay row is hidden unless the amount is positive.
		if (Shared.sDrawerModule.mDrawerSessionRecordPrepayAmount > 0) {
			mTvPrepay.setText("€ " + TcnEuroConversion.TcnLongIntToEuroCent(Shared.sDrawerModule.mDrawerSessionRecordPrepayAmount));				
			mTvPrepay.setVisibility(View.VISIBLE);
			mLvPrepay.setVisibility(View.VISIBLE);
		}
		else {
			mTvPrepay.setText("");
			mTvPrepay.setVisibility(View.GONE);
			mLvPrepay.setVisibility(View.GONE);
		}
	}
//=== SetPreset ================================================================================================================00
	private void SetPreset() {
		if (!mCheckInId.equals("")) {
			mStrPresetAmount = Shared.sTableCheckInData.GetAsString("fPresetAmount","");
		}
		else {
			mStrPresetAmount = "0";
		}
		// Same parse fallback as SetPrepay. The preset amount has no row of its own and is only
		// passed to the fare's Preset.
		try {
			Shared.sDrawerModule.mDrawerSessionRecordPresetAmount = Integer.parseInt(mStrPresetAmount);
		} 
		catch (NumberFormatException e) {
			Shared.sDrawerModule.mDrawerSessionRecordPresetAmount = 0;
		}
	}
//=== SetShoppingCart =============================================================================00	
	private void SetShoppingCart() {
		// The sales total is looked up by the session barcode, so it also works when there is no
		// check-in record.
		Shared.sDrawerModule.mDrawerSessionRecordSaleAmount = Shared.sShoppingCartModule.GetSalesList(Shared.sDrawerModule.mDrawerSessionRecordCheckInBarcode);
	    if (Shared.sDrawerModule.mDrawerSessionRecordSaleAmount > 0) {
			mTvShoppingCart.setText("€ " + TcnEuroConversion.TcnLongIntToEuroCent(Shared.sDrawerModule.mDrawerSessionRecordSaleAmount));				
			mTvShoppingCart.setVisibility(View.VISIBLE);
			mLvShoppingCart.setVisibility(View.VISIBLE);
	    }		
	    else {
			mTvShoppingCart.setText("");
			mTvShoppingCart.setVisibility(View.GONE);
			mLvShoppingCart.setVisibility(View.GONE);
	    }
	}

//=== SetDiscount ================================================================================================================00		
	private void SetDiscount(final int aDiscountAmount) {
		// Stores the amount before SetToPay reads it back from the shared session. Zero or
		// negative hides the row.
		Shared.sDrawerModule.mDrawerSessionRecordDiscountAmount = aDiscountAmount;
		if (aDiscountAmount > 0) {
			mTvDiscount.setText("-€ "+TcnEuroConversion.TcnLongIntToEuroCent(aDiscountAmount));  				
			mTvDiscount.setVisibility(View.VISIBLE);
			mLvDiscount.setVisibility(View.VISIBLE);
		}
		else {
			mTvDiscount.setText("");
			mTvDiscount.setVisibility(View.GONE);
			mLvDiscount.setVisibility(View.GONE);
		}
		SetToPay();
	}
//=== SetCharge ================================================================================================================00		
	private void SetCharge(final int aChargeAmount) {
		// Same pattern as SetDiscount, but the charge is shown with a plus sign because SetToPay
		// adds it.
		Shared.sDrawerModule.mDrawerSessionRecordChargeAmount = aChargeAmount;
		if (aChargeAmount > 0) {
			mTvCharge.setText("+€ "+TcnEuroConversion.TcnLongIntToEuroCent(aChargeAmount)); 				
			mTvCharge.setVisibility(View.VISIBLE);
			mLvCharge.setVisibility(View.VISIBLE);
		}
		else {
			mTvCharge.setText("");
			mTvCharge.setVisibility(View.GONE);
			mLvCharge.setVisibility(View.GONE);
		}
		SetToPay();
	}	
//=== SetBond ================================================================================================================00		
	private void SetBond(final int aBondAmount) {
		// The bond is shown with a minus sign because SetToPay subtracts it.
		Shared.sDrawerModule.mDrawerSessionRecordBondAmount = aBondAmount;
		if (aBondAmount > 0) {
			mTvBond.setText("-€ "+TcnEuroConversion.TcnLongIntToEuroCent(aBondAmount));  				
			mTvBond.setVisibility(View.VISIBLE);
			mLvBond.setVisibility(View.VISIBLE);
		}
		else {
			mTvBond.setText("");
			mTvBond.setVisibility(View.GONE);
			mLvBond.setVisibility(View.GONE);
		}
		SetToPay();
	}

//=== SetToPay ================================================================================================================00		
	private void SetToPay() {
		// Example: fare 1500, prepay 500, discount 200, charge 100, sales 300 and bond 0 give
		// 1500-500-200+100+300-0 = 1200.
		Shared.sDrawerModule.mDrawerSessionRecordTopayAmount
			= Shared.sDrawerModule.mDrawerSessionRecordFareAmount
			- Shared.sDrawerModule.mDrawerSessionRecordPrepayAmount
			- Shared.sDrawerModule.mDrawerSessionRecordDiscountAmount
			+ Shared.sDrawerModule.mDrawerSessionRecordChargeAmount
			+ Shared.sDrawerModule.mDrawerSessionRecordSaleAmount
			- Shared.sDrawerModule.mDrawerSessionRecordBondAmount;
		// Clamped so the amount due is never negative. For example, fare 300 with prepay 500 gives
		// -200, which becomes 0.
		if( Shared.sDrawerModule.mDrawerSessionRecordTopayAmount < 0 ) Shared.sDrawerModule.mDrawerSessionRecordTopayAmount = 0;
		
		mTvTopay.setText("€ " + TcnEuroConversion.TcnLongIntToEuroCent(Shared.sDrawerModule.mDrawerSessionRecordTopayAmount));
		mTvTopay.setVisibility(View.VISIBLE);
		mLvTopay.setVisibility(View.VISIBLE);
		
		// The display texts are looked up for this device id, with built-in defaults when no row
		// matches.
		String strPaymentLine0  = Shared.sTableDisplayData.FindGetAsString("fDeviceId", "fPaymentFirstLine",     Shared.sTableDisplayData.mDatabase.mApiDeviceId, "Totale da pagare");
		String strPaymentSuffix = Shared.sTableDisplayData.FindGetAsString("fDeviceId", "fPaymentAmountSuffix",  Shared.sTableDisplayData.mDatabase.mApiDeviceId, " EURO");	
		
		// Writes the label to the first display line and the amount with its suffix to the second.
		Shared.sTcnDisplayDriver.DisplayTxLine(strPaymentLine0,0,1);
		Shared.sTcnDisplayDriver.DisplayTxLine(TcnEuroConversion.TcnLongIntToEuroCent(Shared.sDrawerModule.mDrawerSessionRecordTopayAmount)+strPaymentSuffix,1,1);
		
	}	
//=== SetCarPlate =================================================================================00
	private void SetCarPlate(final boolean aClean) {
		// aClean wipes any value typed earlier. When a record exists, the record field then
		// overwrites the session value anyway.
		if (aClean) Shared.sDrawerModule.mDrawerSessionRecordCarPlate = "";
		if(!mCheckInId.equals(""))	{
			Shared.sDrawerModule.mDrawerSessionRecordCarPlate = Shared.sTableCheckInData.GetAsString("fCarPlate","");		
		}
		mTvCarPlate.setText(Shared.sDrawerModule.mDrawerSessionRecordCarPlate);		
		mTvCarPlate.setVisibility(View.VISIBLE);
		mLvCarPlate.setVisibility(View.VISIBLE);
	}

	
//=== SetCarTarget =================================================================================00
	private void SetCarTarget(final boolean aClean) {
		// Mirrors SetCarPlate for the car target field.
		if (aClean) Shared.sDrawerModule.mDrawerSessionRecordCarTarget = "";
		if(!mCheckInId.equals(""))	{
			Shared.sDrawerModule.mDrawerSessionRecordCarTarget = Shared.sTableCheckInData.GetAsString("fCarTarget","");		
		}
		mTvCarTarget.setText(Shared.sDrawerModule.mDrawerSessionRecordCarTarget);		
		mTvCarTarget.setVisibility(View.VISIBLE);
		mLvCarTarget.setVisibility(View.VISIBLE);
	}
	
//=== PopupDiscount ============================================================================================================00			
	private void PopupDiscount() {
		// Clears any previous discount before checking permission, so a refused or abandoned popup
		// leaves the discount at 0.
		SetDiscount(0);
		if( Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutdiscount", 0) <= 0) {
			Toast toast = Toast.makeText(this, "Operatore non abilitato!", Toast.LENGTH_SHORT);toast.show();
			return;
		}		
		TcnShowPopUp aShowPopup = new TcnShowPopUp(){
			@Override 
			protected void OnDoIt() {
				SetDiscount(IntResult);
			}
		};
		// The upper limit is capped at the current amount due, computed after the reset above. For
		// example, a configured max of 10000 with 1200 due gives a max of 1200.
		Integer DiscountMax = Shared.sTableEnvironmentData.FindGetAsInteger("fKey", "fValue","TcnEuroNumberPickerShowPopUpEuroDiscountMax",10000);
		if (DiscountMax > Shared.sDrawerModule.mDrawerSessionRecordTopayAmount) DiscountMax = Shared.sDrawerModule.mDrawerSessionRecordTopayAmount;		
		// The operator's own "checkoutdiscount" value is passed as the popup's starting value,
		// together with the environment min and step.
		aShowPopup.TcnEuroNumberInputShowPopUp(
				this,
				"SCONTO",
				Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutdiscount", 0),
				Shared.sTableEnvironmentData.FindGetAsInteger("fKey", "fValue","TcnEuroNumberPickerShowPopUpEuroDiscountMin",0),
				DiscountMax,
				Shared.sTableEnvironmentData.FindGetAsInteger("fKey", "fValue","TcnEuroNumberPickerShowPopUpEuroDiscountAdd",100),
				R.drawable.app_icon_discount_offer_100x100
		);		
	}
	
//=== PopupCharge ==============================================================================================================00			
	private void PopupCharge() {
		// Clears the previous charge first, like PopupDiscount. Unlike the discount, the charge
		// maximum is not capped by the amount due.
		SetCharge(0);
		if( Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutcharge", 0) <= 0) {
			Toast toast = Toast.makeText(this, "Operatore non abilitato!", Toast.LENGTH_SHORT);toast.show();
			return;
		}
		TcnShowPopUp aShowPopup = new TcnShowPopUp(){
			@Override 
			protected void OnDoIt() {
				SetCharge(IntResult);
			}
		};		
		aShowPopup.TcnEuroNumberInputShowPopUp(
				this,
				"SUPPLEMENTO",
				Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutcharge", 0),
				Shared.sTableEnvironmentData.FindGetAsInteger("fKey", "fValue","TcnEuroNumberPickerShowPopUpEuroChargeMin",0),
				Shared.sTableEnvironmentData.FindGetAsInteger("fKey", "fValue","TcnEuroNumberPickerShowPopUpEuroChargeMax",10000),
				Shared.sTableEnvironmentData.FindGetAsInteger("fKey", "fValue","TcnEuroNumberPickerShowPopUpEuroChargeAdd",100),
				R.drawable.app_icon_charge_offer_100x100
		);		
	}
	
	//=== PopupBond ================================================================================================================00		
	private void PopupBond() {
		// The list is rebuilt from the synced bond table; an empty list gives a toast and no popup.
		Shared.sBondsObj.Initialize();
		if (Shared.sBondsObj.BondsList.size() == 0) {
			Toast toast = Toast.makeText(this, "Nessuna convenzione attiva!", Toast.LENGTH_SHORT);toast.show();
			return;
		}
		// The selected index refers to BondsList, because the captions below are built in the same
		// order.
		TcnShowPopUp aShowPopup = new TcnShowPopUp(){
			@Override 
			protected void OnSelectIt(int indexSelected) {
				AskApplyBond(indexSelected);
			}
		};
		String[] aCaption = new String[Shared.sBondsObj.BondsList.size()];
		int[] aIcon       = new int[Shared.sBondsObj.BondsList.size()];
		for (int i = 0; i < Shared.sBondsObj.BondsList.size(); i++) {
			aCaption[i] = Shared.sBondsObj.BondsList.get(i).mName;
			aIcon[i]    = R.drawable.app_icon_bond_100x100;
		}
		aShowPopup.TcnIconsShowPopUp(this, aCaption, aIcon);
	}

	private void AskApplyBond(int aIndex) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Conferma Convenzione .... ");
		// The confirmation names the chosen bond so the operator can check it before it is
		// applied.
		builder.setMessage("Sei sicuro di applicare la convenzione?" + '\n' + Shared.sBondsObj.BondsList.get(aIndex).mName);
		builder.setIcon(R.drawable.ic_menu_gallery);
		builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The bond amount is computed from the fare amount alone, not from the total due.
				// Answering NO removes any bond.
				SetBond(Shared.sBondsObj.BondsList.get(aIndex).Calcola(Shared.sDrawerModule.mDrawerSessionRecordFareAmount));
				dialog.cancel();
			}
		});
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SetBond(0);
				dialog.cancel();
			}
		});
		builder.show();
	}
		
//=== PopupDiscountChargeBondSelect ============================================================================================================00			
	private void PopupDiscountChargeBondSelect() {
		// A one-element array lets the anonymous listener write the chosen index.
		final int MyResultOfPopupSelect[] =  { 0 };		
		TcnShowPopUp aShowPopup = new TcnShowPopUp(){
			@Override 
			protected void OnSelectIt(int indexSelected) {
				MyResultOfPopupSelect[0] = indexSelected;
					// Indexes follow the caption order: 0 charge, 1 discount, 2 bond. If a listed
					// option is not enabled, PopupCharge or PopupDiscount re-checks the permission
					// and shows a toast.
					if (MyResultOfPopupSelect[0] == 0) {
						PopupCharge();
				} 
				else if (MyResultOfPopupSelect[0] == 1) {
					PopupDiscount();											
				} 
				else if (MyResultOfPopupSelect[0] == 2) {
					PopupBond();											
				}
			}
		};
		String[] aCaption = { "SUPPLEMENTO", "SCONTO"};
		String[] aCaptionBond = { "SUPPLEMENTO", "SCONTO", "CONVENZIONE"};
		int[] aIcon = { R.drawable.app_icon_charge_offer_100x100, R.drawable.app_icon_discount_offer_100x100, R.drawable.app_icon_bond_100x100 };
		// The bond entry is offered only when "checkoutbond" is allowed. The same three-icon array
		// is passed with either caption list.
		if (Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutbond")) {
			aShowPopup.TcnIconsShowPopUp(this, aCaptionBond, aIcon);		
		}
        else
        {
        	aShowPopup.TcnIconsShowPopUp(this, aCaption, aIcon);
        }
	}


//=== PopupCarPlate ============================================================================================================00		
	private void PopupCarPlate() {	
		TcnShowPopUp aShowPopup = new TcnShowPopUp(){
			@Override 
			protected void OnDoIt() { 
				// An empty entry is saved as "?", and the editor below shows "?" as an empty
				// field.
				if( StrResult.equals("")) StrResult="?";
				// For a fare that is not prepaid, the plate is written to the check-in record
				// found by the session timestamp, then the barcode is written for the same record.
				// For a prepaid fare, only the session value changes.
				if (!Shared.sFaresObj.GetSelectedPrepayed()) {
					Shared.sTableCheckInData.FindSetAsString("fTimestamp","fCarPlate",Shared.sDrawerModule.mDrawerSessionRecordCheckInTimestamp, StrResult,true,false);
					Shared.sTableCheckInData.FindSetAsString("fTimestamp","fBarcode",Shared.sDrawerModule.mDrawerSessionRecordCheckInTimestamp, Shared.sDrawerModule.mDrawerSessionRecordCheckInBarcode,false,true);
				}
				else {
					Shared.sDrawerModule.mDrawerSessionRecordCarPlate = StrResult;
				}				
				SetCarPlate(false);
			}
		};
		// Reads the current plate from the screen, not from the session.
		String aCarPlate = mTvCarPlate.getText().toString();
		aShowPopup.TcnTextShowPopUp(this, "TARGA", ((aCarPlate.equals("?")) ? "" : aCarPlate), R.drawable.app_icon_carplate_850x300, false, false);
	}

//=== PopupCarTarget ===========================================================================================================00		
		private void PopupCarTarget() {	
			TcnShowPopUp aShowPopup = new TcnShowPopUp(){
				@Override 
				protected void OnDoIt() {
					if( StrResult.equals("")) StrResult="?";
					// Unlike the plate, a target entered for a prepaid fare is not stored, and the
					// screen is not refreshed.
					if (!Shared.sFaresObj.GetSelectedPrepayed()) {
						Shared.sTableCheckInData.FindSetAsString("fTimestamp","fCarTarget",Shared.sDrawerModule.mDrawerSessionRecordCheckInTimestamp, StrResult,true,false);
						Shared.sTableCheckInData.FindSetAsString("fTimestamp","fBarcode",Shared.sDrawerModule.mDrawerSessionRecordCheckInTimestamp, Shared.sDrawerModule.mDrawerSessionRecordCheckInBarcode,false,true);
			            SetCarTarget(false);
					}
				}
			};
			String aCarTarget = mTvCarTarget.getText().toString();
			aShowPopup.TcnTextShowPopUp(this, "CAR TARGET", ((aCarTarget.equals("?")) ? "" : aCarTarget), R.drawable.app_icon_cartarget_290x135, false, false);
		}

//=== PopupChangeFare ==========================================================================================================00		
	private void PopupChangeFare() {
		final int MyResultOfPopupSelect[] =  { 0 };		
		TcnShowPopUp aShowPopup = new TcnShowPopUp(){
			@Override 
			protected void OnSelectIt(int indexSelected) {
				MyResultOfPopupSelect[0] = indexSelected;
				// The index maps into FaresList because the captions below are built in the same
				// order.
				Shared.sFaresObj.SelectByIndex(MyResultOfPopupSelect[0]);
				// false keeps the fare just chosen instead of re-selecting the one from the
				// record. The refresh also clears discount, charge and bond.
				RefreshDetails(false);
				Shared.sDrawerModule.mDrawerSessionRecordFareChanged = "true";
			}
		};
		String[] aCaption   = new String[Shared.sFaresObj.FaresList.size()];
		int[] aIcon       	= new int[Shared.sFaresObj.FaresList.size()];
		for (int i = 0; i < Shared.sFaresObj.FaresList.size(); i++) {
			aCaption[i] = Shared.sFaresObj.FaresList.get(i).mDescription;		
			aIcon[i]    = Shared.sFaresObj.FaresList.get(i).mIconResId;							
		}
	    aShowPopup.TcnIconsShowPopUp(this, aCaption, aIcon);
	}

//=== PopupEuroFare ===========================================================================================================00		
	private void PopupEuroFare() {	
		// Only fares of type FREE or PREPAYEDFREE, compared case-insensitively, accept a typed
		// amount.
		if (Shared.sFaresObj.mFareSelected == null) return;
		if( (Shared.sFaresObj.mFareSelected.mType.toUpperCase().equals("FREE")) || (Shared.sFaresObj.mFareSelected.mType.toUpperCase().equals("PREPAYEDFREE"))) { 
			TcnShowPopUp aShowPopup = new TcnShowPopUp(){
				@Override 
				protected void OnDoIt() {	
					// The typed amount is stored first, and SetFare is told not to recalculate so
					// it is kept. Adjustments are then reset and the amount due is recomputed.
					Shared.sDrawerModule.mDrawerSessionRecordFareAmount = IntResult;
					SetFare(false,false);
		            SetDiscount(0);
		        	SetCharge(0);
		        	SetBond(0);
				}
			};
			aShowPopup.TcnEuroNumberInputShowPopUp(
					this,
					"TARIFFA",
					Shared.sTableEnvironmentData.FindGetAsInteger("fKey", "fValue","TcnEuroNumberPickerShowPopUpEuroFareBase",0),
					Shared.sTableEnvironmentData.FindGetAsInteger("fKey", "fValue","TcnEuroNumberPickerShowPopUpEuroFareMin",0),
					Shared.sTableEnvironmentData.FindGetAsInteger("fKey", "fValue","TcnEuroNumberPickerShowPopUpEuroFareMax",10000),
					Shared.sTableEnvironmentData.FindGetAsInteger("fKey", "fValue","TcnEuroNumberPickerShowPopUpEuroFareAdd",100),
					R.drawable.app_icon_cashflow_1024x1024
			);		
		}
	}		
	//=== PopupShoppingCart =========================================================================================================00		
		private void PopupShoppingCart() {	
			TcnShowPopUp aShowPopup = new TcnShowPopUp(){
				@Override 
				protected void OnSelectIt(int indexSelected) {
					AskDeleteShoppingCart(indexSelected);
				}
			};
			// Reads the sale list from the record the earlier lookup selected. Nothing is shown
			// when it is null or not a list.
			Object value = Shared.sTableCheckInData.GetAsObject(Shared.sTableCheckInData.mRecordIndex, "fSaleList");
			if( value == null) return;
			if (value instanceof ArrayList<?>) {
				// Gson parses JSON objects into LinkedTreeMap, so each sale is a map keyed by
				// field name.
				ArrayList<LinkedTreeMap<String, ?>> values = (ArrayList<LinkedTreeMap<String, ?>>) value;
				String[] aCaption = new String[values.size()];
				String[] aValue   = new String[values.size()];
				int i = 0;
				for (LinkedTreeMap<String, ?> map : values) {
					aCaption[i] = TncJson.TcnJsonGetStringValue(map.get("fItemDescription"));
					// Each row shows the sale's fTopayAmount, which is the value a deletion would
					// remove from the sales total.
					aValue[i]   = "€ "+TcnEuroConversion.TcnLongIntToEuroCent(TncJson.TcnJsonGetIntegerValue(map.get("fTopayAmount")));
					i++;
				}
				aShowPopup.TcnTextValueShowPopUp(this, aCaption, aValue, "STORNO VENDITE", R.drawable.app_icon_shoppingcart_450x220);				
			}			
		}
	
	//=== AskDeleteShoppingCart =========================================================================================================00		
		final int MyShoppingCartRowSelected[] =  { 0 };		
		/**
		 * Saves the row in the shared array so the confirm listener deletes the row that was
		 * picked.
		 */
		private void AskDeleteShoppingCart(int indexSelected) {	
			MyShoppingCartRowSelected[0] = indexSelected;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);		
			Object value = Shared.sTableCheckInData.GetAsObject(Shared.sTableCheckInData.mRecordIndex, "fSaleList");
			if( value == null) return;
			@SuppressWarnings("unchecked")
			LinkedTreeMap<String, String> map = (LinkedTreeMap<String, String>) ((ArrayList<?>)value).get(MyShoppingCartRowSelected[0]);
			builder.setTitle("Conferma Strono .... ");
			builder.setMessage("Sei sicuro di stornare l'addebito?" + '\n' + map.get("fItemDescription"));
			builder.setIcon(R.drawable.ic_menu_gallery);
			builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//=== Aggiorna dati ...
					Shared.sShoppingCartModule.DeleteSaleRecord(mCheckInId, MyShoppingCartRowSelected[0]);	
					RefreshDetails(false);
					dialog.cancel();
				}
			});
			builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.show();
		}
		//=== TestRegister =============================================================================================================00
		final CheckOutModuleDetail MyActivity = this;
		public void TestRegister() {
			// The warning path runs only when the payment table has rows, a register driver
			// exists, and that driver reports an error. Otherwise the payment confirmation opens
			// at once.
			if ((Shared.sTablePaymentData.GetRecordCount() != 0) && (Shared.sTcnRegisterDriver != null) && (Shared.sTcnRegisterDriver.IsError())) {
			    // Plays the default notification sound to draw the operator's attention to the
			    // register error.
			    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			    r.play();
			    new AlertDialog.Builder(this, 4)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("ParCare - CheckOut")
				.setMessage("!!!ATTENZIONE!!!\nRegistratore di cassa in errore...\nProseguo comunque ?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
						DrawerModuleAsk MyDrawerAsk = new DrawerModuleAsk(){
							@Override 
							protected void DoExecute(LinkedTreeMap aSessionRecord, boolean aTest) {	
								// DrawerModuleAsk supplies the session record and a test flag, and
								// the checkout itself runs in Shared.sCheckOutModule.
								Shared.sCheckOutModule.DoCheckOut(aSessionRecord, aTest);
							}
						};
						// Choosing Yes continues to the same payment confirmation as the normal
						// path. Choosing No does nothing.
						MyDrawerAsk.AskPayment(MyActivity, true, "ParCare - CheckOut", "Vuoi veramente eseguire CheckOut");
		            }})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) { }})
				.show();
			} 
			else {
				DrawerModuleAsk MyDrawerAsk = new DrawerModuleAsk(){
					@Override 
					protected void DoExecute(LinkedTreeMap aSessionRecord, boolean aTest) {	
						Shared.sCheckOutModule.DoCheckOut(aSessionRecord, aTest);
					}
				};
				MyDrawerAsk.AskPayment(this, true, "ParCare - CheckOut", "Vuoi veramente eseguire CheckOut");
			}
		}
		//=== AskRescan =========================================================================================================00
		private void AskRescan() {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("!!! ATTENZIONE !!!");
			builder.setMessage("CheckOut Aperto" +'\n'+"Chiudi ed esegui nuovamente la lettura" );
			builder.setIcon(R.drawable.module_info_icon_main);
			builder.show();
		}
		@Override
		protected void onNewIntent(Intent intent) {
			// A new intent carrying "finish" closes this screen, and one carrying "rescan" shows
			// the warning instead. Any other intent is ignored.
			if (intent.getBooleanExtra("finish", false)) {
				finish();
			}
			else if (intent.getBooleanExtra("rescan", false)) {
			   AskRescan();
			}
		}


}
