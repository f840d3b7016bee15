// Stand-in for MPAndroidChart (v3.0.x API), written for this project.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

public class BarChart extends Chart<BarData> {
    /**
     * Every bar is this wide in x units, whereas the library takes the width from BarData, whose
     * default is also 0.85.
     */
    private static final float BAR_WIDTH = 0.85f;

    private XAxis mXAxis = new XAxis();
    private YAxis mAxisLeft = new YAxis();
    private YAxis mAxisRight = new YAxis();
    private boolean mDrawValueAboveBar = true;
    private boolean mDrawGridBackground = false;
    /**
     * Stored only: this chart never zooms or drags, while the library's bar chart scales on pinch
     * when this is enabled.
     */
    private boolean mScaleEnabled = true;
    private RectF mContent = new RectF();
    private float mXMin, mXMax, mYMin, mYMax;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public void setDrawValueAboveBar(boolean enabled) { mDrawValueAboveBar = enabled; }
    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }
    public void setScaleEnabled(boolean enabled) { mScaleEnabled = enabled; }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            labels.add(mData.getDataSetByIndex(i).getLabel());
            colors.add(mData.getDataSetByIndex(i).getColor(0));
        }
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || !mContent.contains(x, y)) return null;
        float xValue = mXMin + (x - mContent.left) / mContent.width() * (mXMax - mXMin);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            BarDataSet set = mData.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                if (Math.abs(e.getX() - xValue) <= BAR_WIDTH / 2f) return new Highlight(e.getX(), e.getY(), i);
            }
        }
        return null;
    }

    @Override
    protected void drawChart(Canvas c, RectF area) {
        mXMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            BarDataSet set = mData.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                mXMin = Math.min(mXMin, set.getEntryForIndex(j).getX() - BAR_WIDTH / 2f);
                mXMax = Math.max(mXMax, set.getEntryForIndex(j).getX() + BAR_WIDTH / 2f);
            }
        }
        // The bottom is the custom minimum, else zero or the lowest value with no padding, and the
        // top is the highest value plus 10% of the range; the library instead pads both ends by
        // the axis's spaceBottom and spaceTop percentages and honours a custom maximum.
        mYMin = mAxisLeft.isAxisMinCustom() ? mAxisLeft.getAxisMinimum() : Math.min(0f, mData.getYMin());
        float top = Math.max(mData.getYMax(), mYMin);
        mYMax = top + (top - mYMin) * 0.1f;
        if (mYMax <= mYMin) mYMax = mYMin + 1f;

        float[] xValues = axisValues(mXMin, mXMax, mXAxis.getLabelCount());
        String[] xLabels = new String[xValues.length];
        float angle = mXAxis.getLabelRotationAngle();
        double rad = Math.toRadians(angle);
        mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        float xLabelHeight = 0f;
        for (int i = 0; i < xValues.length; i++) {
            xLabels[i] = label(mXAxis, xValues[i]);
            float w = mTextPaint.measureText(xLabels[i]);
            xLabelHeight = Math.max(xLabelHeight, (float) (Math.abs(w * Math.sin(rad)) + Math.abs(textHeight * Math.cos(rad))));
        }
        boolean xOnTop = mXAxis.getPosition() == XAxis.XAxisPosition.TOP || mXAxis.getPosition() == XAxis.XAxisPosition.TOP_INSIDE;
        float xSpace = mXAxis.isEnabled() ? xLabelHeight + dp(mXAxis.getYOffset()) : 0f;
        float leftSpace = yAxisWidth(mAxisLeft), rightSpace = yAxisWidth(mAxisRight);
        mTextPaint.setTextSize(dp(Math.max(mAxisLeft.getTextSize(), mAxisRight.getTextSize())));
        float halfY = mTextPaint.getFontMetrics().descent - mTextPaint.getFontMetrics().ascent;
        mContent.set(area.left + leftSpace, area.top + (xOnTop ? xSpace : halfY / 2f),
                area.right - rightSpace, area.bottom - (xOnTop ? halfY / 2f : xSpace));
        if (mContent.width() <= 0 || mContent.height() <= 0) return;

        if (mDrawGridBackground) {
            mRenderPaint.setColor(Color.rgb(240, 240, 240));
            c.drawRect(mContent, mRenderPaint);
        }
        drawYAxis(c, mAxisLeft, true);
        drawYAxis(c, mAxisRight, false);

        if (mXAxis.isEnabled()) {
            mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
            mTextPaint.setColor(mXAxis.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < xValues.length; i++) {
                float px = xToPixel(xValues[i]);
                if (mXAxis.isDrawGridLinesEnabled()) line(c, px, mContent.top, px, mContent.bottom, mXAxis.getGridColor());
                float w = mTextPaint.measureText(xLabels[i]);
                float h = (float) (Math.abs(w * Math.sin(rad)) + Math.abs(textHeight * Math.cos(rad)));
                float cy = xOnTop ? mContent.top - dp(mXAxis.getYOffset()) - h / 2f : mContent.bottom + dp(mXAxis.getYOffset()) + h / 2f;
                c.save();
                c.translate(px, cy);
                c.rotate(angle);
                c.drawText(xLabels[i], 0f, centredBaseline(0f), mTextPaint);
                c.restore();
            }
            if (mXAxis.isDrawAxisLineEnabled()) {
                float ly = xOnTop ? mContent.top : mContent.bottom;
                line(c, mContent.left, ly, mContent.right, ly, Color.GRAY);
            }
        }

        float base = yToPixel(Math.max(mYMin, Math.min(0f, mYMax)));
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            BarDataSet set = mData.getDataSetByIndex(i);
            mTextPaint.setTextSize(dp(set.getValueTextSize()));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry e = set.getEntryForIndex(j);
                float left = xToPixel(e.getX() - BAR_WIDTH / 2f), right = xToPixel(e.getX() + BAR_WIDTH / 2f);
                float y = yToPixel(e.getY());
                RectF bar = new RectF(left, Math.min(y, base), right, Math.max(y, base));
                mRenderPaint.setColor(set.getColor(j));
                c.drawRect(bar, mRenderPaint);
                if (isHighlighted(i, e.getX())) {
                    mRenderPaint.setColor(Color.argb(120, 0, 0, 0));
                    c.drawRect(bar, mRenderPaint);
                }
                if (!set.isDrawValuesEnabled()) continue;
                String text = formatValue(set, e.getY(), e, i);
                if (text == null || text.length() == 0) continue;
                mTextPaint.setColor(set.getValueTextColor());
                float ty = mDrawValueAboveBar ? bar.top - dp(4.5f) : bar.top + dp(4.5f) + mTextPaint.getTextSize();
                c.drawText(text, bar.centerX(), ty, mTextPaint);
            }
        }
    }

    private float yAxisWidth(YAxis axis) {
        if (!axis.isEnabled()) return 0f;
        mTextPaint.setTextSize(dp(axis.getTextSize()));
        float max = 0f;
        for (float v : axisValues(mYMin, mYMax, axis.getLabelCount())) max = Math.max(max, mTextPaint.measureText(label(axis, v)));
        return max + dp(axis.getXOffset()) * 2f;
    }

    private void drawYAxis(Canvas c, YAxis axis, boolean left) {
        if (!axis.isEnabled()) return;
        mTextPaint.setTextSize(dp(axis.getTextSize()));
        mTextPaint.setColor(axis.getTextColor());
        mTextPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float lx = left ? mContent.left : mContent.right;
        float tx = left ? lx - dp(axis.getXOffset()) : lx + dp(axis.getXOffset());
        for (float v : axisValues(mYMin, mYMax, axis.getLabelCount())) {
            float y = yToPixel(v);
            if (axis.isDrawGridLinesEnabled()) line(c, mContent.left, y, mContent.right, y, axis.getGridColor());
            c.drawText(label(axis, v), tx, centredBaseline(y), mTextPaint);
        }
        if (axis.isDrawAxisLineEnabled()) line(c, lx, mContent.top, lx, mContent.bottom, Color.GRAY);
    }

    private void line(Canvas c, float x1, float y1, float x2, float y2, int color) {
        mRenderPaint.setColor(color);
        mRenderPaint.setStrokeWidth(dp(1f));
        c.drawLine(x1, y1, x2, y2, mRenderPaint);
    }

    private String label(AxisBase axis, float value) {
        return axis.getValueFormatter() != null ? axis.getValueFormatter().getFormattedValue(value, axis) : mDefaultFormat.format(value);
    }

    private float xToPixel(float x) {
        return mContent.left + (x - mXMin) / (mXMax - mXMin) * mContent.width();
    }

    private float yToPixel(float y) {
        return mContent.bottom - (y - mYMin) / (mYMax - mYMin) * mContent.height();
    }

    /** Axis label values: about count steps of a rounded interval, like the library computes them. */
    private static float[] axisValues(float min, float max, int count) {
        double range = max - min;
        if (count <= 0 || range <= 0) return new float[0];
        double interval = roundToSignificant(range / count);
        double magnitude = roundToSignificant(Math.pow(10, (int) Math.log10(interval)));
        if ((int) (interval / magnitude) > 5) interval = Math.floor(10 * magnitude);
        List<Float> values = new ArrayList<Float>();
        for (double v = Math.ceil(min / interval) * interval; v <= max + interval * 1e-6; v += interval) values.add((float) v);
        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) result[i] = values.get(i);
        return result;
    }

    private static double roundToSignificant(double number) {
        if (number <= 0 || Double.isInfinite(number) || Double.isNaN(number)) return 1;
        double magnitude = Math.pow(10, 1 - (int) Math.ceil(Math.log10(number)));
        return Math.round(number * magnitude) / magnitude;
    }
}
