/*
 * Runs the launcher's first-run walkthrough as a full-screen, transparent dialog. A welcome screen
 * fades in, and the start button swaps it for a wallpaper picker. Picking a wallpaper, or
 * skipping, either dismisses the dialog or hands control to a WalkthroughManager built in
 * onViewCreated. That manager queues prompt views and calls back through WalkthroughListener to
 * show each next prompt or to finish. stepCounter and StepView track progress: the wallpaper
 * screen is step 0 and each prompt shown advances it by one.
 */
package com.veldaren.rocketl.walkthrough;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v13.app.FragmentCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.settings.SettingsItemPresenter;
import com.veldaren.rocketl.util.Utils;
import com.veldaren.rocketl.views.guidedsteps.StepView;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission and activity results reach this fragment and are forwarded to the manager, which
 * hands them to every queued prompt view.
 */
public class WalkthroughDialogFragment extends DialogFragment implements FragmentCompat.OnRequestPermissionsResultCallback, WalkthroughManager.WalkthroughListener {

    /**
     * Implemented by the host activity to learn when the walkthrough dialog goes away for any
     * reason.
     */
    public interface OnWalkthroughListener {
        void onWalkthroughDismiss();
    }

    private OnWalkthroughListener onWalkthroughListener;
    View startContainer;
    LinearLayout progressContainer;
    Button startButton;
    private View wallpaperContainer;
    private TextView skipTv;
    private ImageView currentIv;
    private ImageView recommendedIv;
    private WallpaperManager wallpaperManager;
    private View snowyImageView;
    private View rainyImageView;
    private FrameLayout walkManagerContainer;
    private ViewGroup confettiContainer;
    private StepView stepView;
    /**
     * Index of the current StepView step: 0 is the wallpaper screen, and it grows by one each time
     * a prompt is shown.
     */
    private int stepCounter = 0;
    private TextView termsTextView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog's content is set, so this happens
        // at creation rather than later in the lifecycle.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a host that implements the interface is notified on dismissal; other hosts get no
        // callback.
        if (context instanceof OnWalkthroughListener) {
            onWalkthroughListener = (OnWalkthroughListener) context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Done in onStart because the window exists by then; it makes the dialog cover the
            // whole screen with no visible background.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /*this is the 1st dialog view where user can select their current or recommended wallpaper */
    private TextView welcomeTitleTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logged each time the view is created, so a recreated fragment logs the event again.
        Utils.trackEvent("walkthrough_shown", getActivity());
        View v = inflater.inflate(R.layout.fragment_walkthrough_dialog, container, false);
        startContainer = v.findViewById(com.veldaren.rocketl.R.id.walk_start_container);
        startButton = (Button) v.findViewById(com.veldaren.rocketl.R.id.walk_start_btn);
        wallpaperContainer = v.findViewById(com.veldaren.rocketl.R.id.walk_wallpaper_container);
        progressContainer = (LinearLayout) v.findViewById(com.veldaren.rocketl.R.id.walk_progress_container);
        welcomeTitleTv = (TextView) v.findViewById(com.veldaren.rocketl.R.id.welcome_tv);
        // The layout's title text is used as a format string, with the app name filled into its
        // placeholder.
        welcomeTitleTv.setText(String.format(welcomeTitleTv.getText().toString(), getString(R.string.app_name)));
        skipTv = (TextView) v.findViewById(com.veldaren.rocketl.R.id.walk_wallpaper_skip);
        currentIv = (ImageView) v.findViewById(com.veldaren.rocketl.R.id.wall_current_iv);
        recommendedIv = (ImageView) v.findViewById(com.veldaren.rocketl.R.id.wall_recommended_iv);
        confettiContainer = (ViewGroup) v.findViewById(com.veldaren.rocketl.R.id.walk_confetti_container);
        walkManagerContainer = (FrameLayout) v.findViewById(com.veldaren.rocketl.R.id.walk_manager_content);
        termsTextView = (TextView) v.findViewById(com.veldaren.rocketl.R.id.walk_start_terms);
        // LinkMovementMethod lets taps on the HTML anchors below open their links; without it they
        // render as plain styled text.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsTextView.setText(Html.fromHtml("By continuing you accept our <a href=\"http://launcher-company.example/privacy\">Privacy</a> and <a href=\"http://launcher-company.example/terms\">Terms</a>"));
        // Start hides the welcome elements and fades the wallpaper picker in over 1000 ms from
        // fully transparent.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent("walkthrough_start_tapped", getActivity());
                termsTextView.setVisibility(View.GONE);
                startContainer.setVisibility(View.GONE);
                startButton.setVisibility(View.GONE);
                wallpaperContainer.setAlpha(0.0F);
                wallpaperContainer.setVisibility(View.VISIBLE);

                wallpaperContainer.animate()
                        .setDuration(1000)
                        .alpha(1.0F)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                            }
                        });

                // StepView is shown only when it holds more than one step. With the lists built
                // here that means at least one prompt was queued; if the region answer has not
                // arrived yet, the list has a single entry and the indicator stays hidden.
                if (stepView.getStepCount() > 1) {
                    stepView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Skip is visible only when the current wallpaper could not be read, so the user can still
        // leave this screen.
        skipTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent("walkthrough_recommended_wallpaper_skipped", getActivity());
                wallpaperSelected();
            }
        });

        currentIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent("walkthrough_current_wallpaper_selected", getActivity());
                wallpaperSelected();
            }
        });
        // Final so the recommended-wallpaper listener can read it. When it is true, the sunny
        // image is shown as the recommended wallpaper and the rainy and snowy options stay
        // visible; otherwise those two are hidden.
        final boolean isWeatherTheme = "ThemeLauncher".equals("WeatherThemeLauncher");
        rainyImageView = v.findViewById(com.veldaren.rocketl.R.id.wall_rainy_iv);
        snowyImageView = v.findViewById(com.veldaren.rocketl.R.id.wall_snowy_iv);
        if (isWeatherTheme) {
            recommendedIv.setImageResource(R.drawable.sunny_clear_wallpaper);
        } else {
            rainyImageView.setVisibility(View.GONE);
            snowyImageView.setVisibility(View.GONE);
        }

        recommendedIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent("walkthrough_recommended_wallpaper_selected", getActivity());
                // The bitmap depends on isWeatherTheme: the sunny wallpaper when it is true, else
                // the default recommended wallpaper.
                Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(),
                        isWeatherTheme ? R.drawable.sunny_clear_wallpaper : R.drawable.recomm_wallpaper);

                // setBitmap can throw, for example an IOException. The error is only printed and
                // the walkthrough continues, so a failed set still advances.
                try {
                    wallpaperManager.setBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                wallpaperSelected();
            }
        });

        rainyImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent("walkthrough_recommended_wallpaper_selected", getActivity());
                Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(),
                        R.drawable.rainy_wallpaper);

                try {
                    wallpaperManager.setBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                wallpaperSelected();
            }
        });

        snowyImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent("walkthrough_recommended_wallpaper_selected", getActivity());
                Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(),
                        R.drawable.snowy_wallpaper);

                try {
                    wallpaperManager.setBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                wallpaperSelected();
            }
        });

        // The welcome elements start transparent, and their fade-ins wait for the first layout
        // pass so the animations run on measured views.
        welcomeTitleTv.setAlpha(0);
        startContainer.setAlpha(0);
        startButton.setAlpha(0);
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed straight away so the fade-ins run only on the first layout pass, not on
                // every relayout.
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                welcomeTitleTv.animate().alpha(1).setDuration(1000).start();
                // The button and start container both begin after a 2000 ms delay and finish at
                // 2450 ms, well after the 1000 ms title fade has ended.
                startButton.animate().setStartDelay(2000).alpha(1).setDuration(450).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (isAdded()) {
                        }
                    }
                }).start();

                startContainer.animate().setStartDelay(2000).alpha(1).setDuration(450).start();
            }
        });
        // Looked up after the listeners are set; the start button reads it only on click, by which
        // time it has been assigned.
        stepView = (StepView) v.findViewById(com.veldaren.rocketl.R.id.step_view);

        return v;
    }

    boolean wallpaperSelected = false;

    /**
     * With no queued prompts, the walkthrough is marked as shown and the dialog closes after a
     * pause. Otherwise the picker is hidden and the first prompt is shown. The queue is empty if
     * the region answer has not arrived or was dropped because the fragment was detached.
     */
    private void wallpaperSelected() {
        wallpaperSelected = true;
        if (walkthroughManager.isWalkthroughDone()) {
            new SettingsItemPresenter(LauncherApp.application).setWalkThroughShown(true);
            dismissWithHold();
        } else {
            wallpaperContainer.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
            startManager();
        }
    }

    /**
     * Shows the progress view for 3000 ms and then dismisses. isAdded stops a dismiss on a
     * fragment that was detached during the delay, and the state-loss variant lets the dismiss run
     * even after instance state was saved.
     */
    private void dismissWithHold() {
        wallpaperContainer.setVisibility(View.GONE);
        walkManagerContainer.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
        progressContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            }
        }, 3000);
    }

    /**
     * Moves the step indicator from 0 to 1 for the first prompt. start() leaves that prompt at the
     * head of the manager's queue until onStepFinished removes it.
     */
    private void startManager() {
        stepCounter++;
        stepView.go(stepCounter, true);
        walkManagerContainer.setVisibility(View.VISIBLE);
        WalkthroughPromptView view = walkthroughManager.start();
        if (view != null) {
            // A View can have only one parent, and addView throws if it already has one. The view
            // is therefore detached from any earlier container first.
            if (view.getParent() != null) {
                ViewParent parent = view.getParent();
                ((ViewGroup) parent).removeView(view);
            }
            walkManagerContainer.addView(view);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The step count read here covers the prompts queued by the time the constructor returns;
        // onStepsQueued sets it again when the EEA answer comes later.
        walkthroughManager = new WalkthroughManager(this);
        walkthroughManager.setWalkthroughListener(this);
        // May be 0 here if the region callback has not fired yet; onStepsQueued then rebuilds the
        // list.
        int stepCount = walkthroughManager.getNumberOfSteps();
        List<String> steps = new ArrayList<>();
        // The loop adds one more entry than there are prompts, the extra one standing for the
        // wallpaper screen. For example, 2 queued prompts give 3 entries, indexes 0 to 2.
        for (int i = 0; i <= stepCount; i++) {
            steps.add(" ");
        }
        stepView.setSteps(steps);
        stepCounter = 0;
        wallpaperManager = WallpaperManager.getInstance(getActivity());
        // If reading the wallpaper throws, the current-wallpaper thumbnail is hidden and skip is
        // shown in its place. If it succeeds, skip stays hidden because tapping the current
        // wallpaper already moves on.
        try {
            Drawable wallpaperDrawable = wallpaperManager.getDrawable();
            if (wallpaperDrawable != null) {
                currentIv.setImageDrawable(wallpaperDrawable);
            }
            skipTv.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            currentIv.setVisibility(View.GONE);
            skipTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The prompts are queued once the EEA answer arrives, which may be after onViewCreated.
     */
    void onStepsQueued(int stepCount) {
        // Built the same way as in onViewCreated, with stepCount + 1 entries, so indexes stay
        // aligned with stepCounter.
        List<String> steps = new ArrayList<>();
        for (int i = 0; i <= stepCount; i++) {
            steps.add(" ");
        }
        stepView.setSteps(steps);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The host is told before the base class handles the dismissal.
        if (onWalkthroughListener != null) {
            onWalkthroughListener.onWalkthroughDismiss();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        walkthroughManager.onActivityResult(requestCode, resultCode, data);
    }

    WalkthroughManager walkthroughManager;

    @Override
    public void onWalkthroughFinished() {
        // INVISIBLE hides the indicator while keeping its space in the layout, so the progress
        // view shown by dismissWithHold does not shift.
        stepView.done(true);
        stepView.setVisibility(View.INVISIBLE);
        dismissWithHold();
    }

    @Override
    public void onShowNextStep(WalkthroughPromptView promptView) {
        // The next prompt is appended to the container; earlier prompt views are not removed here.
        stepCounter++;
        stepView.go(stepCounter, true);
        walkManagerContainer.addView(promptView);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        walkthroughManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
