/*
 * Shows the entries of Shared.sArchiveModule.mSearchResult, reusing the drawer-session row layout.
 * Each entry is a list of values read by fixed position. Positions 2, 3 and 4 fill the suffix,
 * date and amount columns. The count and contents are read live from the shared result list.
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

public class TransactionsListViewAdapter extends BaseAdapter
{	
	private Context mContext;
	
	public TransactionsListViewAdapter(Context context)
	{
		mContext = context;
	}
	
	@Override
	public int getCount() 
	{
		return Shared.sArchiveModule.mSearchResult.size();
	}

    public String getItemIndex(int index)
    {
        // Returns the toString of the whole entry, not one of its fields.
        return Shared.sArchiveModule.mSearchResult.get(index).toString();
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
		
		// The session layout is reused, so its suffix, date and amount views hold search-result
		// values here.
		if(targetListView == null)
			targetListView = LayoutInflater.from(mContext).inflate(R.layout.app_sessions_multirow, parent, false);
		
		TextView suffix = (TextView) targetListView.findViewById(R.id.SessionsMultiSuffix);
		// Values are shown exactly as GetValue returns them, with no date or amount conversion.
		// Each entry must have at least five elements.
		suffix.setText(Shared.sArchiveModule.mSearchResult.get(index).get(2).GetValue());
		
		TextView date = (TextView) targetListView.findViewById(R.id.SessionsMultiDate);
		date.setText(Shared.sArchiveModule.mSearchResult.get(index).get(3).GetValue());
		
		TextView totalAmount = (TextView) targetListView.findViewById(R.id.SessionsMultiTotalAmount);
		totalAmount.setText(Shared.sArchiveModule.mSearchResult.get(index).get(4).GetValue());
		
		return targetListView;
	}
}
