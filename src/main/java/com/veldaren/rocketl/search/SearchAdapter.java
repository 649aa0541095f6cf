/*
 * Builds the suggestion list under an AutoCompleteTextView. The Filter from getFilter gathers
 * matches off the UI thread from the history database, then the launchable apps, then the
 * sponsored terms, and hands the combined list to publishResults. publishResults swaps that list
 * into items, reports sponsored impressions and redraws. getCount, getItem and getView then read
 * items, while the setters decide which sources are searched and whether impressions are reported.
 */
package com.veldaren.rocketl.search;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.veldaren.rocketl.ads.BuzzWordAd;
import com.veldaren.rocketl.ads.SuggestedTermsManager;
import com.veldaren.rocketl.views.adfeed.models.AppItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions for a search box: history entries (HistoryItem), installed apps (AppItem) and
 * sponsored terms (BuzzWordAd) whose text contains what was typed.
 */
public class SearchAdapter extends BaseAdapter implements Filterable {

    /**
     * Caps per source. History is capped by the database query, and apps and sponsored terms by
     * their own loops, so one list holds at most 5 + 3 + 3 = 11 rows.
     */
    private static final int MAX_HISTORY = 5;
    private static final int MAX_APPS = 3;
    private static final int MAX_SPONSORED = 3;

    private final Context context;
    private final AutoCompleteTextView textView;
    /**
     * Replaced as a whole on each publishResults and never edited in place; it mixes HistoryItem,
     * AppItem and BuzzWordAd objects.
     */
    private List<Object> items = new ArrayList<>();
    private boolean showApps = true;
    private boolean showADPSuggestions = true;
    /**
     * Set false after the first pass that showed a sponsored term, so later passes report nothing
     * until setShouldCallBuzzImpressions(true) is called.
     */
    private boolean shouldCallBuzzImpressions = true;
    /**
     * Passed along with each impression report; it stays null unless setOpenSource is called.
     */
    private String openSource;

    public SearchAdapter(Context context, AutoCompleteTextView textView) {
        this.context = context;
        this.textView = textView;
    }

    public void setShowApps(boolean showApps) {
        this.showApps = showApps;
    }

    public void setShowADPSuggestions(boolean showADPSuggestions) {
        this.showADPSuggestions = showADPSuggestions;
    }

    public void setOpenSource(String openSource) {
        this.openSource = openSource;
    }

    public void setShouldCallBuzzImpressions(boolean shouldCallBuzzImpressions) {
        this.shouldCallBuzzImpressions = shouldCallBuzzImpressions;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so the ids change whenever items is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given; the two-line platform layout supplies text1
        // and text2.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        TextView title = view.findViewById(android.R.id.text1);
        TextView detail = view.findViewById(android.R.id.text2);
        Object item = getItem(position);
        if (item instanceof HistoryItem) {
            title.setText(((HistoryItem) item).getTitle());
            detail.setText(((HistoryItem) item).getUrl());
        } else if (item instanceof AppItem) {
            title.setText(((AppItem) item).getAppName());
            detail.setText(((AppItem) item).getPackageName());
        } else if (item instanceof BuzzWordAd) {
            title.setText(((BuzzWordAd) item).keyword);
            // A term not flagged as sponsored gets an empty second line.
            detail.setText(((BuzzWordAd) item).isSponsored ? "Sponsored" : "");
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<Object> found = new ArrayList<>();
                // A null or empty constraint yields an empty list, which clears the suggestions. A
                // constraint of only spaces passes this check but trims to empty. Every app label
                // and keyword contains the empty string, so the first apps and terms are offered.
                if (constraint != null && constraint.length() > 0) {
                    String text = constraint.toString().trim();
                    found.addAll(HistoryDatabase.getInstance(context).findItemsContaining(text, MAX_HISTORY));
                    if (showApps) {
                        found.addAll(findApps(text));
                    }
                    if (showADPSuggestions) {
                        found.addAll(findSponsored(text));
                    }
                }
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter runs this on the UI thread, so items is only swapped there; a null values
                // is turned into an empty list.
                items = results.values == null ? new ArrayList<>() : (List<Object>) results.values;
                callBuzzImpressions();
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof HistoryItem) {
                    return ((HistoryItem) resultValue).getTitle();
                }
                // Picking an app or a sponsored term leaves the typed text in the box; only a
                // history entry replaces it with its title.
                return textView.getText();
            }
        };
    }

    private List<AppItem> findApps(String text) {
        List<AppItem> apps = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(launcherIntent, 0)) {
            String label = String.valueOf(info.loadLabel(pm));
            // Case-insensitive match under the default locale, so typed "ma" matches "Maps". Rows
            // past the third match are skipped, though the loop still reads every label.
            if (apps.size() < MAX_APPS && label.toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault()))) {
                AppItem app = new AppItem();
                app.setAppName(label);
                app.setPackageName(info.activityInfo.packageName);
                app.setIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(info.activityInfo.packageName, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                apps.add(app);
            }
        }
        return apps;
    }

    private List<BuzzWordAd> findSponsored(String text) {
        List<BuzzWordAd> sponsored = new ArrayList<>();
        for (BuzzWordAd ad : SuggestedTermsManager.getInstance().getSuggestions()) {
            // Terms without a keyword are skipped, and the first three matches in the manager's
            // order are kept.
            if (sponsored.size() < MAX_SPONSORED && ad.keyword != null
                    && ad.keyword.toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault()))) {
                sponsored.add(ad);
            }
        }
        return sponsored;
    }

    /** Reports the shown sponsored terms once, until the box is emptied and re-arms it. */
    private void callBuzzImpressions() {
        // Each sponsored term in the new list is reported. The flag is cleared only if at least
        // one was, so a pass without terms keeps reporting armed.
        boolean called = false;
        for (Object item : items) {
            if (shouldCallBuzzImpressions && item instanceof BuzzWordAd) {
                ((BuzzWordAd) item).callImpression(openSource, "qsb_suggestion");
                called = true;
            }
        }
        if (called) {
            shouldCallBuzzImpressions = false;
        }
    }
}
