// Stand-in for the PinLockView library's IndicatorDots: one dot per PIN digit, filled as digits are entered.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class IndicatorDots extends LinearLayout {

    private int indicatorType;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * The type is stored but never read, so every type draws fixed dots; the library's fill types
     * add dots only as digits arrive.
     */
    public void setIndicatorType(int type) {
        indicatorType = type;
    }

    /** Shows pinLength dots with the first filled ones filled. */
    void update(int pinLength, int filled) {
        while (getChildCount() < pinLength) {
            View dot = new View(getContext());
            int size = (int) (16 * getResources().getDisplayMetrics().density);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(dot, params);
        }
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setStroke(2, Color.WHITE);
            shape.setColor(i < filled ? Color.WHITE : Color.TRANSPARENT);
            getChildAt(i).setBackground(shape);
        }
    }
}
