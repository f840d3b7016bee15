// Stand-in for MPAndroidChart (v3.0.x API), written for this project.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
