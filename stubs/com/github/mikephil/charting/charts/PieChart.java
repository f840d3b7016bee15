// Stand-in for MPAndroidChart (v3.0.x API), written for this project.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class PieChart extends Chart<PieData> {
    private static final float ROTATION_ANGLE = 270f;
    private static final float SELECTION_SHIFT = 12f;

    private boolean mUsePercentValues = false;
    private boolean mDrawEntryLabels = true;
    private boolean mRotationEnabled = true;
    private CharSequence mCenterText = "";
    private float mCenterTextSize = 12f;
    private int mCenterTextColor = Color.BLACK;
    private float mEntryLabelTextSize = 13f;
    private int mEntryLabelColor = Color.WHITE;
    private int mHoleColor = Color.WHITE;
    private float mHoleRadiusPercent = 50f;
    private float mTransparentCircleRadiusPercent = 55f;
    private float mCenterX, mCenterY, mRadius;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) { mUsePercentValues = enabled; }
    public void setCenterText(CharSequence text) { mCenterText = text == null ? "" : text; }
    public CharSequence getCenterText() { return mCenterText; }
    public float getCenterTextSize() { return mCenterTextSize; }
    public void setCenterTextSize(float sizeDp) { mCenterTextSize = sizeDp; }
    public void setCenterTextColor(int color) { mCenterTextColor = color; }
    public void setEntryLabelTextSize(float sizeDp) { mEntryLabelTextSize = sizeDp; }
    public void setEntryLabelColor(int color) { mEntryLabelColor = color; }
    public void setDrawSliceText(boolean enabled) { mDrawEntryLabels = enabled; }
    /**
     * Stored only: this chart never turns under a finger, while the library's pie chart spins on
     * drag when rotation is enabled.
     */
    public void setRotationEnabled(boolean enabled) { mRotationEnabled = enabled; }
    public void setHoleColor(int color) { mHoleColor = color; }
    public void setTransparentCircleRadius(float percent) { mTransparentCircleRadiusPercent = percent; }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        PieDataSet set = mData.getDataSet();
        for (int i = 0; i < set.getEntryCount(); i++) {
            labels.add(set.getEntryForIndex(i).getLabel());
            colors.add(set.getColor(i));
        }
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || mData.getDataSet() == null || mRadius <= 0) return null;
        float dx = x - mCenterX, dy = y - mCenterY;
        if (Math.sqrt(dx * dx + dy * dy) > mRadius) return null;
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx)) - ROTATION_ANGLE;
        angle = ((angle % 360f) + 360f) % 360f;
        PieDataSet set = mData.getDataSet();
        float total = mData.getYValueSum(), sum = 0f;
        for (int i = 0; total > 0 && i < set.getEntryCount(); i++) {
            sum += set.getEntryForIndex(i).getY() / total * 360f;
            if (angle < sum) return new Highlight(i, set.getEntryForIndex(i).getY(), 0);
        }
        return null;
    }

    @Override
    protected void drawChart(Canvas c, RectF area) {
        PieDataSet set = mData.getDataSet();
        float total = mData.getYValueSum();
        float shift = dp(SELECTION_SHIFT);
        mCenterX = area.centerX();
        mCenterY = area.centerY();
        mRadius = Math.min(area.width(), area.height()) / 2f - shift;
        if (set == null || mRadius <= 0 || total <= 0) return;
        float hole = mRadius * mHoleRadiusPercent / 100f;

        float angle = ROTATION_ANGLE;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getEntryForIndex(i).getY() / total * 360f;
            if (sweep > 0) {
                float dx = 0f, dy = 0f;
                if (isHighlighted(0, i)) {
                    double mid = Math.toRadians(angle + sweep / 2f);
                    dx = (float) Math.cos(mid) * shift;
                    dy = (float) Math.sin(mid) * shift;
                }
                Path path = new Path();
                float cx = mCenterX + dx, cy = mCenterY + dy;
                if (sweep >= 360f) {
                    path.setFillType(Path.FillType.EVEN_ODD);
                    path.addCircle(cx, cy, mRadius, Path.Direction.CW);
                    if (hole > 0) path.addCircle(cx, cy, hole, Path.Direction.CW);
                } else {
                    path.arcTo(new RectF(cx - mRadius, cy - mRadius, cx + mRadius, cy + mRadius), angle, sweep);
                    if (hole > 0) path.arcTo(new RectF(cx - hole, cy - hole, cx + hole, cy + hole), angle + sweep, -sweep);
                    else path.lineTo(cx, cy);
                    path.close();
                }
                mRenderPaint.setColor(set.getColor(i));
                c.drawPath(path, mRenderPaint);
            }
            angle += sweep;
        }

        if (hole > 0) {
            mRenderPaint.setColor(mHoleColor);
            c.drawCircle(mCenterX, mCenterY, hole, mRenderPaint);
            float circle = mRadius * mTransparentCircleRadiusPercent / 100f;
            if (circle > hole) {
                Path ring = new Path();
                ring.setFillType(Path.FillType.EVEN_ODD);
                ring.addCircle(mCenterX, mCenterY, circle, Path.Direction.CW);
                ring.addCircle(mCenterX, mCenterY, hole, Path.Direction.CW);
                mRenderPaint.setColor(Color.argb(100, 255, 255, 255));
                c.drawPath(ring, mRenderPaint);
            }
        }

        float labelRadius = mRadius - (hole > 0 ? (mRadius - hole) / 2f : mRadius / 10f * 3.6f);
        angle = ROTATION_ANGLE;
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = e.getY() / total * 360f;
            double mid = Math.toRadians(angle + sweep / 2f);
            angle += sweep;
            float x = mCenterX + (float) Math.cos(mid) * labelRadius;
            float y = mCenterY + (float) Math.sin(mid) * labelRadius;
            String value = "";
            if (set.isDrawValuesEnabled()) {
                value = formatValue(set, mUsePercentValues ? e.getY() / total * 100f : e.getY(), e, 0);
                if (mUsePercentValues && set.getValueFormatter() == null) value += " %";
            }
            String label = mDrawEntryLabels && e.getLabel() != null ? e.getLabel() : "";
            boolean both = value != null && value.length() > 0 && label.length() > 0;
            if (value != null && value.length() > 0) {
                mTextPaint.setTextSize(dp(set.getValueTextSize()));
                mTextPaint.setColor(set.getValueTextColor());
                c.drawText(value, x, centredBaseline(both ? y - mTextPaint.getTextSize() / 2f : y), mTextPaint);
            }
            if (label.length() > 0) {
                mTextPaint.setTextSize(dp(mEntryLabelTextSize));
                mTextPaint.setColor(mEntryLabelColor);
                c.drawText(label, x, centredBaseline(both ? y + mTextPaint.getTextSize() / 2f : y), mTextPaint);
            }
        }

        // Only explicit newlines break lines here and toString drops any styling, whereas the
        // library lays the centre text out in a StaticLayout that wraps within the hole and keeps
        // spans.
        String[] lines = mCenterText.toString().split("\n");
        mTextPaint.setTextSize(dp(mCenterTextSize));
        mTextPaint.setColor(mCenterTextColor);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        float y = mCenterY - lineHeight * (lines.length - 1) / 2f;
        for (String line : lines) {
            c.drawText(line, mCenterX, centredBaseline(y), mTextPaint);
            y += lineHeight;
        }
    }
}
