/*
 * Shows search-result apps as a RecyclerView list of icon, title and sponsored label, and launches
 * the tapped app. Each holder gets one click handler that reads the app at the holder's current
 * position, reports sponsored taps, stores the AppInfo as the view tag and hands the view to
 * startAppShortcutOrInfoActivity. That method builds the launch intent, reports browser opens and
 * starts it from the application context. The list is the one given to the constructor, held by
 * reference, not copied.
 */
package com.veldaren.rocketl.allapps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.myhomescreen.theme.R;
import com.veldaren.rocketl.AppInfo;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.util.LauncherUtils;
import com.veldaren.rocketl.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class LinearAppAdapter extends RecyclerView.Adapter<SearchAppsViewHolder> {

    /**
     * Read both when binding and on taps, so the caller's changes must be followed by RecyclerView
     * notify calls.
     */
    private List<AppInfo> searchApps;
    private LayoutInflater mLayoutInflater;
    private Context context;

    LinearAppAdapter(Context context, List<AppInfo> data) {
        this.context = context;
        searchApps = data;
        mLayoutInflater = LayoutInflater.from(context.getApplicationContext());
    }

    @Override
    public SearchAppsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View icon = mLayoutInflater.inflate(R.layout.search_apps_icon, parent, false);
        final SearchAppsViewHolder holder = new SearchAppsViewHolder(icon);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so a recycled holder launches the item it
                // currently shows.
                AppInfo appInfo = searchApps.get(holder.getAdapterPosition());
                // Sponsored status comes from the label visibility set in onBindViewHolder.
                if (holder.adTv.getVisibility() == View.VISIBLE) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("suggested_app", String.valueOf(appInfo.title));
                    Utils.trackEvent("app_sponsored_tapped", context.getApplicationContext(), "all_apps_search_app_list_open_source",
                            params, false);
                }
                v.setTag(appInfo);
                startAppShortcutOrInfoActivity(v);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(SearchAppsViewHolder holder, int position) {
        AppInfo info = searchApps.get(position);
        if (info.sponsored) {
            // Sponsored icons load from their URL through Glide bound to the application; other
            // apps use their cached bitmap.
            Glide.with(LauncherApp.application).load(info.iconUrl).into(holder.iv);
        } else {
            holder.iv.setImageBitmap(info.iconBitmap);

        }
        holder.tv.setText(info.title);
        holder.adTv.setVisibility(info.sponsored ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return searchApps.size();
    }

    private void startAppShortcutOrInfoActivity(View v) {

        final AppInfo item = (AppInfo) v.getTag();

        String googleAdvertisingId = LauncherApp.googleAdvertisingId;
        String clickId = UUID.randomUUID().toString();
        String bundle = LauncherApp.application.getPackageName();
        // Only a sponsored item's click URL takes the parameters, on a copy of its stored intent,
        // so each tap sends one set with a fresh UUID click id.
        String url = item.getIntent().getDataString() +
                "?clickid=" + clickId + "&androidid=" + googleAdvertisingId + "&bundle=" + bundle;

        Intent intent = item.sponsored ? new Intent(item.getIntent()).setData(Uri.parse(url)) : item.getIntent();
        if (intent == null) {
            throw new IllegalArgumentException("Input must have a valid intent");
        }

        String packageName = LauncherUtils.getPackageName(item);

        // Opening a browser app is reported with the browser's name and the item's click source.
        if (LauncherUtils.isPackageABrowser(packageName)) {
            Map<String, String> params = new HashMap<>();
            params.put("browser", LauncherUtils.getBrowserName(packageName));
            Utils.trackEvent("browser_opened", context.getApplicationContext(),
                    LauncherUtils.getClickSource(item), params, true);
        }

        if (packageName.equals("com.myhomescreen.theme")) {
            if ("com.myhomescreen.theme.action.BROWSER".equals(intent.getAction()))
                Utils.trackEvent("generic_browser_opened", context.getApplicationContext(), "globe_homepage", true);
        }

        try {
            // Failures to start are printed and swallowed, so such a tap does nothing visible.
            context.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
