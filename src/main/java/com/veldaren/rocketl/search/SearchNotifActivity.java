/*
 * Takes the text typed into the search notification's inline reply, turns it into a search URL and
 * opens it for viewing. onCreate and onNewIntent both pass the intent to processSearchIntent. That
 * method reads the RemoteInput result and waits for SearchUtils to build the URL asynchronously.
 * It then starts the viewer, closes the notification shade, reposts the notification and finishes.
 * The onCreate, onStart and onResume overrides also record launch timings for performance tracing.
 */
package com.veldaren.rocketl.search;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.veldaren.rocketl.browser.BrowserActivity;

import java.util.List;

import timber.log.Timber;

public class SearchNotifActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.search.SearchNotifActivity");
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null)
            processSearchIntent(intent);
    }

    private void processSearchIntent(Intent intent) {
        String query = getSearchQuery(intent);

        // With no query nothing else runs, so finish is never called and the activity stays open.
        if (query != null) {
            SearchUtils.getSearchUrl(getApplicationContext(), query, "notification_search", new SearchUtils.SearchUrlCallback() {
                @Override
                public void onSearchUrlReady(String url) {
                    Uri uri = Uri.parse(url);
                    search(uri);

                    // Broadcasting the close action collapses the notification shade the reply was
                    // typed in, so the opened page is visible.
                    Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    getApplication().sendBroadcast(closeIntent);

                    // The reply's PendingIntent is one-shot, so the notification is posted again
                    // to give the reply action a fresh, usable intent.
                    SearchNotification searchNotification = new SearchNotification(SearchNotifActivity.this);
                    searchNotification.showNotification();
                    finish();
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null)
            processSearchIntent(intent);
    }

    /**
     * Returns null when the intent carries no RemoteInput results or no text under the reply key.
     */
    private String getSearchQuery(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            CharSequence query = remoteInput.getCharSequence(
                    SearchNotification.NOTIF_ACTION_SEARCH, null);

            if (query != null)
                return String.valueOf(query);
        }

        return null;
    }

    private void search(Uri uri) {
        Timber.d("SEARCH TRIGGERED");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // Lists every activity that can view the URL; the first one whose package is in the fixed
        // list below becomes the explicit target.
        List<ResolveInfo> handlers = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
        for (int i = 0; i < handlers.size(); i++) {
            ResolveInfo handler = handlers.get(i);
            String packageName = handler.activityInfo.packageName;
            if (packageName.equals("com.studiomobi.cometbrowser") || packageName.equals("com.mobilestudios.cosmobrowser") || packageName.equals("com.studiomobi.lightningbrowser")) {
                intent.setPackage(packageName);
                break;
            }
        }

        // No listed package matched, so the app's own BrowserActivity opens the URL, tagged with
        // the notification search source.
        if (intent.getPackage() == null) {
            intent = new Intent(this, BrowserActivity.class);
            intent.putExtra("source", "notification_search");
            intent.setData(uri);
        }
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.search.SearchNotifActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.search.SearchNotifActivity");
        super.onStart();
    }
}
