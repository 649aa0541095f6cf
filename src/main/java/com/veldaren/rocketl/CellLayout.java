/*
 * Places children on a fixed grid whose column and row counts come from the invariant device
 * profile. Each child carries its cell in CellLayout.LayoutParams. addViewToCell checks the bounds
 * and whether the cell is free. onMeasure forces every child to exactly one cell's size. onLayout
 * offsets each child by its cell index times the cell size, inside the padding.
 */
package com.veldaren.rocketl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A home screen page: a grid of cells, each child placed at its cell.
 */
public class CellLayout extends ViewGroup {

    private final int mCountX;
    private final int mCountY;

    public CellLayout(Context context) {
        this(context, null);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        InvariantDeviceProfile idp = LauncherAppState.getInstance().getInvariantDeviceProfile();
        mCountX = idp.numColumns;
        mCountY = idp.numRows;
    }

    public int getCountX() {
        return mCountX;
    }

    public int getCountY() {
        return mCountY;
    }

    /**
     * Linear scan over the children; returns the first child whose params name this cell, or null
     * when the cell is free.
     */
    public View getChildAt(int cellX, int cellY) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.cellX == cellX && lp.cellY == cellY) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns false and adds nothing when the cell is outside the grid or already taken, so
     * callers can probe cells in turn. For example, on a 4x5 grid cellX 4 is rejected.
     */
    public boolean addViewToCell(View child, int cellX, int cellY) {
        if (cellX < 0 || cellX >= mCountX || cellY < 0 || cellY >= mCountY || getChildAt(cellX, cellY) != null) {
            return false;
        }
        addView(child, new LayoutParams(cellX, cellY));
        return true;
    }

    private int cellWidth() {
        // Integer division drops the remainder. A 1081 px width with 40 px padding on each side,
        // over 4 columns, gives 250 px cells and leaves one pixel unused.
        return (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / mCountX;
    }

    private int cellHeight() {
        return (getMeasuredHeight() - getPaddingTop() - getPaddingBottom()) / mCountY;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        // Padding larger than the view would make the cell size negative; clamping to zero keeps
        // the measure spec valid.
        int cw = MeasureSpec.makeMeasureSpec(Math.max(cellWidth(), 0), MeasureSpec.EXACTLY);
        int ch = MeasureSpec.makeMeasureSpec(Math.max(cellHeight(), 0), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cw, ch);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cw = cellWidth();
        int ch = cellHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + lp.cellX * cw;
            int top = getPaddingTop() + lp.cellY * ch;
            child.layout(left, top, left + cw, top + ch);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only cell params are accepted, because measure and layout cast every child's params to
        // this type.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // A child added without params lands in cell (0,0).
        return new LayoutParams(0, 0);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public final int cellX;
        public final int cellY;

        public LayoutParams(int cellX, int cellY) {
            // MATCH_PARENT is only a placeholder here; onMeasure and onLayout size each child to
            // one cell regardless.
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
        }
    }
}
