// Stand-in for Facebook Audience Network: a native ad that is never filled; loadAd answers "no fill".
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class NativeAdBase implements Ad {
    public enum MediaCacheFlag { NONE, ALL }

    /** The network that served the ad. */
    public static class AdNetwork {
        private final String name;

        public AdNetwork(String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }
    }

    private final String placementId;
    private NativeAdListener adListener;

    protected NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        adListener = listener;
    }

    public void loadAd() {
        loadAd(MediaCacheFlag.NONE);
    }

    /**
     * Unlike Audience Network, which requests an ad, this always posts NO_FILL to the listener on
     * the main thread, and does nothing without a listener.
     */
    public void loadAd(MediaCacheFlag flag) {
        final NativeAdListener listener = adListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(NativeAdBase.this, AdError.NO_FILL);
            }
        });
    }

    @Override
    public String getId() {
        return placementId;
    }

    public String getAdHeadline() {
        return null;
    }

    public AdNetwork getAdNetwork() {
        return null;
    }

    public String getAdLinkDescription() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }
}
