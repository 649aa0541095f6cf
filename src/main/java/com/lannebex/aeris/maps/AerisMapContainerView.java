/*
 * Creates its AerisMapView in the constructor and adds it to fill the whole frame. A layout can
 * declare this view, and code reaches the map through getAerisMapView.
 */
package com.lannebex.aeris.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layout holder for an AerisMapView.
 */
public class AerisMapContainerView extends FrameLayout {
    private final AerisMapView aerisMapView;

    public AerisMapContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        aerisMapView = new AerisMapView(context);
        addView(aerisMapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public AerisMapView getAerisMapView() {
        return aerisMapView;
    }
}
