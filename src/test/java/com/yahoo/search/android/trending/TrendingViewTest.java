package com.yahoo.search.android.trending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.veldaren.rocketl.customcontent.Wait;
import com.yahoo.search.android.trending.enums.TrendingCategory;
import com.yahoo.search.android.trending.model.TrendingTerm;
import com.yahoo.search.android.trending.network.TrendingParser;
import com.yahoo.search.android.trending.settings.TrendingViewSettings;
import com.yahoo.search.android.trending.view.ITrendingViewListener;
import com.yahoo.search.android.trending.view.TrendingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.TrendingServer;

@RunWith(RobolectricTestRunner.class)
public class TrendingViewTest {
    /**
     * Filled only by the listener; JUnit makes a new instance for each test, so both lists start
     * empty in every test.
     */
    private final List<TextView> terms = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    private void load(TrendingCategory category, int count) {
        new TrendingView().initialize(RuntimeEnvironment.getApplication(), new ITrendingViewListener() {
            @Override
            public void onTrendingViewReady(ArrayList<TextView> views) {
                terms.addAll(views);
            }

            @Override
            public void onTrendingViewError(int errorCode, String errorMessage) {
                errors.add(errorCode + " " + errorMessage);
            }
        }, new TrendingViewSettings.Builder("Jlg834fGQx7", category).setNumTerms(count).build());
        // Either callback ends the wait, so a load that fails still returns and the assertions
        // report it.
        Wait.until(() -> !terms.isEmpty() || !errors.isEmpty());
    }

    @Test
    public void termsArriveBestFirstOverHttpsWithCommercialOnesMarked() throws Exception {
        // celebrity terms come without categories, the first right after a commercial one
        TrendingServer.start(TrendingServer.sample().replace("[\"celebrity\"]", "[]"));
        load(TrendingCategory.DEFAULT, 4);

        // The collected errors are the failure message, so a wrong count also shows any error code
        // and text.
        assertEquals(errors.toString(), 4, terms.size());
        assertEquals("Snow storm warning", terms.get(0).getText().toString());
        assertEquals("Winter jackets sale", terms.get(2).getText().toString());
        // Index 2 of getCompoundDrawables is the right-hand drawable; here the commercial term has
        // one, and terms 0 and 3 have none.
        assertNotNull("commercial icon", terms.get(2).getCompoundDrawables()[2]);
        assertNull(terms.get(0).getCompoundDrawables()[2]);
        assertNull(terms.get(3).getCompoundDrawables()[2]);
        // getUrls()[0] is the first URL span in the text, so this also requires the term to be
        // linked.
        assertTrue(terms.get(0).getUrls()[0].getURL().startsWith("https://search.example/search?p=Snow+storm+warning&fr=Jlg834fGQx7"));
        // requests() holds what the server received; the first request must carry the category and
        // app id in its query.
        assertTrue(TrendingServer.requests().get(0).contains("category=default&appid=Jlg834fGQx7"));
        // a term without a link does not take the link of the term before it
        assertEquals("", ((TrendingTerm) TrendingParser.parse("{\"data\":{\"candidates\":[{\"searchTerm\":\"a\",\"searchLink\":\"https://search.example/a\"},"
                + "{\"searchTerm\":\"b\"}]}}").getItems().get(1)).getSearchLink());
    }

    @Test
    public void aCategoryNarrowsTheTerms() throws Exception {
        TrendingServer.start(TrendingServer.sample());
        // Ten terms are requested but three are expected, so the sample's sports terms, not the
        // requested count, limit the result.
        load(TrendingCategory.SPORTS, 10);

        assertEquals(3, terms.size());
        assertEquals("Cup final highlights", terms.get(0).getText().toString());
    }
}
