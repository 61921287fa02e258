/*
 * Shows the cash-drawer session detail as a list with a euro total, and lets the user wipe it
 * after confirming. The constructor binds the views from the main activity and leaves the module
 * hidden. Show hides every other layout, reveals this one and calls Execute, which reads the
 * shared session-detail table again each time. DoDelete asks for confirmation and, on Yes, clears
 * that table and runs Execute again so the screen falls to its empty state.
 */
package application.cashflow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.adapters.CashFlowListViewAdapter;
import application.common.MainActivity;
import application.common.R;
import application.common.Shared;

import solraren.library.android.generic.TcnApplication;
import solraren.library.android.generic.TcnApplicationModule;
import solraren.library.utility.TcnEuroConversion;

public class CashFlowModuleClass extends TcnApplicationModule
{
	private LinearLayout mLayoutTotale;
	private TextView mTextViewTotale;
	private ListView mListViewMain;
	private CashFlowListViewAdapter mAdapter;

    public  final static String MODULE_CASHFLOW_ID	= "CashFlow";


    public CashFlowModuleClass(ConstraintLayout LayoutBottom, ViewGroup Body)
    {
        super(MODULE_CASHFLOW_ID, "", LayoutBottom, Body);
        
        // The inherited main layout starts GONE, so only Show makes it visible.
        mLayoutMain = (RelativeLayout)TcnApplication.mMainActivity.findViewById(R.id.CashFlow_Layout_Main);
        mLayoutMain.setVisibility(View.GONE);

		mLayoutTotale = (LinearLayout)TcnApplication.mMainActivity.findViewById(R.id.CashFlow_Layout_Totale);
		mTextViewTotale = (TextView)TcnApplication.mMainActivity.findViewById(R.id.CashFlow_TextView_Totale);

		mTextViewTotale.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				return false;
			}
		});

		mListViewMain = (ListView)TcnApplication.mMainActivity.findViewById(R.id.CashFlow_ListView_Main);

    	mListViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id)
			{
			}
        });

    	// The adapter is built once here but attached to the list only by Execute, and only when
    	// the table has records.
    	mAdapter = new CashFlowListViewAdapter(TcnApplication.mMainActivity);
    }

    public void Show()
	{
		// Nasconde Tutti i Layout della Finestra
		MainActivity.SharedObj.HideAll();

		mLayoutMain.setVisibility(View.VISIBLE);

		Execute();
    }

    public void Hide()
	{
		mLayoutMain.setVisibility(View.GONE);
	}

	@Override
	public void Execute()
	{
		// With records, the adapter is attached again and the total is the integer sum of
		// fCheckOut.fTopayAmount, formatted by TcnLongIntToEuroCent; with zero records a toast
		// appears and both the list and the total row are hidden.
		if (Shared.sTableDrawerSessionDataDetail.GetRecordCount() != 0)
		{
			mListViewMain.setAdapter(mAdapter);
			mListViewMain.setVisibility(View.VISIBLE);
			mLayoutTotale.setVisibility(View.VISIBLE);
			mTextViewTotale.setText("Totale: " + TcnEuroConversion.TcnLongIntToEuroCent
					(Shared.sTableDrawerSessionDataDetail.GetAsIntegerTotal("fCheckOut.fTopayAmount")) + " €");
		} else
		{
			Toast.makeText(TcnApplication.mMainActivity, "Nessuna Transazione Presente!", Toast.LENGTH_SHORT).show();
			mListViewMain.setVisibility(View.GONE);
			mLayoutTotale.setVisibility(View.GONE);
		}
	}

	// Selezionato il comando Clear
	public void DoDelete()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(TcnApplication.mMainActivity);
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setTitle("ParCare - Versione Demo");
		alertDialog.setMessage("Vuoi veramente cancellare i dati di cassa?");

		// Cliccato Yes
		alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The records are cleared first and Execute runs after, so the view takes the
				// empty branch and shows the no-transactions toast.
				Shared.sTableDrawerSessionDataDetail.ClearRecords(true);
				Execute();
			}
		});

		// Cliccato No
		alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});

		alertDialog.show();
	}

	static void DoCashFlow(int RecNo)
	{

	}

}
