/*
 * Lists stored documents and lets the operator queue one copy of a tapped entry on the shared
 * document driver. Each tap opens a yes/no dialog; yes checks the user's rights for check-in
 * tickets, queues the file and closes the activity, while no just closes it.
 */
package application.printers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import application.adapters.DocumentsListViewAdapter;
import application.common.R;
import application.common.Shared;

/*******************************************************************************/
public class ParcareDocumentReprintActivity extends Activity
		{
		private ListView mListViewMain;
		private DocumentsListViewAdapter mAdapter;

		/**
		 * Holds the activity so the anonymous listeners, where this refers to the listener, can
		 * build dialogs and toasts.
		 */
		private Activity mActivity;

		/*****************************************************************/
		@Override
		protected void onCreate(Bundle savedInstanceState)
			{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.app_printer_reprint_activity);

			mActivity = this;

			mListViewMain = (ListView) findViewById(R.id.printer_reprint_ListView_Main);
			// The listener reads mAdapter only when an item is tapped, so creating the adapter
			// further down still works.
			mListViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
					{

					new AlertDialog.Builder(mActivity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("ParCare - Printer")
						.setMessage("Vuoi stampare una copia?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener()
							{
							@Override
							public void onClick(DialogInterface dialog, int which)
								{

								boolean LiberoUso=true;
								// Only documents of type TicketIn need the logged user's
								// checkinreprint right; any other type may be reprinted without
								// that check.
								if(mAdapter.getItemDocType(position).equals("TicketIn"))
									{
									if(!Shared.sAppModuleLoginObj.TestLoggedUserConfigOperation("checkinreprint"))
										LiberoUso=false;
									}

								if(LiberoUso)
									{
									String NomeFileDaStampare = mAdapter.getItemFileName(position);
									// One copy with no confirmation and no print-all, so the
									// driver prints it without asking anything more.
									Shared.sParcareDocumentDriver.AddDocItem(NomeFileDaStampare, 1, false, false);
									finish();
									}
								else
									{
									// On refusal the activity stays open, so another entry can be
									// chosen.
									Toast.makeText(mActivity, "Operatore non abilitato!", Toast.LENGTH_SHORT).show();
									}
								}
							})
						.setNegativeButton("No", new DialogInterface.OnClickListener()
							{
							@Override
							public void onClick(DialogInterface dialog, int which)
								{
								finish();
								}
							})
						.show();

					}
				});

			mAdapter = new DocumentsListViewAdapter(mActivity,1);
			mListViewMain.setAdapter(mAdapter);
			}


		/************************************************************************/
		private View.OnClickListener ShowBthandleClick = new View.OnClickListener()
			{
			public void onClick(View v)
				{
				@SuppressWarnings("UnusedAssignment") Button btn = (Button) v;
				}
			};

		/************************************************************************/
		private View.OnClickListener NONEhandleClick = new View.OnClickListener()
			{
			public void onClick(View v)
				{
				@SuppressWarnings("UnusedAssignment") Button btn = (Button) v;
				}
			};

		/*****************************************************************/
		}
