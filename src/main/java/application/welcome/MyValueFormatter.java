package application.welcome;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Welcome pie chart labels: slices are counts of places, so they show as whole numbers.
 */
public class MyValueFormatter implements ValueFormatter
{
    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler)
    {
        return String.valueOf(Math.round(value));
    }
}
