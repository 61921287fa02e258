/*
 * Lists the files in the "PrinDire" folder under the files root path of the shared client object,
 * sorted by name. The accessors parse each name to get the document's fields. The base name is the
 * text before the first dot. The type is the text after the third hyphen. The time comes from
 * characters 9 to 14. getView turns the type into a display label and an icon.
 */
package application.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import application.common.R;
import application.common.Shared;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DocumentsListViewAdapter extends BaseAdapter
{	
	private Context mContext;
	/**
	 * Holds bare file names in ascending String order; all displayed fields are parsed from these
	 * names.
	 */
	ArrayList<String> mDocumentsList;
	
	public DocumentsListViewAdapter(Context context, int recordsLimit)
	{	
		File fileObj;
        mDocumentsList = new ArrayList<>();
        mContext = context;

		fileObj = new File(Shared.sClientFormioObj.mDatabaseClient.mFilesRootPath+"/PrinDire");
		// A missing folder leaves the list empty, so getCount returns 0.
		if (!fileObj.exists())
			return;
		
		for (File file: fileObj.listFiles())
		{
			mDocumentsList.add(file.getName());
			// The list is sorted after every add, so it ends in natural String order.
			Collections.sort(mDocumentsList);
		}
	}
	
	@Override
	public int getCount() 
	{
		return mDocumentsList.size();
	}

    public String getItemFileName(int index)
    {
    	// Takes the text up to the first dot, so "x.pdf" gives "x". Names are expected to contain
    	// a dot.
    	String fileName = mDocumentsList.get(index).substring(0, mDocumentsList .get(index).indexOf('.'));
    	
        return fileName;
    }

    public String getItemDocType(int index)
    {
    	String docType = mDocumentsList.get(index).substring(0, mDocumentsList .get(index).indexOf('.'));
    	// The three cuts drop everything up to and including the third hyphen, so
    	// "A-B-C-TicketIn.pdf" gives "TicketIn". When a hyphen is missing, indexOf returns -1 and
    	// substring(0) leaves the text unchanged. So "A-TicketIn" still gives "TicketIn".
    	docType = docType.substring(docType.indexOf('-')+1, docType.length());
    	docType = docType.substring(docType.indexOf('-')+1, docType.length());
    	docType = docType.substring(docType.indexOf('-')+1, docType.length());
    	
        return docType;
    }

    public String getItemTime(int index)
    {
    	String fileName = mDocumentsList.get(index).substring(0, mDocumentsList.get(index).indexOf('.'));
    	// Characters 9 to 14 of the base name are read as hhmmss. If they are "143005", the result
    	// is "14:30:05". The base name must be at least 15 characters long.
    	String hour = fileName.substring(9, 11);
    	String min = fileName.substring(11, 13);
    	String sec = fileName.substring(13, 15);
    	String time = hour+":"+min+":"+sec;
    	
        return time;
    }
    
    @Override
	public Object getItem(int index) 
	{
		return null;
	}

	@Override
	public long getItemId(int index) 
	{
		return index;
	}

	@Override
	public View getView(int index, View listView, ViewGroup parent) 
	{
		View targetListView = listView;
		
		if(targetListView == null)
			targetListView = LayoutInflater.from(mContext).inflate(R.layout.app_documents_multirow, parent, false);
		
		TextView fileName = (TextView) targetListView.findViewById(R.id.DocumentsMultiFileName);
		fileName.setText(getItemFileName(index));

        TextView fileExtension = (TextView) targetListView.findViewById(R.id.DocumentsMultiType);
        String extensionValue = getItemDocType(index);
        
        // Known types get a fixed label; any other type, including a name parsed wrongly, shows
        // "Sconosciuto".
        if(extensionValue.equals("TicketIn"))
        	fileExtension.setText("CheckIn");
        else if(extensionValue.equals("TicketOut"))
        	fileExtension.setText("CheckOut");
        else if(extensionValue.equals("Drawer"))
        	fileExtension.setText("Stato Cassa");
        else if(extensionValue.equals("CheckInList"))
        	fileExtension.setText("Veicoli Presenti");
		else if(extensionValue.equals("InternalTicket"))
			fileExtension.setText("Ticket Interno");
		else if(extensionValue.equals("SaleReceipt"))
			fileExtension.setText("Ricevuta Vendita");
        else
        	fileExtension.setText("Sconosciuto");

        TextView uploadDate = (TextView)targetListView.findViewById(R.id.DocumentsMultiDateTime);
        uploadDate.setText(getItemTime(index));
		
		ImageView imageType = (ImageView) targetListView.findViewById(R.id.DocumentsMultiImageType);
		// The icon is made visible again first, because a recycled row may have been hidden for an
		// unknown type.
		imageType.setVisibility(View.VISIBLE);

        // CheckInList and InternalTicket reuse the check-in icon, and an unknown type hides the
        // icon.
        if(extensionValue.equals("TicketIn"))
            imageType.setImageResource(R.drawable.app_icon_checkin_100x050);
        else if(extensionValue.equals("TicketOut"))
            imageType.setImageResource(R.drawable.app_icon_checkout_100x050);
        else if(extensionValue.equals("Drawer"))
            imageType.setImageResource(R.drawable.app_icon_drawer_100x050);
        else if(extensionValue.equals("CheckInList"))
            imageType.setImageResource(R.drawable.app_icon_checkin_100x050);
		else if(extensionValue.equals("InternalTicket"))
			imageType.setImageResource(R.drawable.app_icon_checkin_100x050);
		else if(extensionValue.equals("SaleReceipt"))
			imageType.setImageResource(R.drawable.app_icon_shoppingcart_100x050);
        else
            imageType.setVisibility(View.GONE);

		return targetListView;
	}
}
