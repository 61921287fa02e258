/*
 * Shows one row per entry of Shared.ArchiveObj.MultiTables, each with its suffix, a closing date
 * and a total amount. getView reads the date and total from the shared TableDrawerSession header
 * after switching that session to the row's suffix. Drawing the list therefore changes shared
 * state.
 */
package application.adapters;

import android.content.ClipData;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import application.parcare.Shared;

import eu.solraren.parcare.R;

import java.util.ArrayList;

import solraren.library.utility.TcnDateTimeConversion;
import solraren.library.utility.TcnEuroConversion;

public class SessionsListViewAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ClipData.Item> items;

    public SessionsListViewAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return Shared.ArchiveObj.MultiTables.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the same string that getView shows as the row's suffix.
     */
    public String getItemIndex(int position) { return Shared.ArchiveObj.MultiTables.get(position).toString(); }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            convertView = mInflater.inflate(R.layout.sessions_multirow, parent, false);
        }
        // Suffix
        TextView textViewItemSuffix = (TextView) convertView.findViewById(R.id.SessionsMultiSuffix);
        textViewItemSuffix.setText(Shared.ArchiveObj.MultiTables.get(position).toString());
        // Seleziona la sessione tramite il suffisso
        Shared.ArchiveObj.TableDrawerSession.SetFileSuffix(Shared.ArchiveObj.MultiTables.get(position).toString());
        // Date
        TextView textViewItemDate = (TextView) convertView.findViewById(R.id.SessionsMultiDate);
        // The CloseTimestamp header value is converted to a date string before display.
        textViewItemDate.setText(TcnDateTimeConversion.TcnTimestampToItaDate(Shared.ArchiveObj.TableDrawerSession.HeaderGetAsString("CloseTimestamp")));
        // Total amount
        TextView textViewItemTotalAmount = (TextView) convertView.findViewById(R.id.SessionsMultiTotalAmount);
        // The TotalAmount header is read as an integer and formatted by TcnEuroConversion for
        // display.
        textViewItemTotalAmount.setText(TcnEuroConversion.TcnLongIntToEuroCentTs(Shared.ArchiveObj.TableDrawerSession.HeaderGetAsInteger("TotalAmount")));

        return convertView;
    }
}
