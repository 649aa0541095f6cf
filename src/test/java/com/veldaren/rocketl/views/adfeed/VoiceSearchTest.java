/*
 * Robolectric test that opens the launcher on the news page through the VIEW_NEWS action and
 * checks voice search and drawer search. The mic button starts a speech recognizer for a result;
 * feeding a recognized phrase back opens BrowserActivity with the phrase as the query, tagged as
 * voice and with the news tab as source. The launcher's search drawer is then checked to search
 * words around a domain instead of opening them as an address.
 */
package com.veldaren.rocketl.views.adfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.R;
import com.veldaren.rocketl.ads.Placement;
import com.veldaren.rocketl.browser.BrowserActivity;
import com.veldaren.rocketl.customcontent.Pages;
import com.veldaren.rocketl.customcontent.Wait;
import com.veldaren.rocketl.customcontent.news.NewsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;

import standin.AdServer;
import standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {

    @Test
    public void newsFeedMicStartsSpeechAndItsResultOpensAVoiceSearchInTheBrowser() throws Exception {
        // The ad and feed servers must be up before launch, since the news page loads from them.
        AdServer.start(AdServer.sample());
        FeedServer.start(FeedServer.sample());
        MainLauncher launcher = Pages.launch(new Intent("com.myhomescreen.theme.action.VIEW_NEWS"));
        NewsView news = Pages.page(launcher, NewsView.class);
        // Waits until the news page is inflated and shows its mic button.
        Wait.until(() -> news.findViewById(R.id.imageButton_qsb_ad_feed) != null);
        // Drains launches from startup, so the reads below see only what the mic started.
        while (shadowOf(launcher).getNextStartedActivity() != null) { }

        news.findViewById(R.id.imageButton_qsb_ad_feed).performClick();
        ShadowActivity.IntentForResult speech = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        // The result must come back under this request code, as receiveResult below matches it by
        // intent.
        assertEquals(122, speech.requestCode);
        // Clears the plain start record of the speech intent, so the wait below gets the browser
        // launch.
        shadowOf(launcher).getNextStartedActivity();

        // The recognizer's result list, holding one phrase.
        Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Collections.singletonList("weather radar")));
        // Delivers the phrase as a successful recognizer result to the launcher.
        shadowOf(launcher).receiveResult(speech.intent, Activity.RESULT_OK, said);
        Intent[] opened = new Intent[1];
        Wait.until(() -> (opened[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        assertEquals(BrowserActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("voice", opened[0].getStringExtra("location"));
        // answered by the news page whose mic asked, not the weather page listed before it
        assertEquals(Placement.NEWS_TAB.getLocation(), opened[0].getStringExtra("source"));
        assertTrue(opened[0].getDataString().contains("q=weather+radar"));
        // The "type" parameter, once URL-decoded, holds an "ss" field set to "voice".
        assertTrue(Uri.decode(opened[0].getData().getQueryParameter("type")).contains("\"ss\":\"voice\""));

        // The launcher's search drawer searches words around a domain instead of opening them as an address.
        AutoCompleteTextView drawer = launcher.findViewById(R.id.editText_notification_panel);
        drawer.setText("tide times example.com");
        drawer.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Wait.until(() -> (opened[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        // As in the feed test, the query keeps all three words with plus signs for spaces.
        assertTrue(opened[0].getDataString(), opened[0].getDataString().contains("q=tide+times+example.com"));
    }
}
