/*
 * Shows sale items from the shared table Shared.sTableSaleItemData, in the order of its
 * mSortIndex. The adapter keeps no copy of the data. Each row shows the description, the price
 * formatted with a euro sign, and the note, read fresh from the table each time.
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

import solraren.library.utility.TcnEuroConversion;

public class ShoppingCartListViewAdapter extends BaseAdapter 
{	
	private Context mContext;
	
	public ShoppingCartListViewAdapter(Context context)
	{
		mContext = context;
	}
	
	@Override
	public int getCount() 
	{
		return Shared.sTableSaleItemData.mSortIndex.size(); 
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
			targetListView = LayoutInflater.from(mContext).inflate(R.layout.app_shoppingchart_multirow, parent, false);
		
		// Maps the displayed position to a record index, so if mSortIndex is [4, 0], row 0 shows
		// record 4.
		sortIndex = Shared.sTableSaleItemData.mSortIndex.get(index);
		
		TextView timestamp = (TextView) targetListView.findViewById(R.id.ShoppingChartMultiName);
		// The field named timestamp actually shows the item's fDescription.
		timestamp.setText(Shared.sTableSaleItemData.GetAsString(sortIndex, "fDescription"));
		
		TextView carTarget = (TextView) targetListView.findViewById(R.id.ShoppingChartMultiPrice);
		// The integer fPrice is converted to text and followed by a space and the euro sign.
		carTarget.setText( TcnEuroConversion.TcnLongIntToEuroCent(Shared.sTableSaleItemData.GetAsInteger(sortIndex, "fPrice")) + " \u20ac");
		
		TextView plate = (TextView) targetListView.findViewById(R.id.ShoppingChartMultiNote);
		// The field named plate shows the item's fNote.
		plate.setText(Shared.sTableSaleItemData.GetAsString(sortIndex, "fNote"));
		
		return targetListView;
	}
}
