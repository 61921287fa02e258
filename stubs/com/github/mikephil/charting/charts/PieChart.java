// Stand-in for MPAndroidChart v2 (not served by Maven Central): a plain View that draws the
// slices of its PieData, with only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;

import java.util.List;

public class PieChart extends View {
    private PieData mData;
    private final Legend mLegend = new Legend();
    private String mDescription = "";
    private boolean mDrawHole = true;
    private float mHoleRadius = 50f;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context) { super(context); }

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setData(PieData data) { mData = data; invalidate(); }

    public PieData getData() { return mData; }

    public void setDescription(String description) { mDescription = description; }

    public void setDrawHoleEnabled(boolean enabled) { mDrawHole = enabled; }

    /**
     * Ignored in this stub, whereas MPAndroidChart draws a translucent ring of this radius around
     * the hole.
     */
    public void setTransparentCircleRadius(float percent) { }

    public void setHoleRadius(float percent) { mHoleRadius = percent; }

    public Legend getLegend() { return mLegend; }

    /** No animation here: the chart is drawn at once. */
    public void animateXY(int durationX, int durationY) { invalidate(); }

    /**
     * The legend is never drawn here, though MPAndroidChart draws it while it is enabled.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) return;
        List<Entry> entries = mData.getEntries();
        float total = 0;
        for (Entry e : entries) total += Math.max(0, e.getVal());
        if (total <= 0) return;
        float size = Math.min(getWidth(), getHeight());
        RectF oval = new RectF((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        float start = -90;
        mPaint.setTextSize(mData.getValueTextSize());
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < entries.size(); i++) {
            float sweep = 360f * Math.max(0, entries.get(i).getVal()) / total;
            mPaint.setColor(mData.getColor(i));
            canvas.drawArc(oval, start, sweep, true, mPaint);
            double middle = Math.toRadians(start + sweep / 2);
            mPaint.setColor(mData.getValueTextColor());
            canvas.drawText(mData.getLabel(i), oval.centerX() + (float) Math.cos(middle) * size / 3, oval.centerY() + (float) Math.sin(middle) * size / 3, mPaint);
            start += sweep;
        }
        if (mDrawHole) {
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(oval.centerX(), oval.centerY(), size / 2 * mHoleRadius / 100f, mPaint);
        }
        if (!mDescription.isEmpty()) canvas.drawText(mDescription, getWidth() / 2f, getHeight() - 4, mPaint);
    }
}
