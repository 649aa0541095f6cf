/*
 * A floating view that inflates the default-window layout into itself and always spans the full
 * display width. It implements the window-alert drag callbacks with empty bodies, so dismissing or
 * sticking it triggers nothing here.
 */
package com.veldaren.rocketl.defaultlauncher;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.windowalert.WindowAlert;
import com.veldaren.rocketl.windowalert.WindowAlertService;

public class DefaultWindowView extends FrameLayout implements WindowAlertService.OnWindowAlertDragListener {

    public DefaultWindowView(Context context) {
        super(context);
        init(context);
    }

    void init(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.float_default_window_view, this, true);
    }

    /**
     * Width is forced to exactly the display width, whatever the parent offers, while the parent's
     * height spec is kept; on a display 1080 pixels wide the view always measures 1080 wide.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int width = View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.EXACTLY);
        super.onMeasure(width, heightMeasureSpec);
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void onAlertDismissed(WindowAlert alert) {

    }

    @Override
    public void onAlertStuck(WindowAlert alert, int gravity) {

    }
}
