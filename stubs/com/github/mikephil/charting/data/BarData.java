// Stand-in for MPAndroidChart (v3.0.x API), written for this project.
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {
    /**
     * No bar width or bar grouping is kept, unlike MPAndroidChart's BarData.
     */
    public BarData(BarDataSet... dataSets) {
        super(dataSets);
    }
}
