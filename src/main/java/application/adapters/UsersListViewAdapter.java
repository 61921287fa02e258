/*
 * Lists one row per mobile-user table file, showing the file suffix and the user's last and first
 * name. getCount rebuilds the suffix list in Shared.LogInObj.MultiTables, and getView reads that
 * list by position. getView then points the table at the row's file before reading the names.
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

import solraren.library.memdatabase.TcnMemDatabase;

public class UsersListViewAdapter extends BaseAdapter {

	private Context context;

    private ArrayList<ClipData.Item> items;

    /**
     * A single table object serves every row; only its file suffix changes from row to row.
     */
    private TcnMemDatabase.TcnMemTable TableMainUser = new TcnMemDatabase.TcnMemTable( Shared.mainDatabase, Shared.DB_TABLE_PATH_MOBILEUSER, false );

    public UsersListViewAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
    	 // Refreshes the shared suffix list on each count request. getView relies on the list
    	 // produced by the latest call here, so the two stay in step only if nothing else replaces
    	 // MultiTables in between.
    	 Shared.LogInObj.MultiTables = TableMainUser.GetTableList(true);
    	 return( Shared.LogInObj.MultiTables.size() );
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.users_multirow, viewGroup, false);
        }

        TextView TextViewUser = (TextView) view.findViewById(R.id.UsersMultiSuffix);
        TextViewUser.setText( Shared.LogInObj.MultiTables.get(pos).toString() );
        
        // Must come before the name reads so that they hit this user's file. After a layout pass,
        // the table stays pointed at the last row drawn.
        TableMainUser.SetFileSuffix( Shared.LogInObj.MultiTables.get(pos).toString() );
        
        // Shown as "LastName FirstName", joined by one space.
        String User = TableMainUser.GetAsString( "LastName" ) +
        " " + TableMainUser.GetAsString( "FirstName" );
        TextView TextViewUser2 = (TextView) view.findViewById(R.id.UsersMultiCognomeNome);
        TextViewUser2.setText( User );
        return view;
    }
}
