// Stand-in for MPAndroidChart v2 (not served by Maven Central): named by ValueFormatter only.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
