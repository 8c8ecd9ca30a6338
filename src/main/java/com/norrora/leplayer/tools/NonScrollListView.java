/*
 * A ListView that sizes itself to fit every row instead of scrolling, with dividers removed in all
 * constructors, so it can sit inside another scrolling container.
 */
package com.norrora.leplayer.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NonScrollListView extends ListView {

    public NonScrollListView(Context context) {
        super(context);
        setDivider(null);
    }

    public NonScrollListView(Context context, AttributeSet attr) {
        super(context, attr);
        setDivider(null);
    }

    public NonScrollListView(final Context context, final AttributeSet attrs,
                          final int defStyle) {
        super(context, attrs, defStyle);
        setDivider(null);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec,
                          final int heightMeasureSpec) {
        // MeasureSpec keeps its mode in the top two bits, so MAX_VALUE >> 2 is the largest size
        // that fits, letting the list measure all its rows.
        final int heightSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, heightSpec);

        // Fixing the layout height to the full measured height stops the list from scrolling on
        // its own; this requires the view to already have layout params from a parent.
        getLayoutParams().height = getMeasuredHeight();
    }
}
