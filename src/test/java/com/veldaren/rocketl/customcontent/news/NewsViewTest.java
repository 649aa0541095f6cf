/*
 * Checks that the news home icon forwards to MainLauncher with the VIEW_NEWS action and finishes
 * itself. It then places a NewsView in a plain activity and waits for its feed to fill from the
 * AdServer and FeedServer samples. rows reads the adapter's private feedItems list by reflection
 * and copies it, so each check works on a snapshot.
 */
package com.veldaren.rocketl.customcontent.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.ads.FeaturedContent;
import com.veldaren.rocketl.ads.TrendingKeywordsManager;
import com.veldaren.rocketl.customcontent.Wait;
import com.veldaren.rocketl.views.adfeed.feeds.FeedBuzz;
import com.veldaren.rocketl.views.adfeed.interfaces.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.AdServer;
import standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class NewsViewTest {

    @SuppressWarnings("unchecked")
    private static List<FeedItem> rows(RecyclerView rv) {
        try {
            // A missing field or adapter ends in an AssertionError that fails the test.
            Field f = rv.getAdapter().getClass().getDeclaredField("feedItems");
            f.setAccessible(true);
            return new ArrayList<>((List<FeedItem>) f.get(rv.getAdapter()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void homeIconOpensTheNewsPageWhichShowsTagsAndFeaturedStories() throws Exception {
        // a new process: no keywords kept by an earlier test's feed
        ReflectionHelpers.setStaticField(TrendingKeywordsManager.class, "instance", null);
        // The sample responses give the feed the tags and stories it shows.
        AdServer.start(AdServer.sample());
        FeedServer.start(FeedServer.sample());
        Activity icon = Robolectric.setupActivity(DummyNewsIconActivity.class);
        Intent open = shadowOf(icon).getNextStartedActivity();
        assertEquals(MainLauncher.class.getName(), open.getComponent().getClassName());
        assertEquals("com.myhomescreen.theme.action.VIEW_NEWS", open.getAction());
        assertTrue(icon.isFinishing());

        Activity host = Robolectric.setupActivity(Activity.class);
        NewsView news = new NewsView(host);
        host.setContentView(news);
        // The feed list may not be in the view yet, so the test waits before looking it up.
        Wait.until(() -> news.findViewById(com.veldaren.rocketl.R.id.recyclerView_ad_feed) != null);
        RecyclerView rv = news.findViewById(com.veldaren.rocketl.R.id.recyclerView_ad_feed);
        // Waits for at least six rows, with a FeedBuzz row first and at least one featured story.
        Wait.until(() -> rv.getAdapter() != null && rows(rv).size() >= 6 && rows(rv).get(0) instanceof FeedBuzz && rows(rv).stream().anyMatch(r -> r instanceof FeaturedContent));

        List<FeedItem> rows = rows(rv);
        assertEquals("news", news.getType());
        FeaturedContent story = null;
        // Keeps the first featured story; later ones are skipped.
        for (FeedItem row : rows) {
            if (story == null && row instanceof FeaturedContent) story = (FeaturedContent) row;
        }
        assertEquals("Rivers rise after a week of rain", story.title);
    }
}
