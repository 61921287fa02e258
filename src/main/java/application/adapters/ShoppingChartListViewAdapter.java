/*
 * Lists the sale items in the shopping cart, one row per sale-item table found in the shared
 * database. getCount reloads the table list into Shared.ShoppingCartObj.MultiTables, and getView
 * reads that list by position. Each row points the single shared TableSaleItem at its own suffix
 * and then reads Name, Price and Note from it, so the values shown depend on which suffix was set
 * last.
 */
package application.adapters;

import android.content.ClipData;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import application.common.R;
import application.common.Shared;

import java.util.ArrayList;

import solraren.library.memdatabase.TcnMemDatabase;
import solraren.library.utility.TcnEuroConversion;

public class ShoppingChartListViewAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ClipData.Item> items;

    /**
     * Built when the adapter is created, so Shared.mainDatabase must already be set; one table
     * object serves every row by changing its file suffix.
     */
    private TcnMemDatabase.TcnMemTable TableSaleItem = new TcnMemDatabase.TcnMemTable(
            Shared.mainDatabase,
            Shared.DB_TABLE_PATH_SALEITEM,
            false);

    public ShoppingChartListViewAdapter(Context context) {
        this.context = context;

    }

    @Override
    public int getCount() {
        // Refreshed on every count request so the positions getView receives match the list it
        // indexes.
        Shared.ShoppingCartObj.MultiTables = TableSaleItem.GetTableList(true);
        return Shared.ShoppingCartObj.MultiTables.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup vg) {
        View rowConvertView = view;
        if (rowConvertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowConvertView = inflater.inflate(R.layout.app_shoppingchart_multirow, vg,false);
        }

        TextView mwName = rowConvertView.findViewById(R.id.ShoppingChartMultiSuffix);
        mwName.setText(Shared.ShoppingCartObj.MultiTables.get(position).toString());

        // Must come before the three reads below, which take their values from whichever suffix
        // was set last.
        TableSaleItem.SetFileSuffix(Shared.ShoppingCartObj.MultiTables.get(position).toString());

        mwName = rowConvertView.findViewById(R.id.ShoppingChartMultiName);
        mwName.setText(TableSaleItem.GetAsString("Name"));
        mwName = rowConvertView.findViewById(R.id.ShoppingChartMultiPrice);
        // Price is read as an integer and formatted by TcnLongIntToEuroCent before the euro sign
        // is appended.
        mwName.setText(TcnEuroConversion.TcnLongIntToEuroCent( TableSaleItem.GetAsInteger("Price"))+ " €");
        mwName = rowConvertView.findViewById(R.id.ShoppingChartMultiNote);
        mwName.setText(TableSaleItem.GetAsString("Note"));

        return rowConvertView;
    }

}
