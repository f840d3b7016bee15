/*
 * A text view that sizes itself as a square: onMeasure passes the width spec in both slots, so the
 * height follows whatever width the parent, such as a grid cell, gives it. The three constructors
 * only forward to the superclass.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class GridViewItem extends AppCompatTextView {
    
    public GridViewItem(Context context) 
    {
        super(context);
    }

    // uses the width spec for the height as well, making the item square
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public GridViewItem(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public GridViewItem(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }
}
