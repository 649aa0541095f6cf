/*
 * Opens the launcher on the social action and checks the page's web view. It must load Facebook
 * first, and each site button must load its own site and mark itself selected. A finished Twitter
 * page with an auth cookie set must store a true twitter flag in the default shared preferences.
 */
package com.veldaren.rocketl.customcontent.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.R;
import com.veldaren.rocketl.customcontent.Pages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SocialPageTest {
    @Test
    public void loadsEachSiteFromItsButtonAndKeepsTheLoggedInFlag() {
        MainLauncher launcher = Pages.launch(new Intent("com.myhomescreen.theme.action.VIEW_SOCIAL"));
        SocialView social = Pages.page(launcher, SocialView.class);
        SocialWebView webView = social.findViewById(R.id.social_webview);
        ShadowWebView web = shadowOf(webView);
        assertEquals("https://facebook.com", web.getLastLoadedUrl());

        social.findViewById(R.id.twitter_btn).performClick();
        assertEquals("https://twitter.com", web.getLastLoadedUrl());
        assertTrue(social.findViewById(R.id.twitter_btn).isSelected());
        CookieManager.getInstance().setCookie("https://twitter.com", "auth_token=1");
        // The shadow WebView records loaded URLs without loading any page, so the client's
        // onPageFinished is called by hand after the cookie is set.
        web.getWebViewClient().onPageFinished(webView, "https://twitter.com");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(launcher).getBoolean("twitter", false));

        social.findViewById(R.id.ig_btn).performClick();
        assertEquals("https://instagram.com", web.getLastLoadedUrl());
    }
}
