/*
 * Builds the settings list and carries out each row's action. Once the view exists, the fragment
 * asks the tracker whether the user is inside the EEA and, if so, whether consent was given. Only
 * after that answer does it fill the RecyclerView from SettingsItemPresenter. Consent rows open a
 * consent request, and every other row opens a confirmation dialog. Its positive button dispatches
 * on the row text to a handler that flips the stored setting through the presenter, changes the
 * clicked row's icon or label in place, and starts or stops the matching service, overlay or
 * activity.
 */
package com.veldaren.rocketl.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.myhomescreen.theme.R;
import com.veldaren.framework.instrumentation.GdprConsentCallback;
import com.veldaren.framework.instrumentation.GdprLocationCallback;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.customcontent.QuickShortcutOverlayView;
import com.veldaren.rocketl.eventracking.LauncherTracker;
import com.veldaren.rocketl.lockscreen.LockScreenService;
import com.veldaren.rocketl.lockscreen.LockScreenSetActivity;
import com.veldaren.rocketl.windowalert.WindowAlertManager;

public class SettingsLauncherFragment extends Fragment {

    private SettingsAdapter.OnItemEventListener itemEventListener;
    private SettingsAdapter recyclerAdapter;
    private RecyclerView mainRecyclerView;
    private SettingsItemPresenter settingsPresenter;
    /**
     * Set when LockScreenSetActivity is started, so that onActivityResult can reach the
     * lock-screen row icon; null before then.
     */
    private ImageView lockscreenImageView;
    private LauncherTracker tracker;

    public static SettingsLauncherFragment newInstance() {
        return new SettingsLauncherFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One presenter per fragment instance, built on the application context and shared by
        // initRecyclerView and all the toggle handlers.
        settingsPresenter = new SettingsItemPresenter(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View returnView;
        returnView = inflater.inflate(R.layout.fragment_settings_launcher, container, false);
        mainRecyclerView = (RecyclerView) returnView.findViewById(com.veldaren.rocketl.R.id.recyclerView_settings_launcher_main);
        return returnView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is created before the status request because initRecyclerView hands it to
        // the adapter, and that can happen as soon as a callback fires.
        initItemListener();
        LauncherApp launcherApp = ((LauncherApp) getActivity().getApplication());
        // The tracker must be set before initGdprStatusRequest, which reads it straight away.
        tracker = launcherApp.getAppComponent().getLauncherTracker();
        initGdprStatusRequest();
    }

    private void initGdprStatusRequest() {
        // Outside the EEA the list is built with (false, false). Inside it, granted consent gives
        // (true, true), and a denial or an error both give (true, false).
        tracker.tracker.isInEuropeanEconomicArea(new GdprLocationCallback() {
            @Override
            public void onLocationDetermined(boolean insideEea) {
                if (insideEea) {
                    tracker.tracker.hasGrantedGdprConsent(new GdprConsentCallback() {
                        @Override
                        public void onConsentGranted() {
                            initRecyclerView(true, true);
                        }

                        @Override
                        public void onConsentDenied() {
                            initRecyclerView(true, false);
                        }

                        @Override
                        public void onConsentError(String error) {
                            initRecyclerView(true, false);
                        }
                    });
                } else {
                    initRecyclerView(false, false);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Matches the request code used in handleLockScreenPosClick. Only a successful result that
        // names a non-empty unlock type turns the icon on; a cancelled or empty result leaves the
        // icon as it was.
        if (requestCode == 56001 && resultCode == Activity.RESULT_OK && data != null) {
            String mechanism = data.getStringExtra("pref_unlock_type");
            if (!TextUtils.isEmpty(mechanism) && lockscreenImageView != null) {
                lockscreenImageView.setImageResource(R.drawable.ic_settings_lockscreen_on);
            }
        }
    }

    /**
     * Creates the adapter on first use and returns that same one afterwards, so every rebuild of
     * the list keeps a single adapter.
     */
    private SettingsAdapter getRecyclerAdapter() {
        if( recyclerAdapter != null) {
            return recyclerAdapter;
        } else {
            recyclerAdapter = new SettingsAdapter();
            return recyclerAdapter;
        }
    }

    private void handleDialogPositiveClick(View view, SettingsItemModel settingsItemModel) {
        ImageView settingImageView = view.findViewById(com.veldaren.rocketl.R.id.imageView_settings_item);
        TextView settingTextView = view.findViewById(com.veldaren.rocketl.R.id.textView_settings_item);
        // The search-engine row is matched on the part before ': ', because
        // handleSearchEnginePosClick writes "label: choice" into it. For example, "Label: Value"
        // splits to ["Label", "Value"], while text without ': ' gives a one-element array holding
        // the whole text.
        final String[] formattedItemText = settingsItemModel.getText().split(": ");

        // A row whose text matches none of these labels does nothing when confirmed.
        if (getString(R.string.settings_pref_lockscreen).equals(settingsItemModel.getText())) {
            handleLockScreenPosClick(settingImageView, settingsItemModel);
        } else if (getString(R.string.settings_pref_news).equals(settingsItemModel.getText())) {
            handleNewsContentPosClick(settingImageView);
        } else if (getString(R.string.settings_pref_search_engine).equals(formattedItemText[0])) {
            handleSearchEnginePosClick(settingTextView);
        } else if (getString(R.string.settings_pref_email_overlay).equals(settingsItemModel.getText())) {
            handleEmailOverlayPosClick(settingImageView);
        } else if (getString(R.string.settings_pref_quick_shortcut).equals(settingsItemModel.getText())) {
            handleQuickDrawerClick(settingImageView);
        }

    }

    private void handleSearchEnginePosClick(TextView textView) {
        final SettingsDialogListFragment fragment = SettingsDialogListFragment.newInstance(textView.getText().toString());
        fragment.setItemClickListener(new SettingsDialogListFragment.OnItemClickListener() {
            @Override
            public void onItemClick(SettingsItemModel itemModel) {
//              TODO move to string inside of resources
                final String settingText = getActivity().getApplicationContext().getResources().getString(R.string.settings_pref_search_engine) + ": " + itemModel.getText();
                // The label is rebuilt as the search-engine label, then ': ', then the chosen
                // name, which is the shape handleDialogPositiveClick splits to recognise this row
                // next time.
                textView.setText(settingText);
                // The presenter stores the choice's data string, while the row and the toast show
                // its display text.
                settingsPresenter.setEnabledSearchEngine(itemModel.getDataString());
                Toast.makeText(getActivity().getApplicationContext(), itemModel.getText() + " is now default Search.", Toast.LENGTH_SHORT).show();
            }
        });
        fragment.show(getFragmentManager(), SettingsDialogListFragment.class.getSimpleName());
    }

    private void handleLockScreenPosClick(ImageView imageView, SettingsItemModel settingsItemModel) {
        final Intent serviceIntent = new Intent(getActivity().getApplicationContext(), LockScreenService.class);
        final boolean isSettingEnabled = settingsPresenter.isLockscreenEnabled();
        // When the lock screen is on, a click turns it straight off; only turning it on asks for
        // an unlock type first.
        if(isSettingEnabled) {
            // Disabling stores an empty unlock type together with the flag.
            settingsPresenter.setLockScreenEnabled(false, "");
            getActivity().stopService(serviceIntent);
            imageView.setImageResource(R.drawable.ic_settings_lockscreen_off);
        } else {
            final SettingsDialogListFragment fragment = SettingsDialogListFragment.newInstance(settingsItemModel.text);
            fragment.setItemClickListener(new SettingsDialogListFragment.OnItemClickListener() {
                @Override
                public void onItemClick(SettingsItemModel itemModel) {
                    // "Swipe" is enabled, its service started and the icon set at once. Any other
                    // choice goes to LockScreenSetActivity, and only that result can switch the
                    // icon on.
                    if (itemModel.text.equals("Swipe")) {
                        settingsPresenter.setLockScreenEnabled(true, itemModel.text);
                        ContextCompat.startForegroundService(getActivity(), serviceIntent);
                        imageView.setImageResource(R.drawable.ic_settings_lockscreen_on);
                    }
                    else {
                        // Kept in a field because the icon is changed later in onActivityResult,
                        // after this callback has returned.
                        lockscreenImageView = imageView;
                        Intent setIntent = new Intent(getActivity(), LockScreenSetActivity.class);
                        setIntent.putExtra("pref_unlock_type", itemModel.getText());
                        startActivityForResult(setIntent, 56001);
                    }
                }
            });
            fragment.show(getFragmentManager(), SettingsDialogListFragment.class.getSimpleName());
        }
    }

    private void handleNewsContentPosClick(final ImageView settingImageView) {
        // The news toggle asks for a second confirmation after the row's own dialog, and nothing
        // changes until it is confirmed.
        SettingsDialogFragment dialogFragment = SettingsDialogFragment.newInstance(getString(R.string.settings_pref_confirmation));
        dialogFragment.setConfirmationButtonClickListener(new SettingsDialogFragment.ConfirmationButtonClickListener() {
            @Override
            public void clickConfirmation() {
                // Requires the host to be SettingsLauncherActivity, or this cast throws.
                SettingsLauncherActivity settingsLauncherActivity = (SettingsLauncherActivity) getActivity();
                settingsLauncherActivity.finish();
                Intent newsIntent = new Intent(getActivity(), MainLauncher.class);
                // The stored flag is inverted, and the old value picks the branch. If news was on
                // (true), it is saved as false, the icon turns off, and the main launcher starts
                // with the DISABLE_NEWS action and event news_content_disabled.
                boolean isSettingEnabled = settingsPresenter.isNewsContentEnabled();
                settingsPresenter.setNewsContentEnabled(!isSettingEnabled);
                if (isSettingEnabled) {
                    settingImageView.setImageResource(R.drawable.ic_settings_news_off);
                    newsIntent.setAction("com.myhomescreen.theme.action.DISABLE_NEWS");
                    newsIntent.putExtra("extra_event", "news_content_disabled");
                } else {
                    settingImageView.setImageResource(R.drawable.ic_settings_news_on);
                    newsIntent.setAction("com.myhomescreen.theme.action.ENABLE_NEWS");
                    newsIntent.putExtra("extra_event","news_content_enabled");
                }
                newsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(newsIntent);
            }
        });
        dialogFragment.show(getFragmentManager(), SettingsDialogFragment.class.getSimpleName() + ".confirmation");
    }

    private void handleEmailOverlayPosClick(ImageView settingImageView) {
        // Saves the inverse of the stored flag, then picks the icon from the old value, so true
        // becomes false and shows the off icon.
        final boolean isSettingEnabled = settingsPresenter.isEmailOverlayEnabled();
        settingsPresenter.setEmailOverlayEnabled(!isSettingEnabled);
        if(isSettingEnabled) {
            settingImageView.setImageResource(R.drawable.ic_settings_email_overlay_off);
            // Turning the overlay off also removes any inbox-count alert window that is showing.
            WindowAlertManager.getInstance().removeAlert("inbox_count_alert");
        } else {
            settingImageView.setImageResource(R.drawable.ic_settings_email_overlay_on);
        }
    }

    private void handleQuickDrawerClick(ImageView settingImageView) {
        // This branch tests the new state: a stored false becomes true, which shows the on icon
        // and opens the overlay with the app list held by LauncherApp.
        final boolean isSettingEnabled = settingsPresenter.isQuickShortcutOverlayEnabled();
        settingsPresenter.setQuickShortcutWindowOverlay(!isSettingEnabled);
        if(!isSettingEnabled) {
            settingImageView.setImageResource(R.drawable.ic_slide_drawer_right_on);
            WindowAlertManager.getInstance().removeAlert("inbox_count_alert");

            QuickShortcutOverlayView.Companion.showOverlay(
                    getActivity(),
                    ((LauncherApp) getActivity().getApplication()).appInfoList);
        } else {
            // Turning the setting off takes the shortcut overlay off the screen.
            settingImageView.setImageResource(R.drawable.ic_slide_drawer_right_off);
            QuickShortcutOverlayView.Companion.removeOverlay();
        }
    }

    private void initItemListener() {
        itemEventListener = new SettingsAdapter.OnItemEventListener() {
            @Override
            public void onClick(final View view, final SettingsItemModel settingsRecyclerItem) {
                // The grant and revoke rows both open the consent request. Every other row first
                // shows a confirmation dialog and acts only when its positive button is pressed.
                final boolean isGrantConsentRow = settingsRecyclerItem.text.equals(getString(R.string.settings_pref_gdpr_consent_grant));
                if (isGrantConsentRow) {
                    requestGdprDialog();
                } else {
                    final boolean isRevokeConsentRow = settingsRecyclerItem.text.equals(getString(R.string.settings_pref_gdpr_consent_revoke));
                    if (isRevokeConsentRow) {
                        requestGdprDialog();
                    } else {
                        showNewDialog(view, settingsRecyclerItem);
                    }
                }

            }
        };
    }

    private void requestGdprDialog() {
        // Whatever the outcome, the consent state is queried again, so the list is rebuilt from
        // the new state.
        tracker.tracker.requestGdprConsent(getActivity(), new GdprConsentCallback() {
            @Override
            public void onConsentGranted() {
                initGdprStatusRequest();
            }

            @Override
            public void onConsentDenied() {
                initGdprStatusRequest();
            }

            @Override
            public void onConsentError(String error) {
                initGdprStatusRequest();
            }
        });
    }

    /**
     * Can run more than once: on the first status answer and after each consent request. Each run
     * gives the reused adapter a fresh item list.
     */
    private void initRecyclerView(boolean isInsideEea, boolean gdprGranted) {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(LauncherApp.application.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        final SettingsAdapter settingsAdapter = getRecyclerAdapter();
        settingsAdapter.setSettingsRecyclerItems(settingsPresenter.getItemModelList(isInsideEea, gdprGranted)); // Collect settings item models from the presenter
        settingsAdapter.setOnItemEventListener(itemEventListener); // set Event Listeners
        mainRecyclerView.setAdapter(settingsAdapter);
        // The count check stops repeated rebuilds from stacking extra dividers.
        if (mainRecyclerView.getItemDecorationCount() == 0) {
            final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity().getApplicationContext(), DividerItemDecoration.VERTICAL);
            mainRecyclerView.addItemDecoration(dividerItemDecoration);
        }
        mainRecyclerView.setLayoutManager(linearLayoutManager);
    }

    private void showNewDialog(final View view, final SettingsItemModel settingsRecyclerItem) {

        // The dialog takes the row text. The clicked row view is passed on so that the handlers
        // can change its icon or label without rebinding the adapter.
        SettingsDialogFragment dialogFragment = SettingsDialogFragment.newInstance(settingsRecyclerItem.getText());
        dialogFragment.setDialogButtonClickListener(new SettingsDialogFragment.DialogButtonClickListener() {
            @Override
            public void clickPositive() {
                handleDialogPositiveClick(view, settingsRecyclerItem);
            }
        });

        dialogFragment.show(getFragmentManager(), SettingsDialogFragment.class.getSimpleName());
    }

}
