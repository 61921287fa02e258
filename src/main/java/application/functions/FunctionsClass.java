/*
 * Drives the functions screen inside Shared.mActivity. The constructor finds its views, hides the
 * screen, and wires a button that asks for confirmation before queuing a print of the vehicles
 * present. Show hides the other screens, shows this one, refreshes the date-time and menu, and
 * turns on the printer connection test. It also reveals the print section only when the login
 * grants "printcheckin". DoStampaPresenti builds a "CheckInList" document from the drawer-session
 * and check-in tables and hands it to the shared document driver.
 */
package application.functions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import application.parcare.Shared;
import application.printers.ParcareDocument;

import eu.solraren.parcare.R;

import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnEuroConversion;

public class FunctionsClass {
    RelativeLayout LayoutMain;
    LinearLayout LayoutMainData;
    LinearLayout LayoutStampaPresenti;
    Button ButtonStampaPresenti;

    /**
     * Needs Shared.mActivity to already hold a content view with these ids. Otherwise findViewById
     * returns null and the first setVisibility or setOnClickListener call throws.
     */
    public FunctionsClass(){
        // Layout Main
        LayoutMain = (RelativeLayout) Shared.mActivity.findViewById(R.id.functions_Layout_Main);
        LayoutMain.setVisibility(View.GONE);
        // Layout Main Data
        LayoutMainData = (LinearLayout) Shared.mActivity.findViewById(R.id.functions_Layout_MainData);
        LayoutStampaPresenti = (LinearLayout) Shared.mActivity.findViewById(R.id.functions_Layout_StampaPresenti);
        ButtonStampaPresenti = (Button) Shared.mActivity.findViewById(R.id.functions_Button_StampaPresenti);
        ButtonStampaPresenti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Printing only happens through the "Yes" button; "No" has an empty listener, so
                // it simply closes the dialog.
                final AlertDialog.Builder dialog = new AlertDialog.Builder(Shared.mActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("ParCare - Cassa")
                        .setMessage("Vuoi veramente " + "Stampare la lista veicoli presenti?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                DoStampaPresenti();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                dialog.show();
            }
        });
    }

    public void Show(){
        // Other screens are hidden first so that only this layout is left visible.
        Shared.HideAll();
        // Layout Main
        LayoutMain.setVisibility(View.VISIBLE);
        Execute();
        // The printer driver may not exist yet, so the connection test is enabled only when it
        // does.
        if(Shared.mTcnPrinterDriver!=null) {
            Shared.mTcnPrinterDriver.SetTestConnection(true);
        }
        // The permission is checked on every Show, so a change of login takes effect the next time
        // the screen opens.
        if(Shared.LogInObj.TestFunctions("printcheckin")){
            LayoutStampaPresenti.setVisibility(View.VISIBLE);
        }
        else{
            LayoutStampaPresenti.setVisibility(View.GONE);
        }
    }

    public void Hide(){
        LayoutMain.setVisibility(View.GONE);
    }

    public void Execute(){
        TcnDateTimeConversion.TcnSetDateTime(0);
        Shared.SetApplicationMenu();
    }

    public void DoStampaPresenti(){
        // Called before DTTimestamp is read below, so the document's date-time follows this call.
        TcnDateTimeConversion.TcnSetDateTime(0);
        // Nuovo documento
        ParcareDocument Doc = new ParcareDocument(null);
        Doc.Variables.Add("DocDateTime",TcnDateTimeConversion.TcnTimestampToItaDateTime(TcnDateTimeConversion.DTTimestamp));
        // Sums TopayAmount over the records of the current drawer-session table and formats the
        // total as euros.
        Doc.Variables.Add("DrawerTotal",TcnEuroConversion.TcnLongIntToEuroCent(Shared.TableDataDrawerSession.GetAsIntegerTotal("TopayAmount")));
        Doc.Variables.Add("DrawerSessId",Shared.DrawerSession);
        // Variables take strings, so the record counts of the drawer-session and check-in tables
        // are converted with String.valueOf.
        Doc.Variables.Add("DrawerCount",String.valueOf(Shared.TableDataDrawerSession.GetRecordCount()));
        Doc.Variables.Add("DrawerCarsIn",String.valueOf(Shared.TableDataCheckIn.GetRecordCount()));
        // Set after all variables are added and before DoCreatePrintDocument builds the output
        // from the document.
        Doc.TypeToPrint = "CheckInList";
        Shared.mParcareDocumentDriver.AddDocItem(Doc.DoCreatePrintDocument(),1,false);
    }
}
