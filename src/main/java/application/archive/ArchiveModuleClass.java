/*
 * Runs the archive screen, which lets the logged-in user print either a list of drawer sessions or
 * the list of vehicles currently checked in. The constructor looks up every view by id from the
 * main activity and hides the screen. Show hides the other modules and reloads the drawer-session
 * table from file, dropping sessions that have no detail file. It then makes the screen visible,
 * calls Execute to close the data panel, and shows each print section only if the user has the
 * matching archive permission. Tapping a session row asks for confirmation and passes that
 * session's index to the shared drawer module for printing. DoStampaPresenti gathers figures from
 * the shared tables and queues a check-in list document.
 */
package application.archive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import application.adapters.DrawersListViewAdapter;
import application.adapters.TransactionsListViewAdapter;
import application.common.MainActivity;
import application.common.R;
import application.common.Shared;
import application.printers.ParcareDocument;

import java.util.ArrayList;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.generic.TcnApplicationModule;
import solraren.library.memdatabase.TcnTable;
import solraren.library.memdatabase.TcnTableJson;
import solraren.library.memdatabase.TcnTableXml;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnEuroConversion;

public class ArchiveModuleClass extends TcnApplicationModule
{
    /**
     * Identifier handed to the base module constructor.
     */
    public static final String MODULE_ARCHIVE_ID = "Archive";


    /**
     * Both tables are built on the first Show with the same arguments. Before each file check,
     * FileSetSuffix points the detail table at one session's file.
     */
    public TcnTableJson mTableDataDrawerSession;
    public TcnTableJson mTableDataDrawerSessionDetail;




    private LinearLayout mLayoutPrintCheckin;
    private Button mButtonPrintCheckin;
    private LinearLayout mLayoutPrintDrawers;
    private Button mButtonPrintDrawers;
    private LinearLayout mLayoutData;
    private ListView mListViewData;
    private DrawersListViewAdapter mDrawersAdapter;
    private TransactionsListViewAdapter mTransactionsAdapter;




    public ArrayList<ArrayList<TcnTableXml.TcnXmlRecordItem>> mSearchResult;




    /**
     * Needs TcnApplication.mMainActivity to be set and its layout already inflated, because every
     * view is found by id on it. The main layout starts hidden until Show runs.
     */
    public ArchiveModuleClass(ConstraintLayout pLayoutTop, ViewGroup pViewGroup)
    {
        super(MODULE_ARCHIVE_ID, "", pLayoutTop, pViewGroup);


        mLayoutMain = (RelativeLayout) TcnApplication.mMainActivity.findViewById(R.id.archive_Layout_Main);
        mLayoutMain.setVisibility(View.GONE);




        mLayoutPrintCheckin = (LinearLayout) TcnApplication.mMainActivity.findViewById(R.id.archive_Layout_PrintCheckin);
        mButtonPrintCheckin = (Button) TcnApplication.mMainActivity.findViewById(R.id.archive_Button_PrintCheckin);
        mLayoutPrintDrawers = (LinearLayout) TcnApplication.mMainActivity.findViewById(R.id.archive_Layout_PrintDrawers);
        mButtonPrintDrawers = (Button) TcnApplication.mMainActivity.findViewById(R.id.archive_Button_PrintDrawers);
        mLayoutData = (LinearLayout) TcnApplication.mMainActivity.findViewById(R.id.archive_Layout_Data);

        // Reloads the shared drawer-session master file, binds the drawers adapter and reveals the
        // data panel. Execute hides the panel again.
        mButtonPrintDrawers.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                Shared.sTableDrawerSessionDataMaster.FileLoad();

                // mListViewData is only assigned further down in the constructor, but this code
                // runs on a click after construction, so the field is set by then.
                mListViewData.setAdapter(mDrawersAdapter);

                mLayoutData.setVisibility(View.VISIBLE);


            }
        });

        mButtonPrintCheckin.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {


                // Only the positive button triggers printing; the negative button just dismisses
                // the dialog.
                new AlertDialog.Builder(TcnApplication.mMainActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("ParCare - Cassa")
                        .setMessage("Vuoi veramente Stampare la lista veicoli presenti?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                DoStampaPresenti();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        })
                        .show();

            }
        });

        mListViewData = (ListView) TcnApplication.mMainActivity.findViewById(R.id.archive_ListView_Data);
        mListViewData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // The index is read from the drawers adapter whatever adapter is bound, and is
                // kept final so the dialog callback can use it.
                final String ItemIndex = mDrawersAdapter.getItemIndex(position);

                new AlertDialog.Builder(TcnApplication.mMainActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("ParCare - Printer")
                        .setMessage("Vuoi stampare lo stato cassa della Sessione " + ItemIndex + "?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {
                                Shared.sDrawerModule.DoStampaStato(ItemIndex);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();

            }
        });


        // The adapters are created after the listeners are registered; this works because the
        // listeners only read them when clicked.
        mDrawersAdapter = new DrawersListViewAdapter(TcnApplication.mMainActivity);
        mTransactionsAdapter = new TransactionsListViewAdapter(TcnApplication.mMainActivity);


        mSearchResult = new ArrayList<>();
    }


//************************************************************************************************//
// Show																						 	  //
//************************************************************************************************//

    public void Show()
    {
        MainActivity.SharedObj.HideAll();


        // The tables are created once and reused. Hide closes the session table but does not null
        // it, so later calls to Show reload the same objects through FileLoad.
        if (mTableDataDrawerSession == null)
        {

            mTableDataDrawerSession = new TcnTableJson(Shared.sClientFormioObj.mDatabaseClient, "ParcareHistory/DrawerSession", "Data", "data", "form-parcare-drawersession-data", TcnTable.TcnSyncroTableType.tjttFile);
            mTableDataDrawerSessionDetail = new TcnTableJson(Shared.sClientFormioObj.mDatabaseClient, "ParcareHistory/DrawerSession", "Data", "data", "form-parcare-drawersession-data", TcnTable.TcnSyncroTableType.tjttFile);
        }

        mTableDataDrawerSession.FileLoad();
        // Drop the sessions whose detail file is missing; after a delete the same index is checked again
        int i = 0;
        // For example, with sessions A, B and C where only B lacks a file: A is kept and i becomes
        // 1. B is deleted, so C moves to index 1 and is checked there. C is kept, i becomes 2 and
        // the loop ends.
        while (i < mTableDataDrawerSession.GetRecordCount())
        {
            String WfIndex = mTableDataDrawerSession.GetAsString(i, "fIndex");
            mTableDataDrawerSessionDetail.FileSetSuffix(WfIndex);
            // HasFile tests the per-session file selected by the suffix just set.
            if (!mTableDataDrawerSessionDetail.HasFile())
            {
                mTableDataDrawerSession.DelRecord(i, false, false);
            }
            else
            {
                i++;
            }

        }


        mLayoutMain.setVisibility(View.VISIBLE);


        // Calling Execute here means a data panel left open on an earlier visit starts closed.
        this.Execute();


        // The printer driver can be null; the connection test is requested only when it exists.
        if (Shared.sTcnPrinterDriver != null)
        {
            Shared.sTcnPrinterDriver.SetTestConnection(true);   //Testa se la stampante è on-line
        }

        // Each print section is visible only when the logged user's archive permission for that
        // key passes, and is removed from the layout otherwise.
        if ( Shared.sAppModuleLoginObj.TestLoggedUserArchive("printdrawers") )
        {
            mLayoutPrintDrawers.setVisibility(View.VISIBLE);
        }
        else
        {
            mLayoutPrintDrawers.setVisibility(View.GONE);
        }

        if ( Shared.sAppModuleLoginObj.TestLoggedUserArchive("printcheckin") )
        {
            mLayoutPrintCheckin.setVisibility(View.VISIBLE);
        }
        else
        {
            mLayoutPrintCheckin.setVisibility(View.GONE);
        }



    }


    public void Hide()
    {
        // The table is still null if Show has never run.
        if (mTableDataDrawerSession != null)
        {
            mTableDataDrawerSession.Close();
        }

        mLayoutMain.setVisibility(View.GONE);
    }


    @Override
    public void Execute()
    {
        TcnDateTimeConversion.TcnSetDateTime(0);


        mLayoutData.setVisibility(View.GONE);

        // The date-time call runs before the application menu is refreshed.
        MainActivity.SharedObj.SharedSetApplicationMenu();

    }

    /**
     * Builds a "CheckInList" document from shared state. The total sums fCheckOut.fTopayAmount
     * over the drawer-session detail and converts the integer with TcnLongIntToEuroCent. The
     * counts are the detail record count and the number of check-in records, passed as strings.
     */
    public void DoStampaPresenti()
    {
        // Runs before DTTimestamp is read for fDocDateTime below.
        TcnDateTimeConversion.TcnSetDateTime(0);


        //Stampa la lista dei veicoli presenti
        ParcareDocument DrawerStatusDataObj = new ParcareDocument( null );


        DrawerStatusDataObj.mVariables.Add("fDocDateTime", TcnDateTimeConversion.TcnTimestampToItaDateTime(TcnDateTimeConversion.DTTimestamp));
        DrawerStatusDataObj.mVariables.Add("fDrawerTotal",  TcnEuroConversion.TcnLongIntToEuroCent(Shared.sTableDrawerSessionDataDetail.GetAsIntegerTotal("fCheckOut.fTopayAmount") ) );
        DrawerStatusDataObj.mVariables.Add("fDrawerSessId", Shared.sDrawerModule.mDrawerSessionIndex);
        DrawerStatusDataObj.mVariables.Add("fDrawerCount", String.valueOf(Shared.sTableDrawerSessionDataDetail.GetRecordCount()));
        DrawerStatusDataObj.mVariables.Add("fDrawerCarsIn", String.valueOf(Shared.sTableCheckInData.GetRecordCount()));

        // The type must be set before DoCreatePrintDocument, which builds the output for that
        // type; the result is queued on the shared document driver.
        DrawerStatusDataObj.mTypeToPrint = "CheckInList";
        Shared.sParcareDocumentDriver.AddDocItem(DrawerStatusDataObj.DoCreatePrintDocument(), 1, false, false);
    }

}
