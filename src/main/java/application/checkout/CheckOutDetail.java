/*
 * Shows the details of one parking stay at checkout and runs the payment steps that close it.
 * onCreate fills the shared DrawerObj session record from a check-in table row, or from the
 * scanned barcode when the index is negative. RefreshDetails then recomputes fare, prepay, sales
 * and adjustments, and SetToPay derives the amount due, which is shown on screen and on the
 * external display. Image taps open popups whose callbacks write back into DrawerObj or the
 * check-in table and call the Set methods again. The execute button runs TestRegister, AskPayment,
 * AskConfirm and AskReceipt in that order, ending in CheckOutObj.DoCheckOut and finish.
 */
package application.checkout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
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

import solraren.library.android.showPopUp.TcnShowPopUp;
import solraren.library.memdatabase.TcnMemDatabase;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnEuroConversion;

public class CheckOutDetail extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Row of the stay in TableDataCheckIn. A negative value means there is no row, and every Set
	 * method then falls back to barcode-derived or fixed values.
	 */
	int CheckInIndex = 0;
	/**
	 * Scanned barcode from the intent. It is used directly only when CheckInIndex is negative, and
	 * onCreate then needs at least 12 characters to slice the timestamp.
	 */
	String CheckInBarcode = "";
	/**
	 * Raw text of the prepay and preset amounts before SetPrepay and SetPreset parse them. Text
	 * that fails to parse counts as 0.
	 */
	String StrPrepayAmount = "";
	String StrPresetAmount = "";

	RelativeLayout MainLayout;
	TextView TvIngresso;
	TextView TvCarPlate;
	LinearLayout LvCarPlate;
	ImageView IvCarPlate;
	TextView TvCarTarget;
	LinearLayout LvCarTarget;
	ImageView IvCarTarget;
	ImageView IvFare;
	TextView TvFareIcon;
	LinearLayout LvFare;
	TextView TvSosta;
	TextView TvTariffa;
	ImageView IvTariffa;
	LinearLayout LvPrepay;
	TextView TvPrepay;
	LinearLayout LvShoppingCart;
	TextView TvShoppingCart;
	ImageView  IvShoppingCart;
	TextView TvTopay;
	LinearLayout LvTopay;
	ImageView  IvToPay;
	TextView TvDiscount;
	LinearLayout LvDiscount;
	TextView TvCharge;
	LinearLayout LvCharge;
	TextView TvBond;
	LinearLayout LvBond;

	Button btnCheckOutAttachment;
	
	Button btnCheckOutExecute;

	/**
	 * Suffix naming the chosen payment method, appended to the confirmation message. When it is
	 * non-empty, AskConfirm always shows its dialog.
	 */
	String StrPaymentConfirm = "";
	
	/**
	 * Value handed to setResult. It stays 0 until the execute button is pressed and then becomes
	 * 1; onStop reports it again each time the activity stops.
	 */
	int Result;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_checkout_detail);

		// Runs before DTTimestamp is read below as the checkout moment.
		TcnDateTimeConversion.TcnSetDateTime(0);

		MainLayout = (RelativeLayout) findViewById(R.id.CheckOutDetailMainLayout);

		btnCheckOutExecute = (Button) findViewById(R.id.CheckOutDetailButtonExecute);
		btnCheckOutExecute.setOnClickListener(this);

		TvIngresso = (TextView) findViewById(R.id.CheckOutDetailtextViewIngresso);
		TvCarPlate = (TextView) findViewById(R.id.CheckOutDetailtextViewCarPlate);
		LvCarPlate = (LinearLayout) findViewById(R.id.CheckOutDetailLayoutCarPlate);
		IvCarPlate = (ImageView) findViewById(R.id.CheckOutDetailimageViewCarPlate);
		TvCarTarget = (TextView) findViewById(R.id.CheckOutDetailtextViewCarTarget);
		LvCarTarget = (LinearLayout) findViewById(R.id.CheckOutDetailLayoutCarTarget);
		IvCarTarget = (ImageView) findViewById(R.id.CheckOutDetailimageViewCarTarget);
		LvFare = (LinearLayout) findViewById(R.id.CheckOutDetailLayoutFare);
		IvFare = (ImageView) findViewById(R.id.CheckOutDetailImageViewFare);
		TvFareIcon = (TextView) findViewById(R.id.CheckOutDetailTextViewFareIcon);
		TvSosta = (TextView) findViewById(R.id.CheckOutDetailtextViewSosta);
		TvTariffa = (TextView) findViewById(R.id.CheckOutDetailtextViewTariffa);
		IvTariffa = (ImageView) findViewById(R.id.CheckOutDetailimageViewTariffa);
		LvPrepay = (LinearLayout) findViewById(R.id.CheckOutDetailLayoutPrepay);
		TvPrepay = (TextView) findViewById(R.id.CheckOutDetailtextViewPrepay);
		LvShoppingCart = (LinearLayout) findViewById(R.id.CheckOutDetailLayoutShoppingCart);
		TvShoppingCart = (TextView) findViewById(R.id.CheckOutDetailtextViewShoppingCart);
		IvShoppingCart = (ImageView) findViewById(R.id.CheckOutDetailimageViewShoppingCart);
		LvTopay = (LinearLayout) findViewById(R.id.CheckOutDetailLayoutToPay);
		TvTopay = (TextView) findViewById(R.id.CheckOutDetailtextViewToPay);
		IvToPay = (ImageView) findViewById(R.id.CheckOutDetailimageViewToPay);
		TvDiscount = (TextView) findViewById(R.id.CheckOutDetailtextViewDiscount);
		LvDiscount= (LinearLayout) findViewById(R.id.CheckOutDetailLayoutDiscount);
		TvCharge = (TextView) findViewById(R.id.CheckOutDetailtextViewCharge);
		LvCharge= (LinearLayout) findViewById(R.id.CheckOutDetailLayoutCharge);
		TvBond = (TextView) findViewById(R.id.CheckOutDetailtextViewBond);
		LvBond = (LinearLayout) findViewById(R.id.CheckOutDetailLayoutBond);
		
		IvCarPlate.setClickable(true);
		IvCarPlate.setOnClickListener(this);
		IvCarTarget.setClickable(true);
		IvCarTarget.setOnClickListener(this);
		IvFare.setClickable(true);
		IvFare.setOnClickListener(this);
		// The to-pay image is made clickable only if the logged user may apply at least one of
		// discount, charge or bond. The same three tests choose the popup in onClick.
		IvToPay.setClickable(
				Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutdiscount",0)>0||
				Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutcharge",0)>0||
				Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutbond"));
		IvToPay.setOnClickListener(this);
		IvShoppingCart.setClickable(true);
		IvShoppingCart.setOnClickListener(this);
		IvTariffa.setOnClickListener(this);
		
		Intent intent = getIntent();
		// A missing extra gives index 0, which is treated as an existing row.
		CheckInIndex = intent.getIntExtra("CheckInIndex", 0);
		CheckInBarcode = intent.getStringExtra("CheckInBarcode");
		
		// Reset on every opening; only a fare picked in PopupChangeFare sets it to true.
		Shared.DrawerObj.DrawerSessionRecordFareChanged = "false";

		// A check-in row supplies the timestamp, barcode, counter and hidden code of the stay.
		if (CheckInIndex>=0) {
			Shared.DrawerObj.DrawerSessionRecordCheckInTimestamp = Shared.TableDataCheckIn.GetAsString(CheckInIndex, "Timestamp", "");
			Shared.DrawerObj.DrawerSessionRecordCheckInBarcode = Shared.TableDataCheckIn.GetAsString(CheckInIndex, "Barcode", "");
			Shared.DrawerObj.DrawerSessionRecordCheckInCounter = Shared.TableDataCheckIn.GetAsString(CheckInIndex, "CheckInCounter", "");
			Shared.DrawerObj.DrawerSessionRecordCheckInHiddenCode = Shared.TableDataCheckIn.GetAsString(CheckInIndex, "CheckInHiddenCode", "");
		} else {
			// Without a row, the check-in timestamp is rebuilt from the barcode: a barcode
			// starting ABCDEFGHIJKL gives 20ABCDEF-GHIJKL-000. A barcode shorter than 12
			// characters throws here.
			Shared.DrawerObj.DrawerSessionRecordCheckInTimestamp = "20"+CheckInBarcode.substring(0,6)+"-"+CheckInBarcode.substring(6, 12)+"-000";
			Shared.DrawerObj.DrawerSessionRecordCheckInBarcode = CheckInBarcode;
			Shared.DrawerObj.DrawerSessionRecordCheckInCounter = "0000";
			Shared.DrawerObj.DrawerSessionRecordCheckInHiddenCode = "NOCKIN";
		}

		// The out time is the current DTTimestamp and the in time is the session timestamp just
		// set, both converted by TcnTimestampToItaDateTime.
		Shared.CheckOutObj.OutDateTime = TcnDateTimeConversion.TcnTimestampToItaDateTime(TcnDateTimeConversion.DTTimestamp);
		Shared.CheckOutObj.InDateTime = TcnDateTimeConversion.TcnTimestampToItaDateTime(Shared.DrawerObj.DrawerSessionRecordCheckInTimestamp);
		TvIngresso.setText(Shared.CheckOutObj.InDateTime);
		
		// Parking time runs from the check-in timestamp to now.
		Shared.CheckOutObj.ParkingTime = TcnDateTimeConversion.TcnTimestampToNowHourMin(Shared.DrawerObj.DrawerSessionRecordCheckInTimestamp);
		TvSosta.setText(Shared.CheckOutObj.ParkingTime);

		// Passing true lets SetFare reselect the fare from the stored suffix. Later refreshes pass
		// false, so a fare picked by hand is kept.
		RefreshDetails(true);
		
		// Attachments
		btnCheckOutAttachment = (Button)findViewById(R.id.checkout_Button_Attachment);
		btnCheckOutAttachment.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {

	            // The request is started through Shared.mActivity, so that activity, not this one,
	            // receives the result for this request code.
	            final Intent intent = new Intent(Shared.mActivity.getApplicationContext(), AttachmentsActivity.class);
	            intent.putExtra("TempFolder", false);
	            Shared.mActivity.startActivityForResult(intent, 701);
	        }
	    });

		if (Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutattachments")){
			btnCheckOutAttachment.setVisibility(View.VISIBLE);
		} else {
			btnCheckOutAttachment.setVisibility(View.GONE);
		}

		// Preset gets the session barcode, which onCreate has filled for both the row and the
		// no-row case.
		AttachmentsActivity.Preset(btnCheckOutAttachment, Shared.DrawerObj.DrawerSessionRecordCheckInBarcode, false);

		// As in TestRegister, a missing mTcnRegisterDriver is skipped.
		if (Shared.mTcnRegisterDriver != null) Shared.mTcnRegisterDriver.TestReply();

	}

	/**
	 * Rebuilds every amount in the order SetToPay needs. SetPreset comes first because SetFare
	 * passes the preset amount to the fare. Fare, prepay and sales follow, and last come discount,
	 * charge and bond reset to 0, each of which calls SetToPay. Any adjustment made before a
	 * refresh is therefore cleared.
	 */
	private void RefreshDetails(boolean aChgFareFlag) {
		
		SetPreset();
		SetFare(aChgFareFlag,true);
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
		setResult(Result);
		super.onStop();
	}

	@Override
	public void onClick(View view) {
		// This check is separate from the else-if chain below. Result becomes 1 on every press,
		// even if a later dialog is declined. It is handed to setResult before any finish.
		if (view == btnCheckOutExecute) {
			Result = 1;
			setResult(Result);
			TestRegister();
		}
		// Counts the adjustments the user may apply. Two or more open the chooser, exactly one
		// opens its own popup, and none does nothing.
		if (view == IvToPay) {
			int CheckEnabled = 0;
			if ((Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutdiscount",0)>0)) {CheckEnabled=CheckEnabled+1;}
			if ((Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutcharge",0)>0)) {CheckEnabled=CheckEnabled+1;}
			if ((Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutbond"))) {CheckEnabled=CheckEnabled+1;}
			if (CheckEnabled>1) {
				PopupDiscountChargeBondSelect();
			} else {
				if ((Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutdiscount",0)>0)) {
					PopupDiscount();
				} else {
					if ((Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutcharge",0)>0)) {
						PopupCharge();
					} else {
						if ((Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutbond"))) {
							PopupBond();
						}
					}
				}
			}
		} else if (view == IvCarPlate) {
			if (Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutcarplate")) {
				PopupCarPlate();
			} else {
				Toast.makeText(this, "Operatore non abilitato!", Toast.LENGTH_SHORT).show();
			}
		} else if (view == IvCarTarget) {
			if (Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutcartarget")) {
				PopupCarTarget();
			} else {
				Toast.makeText(this, "Operatore non abilitato!", Toast.LENGTH_SHORT).show();
			}
		} else if (view == IvFare) {
			if (Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutchngfare")) {
				PopupChangeFare();
			} else {
				Toast.makeText(this, "Operatore non abilitato!", Toast.LENGTH_SHORT).show();
			}
		} else if (view == IvShoppingCart) {
			if (Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutshoppingcart")) {
				PopupShoppingCart();
			} else {
				Toast.makeText(this, "Operatore non abilitato!", Toast.LENGTH_SHORT).show();
			}
		} else if (view == IvTariffa) {
			// There is no permission check here; PopupEuroFare itself returns unless the selected
			// fare is of a free type.
			PopupEuroFare();
		}
		
	}	

	/**
	 * aSelectFlag reselects the fare from the row's FareSuffix, or from a fixed suffix when there
	 * is no row. aCalcFlag recomputes the fare amount with Calcola. In every case the fare is
	 * preset with the check-in timestamp and preset amount, and the minutes spent are refreshed.
	 * With aCalcFlag false, the amount already in DrawerObj is kept, which PopupEuroFare relies
	 * on.
	 */
	private void SetFare(boolean aSelectFlag, boolean aCalcFlag) {
		if (aSelectFlag) {
			if (CheckInIndex>=0) {
				Shared.FaresObj.SelectBySuffix(Shared.TableDataCheckIn.GetAsString(CheckInIndex, "FareSuffix", ""));
			} else {
				Shared.FaresObj.SelectBySuffix("000000");
			}
		}

		Shared.FaresObj.FareSelected.Preset(Shared.DrawerObj.DrawerSessionRecordCheckInTimestamp,Shared.DrawerObj.DrawerSessionRecordPresetAmount);
		Shared.DrawerObj.DrawerSessionRecordTimeSpent = TcnDateTimeConversion.TcnTimestampToNowMin(Shared.DrawerObj.DrawerSessionRecordCheckInTimestamp);
		if (aCalcFlag) {
			Shared.DrawerObj.DrawerSessionRecordFareAmount = Shared.FaresObj.FareSelected.Calcola();
		}
		TvTariffa.setText("€ " + TcnEuroConversion.TcnLongIntToEuroCent(Shared.DrawerObj.DrawerSessionRecordFareAmount));
		TvFareIcon.setBackgroundDrawable(Shared.mActivity.getResources().getDrawable(Shared.FaresObj.GetSelectedIconResId()));
		TvFareIcon.setText(Shared.FaresObj.GetSelectedIconText());
	}

	private void SetPrepay() {
		if (CheckInIndex>=0) {
			StrPrepayAmount = Shared.TableDataCheckIn.GetAsString(CheckInIndex, "PrepayAmount", "");
		} else {
			StrPrepayAmount = "0";
		}
		// A missing column gives an empty string, which fails parsing and is treated as no prepay.
		// Only a positive prepay shows its row.
		try {
			Shared.DrawerObj.DrawerSessionRecordPrepayAmount = Integer.parseInt(StrPrepayAmount);
		} catch(NumberFormatException e) { 
			Shared.DrawerObj.DrawerSessionRecordPrepayAmount=0;
		}
		if (Shared.DrawerObj.DrawerSessionRecordPrepayAmount > 0) {
			TvPrepay.setText("€ " + TcnEuroConversion.TcnLongIntToEuroCent(Shared.DrawerObj.DrawerSessionRecordPrepayAmount));
			TvPrepay.setVisibility(View.VISIBLE);
			LvPrepay.setVisibility(View.VISIBLE);
		} else {
			TvPrepay.setText("");
			TvPrepay.setVisibility(View.GONE);
			LvPrepay.setVisibility(View.GONE);
		}	
	}

	/**
	 * Must run before SetFare, which reads DrawerSessionRecordPresetAmount.
	 */
	private void SetPreset() {
		if (CheckInIndex>=0) {
			StrPresetAmount = Shared.TableDataCheckIn.GetAsString(CheckInIndex, "PresetAmount", "");
		} else {
			StrPresetAmount = "0";
		}
		try {
			Shared.DrawerObj.DrawerSessionRecordPresetAmount = Integer.parseInt(StrPresetAmount);
		} catch(NumberFormatException e) { 
			Shared.DrawerObj.DrawerSessionRecordPresetAmount=0;
		}
	}

	private void SetShoppingCart() {
		// The sales total for the session barcode feeds SetToPay; its row is shown only when
		// positive.
		Shared.DrawerObj.DrawerSessionRecordSalesAmount=Shared.ShoppingCartObj.GetSalesList(Shared.DrawerObj.DrawerSessionRecordCheckInBarcode);
		if (Shared.DrawerObj.DrawerSessionRecordSalesAmount > 0) {
			TvShoppingCart.setText("€ " + TcnEuroConversion.TcnLongIntToEuroCent(Shared.DrawerObj.DrawerSessionRecordSalesAmount));
			TvShoppingCart.setVisibility(View.VISIBLE);
			LvShoppingCart.setVisibility(View.VISIBLE);
		} else {
			TvShoppingCart.setText("");
			TvShoppingCart.setVisibility(View.GONE);
			LvShoppingCart.setVisibility(View.GONE);
		}	
	}

	/**
	 * Stores the amount, shows it with a minus sign when positive or hides the row at 0, then
	 * recomputes the amount due. SetCharge and SetBond follow the same pattern, with a plus and a
	 * minus sign respectively.
	 */
	private void SetDiscount(int aAmount) {
		Shared.DrawerObj.DrawerSessionRecordDiscountAmount = aAmount;
		if (aAmount > 0) {
			TvDiscount.setText("-€ " + TcnEuroConversion.TcnLongIntToEuroCent(aAmount));
			TvDiscount.setVisibility(View.VISIBLE);
			LvDiscount.setVisibility(View.VISIBLE);
		} else {
			TvDiscount.setText("");
			TvDiscount.setVisibility(View.GONE);
			LvDiscount.setVisibility(View.GONE);
		}	
		SetToPay();
	}

	private void SetCharge(int aAmount) {
		Shared.DrawerObj.DrawerSessionRecordChargeAmount = aAmount;
		if (aAmount > 0) {
			TvCharge.setText("+€ " + TcnEuroConversion.TcnLongIntToEuroCent(aAmount));
			TvCharge.setVisibility(View.VISIBLE);
			LvCharge.setVisibility(View.VISIBLE);
		} else {
			TvCharge.setText("");
			TvCharge.setVisibility(View.GONE);
			LvCharge.setVisibility(View.GONE);
		}	
		SetToPay();
	}

	private void SetBond(int aAmount) {
		Shared.DrawerObj.DrawerSessionRecordBondAmount = aAmount;
		if (aAmount > 0) {
			TvBond.setText("-€ " + TcnEuroConversion.TcnLongIntToEuroCent(aAmount));
			TvBond.setVisibility(View.VISIBLE);
			LvBond.setVisibility(View.VISIBLE);
		} else {
			TvBond.setText("");
			TvBond.setVisibility(View.GONE);
			LvBond.setVisibility(View.GONE);
		}	
		SetToPay();
	}

	private void SetToPay() {
		// Worked example: fare 1000, prepay 200, discount 100, charge 50, sales 300 and bond 0
		// give 1000-200-100+50+300-0 = 1050. A negative total, such as fare 500 with prepay 800,
		// is clamped to 0.
		Shared.DrawerObj.DrawerSessionRecordTopayAmount = Shared.DrawerObj.DrawerSessionRecordFareAmount-Shared.DrawerObj.DrawerSessionRecordPrepayAmount-Shared.DrawerObj.DrawerSessionRecordDiscountAmount+Shared.DrawerObj.DrawerSessionRecordChargeAmount+Shared.DrawerObj.DrawerSessionRecordSalesAmount-Shared.DrawerObj.DrawerSessionRecordBondAmount;
		if (Shared.DrawerObj.DrawerSessionRecordTopayAmount < 0) {
			Shared.DrawerObj.DrawerSessionRecordTopayAmount=0;
		} 
		TvTopay.setText("€ " + TcnEuroConversion.TcnLongIntToEuroCent(Shared.DrawerObj.DrawerSessionRecordTopayAmount));
		TvTopay.setVisibility(View.VISIBLE);
		LvTopay.setVisibility(View.VISIBLE);
		
		//Display
		String StrFirstLine = Shared.TableConfDisplay.FindAsString("Device", "PaymentFirstLine", TcnMemDatabase.DeviceId, "Totale da pagare");
		String StrAmountSuffix = Shared.TableConfDisplay.FindAsString("Device", "PaymentAmountSuffix", TcnMemDatabase.DeviceId, " EURO");
		Shared.mTcnDisplayDriver.DisplayTxLine(StrFirstLine, 0, 1);
		Shared.mTcnDisplayDriver.DisplayTxLine(TcnEuroConversion.TcnLongIntToEuroCent(Shared.DrawerObj.DrawerSessionRecordTopayAmount)+StrAmountSuffix, 1, 1);
	}
	
	/**
	 * Variant that shows ? when there is no row and hides the plate row when the plate is empty;
	 * RefreshDetails calls SetCarPlate instead.
	 */
	private void SetCarPlateOld() {
		if (CheckInIndex>=0) {
			Shared.DrawerObj.DrawerSessionRecordCarPlate = Shared.TableDataCheckIn.GetAsString(CheckInIndex, "CarPlate", "");
		} else {
			Shared.DrawerObj.DrawerSessionRecordCarPlate = "?";
		}
		if (!Shared.DrawerObj.DrawerSessionRecordCarPlate.equals("")) {
			TvCarPlate.setText(Shared.DrawerObj.DrawerSessionRecordCarPlate);
			TvCarPlate.setVisibility(View.VISIBLE);
			LvCarPlate.setVisibility(View.VISIBLE);
		} else {
			TvCarPlate.setText("");
			TvCarPlate.setVisibility(View.GONE);
			LvCarPlate.setVisibility(View.GONE);
		}	
	}

	/**
	 * aTestCarPlate true clears the session plate first, and a check-in row then overwrites it
	 * from the table. Without a row and with false, the plate already in DrawerObj is kept, which
	 * is what PopupCarPlate needs for prepayed fares. The row stays visible even when empty.
	 */
	private void SetCarPlate(boolean aTestCarPlate) {
		if (aTestCarPlate) {Shared.DrawerObj.DrawerSessionRecordCarPlate = "";}
		if (CheckInIndex>=0) {
			Shared.DrawerObj.DrawerSessionRecordCarPlate = Shared.TableDataCheckIn.GetAsString(CheckInIndex, "CarPlate", "");
		}
		TvCarPlate.setText(Shared.DrawerObj.DrawerSessionRecordCarPlate);
		TvCarPlate.setVisibility(View.VISIBLE);
		LvCarPlate.setVisibility(View.VISIBLE);
	}

	/**
	 * Same pattern as SetCarPlateOld, applied to the car target.
	 */
	private void SetCarTargetOld() {
		if (CheckInIndex>=0) {
			Shared.DrawerObj.DrawerSessionRecordCarTarget = Shared.TableDataCheckIn.GetAsString(CheckInIndex, "CarTarget", "");
		} else {
			Shared.DrawerObj.DrawerSessionRecordCarTarget = "?";
		}
		if (!Shared.DrawerObj.DrawerSessionRecordCarTarget.equals("")) {
			TvCarTarget.setText(Shared.DrawerObj.DrawerSessionRecordCarTarget);
			TvCarTarget.setVisibility(View.VISIBLE);
			LvCarTarget.setVisibility(View.VISIBLE);
		} else {
			TvCarTarget.setText("");
			TvCarTarget.setVisibility(View.GONE);
			LvCarTarget.setVisibility(View.GONE);
		}	
	}

	/**
	 * Same rules as SetCarPlate, applied to the car target: true clears it, and a row reloads it
	 * from the table.
	 */
	private void SetCarTarget(boolean aTestCarTarget) {
		if (aTestCarTarget) {Shared.DrawerObj.DrawerSessionRecordCarTarget = "";}
		if (CheckInIndex>=0) {
			Shared.DrawerObj.DrawerSessionRecordCarTarget = Shared.TableDataCheckIn.GetAsString(CheckInIndex, "CarTarget", "");
		}
		TvCarTarget.setText(Shared.DrawerObj.DrawerSessionRecordCarTarget);
		TvCarTarget.setVisibility(View.VISIBLE);
		LvCarTarget.setVisibility(View.VISIBLE);
	}

	private void PopupDiscount() {
		// Clearing the old discount first recomputes the to-pay amount, so the value handed to the
		// picker does not already include a previous discount.
		SetDiscount(0);
		
		// The permission value must be positive, and the same value is also passed to the picker.
		if (Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutdiscount",0) <= 0) {
			Toast.makeText(this, "Operatore non abilitato!", Toast.LENGTH_SHORT).show();		
		} else {
			new TcnShowPopUp() { 
				@Override 
				protected void OnDoIt() {
					SetDiscount(IntResult);
				}
			}.TcnEuroNumberPickerShowPopUp(
					CheckOutDetail.this,
					"SCONTO",
					Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutdiscount",0),
					0,
					Shared.DrawerObj.DrawerSessionRecordTopayAmount,
					Shared.TableConfParameters.GetAsInteger(0, "TcnEuroNumberPickerShowPopUpEuroDiscountStep", 100),
					Shared.TableConfParameters.GetAsInteger(0, "TcnEuroNumberPickerShowPopUpEuroDiscountSubAddStep", 1000),
					R.drawable.app_icon_discount_offer_100x100);		
		}
	}

	private void PopupCharge() {
		// The charge is cleared in the same way. The picker gets the fixed literal 10000 where the
		// discount popup passes the to-pay amount.
		SetCharge(0);
		
		if (Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutcharge",0) <= 0) {
			Toast.makeText(this, "Operatore non abilitato!", Toast.LENGTH_SHORT).show();		
		} else {
			new TcnShowPopUp() { 
				@Override 
				protected void OnDoIt() {
					SetCharge(IntResult);
				}
			}.TcnEuroNumberPickerShowPopUp(
					CheckOutDetail.this,
					"SUPPLEMENTO",
					Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutcharge",0),
					0,
					10000,
					Shared.TableConfParameters.GetAsInteger(0, "TcnEuroNumberPickerShowPopUpEuroChargeStep", 100),
					Shared.TableConfParameters.GetAsInteger(0, "TcnEuroNumberPickerShowPopUpEuroChargeSubAddStep", 1000),
					R.drawable.app_icon_charge_offer_100x100);		
		}
	}

	private void PopupBond() {
		if (!Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutbond")) {
			Toast.makeText(this, "Operatore non abilitato!", Toast.LENGTH_SHORT).show();		
		} else {
			// An empty bond list only shows a toast.
			if (Shared.BondsObj.BondsList.size()==0) {
				Toast.makeText(this, "Nessuna convenzione attiva!", Toast.LENGTH_SHORT).show();					
			} else {
				TcnShowPopUp PopUpBond = new TcnShowPopUp() {
					@Override
					protected void OnSelectIt(int aIndex) {
						AskApplyBond(aIndex);
					}
				};
				// Names and icons are built as parallel arrays, so the index returned by
				// OnSelectIt matches BondsList.
				String[] BondArrayName = new String[Shared.BondsObj.BondsList.size()];
				int[] BondArrayIcon = new int[Shared.BondsObj.BondsList.size()];
				int Index = 0;
				for (Index=0; Index<Shared.BondsObj.BondsList.size(); Index++) {
					BondArrayName[Index] = Shared.BondsObj.BondsList.get(Index).mName;
					BondArrayIcon[Index] = R.drawable.app_icon_bond_100x100;
				}
				
				PopUpBond.TcnIconsShowPopUp(this, BondArrayName, BondArrayIcon);
			}
		}
	}

	private void PopupDiscountChargeBondSelect() {
		TcnShowPopUp PopUp = new TcnShowPopUp() {
			@Override
			protected void OnSelectIt(int aIndex) {
				if(aIndex==0) { //SUPPLEMENTO
					PopupCharge();
				} else if (aIndex==1) { //SCONTO
					PopupDiscount();
				} else if (aIndex==2) { //CONVENZIONE
					PopupBond();
				}
			}
		};

		// Without bond permission only the first two labels are shown, so index 2 is never
		// selected.
		String[] ArrayStrBtn = {"SUPPLEMENTO", "SCONTO"};
		String[] ArrayStrBtnWithBond = {"SUPPLEMENTO", "SCONTO", "CONVENZIONE"}; int[] ArrayIcons = {R.drawable.app_icon_charge_offer_100x100,R.drawable.app_icon_discount_offer_100x100,R.drawable.app_icon_bond_100x100};
		
		if (Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutbond")) {
			PopUp.TcnIconsShowPopUp(this, ArrayStrBtnWithBond, ArrayIcons); 
		} else {
			PopUp.TcnIconsShowPopUp(this, ArrayStrBtn, ArrayIcons); 
		}
		
	}
	
	private void PopupCarPlate() {
		TcnShowPopUp Popup = new TcnShowPopUp() { 
			@Override 
			protected void OnDoIt() {
				
				// An empty entry is stored as ?. When the popup reopens, a ? label is shown as an
				// empty field.
				if (StrResult.equals("")) StrResult = "?";
				// For a fare that is not prepayed, the plate is written to the check-in row found
				// by the session timestamp and the barcode is then set on the same row. For a
				// prepayed fare only the session record changes.
				if (!Shared.FaresObj.GetSelectedPrepayed()) {
					Shared.TableDataCheckIn.SetAsString("Timestamp", "CarPlate",Shared.DrawerObj.DrawerSessionRecordCheckInTimestamp, StrResult, true, false);
					Shared.TableDataCheckIn.SetAsString("Timestamp", "Barcode",Shared.DrawerObj.DrawerSessionRecordCheckInTimestamp, Shared.DrawerObj.DrawerSessionRecordCheckInBarcode, false, true);
				} else {
					Shared.DrawerObj.DrawerSessionRecordCarPlate = StrResult;
				}
				SetCarPlate(false);
			}
		};

		String StrDefaultLabel = TvCarPlate.getText().toString();
		StrDefaultLabel = (StrDefaultLabel.equals("?"))?"":StrDefaultLabel;
		Popup.TcnTextShowPopUp(
				this, 
				"TARGA", 
				StrDefaultLabel,
				R.drawable.app_icon_carplate_850x300,      
				false);		

	}

	private void PopupCarTarget() {
		TcnShowPopUp Popup = new TcnShowPopUp() { 
			@Override 
			protected void OnDoIt() {
				
				// Unlike the plate, a car target entered for a prepayed fare is not stored, and
				// the display is not refreshed.
				if (StrResult.equals("")) StrResult = "?";
				if (!Shared.FaresObj.GetSelectedPrepayed()) {
					Shared.TableDataCheckIn.SetAsString("Timestamp", "CarTarget",Shared.DrawerObj.DrawerSessionRecordCheckInTimestamp, StrResult, true, false);
					Shared.TableDataCheckIn.SetAsString("Timestamp", "Barcode",Shared.DrawerObj.DrawerSessionRecordCheckInTimestamp, Shared.DrawerObj.DrawerSessionRecordCheckInBarcode, false, true);
					SetCarTarget(false);
				}
			}
		};
		
		String StrDefaultLabel = TvCarTarget.getText().toString();
		StrDefaultLabel = (StrDefaultLabel.equals("?"))?"":StrDefaultLabel;
		Popup.TcnTextShowPopUp(
				this, 
				"CAR TARGET", 
				StrDefaultLabel,
				R.drawable.app_icon_cartarget_290x135,      
				false);		

	}

	private void PopupChangeFare() {
		TcnShowPopUp Popup = new TcnShowPopUp() {
			@Override
			protected void OnSelectIt(int aIndex) {
				// RefreshDetails(false) keeps this choice, since true would reselect by suffix.
				// The fare amount is recalculated and all adjustments reset.
				Shared.FaresObj.SelectByIndex(aIndex);
				RefreshDetails(false);
				Shared.DrawerObj.DrawerSessionRecordFareChanged = "true";
			}
		};
		// Labels and icons are parallel arrays, so aIndex in OnSelectIt maps straight back to
		// FaresList.
		String[] ArrayLabels = new String[Shared.FaresObj.FaresList.size()];
		int[] ArrayIcons = new int[Shared.FaresObj.FaresList.size()];
		for (int i=0; i<Shared.FaresObj.FaresList.size(); i++) {
			ArrayLabels[i] = Shared.FaresObj.FaresList.get(i).mLabel;
			ArrayIcons[i] = Shared.FaresObj.FaresList.get(i).mIconResId;
		}
		Popup.TcnIconsShowPopUp(this, ArrayLabels, ArrayIcons);  
	}

	private void PopupEuroFare() {
		
		// Manual fare entry applies only to FREE and PREPAYEDFREE fare types, compared ignoring
		// case.
		if (Shared.FaresObj.FareSelected == null) {return;}
		if ((!Shared.FaresObj.FareSelected.mType.toUpperCase().equals("FREE"))&&(!Shared.FaresObj.FareSelected.mType.toUpperCase().equals("PREPAYEDFREE"))){return;}
		
		new TcnShowPopUp() { 
			@Override 
			protected void OnDoIt() {
				// The typed value becomes the fare. SetFare(false,false) redisplays it without
				// reselecting or running Calcola, and the adjustments are reset so SetToPay
				// recomputes from the new fare.
				Shared.DrawerObj.DrawerSessionRecordFareAmount = IntResult; 
				SetFare(false,false);
				SetDiscount(0);
				SetCharge(0);
				SetBond(0);
			}
		}.TcnEuroNumberPickerShowPopUp(
				CheckOutDetail.this,
				"TARIFFA",
				0,
				0,
				Shared.TableConfParameters.GetAsInteger(0, "TcnEuroNumberPickerShowPopUpEuroFareMax", 10000),
				Shared.TableConfParameters.GetAsInteger(0, "TcnEuroNumberPickerShowPopUpEuroFareStep", 100),
				Shared.TableConfParameters.GetAsInteger(0, "TcnEuroNumberPickerShowPopUpEuroFareSubAddStep", 1000),
				R.drawable.app_icon_cashflow_1024x1024);		
	}

	
	private void PopupShoppingCart() {
		TcnShowPopUp Popup = new TcnShowPopUp() {
			@Override
			protected void OnSelectIt(int aIndex) {
				AskDeleteShoppingCart(aIndex);
			}
		};
		// Rows come from TableDataSale.Answer, and the chosen index is passed on to
		// DeleteSaleRecord.
		String[] ArrayLabels = new String[Shared.TableDataSale.Answer.size()];
		String[] ArrayValues = new String[Shared.TableDataSale.Answer.size()];
		for (int i=0; i<Shared.TableDataSale.Answer.size(); i++) {
			ArrayLabels[i] = Shared.TableDataSale.GetAsString(i,"ItemDescription","",Shared.TableDataSale.Answer);
			ArrayValues[i] = "€ " + TcnEuroConversion.TcnLongIntToEuroCent(Shared.TableDataSale.GetAsInteger(i,"TopayAmount",0,Shared.TableDataSale.Answer));
		}
		Popup.TcnTextValueShowPopUp(this, ArrayLabels, ArrayValues, "STORNO VENDITE", R.drawable.app_icon_shoppingcart_450x220);  
	}

	private void AskDeleteShoppingCart(final int aIndex) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Conferma Strono .... ");  
		alert.setMessage("Sei sicuro di stornare l'addebito?\n"+Shared.TableDataSale.GetAsString(aIndex,"ItemDescription","",Shared.TableDataSale.Answer)); 
		
		alert.setIcon(R.drawable.ic_menu_gallery);

		//YES
		alert.setPositiveButton("SI",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				// After the deletion, RefreshDetails(false) recomputes the sales total and the
				// amount due, which also resets discount, charge and bond.
				Shared.ShoppingCartObj.DeleteSaleRecord(aIndex);
				RefreshDetails(false);
				dialog.cancel();
			}
		});

		//NO
		alert.setNegativeButton("NO",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	
	private void AskApplyBond(final int aIndex) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Conferma Convenzione .... ");  
		alert.setMessage("Sei sicuro di applicare la convenzione?\n"+Shared.BondsObj.BondsList.get(aIndex).mName);   
		
		alert.setIcon(R.drawable.ic_menu_gallery);

		//YES
		alert.setPositiveButton("SI",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				// The bond is computed by that bond's Calcola from the fare amount, not from the
				// amount due.
				SetBond(Shared.BondsObj.BondsList.get(aIndex).Calcola(Shared.DrawerObj.DrawerSessionRecordFareAmount));
				dialog.cancel();
			}
		});

		//NO
		alert.setNegativeButton("NO",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				// Declining removes any bond already applied.
				SetBond(0);
				dialog.cancel();
			}
		});
		alert.show();
	}
	public void TestRegister() {  
		
		// Goes straight to payment when no payment methods are configured, when no register driver
		// exists, or when the driver reports no error. Only a driver in error triggers the sound
		// and the warning.
		if ((Shared.TableConfPayment.GetRecordCount()==0)||(Shared.mTcnRegisterDriver==null)||(!Shared.mTcnRegisterDriver.IsError())) {
			AskPayment();
		} else {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			r.play();		
			new AlertDialog.Builder(this,android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("ParCare - CheckOut")
					.setMessage("!!!ATTENZIONE!!!\nRegistratore di cassa in errore...\nProseguo comunque ?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Yes continues with AskPayment anyway. No leaves the screen
									// open with Result already set to 1.
									CheckOutDetail.this.AskPayment();
								} // end of onClick
							}) // end of Yes button
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// just close the dialog box;
								} // end of onClick
							}).show(); // end of No button
			
		} 
	}
	

	public void AskPayment() {
		// With payment methods configured, the user picks one and its name, code and invoice flag
		// go to the session record. Without any, these fields are cleared and confirmation follows
		// directly.
		if (Shared.TableConfPayment.GetRecordCount() > 0) {
			TcnShowPopUp Popup = new TcnShowPopUp() { 
				@Override 
				protected void OnSelectIt(int aIndex) { 
					StrPaymentConfirm = "\nCON " + Shared.TableConfPayment.GetAsString(aIndex, "Name").toUpperCase();
					Shared.DrawerObj.DrawerSessionRecordPaymentName = Shared.TableConfPayment.GetAsString(aIndex, "Name"); 
					Shared.DrawerObj.DrawerSessionRecordPaymentCode = Shared.TableConfPayment.GetAsString(aIndex, "Code");
					Shared.DrawerObj.DrawerSessionRecordPaymentInvoice = Shared.TableConfPayment.GetAsBoolean(aIndex, "Invoice");
					AskConfirm();
				}
			};
			String[] ArrayLabels = new String[Shared.TableConfPayment.GetRecordCount()]; 
			int[] ArrayIcons = new int[Shared.TableConfPayment.GetRecordCount()];
			for (int i=0; i<Shared.TableConfPayment.GetRecordCount(); i++) {
				ArrayLabels[i] = Shared.TableConfPayment.GetAsString(i,"Name","");
				// Icons are found by a resource name built from the lower-cased code; for example,
				// code CASH looks up app_icon_payment_cash_150x100. getIdentifier returns 0 when
				// no such drawable exists.
				ArrayIcons[i] = Shared.mActivity.getResources().getIdentifier("app_icon_payment_" + Shared.TableConfPayment.GetAsString(i,"Code").toLowerCase() + "_150x100", "drawable", Shared.mActivity.getPackageName());
			}
			Popup.TcnIconsShowPopUp(this, ArrayLabels, ArrayIcons);
		} else {
			StrPaymentConfirm = "";
			Shared.DrawerObj.DrawerSessionRecordPaymentName = ""; 
			Shared.DrawerObj.DrawerSessionRecordPaymentCode = "";
			Shared.DrawerObj.DrawerSessionRecordPaymentInvoice = false;
			AskConfirm();
		}
	}

	public void AskConfirm() {

		// Announces the amount due through Shared.TTSDisplay before any dialog appears.
		String StatusText = "Pagare " + TcnEuroConversion.TcnLongIntToEuroCentTextToSpeech(Shared.DrawerObj.DrawerSessionRecordTopayAmount);
		Shared.TTSDisplay(StatusText);
		// The dialog appears when the user has checkoutconfirm or a payment method was picked;
		// otherwise AskReceipt runs at once.
		if (Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutconfirm")|| !StrPaymentConfirm.equals("")) {
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("ParCare - CheckOut").setMessage("Vuoi veramente eseguire CheckOut" + StrPaymentConfirm + " ?")
			.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							AskReceipt();
						} // end of onClick
					}) // end of Yes button
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// just close the dialog box;
						} // end of onClick
					}).show(); // end of No button
		} else {
			AskReceipt();
		}
	}

	public void AskReceipt() {
		// DoCheckOut's second argument follows the receipt answer and is true when the user is not
		// asked. Every path calls finish after DoCheckOut.
		if (!Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutaskreceipt")) {
			Shared.CheckOutObj.DoCheckOut(CheckInIndex,true);
			finish();
		} else {
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("ParCare - CheckOut").setMessage("Vuoi Stampare la Ricevuta ?")
			.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Shared.CheckOutObj.DoCheckOut(CheckInIndex,true);
					finish();
				} // end of onClick
			}) // end of Yes button
			.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Shared.CheckOutObj.DoCheckOut(CheckInIndex,false);
					finish();
				} // end of onClick
			}).show(); // end of No button
		}
	}


	/**
	 * Warning dialog with no buttons; it closes only through the platform's cancel handling.
	 */
	private void AskRescan() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("!!! ATTENZIONE !!!");  
		alert.setMessage("CheckOut Aperto\nChiudi ed esegui nuovamente la lettura");   
		
		alert.setIcon(R.drawable.module_info_icon_main);

		alert.show();
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		// A finish extra closes the screen; otherwise a rescan extra shows the warning. Both
		// default to false, so any other intent does nothing.
		if(intent.getBooleanExtra("finish", false)) {
			finish();
		} else if(intent.getBooleanExtra("rescan", false)){
			AskRescan();
		}
	}

	
}
