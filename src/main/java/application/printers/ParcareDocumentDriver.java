/*
 * Queues document files for printing and works through them one at a time from the periodic run
 * callback. run handles only the head of Documenti: PrintWait drops the item or asks for
 * confirmation, then PrintDocument sends one copy and either finishes at once or asks whether
 * another copy is wanted. mPrintingDocument stays non-null from the start of a print until
 * DocPrinted, and WaitConfirm stays true while the first confirmation dialog is open, so no other
 * item starts meanwhile. When the queue is empty, idle runs now and then delete one stale file
 * from the document folder.
 */
package application.printers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import solraren.library.android.generic.TcnRunnable;
import solraren.library.device.TcnDeviceDriver;
import solraren.library.utility.TcnDateTimeConversion;

/********************************************************************************************************/
public class ParcareDocumentDriver extends TcnRunnable
	{
	/**
	 * A purge is attempted on every fifth idle run: the counter starts at 5, the first four calls
	 * bring it down to 1, and the fifth brings it to 0, which purges and reloads 5.
	 */
	private static int PURGE_PRESCALER = 5;		// da Thread a Sec/Min
	private static int PURGE_TIME = 10;			// Minuti
	
	public TcnDeviceDriver mTcnOutputDriver;
	private String mDocumentFolder;
	private int mTimeOut = 0;
	
	/**
	 * Countdown of idle runs left before the next purge pass.
	 */
	private int mPurgeCounter = PURGE_PRESCALER;
	
	/**
	 * Busy flag, non-null while a copy is printing or its copy prompt is open; PrintWait and
	 * PrintDocument both return early while it is set.
	 */
	private ParcareDocument mPrintingDocument;
	private boolean WaitConfirm = false;

	/**
	 * Queue in insertion order; AddDocItem appends and run only ever looks at index 0.
	 */
	private ArrayList<DocItem> Documenti;
	
	/***********************************************/
	public static class DocItem
		{
		String NomeFile;
		/**
		 * Copies still to print; decremented once per print, and the item is removed on the first
		 * PrintWait that finds it at zero or below.
		 */
		int Copie;
		int Printed;
		boolean WaitConfirm;
		/**
		 * When false, the user is asked before each further copy.
		 */
		boolean PrintAll;
		
		/***********************************************/
		public DocItem(String aNomeFile,int aCopie,boolean aWaitConfirm,boolean aPrintAll)
			{
			NomeFile=aNomeFile;
			Copie=aCopie;
			Printed=0;
			WaitConfirm=aWaitConfirm;	// True per installare richiesta stampa
			PrintAll=aPrintAll;
			}
		}
	
	/***********************************************/
	public ParcareDocumentDriver (TcnDeviceDriver aTcnDeviceDriver, String aDocumentFolder)
		{
		mTcnOutputDriver = aTcnDeviceDriver;
		mDocumentFolder = aDocumentFolder;
		Documenti = new ArrayList<DocItem>();
		}

	/***********************************************/
	public void AddDocItem(String aNomeFile,int aCopie,boolean aWaitConfirm,boolean aPrintAll)
		{
		DocItem DI = new DocItem(aNomeFile,aCopie,aWaitConfirm,aPrintAll);
		// No checks are made; an item with zero or negative copies is removed on its first run
		// without printing.
		Documenti.add(DI);
		}
	
	/***********************************************/
	@SuppressWarnings("SameParameterValue")
	private void PrintDocument(int aIndex)
	{
		if ( mPrintingDocument != null )
			return; // Printer already in use
		
		// An item whose copies are used up leaves the queue here, so after its last copy it stays
		// queued until the following run removes it.
		if ( Documenti.get(aIndex).Copie <=0 )
			{
			mPrintingDocument = null;
			Documenti.remove(aIndex);
			return;
			}

		// With no connection the item is discarded, not retried.
		if ( mTcnOutputDriver.IsConnected() == false )
		{
			mPrintingDocument = null;
			Documenti.remove(aIndex);
			return;
		}
		
		mTimeOut = 10;
		
		mPrintingDocument = new ParcareDocument( this );
		mPrintingDocument.mFileName = Documenti.get(aIndex).NomeFile;
		mPrintingDocument.PrintDocument();		
		
		Documenti.get(aIndex).Copie--;
		// Example: with Copie 3 and PrintAll false, the first print leaves Copie at 2, so the
		// prompt opens; answering yes each time prints again until Copie is 0, when DocPrinted
		// runs without a prompt.
		if (Documenti.get(aIndex).PrintAll==false && Documenti.get(aIndex).Copie>0)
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
					DocPrinted();
	                }
	        	})
            .setNegativeButton("No", new DialogInterface.OnClickListener() 
            	{
                @Override
                public void onClick(DialogInterface dialog, int which) 
	                {
					// Zeroing the copies makes the next PrintWait remove the item.
					Documenti.get(aIndex).Copie=0;
					DocPrinted();
	                }
				})
			.show();			
			}
		else
			{
			DocPrinted();
			}
		}

	/***********************************************/
	public void DocPrinted()
		{
		// Must only run while a document is active, since it reads that document's file name.
		Log.d("ParcareDocumentDriver", "Printed:" + mPrintingDocument.mFileName);
		mPrintingDocument = null;
		}
	
	/***********************************************/
	private void DoPurgeDocuments()
	{
		String	fileName;
		String	PurgeTime;

		if ( --mPurgeCounter <= 0 )
		{
			mPurgeCounter = PURGE_PRESCALER;
			
			if ( mDocumentFolder.equals("") == true )
				return;
			
			File documentDir = new File(mDocumentFolder);

			if (documentDir.exists() == false)
				return;
							
			for (File child : documentDir.listFiles())
			{
				// The first 19 characters of the name are taken as its creation time; a name of 19
				// characters or fewer gives an empty time, and that file is deleted at once.
				if ( child.getName().length() > 19 )
					fileName = child.getName().substring(0, 19);
				else
					fileName ="";
				
				if ( fileName.equals("") == false )
					PurgeTime = fileName;
				else 
					PurgeTime = "";

				// A file qualifies when its age, in the units TcnTimestampToNowMin returns, is
				// PURGE_TIME or more.
				if ( PurgeTime.equals("") == true || TcnDateTimeConversion.TcnTimestampToNowMin( PurgeTime ) >= PURGE_TIME )
				{
					child.delete();
					break;	// 1 per volta
				}
			}
		}
	}		
		
	/***********************************************/
	@SuppressWarnings("SameParameterValue")
	void PrintWait(int aIndex)
		{
		if(mPrintingDocument!=null)
			return;
		
		if (Documenti.get(aIndex).Copie<=0)
			{
			mPrintingDocument = null;
			Documenti.remove(aIndex);
			return;
			}
		
		if (!mTcnOutputDriver.IsConnected())
			{
			mPrintingDocument = null;
			Documenti.remove(aIndex);
			return;
			}
		
		// Setting WaitConfirm makes run do nothing, not even purge, until the dialog is answered;
		// answering no drops the item without printing.
		if (Documenti.get(aIndex).WaitConfirm==true)
			{
			WaitConfirm=true;
			new AlertDialog.Builder(mActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("ParCare - Printer")
                .setMessage("Vuoi stampare il documento?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                        {
                        WaitConfirm = false;
                        PrintDocument(aIndex);
                        }
                    })
                .setNegativeButton("No", new DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                        {
                        WaitConfirm = false;
                        mPrintingDocument = null;
                        Documenti.remove(aIndex);
                        }
                    })
                .show();
			}
		else
			{
			WaitConfirm=false;
			PrintDocument(aIndex);
			}		
		}
	
	/***********************************************/
	public void run()
	{
		// Only index 0 is processed, so items print in the order they were added.
		if ( WaitConfirm == false )
			{
			if(Documenti.size()>0)
				PrintWait(0);
			else
				DoPurgeDocuments();
			}
		super.run();
	}

	/***********************************************/
	public void runOld()
	{
	}	

	/***********************************************/
	@SuppressWarnings("EmptyMethod")
	private void DocTimeOut()
	{
	}
	}
