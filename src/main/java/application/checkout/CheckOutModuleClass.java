/*
 * Drives vehicle check-out: lists the current check-ins sorted by a chosen field, and finds a
 * vehicle by list tap, typed or scanned barcode, or hidden code. Each search path fills the reused
 * detail intent with the record id and opens the detail activity with request code 201.
 * mCheckOutDetailShow blocks a second launch until HideDetailIntent clears it. DoCheckOut then
 * writes the check-in to three drawer ledgers, deletes it from the check-in table and can queue a
 * receipt. The receipt is built from the drawer module's session-record fields and this class's
 * public date strings. All state is shared through the static Shared objects.
 */
package application.checkout;

import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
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

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.generic.TcnApplicationModule;
import solraren.library.android.showPopUp.TcnShowPopUp;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnEuroConversion;

public class CheckOutModuleClass extends TcnApplicationModule
{
	private LinearLayout mLayoutFiltro;
	private EditText mFiltroScanner;
	private ListView mListViewMain;
	private ImageButton mIbScanner;
	private ImageButton mIbHiddenCode;
	private CheckInListViewAdapter mAdapter;

	private Button mSpeedButton;

	/**
	 * Created once in the constructor and reused for every launch; putExtra overwrites keys but
	 * never removes them, so an extra set by an earlier search stays on the intent.
	 */
	private Intent mCheckOutDetailIntent = null;
	/**
	 * Set true by ShowDetailIntent and false by HideDetailIntent; while true, list taps, barcode
	 * and hidden-code searches do not open the detail.
	 */
	public boolean mCheckOutDetailShow = false;

	/**
	 * Holds ListSelection, BarcodeCamera, BarcodeScanner, PrepayedCheckIn, Wnknown or HiddenCode,
	 * depending on how the last search started; read through GetSourceDevice.
	 */
	private String mSourceDevice = "";
	/**
	 * These three strings are never assigned in this class; DoPrintDocument copies whatever they
	 * hold when it runs.
	 */
	public String mInDateTime;
	public String mOutDateTime;
	public String mParkingTime;

    /**
     * Field name passed to DoSortStringIndex on every Execute; the radio group changes it.
     */
    private String mSortKey = "fTimestamp";

    public  final static String MODULE_CHECKOUT_ID	= "CheckOut";

    public CheckOutModuleClass(ConstraintLayout LayoutBottom, ViewGroup Body)
    {
        super(MODULE_CHECKOUT_ID, "", LayoutBottom, Body);
        
        mLayoutMain = (RelativeLayout)TcnApplication.mMainActivity.findViewById(R.id.checkout_Layout_Main);
        mLayoutMain.setVisibility(View.GONE);

		mLayoutFiltro = (LinearLayout)TcnApplication.mMainActivity.findViewById(R.id.checkout_Layout_FiltroScanner);
		mLayoutFiltro.setVisibility(View.GONE);

		mSpeedButton = (Button) TcnApplication.mMainActivity.findViewById(R.id.welcome_Button_TagSelGRdrawergroupTagSelIDcheckoutTagSelDOcheckout);

		mFiltroScanner = (EditText)TcnApplication.mMainActivity.findViewById(R.id.checkout_EditText_FiltroScanner);
		mFiltroScanner.setOnEditorActionListener(new TextView.OnEditorActionListener()           {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				String BarCode = mFiltroScanner.getText().toString();
				// IME_NULL is the action id sent for the Enter key, so a scanner acting as a
				// keyboard triggers the search; the field is cleared so the next scan starts
				// empty.
				if (actionId == EditorInfo.IME_NULL && !BarCode.equals("")) {
					BarcodeSearch(BarCode, 0);
					mFiltroScanner.setText("");
				}
				return false;
			}
		});

		RadioGroup RadioSort = (RadioGroup) TcnApplication.mMainActivity.findViewById(R.id.checkout_RadioGroup_Ordinamento);
		RadioSort.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()            {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				int IdxSort;

				View RadioButton = RadioSort.findViewById(checkedId);
				// The checked button's position in the group chooses the key: 3 gives fCarPlate, 2
				// gives fCarTarget, and any other index, including 0 and 1, gives fTimestamp;
				// Execute then sorts the list again.
				IdxSort = RadioSort.indexOfChild(RadioButton);
				if(IdxSort == 3)
					mSortKey = "fCarPlate";
				else if(IdxSort == 2)
					mSortKey = "fCarTarget";
				else
					mSortKey = "fTimestamp";
				Execute();
			}
		});

		mListViewMain = (ListView)TcnApplication.mMainActivity.findViewById(R.id.checkout_ListView_Main);
    	mListViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id)
			{
				if(!mCheckOutDetailShow)
				{
					// The row position goes through mSortIndex, so a tap on the third row of a
					// list sorted by plate resolves to that record and not to record 2.
					mCheckOutDetailIntent.putExtra("CheckInId", Shared.sTableCheckInData.GetAsString(Shared.sTableCheckInData.mSortIndex.get(position), "_id"));
					mSourceDevice = "ListSelection";
					ShowDetailIntent();
				}
			}
        });

    	mIbScanner = (ImageButton)TcnApplication.mMainActivity.findViewById(R.id.checkout_ImageButton_Scanner);
    	mIbScanner.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
                    mSourceDevice = "BarcodeCamera";
					// This only starts the camera scan; the scan result is not handled in this
					// method.
					IntentIntegrator integrator = new IntentIntegrator(TcnApplication.mMainActivity);
					integrator.initiateScan();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});

    	mIbHiddenCode = (ImageButton)TcnApplication.mMainActivity.findViewById(R.id.checkout_ImageButton_HiddenCode);
		mIbHiddenCode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PopupHiddenCode();
			}
		});


		// Lista Veicoli Presenti
    	mAdapter = new CheckInListViewAdapter(TcnApplication.mMainActivity);
    	
    	mCheckOutDetailIntent = new Intent(TcnApplication.mMainActivity.getApplicationContext(), CheckOutModuleDetail.class);
    }

    public void Show()
	{
		// Nasconde Tutti i Layout della Finestra
		MainActivity.SharedObj.HideAll();

		// Fares are initialised again on every Show, before the screen is drawn.
		Shared.sFaresObj.Initialize();

		// A GONE speed button sends the user to the Welcome module instead, and mVisible is left
		// unchanged.
		if(mSpeedButton.getVisibility() == View.GONE)
		{
			// Se non c'e' CarPark...va' su WelcomeModule
			Shared.sWelcomeModule.Show();
		}
		else {
			// Aggiorna Visibilità Layout CheckOut rispetto ai Privilegi
			mLayoutMain.setVisibility(View.VISIBLE);

			// Only users with the checkinsms operation see the hidden-code button; INVISIBLE keeps
			// its space in the layout.
			if (Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkinsms"))
				mIbHiddenCode.setVisibility(View.VISIBLE);
			else
				mIbHiddenCode.setVisibility(View.INVISIBLE);

			Execute();

			MainActivity.SharedObj.WelcomeDisplay();

			mVisible = true;
		}
    }

    public void Hide()
	{
		mLayoutMain.setVisibility(View.GONE);
		mVisible = false;
	}

	@Override
	public void Execute()
	{
		// Sorting runs before the count and the adapter binding, so the rows and mSortIndex follow
		// the current key.
		Shared.sTableCheckInData.DoSortStringIndex(mSortKey);
		if (Shared.sTableCheckInData.GetRecordCount() != 0)
		{
			mListViewMain.setAdapter(mAdapter);
			mListViewMain.setVisibility(View.VISIBLE);
		}
		else
		{
			Toast.makeText(TcnApplication.mMainActivity, "Nessun Veicolo Presente!", Toast.LENGTH_SHORT).show();
			mListViewMain.setVisibility(View.GONE);
		}
	}

	// Task di Stampa del Documento
	public void DoPrintDocument()
	{
		// Stampa Richiesta Tabella
		int PrintLevel = Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutreceipt", 0);

		// Determina se Stabilire da Configurazione di sistema
		boolean PrintAll = Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutprintall");

		// The checkoutreceipt level defaults to 0, and zero or less prints nothing. The optional
		// amounts are added only when positive, so a zero discount never appears; fare, to-pay,
		// counter, times, plate and target are always added.
		if(PrintLevel > 0)
		{
			ParcareDocument Document = new ParcareDocument(null);

			Document.mVariables.Add("fDocDateTime", TcnDateTimeConversion.TcnTimestampToItaDateTime(TcnDateTimeConversion.DTTimestamp));
			if(Shared.sDrawerModule.mDrawerSessionRecordPrepayAmount > 0)
			{
				Document.mVariables.Add("fPrepayAmount", TcnEuroConversion.TcnLongIntToEuroCent(Shared.sDrawerModule.mDrawerSessionRecordPrepayAmount));
			}
			if(Shared.sDrawerModule.mDrawerSessionRecordDiscountAmount > 0)
			{
				Document.mVariables.Add("fDiscountAmount", TcnEuroConversion.TcnLongIntToEuroCent(Shared.sDrawerModule.mDrawerSessionRecordDiscountAmount));
			}
			if(Shared.sDrawerModule.mDrawerSessionRecordBondAmount > 0)
			{
				Document.mVariables.Add("fBondAmount", TcnEuroConversion.TcnLongIntToEuroCent(Shared.sDrawerModule.mDrawerSessionRecordBondAmount));
			}
			if(Shared.sDrawerModule.mDrawerSessionRecordChargeAmount > 0)
			{
				Document.mVariables.Add("fChargeAmount", TcnEuroConversion.TcnLongIntToEuroCent(Shared.sDrawerModule.mDrawerSessionRecordChargeAmount));
			}
			if(Shared.sDrawerModule.mDrawerSessionRecordSaleAmount > 0)
			{
				Document.mVariables.Add("fSaleAmount", TcnEuroConversion.TcnLongIntToEuroCent(Shared.sDrawerModule.mDrawerSessionRecordSaleAmount));
			}
			if(Shared.sDrawerModule.mDrawerSessionRecordBondAmount > 0)
			{
				Document.mVariables.Add("fBondAmount", TcnEuroConversion.TcnLongIntToEuroCent(Shared.sDrawerModule.mDrawerSessionRecordBondAmount));
			}
			Document.mVariables.Add("fFareAmount", TcnEuroConversion.TcnLongIntToEuroCent(Shared.sDrawerModule.mDrawerSessionRecordFareAmount));
			Document.mVariables.Add("fTopayAmount", TcnEuroConversion.TcnLongIntToEuroCent(Shared.sDrawerModule.mDrawerSessionRecordTopayAmount));
			Document.mVariables.Add("fCheckInCounter", Shared.sDrawerModule.mDrawerSessionRecordCheckInCounter);
			Document.mVariables.Add("fInDateTime", mInDateTime);
			Document.mVariables.Add("fOutDateTime", mOutDateTime);
			Document.mVariables.Add("fParkingTime", mParkingTime);
			Document.mVariables.Add("fCarPlate", Shared.sDrawerModule.mDrawerSessionRecordCarPlate);
			Document.mVariables.Add("fCarTarget", Shared.sDrawerModule.mDrawerSessionRecordCarTarget);

			Document.mTypeToPrint = "TicketOut";

			// The built document is queued with the user's print level and the checkoutprintall
			// flag.
			Shared.sParcareDocumentDriver.AddDocItem(Document.DoCreatePrintDocument(), PrintLevel, false, PrintAll);
		}
	}

	// Cancella il CheckIn dalla Tabella dei CheckIn
	public void DoRemoveCheckIn(LinkedTreeMap CheckInObj)
	{
		// Cancella il CheckIn del Veicolo
		Shared.sTableCheckInData.DelRecord(CheckInObj, true, true);
		Toast.makeText(TcnApplication.mMainActivity, "CheckInTable Record Deleted", Toast.LENGTH_SHORT);
	}

	// Esegue il CheckOut: registra in cassa, cancella il CheckIn ed eventualmente stampa
	public void DoCheckOut(LinkedTreeMap CheckInObj, boolean PrintDocument)
	{
		// A null record does nothing. Otherwise the steps run in this order: drawer records,
		// deletion of the check-in, then the optional print.
		if(CheckInObj != null)
		{
			// Aggiorna il Registratore di Cassa di Sessione
			DoAddDrawerRecord(CheckInObj);

			// Cancella il CheckIn del Veicolo
			DoRemoveCheckIn(CheckInObj);

			// Routine di Stampa del TcketOut
			if(PrintDocument)
				DoPrintDocument();
		}
	}

	public void DoAddDrawerRecord(LinkedTreeMap CheckInObj)
	{
		// The same check-in goes into the session, day and check-out ledgers, each tagged
		// "CheckOut".
		Shared.sDrawerModule.DoAddSessionRecord(CheckInObj, "CheckOut");
		Shared.sDrawerModule.DoAddDayRecord(CheckInObj, "CheckOut");
		Shared.sDrawerModule.DoAddCheckOutRecord(CheckInObj, "CheckOut");
	}

	/**
	 * The checks run in order and each failure shows a toast. It returns -5 when the application
	 * level is below 5, -4 when the user is not the drawer user, -3 when the drawer is closed, and
	 * -2 for a code shorter than 12 characters. A 14-character code is cut to its first 12.
	 */
	public int BarcodeSearch(String BarCode, int BarCodeTypeIdx)
	{
		if (TcnApplication.ApplicationLevel < 5)
		{
			Toast.makeText(TcnApplication.mMainActivity, "Utente non Loggato!", Toast.LENGTH_SHORT).show();
			return -5;
		}

		if(!Shared.sDrawerModule.TestDrawerLoggedUser())
		{
			Toast.makeText(TcnApplication.mMainActivity, "Utente Diverso da Cassiere!", Toast.LENGTH_SHORT).show();
			return -4;
		}

		if(!Shared.sDrawerModule.mDrawerOpen)
		{
			Toast.makeText(TcnApplication.mMainActivity, "Cassa Chiusa!", Toast.LENGTH_SHORT).show();
			return -3;
		}

		if(BarCode.length() < 12)
		{
			Toast.makeText(TcnApplication.mMainActivity, "Codice Non Valido!", Toast.LENGTH_SHORT).show();
			return -2;
		}

		BarCode = BarCode.substring(0, 12);

		int RecNo = Shared.sTableCheckInData.FindRecNo("fBarcode", BarCode);
		// A record that is not found fails with -2 unless the user has checkoutwithoutin. With
		// that operation, the date check on the code runs whether or not a record was found, and a
		// negative RecNo can pass on to the launch and be returned.
		if((RecNo < 0) && !Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutwithoutin"))
		{
			Toast.makeText(TcnApplication.mMainActivity, "Veicolo non identificato!", Toast.LENGTH_SHORT).show();
			return -2;
		}
		else if(Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkoutwithoutin"))
		{
			if(!TcnDateTimeConversion.TcnValidDateTime12(BarCode, 22, 29))
			{
				Toast.makeText(TcnApplication.mMainActivity, "Codice Non Valido!", Toast.LENGTH_SHORT).show();
				return -2;
			}
		}

		// BarCodeTypeIdx 0 marks a scanner and 1 a prepaid check-in; any other value gives
		// Wnknown.
		if(!mCheckOutDetailShow)
		{
			mCheckOutDetailIntent.putExtra("CheckInId", Shared.sTableCheckInData.GetAsString(RecNo, "_id"));
			mCheckOutDetailIntent.putExtra("CheckInBarcode", BarCode);

			// Detemina Tipo di Device
			switch(BarCodeTypeIdx)
			{
				case 0:
					mSourceDevice = "BarcodeScanner";
					break;
				case 1:
					mSourceDevice = "PrepayedCheckIn";
					break;
				default: // Wnknown
					mSourceDevice = "Wnknown";
					break;
			}

			ShowDetailIntent();
		}

		return RecNo;
	}

	public int HiddenCodeSearch(String HiddenCode)
	{
		// A negative RecNo means no match; it is returned to the caller after the toast.
		int RecNo = Shared.sTableCheckInData.FindRecNo("fHiddenCode", HiddenCode);
		if(RecNo >= 0)
		{
			if(!mCheckOutDetailShow)
			{
				mCheckOutDetailIntent.putExtra("CheckInId", Shared.sTableCheckInData.GetAsString("_id"));
				mSourceDevice = "HiddenCode";
				ShowDetailIntent();
			}
		}
		if(RecNo < 0)
			Toast.makeText(TcnApplication.mMainActivity, "Veicolo non identificato!", Toast.LENGTH_SHORT).show();
		return RecNo;
	}

	// Visualzza il PopuUp per Ins. del HiddenCode
	private void PopupHiddenCode()
	{
		new TcnShowPopUp()
		{
			@Override
			protected void OnDoIt()
			{
				// Empty input is ignored, so dismissing the popup with nothing typed starts no
				// search.
				if(!StrResult.equals(""))
				{
					HiddenCodeSearch(StrResult);
				}
			}
		}.TcnTextShowPopUp(TcnApplication.mMainActivity, "CODICE SOSTA", "", R.drawable.app_icon_sms_240x210, false, true, 3, false);
	}

	public String GetSourceDevice()
	{
		return mSourceDevice;
	}


	public void ShowDetailIntent()
	{
		// The module is marked not visible before the detail activity starts with request code
		// 201, and the flag blocks further launches.
		mVisible = false;
		TcnApplication.mMainActivity.startActivityForResult(mCheckOutDetailIntent, 201);
		mCheckOutDetailShow = true;
	}

	public void HideDetailIntent()
	{
		// Control returns to the Welcome module when it exists; clearing the flag lets the next
		// search open the detail again.
		if(Shared.sWelcomeModule != null)
			Shared.sWelcomeModule.Show();
		mCheckOutDetailShow = false;
	}
}
