/*
 * A TextView for one trending term that remembers its list position, its settings and a deep link.
 * Every click is routed through onClick, which forwards to any listener set from outside and then
 * sends a click beacon with the text and position. The view at the last expected position sends
 * one pageview beacon the first time it draws. In commercial style, the right-hand compound
 * drawable is always replaced by the commercial icon.
 */
package com.yahoo.search.android.trending.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.yahoo.search.android.trending.network.BeaconTask;
import com.yahoo.search.android.trending.network.CommandExecutor;
import com.yahoo.search.android.trending.settings.TrendingViewSettings;
import com.yahoo.search.android.trending.util.TrendingUtils;

public class TrendingItemView extends TextView implements View.OnClickListener {

    /**
     * Set once per instance so the pageview beacon fires at most once per view.
     */
    private static final String simpleClassName = TrendingItemView.class.getSimpleName();
    private int position;
    private URLSpan urlSpan;
    private TrendingViewSettings settings;
    private View.OnClickListener clickListener = null;
    private boolean pageViewTracked = false;
    private boolean commercialStyle = false;

    public TrendingItemView(Context context, int position, TrendingViewSettings settings, String deepLink, boolean commercialStyle) {
        super(context);
        this.position = position;
        // settings and commercialStyle are assigned before clearDrawables runs, because the
        // setCompoundDrawables override reads both.
        this.settings = settings;
        this.urlSpan = new URLSpan(deepLink);
        this.commercialStyle = commercialStyle;
        // This goes through the override below, which registers this view with the superclass and
        // leaves clickListener null.
        setOnClickListener(this);
        if(this.commercialStyle){
            TrendingUtils.clearDrawables(this, this.getContext(), this.settings);
        }
    }

    /**
     * Sends beacon for last item impression in the view
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageViewTracked == false && settings != null) {
            // Only the item at index numTerms - 1 sends the pageview (index 9 with the default of
            // 10). If fewer terms arrive, no item has that index and no pageview is sent.
            if (position == (settings.getNumTerms() - 1)) {
                BeaconTask beaconTask = new BeaconTask(getContext(), "native_sb_pageview", settings);
                CommandExecutor.getInstance().execute(beaconTask);
                pageViewTracked = true;
            }
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // The superclass always gets this view, so onClick runs however many listeners are set.
        super.setOnClickListener(this);
        // A TrendingItemView argument is ignored, while null clears any outside listener; each
        // other listener replaces the previous one.
        if (!(l instanceof TrendingItemView)) {
            clickListener = l;
        }
    }

    @Override
    public void onClick(View v) {
        // The outside listener runs before the click beacon is queued.
        if (clickListener != null) {
            clickListener.onClick(v);
        }

        // Beacon Click for list item
        BeaconTask beaconTask = new BeaconTask(getContext(), "native_sb_click", settings);
        beaconTask.setClickTarget(getText().toString());
        beaconTask.setClickIndex(position);
        CommandExecutor.getInstance().execute(beaconTask);
    }

    @Override
    public URLSpan[] getUrls() {
        // Always the single deep-link span from the constructor, whatever the text holds.
        return new URLSpan[]{urlSpan};
    }

    @Override
    public void setCompoundDrawables(Drawable l, Drawable t, Drawable r, Drawable b) {
        // When settings is null or the item is not commercial, the caller's right drawable is
        // kept.
        super.setCompoundDrawables(l, t, settings != null && commercialStyle ?
                TrendingUtils.getCommercialIcon(getContext(), settings) : r, b);
    }

}
