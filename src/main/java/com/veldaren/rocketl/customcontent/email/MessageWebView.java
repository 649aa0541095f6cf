/*
 * Displays message content in a web view based on RigidWebView. configure must be called before
 * content is loaded to turn on scrolling, JavaScript, DOM storage, image loading and pinch zoom.
 * It also bypasses the cache and sets a mobile user agent.
 */
package com.veldaren.rocketl.customcontent.email;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.webkit.WebSettings;

import com.veldaren.rocketl.constant.Constants;

public class MessageWebView extends RigidWebView {

  public MessageWebView(Context context) {
    super(context);
  }

  public MessageWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MessageWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void configure() {
    setVerticalScrollBarEnabled(true);
    setVerticalScrollbarOverlay(true);
    setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
    setLongClickable(true);

    WebSettings ws = getSettings();

    // No cache is used, so each load goes to the network or the supplied content.
    ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
    ws.setDomStorageEnabled(true);
    ws.setUserAgentString(Constants.getMobileUserAgent(getContext()));
    ws.setSupportZoom(true);
    ws.setBuiltInZoomControls(true);
    // Must follow setBuiltInZoomControls, because it only decides whether the on-screen zoom
    // buttons are shown.
    disableDisplayZoomControls();
    ws.setJavaScriptEnabled(true);
    ws.setLoadsImagesAutomatically(true);
    ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
    ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

    setOverScrollMode(OVER_SCROLL_NEVER);
  }

  private void disableDisplayZoomControls() {
    PackageManager pm = getContext().getPackageManager();
    boolean hasMultiTouch =
        pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)
            || pm.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH_MULTITOUCH_DISTINCT);
    // On-screen zoom buttons appear only when the device reports neither multitouch feature. A
    // device with a multitouch screen gets none and uses pinch instead.
    getSettings().setDisplayZoomControls(!hasMultiTouch);
  }
}
