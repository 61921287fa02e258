// Stand-in for MPAndroidChart v2 (not served by Maven Central): only the members the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class PieData {
    private final List<String> mXVals;
    private final PieDataSet mDataSet;
    private ValueFormatter mFormatter;
    private float mTextSize = 12f;
    private int mTextColor = 0xFF000000;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        mXVals = xVals;
        mDataSet = dataSet;
    }

    public void setValueFormatter(ValueFormatter formatter) { mFormatter = formatter; }

    public void setValueTextSize(float size) { mTextSize = size; }

    public void setValueTextColor(int color) { mTextColor = color; }

    public float getValueTextSize() { return mTextSize; }

    public int getValueTextColor() { return mTextColor; }

    public List<Entry> getEntries() { return mDataSet.mEntries; }

    public int getColor(int index) { return mDataSet.mColors[index % mDataSet.mColors.length]; }

    /** The slice's label: its x value and its value as the formatter writes it. */
    public String getLabel(int index) {
        Entry e = mDataSet.mEntries.get(index);
        String value = (mFormatter == null) ? String.valueOf(e.getVal()) : mFormatter.getFormattedValue(e.getVal(), e, 0, null);
        return (index < mXVals.size() ? mXVals.get(index) + " " : "") + value;
    }
}
