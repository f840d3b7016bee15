// Stand-in for MPAndroidChart (v3.0.x API), written for this project.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    private float mLabelRotationAngle = 0f;

    public XAxis() {
        // Set as a raw 4 pixels here; MPAndroidChart converts 4 dp to pixels.
        mYOffset = 4f;
    }

    public void setPosition(XAxisPosition pos) { mPosition = pos; }
    public XAxisPosition getPosition() { return mPosition; }
    public void setLabelRotationAngle(float angle) { mLabelRotationAngle = angle; }
    public float getLabelRotationAngle() { return mLabelRotationAngle; }
}
