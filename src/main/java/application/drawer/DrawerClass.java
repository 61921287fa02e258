/*
 * Runs the cash-drawer (till) screen and its session lifecycle on top of the tables and flags held
 * in Shared. Execute reads Shared.DrawerOpen and switches the views and the open/close button
 * between an open and a closed session. DoOpen assigns the next session number, stores it with the
 * opening user in the device status, and writes Open headers to the session and sale tables.
 * DoClose clears those status fields and writes Close headers before closing both tables. Callers
 * fill the public DrawerSessionRecord fields and then call DoAddSessionRecord, while
 * DoAddSaleRecord copies the current sale answer rows into the drawer sale table.
 */
package application.drawer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import application.common.R;
import application.common.Shared;
import application.printers.ParcareDocument;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import solraren.library.memdatabase.TcnMemDatabase;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnEuroConversion;

public class DrawerClass {


    /**
     * Confirmation text for the open/close dialog, set by Execute to match the current drawer
     * state; it stays empty until Execute has run.
     */
    String ApriChiudiMessage = "";

    /**
     * Transaction fields that callers fill before DoAddSessionRecord; this class never resets
     * them, so a value carries over into later records unless the caller overwrites it.
     */
    public String DrawerSessionRecordCarPlate = "";
    public String DrawerSessionRecordCarTarget = "";
    public String DrawerSessionRecordCheckInBarcode = "";
    public String DrawerSessionRecordCheckInHiddenCode = "";
    public String DrawerSessionRecordCheckInTimestamp = "";
    public String DrawerSessionRecordCheckInCounter = "";
    /**
     * Amounts are written into the session record as decimal text through String.valueOf.
     */
    public int DrawerSessionRecordPresetAmount = 0;
    public int DrawerSessionRecordPrepayAmount = 0;
    public int DrawerSessionRecordSalesAmount = 0;
    public int DrawerSessionRecordFareAmount = 0;
    public int DrawerSessionRecordDiscountAmount = 0;
    public int DrawerSessionRecordChargeAmount = 0;
    /**
     * Overwritten by DoAddSessionRecord from DrawerSessionRecordPaymentInvoice and
     * DrawerSessionRecordTopayAmount, so a value set by a caller is discarded.
     */
    public int DrawerSessionRecordInvoiceAmount = 0;
    public int DrawerSessionRecordBondAmount = 0;
    public long DrawerSessionRecordTimeSpent = 0;
    public int DrawerSessionRecordTopayAmount = 0;
    public String DrawerSessionRecordPaymentName = "";
    public String DrawerSessionRecordPaymentCode = "";
    public boolean DrawerSessionRecordPaymentInvoice = false;
    /**
     * Held as text and written unchanged to the FareChanged field of CheckOut records.
     */
    public String DrawerSessionRecordFareChanged = "false";

    RelativeLayout LayoutMain;
    LinearLayout LayoutMainData;

    LinearLayout LayoutTotaleSessione;
    TextView TextViewTotaleSessioneValore;
    TextView TextViewNumeroOperazioniValore;
    TextView TextViewPresentiValore;

    TextView TextViewAperturaValore;
    TextView TextViewSessioneValore;
    TextView TextViewOperatoreValore;

    LinearLayout LayoutStampaStato;
    Button ButtonStampaStato;

    LinearLayout LayoutApriChiudi;
    Button ButtonApriChiudi;

    ImageView IconImage;

    /**
     * Looks up every view through Shared.mActivity, so the activity's layout must already be set
     * when this runs; the screen starts hidden and the listeners are attached once here.
     */
    public DrawerClass() {

        LayoutMain = (RelativeLayout)  Shared.mActivity.findViewById(R.id.drawer_Layout_Main);
        LayoutMain.setVisibility(View.GONE);

        LayoutMainData = (LinearLayout)  Shared.mActivity.findViewById(R.id.drawer_Layout_MainData);

        LayoutTotaleSessione = (LinearLayout)  Shared.mActivity.findViewById(R.id.drawer_Layout_TotaleSessione);
        TextViewTotaleSessioneValore = (TextView)  Shared.mActivity.findViewById(R.id.drawer_TextView_TotaleSessioneValore);
        TextViewNumeroOperazioniValore = (TextView)  Shared.mActivity.findViewById(R.id.drawer_TextView_NumeroOperazioniValore);
        TextViewPresentiValore = (TextView)  Shared.mActivity.findViewById(R.id.drawer_TextView_PresentiValore);

        TextViewAperturaValore = (TextView)  Shared.mActivity.findViewById(R.id.drawer_TextView_AperturaValore);
        TextViewSessioneValore = (TextView)  Shared.mActivity.findViewById(R.id.drawer_TextView_SessioneValore);
        TextViewOperatoreValore = (TextView)  Shared.mActivity.findViewById(R.id.drawer_TextView_OperatoreValore);

        LayoutStampaStato = (LinearLayout)  Shared.mActivity.findViewById(R.id.drawer_Layout_StampaStato);
        ButtonStampaStato = (Button)  Shared.mActivity.findViewById(R.id.drawer_Button_StampaStato);

        LayoutApriChiudi = (LinearLayout)  Shared.mActivity.findViewById(R.id.drawer_Layout_ApriChiudi);
        ButtonApriChiudi = (Button)  Shared.mActivity.findViewById(R.id.drawer_Button_ApriChiudi);

        IconImage = (ImageView)  Shared.mActivity.findViewById(R.id.drawer_ImageView_Icon);

        ButtonStampaStato.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Yes prints the current session's status with BeforeClose false, so the printout
                // gets no close time.
                new AlertDialog.Builder(Shared.mActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("ParCare - Cassa")
                        .setMessage("Vuoi veramente Stampare Stato Cassa?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // An empty session argument makes DoStampaStato print the live
                                // session rather than a stored one.
                                DoStampaStato("",false);
                            }

                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();

            }
        });

        ButtonApriChiudi.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(Shared.mActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("ParCare - Cassa")
                        .setMessage(ApriChiudiMessage)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // The drawer state is read when Yes is pressed, not when the
                                // dialog is built; an open drawer goes through the
                                // print-before-close path.
                                if (Shared.DrawerOpen) {
                                    AskPrintStatoBeforeClose();
                                } else {
                                    DoOpen();
                                }
                            }

                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();

            }
        });

        // Tapping the icon moves to the cash flow screen.
        IconImage.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                Shared.CashFlowObj.Show();
            }
        });


    }

    /**
     * Hides the other screens before showing this one, then refreshes its contents. The printer
     * connection test is switched on only when a printer driver exists.
     */
    public void Show() {

        Shared.HideAll();
        LayoutMain.setVisibility(View.VISIBLE);

        Execute();

        if (Shared.mTcnPrinterDriver != null) {
            Shared.mTcnPrinterDriver.SetTestConnection(true);
        }

    }

    public void Hide() {
        LayoutMain.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the screen from Shared state. It is called at the end of DoOpen and DoClose, so the
     * button text and dialog message always follow the latest DrawerOpen value.
     */
    public void Execute() {
        TcnDateTimeConversion.TcnSetDateTime(0);
        // CheckDrawer runs before Shared.DrawerOpen is read, so the branch below sees whatever
        // state it sets.
        Shared.CheckDrawer();
        if (Shared.DrawerOpen) {
            ButtonApriChiudi.setText("CHIUDI SESSIONE");
            // Users whose profile includes DisableDrawerData still see the operator, opening time
            // and session number, but not the totals or the print button.
            if (Shared.AppModuleLoginObj.TestLoggedUserProfile("DisableDrawerData")) {
                LayoutTotaleSessione.setVisibility(View.GONE);
                LayoutStampaStato.setVisibility(View.GONE);
            } else {
                LayoutTotaleSessione.setVisibility(View.VISIBLE);
                LayoutStampaStato.setVisibility(View.VISIBLE);
            }
            // Operator, opening time and session are read back from these views by DoStampaStato,
            // so they must be filled before a live status print.
            TextViewOperatoreValore.setText(Shared.TableConfDrawerUser.GetAsString("LastName") + " " + Shared.TableConfDrawerUser.GetAsString("FirstName"));
            TextViewAperturaValore.setText(TcnDateTimeConversion.TcnTimestampToItaDateTime(Shared.TableDataDeviceStatus.GetAsString("DrawerUserTimestamp")));
            TextViewSessioneValore.setText(Shared.DrawerSession);
            // Sums TopayAmount over all records of the live session table and formats the result
            // as a euro amount.
            TextViewTotaleSessioneValore.setText(TcnEuroConversion.TcnLongIntToEuroCent(Shared.TableDataDrawerSession.GetAsIntegerTotal("TopayAmount")) + " \u20ac");
            // Number of records in the session table, next to the number of records currently in
            // the check-in table.
            TextViewNumeroOperazioniValore.setText(  String.valueOf(Shared.TableDataDrawerSession.GetRecordCount()) );
            TextViewPresentiValore.setText(  String.valueOf(Shared.TableDataCheckIn.GetRecordCount()) );
            LayoutMainData.setVisibility(View.VISIBLE);
            ApriChiudiMessage = "Sicuro di Chiudere Sessione?";
        } else {
            ButtonApriChiudi.setText("APRI SESSIONE");
            LayoutStampaStato.setVisibility(View.GONE);
            LayoutMainData.setVisibility(View.GONE);
            ApriChiudiMessage = "Sicuro di Aprire Sessione?";
        }
        // The application menu is rebuilt after every state change.
        Shared.SetApplicationMenu();
    }

    /**
     * Next session number: the table's last index plus one, left-padded with zeros to six
     * characters. For example, a last index of 41 gives "000042"; leftPad never truncates, so
     * 1000000 or more gives seven digits.
     */
    public String GetNewSession() {
        return  StringUtils.leftPad(  String.valueOf (Integer.valueOf(Shared.TableDataDrawerSession.GetTableLastIndex()).intValue() + 1 ) ,6,"0");
    }

    /**
     * The order matters here. The session number is taken before the table suffix changes, the
     * device status is saved before CheckUser runs, and both tables get their suffix before their
     * headers are written.
     */
    public  void DoOpen() {

        TcnDateTimeConversion.TcnSetDateTime(0);
        Shared.DrawerSession = GetNewSession();
        
        Shared.DrawerOpen = true;

        // Records the logged user as the drawer user; TestDrawerLoggedUser later compares these
        // two entries.
        Shared.TableDataDeviceStatus.SetAsString("DrawerUserIndex" , Shared.TableDataDeviceStatus.GetAsString("LoggedUserIndex") ,  true , false);
        Shared.TableDataDeviceStatus.SetAsString("DrawerUserTimestamp" , TcnDateTimeConversion.DTTimestamp ,  true , false);
        Shared.TableDataDeviceStatus.SetAsString("DrawerSession" , Shared.DrawerSession ,  true , false);
        Shared.TableDataDeviceStatus.Save();

        Shared.CheckUser();

        // The suffix is set before the header fields and Save, so the header fields and the save
        // apply under the new session number.
        Shared.TableDataDrawerSession.SetFileSuffix(Shared.DrawerSession);

        Shared.TableDataDrawerSession.HeaderSetAsString("Status" , "Open" ,   false);
        Shared.TableDataDrawerSession.HeaderSetAsString("SessionIndex" , Shared.DrawerSession ,   false);

        Shared.TableDataDrawerSession.HeaderSetAsString("OpenTimestamp" , TcnDateTimeConversion.DTTimestamp ,   false);
        Shared.TableDataDrawerSession.HeaderSetAsString("OpenUserIndex" , Shared.TableDataDeviceStatus.GetAsString("LoggedUserIndex") ,   false);
        Shared.TableDataDrawerSession.HeaderSetAsString("OpenUserName" , Shared.GetLoggedUserName() ,   false);

        Shared.TableDataDrawerSession.Save();

        // The sale table gets the same suffix and the same Open header fields as the session
        // table.
        Shared.TableDataDrawerSale.SetFileSuffix(Shared.DrawerSession);

        Shared.TableDataDrawerSale.HeaderSetAsString("Status" , "Open" ,   false);
        Shared.TableDataDrawerSale.HeaderSetAsString("SessionIndex" , Shared.DrawerSession ,   false);

        Shared.TableDataDrawerSale.HeaderSetAsString("OpenTimestamp" , TcnDateTimeConversion.DTTimestamp ,   false);
        Shared.TableDataDrawerSale.HeaderSetAsString("OpenUserIndex" , Shared.TableDataDeviceStatus.GetAsString("LoggedUserIndex") ,   false);
        Shared.TableDataDrawerSale.HeaderSetAsString("OpenUserName" , Shared.GetLoggedUserName() ,   false);

        Shared.TableDataDrawerSale.Save();

        // The refresh switches the screen to the open-session layout.
        Execute();

    }

    /**
     * Chooses among three close paths. Users with DisableDrawerData close without printing, users
     * whose configuration enables drawercloseaskprint are asked, and all others always print
     * before closing.
     */
    void AskPrintStatoBeforeClose() {

        if (Shared.AppModuleLoginObj.TestLoggedUserProfile("DisableDrawerData")) {
            DoClose();
        } else  {

            if (Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("drawercloseaskprint", true)) {

                new AlertDialog.Builder(Shared.mActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("ParCare - Cassa")
                        .setMessage("Stampo stato prima di chiudere?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // The print must come before DoClose, because it reads the live
                                // session table and the on-screen values, which DoClose closes and
                                // hides.
                                DoStampaStato("",true); // Stampo stampa stato
                                DoClose();
                            }

                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DoClose();
                            }
                        })
                        .show();



            } else {
                DoStampaStato("",true); // Stampo stampa stato
                DoClose();
            }
        }
    }

    /**
     * Ends the session: the drawer status fields are emptied, and both tables are marked Close,
     * stamped with the current time and the logged user, saved and closed.
     */
    public  void DoClose() {
        
        TcnDateTimeConversion.TcnSetDateTime(0);

        // DrawerOpen is cleared before the refresh at the end, so Execute shows the closed layout.
        Shared.DrawerOpen = false;

        Shared.TableDataDeviceStatus.SetAsString("DrawerUserIndex" , "" ,  true , false);
        Shared.TableDataDeviceStatus.SetAsString("DrawerUserTimestamp" , "" , true , false);
        Shared.TableDataDeviceStatus.SetAsString("DrawerSession" , "" ,  true , false);
        Shared.TableDataDeviceStatus.Save();

        Shared.TableDataDrawerSession.HeaderSetAsString("Status" , "Close" ,   false);
        Shared.TableDataDrawerSession.HeaderSetAsString("CloseTimestamp" , TcnDateTimeConversion.DTTimestamp ,   false);
        // The close user is the currently logged user, which can differ from the user who opened
        // the drawer; DrawerUserIndex was emptied just above.
        Shared.TableDataDrawerSession.HeaderSetAsString("CloseUserIndex" , Shared.TableDataDeviceStatus.GetAsString("LoggedUserIndex") ,   false);
        Shared.TableDataDrawerSession.Save();
        // Each table is saved before it is closed so the Close header is persisted.
        Shared.TableDataDrawerSession.Close();

        Shared.TableDataDrawerSale.HeaderSetAsString("Status" , "Close" ,   false);
        Shared.TableDataDrawerSale.HeaderSetAsString("CloseTimestamp" , TcnDateTimeConversion.DTTimestamp ,   false);
        Shared.TableDataDrawerSale.HeaderSetAsString("CloseUserIndex" , Shared.TableDataDeviceStatus.GetAsString("LoggedUserIndex") ,   false);
        Shared.TableDataDrawerSale.Save();
        Shared.TableDataDrawerSale.Close();

        Execute();
    }

    /**
     * Builds a drawer status ticket and queues it on the document driver. An empty
     * DrawerSessumeToPrint prints the live session from its table and on-screen values. Any other
     * value names a stored session, whose totals and header values are read from a separate table
     * opened with that suffix.
     */
    public void DoStampaStato(String DrawerSessumeToPrint ,boolean BeforeClose) {

        TcnDateTimeConversion.TcnSetDateTime(0);
        ParcareDocument mParcareDocument = new ParcareDocument(null);

        mParcareDocument.Variables.Add("DocDateTime" , TcnDateTimeConversion.TcnTimestampToItaDateTime(TcnDateTimeConversion.DTTimestamp));

        // Both branches share the session table's path and name; only the suffix chosen below
        // differs.
        mParcareDocument.TableToPrintFilePath = Shared.TableDataDrawerSession.FilePath ;
        mParcareDocument.TableToPrintFileName  = Shared.TableDataDrawerSession.FileName ;

        String Ticket = "" ;

        if (DrawerSessumeToPrint.equals("")) {

            mParcareDocument.Variables.Add("DrawerTotal" , TcnEuroConversion.TcnLongIntToEuroCent(Shared.TableDataDrawerSession.GetAsIntegerTotal("TopayAmount")) );
            mParcareDocument.Variables.Add("DrawerSales" , TcnEuroConversion.TcnLongIntToEuroCent(Shared.TableDataDrawerSession.GetAsIntegerTotal("SalesAmount")) );
            mParcareDocument.Variables.Add("DrawerFares" , TcnEuroConversion.TcnLongIntToEuroCent(Shared.TableDataDrawerSession.GetAsIntegerTotal("FareAmount")) );

            // Opening time and operator are taken from the text views that Execute filled, not
            // from the table header.
            mParcareDocument.Variables.Add("DrawerOpen" , TextViewAperturaValore.getText().toString() );

            // A close time is added only when printing just before a close, and it uses the
            // current print time.
            if (BeforeClose) {
                mParcareDocument.Variables.Add("DrawerClose" , TcnDateTimeConversion.TcnTimestampToItaDateTime(TcnDateTimeConversion.DTTimestamp) );
            }
            mParcareDocument.Variables.Add("DrawerUser" , TextViewOperatoreValore.getText().toString() );
            mParcareDocument.Variables.Add("DrawerSessId" , Shared.DrawerSession);
            mParcareDocument.Variables.Add("DrawerCount" , String.valueOf(Shared.TableDataDrawerSession.GetRecordCount()));
            // The count of cars present is added only for the live session; stored sessions print
            // without it.
            mParcareDocument.Variables.Add("DrawerCarsIn" , String.valueOf(Shared.TableDataCheckIn.GetRecordCount()));

            mParcareDocument.TableToPrintFileSuffix = Shared.TableDataDrawerSession.GetFileSuffix();
        } else {

            TcnMemDatabase.TcnMemTable TempDrawerTable;
            // A separate table object opened on the same path and name, so reading an old session
            // leaves the live session table and its suffix unchanged.
            TempDrawerTable = new TcnMemDatabase.TcnMemTable(Shared.mainDatabase , Shared.TableDataDrawerSession.FilePath , Shared.TableDataDrawerSession.FileName ,false);
            TempDrawerTable.SetFileSuffix(DrawerSessumeToPrint);

            mParcareDocument.Variables.Add("DrawerTotal" , TcnEuroConversion.TcnLongIntToEuroCent(TempDrawerTable.GetAsIntegerTotal("TopayAmount")) );
            mParcareDocument.Variables.Add("DrawerSales" , TcnEuroConversion.TcnLongIntToEuroCent(TempDrawerTable.GetAsIntegerTotal("SalesAmount")) );
            mParcareDocument.Variables.Add("DrawerFares" , TcnEuroConversion.TcnLongIntToEuroCent(TempDrawerTable.GetAsIntegerTotal("FareAmount")) );

            // For a stored session, the opening time, close time and operator come from that
            // session's header fields.
            mParcareDocument.Variables.Add("DrawerOpen" , TcnDateTimeConversion.TcnTimestampToItaDateTime(TempDrawerTable.HeaderGetAsString("OpenTimestamp")) );

            mParcareDocument.Variables.Add("DrawerClose" , TcnDateTimeConversion.TcnTimestampToItaDateTime( TempDrawerTable.HeaderGetAsString("CloseTimestamp")) );

            mParcareDocument.Variables.Add("DrawerUser" , TempDrawerTable.HeaderGetAsString("OpenUserName") );

            mParcareDocument.Variables.Add("DrawerSessId" , DrawerSessumeToPrint);

            mParcareDocument.Variables.Add("DrawerCount" , String.valueOf(TempDrawerTable.GetRecordCount()));
            mParcareDocument.TableToPrintFileSuffix = DrawerSessumeToPrint;
        }

        // The document type is set after all variables, and the document text is created from
        // them.
        mParcareDocument.TypeToPrint = "Drawer";
        Ticket = mParcareDocument.DoCreatePrintDocument();

        Shared.mParcareDocumentDriver.AddDocItem(Ticket,1,false ,false);
    }

    /**
     * Appends one transaction to the live session table using two parallel lists, in which each
     * name and its value must sit at the same index. Eleven common fields are always written;
     * CheckOut adds seventeen more, and Prepay adds one. The header TotalAmount is then raised by
     * DrawerSessionRecordTopayAmount.
     */
    public void DoAddSessionRecord(String TransactionType) {

        // The running total is read before the record is added and written back afterwards.
        Integer InitialDrawerSessionTotal = (Integer)Shared.TableDataDrawerSession.HeaderGetAsInteger("TotalAmount");
        ArrayList<String> FieldsName = new ArrayList<>();
        FieldsName.add("Timestamp");
        FieldsName.add("Session");
        FieldsName.add("TransactionType");
        FieldsName.add("User");
        FieldsName.add("CheckInTimestamp");
        FieldsName.add("CheckOutTimestamp");
        FieldsName.add("TopayAmount");
        FieldsName.add("Barcode");
        FieldsName.add("CarPlate");
        FieldsName.add("CarTarget");
        FieldsName.add("CheckInHiddenCode");

        ArrayList<String> FieldsValue = new ArrayList<>();
        // DTTimestamp is not refreshed in this method, so Timestamp and CheckOutTimestamp hold the
        // value from the last TcnSetDateTime call made elsewhere.
        FieldsValue.add(TcnDateTimeConversion.DTTimestamp);
        FieldsValue.add(Shared.DrawerSession);
        FieldsValue.add(TransactionType);
        // The record's user is the one who opened the drawer, read from the device status, not
        // necessarily the logged user.
        FieldsValue.add(Shared.TableDataDeviceStatus.GetAsString("DrawerUserIndex"));
        FieldsValue.add(this.DrawerSessionRecordCheckInTimestamp);
        FieldsValue.add(TcnDateTimeConversion.DTTimestamp);
        FieldsValue.add(String.valueOf(this.DrawerSessionRecordTopayAmount));
        FieldsValue.add(this.DrawerSessionRecordCheckInBarcode);
        FieldsValue.add(this.DrawerSessionRecordCarPlate);
        FieldsValue.add(this.DrawerSessionRecordCarTarget);
        FieldsValue.add(this.DrawerSessionRecordCheckInHiddenCode);

        // Computed for every transaction type, but only CheckOut records store InvoiceAmount.
        if (DrawerSessionRecordPaymentInvoice) {
            DrawerSessionRecordInvoiceAmount = DrawerSessionRecordTopayAmount;
        } else {
            DrawerSessionRecordInvoiceAmount = 0;
        }

        if (TransactionType.equals("CheckOut")) {

            FieldsName.add("CheckInCounter");
            FieldsValue.add(this.DrawerSessionRecordCheckInCounter);

            FieldsName.add("PrepayAmount");
            FieldsValue.add(String.valueOf(this.DrawerSessionRecordPrepayAmount));
            FieldsName.add("PresetAmount");
            FieldsValue.add(String.valueOf(this.DrawerSessionRecordPresetAmount));
            FieldsName.add("DiscountAmount");
            FieldsValue.add(String.valueOf(this.DrawerSessionRecordDiscountAmount));
            FieldsName.add("BondAmount");
            FieldsValue.add(String.valueOf(this.DrawerSessionRecordBondAmount));
            FieldsName.add("ChargeAmount");
            FieldsValue.add(String.valueOf(this.DrawerSessionRecordChargeAmount));

            FieldsName.add("SalesAmount");
            FieldsValue.add(String.valueOf(this.DrawerSessionRecordSalesAmount));

            FieldsName.add("InvoiceAmount");
            FieldsValue.add(String.valueOf(this.DrawerSessionRecordInvoiceAmount));

            FieldsName.add("FareAmount");
            FieldsValue.add(String.valueOf(this.DrawerSessionRecordFareAmount));

            FieldsName.add("FareSuffix");
            // Fare details and the source device are read from the fares and check-out objects at
            // call time, so their selection must still be current.
            FieldsValue.add(Shared.FaresObj.GetSelectedSuffix() );
            FieldsName.add("FareDescription");
            FieldsValue.add(Shared.FaresObj.GetSelectedDescription() );
            FieldsName.add("FareCode");
            FieldsValue.add(Shared.FaresObj.GetSelectedCode() );

            FieldsName.add("SourceDevice");
            FieldsValue.add(Shared.CheckOutObj.GetSourceDevice() );

            FieldsName.add("TimeSpent");
            FieldsValue.add(String.valueOf(this.DrawerSessionRecordTimeSpent));
            FieldsName.add("PaymentCode");
            FieldsValue.add(String.valueOf(this.DrawerSessionRecordPaymentCode));
            FieldsName.add("PaymentName");
            FieldsValue.add(String.valueOf(this.DrawerSessionRecordPaymentName));

            FieldsName.add("FareChanged");
            FieldsValue.add(String.valueOf(this.DrawerSessionRecordFareChanged));


        } else if (TransactionType.equals("Prepay")) {

            // Prepay records store the session number in CheckInCounter; any other type gets only
            // the common fields.
            FieldsName.add("CheckInCounter");
            FieldsValue.add(Shared.DrawerSession);
        }

        Shared.TableDataDrawerSession.AddRecord( FieldsName , FieldsValue , false);

        // For example, a header total of 1500 with a to-pay amount of 300 stores 1800; every
        // transaction type adds its amount, whatever its kind.
        Integer DrawerSessionTotal = InitialDrawerSessionTotal + this.DrawerSessionRecordTopayAmount ;

        Shared.TableDataDrawerSession.HeaderSetAsString("TotalAmount", DrawerSessionTotal.toString() , true);
    }

    /**
     * Copies each row of the current sale answer into the drawer sale table and raises that
     * table's TotalAmount header. When the answer is empty, it returns without touching either
     * table.
     */
    public void DoAddSaleRecord(String TransactionType) {

        if (Shared.TableDataSale.Answer.size() == 0) {
            return;
        }

        Integer InitialDrawerSaleTotal;
        InitialDrawerSaleTotal = Shared.TableDataDrawerSale.HeaderGetAsInteger("TotalAmount");

        String SourceRecId = "";
        int SourceRecNo = -1;
        // CounterSale indexes the answer list and advances on every iteration, even for skipped
        // rows, so it stays aligned with the loop.
        int CounterSale = 0;

        for (ArrayList<TcnMemDatabase.TcnMemRecordItem>   SaleRecord  :  Shared.TableDataSale.Answer) {

            // An empty RecId, the default returned when the field is not found, skips the row.
            SourceRecId = Shared.TableDataSale.GetAsString(CounterSale,"RecId" ,"", Shared.TableDataSale.Answer );

            if (!SourceRecId.equals("")) {
                // RecId is resolved to a record number in the full sale table; a negative result
                // skips the row.
                SourceRecNo  = Shared.TableDataSale.FindRecNo("RecId" , SourceRecId);
                if (SourceRecNo >= 0) {
                    // For example, a header of 1000 and rows paying 200 and 350 end at 1550.
                    InitialDrawerSaleTotal = InitialDrawerSaleTotal + Shared.TableDataSale.GetAsInteger(SourceRecNo,"TopayAmount" );
                    Shared.TableDataDrawerSale.AddSourceRecord(Shared.TableDataSale,SourceRecNo,true ,false);
                }
            }
            CounterSale++;
        }

        // The new total is written once after the loop, then the sale table is saved.
        Shared.TableDataDrawerSale.HeaderSetAsString("TotalAmount", InitialDrawerSaleTotal.toString() , true);
        Shared.TableDataSale.Save();
    }

    /**
     * True when the logged user is the one recorded at opening. After DoClose, DrawerUserIndex is
     * empty, so this holds only if LoggedUserIndex is empty as well.
     */
    public boolean TestDrawerLoggedUser() {
        return (Shared.TableDataDeviceStatus.GetAsString("DrawerUserIndex").equals( Shared.TableDataDeviceStatus.GetAsString("LoggedUserIndex")));
    }
}
