/*
 * Feeds a list view from the shared drawer-session detail table, whose record count is the row
 * count. getView reads the record at the row's own index, so list order follows the table. A
 * recycled view is reused when offered; either way all three text fields are set on every call, so
 * a reused row never keeps the previous record's values.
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

/**
 * Rows map one-to-one to the detail records of the open drawer session, in table order, reusing
 * the sessions row layout: transaction type, time and to-pay amount of each "fCheckOut".
 */
public class CashFlowListViewAdapter extends BaseAdapter
{
	private Context mContext;

	public CashFlowListViewAdapter(Context context)
	{
		mContext = context;
	}

	@Override
	public int getCount()
	{
		return Shared.sTableDrawerSessionDataDetail.GetRecordCount();
	}

	@Override
	public Object getItem(int index)
	{
		// No row object is handed out: getView reads each field from the shared table by index
		// instead.
		return null;
	}

	@Override
	public long getItemId(int index)
	{
		// The position doubles as the id, so an id names a record only while the table keeps its
		// order.
		return index;
	}

	@Override
	public View getView(int index, View listView, ViewGroup parent)
	{
		View targetListView = listView;

		// A null listView means no row is free to reuse. Inflating with attachToRoot false leaves
		// adding the row to the list itself.
		if(targetListView == null)
			targetListView = LayoutInflater.from(mContext).inflate(R.layout.app_sessions_multirow, parent, false);

		TextView suffix = (TextView) targetListView.findViewById(R.id.SessionsMultiSuffix);
		suffix.setText(Shared.sTableDrawerSessionDataDetail.GetAsString(index, "fCheckOut.fTransactionType"));

		TextView date = (TextView) targetListView.findViewById(R.id.SessionsMultiDate);
		date.setText(TcnDateTimeConversion.TcnTimestampToItaDate(Shared.sTableDrawerSessionDataDetail.GetAsString(index, "fCheckOut.fTimestamp")));

		TextView totalAmount = (TextView) targetListView.findViewById(R.id.SessionsMultiTotalAmount);
		totalAmount.setText(TcnEuroConversion.TcnLongIntToEuroCentTs(Shared.sTableDrawerSessionDataDetail.GetAsInteger(index, "fCheckOut.fTopayAmount")));

		return targetListView;
	}
}
