// Stand-in for MPAndroidChart (v3.0.x API), written for this project.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    protected T mData;
    protected Description mDescription = new Description();
    protected Legend mLegend = new Legend();
    protected ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected Highlight[] mIndicesToHighlight;
    protected Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected DecimalFormat mDefaultFormat = new DecimalFormat("###,###,##0.#");
    private OnChartValueSelectedListener mSelectionListener;
    private String mNoDataText = "No chart data available.";
    private int mNoDataTextColor = Color.rgb(247, 189, 51);
    private boolean mTouchEnabled = true;
    private float mExtraLeft, mExtraTop, mExtraRight, mExtraBottom;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        invalidate();
    }

    public void clear() {
        mData = null;
        mIndicesToHighlight = null;
        invalidate();
    }

    public void setNoDataText(String text) { mNoDataText = text; }
    public void setNoDataTextColor(int color) { mNoDataTextColor = color; }
    public Description getDescription() { return mDescription; }
    public void setDescription(Description desc) { mDescription = desc; }
    public Legend getLegend() { return mLegend; }
    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { mSelectionListener = l; }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeft = left;
        mExtraTop = top;
        mExtraRight = right;
        mExtraBottom = bottom;
    }

    public void setExtraBottomOffset(float offset) { mExtraBottom = offset; }

    public void highlightValue(Highlight high) {
        highlightValues(high == null ? null : new Highlight[] {high});
    }

    public T getData() { return mData; }

    /** Highlights an entry as a tap would, and tells the listener when callListener is set. */
    public void highlightValue(Highlight high, boolean callListener) {
        Entry e = high == null || mData == null ? null : mData.getEntryForHighlight(high);
        highlightValue(e == null ? null : high);
        if (callListener && mSelectionListener != null) {
            if (e == null) mSelectionListener.onNothingSelected();
            else mSelectionListener.onValueSelected(e, high);
        }
    }

    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    /** Returns the Highlight under a touch point, or null when nothing is there. */
    public abstract Highlight getHighlightByTouchPoint(float x, float y);

    protected abstract void drawChart(Canvas c, RectF content);

    protected abstract void collectLegend(List<String> labels, List<Integer> colors);

    protected boolean isHighlighted(int dataSetIndex, float x) {
        if (mIndicesToHighlight == null) return false;
        for (Highlight h : mIndicesToHighlight) {
            if (h != null && h.getDataSetIndex() == dataSetIndex && h.getX() == x) return true;
        }
        return false;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected String formatValue(DataSet<?> set, float value, Entry e, int dataSetIndex) {
        IValueFormatter f = set.getValueFormatter();
        return f != null ? f.getFormattedValue(value, e, dataSetIndex, mViewPortHandler) : mDefaultFormat.format(value);
    }

    /** Baseline that vertically centres a line of mTextPaint text on y. */
    protected float centredBaseline(float y) {
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        return y - (fm.ascent + fm.descent) / 2f;
    }

    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (getBackground() == null) canvas.drawColor(Color.WHITE);
        draw(canvas);
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) return false;
        // Any ACTION_UP counts as a tap here, even after a drag, and tapping the selected entry
        // again keeps it selected, whereas the library's touch listener needs a real tap and
        // clears a repeated highlight.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
            Entry e = h == null ? null : mData.getEntryForHighlight(h);
            if (e == null) {
                highlightValues(null);
                if (mSelectionListener != null) mSelectionListener.onNothingSelected();
            } else {
                highlightValues(new Highlight[] {h});
                if (mSelectionListener != null) mSelectionListener.onValueSelected(e, h);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRenderPaint.setStyle(Paint.Style.FILL);
        if (mData == null || mData.getEntryCount() == 0) {
            mTextPaint.setColor(mNoDataTextColor);
            mTextPaint.setTextSize(dp(12f));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, centredBaseline(getHeight() / 2f), mTextPaint);
            return;
        }
        RectF content = new RectF(dp(mExtraLeft), dp(mExtraTop), getWidth() - dp(mExtraRight), getHeight() - dp(mExtraBottom));
        if (mLegend.isEnabled()) drawLegend(canvas, content);
        drawChart(canvas, content);
        String text = mDescription.getText();
        if (mDescription.isEnabled() && text != null && text.length() > 0) {
            mTextPaint.setTextSize(dp(mDescription.getTextSize()));
            mTextPaint.setColor(mDescription.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(text, getWidth() - dp(mExtraRight + mDescription.getXOffset()),
                    getHeight() - dp(mExtraBottom + mDescription.getYOffset()), mTextPaint);
        }
    }

    /** Draws the legend in the given area and takes its room from it unless it is drawn inside. */
    private void drawLegend(Canvas c, RectF area) {
        List<String> labels = new ArrayList<String>();
        List<Integer> colors = new ArrayList<Integer>();
        collectLegend(labels, colors);
        int n = labels.size();
        if (n == 0) return;
        Legend l = mLegend;
        mTextPaint.setTextSize(dp(l.getTextSize()));
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float form = dp(l.getFormSize()), gap = dp(l.getFormToTextSpace());
        float xSpace = dp(l.getXEntrySpace()), ySpace = dp(l.getYEntrySpace());
        float xOff = dp(l.getXOffset()), yOff = dp(l.getYOffset());
        float line = Math.max(form, fm.descent - fm.ascent);
        boolean vertical = l.getOrientation() == Legend.LegendOrientation.VERTICAL;
        float[] ex = new float[n];
        float[] ey = new float[n];
        float x = 0f, y = 0f, width = 0f;
        for (int i = 0; i < n; i++) {
            String label = labels.get(i) == null ? "" : labels.get(i);
            float w = form + gap + mTextPaint.measureText(label);
            if (i > 0) {
                if (vertical || (l.isWordWrapEnabled() && x + xSpace + w > area.width() - 2 * xOff)) {
                    x = 0f;
                    y += line + ySpace;
                } else {
                    x += xSpace;
                }
            }
            ex[i] = x;
            ey[i] = y;
            x += w;
            width = Math.max(width, x);
        }
        float height = y + line;
        Legend.LegendHorizontalAlignment ha = l.getHorizontalAlignment();
        Legend.LegendVerticalAlignment va = l.getVerticalAlignment();
        float left = ha == Legend.LegendHorizontalAlignment.LEFT ? area.left + xOff
                : ha == Legend.LegendHorizontalAlignment.RIGHT ? area.right - xOff - width : area.centerX() - width / 2f;
        float top = va == Legend.LegendVerticalAlignment.TOP ? area.top + yOff
                : va == Legend.LegendVerticalAlignment.BOTTOM ? area.bottom - yOff - height : area.centerY() - height / 2f + yOff;
        top = Math.max(0f, Math.min(top, getHeight() - height));
        for (int i = 0; i < n; i++) {
            float rowTop = top + ey[i];
            mRenderPaint.setColor(colors.get(i));
            c.drawRect(left + ex[i], rowTop + (line - form) / 2f, left + ex[i] + form, rowTop + (line + form) / 2f, mRenderPaint);
            mTextPaint.setColor(l.getTextColor());
            c.drawText(labels.get(i) == null ? "" : labels.get(i), left + ex[i] + form + gap, centredBaseline(rowTop + line / 2f), mTextPaint);
        }
        if (l.isDrawInsideEnabled()) return;
        if (vertical && ha == Legend.LegendHorizontalAlignment.LEFT) area.left += width + xOff;
        else if (vertical && ha == Legend.LegendHorizontalAlignment.RIGHT) area.right -= width + xOff;
        else if (va == Legend.LegendVerticalAlignment.TOP) area.top += height + yOff;
        else if (va == Legend.LegendVerticalAlignment.BOTTOM) area.bottom -= height + yOff;
    }
}
