// Stand-in for MPAndroidChart (v3.0.x API), written for this project.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendPosition { LEFT_OF_CHART_CENTER }
    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }
    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    private LegendHorizontalAlignment mHorizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment mVerticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendOrientation mOrientation = LegendOrientation.HORIZONTAL;
    private boolean mDrawInside = false;
    private boolean mWordWrapEnabled = false;
    private float mFormSize = 8f;
    private float mXEntrySpace = 6f;
    private float mYEntrySpace = 0f;
    private float mFormToTextSpace = 5f;
    private float mStackSpace = 3f;

    public Legend() {
        mXOffset = 5f;
        mYOffset = 3f;
    }

    /**
     * Ignores newValue and always applies the left-of-centre layout, unlike MPAndroidChart, whose
     * LegendPosition has many more values and maps each to its own orientation and alignments.
     */
    public void setPosition(LegendPosition newValue) {
        // the only position the app uses: vertical list left of the chart, centred
        mOrientation = LegendOrientation.VERTICAL;
        mHorizontalAlignment = LegendHorizontalAlignment.LEFT;
        mVerticalAlignment = LegendVerticalAlignment.CENTER;
        mDrawInside = false;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) { mHorizontalAlignment = value; }
    public LegendHorizontalAlignment getHorizontalAlignment() { return mHorizontalAlignment; }
    public void setVerticalAlignment(LegendVerticalAlignment value) { mVerticalAlignment = value; }
    public LegendVerticalAlignment getVerticalAlignment() { return mVerticalAlignment; }
    public void setOrientation(LegendOrientation value) { mOrientation = value; }
    public LegendOrientation getOrientation() { return mOrientation; }
    public void setDrawInside(boolean value) { mDrawInside = value; }
    public boolean isDrawInsideEnabled() { return mDrawInside; }
    public void setWordWrapEnabled(boolean enabled) { mWordWrapEnabled = enabled; }
    public boolean isWordWrapEnabled() { return mWordWrapEnabled; }
    public float getFormSize() { return mFormSize; }
    public void setXEntrySpace(float space) { mXEntrySpace = space; }
    public float getXEntrySpace() { return mXEntrySpace; }
    public void setYEntrySpace(float space) { mYEntrySpace = space; }
    public float getYEntrySpace() { return mYEntrySpace; }
    public void setFormToTextSpace(float space) { mFormToTextSpace = space; }
    public float getFormToTextSpace() { return mFormToTextSpace; }
    public void setStackSpace(float space) { mStackSpace = space; }
}
