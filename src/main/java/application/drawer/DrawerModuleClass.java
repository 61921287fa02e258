/*
 * Runs the cash-drawer session screen: it opens and closes numbered sessions, shows running totals
 * and queues a printed status report. Execute reads the shared tables and the mDrawerOpen flag and
 * switches the screen between its open and closed layouts. DoOpen and DoClose change that flag,
 * write the session fields into the device status table and the session master table, and then
 * call Execute to redraw. Other modules fill the public mDrawerSessionRecord fields with one
 * transaction's values and then call DoAddSessionRecord, DoAddDayRecord or DoAddCheckOutRecord.
 * Each of these builds its detail from those fields through NewDrawerDetail, so the fields must be
 * set before those calls.
 */
package application.drawer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import application.common.MainActivity;
import application.common.R;
import application.common.Shared;
import application.printers.ParcareDocument;

import com.google.gson.internal.LinkedTreeMap;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.generic.TcnApplicationModule;
import solraren.library.memdatabase.TcnTable;
import solraren.library.memdatabase.TcnTableJson;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnEuroConversion;

/**
 * Application module for the drawer screen. Session state is kept in its public fields and in the
 * Shared tables, not in the views, so other modules can read and write it directly.
 */
public class DrawerModuleClass extends TcnApplicationModule
{
    /**
     * Module identifier passed to the base module constructor.
     */
    public static final String MODULE_DRAWER_ID = "Drawer";

    /**
     * Binds every view from the main activity layout and installs the three click handlers. The
     * screen starts hidden and only becomes visible through Show.
     */
    public DrawerModuleClass(ConstraintLayout constraintLayoutMain, ViewGroup viewSwitcher)
    {
        super(MODULE_DRAWER_ID,"" , constraintLayoutMain, viewSwitcher);

        mLayoutMain = (RelativeLayout) TcnApplication.mMainActivity.findViewById(R.id.drawer_Layout_Main);
        // The drawer layout stays hidden until Show is called, so building the module does not
        // cover whatever screen is active.
        mLayoutMain.setVisibility(View.GONE);

        mLayoutMainData = (LinearLayout) TcnApplication.mMainActivity.findViewById(R.id.drawer_Layout_MainData);
        mLayoutTotaleSessione = (LinearLayout) TcnApplication.mMainActivity.findViewById(R.id.drawer_Layout_TotaleSessione);
        mTextViewTotaleSessioneValore = (TextView) TcnApplication.mMainActivity.findViewById(R.id.drawer_TextView_TotaleSessioneValore);
        mTextViewNumeroOperazioniValore = (TextView) TcnApplication.mMainActivity.findViewById(R.id.drawer_TextView_NumeroOperazioniValore);
        mTextViewPresentiValore = (TextView) TcnApplication.mMainActivity.findViewById(R.id.drawer_TextView_PresentiValore) ;
        mTextViewAperturaValore = (TextView) TcnApplication.mMainActivity.findViewById(R.id.drawer_TextView_AperturaValore) ;
        mTextViewSessioneValore = (TextView) TcnApplication.mMainActivity.findViewById(R.id.drawer_TextView_SessioneValore);
        mTextViewOperatoreValore = (TextView) TcnApplication.mMainActivity.findViewById(R.id.drawer_TextView_OperatoreValore);

        mLayoutStampaStato = (LinearLayout) TcnApplication.mMainActivity.findViewById(R.id.drawer_Layout_StampaStato);
        mButtonStampaStato = (Button) TcnApplication.mMainActivity.findViewById(R.id.drawer_Button_StampaStato);

        mLayoutApriChiudi = (LinearLayout) TcnApplication.mMainActivity.findViewById(R.id.drawer_Layout_ApriChiudi);
        mButtonApriChiudi = (Button) TcnApplication.mMainActivity.findViewById(R.id.drawer_Button_ApriChiudi);

        mIconImage = (ImageView) TcnApplication.mMainActivity.findViewById(R.id.drawer_ImageView_Icon) ;

        //  ===================================================
        //  == BUTTON - STAMPA STATO
        //  ===================================================
        mButtonStampaStato.setOnClickListener(new View.OnClickListener()
            { @Override
                              public void onClick(View v) {
                                    // Asks for confirmation first. Only the positive button
                                    // prints; the negative button just dismisses the dialog.
                                    new AlertDialog.Builder(TcnApplication.mMainActivity)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setTitle("ParCare - Cassa")
                                                .setMessage("Vuoi veramente Stampare Stato Cassa?")
                                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        // An empty id makes DoStampaStato use the open
                                                        // session, or else the last closed one. It also adds
                                                        // the count of cars currently present.
                                                        DoStampaStato("");
                                                         }
                                                })
                                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                }).show();
            } });

        //  ===================================================
        //  == BUTTON - OPEN/CLOSE DRAWER
        //  ===================================================
        mButtonApriChiudi.setOnClickListener(new View.OnClickListener()
                                             { @Override
                                                 public void onClick(View v) {
                                                         // The message comes from mOpenCloseMessage, which
                                                         // the last Execute set to match mDrawerOpen, so the
                                                         // prompt names the action the positive button will
                                                         // take.
                                                         new AlertDialog.Builder(TcnApplication.mMainActivity)
                                                                 .setIcon(android.R.drawable.ic_dialog_alert)
                                                                 .setTitle("ParCare - Cassa")
                                                                 .setMessage(mOpenCloseMessage)
                                                                 .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                                     @Override
                                                                     public void onClick(DialogInterface dialog, int which) {
                                                                         // The branch reads mDrawerOpen at the moment the
                                                                         // button is pressed. Closing may show a second print
                                                                         // prompt, while opening happens directly.
                                                                         if (mDrawerOpen)
                                                                             AskPrintStatoBeforeClose();
                                                                         else
                                                                             DoOpen();
                                                                     }
                                                                 })
                                                                 .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                                     @Override
                                                                     public void onClick(DialogInterface dialog, int which) {
                                                                     }
                                                                 }).show();
                                                 } });

        //  ===================================================
        //  == ICON - TO CASH FLOW
        //  ===================================================
        mIconImage.setOnClickListener(new View.OnClickListener()  { @Override
            public void onClick(View v) {
                                                 // Tapping the icon switches to the cash flow module.
                                                 Shared.sCashFlowModule.Show();
                                             } });
    }

    /**
     * Hides every other module before showing this one, then refreshes the contents through
     * Execute.
     */
    public void Show() {
        MainActivity.SharedObj.HideAll();
        mLayoutMain.setVisibility(View.VISIBLE);
        Execute();
        // The printer driver may be absent, so the connection test flag is set only when one
        // exists.
        if (Shared.sTcnPrinterDriver != null)
            Shared.sTcnPrinterDriver.SetTestConnection(true);
    }

    public void Hide() {
        mLayoutMain.setVisibility(View.GONE);
    }

    /**
     * Redraws the screen from the current data. The master table and the clock are refreshed
     * first, so the totals and timestamps shown are current. It is called at the end of DoOpen and
     * DoClose as well as from Show.
     */
    @Override
    public void Execute() {
        Shared.sTableDrawerSessionDataMaster.DoRefresh();
        //  get new time
        TcnDateTimeConversion.TcnSetDateTime(0);

        MainActivity.SharedObj.CheckDrawerUser();

        if (mDrawerOpen) {
            mButtonApriChiudi.setText("CHIUDI SESSIONE");
            // Users whose profile has DisableDrawerData never see the totals or the print button.
            // AskPrintStatoBeforeClose checks the same profile, so these users are never offered a
            // print at close either.
            if (Shared.sAppModuleLoginObj.TestLoggedUserProfile("DisableDrawerData")) {
                mLayoutTotaleSessione.setVisibility(View.GONE);
                mLayoutStampaStato.setVisibility(View.GONE);
            } else {
                mLayoutTotaleSessione.setVisibility(View.VISIBLE);
                mLayoutStampaStato.setVisibility(View.VISIBLE);
            }
            mTextViewOperatoreValore.setText(GetDrawerUserName());
            // The opening time comes from the device status table, where DoOpen stored the opening
            // timestamp.
            mTextViewAperturaValore.setText(TcnDateTimeConversion.TcnTimestampToItaDateTime(Shared.sTableDeviceStatus.GetAsString("fDrawerUserTimestamp")));
            mTextViewSessioneValore.setText(mDrawerSessionIndex);
            // Without a form client only the sum of fCheckOut.fTopayAmount over the detail records
            // is shown. With one, the master's accumulated fTotalAmount is also appended in
            // parentheses, so both running totals can be compared.
            if (Shared.sClientFormioObj == null) {
                mTextViewTotaleSessioneValore.setText(TcnEuroConversion.TcnLongIntToEuroCent(Shared.sTableDrawerSessionDataDetail.GetAsIntegerTotal("fCheckOut.fTopayAmount")) + " \u20ac");
            } else {
                mTextViewTotaleSessioneValore.setText(TcnEuroConversion.TcnLongIntToEuroCent(Shared.sTableDrawerSessionDataDetail.GetAsIntegerTotal("fCheckOut.fTopayAmount")) + " \u20ac (" + TcnEuroConversion.TcnLongIntToEuroCent(Shared.sTableDrawerSessionDataMaster.GetAsInteger("fTotalAmount")) + "\u20ac" + ")");
            }
            // Operations count equals the number of detail records in the session. The present
            // count equals the number of records in the check-in table.
            mTextViewNumeroOperazioniValore.setText(String.valueOf(Shared.sTableDrawerSessionDataDetail.GetRecordCount()));
            mTextViewPresentiValore.setText(String.valueOf(Shared.sTableCheckInData.GetRecordCount()));
            mLayoutMainData.setVisibility(View.VISIBLE);
            // Stored for the open/close confirmation dialog so its text matches the current state.
            mOpenCloseMessage = "Sicuro di Chiudere Sessione?";
        } else {
            mButtonApriChiudi.setText("APRI SESSIONE");
            mLayoutStampaStato.setVisibility(View.GONE);
            mLayoutMainData.setVisibility(View.GONE);
            mOpenCloseMessage = "Sicuro di Aprire Sessione?";
        }

        // The application menu is rebuilt after every state change so it reflects whether a
        // session is open.
        MainActivity.SharedObj.SharedSetApplicationMenu();
    }

    /**
     * Takes the highest fIndex in the session master table, adds one and left-pads it with zeros
     * to six characters. For example, a maximum of 41 gives "000042". StringUtils.leftPad never
     * truncates, so a seventh digit would simply make a longer string.
     */
    private String GetNewSession() {
        Integer wResult;
        wResult = 0;

        wResult = Shared.sTableDrawerSessionDataMaster.GetAsIntegerMax("fIndex") + 1;
        return StringUtils.leftPad(String.valueOf(wResult), 6, "0");
    }


    /**
     * Starts a new session. The clock is refreshed first, so the same DTTimestamp goes into both
     * the device status table and the new master record.
     */
    public void DoOpen() {

        //  get new time
        TcnDateTimeConversion.TcnSetDateTime(0);

        // The new index must be computed before the master record is added below, otherwise the
        // maximum would already include it.
        mDrawerSessionIndex = GetNewSession();
        mDrawerOpen = true;

        // The current logged user becomes the drawer owner. TestDrawerLoggedUser later compares
        // against this id.
        Shared.sTableDeviceStatus.SetChange("fDrawerUserId",Shared.sTableDeviceStatus.GetAsString("fLoggedUserId"));
        Shared.sTableDeviceStatus.SetChange("fDrawerUserTimestamp",TcnDateTimeConversion.DTTimestamp);
        Shared.sTableDeviceStatus.SetChange("fDrawerSessionIndex",mDrawerSessionIndex,true);

        // Runs after the drawer fields are written, so the logged-user check sees the new drawer
        // owner.
        MainActivity.SharedObj.CheckLoggedUser();

        // Adds the master record with status "Open". It uses the same index and timestamp stored
        // in the device status table, and an empty device id if the device data has no _id.
        Shared.sTableDrawerSessionDataMaster.AddRecord(new String[]{"fIndex", "fStatus", "fOpenTimestamp", "fOpenUserId", "fOpenUserName", "fDeviceId"},
                new String[]{mDrawerSessionIndex, "Open", TcnDateTimeConversion.DTTimestamp, Shared.sTableDeviceStatus.GetAsString("fLoggedUserId"), Shared.sAppModuleLoginObj.GetLoggedUserName(), Shared.sTableDeviceData.GetAsString("_id","")}, true);


        // Points the detail table at a file named with the session index, so each session's detail
        // records are kept apart. DoStampaStato reads them back with the same suffix.
        Shared.sTableDrawerSessionDataDetail.FileSetSuffix(mDrawerSessionIndex);
        Shared.sTableDrawerSessionDataDetail.FileSave();

        // Redraws the screen in its open layout.
        Execute();
    }

    /**
     * Chooses between three ways of closing. DisableDrawerData users close without printing. When
     * the drawercloseaskprint test returns false, the session closes and prints without asking.
     * Otherwise the user is asked. In each printing path DoClose runs before DoStampaStato, so the
     * close timestamp is written before the status is printed.
     */
    void AskPrintStatoBeforeClose() {

        if (Shared.sAppModuleLoginObj.TestLoggedUserProfile("DisableDrawerData"))
        {
            DoClose();
            return;
        }

        if (! Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("drawercloseaskprint", true))
        {
            DoClose();
            DoStampaStato("");
            return;
        }

        new AlertDialog.Builder(TcnApplication.mMainActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("ParCare - Cassa")
                .setMessage("Stampo stato prima di chiudere?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DoClose();
                        DoStampaStato("");
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DoClose();
                    }
                }).show();

    }

    /**
     * Ends the current session. mDrawerSessionIndex is not cleared; it is copied to
     * mClosedDrawerSession, so a status report can still be printed for the session just closed.
     */
    public void DoClose() {

        //  get new time
        TcnDateTimeConversion.TcnSetDateTime(0);

        mClosedDrawerSession = mDrawerSessionIndex;
        mDrawerOpen = false;

        // Clears the drawer owner, opening time and session index in the device status table. The
        // last change in the group passes true.
        Shared.sTableDeviceStatus.SetChange("fDrawerUserId","");
        Shared.sTableDeviceStatus.SetChange("fDrawerUserTimestamp","");
        Shared.sTableDeviceStatus.SetChange("fDrawerSessionIndex","",true);

        // FindRecNo positions the master table on the closed session's record, which the SetChange
        // calls below then modify. If the record is not found, the method returns here, before the
        // redraw.
        if (Shared.sTableDrawerSessionDataMaster.FindRecNo("fIndex",mClosedDrawerSession) < 0)
            return;

        // Marks the record as closed, with the close time and the currently logged user as the
        // closing user.
        Shared.sTableDrawerSessionDataMaster.SetChange("fStatus","Close");
        Shared.sTableDrawerSessionDataMaster.SetChange("fCloseTimestamp",TcnDateTimeConversion.DTTimestamp);
        Shared.sTableDrawerSessionDataMaster.SetChange("fCloseUserId",Shared.sTableDeviceStatus.GetAsString("fLoggedUserId"));
        Shared.sTableDrawerSessionDataMaster.SetChange("fCloseUserName",Shared.sAppModuleLoginObj.GetLoggedUserName(),true);

        Execute();
    }

    /**
     * Chooses the session to print: the argument if it is not empty, else the open index, else the
     * last closed index. For example, with an empty argument and mDrawerSessionIndex "000042",
     * session 000042 is printed. Nothing happens if all three are empty or there is no form
     * client.
     */
    public void DoStampaStato(String pSessionId) {

        String wSessionId;
        if ("".equals(pSessionId))
            wSessionId = mDrawerSessionIndex;
        else
            wSessionId = pSessionId;
        if ("".equals(wSessionId))
            wSessionId = mClosedDrawerSession;
        if ("".equals(wSessionId))
            return;
        if (Shared.sClientFormioObj == null)
            return;

        //  get new time
        TcnDateTimeConversion.TcnSetDateTime(0);

        ParcareDocument wParcareDocument = new ParcareDocument(null);
        // Reads the session from the DrawerSession history file table. FindRecNo positions it on
        // the chosen session, so the GetAsString reads below take that record's open and close
        // times and user.
        TcnTableJson wTableJsonMaster = new TcnTableJson(Shared.sClientFormioObj.mDatabaseClient, "ParcareHistory/DrawerSession","Data" ,"data", "form-parcare-drawersession-data", TcnTable.TcnSyncroTableType.tjttFile);
        wTableJsonMaster.FindRecNo("fIndex",wSessionId);
        TcnTableJson wTableJsonDetail = new TcnTableJson(Shared.sClientFormioObj.mDatabaseClient, "ParcareHistory/DrawerSession","Data" ,"data", "form-parcare-drawersession-data", TcnTable.TcnSyncroTableType.tjttFile);
        // Uses the same per-session file suffix that DoOpen set on the live detail table.
        wTableJsonDetail.FileSetSuffix(wSessionId);

        wParcareDocument.mVariables.Add("fDocDateTime", TcnDateTimeConversion.TcnTimestampToItaDateTime(TcnDateTimeConversion.DTTimestamp));
        // Each total is the sum of one field nested under fCheckOut in the detail records. That
        // nesting is the layout DoAddSessionRecord writes.
        wParcareDocument.mVariables.Add("fDrawerTotal",TcnEuroConversion.TcnLongIntToEuroCent(wTableJsonDetail.GetAsIntegerTotal("fCheckOut.fTopayAmount")));
        wParcareDocument.mVariables.Add("fDrawerSale",TcnEuroConversion.TcnLongIntToEuroCent(wTableJsonDetail.GetAsIntegerTotal("fCheckOut.fSaleAmount")));
        wParcareDocument.mVariables.Add("fDrawerFare",TcnEuroConversion.TcnLongIntToEuroCent(wTableJsonDetail.GetAsIntegerTotal("fCheckOut.fFareAmount")));
        wParcareDocument.mVariables.Add("fDrawerOpen",TcnDateTimeConversion.TcnTimestampToItaDateTime(wTableJsonMaster.GetAsString("fOpenTimestamp")));
        wParcareDocument.mVariables.Add("fDrawerClose",TcnDateTimeConversion.TcnTimestampToItaDateTime(wTableJsonMaster.GetAsString("fCloseTimestamp")));
        wParcareDocument.mVariables.Add("fDrawerUser",wTableJsonMaster.GetAsString("fOpenUserName"));
        wParcareDocument.mVariables.Add("fDrawerSessId",wSessionId);
        wParcareDocument.mVariables.Add("fDrawerCount",String.valueOf(wTableJsonDetail.GetRecordCount()));
        // The cars-in count is added only when printing the current session, because the check-in
        // table describes the present moment rather than any past session.
        if ("".equals(pSessionId))
            wParcareDocument.mVariables.Add("fDrawerCarsIn",String.valueOf(Shared.sTableCheckInData.GetRecordCount()));

        // Tells the document which kind of report to build and which session detail file belongs
        // to it.
        wParcareDocument.mTypeToPrint = "Drawer";
        wParcareDocument.mTableToPrintFileSuffix = wSessionId;

        // The built document is queued on the shared document driver rather than printed here.
        Shared.sParcareDocumentDriver.AddDocItem(wParcareDocument.DoCreatePrintDocument(),1,false,false);

    }

    //  ===================================================================''
    //  == PRIVATE METHODS - MANAGE RECORD
    //  ===================================================================''
    private LinkedTreeMap NewDrawerDetail(LinkedTreeMap pCheckInObject, String pTransactionType) {

        // Builds one detail map from the current mDrawerSessionRecord fields. The common fields
        // are always set. "CheckOut" adds the full amount breakdown, fare and payment fields, and
        // "Prepay" adds only the payment fields; any other type gets only the common fields.
        // DTTimestamp is not refreshed here, so it holds the time of the last TcnSetDateTime(0)
        // call.
        LinkedTreeMap wResult = new LinkedTreeMap();

        //  Update main fields
        wResult.put("fTimestamp", TcnDateTimeConversion.DTTimestamp);
        wResult.put("fSessionIndex", mDrawerSessionIndex);
        wResult.put("fTransactionType", pTransactionType);

        //  New detail values
        wResult.put("fDeviceDescription", Shared.sDeviceDataDescription);
        wResult.put("fDeviceId", Shared.sDeviceDataId);
        wResult.put("fDeviceLabel", Shared.sDeviceDataLabel);

        // The user recorded is the drawer owner from the device status table, not necessarily the
        // logged user.
        wResult.put("fUserId", Shared.sTableDeviceStatus.GetAsString("fDrawerUserId"));
        wResult.put("fCheckOutTimestamp", TcnDateTimeConversion.DTTimestamp);
        wResult.put("fTopayAmount", mDrawerSessionRecordTopayAmount);
        // Embeds the check-in object's "data" entry, so callers must pass the wrapper object that
        // contains it.
        wResult.put("fCheckIn", pCheckInObject.get("data"));


        if (pTransactionType.equals("CheckOut")) {
            wResult.put("fCheckInCounter", mDrawerSessionRecordCheckInCounter);
            wResult.put("fPrepayAmount", mDrawerSessionRecordPrepayAmount);
            wResult.put("fPresetAmount", mDrawerSessionRecordPresetAmount);
            wResult.put("fDiscountAmount", mDrawerSessionRecordDiscountAmount);
            wResult.put("fChargeAmount", mDrawerSessionRecordChargeAmount);
            wResult.put("fBondAmount", mDrawerSessionRecordBondAmount);
            wResult.put("fSaleAmount", mDrawerSessionRecordSaleAmount);
            wResult.put("fInvoiceAmount", mDrawerSessionRecordInvoiceAmount);
            wResult.put("fFareAmount", mDrawerSessionRecordFareAmount);
            // Fare fields come from whatever fare is currently selected in the fares object. The
            // call must happen while that selection still belongs to this transaction.
            wResult.put("fFareIndex",Shared.sFaresObj.GetSelectedSuffix());
            wResult.put("fFareDescription",Shared.sFaresObj.GetSelectedDescription());
            wResult.put("fFareLabel",Shared.sFaresObj.GetSelectedLabel());
            wResult.put("fSourceSelection",Shared.sCheckOutModule.GetSourceDevice());
            wResult.put("fTimeSpent", mDrawerSessionRecordTimeSpent);
            wResult.put("fPaymentCode", mDrawerSessionRecordPaymentCode);
            wResult.put("fPaymentName", mDrawerSessionRecordPaymentName);
            wResult.put("fFareChanged", mDrawerSessionRecordFareChanged);
        } else if (pTransactionType.equals("Prepay")) {
            wResult.put("fPaymentCode", mDrawerSessionRecordPaymentCode);
            wResult.put("fPaymentName", mDrawerSessionRecordPaymentName);
            wResult.put("fSessionIndex", mDrawerSessionIndex);
        }


        return wResult;
    }

    /**
     * Records one transaction in the open session. It returns without doing anything if the master
     * table has no record with the current index. This method sets the invoice amount that
     * NewDrawerDetail reads, so it should run before DoAddDayRecord and DoAddCheckOutRecord for
     * the same transaction.
     */
    public void DoAddSessionRecord(LinkedTreeMap pCheckIn, String pTransactionType) {

        if (Shared.sTableDrawerSessionDataMaster.FindRecNo("fIndex",mDrawerSessionIndex) < 0)
            return;

        // For an invoiced payment the invoice amount equals the full to-pay amount, otherwise it
        // is zero. For example, to-pay 500 with invoice set gives fInvoiceAmount 500.
        if (mDrawerSessionRecordPaymentInvoice)
            mDrawerSessionRecordInvoiceAmount = mDrawerSessionRecordTopayAmount;
        else
            mDrawerSessionRecordInvoiceAmount = 0;

        //  Nested tree with the detail under 'fCheckOut'
        LinkedTreeMap wRecord = new LinkedTreeMap();
        // The detail is wrapped under fCheckOut because the totals are read with paths such as
        // "fCheckOut.fTopayAmount".
        wRecord.put("fCheckOut", NewDrawerDetail(pCheckIn, pTransactionType));
        //  Add it to new detail
        Shared.sTableDrawerSessionDataDetail.AddRecordObject(wRecord,true,true,false);
        //  Update '_master' record (total amount / count)

        Shared.sTableDrawerSessionDataMaster.PatchPreset();
        // The patch selects the master record by fIndex and adds the increments below. For
        // example, to-pay 350, fare 300, sale 50 and payment code C add 1 to the counter, 350 to
        // fTotalAmount, 300 to fTotalFareAmount, 50 to fTotalSaleAmount and 350 to
        // fTotalAmountCodeC.
        Shared.sTableDrawerSessionDataMaster.PatchAddKey("fIndex",mDrawerSessionIndex);
        Shared.sTableDrawerSessionDataMaster.PatchAddIncrement("fDetailRecordCounter",1);
        Shared.sTableDrawerSessionDataMaster.PatchAddIncrement("fTotalAmount",mDrawerSessionRecordTopayAmount);
        Shared.sTableDrawerSessionDataMaster.PatchAddIncrement("fTotalFareAmount",mDrawerSessionRecordFareAmount);
        Shared.sTableDrawerSessionDataMaster.PatchAddIncrement("fTotalSaleAmount",mDrawerSessionRecordSaleAmount);
        if (! mDrawerSessionRecordPaymentCode.equals("")) {
            Shared.sTableDrawerSessionDataMaster.PatchAddIncrement("fTotalAmountCode" + mDrawerSessionRecordPaymentCode,mDrawerSessionRecordTopayAmount);
        }
        Shared.sTableDrawerSessionDataMaster.PatchApply(true, false);

        // Each recorded session transaction is also sent to the register, subject to the checks in
        // DoPrintRegister.
        DoPrintRegister();
    }

    /**
     * Adds the transaction to daily totals. The master patch is keyed by the date as YYYYMMDD
     * inside the current month's file and uses the same increments as the session master. It also
     * stores the current time in epoch milliseconds as fLastTimestamp. The detail goes to that
     * month's file with the date as suffix.
     */
    public void DoAddDayRecord(LinkedTreeMap pCheckIn, String pTransactionType) {

        String wMonthId = TcnDateTimeConversion.TcnDateTimeToMonthSelected(new Date());
        String wTimeStampYYYYMMDD = TcnDateTimeConversion.TcnDateTimeToYYYYMMDD(new Date());

        Shared.sTableDrawerDayDataMaster.FileSetDatetimeSelected(wMonthId);
        Shared.sTableDrawerDayDataMaster.PatchPreset();
        Shared.sTableDrawerDayDataMaster.PatchAddKey("fDate",wTimeStampYYYYMMDD);
        Shared.sTableDrawerDayDataMaster.PatchAddIncrement("fDetailRecordCounter",1);
        Shared.sTableDrawerDayDataMaster.PatchAddIncrement("fTotalAmount",mDrawerSessionRecordTopayAmount);
        Shared.sTableDrawerDayDataMaster.PatchAddIncrement("fTotalFareAmount",mDrawerSessionRecordFareAmount);
        Shared.sTableDrawerDayDataMaster.PatchAddIncrement("fTotalSaleAmount",mDrawerSessionRecordSaleAmount);
        if (! mDrawerSessionRecordPaymentCode.equals("")) {
            Shared.sTableDrawerDayDataMaster.PatchAddIncrement("fTotalAmountCode" + mDrawerSessionRecordPaymentCode,mDrawerSessionRecordTopayAmount);
        }
        Shared.sTableDrawerDayDataMaster.PatchAddChange("fLastTimestamp", TimeUnit.MILLISECONDS.toMillis(System.currentTimeMillis()));
        Shared.sTableDrawerDayDataMaster.PatchApply(false,false);

        Shared.sTableDrawerDayDataDetail.FileSetDatetimeSelected(wMonthId);
        Shared.sTableDrawerDayDataDetail.FileSetSuffix(wTimeStampYYYYMMDD);
        Shared.sTableDrawerDayDataDetail.PatchAddChange("fCheckOut",NewDrawerDetail(pCheckIn, pTransactionType));
        Shared.sTableDrawerDayDataDetail.PatchApply(false,false);
    }

    /**
     * Stores the transaction in the current month's check-out table together with the check-in
     * barcode, so it can be found by barcode.
     */
    public void DoAddCheckOutRecord(LinkedTreeMap pCheckIn, String pTransactionType) {

        String wMonthId = TcnDateTimeConversion.TcnDateTimeToMonthSelected(new Date());

        Shared.sTableDrawerCheckOutData.FileSetDatetimeSelected(wMonthId);
        Shared.sTableDrawerCheckOutData.PatchPreset();

        LinkedTreeMap wCheckInData = new LinkedTreeMap();
        // pCheckIn must hold a LinkedTreeMap under "data". Otherwise the cast fails, or the
        // barcode lookup is done on null.
        wCheckInData = (LinkedTreeMap) pCheckIn.get("data");
        Shared.sTableDrawerCheckOutData.PatchAddChange("fBarcode",wCheckInData.get("fBarcode"));
        Shared.sTableDrawerCheckOutData.PatchAddChange("fCheckOut",NewDrawerDetail(pCheckIn, pTransactionType));
        Shared.sTableDrawerCheckOutData.PatchApply(false,false);

    }

    /**
     * Sends the transaction to the register as two lines, access and sale. It does nothing without
     * a register driver or register table, or when the to-pay amount is zero or negative.
     */
    public void DoPrintRegister() {

        if (Shared.sTcnRegisterDriver == null)
            return;
        if (Shared.sTableRegisterData == null)
            return;
        if (mDrawerSessionRecordTopayAmount <= 0)
            return;
        int[] wAmounts = new int[2];
        String[] wAccountCodes = new String[2];
        String[] wDescriptions = new String[2];

        //  Set Detail : Acceesso (Fare + Discount + Charge)
        wAmounts[0] = (mDrawerSessionRecordTopayAmount - mDrawerSessionRecordSaleAmount);
        //  A negative access amount is carried over to the sale amount
        int wSaleCorrection = wAmounts[0] >= 0 ? 0 : wAmounts[0];
        // Account code and description for each line are looked up in the register table by
        // fAmountCode "Fare" or "Sale", defaulting to empty.
        wAccountCodes[0] = Shared.sTableRegisterData.FindGetAsString("fAmountCode","fAccountCode","Fare","");
        wDescriptions[0] = Shared.sTableRegisterData.FindGetAsString("fAmountCode","fDescription","Fare","");

        //  Set Detail : Vendita (Sale)
        wAmounts[1] = (mDrawerSessionRecordSaleAmount + wSaleCorrection);
        wAccountCodes[1] = Shared.sTableRegisterData.FindGetAsString("fAmountCode","fAccountCode","Sale","");
        wDescriptions[1] = Shared.sTableRegisterData.FindGetAsString("fAmountCode","fDescription","Sale","");

        // The transaction's payment code is mapped to a register account code. When no mapping is
        // found the result is empty and no receipt is sent.
        String wPaymentCode = Shared.sTableRegisterData.FindGetAsString("fAmountCode","fAccountCode",mDrawerSessionRecordPaymentCode,"");

        //  SET SPECIAL METHOD TO PRINT TICKET
        if (! wPaymentCode.equals(""))
           Shared.sTcnRegisterDriver.RegisterTxReceipt(wAmounts,wAccountCodes,wDescriptions,wPaymentCode);
    }


    /**
     * True when the drawer owner id stored at opening equals the currently logged user id.
     */
    public  boolean TestDrawerLoggedUser() {
        return Shared.sTableDeviceStatus.GetAsString("fDrawerUserId").equals(Shared.sTableDeviceStatus.GetAsString("fLoggedUserId"));
    }

    /**
     * Looks up the description of mDrawerUserIndex in the user table, returning "Sconosciuto" when
     * no record matches. The result is also kept in mDrawerUserName.
     */
    public String GetDrawerUserName() {
        this.mDrawerUserName = Shared.sTableUserData.FindGetAsString("_id","fDescription",mDrawerUserIndex,"Sconosciuto");
        return  this.mDrawerUserName;
    }

    //  ===============================================================''
    //  == OBJECTS : GRAPHICS
    //  ===============================================================''

    private LinearLayout mLayoutMainData;
    private LinearLayout mLayoutTotaleSessione;
    private TextView mTextViewTotaleSessioneValore;
    private TextView mTextViewNumeroOperazioniValore;
    private TextView mTextViewPresentiValore;
    private TextView mTextViewAperturaValore;
    private TextView mTextViewSessioneValore;
    private TextView mTextViewOperatoreValore;
    private LinearLayout mLayoutStampaStato;
    private Button mButtonStampaStato;
    private LinearLayout mLayoutApriChiudi;
    private Button mButtonApriChiudi;
    private ImageView mIconImage;
    /**
     * Set by Execute and read by the open/close dialog. It is empty until the first Execute.
     */
    private String mOpenCloseMessage = "";

    //  ===============================================================''
    //  == OBJECTS : DATA - PERSISTENT
    //  ===============================================================''

    public boolean mDrawerOpen = false;
    /**
     * Set by DoClose and used by DoStampaStato when no other session id is available.
     */
    public String mClosedDrawerSession = "";
    /**
     * Six-digit padded index set by DoOpen. It is also the detail file suffix and the key for
     * master updates, and DoClose leaves it unchanged.
     */
    public String mDrawerSessionIndex = "";
    /**
     * Key looked up in the user table's _id field by GetDrawerUserName.
     */
    public String mDrawerUserIndex = "";
    public String mDrawerUserName = "";


    //  PARCARE record
    public String mDrawerSessionRecordCarPlate = "";
    public String mDrawerSessionRecordCarTarget = "";
    public String mDrawerSessionRecordCheckInBarcode = "";
    public String mDrawerSessionRecordCheckInHiddenCode = "";
    public String mDrawerSessionRecordCheckInTimestamp = "";
    /**
     * Copied into the detail only for "CheckOut" transactions.
     */
    public String mDrawerSessionRecordCheckInCounter = "";

    //  Store Preset/Payment
    public int mDrawerSessionRecordPresetAmount = 0;
    public int mDrawerSessionRecordPrepayAmount = 0;
    /**
     * Added to the sale totals and used as the register's sale line.
     */
    public int mDrawerSessionRecordSaleAmount = 0;
    public int mDrawerSessionRecordFareAmount = 0;
    public int mDrawerSessionRecordDiscountAmount = 0;
    public int mDrawerSessionRecordChargeAmount = 0;
    /**
     * Overwritten by DoAddSessionRecord from mDrawerSessionRecordPaymentInvoice before each
     * session record.
     */
    public int mDrawerSessionRecordInvoiceAmount = 0;
    public int mDrawerSessionRecordBondAmount = 0;

    public long mDrawerSessionRecordTimeSpent = 0L;
    /**
     * Integer amount of the same kind that TcnLongIntToEuroCent formats. A value of zero or less
     * skips the register receipt.
     */
    public int mDrawerSessionRecordTopayAmount = 0;
    public String mDrawerSessionRecordPaymentName = "";
    /**
     * An empty code skips the per-code totals. Otherwise it is used both as part of the total
     * field name and as the key in the register table.
     */
    public String mDrawerSessionRecordPaymentCode = "";
    /**
     * Decides whether the invoice amount equals the to-pay amount or zero.
     */
    public boolean mDrawerSessionRecordPaymentInvoice = false;

    //  Check if changed
    public String mDrawerSessionRecordFareChanged = "false";

}
