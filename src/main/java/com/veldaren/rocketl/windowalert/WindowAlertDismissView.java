/*
 * Full-screen overlay that shows a dismiss target while an alert is dragged and decides whether
 * the drop landed on it. The service calls onWindowAlertDragged once the finger has moved far
 * enough, onWindowAlertMoved on each move, and onWindowAlertUp on release. status records whether
 * the alert was last inside the target, so the highlight and scale effects run only on entering or
 * leaving it. dismissRect is measured during moves and read again on release.
 */
package com.veldaren.rocketl.windowalert;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.myhomescreen.theme.R;

import timber.log.Timber;

public class WindowAlertDismissView extends android.widget.FrameLayout {
    /**
     * Holds the indicator's screen bounds from the latest move. onWindowAlertUp reuses this last
     * value.
     */
    Rect dismissRect = new Rect();
    Rect alertRect = new Rect();
    Status status = Status.NONE;
    FrameLayout dismissContainer;
    FrameLayout dismissZone;
    ImageView zoneCenterIndicator;

    enum Status {
        IN_ZONE, OUT_OF_ZONE, NONE
    }

    public WindowAlertDismissView(@NonNull Context context) {
        super(context);
        init(context);
    }

    void init(Context context) {
        // With attachToRoot true, inflate returns this view, so dismissContainer is the overlay
        // itself, and hiding it hides the whole target.
        dismissContainer = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.float_dimiss_overlay, this, true);
        dismissZone = dismissContainer.findViewById(com.veldaren.rocketl.R.id.float_dismiss_zone);
        zoneCenterIndicator = dismissZone.findViewById(com.veldaren.rocketl.R.id.float_dismiss_iv);
        dismissContainer.setVisibility(View.GONE);
        dismissZone.setVisibility(View.INVISIBLE);
    }

    void onWindowAlertDragged(MotionEvent event, WindowAlert windowAlert) {
        dismissContainer.setVisibility(View.VISIBLE);
        // Only the first drag call of a gesture shows the zone and sets OUT_OF_ZONE. Later calls
        // just keep the container visible.
        if (dismissZone.getVisibility() != View.VISIBLE) {
            dismissZone.setVisibility(View.VISIBLE);
            status = Status.OUT_OF_ZONE;
        }
    }

    boolean onWindowAlertMoved(MotionEvent event, WindowAlert windowAlert) {
        zoneCenterIndicator.getGlobalVisibleRect(dismissRect);
        View parent = (View) windowAlert.getView().getParent();
        int posX = windowAlert.getPosX();
        int posY = windowAlert.getPosY();
        // Uses the wrapper window's size at the alert's stored position, which the service updates
        // before this runs on the next move.
        alertRect.set(posX, posY, parent.getWidth() + posX, parent.getHeight() + posY);
        Timber.d("Checking if " + dismissRect.toShortString() + "intersects: " + alertRect.toShortString());
        boolean isInZone;
        // Any overlap between the alert's rectangle and the indicator counts as being in the zone.
        if (dismissRect.contains(alertRect) || dismissRect.intersects(alertRect.left, alertRect.top, alertRect.right, alertRect.bottom)) {
            isInZone = true;
        } else {
            isInZone = false;
        }

        if (isInZone) {
            // Haptics, enlargement and the red tint fire only on the transition into the zone, not
            // on every move inside it.
            if (status != Status.IN_ZONE) {
                zoneCenterIndicator.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                zoneCenterIndicator.animate().scaleX(2).scaleY(2).setDuration(100).start();
                zoneCenterIndicator.setScaleY(2f);
                parent.animate().scaleX(0.7f).scaleY(0.7f).setDuration(100).start();
                // handle display changes (turning red)
                zoneCenterIndicator.getDrawable().setTintMode(PorterDuff.Mode.LIGHTEN);
                zoneCenterIndicator.getDrawable().setTint(Color.RED);
                status = Status.IN_ZONE;
            }
        } else {
            // Scale and tint are restored only when leaving after having entered.
            if (status == Status.IN_ZONE) {
                zoneCenterIndicator.animate().scaleX(1).scaleY(1).setDuration(100).start();
                parent.animate().scaleX(1).scaleY(1).setDuration(100).start();
                // handle display changes (turning un-red)
                zoneCenterIndicator.getDrawable().setTintList(null);
                status = Status.OUT_OF_ZONE;
            }
        }
        return false;
    }

    boolean onWindowAlertUp(MotionEvent event, WindowAlert windowAlert) {
        dismissContainer.setVisibility(View.GONE);
        dismissZone.setVisibility(View.INVISIBLE);
        View parent = (View) windowAlert.getView().getParent();
        parent.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
        status = Status.NONE;
        // The decision uses the finger's raw position against the last measured indicator bounds,
        // not the alert's rectangle. For example, bounds (500,1800)-(580,1880) and a release at
        // (540,1850) dismiss the alert.
        return dismissRect.contains((int) event.getRawX(), (int) event.getRawY());
    }
}
