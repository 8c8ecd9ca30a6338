/*
 * Linear layout that always measures itself square. It passes the width measure spec for both
 * dimensions, so a layout given exactly 300 pixels of width also measures 300 pixels tall,
 * whatever height its parent offered.
 */
package com.norrora.leplayer.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout {

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /** CLASS_METHODS_OVERRIDE */

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // height follows the width to keep the layout square
        super.onMeasure (widthMeasureSpec, widthMeasureSpec);
    }

}
