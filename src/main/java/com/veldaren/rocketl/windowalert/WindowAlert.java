/*
 * Describes one floating alert: the view to show, its window position and horizontal gravity, an
 * optional auto-remove delay, and whether it can be dragged, dismissed, or suppressed as optional.
 * Instances come only from Builder. The manager keys alerts by id, and the service reads the
 * position and flags when it adds the window, then writes the position back as the alert is
 * dragged or snapped.
 */
package com.veldaren.rocketl.windowalert;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

public class WindowAlert {
    private View view;
    /**
     * These starting values are replaced in build(), which copies the builder's x and y (both 0
     * unless set).
     */
    private int posX = 0;
    private int posY = 500;
    private int gravity;
    private boolean isOptional = true;
    /**
     * In milliseconds. The manager schedules removal only when this is above zero, so -1 keeps the
     * alert until it is removed.
     */
    int duration = -1;
    boolean isDismissable = true;
    boolean isDraggable = true;
    View.OnClickListener onClickListener;
    String id;

    /**
     * The constructor is private so that only Builder creates alerts. The id is required because
     * it keys the manager's map and its duplicate check.
     */
    private WindowAlert(String id) {
        if (id == null) {
            throw new IllegalArgumentException("WindowAlert id cannot be null");
        }
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public View getView() {
        return view;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    /**
     * The service calls this during drags and snaps, so later drags and dismiss-zone checks start
     * from the window's current place.
     */
    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public boolean isDraggable() {
        return isDraggable;
    }

    public boolean isOptional() {
        return isOptional;
    }

    public int getGravity() {
        return gravity;
    }

    public static class Builder {
        String id;
        View view;
        int x = 0;
        int y = 0;
        int duration = -1;
        /**
         * Unlike the alert's own field default, a built alert is not dismissable unless
         * setDismissable(true) is called.
         */
        boolean dismissable = false;
        boolean draggable = true;
        boolean optional = true;
        /**
         * The service ORs this with Gravity.TOP, so it only chooses the horizontal anchor.
         */
        int gravity = Gravity.START;
        View.OnClickListener onClickListener;
        Context context;

        public Builder(Context context, String id) {
            this.context = context;
            this.id = id;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPosition(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setDuration(int durationMillis) {
            this.duration = durationMillis;
            return this;
        }

        public Builder setDismissable(boolean canBeDismissed) {
            dismissable = canBeDismissed;
            return this;
        }

        public Builder setDraggable(boolean draggable) {
            this.draggable = draggable;
            return this;
        }

        public Builder setOptional(boolean isOptional) {
            this.optional = isOptional;
            return this;
        }

        /**
         * Throws if no view was set. A null id also throws here, from the constructor.
         */
        public WindowAlert build() {
            if (view == null) {
                throw new IllegalArgumentException("View cannot be null for Window Alert");
            }
            WindowAlert windowAlert = new WindowAlert(id);
            windowAlert.view = view;
            windowAlert.posX = x;
            windowAlert.posY = y;
            windowAlert.duration = duration;
            windowAlert.onClickListener = onClickListener;
            windowAlert.isDismissable = dismissable;
            windowAlert.isDraggable = draggable;
            windowAlert.isOptional = optional;
            windowAlert.gravity = gravity;
            return windowAlert;
        }
    }
}
