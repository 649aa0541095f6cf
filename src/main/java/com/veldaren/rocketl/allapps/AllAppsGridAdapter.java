/*
 * Binds each position of the apps list's filtered list to one BubbleTextView icon. Every icon is
 * inflated from the all_apps_icon layout and gets the click listener passed in plus the launcher's
 * long-click listener. Its row height is forced to the portrait cell size. getItemCount and
 * onBindViewHolder both read getFilteredApps at call time, so a new filter or app set shows once
 * the RecyclerView rebinds. mWebSearchIntent is only held and handed out here; binding never reads
 * it.
 */
package com.veldaren.rocketl.allapps;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.BubbleTextView;
import com.veldaren.rocketl.Launcher;
import com.veldaren.rocketl.LauncherAppState;

/**
 * The all-apps grid: one icon per app of the list's current (possibly filtered) apps.
 */
public class AllAppsGridAdapter extends RecyclerView.Adapter<AllAppsGridAdapter.ViewHolder> {

    /**
     * Holds the inflated icon as mContent; onBindViewHolder casts it back to BubbleTextView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mContent;

        public ViewHolder(View v) {
            super(v);
            mContent = v;
        }
    }

    private final LayoutInflater mLayoutInflater;
    private final AlphabeticalAppsList mApps;
    private final View.OnClickListener mIconClickListener;

    /** Opens the web search for the current query; set by the search bar controller. */
    Intent mWebSearchIntent;

    public AllAppsGridAdapter(Context context, AlphabeticalAppsList apps, View.OnClickListener iconClickListener) {
        mLayoutInflater = LayoutInflater.from(context);
        mApps = apps;
        mIconClickListener = iconClickListener;
    }

    public Intent getWebSearchIntent() {
        return mWebSearchIntent;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of all_apps_icon must be a BubbleTextView or this cast throws; attachToRoot is
        // false because the RecyclerView attaches the view itself.
        BubbleTextView icon = (BubbleTextView) mLayoutInflater.inflate(R.layout.all_apps_icon, parent, false);
        icon.setOnClickListener(mIconClickListener);
        icon.setOnLongClickListener(Launcher.getLauncher(parent.getContext()).mIconLongClickListener);
        // Because the parent was passed to inflate, the icon's params come from the RecyclerView,
        // so this cast holds.
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) icon.getLayoutParams();
        // The same portrait cell height is used in every orientation.
        lp.height = LauncherAppState.getInstance().getInvariantDeviceProfile().portraitProfile.cellSize.y;
        icon.setLayoutParams(lp);
        return new ViewHolder(icon);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Position indexes the same filtered list whose size getItemCount reports.
        AppInfo info = mApps.getFilteredApps().get(position);
        ((BubbleTextView) holder.mContent).applyFromApplicationInfo(info);
    }

    @Override
    public int getItemCount() {
        return mApps.getFilteredApps().size();
    }
}
