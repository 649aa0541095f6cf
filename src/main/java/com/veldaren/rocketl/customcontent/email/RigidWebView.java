package com.veldaren.rocketl.customcontent.email;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Base of the mail body view: a WebView with the three view constructors; MessageWebView sets it
 * up for mail content.
 */
public class RigidWebView extends WebView {
    public RigidWebView(Context context) {
        super(context);
    }

    public RigidWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RigidWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
