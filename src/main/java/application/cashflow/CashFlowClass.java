/*
 * Shows the cash-flow screen: the transactions of the current drawer session and their total. Show
 * hides the other screens and calls Execute, which binds the list adapter and shows the total when
 * the drawer-session table has records, or hides both and shows a toast when it is empty. DoDelete
 * clears that table after a Yes answer and runs Execute again, so the screen falls into the empty
 * state.
 */
package application.cashflow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.adapters.CashFlowListViewAdapter;
import application.common.R;
import application.common.Shared;

import solraren.library.utility.TcnEuroConversion;

public class CashFlowClass {

    /**
     * Looked up in a field initializer, which runs before the constructor body, so
     * Shared.mActivity must be set before this class is created.
     */
    private RelativeLayout LayoutMain = (RelativeLayout) Shared.mActivity.findViewById(R.id.CashFlow_Layout_Main);
    private LinearLayout LayoutTotale;
    private TextView TextViewTotale;
    private ListView ListViewMain;

    private CashFlowListViewAdapter adapter;

    public CashFlowClass() {

        LayoutMain.setVisibility(View.GONE);

        LayoutTotale = (LinearLayout) Shared.mActivity.findViewById(R.id.CashFlow_Layout_Totale);
        TextViewTotale = (TextView) Shared.mActivity.findViewById(R.id.CashFlow_TextView_Totale);
        TextViewTotale.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        ListViewMain = (ListView) Shared.mActivity.findViewById(R.id.CashFlow_ListView_Main);
        ListViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        adapter = new CashFlowListViewAdapter(Shared.mActivity);
    }

    public void Show() {
        Shared.HideAll();
        LayoutMain.setVisibility(View.VISIBLE);
        Execute();
    }

    public void Hide() {
        LayoutMain.setVisibility(View.GONE);
    }

    public void Execute() {
        if(Shared.TableDataDrawerSession.GetRecordCount()!=0) {
            // Setting the adapter again on every Execute makes the list reload its rows. For the
            // total, TopayAmount values of 150 and 250 sum to 400, which TcnLongIntToEuroCent
            // formats before the euro sign is added.
            ListViewMain.setAdapter(adapter);
            ListViewMain.setVisibility(View.VISIBLE);
            LayoutTotale.setVisibility(View.VISIBLE);
            TextViewTotale.setText("Totale: "+ TcnEuroConversion.TcnLongIntToEuroCent(
                    Shared.TableDataDrawerSession.GetAsIntegerTotal("TopayAmount")
            )+" €");
        } else {
            // Reached when the session table has no records, including right after DoDelete clears
            // it.
            Toast.makeText(Shared.mActivity, "Nessuna Transazione Presente!", Toast.LENGTH_SHORT).show();
            ListViewMain.setVisibility(View.GONE);
            LayoutTotale.setVisibility(View.GONE);
        }
    }

    public void DoDelete() {
        new AlertDialog.Builder(Shared.mActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("ParCare - Versione Demo")
                .setMessage("Vuoi veramente cancellare i dati di cassa?")
                .setPositiveButton("Yes",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clear empties the whole drawer-session table; Execute then finds zero
                        // records, hides the list and total and shows the toast.
                        Shared.TableDataDrawerSession.Clear();
                        Execute();
                    }
                })
                .setNegativeButton("No",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    static void DoCashFlow(int s) {
    }

}
