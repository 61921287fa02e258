/*
 * Builds a fixed list of the files found in two directories and shows one row per file. The
 * constructor reads both directories once and stores five strings per file, so files added or
 * removed later appear only in a new adapter. The accessors and getView read those strings by list
 * position. getView fills an inflated or recycled row and picks an icon from the extension.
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

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

import solraren.library.utility.TcnDateTimeConversion;

public class AttachmentsListViewAdapter extends BaseAdapter
{	
	private Context mContext;
	/**
	 * Each inner list keeps its fields in this order: 0 raw name, 1 name from FilenameUtils, 2
	 * extension, 3 absolute path, 4 formatted last-modified date. The accessors and getView rely
	 * on these positions.
	 */
	ArrayList<ArrayList<String>> mAttachmentsList;
	
	public AttachmentsListViewAdapter(Context context, String firstFilesPath, String secondFilesPath)
	{	
		ArrayList<String> itemInfo;
		File fileObj;
        mAttachmentsList = new ArrayList<>();
        mContext = context;

		fileObj = new File(firstFilesPath);
		// A missing directory is skipped, so the list can be empty or hold entries from only one
		// path. Files from the first path always come before files from the second.
		if (fileObj.exists())
			for (File file: fileObj.listFiles())
			{
				itemInfo = new ArrayList<>();
				itemInfo.add(file.getName());
				// FilenameUtils.getName on a bare file name returns it unchanged, so "a.jpg" gives
				// "a.jpg". getExtension gives the text after the last dot, "jpg", or an empty
				// string when there is no dot.
				itemInfo.add(FilenameUtils.getName(file.getName()));
				itemInfo.add(FilenameUtils.getExtension(file.getName()));
				itemInfo.add(file.getAbsolutePath());
				// The file's last-modified milliseconds are wrapped in a Date and formatted to
				// text once, here, rather than on each redraw.
				itemInfo.add( TcnDateTimeConversion.TcnDateTimeToItaDateTime(new Date(file.lastModified())));  
				mAttachmentsList.add(itemInfo);
			}
		fileObj = new File(secondFilesPath);
		if (fileObj.exists())
			for (File file: fileObj.listFiles())
			{
				itemInfo = new ArrayList<>();
				itemInfo.add(file.getName());
				itemInfo.add(FilenameUtils.getName(file.getName()));
				itemInfo.add(FilenameUtils.getExtension(file.getName()));
				itemInfo.add(file.getAbsolutePath());
				itemInfo.add(TcnDateTimeConversion.TcnDateTimeToItaDateTime(new Date(file.lastModified())));  
				mAttachmentsList.add(itemInfo);
			}
	}
	
	@Override
	public int getCount() 
	{
		return mAttachmentsList.size();
	}

    public String getItemFileName(int index)
    {
        return mAttachmentsList.get(index).get(1);
    }

    public String getItemExtension(int index)
    {
        return mAttachmentsList.get(index).get(2);
    }

    public String getItemFullPath(int index)
    {
        return mAttachmentsList.get(index).get(3);
    }

	@Override
	public Object getItem(int index) 
	{
		// No row object is exposed; callers pass the position to the typed accessors above
		// instead.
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
		
		// A recycled row is reused as is, and every field below is overwritten so no stale text
		// from another file remains.
		if(targetListView == null)
			targetListView = LayoutInflater.from(mContext).inflate(R.layout.app_attachments_multirow, parent, false);
		
		TextView fileName = (TextView) targetListView.findViewById(R.id.AttachmentsMultiFileName);
		fileName.setText(mAttachmentsList.get(index).get(0));

        TextView fileExtension = (TextView) targetListView.findViewById(R.id.AttachmentsMultiType);
        String extensionValue = mAttachmentsList.get(index).get(2);
        fileExtension.setText(extensionValue);

        TextView fileFullPath = (TextView)targetListView.findViewById(R.id.AttachmentsMultiFullPath);
        fileFullPath.setText(mAttachmentsList.get(index).get(3));

        TextView uploadDate = (TextView)targetListView.findViewById(R.id.AttachmentsMultiDateTime);
        uploadDate.setText(mAttachmentsList.get(index).get(4));
		
		ImageView imageType = (ImageView) targetListView.findViewById(R.id.AttachmentsMultiImageType);
		// The icon is made visible again first, because a recycled row may have been hidden for a
		// file without an icon.
		imageType.setVisibility(View.VISIBLE);

        // The comparison ignores case, so "photo.Jpg" gives "JPG" and shows the camera icon. Any
        // extension other than JPG or TXT hides the icon.
        if(extensionValue.toUpperCase().equals("JPG"))
            imageType.setImageResource(R.drawable.app_icon_camera_150x150);
        else if(extensionValue.toUpperCase().equals("TXT"))
            imageType.setImageResource(R.drawable.app_icon_text_512x512);
        else
            imageType.setVisibility(View.GONE);

		return targetListView;
	}
}
