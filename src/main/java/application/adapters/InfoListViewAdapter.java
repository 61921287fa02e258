/*
 * Shows the field names and values of one of four shared in-memory tables as list rows, with the
 * table chosen by the info type given to the constructor. getCount and getView pick the table with
 * the same switch, so the row count and the row contents come from one table. Each row position is
 * a field index into record 0 of that table. getView rewrites timestamp values as dates and masks
 * sensitive values before filling the title and value views. GetInfoVisibleFieldCount separately
 * collects the indexes of records whose "Parameter" text lacks "InfoInvisible".
 */
package application.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import application.info.InfoClass;
import application.parcare.Shared;

import eu.solraren.parcare.R;

import java.util.ArrayList;

import solraren.library.memdatabase.TcnMemDatabase;
import solraren.library.utility.TcnDateTimeConversion;

public class InfoListViewAdapter extends BaseAdapter {

	private Context mContext;
    /**
     * Holds one of the InfoClass.INFO_* constants. A value outside them gives an empty list,
     * because getCount then returns 0.
     */
    private int mType = 0;
    /**
     * Filled only by GetInfoVisibleFieldCount. It grows but is never shrunk, so slots past the
     * last returned count can keep indexes from an earlier, longer table.
     */
    private ArrayList< Integer > Index = new ArrayList<>();

    public InfoListViewAdapter( Context context, int infotype ) {
        mType = infotype;
        mContext = context;
    }

    @Override
    public int getCount() {
        int ind = 0;
        
        switch( mType )
        {                   
	        case InfoClass.INFO_INSTALL:
	        	ind = Shared.TableConfInstance.GetFieldsCount(0);
	        break;           	
        	case InfoClass.INFO_DEVICE:
         		ind = Shared.TableConfDeviceConfig.GetFieldsCount(0);
	    	break;	    	
	        case InfoClass.INFO_STATUS:	        		
	        	ind = Shared.TableDataDeviceStatus.GetFieldsCount(0);
	    	break;
	        case InfoClass.INFO_LICENSE:
         		ind = Shared.TableMainLicense.GetFieldsCount(0);
	    	break;
        }
        
        return(ind);
    }

    /**
     * Scans every record and writes the index of each record without "InfoInvisible" into the next
     * slot of Index, then returns how many it wrote. For example, with four records where record 1
     * is invisible, Index starts with 0, 2, 3 and the method returns 3. The inner loop pads Index
     * with zeros until slot k exists, so set never goes out of range.
     */
    int GetInfoVisibleFieldCount(TcnMemDatabase.TcnMemTable aTable) {

        int i = 0;
        int k = 0;

        for (i = 0; i < aTable.GetRecordCount(); i++) {

            if (!aTable.GetAsString(i, "Parameter", "").contains("InfoInvisible")) {
                while (!(Index.size() > k)) {
                    Index.add(0);
                }
                Index.set(k, i);
                k++;
            }
        }

        return (k);
    }

    @Override
    public Object getItem(int pos) {
        // No item object is exposed; rows are read straight from the table in getView.
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.info_multirow, viewGroup, false);
        }
        
        TextView TextTitle = view.findViewById(R.id.InfoMultiTitle);
        TextView TextValue = view.findViewById(R.id.InfoMultiValue);
        
        // Starts from the install table, so aTable is never null even if mType matches no case.
        TcnMemDatabase.TcnMemTable aTable = Shared.TableConfInstance;
        
        switch( mType )
        {                   
	        case InfoClass.INFO_INSTALL:
	        	aTable = Shared.TableConfInstance;
	        break;           	
        	case InfoClass.INFO_DEVICE:
        		aTable = Shared.TableConfDeviceConfig;
	    	break;	    	
	        case InfoClass.INFO_STATUS:	        		
	        	aTable = Shared.TableDataDeviceStatus;
	    	break;
	        case InfoClass.INFO_LICENSE:
	        	aTable = Shared.TableMainLicense;
	    	break;
        }
	    
        // pos is used as a field index of record 0, the same record whose field count getCount
        // reports.
        String TmpString = aTable.GetFieldName ( 0 , pos );
        String TmpValue = aTable.GetFieldValue( 0 , pos );
    	
        // Only names containing "Timestamp" are converted. The masking checks below run after
        // this, so a name that matches both is still masked.
        if (TmpString.contains("Timestamp")) {
        	TmpValue = TcnDateTimeConversion.TcnTimestampToItaDate(TmpValue);
    	}

        // Sensitive fields are masked
    	if (TmpString.contains("LicenseCode")) {
    		TmpValue = "*********";
    	}

    	if (TmpString.contains("URL")) {
    		TmpValue = "*********";
    	}

    	// Unlike the checks above, only names that begin with "RecId" are masked, not names that
    	// merely contain it.
    	if (TmpString.startsWith("RecId")) {
    		TmpValue = "*********";
    	}
        
        TextTitle.setText(TmpString);
        TextValue.setText(TmpValue);
        return view;
    }

}
