/*
 * Shows drawer sessions from Shared.sArchiveModule.mTableDataDrawerSession. The list position is
 * used directly as the record index, with no sort mapping. Each row shows the session's fIndex,
 * its close date and its total amount. getItemIndex returns the same fIndex so a caller can tell
 * which session a tapped row refers to.
 */
package application.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import application.common.R;
import application.common.Shared;

import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnEuroConversion;

public class DrawersListViewAdapter extends BaseAdapter 
{	
	private Context mContext;
	
	public DrawersListViewAdapter(Context context)
	{
		mContext = context;
	}
	
	@Override
	public int getCount() 
	{
		// The count is read from the shared table on each call, so it follows any reload of that
		// table.
		return Shared.sArchiveModule.mTableDataDrawerSession.GetRecordCount();
	}

    public String getItemIndex(int index)
    {
        // Returns the fIndex field of the record at this position, the same value shown in the
        // suffix column.
        return Shared.sArchiveModule.mTableDataDrawerSession.GetAsString(index, "fIndex");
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
			targetListView = LayoutInflater.from(mContext).inflate(R.layout.app_sessions_multirow, parent, false);
		
		TextView suffix = (TextView) targetListView.findViewById(R.id.SessionsMultiSuffix);
		suffix.setText(Shared.sArchiveModule.mTableDataDrawerSession.GetAsString(index, "fIndex"));
		
		TextView date = (TextView) targetListView.findViewById(R.id.SessionsMultiDate);
		// fCloseTimestamp is converted to an Italian-style date; only the date part is shown.
		date.setText(TcnDateTimeConversion.TcnTimestampToItaDate(Shared.sArchiveModule.mTableDataDrawerSession.GetAsString(index, "fCloseTimestamp")));
		
		TextView totalAmount = (TextView) targetListView.findViewById(R.id.SessionsMultiTotalAmount);
		// fTotalAmount is read as an integer and formatted as text by the euro conversion helper.
		totalAmount.setText(TcnEuroConversion.TcnLongIntToEuroCentTs(Shared.sArchiveModule.mTableDataDrawerSession.GetAsInteger(index, "fTotalAmount")));
		
		return targetListView;
	}
}
