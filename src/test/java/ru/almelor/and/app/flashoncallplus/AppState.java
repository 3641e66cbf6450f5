package ru.almelor.and.app.flashoncallplus;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps static fields from test to test, and the app's singletons keep the first
 * test's Context: every test starts with a call to reset().
 */
public final class AppState {

    public static void reset() {
        // The preferences' handle is cleared rather than the instance replaced: receivers that
        // Robolectric keeps registered hold the instance itself.
        AppPreferences pref = AppPreferences.getInstance();
        // These field names are read by reflection, so renaming them in AppPreferences breaks this
        // at run time, not at compile time.
        ReflectionHelpers.setField(pref, "mSettings", null);
        ReflectionHelpers.setField(pref, "editor", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(EventsFactory.class, "instance", null);
        // Reset like the other statics, because it would otherwise carry over from one test to the
        // next.
        AccessibilityReceiver.lastNotification = "";
    }
}
