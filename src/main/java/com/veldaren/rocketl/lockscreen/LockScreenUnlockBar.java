/*
 * Draws a translucent rounded track, a centered label taken from the content description, and a
 * white handle shifted by the current drag offset. onTouchEvent records where the finger went
 * down, updates the offset on each move and redraws. On release or cancel the offset resets to
 * zero, so the handle returns to the center. The unlock decision is made only on release, by
 * comparing the total horizontal distance with a third of the view width.
 */
package com.veldaren.rocketl.lockscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Swipe-to-unlock bar: a handle in the middle of a track. Dragging the handle past a third of the
 * width to the right or to the left unlocks through that side's listener; a shorter drag springs
 * back.
 */
public class LockScreenUnlockBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnUnlockListener onUnlockListenerRight;
    private OnUnlockListener onUnlockListenerLeft;
    private float downX;
    private float offset;

    public LockScreenUnlockBar(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        // The height is 64 dp in pixels; at density 2.0, for example, the bar requests 128 px.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (64 * density)));
        trackPaint.setColor(0x66FFFFFF);
        handlePaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
        // onDraw draws the content description as the label, so changing it changes the visible
        // text.
        setContentDescription("Swipe to unlock");
    }

    public void setOnUnlockListenerRight(OnUnlockListener listener) {
        onUnlockListenerRight = listener;
    }

    public void setOnUnlockListenerLeft(OnUnlockListener listener) {
        onUnlockListenerLeft = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                // Returning true on ACTION_DOWN claims the gesture, so the view keeps receiving
                // the moves and the release.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Measured from the down point, so the handle follows the finger's movement rather
                // than jumping to the finger's position.
                offset = event.getX() - downX;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // The distance comes from the final up position, not from the last drawn offset.
                float distance = event.getX() - downX;
                offset = 0;
                invalidate();
                // For example, width 900 gives a threshold of 300: a release 350 px to the right
                // fires the right listener, 350 px to the left fires the left one, and 200 either
                // way only springs back. A long right drag with no right listener reaches the else
                // branch, where -distance is negative, so nothing fires.
                if (distance > getWidth() / 3f && onUnlockListenerRight != null) {
                    onUnlockListenerRight.onUnlock();
                } else if (-distance > getWidth() / 3f && onUnlockListenerLeft != null) {
                    onUnlockListenerLeft.onUnlock();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never unlocks; it only recenters the handle.
                offset = 0;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = getHeight();
        float radius = h / 2f;
        canvas.drawRoundRect(0, 0, getWidth(), h, radius, radius, trackPaint);
        // The baseline is shifted by half of ascent plus descent, which puts the text's vertical
        // center on the bar's middle.
        canvas.drawText(getContentDescription().toString(), getWidth() / 2f, h / 2f - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
        // The handle's radius is 80% of half the height, leaving a margin inside the track; its
        // center x is the middle of the bar plus the offset.
        canvas.drawCircle(getWidth() / 2f + offset, radius, radius * 0.8f, handlePaint);
    }

    public interface OnUnlockListener {
        void onUnlock();
    }
}
