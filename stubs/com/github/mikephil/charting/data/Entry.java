// Stand-in for MPAndroidChart v2 (not served by Maven Central): only the members the app calls.
package com.github.mikephil.charting.data;

public class Entry {
    private float mVal;
    private final int mXIndex;

    public Entry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() { return mVal; }

    public void setVal(float val) { mVal = val; }

    public int getXIndex() { return mXIndex; }
}
