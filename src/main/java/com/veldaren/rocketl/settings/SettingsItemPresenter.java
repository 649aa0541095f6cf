/*
 * Reads and writes the launcher's settings in one private SharedPreferences file and turns them
 * into SettingsItemModel rows for the settings screen and its choice dialogs. Each getter returns
 * a stored value, or a fixed default when the key is absent. Each setter edits one key (two for
 * the lockscreen) and commits with apply, which writes asynchronously. getItemModelList builds the
 * main rows from the current flags, while getSearchEngineSelections and getUnlockSelections build
 * dialog rows from string-array resources and pair each search-engine name with its query URL. The
 * same URL literals decide the label of the current engine, so both mappings must change together.
 */
package com.veldaren.rocketl.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.myhomescreen.theme.R;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.search.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class SettingsItemPresenter {

    /**
     * Holds the application context taken in the constructor, so a presenter kept longer than an
     * activity does not hold on to that activity.
     */
    private Context context;
    private SharedPreferences sharedPreferences;

    public SettingsItemPresenter(Context context) {
        this.context = context.getApplicationContext();
        init();
    }

    /**
     * Called once from the constructor; every getter and setter relies on sharedPreferences
     * already being set.
     */
    private void init() {
        sharedPreferences = context.getSharedPreferences("com.myhomescreen.theme.prefs", Context.MODE_PRIVATE);
    }

    /**
     * Row order is news, search engine, lockscreen, email overlay, quick shortcut, then consent. News is added only when the package
     * name is neither the base package nor contains "news". The consent row is added only inside
     * the EEA.
     */
    public List<SettingsItemModel> getItemModelList(boolean isLocationInsideEea, boolean isGrantedGdprConsent) {
        // A fresh list is built on each call, so callers can change it without affecting later
        // calls.
        List<SettingsItemModel> itemModels = new ArrayList<>();

        if (!LauncherApp.application.getPackageName().equals("com.myhomescreen.theme")
                && !LauncherApp.application.getPackageName().contains("news")) {
            itemModels.add(getNewsContentModel());
        }
        itemModels.add(getSearchEngineSelectionModel());
        // Each toggle row's icon follows the stored flag at call time, so the list must be rebuilt
        // to show a change.
        itemModels.add(getToggleModel(R.string.settings_pref_lockscreen, isLockscreenEnabled(), R.drawable.ic_settings_lockscreen_on, R.drawable.ic_settings_lockscreen_off));
        itemModels.add(getToggleModel(R.string.settings_pref_email_overlay, isEmailOverlayEnabled(), R.drawable.ic_settings_email_overlay_on, R.drawable.ic_settings_email_overlay_off));
        itemModels.add(getToggleModel(R.string.settings_pref_quick_shortcut, isQuickShortcutOverlayEnabled(), R.drawable.ic_slide_drawer_right_on, R.drawable.ic_slide_drawer_right_off));

        // isGrantedGdprConsent matters only when this is true, since getGdprModel is its only
        // reader.
        if (isLocationInsideEea) {
            itemModels.add(getGdprModel(isGrantedGdprConsent));
        }

        return itemModels;
    }

    public boolean isLockscreenEnabled() {
        return sharedPreferences.getBoolean("pref_lockscreen", false);
    }

    /**
     * Defaults to true when the key has never been written.
     */
    public boolean isNewsContentEnabled() {
        return sharedPreferences.getBoolean("pref_news_service", true) || "com.myhomescreen.theme".contains("news");
    }

    public String getEnabledSearchEngine() {
        // When no engine has been chosen, this returns the same default URL that
        // getSearchEngineSelections gives any name it does not recognise.
        return sharedPreferences.getString("pref_search_engine", "https://search.yahoo.com/yhs/search?hspart=YOUR_PARTNER_ID&hsimp=yhs-browser&q=");
    }

    /**
     * Returns null until setLockScreenEnabled is called with a non-empty mechanism.
     */
    public String getUnlockMechanism() {
        return sharedPreferences.getString("pref_unlock_mechanism", null);
    }

    /**
     * Returns 0 when no PIN has been stored.
     */
    public int getLockscreenPin() {
        return sharedPreferences.getInt("pref_lockscreen_pin", 0);
    }

    public String getLockscreenPattern() {
        return sharedPreferences.getString("pref_lockscreen_pattern", null);
    }

    /**
     * Returns -1 when no backup value has been stored.
     */
    public int getLockScreenBackup() {
        return sharedPreferences.getInt("pref_lockscreen_backup", -1);
    }

    public boolean isLockBackupEnabled() {
        return sharedPreferences.getBoolean("pref_lock_backup_enabled", false);
    }

    /**
     * The email and quick-shortcut overlays default to on, unlike the lockscreen, which defaults
     * to off.
     */
    public boolean isEmailOverlayEnabled() {
        return sharedPreferences.getBoolean("pref_email_window_overlay", true);
    }

    public boolean hasShownWalkthrough() {
        return sharedPreferences.getBoolean("pref_walkthrough_shown", false);
    }

    public boolean isQuickShortcutOverlayEnabled() {
        return sharedPreferences.getBoolean("pref_quick_shortcut_window_overlay", true);
    }

    public boolean hasThemePromptBeenShown() {
        return sharedPreferences.getBoolean("pref_theme_prompt_shown", false);
    }

    /**
     * Each prompt flag reads false until its setter runs, and the setter writes one key with
     * apply.
     */
    public void setThemePromptShown(boolean isShown) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_theme_prompt_shown", isShown);
        editor.apply();
    }

    public boolean hasRatingPromptBeenShown() {
        return sharedPreferences.getBoolean("pref_rating_prompt_shown", false);
    }

    public void setRatingPromptShown(boolean isShown) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_rating_prompt_shown", isShown);
        editor.apply();
    }

    public boolean hasRightSwipePromptBeenShown() {
        return sharedPreferences.getBoolean("pref_right_swipe_shown", false);
    }

    public void setRightSwipeShown(boolean isShown) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_right_swipe_shown", isShown);
        editor.apply();
    }

    public boolean hasLockscreenPromptBeenShown() {
        return sharedPreferences.getBoolean("pref_lockscreen_prompt_shown", false);
    }

    public void setLockscreenPromptShown(boolean isShown) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_lockscreen_prompt_shown", isShown);
        editor.apply();
    }

    public void setLockScreenEnabled(boolean isEnabled, String unlockMechanism) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_lockscreen", isEnabled);
        // An empty or null mechanism leaves the stored one unchanged, so disabling the lockscreen
        // keeps the previous choice.
        if (!TextUtils.isEmpty(unlockMechanism)) {
            editor.putString("pref_unlock_mechanism", unlockMechanism);
        }
        editor.apply();
    }

    private SettingsItemModel getNewsContentModel() {
        SettingsItemModel itemModel = new SettingsItemModel();
        itemModel.setText(context.getString(R.string.settings_pref_news));
        // Reads the raw flag, without the extra check in isNewsContentEnabled, to choose the on or
        // off icon.
        boolean shouldShowNews = sharedPreferences.getBoolean("pref_news_service", true);
        if (shouldShowNews) {
            itemModel.setDrawable(R.drawable.ic_settings_news_on);
        } else {
            itemModel.setDrawable(R.drawable.ic_settings_news_off);
        }

        return itemModel;
    }

    /**
     * Shared by the lockscreen, email-overlay and quick-shortcut rows: the label comes from
     * textRes, and the icon is drawableOn when isEnabled and drawableOff otherwise.
     */
    private SettingsItemModel getToggleModel(int textRes, boolean isEnabled, int drawableOn, int drawableOff) {
        SettingsItemModel itemModel = new SettingsItemModel();
        itemModel.setText(context.getString(textRes));
        itemModel.setDrawable(isEnabled ? drawableOn : drawableOff);
        return itemModel;
    }

    public void setNewsContentEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_news_service", isEnabled);
        editor.apply();
    }

    private SettingsItemModel getSearchEngineSelectionModel() {
        SettingsItemModel itemModel = new SettingsItemModel();
        String enabledEngine = getEnabledSearchEngine();
        String engineName;
        // Maps the stored URL back to a display name by exact string match, and any URL matching
        // none of the three literals, the default included, gets the fourth name. Example: a
        // stored second URL yields the search-engine label, then ": ", then that name, which is
        // the form SettingsDialogFragment splits. The URL itself travels as the data string.
        if ("https://www.google.com/search?client=ThemeLauncher&ie=UTF-8&oe=UTF-8&q=".equals(enabledEngine)) {
            engineName = "Google";
        } else if ("https://www.bing.com/search?q=".equals(enabledEngine)) {
            engineName = "Bing";
        } else if ("https://duckduckgo.com/?t=ThemeLauncher&q=".equals(enabledEngine)) {
            engineName = "DuckDuckGo";
        } else {
            engineName = "Yahoo";
        }
        itemModel.setText(context.getResources().getString(R.string.settings_pref_search_engine) + ": " + engineName);
        itemModel.setDrawable(R.drawable.ic_settings_search_engine);
        itemModel.setDataString(enabledEngine);
        return itemModel;
    }

    List<SettingsItemModel> getSearchEngineSelections() {
        List<SettingsItemModel> dialogItems = new ArrayList<>();
        String[] searchEngines = context.getResources().getStringArray(R.array.array_search_engines);
        // Each name from the array gets its URL as the data string; a name other than the three
        // compared gets the default URL, so an unknown entry maps to the default engine.
        for (String searchEngine : searchEngines) {
            SettingsItemModel itemModel = new SettingsItemModel();
            itemModel.setText(searchEngine);
            if ("Google".equals(searchEngine)) {
                itemModel.setDataString("https://www.google.com/search?client=ThemeLauncher&ie=UTF-8&oe=UTF-8&q=");
            } else if ("Bing".equals(searchEngine)) {
                itemModel.setDataString("https://www.bing.com/search?q=");
            } else if ("DuckDuckGo".equals(searchEngine)) {
                itemModel.setDataString("https://duckduckgo.com/?t=ThemeLauncher&q=");
            } else {
                itemModel.setDataString("https://search.yahoo.com/yhs/search?hspart=YOUR_PARTNER_ID&hsimp=yhs-browser&q=");
            }
            dialogItems.add(itemModel);
        }

        return dialogItems;
    }

    public List<SettingsItemModel> getUnlockSelections() {
        List<SettingsItemModel> dialogItems = new ArrayList<>();
        String[] screenUnlocks = context.getResources().getStringArray(R.array.array_screen_unlocks);
        for (String screenUnlock : screenUnlocks) {
            SettingsItemModel itemModel = new SettingsItemModel();
            itemModel.setText(screenUnlock);
            // A name other than these three gets no drawable set on its model.
            if (screenUnlock.equals("Swipe")) {
                itemModel.setDrawable(R.drawable.ic_lockscreen_swipe);
            } else if (screenUnlock.equals("PIN")) {
                itemModel.setDrawable(R.drawable.ic_lockscreen_pin);
            } else if (screenUnlock.equals("Pattern")) {
                itemModel.setDrawable(R.drawable.ic_lockscreen_pattern);
            }
            dialogItems.add(itemModel);
        }

        return dialogItems;
    }

    /**
     * The PIN, pattern and backup setters each write a single key; a null pattern is later read
     * back as null by getLockscreenPattern.
     */
    public void setLockScreenPin(int pin) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("pref_lockscreen_pin", pin);
        editor.apply();
    }

    public void setLockScreenPattern(String pattern) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("pref_lockscreen_pattern", pattern);
        editor.apply();
    }

    public void setLockScreenBackup(int backup) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("pref_lockscreen_backup", backup);
        editor.apply();
    }

    public void setLockBackupEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_lock_backup_enabled", isEnabled);
        editor.apply();
    }

    /**
     * Stores the URL in this file and also passes it to the search package's PreferenceManager, so
     * both places hold the same engine.
     */
    public void setEnabledSearchEngine(String searchEngineUrl) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("pref_search_engine", searchEngineUrl);
        editor.apply();
        PreferenceManager.getInstance(LauncherApp.application).setSearchEngine(searchEngineUrl);
    }

    public void setEmailOverlayEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_email_window_overlay", isEnabled);
        editor.apply();
    }

    private SettingsItemModel getGdprModel(boolean isGrantedGdprConsent) {
        SettingsItemModel itemModel = new SettingsItemModel();

        // The label, icon and tint all flip on one flag: with consent granted, the row offers
        // revoking it under a check icon; otherwise it offers granting it under a warning icon.
        itemModel.setText(context.getString(isGrantedGdprConsent ?
                R.string.settings_pref_gdpr_consent_revoke : R.string.settings_pref_gdpr_consent_grant));

        if (isGrantedGdprConsent) {
            itemModel.setDrawable(R.drawable.ic_check);
            itemModel.setDrawableTint(ContextCompat.getColor(context, R.color.primary));
        } else {
            itemModel.setDrawable(R.drawable.ic_warning_white_24dp);
            itemModel.setDrawableTint(ContextCompat.getColor(context, R.color.yellowish));
        }

        return itemModel;
    }

    public void setWalkThroughShown(boolean isShown) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_walkthrough_shown", isShown);
        editor.apply();
    }

    /**
     * Writes the key that isQuickShortcutOverlayEnabled reads, whose default is true.
     */
    public void setQuickShortcutWindowOverlay(boolean isEnabled) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_quick_shortcut_window_overlay", isEnabled);
        editor.apply();
    }
}
