package com.veldaren.rocketl.dragndrop;

import android.graphics.Point;

public class DragOptions {

    public boolean isAccessibleDrag = false;

    // The original touch-down point from a system drag started event.
    public Point systemDndStartPoint = null;

    // Options for the deferred-drag optimization
    public DeferDragCondition deferDragCondition = new DeferDragCondition();

    /**
     * By default the deferred drag starts at any distance, even zero, and every callback does
     * nothing; subclass to change either.
     */
    public static class DeferDragCondition {
        public boolean shouldStartDeferredDrag(double distanceDragged) {
            return true;
        }
        public void onDragStart() {
        }
        public void onDeferredDragStart() {
        }
        public void onDropBeforeDeferredDrag() {
        }
    }
}
