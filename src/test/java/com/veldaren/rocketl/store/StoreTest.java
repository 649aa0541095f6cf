/*
 * Walks the store from the icon pack chooser to a full-screen gallery, against the sample store
 * server. Each screen is built from the intent the one before it queued: the chooser starts
 * StoreActivity, a featured item starts StoreDetailActivity, and a screenshot starts
 * FullScreenGalleryActivity. laidOut lays the lists out so view holders exist to click. back()
 * then closes the three screens through their toolbar arrows, innermost first.
 */
package com.veldaren.rocketl.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldaren.rocketl.R;
import com.veldaren.rocketl.customcontent.Wait;
import com.veldaren.rocketl.store.ui.StoreHeader;
import com.veldaren.rocketl.themes.packs.IconPackChooserActivity;
import com.veldaren.rocketl.views.gallery.FullScreenGalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private static RecyclerView laidOut(RecyclerView rv) {
        // A fixed 1080x1920 measure and layout make the list bind view holders, which
        // findViewHolderForAdapterPosition needs.
        rv.measure(1080, 1920);
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /** Taps the toolbar's back arrow, which must be shown, and checks that it closes the activity. */
    private static void back(Activity activity, int toolbarId) {
        Toolbar toolbar = activity.findViewById(toolbarId);
        assertNotNull(toolbar.getNavigationIcon());
        // Clicks every ImageButton child of the toolbar, which is how the navigation arrow is
        // reached.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storeFromIconPackChooserListsCatalogueAndOpensDetailAndGallery() throws Exception {
        // Starts the store server with its sample catalogue before any screen is built.
        StoreServer.start(StoreServer.sample());
        IconPackChooserActivity chooser = Robolectric.setupActivity(IconPackChooserActivity.class);
        // Clicking the backdrop queues the StoreActivity start read on the next line.
        chooser.findViewById(R.id.icon_pack_backdrop).performClick();
        Intent open = shadowOf(chooser).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), open.getComponent().getClassName());

        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, open).setup().get();
        RecyclerView featured = store.findViewById(R.id.storeFeatureRecyclerView);
        RecyclerView front = store.findViewById(R.id.storeFrontRecyclerView);
        // Waits until both lists have adapters before counting items.
        Wait.until(() -> featured.getAdapter() != null && front.getAdapter() != null);

        assertEquals(2, featured.getAdapter().getItemCount());
        // Icon packs: header, 3 items, ad slot; Wallpapers: header, 1 item, ad slot; no category: left out.
        assertEquals(8, front.getAdapter().getItemCount());
        assertEquals("Icon packs", ((StoreHeader) store.presenter.getStoreItems().get(0)).getTitle());
        // Index 5 comes right after the Icon packs block at 0 to 4: the header at 0, three items
        // at 1 to 3 and the ad slot at 4.
        assertEquals("Wallpapers", ((StoreHeader) store.presenter.getStoreItems().get(5)).getTitle());
        // Position 2 is the second icon pack item.
        assertEquals("$1.99", ((TextView) laidOut(front).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.appPricing)).getText().toString());

        // The first featured item opens its detail screen.
        laidOut(featured).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(store).getNextStartedActivity();
        StoreDetailActivity detailActivity = Robolectric.buildActivity(StoreDetailActivity.class, detail).setup().get();
        assertEquals("Neon Icons", ((TextView) detailActivity.findViewById(R.id.storeDetailTitle)).getText().toString());
        assertEquals("Free", ((TextView) detailActivity.findViewById(R.id.storeDetailPricingButton)).getText().toString());

        RecyclerView shots = laidOut(detailActivity.findViewById(R.id.appScreenshotsRecyclerView));
        // Tapping the second screenshot opens a gallery of both screenshots at page 1, the tapped
        // position.
        shots.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent gallery = shadowOf(detailActivity).getNextStartedActivity();
        FullScreenGalleryActivity galleryActivity = Robolectric.buildActivity(FullScreenGalleryActivity.class, gallery).setup().get();
        ViewPager pager = galleryActivity.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // a placeholder shows until the picture arrives
        assertNotNull(((ImageView) pager.findViewById(R.id.imageView)).getDrawable());

        // Closes the screens innermost first; each back() asserts that its activity is finishing.
        back(galleryActivity, R.id.toolbar);
        back(detailActivity, R.id.storeDetailToolbar);
        back(store, R.id.storeToolbar);
    }
}
