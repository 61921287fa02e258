/*
 * Runs the check-out screen: the constructor binds views from Shared.mActivity and wires the
 * scanner field, sort radio group, list clicks, camera scan button and hidden-code button. A code
 * from the scanner field, the camera flow or the hidden-code popup is matched against
 * Shared.TableDataCheckIn, and the record index is put on a reused CheckOutDetail intent that
 * ShowDetailIntent launches. CheckOutDetailShow blocks further launches until HideDetailIntent
 * clears it, so the two calls must come in pairs. DoCheckOut then writes the drawer records,
 * deletes the check-in, optionally queues a printed ticket and sends a fiscal receipt.
 */
package application.checkout;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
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
import application.common.R;
import application.common.Shared;
import application.printers.ParcareDocument;

import com.google.zxing.integration.android.IntentIntegrator;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.showPopUp.TcnShowPopUp;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnEuroConversion;

public class CheckOutClass
{
    /**
     * Copied as-is into the ticket variables by DoPrintDocument; this class never assigns these
     * three.
     */
    String InDateTime;
    String Ordinamento;
    String OutDateTime;
    String ParkingTime;
    /**
     * Key passed to TableDataCheckIn.SortIndex in Execute; the radio group listener is the only
     * place in this class that changes it.
     */
    String SortKey = "Timestamp";
    /**
     * Records how the last detail view was reached, for example "ListSelection" or "HiddenCode",
     * and is read back through GetSourceDevice.
     */
    String SourceDevice = "";

    /**
     * True only between Show and Hide or ShowDetailIntent.
     */
    public  boolean Visible = false;


    // SERVIZI AL TERMINALE

      public Intent    CheckOutDetailIntent = null;
      /**
       * Set by ShowDetailIntent and cleared by HideDetailIntent; while true, list clicks, barcode
       * searches and hidden-code searches do not launch a second detail activity.
       */
      public boolean   CheckOutDetailShow = false;




    // LAYOUT
    RelativeLayout LayoutMain;
        LinearLayout LayoutFiltro;
            Button SpeedButton;
            EditText FiltroScanner;
        ListView ListViewMain;
        ImageButton IbScanner;
        ImageButton IbHiddenCode;


    // ADAPTER
    CheckInListViewAdapter adapter;


// FUNZIONI ------------------------------------------------------------------------------------------------------------------------------------------------------

    public CheckOutClass()
    {
        // Both layouts start hidden; Show makes only the main layout visible, and nothing in this
        // class shows the scanner filter layout.
        LayoutMain = ((RelativeLayout) Shared.mActivity.findViewById(R.id.checkout_Layout_Main));
        LayoutMain.setVisibility(View.GONE);
        LayoutFiltro = ((LinearLayout) Shared.mActivity.findViewById(R.id.checkout_Layout_FiltroScanner));
        LayoutFiltro.setVisibility(View.GONE);
        // Used only as a visibility switch: Show falls back to the welcome screen when this button
        // is GONE.
        SpeedButton = (Button) Shared.mActivity.findViewById(R.id.welcome_Button_TagSelGRdrawergroupTagSelIDcheckoutTagSelDOcheckout);

        FiltroScanner = ((EditText) Shared.mActivity.findViewById(R.id.checkout_EditText_FiltroScanner));
        FiltroScanner.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                String Code = FiltroScanner.getText().toString();

                // IME_NULL is the action id reported for an Enter key press, such as a
                // keyboard-wedge scanner ending its code with Enter; an empty field is ignored.
                if ((actionId==EditorInfo.IME_NULL) && (!Code.equals("")))
                {


                    BarcodeSearch(Code,0);
                    // Clearing the field after the search lets the next scan start from an empty
                    // field instead of being appended to the previous code.
                    FiltroScanner.setText("");
                }
                // Returning false leaves the event unconsumed, so default editor handling still
                // runs.
                return false;
            }
        });

        final RadioGroup RadioSort  = (RadioGroup)  Shared.mActivity.findViewById(R.id.checkout_RadioGroup_Ordinamento);
        RadioSort.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                View radioButton  = RadioSort.findViewById(checkedId);
                // The mapping uses the button's position in the group, not its id, so reordering
                // the buttons changes the sort; positions 0 and 1, and -1 when no button is found,
                // all sort by Timestamp.
                int index = RadioSort.indexOfChild(radioButton);
                switch (index)
                {
                    case 3:
                        SortKey = "CarPlate";
                        break;
                    case 2:
                        SortKey = "CarTarget";
                        break;
                    default:
                        SortKey = "Timestamp";
                        break;
                }
                // Re-sorts and rebinds the list immediately after each selection.
                Execute();
            }
        });


        ListViewMain = ((ListView) Shared.mActivity.findViewById(R.id.checkout_ListView_Main));
        ListViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent,final View view, int position, long id)
            {
                if (!CheckOutDetailShow)
                {
                    // The clicked position is translated through the sorted Index array into the
                    // table record number, so it matches the order produced by Execute.
                    CheckOutDetailIntent.putExtra("CheckInIndex", Shared.TableDataCheckIn.Index.get(position));
                    SourceDevice = "ListSelection";
                    ShowDetailIntent();
                }
            }
        });


        IbScanner = ((ImageButton) Shared.mActivity.findViewById(R.id.checkout_ImageButton_Scanner));
        IbScanner.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    SourceDevice = "BarcodeCamera";
                    // The zxing integrator starts a scan activity whose result is delivered to the
                    // activity's onActivityResult, not to this class; only SourceDevice is set
                    // here.
                    new IntentIntegrator(Shared.mActivity).initiateScan();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        IbHiddenCode = ((ImageButton) Shared.mActivity.findViewById(R.id.checkout_ImageButton_HiddenCode));
        IbHiddenCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PopupHiddenCode();
            }
        });

        // One adapter instance is reused and set again on every Execute.
        adapter = new CheckInListViewAdapter(Shared.mActivity);


        // This intent is reused for every launch and its extras persist, so a CheckInBarcode set
        // by an earlier barcode search stays on it for later list or hidden-code launches.
        CheckOutDetailIntent = new Intent(Shared.mActivity.getApplicationContext(), CheckOutDetail.class);
    }

    public void Show()
    {
        // Other screens are hidden first, so at most this layout or the welcome screen ends up
        // visible.
        Shared.HideAll();

        // TODO - CheckOutSpeedButton Management
        if (SpeedButton.getVisibility() == View.GONE)
        {
            Shared.WelcomeObj.Show();
            return;
        }

        LayoutMain.setVisibility(View.VISIBLE);

        // INVISIBLE rather than GONE keeps the button's space in the layout when the user lacks
        // the "checkinsms" option.
        IbHiddenCode.setVisibility(Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkinsms") ? View.VISIBLE : View.INVISIBLE);


        Execute();

        // Visible is set only after the list has been built and the welcome display updated.
        Shared.WelcomeDisplay();
        Visible = true;
    }



    public void Hide()
    {
        LayoutMain.setVisibility(View.GONE);
        Visible = false;
    }

    public void Execute()
    {
        // Sorting first matters because list positions are mapped through the sorted index when an
        // item is clicked.
        Shared.TableDataCheckIn.SortIndex(SortKey);
        // With zero records the list is hidden and a toast is shown instead of binding an empty
        // adapter.
        if (Shared.TableDataCheckIn.GetRecordCount() != 0)
        {
            ListViewMain.setAdapter(adapter);
            ListViewMain.setVisibility(View.VISIBLE);
        }
        else
        {
            Toast.makeText(Shared.mActivity, "Nessun Veicolo Presente!", Toast.LENGTH_SHORT).show();
            ListViewMain.setVisibility(View.GONE);
        }
    }



    /**
     * Builds a "TicketOut" document from the drawer's current session record and queues it on the
     * shared document driver.
     */
    public void DoPrintDocument()
    {
        ParcareDocument mParcareDocument;

        // VERIFICA SE DEVE STAMPARE LA RICEVUTA
        int DocumentToPrint = Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutreceipt",0);

        // OPZIONE DI STAMPA checkoutprintall
        boolean PrinterMode = Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutprintall");


        if (DocumentToPrint>0)
        {
            // NUOVO PRINTERDOCUMENT
            mParcareDocument = new ParcareDocument(null);

            mParcareDocument.Variables.Add("DocDateTime", TcnDateTimeConversion.TcnTimestampToItaDateTime(TcnDateTimeConversion.DTTimestamp));

            // Optional amounts are added only when positive, so a template sees no such variable
            // for a zero amount; fare and to-pay amounts are always added.
            if (Shared.DrawerObj.DrawerSessionRecordPrepayAmount>0)
            {
                mParcareDocument.Variables.Add("PrepayAmount", TcnEuroConversion.TcnLongIntToEuroCent(Shared.DrawerObj.DrawerSessionRecordPrepayAmount));
            }
            if (Shared.DrawerObj.DrawerSessionRecordDiscountAmount>0)
            {
                mParcareDocument.Variables.Add("DiscountAmount", TcnEuroConversion.TcnLongIntToEuroCent(Shared.DrawerObj.DrawerSessionRecordDiscountAmount));
            }
            if (Shared.DrawerObj.DrawerSessionRecordBondAmount>0)
            {
                mParcareDocument.Variables.Add("BondAmount", TcnEuroConversion.TcnLongIntToEuroCent(Shared.DrawerObj.DrawerSessionRecordBondAmount));
            }
            if (Shared.DrawerObj.DrawerSessionRecordChargeAmount>0)
            {
                mParcareDocument.Variables.Add("ChargeAmount", TcnEuroConversion.TcnLongIntToEuroCent(Shared.DrawerObj.DrawerSessionRecordChargeAmount));
            }
            if (Shared.DrawerObj.DrawerSessionRecordSalesAmount>0)
            {
                mParcareDocument.Variables.Add("SalesAmount",  TcnEuroConversion.TcnLongIntToEuroCent(Shared.DrawerObj.DrawerSessionRecordSalesAmount));
            }
            if (Shared.DrawerObj.DrawerSessionRecordBondAmount>0)
            {
                mParcareDocument.Variables.Add("BondAmount",  TcnEuroConversion.TcnLongIntToEuroCent(Shared.DrawerObj.DrawerSessionRecordBondAmount));
            }

            mParcareDocument.Variables.Add("FareAmount", TcnEuroConversion.TcnLongIntToEuroCent(Shared.DrawerObj.DrawerSessionRecordFareAmount));
            mParcareDocument.Variables.Add("TopayAmount", TcnEuroConversion.TcnLongIntToEuroCent(Shared.DrawerObj.DrawerSessionRecordTopayAmount));

            mParcareDocument.Variables.Add("CheckInCounter", Shared.DrawerObj.DrawerSessionRecordCheckInCounter);
            mParcareDocument.Variables.Add("InDateTime", InDateTime);
            mParcareDocument.Variables.Add("OutDateTime", OutDateTime);
            mParcareDocument.Variables.Add("ParkingTime", ParkingTime);
            mParcareDocument.Variables.Add("CarPlate", Shared.DrawerObj.DrawerSessionRecordCarPlate);
            mParcareDocument.Variables.Add("CarTarget", Shared.DrawerObj.DrawerSessionRecordCarTarget);


            // AGGIUNGE IL DOCUMENTO ALLA LISTA DI STAMPA
            mParcareDocument.TypeToPrint = "TicketOut";
            // The document must be generated after all variables are added, because the resulting
            // string is what gets queued.
            String StrPrinterDocument = mParcareDocument.DoCreatePrintDocument();

            Shared.mParcareDocumentDriver.AddDocItem(StrPrinterDocument, DocumentToPrint, false, PrinterMode);
        }
    }


    /**
     * Sends a two-line fiscal receipt, FARE then SALE, with account codes and labels looked up in
     * TableConfRegister.
     */
    public void DoPrintRegister()
    {
        int [] MyReceiptAmount = new int[2];
        String [] MyReceiptCode = new String[2];
        String [] MyReceiptLabel = new String[2];

        // STAMPA REGISTRATORE FISCALE
        if (Shared.DrawerObj.DrawerSessionRecordTopayAmount>0)
        {
            // Worked example: to-pay 1000 and sales 300 give RegAmount 700 and RegAmount1 0, so
            // the FARE line is 700 and the SALE line is 300, summing to 1000. RegAmount1 is
            // non-zero only when sales exceed the amount to pay.
            int RegAmount = Shared.DrawerObj.DrawerSessionRecordTopayAmount - Shared.DrawerObj.DrawerSessionRecordSalesAmount;
            int RegAmount1 = (RegAmount<0 ? RegAmount : 0);

            // TOPAY AMOUNT --------------------------------------------------------------------------------------
            MyReceiptAmount[0] = Shared.DrawerObj.DrawerSessionRecordTopayAmount - Shared.DrawerObj.DrawerSessionRecordSalesAmount;
            MyReceiptCode[0] = Shared.TableConfRegister.FindAsString("AmountCode","AccountCode", "FARE", "");
            MyReceiptLabel[0] = Shared.TableConfRegister.FindAsString("AmountCode","Description", "FARE", "");

            // SALES FEE AMOUNT ----------------------------------------------------------------------------------
            MyReceiptAmount[1] = Shared.DrawerObj.DrawerSessionRecordSalesAmount + RegAmount1;
            MyReceiptCode[1] = Shared.TableConfRegister.FindAsString("AmountCode","AccountCode", "SALE", "");
            MyReceiptLabel[1] = Shared.TableConfRegister.FindAsString("AmountCode","Description", "SALE", "");

            //----------------------------------------------------------------------------------------------------

            String MyPaymentCode = Shared.TableConfRegister.FindAsString("AmountCode","AccountCode", Shared.DrawerObj.DrawerSessionRecordPaymentCode, "");

            // No receipt is sent when the session's payment code has no account code in the
            // register table.
            if (!MyPaymentCode.equals(""))
            {
                // STAMPA DOCUMENTO
                Shared.mTcnRegisterDriver.RegisterTxReceipt(MyReceiptAmount, MyReceiptCode, MyReceiptLabel, MyPaymentCode);
            }
        }
    }


    // RIMOZIONE VEICOLO DA DB LOCALE ------------------------------------------------------------------------------------------------------------------
    public void DoRemoveCheckIn(int CheckInIndex)
    {
        // ELIMINA LA SOSTA DAL DB LOCALE
        Shared.TableDataCheckIn.RecordDelete(CheckInIndex, true);
        // The toast confirms the deletion to the operator.
        Toast.makeText(Shared.mActivity, "CheckInTable Record Deleted", Toast.LENGTH_SHORT).show();
    }



    // CHECKOUT ------------------------------------------------------------------------------------------------------------------
    public void DoCheckOut(int CheckInIndex, boolean InPrintDocument)
    {
        // AGGIORNA I DATI DEL CASSETTO
        DoAddDrawerRecord();

        // CANCELLA IL CHECKIN DALLA TABELLA DEI CHECKIN
        if (CheckInIndex>= 0)
        {
            // A negative index, as returned for a check-out without a matching check-in, skips the
            // deletion.
            DoRemoveCheckIn(CheckInIndex);
        }


        // PRINT DOCUMENT
        if (InPrintDocument)
        {
            DoPrintDocument();
        }

        // The fiscal receipt is attempted on every check-out, regardless of InPrintDocument.
        DoPrintRegister();
    }


    // AGGIUNGE UN DOCUMENTO AL CASSETTO ------------------------------------------------------------------------------------------------------------------
    public void DoAddDrawerRecord()
    {
        // The session record is added before the sale record.
        Shared.DrawerObj.DoAddSessionRecord("CheckOut");
        Shared.DrawerObj.DoAddSaleRecord("Sale");
    }


    // BARCODE SEARCH VALUES
    // 0 = BARCODE SCANNER
    // 1 = CHECKIN PREPAGATO
    public int BarcodeSearch(String StrCode, int SearchSource)
    {
        // TEST DI LIVELLO UTENTE
        if (TcnApplication.ApplicationLevel<5)
        {
            Toast.makeText(Shared.mActivity, "Utente non Loggato!", Toast.LENGTH_SHORT).show();
            return  -5;
        }

        // TEST DI DRAWEROPENEDBY
        if (!Shared.DrawerObj.TestDrawerLoggedUser())
        {
            Toast.makeText(Shared.mActivity, "Utente Diverso da Cassiere!", Toast.LENGTH_SHORT).show();
            return -4;
        }

        // CASSA CHIUSA
        if (!Shared.DrawerOpen)
        {
            Toast.makeText(Shared.mActivity, "Cassa Chiusa!", Toast.LENGTH_SHORT).show();
            return -3;
        }

        // CONTROLLO VALIDITA DEL CODICE
        if (StrCode.length()<12)
        {
            Toast.makeText(Shared.mActivity, "Codice Non Valido!", Toast.LENGTH_SHORT).show();
            return -2;
        }

        // Only the first 12 characters are used, so longer codes with trailing data still match.
        String StrBarcode = StrCode.substring(0,12);

        int CheckInIndex = Shared.TableDataCheckIn.FindRecNo("Barcode", StrBarcode);
        // TEST SE SISTEMA CHECKOUT SENZA CORRISPONDENTE BARCODE DI CHECKIN
        if ((CheckInIndex<0) && (!Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutwithoutin")))
        {
            Toast.makeText(Shared.mActivity, "Veicolo non identificato!", Toast.LENGTH_SHORT).show();
            return -2;
        }

        // SE SISTEMA CHECKOUT SENZA BARCODE DI CHECKIN (ACCETTA BARCODE VALIDI DA 12 CIFRE)
        if ((Shared.AppModuleLoginObj.TestLoggedUserConfigOperation("checkoutwithoutin")) && (!TcnDateTimeConversion.TcnValidDateTime12(StrBarcode,22,29)))
        {
            Toast.makeText(Shared.mActivity, "Codice Non Valido!", Toast.LENGTH_SHORT).show();
            return -2;
        }

        // VISUALIZZA CHECKOUTDETAIL TO UPDATE FIELDS
        if (!CheckOutDetailShow)
        {
            CheckOutDetailIntent.putExtra("CheckInIndex", CheckInIndex);
            CheckOutDetailIntent.putExtra("CheckInBarcode", StrBarcode);
            switch (SearchSource)
            {
                case 0:
                    SourceDevice = "BarcodeScanner";
                    break;
                case 1:
                    SourceDevice = "PrepayedCheckIn";
                    break;
                default:
                    // Any SearchSource other than 0 or 1 lands here.
                    SourceDevice = "Wnknown";
            }

            ShowDetailIntent();
        }

        return CheckInIndex;
    }



    /**
     * Unlike BarcodeSearch, this search runs no login, cashier or drawer checks and needs no
     * minimum code length.
     */
    public int HiddenCodeSearch(String StrCode)
    {
        int CheckInIndex = Shared.TableDataCheckIn.FindRecNo("CheckInHiddenCode", StrCode);

        // A detail view is launched only for a found record when none is open; a not-found result
        // always shows the toast.
        if ((CheckInIndex>=0) && (!CheckOutDetailShow))
        {
            CheckOutDetailIntent.putExtra("CheckInIndex", CheckInIndex);
            SourceDevice = "HiddenCode";
            ShowDetailIntent();
        }

        if (CheckInIndex<0)
        {
            Toast.makeText(Shared.mActivity, "Veicolo non identificato!", Toast.LENGTH_SHORT).show();
        }

        return CheckInIndex;
    }

    // TEXT POPUP PER LETTURA CODICE SOSTA
    private void PopupHiddenCode()
    {
        // OnDoIt receives the entered text in StrResult; empty input is ignored.
        new TcnShowPopUp()
        {
            @Override
            protected void OnDoIt()
            {
                if (!StrResult.equals(""))
                {
                    HiddenCodeSearch(StrResult);
                }
            }
        }.TcnTextShowPopUp(Shared.mActivity,"CODICE SOSTA","",R.drawable.app_icon_sms_240x210, false,true,3);
    }


    public String GetSourceDevice()
    {
        return SourceDevice;
    }


    /**
     * Request code 201 is the value the activity's result handler receives when CheckOutDetail
     * returns.
     */
    public void ShowDetailIntent()
    {
        Visible = false;
        Shared.mActivity.startActivityForResult(CheckOutDetailIntent, 201);
        // The flag is set after the launch and stays set until HideDetailIntent runs.
        CheckOutDetailShow = true;
    }

    /**
     * Returns to the welcome screen, not to the check-out list, and clears the flag so that scans
     * and list clicks can open a detail view again.
     */
    public void HideDetailIntent()
    {
        if (Shared.WelcomeObj!=null)
        {
            Shared.WelcomeObj.Show();
        }
        CheckOutDetailShow = false;
    }


}
