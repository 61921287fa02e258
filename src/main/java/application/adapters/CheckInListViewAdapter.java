/*
 * Shows check-in records from the shared table Shared.sTableCheckInData, in the order given by
 * that table's mSortIndex. The adapter stores no data of its own. The row count and each row's
 * content are read from the shared table on every call, so a refreshed list shows the table's
 * current state.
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

public class CheckInListViewAdapter extends BaseAdapter 
{	
	private Context mContext;
	
	public CheckInListViewAdapter(Context context)
	{
		mContext = context;
	}
	
	@Override
	public int getCount() 
	{
		return Shared.sTableCheckInData.mSortIndex.size();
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
		int sortIndex;
		
		if(targetListView == null)
			targetListView = LayoutInflater.from(mContext).inflate(R.layout.app_checkin_multirow, parent, false);
		
		// Maps the displayed position to a record index so rows follow the sort order. If
		// mSortIndex is [5, 2], row 0 shows record 5.
		sortIndex = Shared.sTableCheckInData.mSortIndex.get(index);
		
		TextView timestamp = (TextView) targetListView.findViewById(R.id.CheckInMultiTimestamp);
		// Every field read here falls back to "" when the value is absent. The timestamp is
		// converted to a US-style date-time.
		timestamp.setText(TcnDateTimeConversion.TcnTimestampToUsaDateTime(Shared.sTableCheckInData.GetAsString(sortIndex, "fTimestamp", "")));
		
		TextView carTarget = (TextView) targetListView.findViewById(R.id.CheckInMultiCarTarget);
		carTarget.setText(Shared.sTableCheckInData.GetAsString(sortIndex, "fCarTarget", ""));
		
		TextView plate = (TextView) targetListView.findViewById(R.id.CheckInMultiPlate);
		plate.setText(Shared.sTableCheckInData.GetAsString(sortIndex, "fCarPlate", ""));

		TextView available = (TextView) targetListView.findViewById(R.id.CheckInMultiCounter);
		// The counter is wrapped in parentheses, so "3" shows as "(3)" and a missing value shows
		// as "()".
		available.setText("("+Shared.sTableCheckInData.GetAsString(sortIndex, "fCounter", "")+")");
		
		return targetListView;
	}
}
