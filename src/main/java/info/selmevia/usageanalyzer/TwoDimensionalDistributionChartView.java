/*
 * Draws a week-by-hour usage heat map as a grid of 200 cells read as rows of 25: cell 0 of each
 * row holds a day letter and cells 1 to 24 hold the hours. After construction a caller must run
 * setLabels or setLabelsAndUsage. These fill cells and then inflate the grid, its adapter and the
 * label row beneath it. applyUsage writes minutes into cells from a map keyed "day-hour", and the
 * adapter shades each hour cell blue with an opacity that grows with the minutes, reaching full at
 * 60 minutes. Cells past the seven day rows stay white.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Hashtable;

public class TwoDimensionalDistributionChartView extends LinearLayout
{
    private Context context;
    private View chartContainer;
    private View labelRow;
    private GridView gridView;
    private ChartGridAdapter gridAdapter;
    private Hashtable<String, Long> usageGraph;
    /**
     * Shared with ChartGridAdapter, which uses this same list as its data.
     */
    private ArrayList<UsageTotal> cells = new ArrayList<UsageTotal>();
    private String xLabel;
    private String yLabel;

    /**
     * Inserts a two-hex-digit alpha after each '#'. For example, "#2962FF" with 0.5 gives
     * round(127.5) = 128, hex "80", so the result is "#802962FF". With 0.02 the value 5 is padded
     * to "05".
     */
    public static String withAlpha(String originalColor, double alpha)
    {
        String color = originalColor;

        long alphaFixed = Math.round(alpha * 255);
        String alphaHex = Long.toHexString(alphaFixed);

        if (alphaHex.length() == 1)
        {
            alphaHex = "0" + alphaHex;
        }

        color = color.replace("#", "#" + alphaHex);
        return color;
    }

    private void prepareLabels()
    {

    }

    /**
     * Maps minutes linearly onto 0 to 255 at 4.25 per minute. For example, 30 minutes gives 127
     * after truncation, 60 gives 255, and anything above 60 is capped at 255.
     */
    private int alphaFor(long usageMinutes)
    {
        int result = 0;

        if(usageMinutes > 60) // 1 hour -- max value
        {
            result = 255;
        }
        else
        {
            result = (int)(usageMinutes * (255 / 60.0f));
        }

        return result;
    }

    /**
     * Result lies in [min, max + 1); for example, min 2 and max 5 give values from 2 up to, but
     * not including, 6.
     */
    public static double randomBetween(double min, double max)
    {
        return (Math.random() * ((max - min) + 1)) +min;
    }

    /**
     * Relies on the constructor's context. The chart is added before the label row, so the labels
     * sit after the grid in this layout.
     */
    private void inflateViews()
    {
        LayoutInflater inflater = LayoutInflater.from(context);

        chartContainer = inflater.inflate(R.layout.two_dimensional_distribution_chart_view, null);
        gridView = (GridView)chartContainer.findViewById(R.id.grid);

        gridAdapter = new ChartGridAdapter(context, R.layout.d2chart_list_row);
        gridView.setAdapter(gridAdapter);

        labelRow = inflater.inflate(R.layout.two_dimensional_distribution_chart_label, null);

        addView(chartContainer);
        addView(labelRow);

        prepareLabels();
    }

    /**
     * Looks up keys "0-0" through "6-23" and skips missing ones. cells must already hold at least
     * 175 entries, or the index lookup fails. A null map changes nothing.
     */
    public void applyUsage(Hashtable<String, Long> usageGraph)
    {
        if(usageGraph != null)
        {
            for (int a = 0; a != 7; a++)
            {
                for (int b = 0; b != 24; b++)
                {
                    String key = a + "-" + b;

                    if (usageGraph.containsKey(key))
                    {
                        long usage = usageGraph.get(key);

                        // Each day occupies a 25-cell row whose first cell is its label, so hour
                        // h sits in column h + 1. For example, key "2-5" maps to cell 56.
                        int pos = (Integer.parseInt(key.split("-")[0])) * 25 + Integer.parseInt(key.split("-")[1]) + 1;
                        // Values are milliseconds truncated to whole minutes; for example, 90000
                        // ms is 1.5 minutes and is stored as 1.
                        cells.get(pos).usageMinutes = (long) ((usage / 1000.0f) / 60.0f);
                    }
                }
            }

            // Null when called from setLabelsAndUsage, which applies usage before inflateViews;
            // the new adapter then reads the filled cells.
            if (gridAdapter != null)
                gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Seeds each cell's minutes with its own index, 0 to 199, so hour cells shade from clear to
     * full by 60 and stay full after that.
     */
    public void setLabels(String xLabel, String yLabel)
    {
        this.xLabel = xLabel;
        this.yLabel = yLabel;

        for(int a=0;a!=200;++a)
        {
            UsageTotal usageTotal = new UsageTotal();
            usageTotal.usageMinutes = a;
            cells.add(usageTotal);
        }

        inflateViews();
    }

    /**
     * Fills 200 zeroed cells before applying usage, since applyUsage writes into existing cells by
     * index; inflation comes last so the grid shows the applied values.
     */
    public void setLabelsAndUsage(String xLabel, String yLabel, Hashtable<String, Long> usageGraph)
    {
        this.xLabel = xLabel;
        this.yLabel = yLabel;

        for(int a=0;a!=200;++a)
        {
            UsageTotal usageTotal = new UsageTotal();
            usageTotal.usageMinutes = 0;
            cells.add(usageTotal);
        }

        this.usageGraph = usageGraph;

        applyUsage(usageGraph);
        inflateViews();
    }

    public TwoDimensionalDistributionChartView(Context context)
    {
        super(context);
        this.context = context;
    }

    public TwoDimensionalDistributionChartView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    static class ChartCellHolder
    {
        private final GridViewItem textCell;

        public ChartCellHolder(View view)
        {
            textCell = (GridViewItem) view.findViewById(R.id.gridViewItem);
        }
    }

    /**
     * Reads cells directly rather than a copy, so changes followed by notifyDataSetChanged show on
     * the next layout.
     */
    class ChartGridAdapter extends ArrayAdapter<UsageTotal>
    {
        Context context;
        int rowLayoutId;

        public ChartGridAdapter(Context context, int rowLayoutResourceId)
        {
            super(context, rowLayoutResourceId, cells);
            this.context = context;
            this.rowLayoutId = rowLayoutResourceId;
        }

        @Override
        public int getCount()
        {
            int count = 0;

            if(cells == null)
            {
                count = 0;
            }
            else
            {
                count = cells.size();
            }

            return count;
        }

        /**
         * The column is position % 25 and the row is position / 25.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            View itemView = convertView;
            ChartCellHolder viewHolder = null;

            if (itemView == null)
            {
                itemView = View.inflate(getContext(), rowLayoutId, null);
                viewHolder = new ChartCellHolder(itemView);
                itemView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ChartCellHolder) itemView.getTag();
            }

            UsageTotal usageTotal = cells.get(position);
            // A recycled cell may still hold a day letter; only label cells set one below.
            viewHolder.textCell.setText("");

            // Label column. For example, position 50 gives day 2 and "W". Position 175 gives day
            // 7, which matches no letter, so it is left blank on white.
            if(position % 25 == 0)
            {
                int pos = position / 25;

                if(pos == 0) // mon
                {
                    viewHolder.textCell.setText("M");
                }
                else if (pos == 1) // tue
                {
                    viewHolder.textCell.setText("T");
                }
                else if (pos == 2) // wed
                {
                    viewHolder.textCell.setText("W");
                }
                else if (pos == 3) // thu
                {
                    viewHolder.textCell.setText("T");
                }
                else if (pos == 4) // fri
                {
                    viewHolder.textCell.setText("F");
                }
                else if (pos == 5) // sat
                {
                    viewHolder.textCell.setText("S");
                }
                else if (pos == 6) // sun
                {
                    viewHolder.textCell.setText("S");
                }

                viewHolder.textCell.setBackgroundColor(Color.WHITE);
            }
            else if(position > 175)
            {
                viewHolder.textCell.setBackgroundColor(Color.WHITE);
            }
            else
            {
                // Hour cells get the fixed blue and then an opacity from alphaFor on that
                // background drawable, so unused hours appear almost transparent.
                int alpha = alphaFor(usageTotal.usageMinutes);
                int blue = Color.parseColor("#2962FF");

                viewHolder.textCell.setBackgroundColor(blue);
                viewHolder.textCell.getBackground().setAlpha(alpha);
            }

            return itemView;
        }
    }
}
