/*
 * Asks the user for a star rating, then either sends them to the app's store page or hands off to
 * FeedbackDialogFragment. onCreateView binds the views and installs a button handler for the bar's
 * starting rating. ratingBarChange then replaces that handler each time the user changes the
 * stars, so the button acts on the latest whole-star value captured by linkUserToStore. Ratings
 * above 3 open the store, and 3 or fewer open the feedback dialog. Each click is tracked with the
 * star count in the event name.
 */
package com.veldaren.rocketl.ratings;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.myhomescreen.theme.R;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.util.Utils;

public class RatingsDialogFragment extends DialogFragment {

    /**
     * Set in onCreateView and read later by the listeners, so they are only valid once the view
     * has been created.
     */
    private RatingBar ratingBar;
    private ImageView closeDialog;
    private Button ratingButton;
    private TextView ratingTextView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Window window = getDialog().getWindow();
        if (window != null) {
            // This runs after the dialog window exists, so the enter and exit animations come from
            // R.style.DialogAnimation.
            window.getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_rating_dialog, container, false);
        ratingBar = view.findViewById(com.veldaren.rocketl.R.id.rating_rb);
        closeDialog = view.findViewById(com.veldaren.rocketl.R.id.rating_exit_iv);
        ratingButton = view.findViewById(com.veldaren.rocketl.R.id.rating_btn);
        ratingTextView = view.findViewById(com.veldaren.rocketl.R.id.rating_tv);

        // Back presses and outside touches do not dismiss the dialog, so only the close icon or
        // the rating button end it.
        setCancelable(false);

        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                Utils.trackEvent("ratings_dialog_exit", getActivity(), false);
            }
        });

        //If user taps the button before choosing star ratings
        int starRating = Math.round(ratingBar.getRating());
        // Math.round of the layout's starting rating: with 0 stars this gives 0, which is not
        // above 3, so a tap opens the feedback dialog.
        linkUserToStore(ratingButton, starRating);
        ratingBarChange();
        return view;
    }

    private void ratingBarChange() {
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float stars, boolean fromUser) {
                // The setRating calls below fire this listener again with fromUser false, and this
                // check makes those calls do nothing instead of recursing.
                if (fromUser) {

                    // Rounds partial stars up, so dragging to 3.5 becomes 4 and the switch below
                    // then takes case 4.
                    ratingBar.setRating((float) Math.ceil(stars));

                    // Zero stars becomes one, because ceil(0) is 0. Without this the switch would
                    // match no case and the button would keep its previous handler.
                    if (stars < 1.0f) {
                        ratingBar.setRating(1.0f);
                    }

                    // Cases 1 to 3 share the "bad" button text and differ only in the caption,
                    // while 4 and 5 use the "good" button text.
                    switch ((int) Math.ceil(ratingBar.getRating())) {

                        case 1:
                            ratingButton.setText(getActivity().getApplicationContext().getResources().getString(R.string.rating_button_bad));
                            ratingTextView.setText(getActivity().getApplicationContext().getResources().getString(R.string.rating_one_star));
                            linkUserToStore(ratingButton, 1);
                            break;
                        case 2:
                            ratingButton.setText(getActivity().getApplicationContext().getResources().getString(R.string.rating_button_bad));
                            ratingTextView.setText(getActivity().getApplicationContext().getResources().getString(R.string.rating_two_star));
                            linkUserToStore(ratingButton, 2);
                            break;
                        case 3:
                            ratingButton.setText(getActivity().getApplicationContext().getResources().getString(R.string.rating_button_bad));
                            ratingTextView.setText(getActivity().getApplicationContext().getResources().getString(R.string.rating_three_stars));
                            linkUserToStore(ratingButton, 3);
                            break;
                        case 4:
                            ratingButton.setText(getActivity().getApplicationContext().getResources().getString(R.string.rating_button_good));
                            ratingTextView.setText(getActivity().getApplicationContext().getResources().getString(R.string.rating_four_stars));
                            linkUserToStore(ratingButton, 4);
                            break;
                        case 5:
                            // Five stars is logged to AppEventsLogger as soon as it is chosen,
                            // separately from the event tracked when the button is clicked.
                            AppEventsLogger.newLogger(LauncherApp.application).logEvent("ratings_dialog_stars_5");
                            ratingButton.setText(getActivity().getApplicationContext().getResources().getString(R.string.rating_button_good));
                            ratingTextView.setText(getActivity().getApplicationContext().getResources().getString(R.string.rating_five_stars));
                            linkUserToStore(ratingButton, 5);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Replaces any earlier click listener on the button. starRating is captured per call, so each
     * rating change installs a listener bound to that value.
     */
    private void linkUserToStore(Button ratingButton, final int starRating) {
        ratingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.trackEvent("ratings_dialog_stars_" + starRating, getActivity(), false);
                // For example, 4 or 5 goes to the store, while 0 to 3 goes to the feedback dialog.
                if (starRating > 3) {
                    Uri uri = null;
                    try {
                        // Tries the market scheme first, which an installed store app handles.
                        uri = Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName());
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        // When no app handles market links, the same details page opens over http,
                        // with the app's own package name.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext().getPackageName())));
                    } finally {
                        // The finally block dismisses the dialog whether the first launch worked
                        // or the fallback ran.
                        RatingsDialogFragment.this.getDialog().dismiss();
                    }
                } else {
                    RatingsDialogFragment.this.getDialog().dismiss();
                    // The rating dialog is dismissed before the feedback dialog is shown, so the
                    // two never appear together.
                    FeedbackDialogFragment feedbackDialog = new FeedbackDialogFragment();
                    feedbackDialog.setCancelable(true);

                    AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
                    // The cast requires the host activity to be an AppCompatActivity, and the
                    // fragment tag is the settings feedback string.
                    feedbackDialog.show(appCompatActivity.getSupportFragmentManager(), appCompatActivity.getApplicationContext().getResources().getString(R.string.settings_pref_feedback));
                }
            }
        });
    }
}
