/*
 * A full-width floating overlay that inflates the retargeting layout and fills in its title,
 * message and button text. A tap on the button records an analytics event and restarts
 * MainLauncher with an action asking to set the default launcher. HomeWatcher uses it as the view
 * of its retargeting window alert, and its drag callbacks are empty.
 */
package com.veldaren.rocketl.defaultlauncher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.windowalert.WindowAlert;
import com.veldaren.rocketl.windowalert.WindowAlertService;

public class RetargetingWindowView extends FrameLayout implements WindowAlertService.OnWindowAlertDragListener {
    TextView titleTv, descriptionTv;
    Button button;
    ImageView bgImageView;

    public RetargetingWindowView(Context context) {
        super(context);
        init(context);
    }

    void init(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View parent = layoutInflater.inflate(R.layout.float_retargeting_window_view, this, true);

        // The view ids come from com.veldaren.rocketl.R, while the layout and strings come from
        // com.myhomescreen.theme.R. A missing id leaves the field null, and the setText calls
        // below then throw.
        bgImageView = parent.findViewById(com.veldaren.rocketl.R.id.gif_bg_iv);
        titleTv = parent.findViewById(com.veldaren.rocketl.R.id.default_retarget_title_tv);
        descriptionTv = parent.findViewById(com.veldaren.rocketl.R.id.default_retarget_message_tv);
        button = parent.findViewById(com.veldaren.rocketl.R.id.default_retarget_button);

        titleTv.setText(R.string.title_default_retarget);
        // The message and button strings are format patterns whose placeholder is filled with the
        // app name.
        descriptionTv.setText(String.format(context.getString(R.string.msg_default_retarget), context.getString(R.string.app_name)));
        button.setText(String.format(context.getString(R.string.button_default_retarget), context.getString(R.string.app_name)));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged before the activity starts, using the view's own context.
                Utils.trackEvent("default_retarget_button_tapped", getContext());
                Intent intent = new Intent(v.getContext(), MainLauncher.class);
                intent.setAction("action_set_default_launcher");
                // NEW_TASK is needed because the start goes through the application object rather
                // than an activity; CLEAR_TASK clears the existing task so MainLauncher starts at
                // its root.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                LauncherApp.application.startActivity(intent);
            }
        });
    }

    /**
     * Same rule as the default window view: exactly the display width, with the height left to the
     * parent's spec.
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

    /**
     * Only defers to the superclass; nothing extra is set up on attach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
