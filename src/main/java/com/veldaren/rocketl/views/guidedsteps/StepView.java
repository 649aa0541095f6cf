package com.veldaren.rocketl.views.guidedsteps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of step dots: the steps done and the current one are filled, the rest are outlined.
 */
public class StepView extends View {

    private static final int DOT_DP = 10;
    private static final int GAP_DP = 12;

    private final List<String> steps = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int current = 0;
    private boolean done;

    public StepView(Context context) {
        this(context, null);
    }

    public StepView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSteps(List<String> steps) {
        this.steps.clear();
        this.steps.addAll(steps);
        current = 0;
        done = false;
        requestLayout();
        invalidate();
    }

    public int getStepCount() {
        return steps.size();
    }

    /**
     * Moves to the given step, kept within the steps there are.
     */
    public void go(int step, boolean animate) {
        current = Math.max(0, Math.min(step, steps.size() - 1));
        invalidate();
    }

    public void done(boolean animate) {
        done = true;
        current = Math.max(0, steps.size() - 1);
        invalidate();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = steps.size() * dp(DOT_DP) + Math.max(0, steps.size() - 1) * dp(GAP_DP);
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(dp(DOT_DP) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = dp(DOT_DP) / 2f;
        float total = steps.size() * dp(DOT_DP) + Math.max(0, steps.size() - 1) * dp(GAP_DP);
        float x = (getWidth() - total) / 2f + radius;
        float y = getHeight() / 2f;
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(dp(2));
        for (int i = 0; i < steps.size(); i++) {
            paint.setStyle(done || i <= current ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x, y, radius - dp(1), paint);
            x += dp(DOT_DP) + dp(GAP_DP);
        }
    }
}
