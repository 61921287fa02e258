/*
 * Drives a parking check-in form: the constructor binds the form's views and click handlers, Show
 * prepares the form for the logged-in user's permissions, and Execute validates input before
 * calling DoCheckIn. DoCheckIn advances a persisted three-digit counter, then either hands a
 * prepaid fare's barcode to the checkout object or saves a record, queues printed tickets, sends
 * an SMS and stores attachments. The amounts, the counter and the EditText contents are shared
 * state read by the save, print and SMS methods. So Reset, which clears them, runs only after all
 * of these. The fare choice lives in Shared.FaresObj, which Show, Reset, Execute and DoCheckIn all
 * read or change.
 */
package application.checkin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.attachments.AttachmentsActivity;
import application.common.R;
import application.common.Shared;
import application.printers.ParcareDocument;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.showPopUp.TcnShowPopUp;
import solraren.library.memdatabase.TcnMemDatabase;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnEuroConversion;

public class CheckInClass {
	
	/**
	 * Host activity, used to look up views, show toasts and dialogs, and start the attachments
	 * activity.
	 */
	private Activity mActivity;
	/**
	 * Prepaid amount in the int form passed to TcnEuroConversion. It is 0 when there is no
	 * prepayment, and only a value above 0 creates a Prepay session record or adds a PrepayAmount
	 * line to tickets and SMS.
	 */
	int PrePayAmount=0;
    /**
     * Amount for a preset fare. DoCheckIn refuses to proceed for a preset fare while this is 0.
     */
    int PresetAmount=0;
	/**
	 * Last counter value issued by DoCheckIn, kept in 1 to 999. The print methods read it after
	 * DoCheckIn has set it.
	 */
	int CheckInCounter=0;
	
	/**
	 * Set true by Show, and false by Hide and Reset. Reset clears it without hiding the layout.
	 */
	public boolean Visible=false;
	public RelativeLayout LayoutMain;
	LinearLayout LayoutCarPlate;
	LinearLayout LayoutCarTarget;
	LinearLayout LayoutSms;
	LinearLayout LayoutPrepay;
	ImageView IvPrepay;
	TextView TvPrepay;
    public LinearLayout LayoutPreset;
    ImageView IvPreset;
    TextView TvPreset;
	EditText EtCarPlate;
	EditText EtCarTarget;
	EditText EtSmsPhoneNo;
	public LinearLayout FaresLayout;
	public TextView FareSelectedTextView;
	public RadioGroup FaresRadioGroup;
	Button btnCheckInExecute;
    Button btnCheckInAttachment;
	
	
	/**
	 * All views must exist in the activity's layout, since each lookup is cast and used without a
	 * null check. The form starts hidden.
	 */
	public CheckInClass(Activity activity) {
		super();
		
		mActivity = activity;

		LayoutMain = (RelativeLayout) mActivity.findViewById(R.id.checkin_Layout_Main);
		LayoutMain.setVisibility(View.GONE);
		
		LayoutCarPlate = (LinearLayout) mActivity.findViewById(R.id.checkin_Layout_Targa);
		LayoutCarTarget = (LinearLayout) mActivity.findViewById(R.id.checkin_Layout_CarTarget);
		LayoutSms = (LinearLayout) mActivity.findViewById(R.id.checkin_Layout_Sms);
		LayoutPrepay = (LinearLayout) mActivity.findViewById(R.id.checkin_Layout_Prepay);
		IvPrepay = (ImageView) mActivity.findViewById(R.id.checkin_ImageView_Prepay);
		TvPrepay = (TextView) mActivity.findViewById(R.id.checkin_TextView_Prepay);
        LayoutPreset = (LinearLayout) mActivity.findViewById(R.id.checkin_Layout_Preset);
        IvPreset = (ImageView) mActivity.findViewById(R.id.checkin_ImageView_Preset);
        TvPreset = (TextView) mActivity.findViewById(R.id.checkin_TextView_Preset);
		EtCarPlate = (EditText) mActivity.findViewById(R.id.checkin_EditText_Targa);
		EtCarTarget = (EditText) mActivity.findViewById(R.id.checkin_EditText_CarTarget);
		EtSmsPhoneNo = (EditText) mActivity.findViewById(R.id.checkin_EditText_SmsPhoneNo);
		FaresLayout = (LinearLayout) mActivity.findViewById(R.id.checkin_Layout_Fares);
		FareSelectedTextView = (TextView) mActivity.findViewById(R.id.checkin_TextView_FareSelected);
		FaresRadioGroup = (RadioGroup) mActivity.findViewById(R.id.checkin_RadioGroup_Fares);
		
		btnCheckInExecute = (Button) mActivity.findViewById(R.id.checkin_Button_Execute);
		btnCheckInExecute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Execute();
			}
		});
		
		IvPrepay.setClickable(true);
		IvPrepay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PopupPrepay();
			}
		});

        IvPreset.setClickable(true);
        IvPreset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupPreset();
            }
        });

        btnCheckInAttachment = (Button) mActivity.findViewById(R.id.checkin_Button_Attachment);
        btnCheckInAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The TempFolder extra and request code 700 go to AttachmentsActivity, so its
                // result returns to the host activity's onActivityResult under 700.
                Intent intent = new Intent(mActivity.getApplicationContext(),AttachmentsActivity.class);
                intent.putExtra("TempFolder", true);
                mActivity.startActivityForResult(intent, 700);
            }
        });
	}
	
	/**
	 * A negative amount hides the prepay row and zeroes the amount. Zero or more shows the row
	 * with the formatted amount and a euro sign. Show passes -1 or 0 depending on whether the
	 * user's checkinprepay config is 0.
	 */
	void SetPrepay(int amount) {
		if (amount<0) {
			LayoutPrepay.setVisibility(View.GONE);
			PrePayAmount = 0;
		} else {
			PrePayAmount = amount;
			TvPrepay.setText(TcnEuroConversion.TcnLongIntToEuroCent(amount)+" \u20ac");
			LayoutPrepay.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Unlike SetPrepay, this has no negative case and never changes the preset row's visibility.
     */
    void SetPreset(int amount) {
        PresetAmount = amount;
        TvPreset.setText(TcnEuroConversion.TcnLongIntToEuroCent(amount)+" \u20ac");
    }
	
	/**
	 * Shows the form, or skips it entirely when there is exactly one fare and that fare is
	 * prepaid. In that case the fare is selected and DoCheckIn runs at once.
	 */
	public void Show() {
        Shared.HideAll();

        if (Shared.FaresObj.FaresList.size()==1) {
        	Shared.FaresObj.FareSelected = Shared.FaresObj.FaresList.get(0);
    		if (Shared.FaresObj.GetSelectedPrepayed()) {
                DoCheckIn();
                return;
    		}

        }
		
		// Clearing the selection here undoes the automatic pick made above when the single fare
		// was not prepaid. Execute re-selects it later.
		Shared.FaresObj.NullSelected();
		Reset();
		LayoutMain.setVisibility(View.VISIBLE);
		if (Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkincarplate")) {
			LayoutCarPlate.setVisibility(View.VISIBLE);
		} else {
			LayoutCarPlate.setVisibility(View.GONE);
		}
		if (Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkincartarget")) {
			LayoutCarTarget.setVisibility(View.VISIBLE);
		} else {
			LayoutCarTarget.setVisibility(View.GONE);
		}
        if (Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkinattachments")) {
            btnCheckInAttachment.setVisibility(View.VISIBLE);
        } else {
            btnCheckInAttachment.setVisibility(View.GONE);
        }
		if (Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkinsms")) {
			LayoutSms.setVisibility(View.VISIBLE);
		} else {
			LayoutSms.setVisibility(View.GONE);
		}
		
		
        // The fare picker is shown only when there is a real choice; with zero or one fare it
        // stays hidden.
        if (Shared.FaresObj.FaresList.size()>1) {
        	FaresLayout.setVisibility(View.VISIBLE);
        } else {
        	FaresLayout.setVisibility(View.GONE);
        }
        EtCarPlate.setText("");
		
		if (Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkinprepay",0)==0) {
			SetPrepay(-1);
		} else {
			SetPrepay(0);
		}

        // Resets the attachment button against the same fixed key that DoCheckIn later passes to
        // AttachmentsActivity.Store.
        AttachmentsActivity.Preset(btnCheckInAttachment, "000000000000", true);

		if (Shared.mTcnPrinterDriver != null) {
			Shared.mTcnPrinterDriver.SetTestConnection(true);
		}
		
		// Uses the layout's current height. If the layout has not been measured yet, this may be
		// 0.
		Shared.FaresObj.RadioGroupAdjustSize(FaresLayout.getHeight(), FaresRadioGroup);
		
        LayoutPreset.setVisibility(View.GONE);

		Visible = true;
	}
	
	public void Hide() {
		LayoutMain.setVisibility(View.GONE);
		Visible = false;
	}
	
	/**
	 * Clears inputs, the fare selection and both amounts without touching view visibility. Called
	 * from Show before display and from DoCheckIn after output is done.
	 */
	void Reset() {
		
		Visible = false;
		((EditText) mActivity.findViewById(R.id.checkin_EditText_Targa)).setText("");
		((EditText) mActivity.findViewById(R.id.checkin_EditText_CarTarget)).setText("");
		((EditText) mActivity.findViewById(R.id.checkin_EditText_SmsPhoneNo)).setText("");
		Shared.FaresObj.NullSelected();
		
		PrePayAmount = 0;
        PresetAmount = 0;

	}
	
	/**
	 * Falls back to a new unattached View when nothing has focus, so hideSoftInputFromWindow
	 * always receives a view to take a token from.
	 */
	public void HideKeyboard() {
		   // Check if no view has focus:
    	InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	View v = mActivity.getCurrentFocus();
        if (v == null)
            v = new View(mActivity);
    	inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * The drawer's car plate and target fields are overwritten with the form text. An empty field
	 * that was visible on the form is saved as "?", while a hidden one stays empty.
	 */
	public void DoSaveRecord(String timestamp, String hiddenCode, String CheckInCounter) {
		
		// Salva Dati
		Shared.DrawerObj.DrawerSessionRecordCarPlate = EtCarPlate.getText().toString();
		Shared.DrawerObj.DrawerSessionRecordCarTarget = EtCarTarget.getText().toString();
		String smsPhoneNo = EtSmsPhoneNo.getText().toString();
		if ((LayoutCarPlate.getVisibility()==View.VISIBLE)&&(Shared.DrawerObj.DrawerSessionRecordCarPlate.equals(""))) {
			Shared.DrawerObj.DrawerSessionRecordCarPlate = "?";
		}
		if ((LayoutCarTarget.getVisibility()==View.VISIBLE)&&(Shared.DrawerObj.DrawerSessionRecordCarTarget.equals(""))) {
			Shared.DrawerObj.DrawerSessionRecordCarTarget = "?";
		}
		// The column names and values are parallel arrays, so adding a column means adding to both
		// at the same position.
		Shared.TableDataCheckIn.AddRecord( new String[]{"Timestamp","Barcode","CarPlate","CarTarget","SmsPhoneNo","CheckInHiddenCode","CheckInCounter","FareSuffix","FareDescription","PrepayAmount","PresetAmount"} ,
				new String[]{timestamp,TcnDateTimeConversion.DTBarcode,Shared.DrawerObj.DrawerSessionRecordCarPlate.trim(),Shared.DrawerObj.DrawerSessionRecordCarTarget.trim(),smsPhoneNo,hiddenCode,CheckInCounter,Shared.FaresObj.GetSelectedSuffix(),Shared.FaresObj.GetSelectedDescription(),String.valueOf(PrePayAmount),String.valueOf(PresetAmount)}, true);
		// Only prepaid check-ins also create a drawer session record, carrying the same barcode,
		// timestamp, counter and hidden code as the check-in row.
		if (PrePayAmount>0) {
			Shared.DrawerObj.DrawerSessionRecordCheckInBarcode = TcnDateTimeConversion.DTBarcode;
			Shared.DrawerObj.DrawerSessionRecordCheckInTimestamp = timestamp;
			Shared.DrawerObj.DrawerSessionRecordCheckInCounter = CheckInCounter;
			Shared.DrawerObj.DrawerSessionRecordCheckInHiddenCode = hiddenCode;
			Shared.DrawerObj.DrawerSessionRecordTopayAmount = PrePayAmount;
			Shared.DrawerObj.DoAddSessionRecord("Prepay");
		} 
	}

	/**
	 * Queues a ticket only when the user's checkinreceipt config is above 0. That value is the
	 * number of copies.
	 */
	public void DoPrintTicketIn() {
        int Nprint = Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkinreceipt",0);
        boolean PrintAll = Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkinprintall");
        if (Nprint>0) {
    		ParcareDocument pd = new ParcareDocument(null);
    		pd.Variables.Add("Barcode",TcnDateTimeConversion.DTBarcode);
    		pd.Variables.Add("FareCode",Shared.FaresObj.GetSelectedCode());
    		pd.Variables.Add("DocDateTime",TcnDateTimeConversion.TcnTimestampToItaDateTime(TcnDateTimeConversion.DTTimestamp));
    		// Zero-pads the counter to three digits between the configured prefix and suffix. For
    		// example, 7 becomes prefix+"007"+suffix.
    		pd.Variables.Add("CheckInCounter",Shared.DevCnfCheckInCounterPrefix+String.format("%03d",CheckInCounter)+Shared.DevCnfCheckInCounterSuffix);
    		if (!EtCarPlate.getText().toString().equals("")) {
    			pd.Variables.Add("CarPlate",EtCarPlate.getText().toString().trim());
    		} else {
    			pd.Variables.Add("CarPlate","");
    		}
    		if (!EtCarTarget.getText().toString().equals("")) { 		
    			pd.Variables.Add("CarTarget",EtCarTarget.getText().toString().trim());
    		} else {
    			pd.Variables.Add("CarTarget","");
    		}
	        if (PrePayAmount>0) {
	        	pd.Variables.Add("PrepayAmount",TcnEuroConversion.TcnLongIntToEuroCent(PrePayAmount));
	        }
            pd.TypeToPrint = "TicketIn";
			Shared.mParcareDocumentDriver.AddDocItem(pd.DoCreatePrintDocument(), Nprint, false, PrintAll);
        }
    }
    
	/**
	 * Queues one internal ticket when checkininternalticket is enabled. Its counter is padded to
	 * three digits but has no prefix or suffix, unlike the customer ticket.
	 */
	public void DoPrintInternalTicket() {
        boolean InternalTicket = Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkininternalticket");
        if (InternalTicket) {
            boolean PrintAll = Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkinprintall");
    		ParcareDocument pd = new ParcareDocument(null);
    		pd.Variables.Add("Barcode",TcnDateTimeConversion.DTBarcode);
    		pd.Variables.Add("DocDateTime",TcnDateTimeConversion.TcnTimestampToItaDateTime(TcnDateTimeConversion.DTTimestamp));
    		pd.Variables.Add("CheckInCounter",String.format("%03d",CheckInCounter)); // Legge l'ultimo CheckInCounter
    		if (!EtCarPlate.getText().toString().equals("")) {
    			pd.Variables.Add("CarPlate",EtCarPlate.getText().toString().trim());
    		} else {
    			pd.Variables.Add("CarPlate","");
    		}
    		if (!EtCarTarget.getText().toString().equals("")) { 		
    			pd.Variables.Add("CarTarget",EtCarTarget.getText().toString().trim());
    		} else {
    			pd.Variables.Add("CarTarget","");
    		}
	        if (PrePayAmount>0) {
	        	pd.Variables.Add("PrepayAmount",TcnEuroConversion.TcnLongIntToEuroCent(PrePayAmount));
	        }
            pd.TypeToPrint = "InternalTicket";
    		// One copy, and the third argument is true, whereas DoPrintTicketIn passes false.
    		Shared.mParcareDocumentDriver.AddDocItem(pd.DoCreatePrintDocument(), 1, true, PrintAll);
        }
    }

	/**
	 * Does nothing when the phone field is empty. Otherwise it builds an SmsIn document with the
	 * same fields as the tickets, plus the hidden code and phone number.
	 */
	private void DoSendSms(String hiddenCode) {
		if (EtSmsPhoneNo.getText().toString().equals("")) {
			return;
		}
		ParcareDocument pd = new ParcareDocument(null);
		pd.Variables.Add("Barcode",TcnDateTimeConversion.DTBarcode);
		pd.Variables.Add("DocDateTime",TcnDateTimeConversion.TcnTimestampToItaDateTime(TcnDateTimeConversion.DTTimestamp));
		if (!EtCarPlate.getText().toString().equals("")) {
			pd.Variables.Add("CarPlate",EtCarPlate.getText().toString().trim());
		} else {
			pd.Variables.Add("CarPlate","");
		}
		if (!EtCarTarget.getText().toString().equals("")) {
			pd.Variables.Add("CarTarget",EtCarTarget.getText().toString().trim());
		} else {
			pd.Variables.Add("CarTarget","");
		}
		if (PrePayAmount>0) {
			pd.Variables.Add("PrepayAmount",TcnEuroConversion.TcnLongIntToEuroCent(PrePayAmount));
		}
		pd.Variables.Add("HiddenCode", hiddenCode);
		pd.Variables.Add("SmsPhoneNo", EtSmsPhoneNo.getText().toString());
        pd.TypeToPrint = "SmsIn";
		pd.DoCreateSmsDocument();
	}

	/**
	 * The order matters: the clock and counter are set first, because every later step reads
	 * DTTimestamp, DTBarcode and CheckInCounter, and Reset must come last.
	 */
	public void DoCheckIn() {

		if (TcnApplication.ApplicationDemoStatus) {
			TcnDateTimeConversion.TcnSetDateTime(-3);
		} else {
			TcnDateTimeConversion.TcnSetDateTime(0);
		}

		// The hidden code is the three characters at indices 16 to 18 of the timestamp, so the
		// timestamp must be at least 19 characters long.
		String hiddenCode = TcnDateTimeConversion.DTTimestamp.substring(16, 19);
		// The counter is kept in the instance status table when DeviceId is empty, and in the
		// device status table otherwise. Each is read, incremented and written back. For example,
		// a stored 999 becomes 1000 and wraps to 1, and a stored 41 becomes 42.
		if (TcnMemDatabase.DeviceId.equals("")) {
		    CheckInCounter = Shared.TableDataInstanceStatus.GetAsInteger(0, "CheckInCounter", 0);
		    CheckInCounter += 1;
		    if (CheckInCounter>999) {
		    	CheckInCounter = 1;
		    }
		    Shared.TableDataInstanceStatus.SetAsString("CheckInCounter", Integer.toString(CheckInCounter), true, true);
		} else {
		    CheckInCounter = Shared.TableDataDeviceStatus.GetAsInteger(0, "CheckInCounter", 0);
		    CheckInCounter += 1;
		    if (CheckInCounter>999) {
		    	CheckInCounter = 1;
		    }
		    Shared.TableDataDeviceStatus.SetAsString("CheckInCounter", Integer.toString(CheckInCounter), true, true);
		}

		// A prepaid fare skips saving, printing and SMS and goes straight to the checkout search
		// with the new barcode. The counter has already been advanced at this point.
		if (Shared.FaresObj.GetSelectedPrepayed()) {
			Shared.CheckOutObj.BarcodeSearch(TcnDateTimeConversion.DTBarcode, 1);
			return;
		}

        // The counter is already incremented and stored before this check, so a check-in refused
        // here still uses up a counter value.
        if (Shared.FaresObj.GetSelectedPreset()) {
            if (PresetAmount==0) {
                Toast.makeText(mActivity, "Imposta Valore Tariffa!", Toast.LENGTH_SHORT).show();
                return;
            }
        }
		
		DoSaveRecord(TcnDateTimeConversion.DTTimestamp,hiddenCode,Shared.DevCnfCheckInCounterPrefix+String.format("%03d",CheckInCounter)+Shared.DevCnfCheckInCounterSuffix);
		DoPrintTicketIn();
		DoPrintInternalTicket();
		DoSendSms(hiddenCode);

        // Moves attachments gathered under the fixed key from Show to the new barcode.
        AttachmentsActivity.Store("000000000000", TcnDateTimeConversion.DTBarcode);

		// Must follow printing and SMS, since those read the EditTexts and PrePayAmount that Reset
		// clears.
		Reset();

        OnCustomAfterCheckIn();
	}
	
	/**
	 * Validation stops at the first failure with a toast. The checks are: a fare must be chosen
	 * when there are several, and an SMS number, if entered and SMS is enabled, must have at least
	 * 9 characters. Then it confirms through a dialog when checkinconfirm is set, otherwise it
	 * checks in directly.
	 */
	public void Execute() {

        HideKeyboard();
		
        if (Shared.FaresObj.FaresList.size()>1) {
        	if (Shared.FaresObj.FareSelected==null) {
				Toast.makeText(mActivity, "Scegli Categoria!", Toast.LENGTH_SHORT).show();
				return;
        	}
		} else if (Shared.FaresObj.FaresList.size()==1) {
			Shared.FaresObj.FareSelected = Shared.FaresObj.FaresList.get(0);
		}

		if (Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkinsms")) {
			if (!EtSmsPhoneNo.getText().toString().equals("")) {
				if (EtSmsPhoneNo.getText().toString().length()<9) {
					Toast.makeText(mActivity, "Numero SMS troppo corto!", Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}

		if (Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkinconfirm")) {
			
			AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

			alert.setTitle("Conferma Checkin ...");
			alert.setMessage("Sei Sicuro di fare il CheckIn?");
			alert.setIcon(R.drawable.ic_menu_camera);

			alert.setPositiveButton("SI", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					DoCheckIn();
				}
			});

			alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancelling only closes the dialog; the form keeps its inputs.
					dialog.cancel();
				}
			});

			alert.show();

		} else {
			DoCheckIn();
		}

	}
	

	
	/**
	 * Zeroes the prepay before the picker opens, so dismissing without confirming leaves 0. The
	 * picker starts at the user's checkinprepay value, ranges 0 to 10000, and takes its two step
	 * sizes from the config table, defaulting to 100 and 1000.
	 */
	private void PopupPrepay() {
		SetPrepay(0);
		new TcnShowPopUp(){
			@Override
			protected void OnDoIt() {
				SetPrepay(IntResult);
			}
		}.TcnEuroNumberPickerShowPopUp(mActivity,
									   "PREPAGAMENTO",
									   Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkinprepay",0),
									   0,
									   10000,
									   Shared.TableConfParameters.GetAsInteger(0, "TcnEuroNumberPickerShowPopUpEuroPrepayStep", 100),
									   Shared.TableConfParameters.GetAsInteger(0, "TcnEuroNumberPickerShowPopUpEuroPrepaySubAddStep", 1000),
									   R.drawable.app_icon_prepay_256x256
								);
	}

    /**
     * On first use it loads the selected fare's preset value. A fixed preset is shown without a
     * picker; otherwise the picker starts from the current amount and ranges 0 to 30000. Unlike
     * PopupPrepay, the existing amount is kept if the picker is dismissed.
     */
    public void PopupPreset() {
        if (PresetAmount==0) {
            PresetAmount = Shared.FaresObj.GetSelectedPresetValue();
        }
        SetPreset(PresetAmount);
        if (Shared.FaresObj.GetSelectedPresetFixed()) return;
        new TcnShowPopUp(){
            @Override
            protected void OnDoIt() {
                SetPreset(IntResult);
            }
        }.TcnEuroNumberPickerShowPopUp(mActivity,
                Shared.FaresObj.FareSelected.mLabel,
                PresetAmount,
                0,
                30000,
                Shared.TableConfParameters.GetAsInteger(0, "TcnEuroNumberPickerShowPopUpEuroPrepayStep", 100),
                Shared.TableConfParameters.GetAsInteger(0, "TcnEuroNumberPickerShowPopUpEuroPrepaySubAddStep", 1000),
                R.drawable.app_icon_prepay_256x256
        );
    }

    /**
     * Empty hook called as the last step of a completed DoCheckIn, after Reset. It is not called
     * on the prepaid or missing-preset early returns.
     */
    protected void OnCustomAfterCheckIn() {}

}
