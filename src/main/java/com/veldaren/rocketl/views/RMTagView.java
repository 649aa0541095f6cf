package com.veldaren.rocketl.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cunoraz.tagview.Tag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lays tags out in rows that wrap at the view's width, up to a maximum number of rows. Each tag is
 * reported once when it is first placed on screen, and taps report the tag and its index.
 */
public class RMTagView extends ViewGroup {

    public interface OnTagDrawnListener {
        void onTagDrawn(Tag tag, int position);
    }

    public interface OnTagClickListener {
        void onTagClick(Tag tag, int position);
    }

    private final List<Tag> tags = new ArrayList<>();
    private final Set<Integer> drawn = new HashSet<>();
    private OnTagDrawnListener tagDrawnListener;
    private OnTagClickListener tagClickListener;
    private int maxRowCount = Integer.MAX_VALUE;
    private final int spacing;

    public RMTagView(Context context) {
        this(context, null);
    }

    public RMTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
    }

    public void setTagDrawnListener(OnTagDrawnListener listener) {
        tagDrawnListener = listener;
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        tagClickListener = listener;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
        requestLayout();
    }

    public void removeAll() {
        tags.clear();
        drawn.clear();
        removeAllViews();
    }

    public void addTags(List<Tag> newTags) {
        for (Tag tag : newTags) {
            final int position = tags.size();
            tags.add(tag);
            TextView tv = new TextView(getContext());
            tv.setText(tag.text);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.tagTextSize);
            tv.setTextColor(tag.tagTextColor);
            tv.setPadding(spacing * 2, spacing, spacing * 2, spacing);
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, shape(tag.layoutColorPress, tag.radius));
            background.addState(new int[]{}, shape(tag.layoutColor, tag.radius));
            tv.setBackground(background);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tagClickListener != null) {
                        tagClickListener.onTagClick(tag, position);
                    }
                }
            });
            addView(tv);
        }
    }

    private GradientDrawable shape(int color, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, getResources().getDisplayMetrics()));
        return d;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int maxWidth = unbounded ? Integer.MAX_VALUE : width - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int rows = getChildCount() > 0 ? 1 : 0;
        int rowHeight = 0;
        int height = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                if (rows == maxRowCount) {
                    break;
                }
                height += rowHeight + spacing;
                rows++;
                x = 0;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + spacing;
            widest = Math.max(widest, x);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(unbounded ? widest : width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int rows = 1;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                if (rows == maxRowCount) {
                    for (int j = i; j < getChildCount(); j++) {
                        getChildAt(j).layout(0, 0, 0, 0);
                    }
                    return;
                }
                y += rowHeight + spacing;
                rows++;
                x = 0;
                rowHeight = 0;
            }
            child.layout(getPaddingLeft() + x, y, getPaddingLeft() + x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (tagDrawnListener != null && drawn.add(i)) {
                tagDrawnListener.onTagDrawn(tags.get(i), i);
            }
        }
    }
}
