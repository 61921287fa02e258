/*
 * Drives the check-in screen: it collects a car plate, a second vehicle field, an SMS number, a
 * fare and optional prepay and preset amounts, then records the entry. Execute validates the input
 * and, after an optional confirmation dialog, calls DoCheckIn. DoCheckIn fixes the logical date,
 * advances a cyclic counter, saves a row through DoSaveRecord, queues the printed tickets, builds
 * the SMS document and stores attachments. Those steps all read the same EditTexts, mPrePayAmount,
 * mPresetAmount and Shared.sFaresObj.mFareSelected, so Reset comes only after them. Show rebuilds
 * the screen and sets mVisible, which lets a fare change open the preset popup; a single prepaid
 * fare skips the screen.
 */
package application.checkin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.attachments.AttachmentsActivity;
import application.common.MainActivity;
import application.common.R;
import application.common.Shared;
import application.drawer.DrawerModuleAsk;
import application.fares.FaresClass;
import application.printers.ParcareDocument;

import com.google.gson.internal.LinkedTreeMap;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.generic.TcnApplicationModule;
import solraren.library.android.showPopUp.TcnShowPopUp;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnEuroConversion;

//===================================================================================================================
public class CheckInModuleClass extends TcnApplicationModule {

    /**
     * Identifier handed to the base module constructor.
     */
    public static final String MODULE_CHECKIN_ID = "CheckIn";

    private LinearLayout mLayoutCarPlate;
    private LinearLayout mLayoutCarTarget;
    private LinearLayout mLayoutSms;
    private LinearLayout mLayoutPrepay;
    private ImageView mIvPrepay;
    private TextView mTvPrepay;
    public LinearLayout mLayoutPreset;
    private ImageView mIvPreset;
    private TextView mTvPreset;

    private EditText mEtCarPlate;
    private EditText mEtCarTarget;
    private EditText mEtSmsPhoneNo;

    private LinearLayout mLayoutFares;
    public TextView mFareSelectedTextView;
    public RadioGroup mFaresRadioGroup;

    private Button mBtnCheckInExecute;
    private Button mBtnCheckInAttachment;

    /**
     * Prepay amount for the current check-in; 0 means no prepayment, and only values above 0 reach
     * the tickets, the SMS and the drawer records.
     */
    private int mPrePayAmount = 0;
    /**
     * Amount entered for fares that need a preset value; DoCheckIn refuses such a fare while this
     * is still 0.
     */
    private int mPresetAmount = 0;
    /**
     * Counter value issued by the last DoCheckIn, in the range 1 to 999; the tickets read it after
     * DoCheckIn has set it.
     */
    private int mCheckInCounter = 0;

    //-----------------------------------------------------------------------------------------------------
    public CheckInModuleClass( ConstraintLayout cl, ViewGroup rl) {

        // The module starts hidden; only Show makes its main layout visible.
        super( MODULE_CHECKIN_ID, "", cl, rl );

        mLayoutMain = (RelativeLayout) TcnApplication.mMainActivity.findViewById(R.id.checkin_Layout_Main);
        mLayoutMain.setVisibility( View.GONE );

        mLayoutCarPlate = (LinearLayout) TcnApplication.mMainActivity.findViewById( R.id.checkin_Layout_Targa );
        mLayoutCarTarget = (LinearLayout) TcnApplication.mMainActivity.findViewById( R.id.checkin_Layout_CarTarget );
        mLayoutSms = (LinearLayout) TcnApplication.mMainActivity.findViewById( R.id.checkin_Layout_Sms );
        mLayoutPrepay = (LinearLayout) TcnApplication.mMainActivity.findViewById( R.id.checkin_Layout_Prepay );
        mIvPrepay = (ImageView) TcnApplication.mMainActivity.findViewById( R.id.checkin_ImageView_Prepay );
        mTvPrepay = (TextView) TcnApplication.mMainActivity.findViewById( R.id.checkin_TextView_Prepay );
        mLayoutPreset = (LinearLayout) TcnApplication.mMainActivity.findViewById( R.id.checkin_Layout_Preset );
        mIvPreset = (ImageView) TcnApplication.mMainActivity.findViewById( R.id.checkin_ImageView_Preset );
        mTvPreset = (TextView) TcnApplication.mMainActivity.findViewById( R.id.checkin_TextView_Preset );

        mEtCarPlate = (EditText) TcnApplication.mMainActivity.findViewById( R.id.checkin_EditText_Targa );
        mEtCarTarget = (EditText) TcnApplication.mMainActivity.findViewById( R.id.checkin_EditText_CarTarget );
        mEtSmsPhoneNo = (EditText) TcnApplication.mMainActivity.findViewById( R.id.checkin_EditText_SmsPhoneNo );

        mLayoutFares = (LinearLayout) TcnApplication.mMainActivity.findViewById( R.id.checkin_Layout_Fares );
        mFareSelectedTextView = (TextView) TcnApplication.mMainActivity.findViewById( R.id.checkin_TextView_FareSelected );
        mFaresRadioGroup = (RadioGroup)TcnApplication.mMainActivity.findViewById( R.id.checkin_RadioGroup_Fares );

        mBtnCheckInExecute = (Button) TcnApplication.mMainActivity.findViewById( R.id.checkin_Button_Execute );
        // The execute button goes through Execute, so keyboard hiding, validation and the optional
        // confirmation always come before DoCheckIn.
        mBtnCheckInExecute.setOnClickListener(new View.OnClickListener()
        {public void onClick(View v){Execute();}});

        mIvPrepay.setClickable( true );
        mIvPrepay.setOnClickListener(new View.OnClickListener()
        {public void onClick(View v){PopupPrepay();}});

        mIvPreset.setClickable( true );
        mIvPreset.setOnClickListener(new View.OnClickListener()
        {public void onClick(View v){PopupPreset();}});

        // ----
        mBtnCheckInAttachment = (Button) TcnApplication.mMainActivity.findViewById( R.id.checkin_Button_Attachment );
        // Opens the attachments screen in a temporary folder; request code 700 is how the main
        // activity tells this result apart in onActivityResult.
        mBtnCheckInAttachment.setOnClickListener(new View.OnClickListener()
        {public void onClick(View v) {Intent intent = new Intent(TcnApplication.mMainActivity.getApplicationContext(), AttachmentsActivity.class);
            intent.putExtra("TempFolder", true); TcnApplication.mMainActivity.startActivityForResult(intent, 700);}});


        // ----
        mFaresRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // RadioGroup.clearCheck, called by FarePreset and FareRadioGroupRefresh, fires
                // this listener with -1; the guard ignores that call instead of looking up a
                // button that does not exist.
                if ( checkedId < 0 ) return;

                // Recupera l'indice del bottone premuto
                View rdBtn = mFaresRadioGroup.findViewById(checkedId);
                // The button's position in the group is used as the index into FaresList, which
                // holds because FareRadioGroupRefresh adds one button per fare in list order.
                int index = mFaresRadioGroup.indexOfChild(rdBtn);

                // Modifica testo e icona selezione categoria
                mFareSelectedTextView.setBackgroundDrawable( TcnApplication.mMainActivity.getResources().getDrawable(Shared.sFaresObj.FaresList.get(index).mIconResId) );
                mFareSelectedTextView.setText( Shared.sFaresObj.FaresList.get(index).mIconText );
                // Fare selection happens here, so Execute sees a non-null mFareSelected only after
                // the user has tapped a fare or a single fare was picked automatically.
                Shared.sFaresObj.mFareSelected = Shared.sFaresObj.FaresList.get( index );
                // A new fare starts without the amount set for the previous one.
                mPresetAmount = 0;

                // Preset fares reveal the amount row; the popup opens at once only while the
                // screen is shown, so a selection made while mVisible is false does not open a
                // dialog.
                if ( Shared.sFaresObj.GetSelectedPreset() == true ) {
                    mLayoutPreset.setVisibility( View.VISIBLE );
                    if (mVisible == true)
                        // Attiva immediatamente la funzione di preset
                        PopupPreset();
                }
                else {
                    // Hiding the row here also keeps it hidden for a non-preset fare chosen after
                    // a preset one.
                    mLayoutPreset.setVisibility( View.GONE );
                }
            }
        });
    }
    //-----------------------------------------------------------------------------------------------------
    public void Show(){
        // Every other module is hidden first, so this screen is the only one on display.
        MainActivity.SharedObj.HideAll();

        // The fare list is rebuilt before it is counted, so the single-fare shortcut and the fares
        // layout visibility below use the current list.
        Shared.sFaresObj.Initialize();

        // With exactly one fare it is chosen for the user; if that fare is prepaid, DoCheckIn runs
        // straight away and the screen is never shown.
        if ( Shared.sFaresObj.FaresList.size() == 1 ) {

            // Impostata se sola categoria
            Shared.sFaresObj.mFareSelected = Shared.sFaresObj.FaresList.get( 0 );

            if ( Shared.sFaresObj.GetSelectedPrepayed() == true ) {
                DoCheckIn();
                return;
            }
        }

        // Clears any fare left selected by the previous check-in; Reset below calls FarePreset
        // again as part of its own clearing.
        FarePreset();

        // Reset sets mVisible to false; it only becomes true again at the end of this method,
        // after every view has been prepared.
        Reset();

        mLayoutMain.setVisibility( View.VISIBLE );

        // Visibilita' in base alle configurazioni del user
        if ( Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation( "checkincarplate" ) == true )
            mLayoutCarPlate.setVisibility( View.VISIBLE );
        else
            mLayoutCarPlate.setVisibility( View.GONE );

        // Visibilita' in base alle configurazioni del user
        if ( Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation( "checkincartarget" ) == true )
            mLayoutCarTarget.setVisibility( View.VISIBLE );
        else
            mLayoutCarTarget.setVisibility( View.GONE );

        // Visibilita' in base alle configurazioni del user
        if ( Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation( "checkinattachments" ) == true )
            mBtnCheckInAttachment.setVisibility( View.VISIBLE );
        else
            mBtnCheckInAttachment.setVisibility( View.GONE );

        // Visibilita' in base alle configurazioni del user
        if ( Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation( "checkinsms" ) == true )
            mLayoutSms.setVisibility( View.VISIBLE );
        else
            mLayoutSms.setVisibility( View.GONE );

        // Visibilita' in base a numero di elementi
        if ( Shared.sFaresObj.FaresList.size() > 0 )
            mLayoutFares.setVisibility( View.VISIBLE );
        else
            mLayoutFares.setVisibility( View.GONE );

        // Svuota il testo Targa
        mEtCarPlate.setText( "" );

        // Imposta prepagamento
        if ( Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation( "checkinprepay", 0 ) == 0 )
           SetPrepay( -1 );
        else
           SetPrepay( 0 );

        // Presets the attachment button under the same fixed key that DoCheckIn later passes to
        // AttachmentsActivity.Store.
        AttachmentsActivity.Preset( mBtnCheckInAttachment, "000000000000", true );

        // Abilita test di connessione della stampante
        if ( Shared.sTcnPrinterDriver != null )
            Shared.sTcnPrinterDriver.SetTestConnection( true );

        // Uses the height from the last layout pass; on a first Show the fares layout may not be
        // measured yet, and a height of 0 leaves the buttons unchanged.
        FareRadioGroupAdjustSize( mLayoutFares.getHeight(), mFaresRadioGroup );

        // Toglie layout per preset - visibile solo se necessario
        mLayoutPreset.setVisibility(  View.GONE );

        // Set last, so a fare tapped from now on opens the preset popup immediately.
        mVisible = true;

    }

    /**
     * Clearing mVisible also stops fare changes from opening the preset popup while the screen is
     * hidden.
     */
    public void Hide(){
        mLayoutMain.setVisibility( View.GONE );
        mVisible = false;
    }

    //-----------------------------------------------------------------------------------------------------
    void SetPrepay( int prepayAmount ){

        // A negative amount hides the prepay row and stores 0, so the display and the stored
        // amount always agree; Show passes -1 when the user's checkinprepay value is 0.
        if ( prepayAmount < 0 ) {
            mLayoutPrepay.setVisibility( View.GONE );
            mPrePayAmount = 0;
        }
        else {
            // 0 or more shows the row; PopupPrepay uses 0 to show an empty prepay before the user
            // picks a value.
            mPrePayAmount = prepayAmount;
            mTvPrepay.setText( TcnEuroConversion.TcnLongIntToEuroCent(prepayAmount)+ " €" );
            mLayoutPrepay.setVisibility( View.VISIBLE );
        }

    }

    //-----------------------------------------------------------------------------------------------------
    void SetPreset( int presetAmount ){

        // The amount is stored and displayed without range checks; the popup's configured minimum
        // and maximum are the only bounds.
        mPresetAmount = presetAmount;
        mTvPreset.setText( TcnEuroConversion.TcnLongIntToEuroCent(presetAmount)+ " €" );

    }

    //-----------------------------------------------------------------------------------------------------
    void Reset(){

        // Prevents the fare listener from opening the preset popup while Show is still preparing
        // the screen.
        mVisible = false;

        // ----- Svuota il testo di inserimento targa
        ((EditText)TcnApplication.mMainActivity.findViewById( R.id.checkin_EditText_Targa )).setText("");
        ((EditText)TcnApplication.mMainActivity.findViewById( R.id.checkin_EditText_CarTarget )).setText("");
        ((EditText)TcnApplication.mMainActivity.findViewById( R.id.checkin_EditText_SmsPhoneNo )).setText("");

        // Deselects the fare, so every check-in starts with no fare chosen.
        FarePreset();

        // Both amounts go back to 0, which makes the next check-in save, print and send no prepay
        // unless the user sets one again.
        mPrePayAmount = 0;
        mPresetAmount = 0;
    }

    //-----------------------------------------------------------------------------------------------------
    public void HideKeyboard() {
        // Fetches the input method service through the main activity.
        InputMethodManager inputManager = (InputMethodManager)
                TcnApplication.mMainActivity.getSystemService( TcnApplication.mMainActivity.INPUT_METHOD_SERVICE);
        // With nothing focused a new View stands in, so getWindowToken is never called on null.
        View v = TcnApplication.mMainActivity.getCurrentFocus();
        if ( v == null ) v = new View( TcnApplication.mMainActivity );
        inputManager.hideSoftInputFromWindow( v.getWindowToken(), 0 );
    }

    //-----------------------------------------------------------------------------------------------------
    public void DoSaveRecord( String drawerSessionRecordCheckInTimestamp, String drawerSessionRecordCheckInHiddenCode,
                              String drawerSessionRecordCheckInCounter){

        // Plate and second field are copied into the shared drawer module fields first, because
        // the defaults below and the record columns both read them there.
        Shared.sDrawerModule.mDrawerSessionRecordCarPlate =  mEtCarPlate.getText().toString();
        Shared.sDrawerModule.mDrawerSessionRecordCarTarget =  mEtCarTarget.getText().toString();
        String smsPhoneNo =  mEtSmsPhoneNo.getText().toString();

        // Targa
        if (  mLayoutCarPlate.getVisibility() == View.VISIBLE ) {
            // A visible but empty field is saved as "?", so an entry that skipped a
            // required-looking field can be recognised later; a hidden empty field stays an empty
            // string.
            if (Shared.sDrawerModule.mDrawerSessionRecordCarPlate.equals( ""))
                Shared.sDrawerModule.mDrawerSessionRecordCarPlate = "?";
        }

        // Target
        if (  mLayoutCarTarget.getVisibility() == View.VISIBLE ) {
            if (Shared.sDrawerModule.mDrawerSessionRecordCarTarget.equals( ""))
                Shared.sDrawerModule.mDrawerSessionRecordCarTarget = "?";
        }

        // Field names and values are parallel arrays: the value at each position belongs to the
        // name at the same position, so any new column must be added to both at the same index.
        Shared.sTableCheckInData.AddRecord(

                new String[]{
                "fTimestamp",
                "fDeviceLabel",
                "fDeviceId",
                "fBarcode",
                "fCarPlate",
                "fCarTarget",
                "fSmsPhoneNo",
                "fHiddenCode",
                "fCounter",
                "fFareIndex",
                "fFareDescription",
                "fPrepayAmount",
                "fPresetAmount"},

                new String[]{
                drawerSessionRecordCheckInTimestamp,
                Shared.sDeviceDataLabel,
                Shared.sDeviceDataId,
                TcnDateTimeConversion.DTBarcode,
                Shared.sDrawerModule.mDrawerSessionRecordCarPlate.trim(),
                Shared.sDrawerModule.mDrawerSessionRecordCarTarget.trim(),
                smsPhoneNo,
                drawerSessionRecordCheckInHiddenCode,
                drawerSessionRecordCheckInCounter,
                Shared.sFaresObj.GetSelectedSuffix(),
                Shared.sFaresObj.GetSelectedDescription(),
                String.valueOf(mPrePayAmount),
                String.valueOf(mPresetAmount) },
                true );

        // Aggiunge il prepagamento
        if ( mPrePayAmount > 0 ) {

            // Before the drawer records are added, the drawer module receives the same barcode,
            // timestamp, counter and hidden code as the saved row, with the prepay as the amount
            // to pay.
            Shared.sDrawerModule.mDrawerSessionRecordCheckInBarcode = TcnDateTimeConversion.DTBarcode;
            Shared.sDrawerModule.mDrawerSessionRecordCheckInTimestamp = drawerSessionRecordCheckInTimestamp;
            Shared.sDrawerModule.mDrawerSessionRecordCheckInCounter = drawerSessionRecordCheckInCounter;
            Shared.sDrawerModule.mDrawerSessionRecordCheckInHiddenCode = drawerSessionRecordCheckInHiddenCode;
            Shared.sDrawerModule.mDrawerSessionRecordTopayAmount = mPrePayAmount;
            // The table's mJsonRecordRootPointer is read just after AddRecord, and the same
            // pointer goes into both the session record and the day record.
            Shared.sDrawerModule.DoAddSessionRecord( Shared.sTableCheckInData.mJsonRecordRootPointer, "Prepay" );
            Shared.sDrawerModule.DoAddDayRecord( Shared.sTableCheckInData.mJsonRecordRootPointer, "Prepay" );
        }
    }

    //-----------------------------------------------------------------------------------------------------
    public void DoPrintTicketIn(){

        // Recupera numero di copie
        int checkinReceipt  = Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation( "checkinreceipt", 0 );
        // checkinreceipt gives the copy count; with 0 or less no ticket is built at all.
        boolean printAll = Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation( "checkinprintall" );

        // Numero di copie da stampare
        if ( checkinReceipt > 0 ) {

            // Documento
            ParcareDocument document = new ParcareDocument( null );

            // Barcode and timestamp come from the values DoCheckIn set through TcnSetDateTime, so
            // this ticket matches the saved row.
            document.mVariables.Add( "fBarcode", TcnDateTimeConversion.DTBarcode );
            document.mVariables.Add( "fFareLabel", Shared.sFaresObj.GetSelectedLabel() );
            document.mVariables.Add( "fDocDateTime", TcnDateTimeConversion.TcnTimestampToItaDateTime( TcnDateTimeConversion.DTTimestamp ) );
            // Same formatting as the saved counter; for example counter 7 gives prefix + "007" +
            // suffix.
            document.mVariables.Add( "fCheckInCounter", Shared.sDeviceDataCheckInCounterPrefix + String.format("%03d", mCheckInCounter ) + Shared.sDeviceDataCheckInCounterSuffix );

            // Se presente inserisce targa
            if ( ! mEtCarPlate.getText().toString().equals( "" ) )
                document.mVariables.Add( "fCarPlate", mEtCarPlate.getText().toString().trim() );
            else
                document.mVariables.Add( "fCarPlate", "" );

            // Se presente inserisce target
            if ( ! mEtCarTarget.getText().toString().equals( "" ) )
                document.mVariables.Add( "fCarTarget", mEtCarTarget.getText().toString().trim() );
            else
                document.mVariables.Add( "fCarTarget", "" );

            // The prepay line appears only for a positive amount, so tickets for entries without
            // prepay carry no such variable.
            if ( mPrePayAmount > 0 )
                document.mVariables.Add( "fPrepayAmount", TcnEuroConversion.TcnLongIntToEuroCent(mPrePayAmount) );

            // The type name picks which document layout the driver prints.
            document.mTypeToPrint = "TicketIn";

            // Aggiunge a lista da stampare
            Shared.sParcareDocumentDriver.AddDocItem( document.DoCreatePrintDocument(), checkinReceipt, false, printAll );
        }

    }

    //-----------------------------------------------------------------------------------------------------
    public void DoPrintInternalTicket(){

        // Verifica  abilitazione del user
        if (  Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation( "checkininternalticket" ) == true ) {
            // Runs only for users allowed checkininternalticket, and unlike the customer ticket it
            // carries no fare label and shows the counter without prefix or suffix.
            boolean printAll  = Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation( "checkinprintall" );

            // Documento
            ParcareDocument document = new ParcareDocument( null );

            document.mVariables.Add( "fBarcode", TcnDateTimeConversion.DTBarcode );
            document.mVariables.Add( "fDocDateTime", TcnDateTimeConversion.TcnTimestampToItaDateTime( TcnDateTimeConversion.DTTimestamp ) );
            // Counter 42, for example, prints as "042".
            document.mVariables.Add( "fCheckInCounter", String.format("%03d", mCheckInCounter ) );

            // Se presente inserisce targa
            if ( ! mEtCarPlate.getText().toString().equals( "" ) )
                document.mVariables.Add( "fCarPlate", mEtCarPlate.getText().toString().trim() );
            else
                document.mVariables.Add( "fCarPlate", "" );

            // Se presente inserisce target
            if ( ! mEtCarTarget.getText().toString().equals( "" ) )
                document.mVariables.Add( "fCarTarget", mEtCarTarget.getText().toString().trim() );
            else
                document.mVariables.Add( "fCarTarget", "" );

            // Same rule as on the customer ticket: the prepay appears only when above 0.
            if ( mPrePayAmount > 0 )
                document.mVariables.Add( "fPrepayAmount", TcnEuroConversion.TcnLongIntToEuroCent(mPrePayAmount) );

            // Always queued as a single copy, whatever checkinreceipt says.
            document.mTypeToPrint = "InternalTicket";

            // Aggiunge a lista da stampare
            Shared.sParcareDocumentDriver.AddDocItem( document.DoCreatePrintDocument(), 1, true, printAll );
        }

    }

    //-----------------------------------------------------------------------------------------------------
    private void DoSendSms( String hiddenCode ) {


        // Se non c'è il numero sms non va a terminare
        if ( mEtSmsPhoneNo.getText().toString().equals( "" ) )
            return;

        // Documento
        ParcareDocument document = new ParcareDocument( null );

        // Barcode and timestamp match the saved row because DoCheckIn calls this before Reset.
        document.mVariables.Add( "fBarcode", TcnDateTimeConversion.DTBarcode );
        document.mVariables.Add( "fDocDateTime", TcnDateTimeConversion.TcnTimestampToItaDateTime( TcnDateTimeConversion.DTTimestamp ) );

        // Se presente inserisce targa
        if ( ! mEtCarPlate.getText().toString().equals( "" ) )
            document.mVariables.Add( "fCarPlate", mEtCarPlate.getText().toString().trim() );
        else
            document.mVariables.Add( "fCarPlate", "" );

        // Se presente inserisce target
        if ( ! mEtCarTarget.getText().toString().equals( "" ) )
            document.mVariables.Add( "fCarTarget", mEtCarTarget.getText().toString().trim() );
        else
            document.mVariables.Add( "fCarTarget", "");

        // Prepay is included under the same rule as on the tickets.
        if ( mPrePayAmount > 0 )
            document.mVariables.Add( "fPrepayAmount", TcnEuroConversion.TcnLongIntToEuroCent(mPrePayAmount) );

        // The hidden code passed in is the same one saved in the record, so the SMS and the row
        // share it.
        document.mVariables.Add( "fHiddenCode", hiddenCode );
        document.mVariables.Add( "fSmsPhoneNo", mEtSmsPhoneNo.getText().toString() );

        // Marks the document as an incoming-entry SMS for DoCreateSmsDocument.
        document.mTypeToPrint = "SmsIn";

        // Builds the SMS document from the variables above.
        document.DoCreateSmsDocument();

    }


    //-----------------------------------------------------------------------------------------------------
    public void DoCheckIn() {

        // ----- Data Ora logico -----
        if (TcnApplication.mApplicationDemoStatus == true)
            // Proposta data di oggi meno 3 giorni
            TcnDateTimeConversion.TcnSetDateTime(-3);
        else
            // Proposta data di oggi
            TcnDateTimeConversion.TcnSetDateTime(0);

        // ---- Calcola il codice occulto -----
        String hiddenCode = TcnDateTimeConversion.DTTimestamp.substring(16,19);

        // Aggiorna counter di checkin ed imposta ciclicità di gestione
        mCheckInCounter = Shared.sTableDeviceData.GetAsInteger( "fCheckInCounter", 0 ) + 1;
        // The counter wraps from 999 to 1, never to 0; for example a stored 999 becomes 1000 and
        // then 1, and an empty table gives 0 + 1 = 1.
        if ( mCheckInCounter > 999 ) mCheckInCounter = 1;
        // The new counter is written back before the prepaid branch below, so a prepaid check-in
        // also uses up a number.
        Shared.sTableDeviceData.SetChange( "fCheckInCounter", mCheckInCounter, true );

        // Verifica se si tratta di tariffa prepagata
        if ( Shared.sFaresObj.GetSelectedPrepayed() == true ) {
            // Prepaid fares hand the new barcode to the checkout module and stop here, so no row
            // is saved, no ticket printed and no Reset done on this path.
            Shared.sCheckOutModule.BarcodeSearch ( TcnDateTimeConversion.DTBarcode, 1 );
            return;
        }

        // Verifica se si tratta di tariffa che richiede il valore impostato
        if (Shared.sFaresObj.GetSelectedPreset() == true){
            // A preset fare with no amount set stops here, after the counter was already advanced;
            // the user can set the value and execute again.
            if (mPresetAmount == 0) {
                // Shows a short toast asking for the fare value.
                Toast.makeText(TcnApplication.mMainActivity, (CharSequence) "Imposta Valore Tariffa!", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Salvataggio su Data Table
        DoSaveRecord ( TcnDateTimeConversion.DTTimestamp,
                       hiddenCode,
                       Shared.sDeviceDataCheckInCounterPrefix + String.format("%03d", mCheckInCounter ) + Shared.sDeviceDataCheckInCounterSuffix );

        // Stampa scontrino
        DoPrintTicketIn ();

        // Stampa ticket interno
        DoPrintInternalTicket();

        // Sms
        DoSendSms ( hiddenCode );

        // Attachments # Operation
        AttachmentsActivity.Store( "000000000000", TcnDateTimeConversion.DTBarcode );

        // Reset textbox targa
        Reset();

        // Azione specifica di ogni progetto
        OnCustomAfterCheckIn();

    }

    //-----------------------------------------------------------------------------------------------------
    @Override
    public void Execute() {

        // Nasconde la tastiera virtuale se presente
        HideKeyboard();

        // Verifica necessita' di scelta categoria
        if ( Shared.sFaresObj.FaresList.size() > 1 ) {

            // Verifica se e' stata scelta una categoria
            if ( Shared.sFaresObj.mFareSelected == null) {
                // With more than one fare the user must have tapped one; FarePreset nulls the
                // choice, so a stale one from an earlier check-in cannot slip through.
                Toast.makeText(TcnApplication.mMainActivity, "Scegli Categoria!", Toast.LENGTH_SHORT).show();
                // Stops before any confirmation or counter change.
                return;
            }
        }
        else if ( Shared.sFaresObj.FaresList.size() == 1 ) {
            // With one fare it is selected here too; with no fares nothing is selected and the
            // check-in goes ahead.
            Shared.sFaresObj.mFareSelected = Shared.sFaresObj.FaresList.get( 0 );
        }

        // Verifica lunghezza del numero sms
        if ( Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation( "checkinsms" ) == true ) {
            // An empty number is accepted and DoSendSms then skips the SMS; a non-empty one needs
            // at least 9 characters, so "12345678" is refused.
            if ( ! mEtSmsPhoneNo.getText().toString().equals( "" ) &&  mEtSmsPhoneNo.getText().toString().length() < 9 ) {
                // Shows a short toast saying the SMS number is too short.
                Toast.makeText( TcnApplication.mMainActivity, "Numero SMS troppo corto!", Toast.LENGTH_SHORT).show();
                // Stops before the confirmation dialog and DoCheckIn.
                return;
            }

        }

        // Verifica conferma checkin
        if ( Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation( "checkinconfirm" ) == true ) {

            // The dialog is asynchronous: Execute returns at once and DoCheckIn runs later, only
            // if the positive button is pressed.
            AlertDialog.Builder dialog = new AlertDialog.Builder(TcnApplication.mMainActivity);
            // Title of the check-in confirmation dialog.
            dialog.setTitle("Conferma Checkin ...");
            // Question shown in the confirmation dialog.
            dialog.setMessage("Sei Sicuro di fare il CheckIn?");
            // Icon shown in the confirmation dialog.
            dialog.setIcon(R.drawable.ic_menu_camera);
            // Registers the positive button that starts the check-in.
            dialog.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                // Callback for the positive button.
                public void onClick(DialogInterface dialog, int id) {
                    // Check-in only runs after the positive answer.
                    DoCheckIn ();
                }
            });
            // Registers the negative button.
            dialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                // Callback for the negative button.
                public void onClick(DialogInterface dialog, int id) {
                    // Cancelling only closes the dialog; no counter, record or screen state
                    // changes.
                    dialog.cancel();
                }
            });
            // Opens the confirmation dialog.
            dialog.show();
        }
        else {
            // Esegue il checkin direttamente
            DoCheckIn ();
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private void PopupPrepay(){
        // Clears any previous prepay and shows the row at 0 before asking, so a cancelled or zero
        // answer leaves no prepay.
        SetPrepay( 0 );
        // OnDoIt runs with the picked value in IntResult.
        new TcnShowPopUp() { @Override protected void OnDoIt() {

            // Only a positive value starts the payment question; 0 keeps the prepay at 0.
            if ( IntResult > 0 ) {

                // The drawer module gets the amount before AskPayment, so the payment dialog works
                // with the value just picked.
                Shared.sDrawerModule.mDrawerSessionRecordTopayAmount = IntResult;

                // Chiede conferma del prepagamento
                new DrawerModuleAsk() { @Override protected void DoExecute( LinkedTreeMap data, boolean doSave ) {

                    // Imposta prepagamento
                    SetPrepay( IntResult );

                }}.AskPayment(TcnApplication.mMainActivity, false, "ParCare - CheckIn", "Vuoi Veramente fare il prepagamanto?" );
            }

        }}.TcnEuroNumberInputShowPopUp( TcnApplication.mMainActivity, "PREPAGAMENTO",

                Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkinprepay", 0),

                Shared.sTableEnvironmentData.FindGetAsInteger( "fKey", "fValue", "TcnEuroNumberPickerShowPopUpEuroPrepayMin", 0 ),
                Shared.sTableEnvironmentData.FindGetAsInteger( "fKey", "fValue", "TcnEuroNumberPickerShowPopUpEuroPrepayMax", 10000 ),
                Shared.sTableEnvironmentData.FindGetAsInteger( "fKey", "fValue", "TcnEuroNumberPickerShowPopUpEuroPrepayAdd", 100 ),

                R.drawable.app_icon_prepay_256x256 );
    }

    //-----------------------------------------------------------------------------------------------------
    public void  PopupPreset() {

        // Valore iniziale dalla tariffa selezionata
        if ( mPresetAmount == 0 ) mPresetAmount = Shared.sFaresObj.GetSelectedPresetValue();
        // The first opening for a fare seeds the amount from the fare's preset value; later
        // openings keep the last value, because the fare listener is what resets it to 0.
        SetPreset( mPresetAmount );

        // Valore fisso: nessuna richiesta
        if ( Shared.sFaresObj.GetSelectedPresetFixed() == true ) return;

        // Fixed-value fares have returned above, so only editable fares reach this popup, which
        // starts at the current amount.
        new TcnShowPopUp() { @Override protected void OnDoIt() {
                // Any value picked, including 0, replaces the amount; DoCheckIn then rejects 0 for
                // preset fares.
                SetPreset(IntResult);
            }}.TcnEuroNumberInputShowPopUp( TcnApplication.mMainActivity, Shared.sFaresObj.mFareSelected.mDescription,
                        mPresetAmount,
                        Shared.sTableEnvironmentData.FindGetAsInteger( "fKey", "fValue", "TcnEuroNumberPickerShowPopUpEuroPresetMin", 0 ),
                        Shared.sTableEnvironmentData.FindGetAsInteger( "fKey", "fValue", "TcnEuroNumberPickerShowPopUpEuroPresetMax", 10000 ),
                        Shared.sTableEnvironmentData.FindGetAsInteger( "fKey", "fValue", "TcnEuroNumberPickerShowPopUpEuroPresetAdd", 100 ),
                        R.drawable.app_icon_prepay_256x256 );
    }

    //-----------------------------------------------------------------------------------------------------
    public void FareRadioGroupRefresh(){

        // Render one RadioButton per element
        mFaresRadioGroup.clearCheck();
        // The check is cleared before the old buttons are removed, so the listener receives -1
        // rather than an id that will stop existing.
        mFaresRadioGroup.removeAllViews();
        // One button per fare in list order, which keeps a button's index equal to its fare's
        // index in FaresList.
        for (FaresClass.Fare fare : Shared.sFaresObj.FaresList ) {

            // Buttons are created without explicit ids; the group's addView gives them ids, and
            // the listener finds them by index rather than by id.
            RadioButton rdbtn = new RadioButton( TcnApplication.mMainActivity );
            // Each button shows its fare's description.
            rdbtn.setText( fare.mDescription );
            // Text size for each fare button.
            rdbtn.setTextSize(20);

            // Add the button to the group
            mFaresRadioGroup.addView( rdbtn );
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private void FareRadioGroupAdjustSize( int height, RadioGroup radioGroup ) {

        // A layout not yet measured reports 0; returning early also avoids giving buttons a zero
        // height.
        if ( height <= 0 ) return;

        // With no children the loop does not run, so the division below never divides by zero.
        final int radioButtonCount = radioGroup.getChildCount();

        // Height is split evenly with integer division; for example 600 over 4 buttons gives 150
        // each, and 610 over 4 also gives 150, losing the remaining 10.
        for (int i = 0; i < radioButtonCount; i++) {
            // Children other than RadioButtons are skipped but still counted in the division.
            final View radioButton = radioGroup.getChildAt(i);
            if (radioButton instanceof RadioButton) {
                ((RadioButton) radioButton).setHeight( height/radioButtonCount );
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------
    private void FarePreset(){

        // Evidenzia icona applicazione reinizializzando il radioButton
        mFaresRadioGroup.clearCheck();
        // Shows the default fare icon with no text while no fare is chosen.
        mFareSelectedTextView.setBackgroundDrawable(TcnApplication.mMainActivity.getResources().getDrawable(R.drawable.app_icon_fare_i00));
        mFareSelectedTextView.setText("");
        // A null selection is what Execute checks when more than one fare exists.
        Shared.sFaresObj.mFareSelected = null;
    }

    //-----------------------------------------------------------------------------------------------------
    protected void OnCustomAfterCheckIn(){}

//===================================================================================================================
}
