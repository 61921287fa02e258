/*
 * Builds a clickable row made of an icon, a label and an info text by inflating a layout into a
 * given parent, then reaches those views by their child position. The full constructor fills the
 * row through SetLabel, SetInfo and the listener setters. An empty label or info string collapses
 * that text view instead of leaving blank space.
 */
package solraren.library.android.buttons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import application.common.R;

public class TcnBtnIconLabelInfo
{
    protected View mMainItem;

    public int mIconResId = 0;
    public int mTableIndex = -1;


    public TcnBtnIconLabelInfo(Context context, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with attachToRoot false returns the inflated row itself rather than the
        // parent, so mMainItem holds the row and the next line adds it to the parent explicitly.
        mMainItem = inflater.inflate(R.layout.tcn_library_android_btn_icon_label_info, parent,false);
        parent.addView(mMainItem);
    }


    public TcnBtnIconLabelInfo(Context context, ViewGroup parent, String txt_label, String txt_info, int icon_res_id, View.OnClickListener click_listener, View.OnLongClickListener long_click_listener)
    {
        this(context, parent);

        SetLabel(txt_label);
        SetInfo(txt_info);

        if (icon_res_id != 0)
            GetIcon().setImageResource(icon_res_id);

        if (click_listener != null)
            GetLayout().setOnClickListener(click_listener);

        if (long_click_listener != null)
            GetLayout().setOnLongClickListener(long_click_listener);

        if (mIconResId != 0)
            GetIcon().setImageResource(mIconResId);
    }


    public LinearLayout GetMainItem()
    {
            return  (LinearLayout) mMainItem;
    }


    public LinearLayout GetLayout()
    {
            return  (LinearLayout) mMainItem;
    }


    /**
     * Children are read by position, so the layout root must be a LinearLayout with the icon at
     * index 0, the label at 1 and the info at 2; reordering the layout breaks these casts.
     */
    public ImageView GetIcon()
    {
        return  (ImageView) ((LinearLayout)mMainItem).getChildAt(0);
    }


    public TextView GetLabel()
    {
        return  (TextView) ((LinearLayout)mMainItem).getChildAt(1);
    }


    public TextView GetInfo()
    {
        return  (TextView) ((LinearLayout)mMainItem).getChildAt(2);
    }


    public void SetLabel(String lbl)
    {
        TextView text_view = GetLabel();
        int visible;
        // An empty string sets GONE without touching the text, so any earlier text stays in the
        // view but is not shown. lbl must not be null, because equals is called on it.
        if (lbl.equals(""))
            visible = View.GONE;
        else
        {
            visible = View.VISIBLE;
            text_view.setText(lbl);
        }

        text_view.setVisibility(visible);
    }


    public void SetInfo(String txt)
    {
        TextView text_view = GetInfo();
        int visible;
        if (txt.equals(""))
            visible = View.GONE;
        else
        {
            visible = View.VISIBLE;
            text_view.setText(txt);
        }

        text_view.setVisibility(visible);
    }

}
