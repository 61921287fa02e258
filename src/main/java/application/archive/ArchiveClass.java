/*
 * Drives the archive screen, from which an operator prints either the list of vehicles currently
 * checked in or the cash state of a past drawer session. The constructor looks up the views on
 * Shared.mActivity and wires the buttons. Show hides the other screens, resets this one through
 * Execute and shows each print option only when the logged user's archive rights include it. The
 * drawers button fills MultiTables with the sorted drawer-session table names and binds the
 * drawers adapter, and tapping a row prints that session's state. Both print actions first ask
 * through a Yes/No dialog.
 */
package application.archive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import application.adapters.DrawersListViewAdapter;
import application.adapters.TransactionsListViewAdapter;
import application.common.R;
import application.common.Shared;
import application.printers.ParcareDocument;

import java.util.ArrayList;
import java.util.Collections;

import solraren.library.memdatabase.TcnMemDatabase;
import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnEuroConversion;

public class ArchiveClass {

    /**
     * Here it serves to list the drawer-session tables by name; the session totals printed below
     * are read through Shared.TableDataDrawerSession instead.
     */
    public TcnMemDatabase.TcnMemTable TableDrawerSession = new TcnMemDatabase.TcnMemTable(
            Shared.mainDatabase,
            Shared.DB_TABLE_PATH_DRAWERSESSION,
            false);
    RelativeLayout LayoutMain;

    LinearLayout LayoutPrintCheckin;
    Button ButtonPrintCheckin;
    LinearLayout LayoutPrintDrawers;
    Button ButtonPrintDrawers;
    LinearLayout LayoutData;

    private ListView ListViewData;
    private DrawersListViewAdapter DrawersAdapter;
    private TransactionsListViewAdapter TransactionsAdapter;

    /**
     * Filled again, sorted, each time the print-drawers button is pressed.
     */
    public ArrayList<String> MultiTables;
    public ArrayList<ArrayList<TcnMemDatabase.TcnMemRecordItem>> SearchResult;

    public ArchiveClass() {
        // Every view is looked up on Shared.mActivity, so it must already hold the activity whose
        // layout contains these ids.
        LayoutMain = (RelativeLayout) Shared.mActivity.findViewById(R.id.archive_Layout_Main);
        LayoutMain.setVisibility(View.GONE);

        LayoutPrintCheckin = (LinearLayout) Shared.mActivity.findViewById(R.id.archive_Layout_PrintCheckin);
        ButtonPrintCheckin = (Button) Shared.mActivity.findViewById(R.id.archive_Button_PrintCheckin);
        LayoutPrintDrawers = (LinearLayout) Shared.mActivity.findViewById(R.id.archive_Layout_PrintDrawers);
        ButtonPrintDrawers = (Button) Shared.mActivity.findViewById(R.id.archive_Button_PrintDrawers);
        LayoutData = (LinearLayout) Shared.mActivity.findViewById(R.id.archive_Layout_Data);

        ButtonPrintDrawers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MultiTables = TableDrawerSession.GetTableList(true);
                Collections.sort(MultiTables);
                // Binding the adapter after MultiTables is refreshed makes the list ask for its
                // rows again; the data layout stays hidden until here because Execute hides it.
                ListViewData.setAdapter(DrawersAdapter);
                LayoutData.setVisibility(View.VISIBLE);
            }
        });

        ButtonPrintCheckin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(Shared.mActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("ParCare - Cassa")
                        .setMessage("Vuoi veramente Stampare la lista veicoli presenti?")
                        .setPositiveButton("Yes",  new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DoStampaPresenti();
                            }
                        })
                        .setNegativeButton("No",  new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        });

        ListViewData = (ListView) Shared.mActivity.findViewById(R.id.archive_ListView_Data);

        ListViewData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // The listener is registered before DrawersAdapter is created below, which works
               // because the field is read only when a row is tapped; ItemIndex is final so the
               // dialog callback can use it.
               final String ItemIndex = DrawersAdapter.getItemIndex(position);
                new AlertDialog.Builder(Shared.mActivity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("ParCare - Printer")
                            .setMessage("Vuoi stampare lo stato cassa della Sessione "+ItemIndex+"?")
                            .setPositiveButton("Yes",  new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Shared.DrawerObj.DoStampaStato(ItemIndex,false);
                                }
                            })
                            .setNegativeButton("No",  new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
            }
        });


        DrawersAdapter = new DrawersListViewAdapter(Shared.mActivity);
        TransactionsAdapter = new TransactionsListViewAdapter(Shared.mActivity);

        SearchResult = new ArrayList<>();

    }

    public void Show() {

        // HideAll is called before this layout is made visible, so the layout ends up shown
        // whatever HideAll does to it.
        Shared.HideAll();
        LayoutMain.setVisibility(View.VISIBLE);

        Execute();

        // The printer connection test is switched on only when a printer driver exists; with no
        // driver the screen still opens.
        if(Shared.mTcnPrinterDriver!=null) Shared.mTcnPrinterDriver.SetTestConnection(true);
        // Each print option follows its own archive permission, checked by key on every Show, so a
        // different logged user sees the right options the next time the screen opens.
        if(Shared.AppModuleLoginObj.TestLoggedUserArchive("printdrawers")) {
            LayoutPrintDrawers.setVisibility(View.VISIBLE);
        }  else  {
            LayoutPrintDrawers.setVisibility(View.GONE);
        }
        if(Shared.AppModuleLoginObj.TestLoggedUserArchive("printcheckin")) {
            LayoutPrintCheckin.setVisibility(View.VISIBLE);
        }  else  {
            LayoutPrintCheckin.setVisibility(View.GONE);
        }


    }

    public void Hide() {
        LayoutMain.setVisibility(View.GONE);
    }

    public void Execute() {
        // TcnSetDateTime(0) is called each time the screen is reset and again before printing; the
        // data list is hidden until the drawers button is pressed.
        TcnDateTimeConversion.TcnSetDateTime(0);
        LayoutData.setVisibility(View.GONE);
        Shared.SetApplicationMenu();
    }

    public void DoStampaPresenti() {

        // Runs before DTTimestamp is read for the DocDateTime variable.
        TcnDateTimeConversion.TcnSetDateTime(0);

        // Five named variables are added before TypeToPrint is set and the printable document is
        // created from them.
        ParcareDocument mParcareDocument = new ParcareDocument(null);
        mParcareDocument.Variables.Add("DocDateTime",
                TcnDateTimeConversion.TcnTimestampToItaDateTime(TcnDateTimeConversion.DTTimestamp));
        mParcareDocument.Variables.Add( "DrawerTotal",
                TcnEuroConversion.TcnLongIntToEuroCent(Shared.TableDataDrawerSession.GetAsIntegerTotal("TopayAmount")));
        mParcareDocument.Variables.Add( "DrawerSessId", Shared.DrawerSession);
        mParcareDocument.Variables.Add("DrawerCount", String.valueOf(Shared.TableDataDrawerSession.GetRecordCount()));
        mParcareDocument.Variables.Add("DrawerCarsIn", String.valueOf(Shared.TableDataCheckIn.GetRecordCount()));
        mParcareDocument.TypeToPrint = "CheckInList";
        // The created document is handed to the shared document driver rather than printed here.
        Shared.mParcareDocumentDriver.AddDocItem( mParcareDocument.DoCreatePrintDocument(), 1, false, false);
    }




}
