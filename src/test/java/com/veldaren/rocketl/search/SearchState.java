package com.veldaren.rocketl.search;

/** Drops the search singletons so the next use binds the current test's application. */
public final class SearchState {
    private SearchState() {
    }

    public static void reset() {
        try {
            java.lang.reflect.Field prefs = PreferenceManager.class.getDeclaredField("mInstance");
            prefs.setAccessible(true);
            prefs.set(null, null);
            java.lang.reflect.Field history = HistoryDatabase.class.getDeclaredField("instance");
            history.setAccessible(true);
            history.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
