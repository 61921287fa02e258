// Stand-in for MPAndroidChart v2 (not served by Maven Central): only the members the app calls.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet {
    final List<Entry> mEntries;
    int[] mColors = new int[] { 0xFF888888 };

    public PieDataSet(List<Entry> entries, String label) {
        mEntries = entries;
    }

    public void setColors(int[] colors) { mColors = colors; }
}
