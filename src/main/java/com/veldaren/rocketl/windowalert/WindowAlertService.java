/*
 * Foreground service that owns the overlay windows: one full-screen dismiss view added on create,
 * and one wrapper window per alert added by addOverlay. On a draggable alert, touches move its
 * window with the finger and ask the dismiss view whether the drop hit the target. If not,
 * stickView snaps the alert to the nearer screen edge. removeAlert fades a window out on the main
 * thread and then detaches it. Results go back through OnWindowAlertDragListener, which the
 * manager sets after binding.
 */
package com.veldaren.rocketl.windowalert;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.veldaren.rocketl.base.BaseForegroundService;
import com.veldaren.rocketl.util.Utils;

public class WindowAlertService extends BaseForegroundService {
    WindowAlertDismissView dismissView;
    WindowManager windowManager;
    OnWindowAlertDragListener onWindowAlertDragListener;

    public interface OnWindowAlertDragListener {
        void onAlertDismissed(WindowAlert alert);

        void onAlertStuck(WindowAlert alert, int gravity);
    }

    /**
     * Returned for every bind, so in-process clients can cast it and call getService.
     */
    IBinder mWindowAlertBinder = new WindowAlertBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mWindowAlertBinder;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        addDismissOverlay();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    void addDismissOverlay() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Full-screen but neither touchable nor focusable, so the target draws over other apps
        // without taking input. Android O and later need TYPE_APPLICATION_OVERLAY; older versions
        // use the priority-phone type.
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        dismissView = new WindowAlertDismissView(this);
        try {
            windowManager.addView(dismissView, windowParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    void addOverlay(WindowAlert alert) {
        GestureDetector gestureDetector = new GestureDetector(getApplicationContext(), new WindowAlertGestureListener(alert));
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Sized to its content, with touches outside it passed through (NOT_TOUCH_MODAL) but still
        // reported (WATCH_OUTSIDE_TOUCH).
        final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        windowParams.x = alert.getPosX();
        windowParams.y = alert.getPosY();
        // TOP plus the alert's horizontal gravity makes x and y offsets from the top and from that
        // side.
        windowParams.gravity = Gravity.TOP | alert.getGravity();
        if (alert.isDraggable) {
            alert.getView().setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final float newX = event.getRawX();
                    final float newY = event.getRawY();
                    final float diffX = Math.abs(initialTouchX - newX);
                    final float diffY = Math.abs(initialTouchY - newY);
                    // A touch counts as a drag once the finger is 100 px or more from the down
                    // point on either axis. For example, moving from (300,900) to (340,1010) gives
                    // diffY 110, which is a drag.
                    final boolean itWasDragged = diffX >= 100 || diffY >= 100;
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
                    // The gesture detector sees each event first. When it consumes one (a single
                    // tap), the switch below is skipped.
                    boolean gestureResult = gestureDetector.onTouchEvent(event);
                    if (gestureResult) {
                        return true;
                    } else {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialX = alert.getPosX();
                                initialY = alert.getPosY();
                                initialTouchX = newX;
                                initialTouchY = newY;
                                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                // Clears any translation left by a snap, so during the drag the
                                // window offset alone places the view.
                                v.setTranslationY(0f);
                                v.setTranslationX(0f);
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                // UP and CANCEL both resolve the drop. On the target, the alert is
                                // removed and the listener is told. Otherwise the alert snaps to
                                // an edge, and the event is consumed only if it was a drag.
                                boolean dismissed = dismissView.onWindowAlertUp(event, alert);
                                if (dismissed) {
                                    removeAlert(alert);
                                    if (onWindowAlertDragListener != null) {
                                        onWindowAlertDragListener.onAlertDismissed(alert);
                                    }
                                } else {
                                    stickView(v, windowParams, alert);
                                    return itWasDragged;
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (itWasDragged) {
                                    dismissView.onWindowAlertDragged(event, alert);
                                }
                                dismissView.onWindowAlertMoved(event, alert);
                                if (!alert.isDraggable()) {
                                    return true;
                                }
                                // The new window position is the start position plus the finger's
                                // travel. For example, start (0,500) with the touch moving from
                                // (100,600) to (160,750) gives (60,650).
                                int finalX = initialX + ((int) (newX - initialTouchX));
                                int finalY = initialY + ((int) (newY - initialTouchY));
                                windowParams.x = finalX;
                                windowParams.y = finalY;
                                alert.setPosition(finalX, finalY);
                                // Updates the wrapper, not the view, because the wrapper is what
                                // was added to the WindowManager.
                                windowManager.updateViewLayout((View) v.getParent(), windowParams);
                                return true;
                            default:
                                return false;
                        }
                    }
                    return true;
                }
            });
        }
        // Each alert view gets its own FrameLayout window. removeAlert, the drag code and the
        // dismiss view all reach the window through the view's parent.
        FrameLayout frameLayout = new FrameLayout(getApplicationContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        frameLayout.addView(alert.getView(), params);
        // An alert that stickView snaps slides in from its x; any other stays where its window is.
        alert.getView().setTranslationX(alert.isDraggable || alert.isDismissable ? alert.getPosX() : 0);
        try {
            frameLayout.setAlpha(0f);
            windowManager.addView(frameLayout, windowParams);
            frameLayout.animate().setDuration(450).alpha(1).start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Snaps new draggable or dismissable alerts to an edge at once instead of leaving them at
        // their requested x.
        if (alert.isDraggable || alert.isDismissable) {
            stickView(alert.getView(), windowParams, alert);
        }
    }

    private void stickView(View v, final WindowManager.LayoutParams params, WindowAlert alert) {
        // At -50 the window sits 50 px past the left edge, and the mirrored formula below puts it
        // 50 px past the right edge.
        int offScreenOffset = -50;
        int finalX;
        int safeRight = (dismissView.getRight());
        int leftPadding = params.x;
        int rightPadding = safeRight - params.x;
        int gravity = Gravity.START;
        // Chooses the nearer edge using the window x and the dismiss view's width. For example,
        // with width 1080 and x 400, left 400 < right 680, so it snaps to -50; with x 700 it snaps
        // to 1080 - viewWidth + 50.
        if (leftPadding < rightPadding) {
            finalX = offScreenOffset;
        } else {
            finalX = safeRight - v.getWidth() - offScreenOffset;
            gravity = Gravity.END;
        }

        if (onWindowAlertDragListener != null) {
            onWindowAlertDragListener.onAlertStuck(alert, gravity);
        }
        final int x = params.x;
        final int targetX = finalX;
        // Stored at once, so a drag that starts mid-animation begins from the target position
        // rather than the animated one.
        alert.setPosition(finalX, params.y);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(x, finalX);
        valueAnimator.setDuration(400);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.x = (int) valueAnimator.getAnimatedValue();
                View parent = (View) v.getParent();
                // Skips updates for a window removed while the snap is running.
                if (parent.isAttachedToWindow()) {
                    windowManager.updateViewLayout(parent, params);
                }
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Once the window lands, the view slides 50 px toward the side given by the sign
                // of the target x. For example, a left snap at -50 gets translation -50.
                int finalTranslation = targetX > 0 ? 50 : -50;
                v.animate().translationX(finalTranslation).setDuration(250).start();
            }
        });
        valueAnimator.start();
    }

    class WindowAlertGestureListener extends GestureDetector.SimpleOnGestureListener {
        WindowAlert alert;

        public WindowAlertGestureListener(WindowAlert alert) {
            this.alert = alert;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Utils.trackEvent("window_overlay_clicked", getApplicationContext());
            // Closes the notification shade and other system dialogs before running the alert's
            // click listener, which receives a null view.
            Intent dismissIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(dismissIntent);
            if (alert.onClickListener != null) {
                alert.onClickListener.onClick(null);
            }
            return super.onSingleTapUp(e);
        }
    }

    public class WindowAlertBinder extends Binder {
        WindowAlertService getService() {
            return WindowAlertService.this;
        }
    }

    public void removeAlert(WindowAlert alert) {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The alert's window is the wrapper FrameLayout that addOverlay put around the view.
        final View alertWindow = (View) alert.getView().getParent();
        Looper looper = Looper.getMainLooper();
        Handler mainHandler = new Handler(looper);
        // Posted to the main looper because callers include the manager's timer thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    alertWindow.animate().alpha(0).setDuration(450).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // Removal waits for the 450 ms fade and is skipped if the window is
                            // already detached, so repeated calls do not fail.
                            if (windowManager != null && alertWindow != null && alertWindow.isAttachedToWindow()) {
                                windowManager.removeView(alertWindow);
                            }

                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public void setOnWindowAlertDragListener(OnWindowAlertDragListener onWindowAlertDragListener) {
        this.onWindowAlertDragListener = onWindowAlertDragListener;
    }
}
