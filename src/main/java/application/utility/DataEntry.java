/*
 * Builds a vertical form inside a given container: a title, then one hinted single-line text field
 * per hint, each wrapped in a TextInputLayout. Checkboxes can be added that are bound to rows of a
 * TcnTableXml, keyed on the Index column. Values are read back by position. SaveToTable writes
 * each checkbox state to the Value column of its key and saves the table file. The text fields
 * themselves are not written to the table by this code.
 */
package application.utility;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.TextInputLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import application.common.R;

import java.util.ArrayList;
import java.util.List;

import solraren.library.memdatabase.TcnTableXml;

public class DataEntry
{
    private LinearLayout mContainer;
    private TextView mTitle;
    /**
     * mEditTextList and mTextInputLayoutList grow in step, so index i in one matches index i in
     * the other and hint i.
     */
    private List<EditText> mEditTextList = new ArrayList<>();
    private List<TextInputLayout> mTextInputLayoutList = new ArrayList<>();
    private List<CheckBox> mCheckBoxList = new ArrayList<>();
    /**
     * Holds each checkbox's table key at the same index as mCheckBoxList; SaveToTable relies on
     * that pairing to write state i under key i.
     */
    private List<String> mCheckBoxKeyList = new ArrayList<>();
    private TcnTableXml mTable;

    private Activity mActivity;

    // ===========================================================================================

    public DataEntry(Activity activity, LinearLayout container, String hints[], String initValues[], int inputTypes[], TcnTableXml table)
    {
        mTable = table;
        mActivity = activity;
        mContainer = new LinearLayout(activity);
        mContainer.setOrientation(LinearLayout. VERTICAL);
        container.addView(mContainer);
        mTitle = new TextView(new ContextThemeWrapper(activity,R.style.DataEntryTitle),null,0);
        mTitle.setText("Titolo");
        mContainer.addView(mTitle);
        // inputTypes must be at least as long as hints, while initValues may be shorter; fields
        // past its end, or with an empty value, stay blank and show only the hint.
        for (int i=0; i<hints.length; i++)
        {
            mEditTextList.add(new EditText(activity));
            mTextInputLayoutList.add(new TextInputLayout(activity));
            mEditTextList.get(i).setHint(hints[i]);
            mEditTextList.get(i).setSingleLine(true);
            mEditTextList.get(i).setInputType(inputTypes[i]);
            mEditTextList.get(i).setSelection(mEditTextList.get(i).getText().length());
            if (i<initValues.length) if (!initValues[i].equals("")) mEditTextList.get(i).setText(initValues[i]);
            mTextInputLayoutList.get(i).addView(mEditTextList.get(i));
            mContainer.addView(mTextInputLayoutList.get(i));
        }
    }

    // ===========================================================================================

    public void Clear(boolean pCancellaTitolo)
    {
        // pCancellaTitolo decides whether the title goes too; the key list is cleared along with
        // the checkboxes so that indexes stay paired for later additions.
        for (int i=0; i<mEditTextList.size(); i++) mContainer.removeView(mEditTextList.get(i));
        for (int i=0; i<mTextInputLayoutList.size(); i++) mContainer.removeView(mTextInputLayoutList.get(i));
        for (int i=0; i<mCheckBoxList.size(); i++) mContainer.removeView(mCheckBoxList.get(i));
        if (pCancellaTitolo) mContainer.removeView(mTitle);
        mEditTextList.clear();
        mTextInputLayoutList.clear();
        mCheckBoxList.clear();
        mCheckBoxKeyList.clear();
    }

    public String GetStringByIndex(int index)
    {
        return mEditTextList.get(index).getText().toString();
    }

    public boolean GetBooleanByIndex(int index)
    {
        return mCheckBoxList.get(index).isChecked();
    }

    public void SetTitleText(String title)
    {
        mTitle.setText(title);
    }

    public void AddTableCheckBox(String checkBoxText, String key, String value, boolean trueIsDefault)
    {
        CheckBox cBox = new CheckBox(mActivity);
        cBox.setText(checkBoxText);
        cBox.setTextColor(Color.BLUE);
        // The checkbox starts from the Value column of the row whose Index equals key, falling
        // back to trueIsDefault; the value argument is written to that row's Parameter column.
        cBox.setChecked(mTable.FindGetAsBoolean("Index","Value",key, trueIsDefault));
        mTable.FindSetAsString("Index","Parameter",key,value, true,true);
        mCheckBoxList.add(cBox);
        mContainer.addView(cBox);
        mCheckBoxKeyList.add(key);
    }

    public void SaveToTable()
    {
        // Without a table the call writes and saves nothing.
        if (mTable==null) return;
        for (int i=0; i<mCheckBoxKeyList.size(); i++)
        {
            mTable.FindSetAsBoolean("Index", "Value", mCheckBoxKeyList.get(i), GetBooleanByIndex(i), true,false);
        }
        mTable.FileSave();
    }

    // ===========================================================================================
}
