// Stand-in for the PatternLockView library's view (not served by a registry): a 3x3 grid of dots joined by dragging a finger.
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {

    private static final int DOT_COUNT = 3;

    private final List<Dot> pattern = new ArrayList<>();
    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(8f);
    }

    /**
     * Fixed at three in this stub; the library lets the dot count be set by an attribute and by
     * setDotCount.
     */
    public int getDotCount() {
        return DOT_COUNT;
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void clearPattern() {
        pattern.clear();
        invalidate();
        for (PatternLockViewListener listener : listeners) {
            listener.onCleared();
        }
    }

    /** The dot whose cell holds the point and lies within a third of a cell of its centre, else null. */
    private Dot dotAt(float x, float y) {
        float cellW = getWidth() / (float) DOT_COUNT;
        float cellH = getHeight() / (float) DOT_COUNT;
        if (cellW <= 0 || cellH <= 0 || x < 0 || y < 0) {
            return null;
        }
        int column = (int) (x / cellW);
        int row = (int) (y / cellH);
        if (column >= DOT_COUNT || row >= DOT_COUNT) {
            return null;
        }
        float dx = x - (column + 0.5f) * cellW;
        float dy = y - (row + 0.5f) * cellH;
        float radius = Math.min(cellW, cellH) / 3f;
        return dx * dx + dy * dy <= radius * radius ? new Dot(row, column) : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                for (PatternLockViewListener listener : listeners) {
                    listener.onStarted();
                }
                addDot(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addDot(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addDot(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                addDot(event.getX(), event.getY());
                if (!pattern.isEmpty()) {
                    List<Dot> complete = new ArrayList<>(pattern);
                    for (PatternLockViewListener listener : listeners) {
                        listener.onComplete(complete);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void addDot(float x, float y) {
        Dot dot = dotAt(x, y);
        // Each dot that is hit is added on its own here. The library also adds a skipped dot lying
        // between two joined ones, such as the middle dot of a row drawn from end to end.
        if (dot != null && !pattern.contains(dot)) {
            pattern.add(dot);
            invalidate();
            List<Dot> progress = new ArrayList<>(pattern);
            for (PatternLockViewListener listener : listeners) {
                listener.onProgress(progress);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellW = getWidth() / (float) DOT_COUNT;
        float cellH = getHeight() / (float) DOT_COUNT;
        paint.setColor(Color.WHITE);
        for (int i = 1; i < pattern.size(); i++) {
            Dot a = pattern.get(i - 1);
            Dot b = pattern.get(i);
            canvas.drawLine((a.column + 0.5f) * cellW, (a.row + 0.5f) * cellH,
                    (b.column + 0.5f) * cellW, (b.row + 0.5f) * cellH, paint);
        }
        for (int row = 0; row < DOT_COUNT; row++) {
            for (int column = 0; column < DOT_COUNT; column++) {
                paint.setColor(pattern.contains(new Dot(row, column)) ? Color.CYAN : Color.LTGRAY);
                canvas.drawCircle((column + 0.5f) * cellW, (row + 0.5f) * cellH,
                        Math.min(cellW, cellH) / 8f, paint);
            }
        }
    }

    public static class Dot {
        private final int row;
        private final int column;

        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Dot && ((Dot) o).row == row && ((Dot) o).column == column;
        }

        @Override
        public int hashCode() {
            return row * 31 + column;
        }
    }
}
