/*
 * Covers the launch sequence of PreStartActivity: a privacy dialog, an overlay-permission screen
 * and a runtime-permission screen. It then starts WizardHelperActivity or StartActivity, according
 * to AppPreferences.getAppStatus comparing the stored version. UpdatesFunction migrates settings
 * and rules for older stored versions. Robolectric shadows supply settings, permissions, dialogs
 * and started intents, and each test inspects the latest AlertDialog and the next started activity
 * after AppState.reset.
 */
package ru.almelor.and.app.flashoncallplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Locale;

/** The app's start: PreStartActivity, AppPreferences.getAppStatus and UpdatesFunction. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    /**
     * Asset pages the policy WebView loads for each language.
     */
    private static final String POLICY_EN = "file:///android_asset/privacy_policy_en.html";
    private static final String POLICY_RU = "file:///android_asset/privacy_policy_ru.html";

    private Application app;
    private AppPreferences appPref;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        appPref = AppPreferences.getInstance();
    }

    @Test
    public void firstLaunchAcceptsPolicyGetsPermissionsAndOpensWizard() {
        // Without overlay permission, the overlay screen is shown after the policy is accepted.
        ShadowSettings.setCanDrawOverlays(false);
        PreStartActivity activity = Robolectric.buildActivity(PreStartActivity.class).setup().get();

        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        WebView page = privacy.findViewById(R.id.wvPrivacy);
        TextView lang = privacy.findViewById(R.id.tvLangPrivacy);
        assertEquals(POLICY_EN, shadowOf(page).getLastLoadedUrl());
        // Tapping the label switches the page to Russian and relabels it "EN", the language
        // offered next.
        lang.performClick();
        assertEquals(POLICY_RU, shadowOf(page).getLastLoadedUrl());
        assertEquals("EN", lang.getText().toString());
        click(privacy, DialogInterface.BUTTON_POSITIVE);
        assertTrue(appPref.isPrivacyPoliceAccept(app));

        // overlay screen: its button opens the system settings; on return the check runs again
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llPrestartMain).getVisibility());
        activity.findViewById(R.id.btnGrantPermission).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // idleFor advances the clock so work delayed after the settings result can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        // permission screen (camera, calls, microphone; no SMS row): Continue is refused until the camera is granted
        assertEquals(View.GONE, activity.findViewById(R.id.llPermSms).getVisibility());
        // The message shown for the refused Continue names the missing camera permission.
        activity.findViewById(R.id.btnSavePermission).performClick();
        assertEquals(activity.getString(R.string.permission_error_camera),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        activity.findViewById(R.id.chbPermCamera).performClick();
        // Ticking the camera box requests CAMERA alone.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Camera and phone state are granted but not the microphone, and Continue still proceeds.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        activity.findViewById(R.id.btnSavePermission).performClick();

        assertEquals(WizardHelperActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(5, appPref.getIncomingCallTimeBetweenFlicker(app)); // settings were reset
    }

    @Test
    public void currentInstallOpensMainScreen() {
        grantAll();
        // A stored current version means no dialog, straight to the main screen.
        appPref.setAppVersion(app, AppPreferences.CURRENT_VERSION);
        PreStartActivity activity = Robolectric.buildActivity(PreStartActivity.class).setup().get();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(StartActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateMigratesSettingsAndShowsWhatsNew() {
        grantAll();
        // Stored version 30 takes the update path: MODE_ALTERNATIVE becomes MODE_ALTERNATIVE2, and
        // a pause of 7 becomes 4.
        appPref.setAppVersion(app, 30);
        appPref.setFlashMode(app, AppPreferences.MODE_ALTERNATIVE);
        appPref.setIncomingCallTimeBetweenFlicker(app, 7);
        PreStartActivity activity = Robolectric.buildActivity(PreStartActivity.class).setup().get();

        assertEquals(AppPreferences.MODE_ALTERNATIVE2, appPref.getFlashMode(app));
        assertEquals(4, appPref.getIncomingCallTimeBetweenFlicker(app));
        // versions before 38 are first sent to the notification access settings
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextActivity().getAction());

        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        // The what's-new dialog names the installed version.
        assertEquals(activity.getString(R.string.update_app_version_name, activity.getAppVersionName()),
                ((TextView) whatsNew.findViewById(R.id.tvUpdateVersion)).getText().toString());
        click(whatsNew, DialogInterface.BUTTON_POSITIVE);
        // Only after what's-new is confirmed is the stored version raised to current, and the main
        // screen opened.
        assertEquals(AppPreferences.CURRENT_VERSION, appPref.getAppVersion(app));
        assertEquals(StartActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void russianPolicyFirstAndExitLeavesItUnaccepted() {
        Locale locale = Locale.getDefault();
        // A Ukrainian locale opens the Russian policy first; the default locale is restored in
        // finally.
        Locale.setDefault(new Locale("uk"));
        try {
            PreStartActivity activity = Robolectric.buildActivity(PreStartActivity.class).setup().get();
            AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(POLICY_RU, shadowOf((WebView) privacy.findViewById(R.id.wvPrivacy)).getLastLoadedUrl());
            assertEquals("EN", ((TextView) privacy.findViewById(R.id.tvLangPrivacy)).getText().toString());

            // Declining finishes the activity, leaves the policy unaccepted and starts nothing.
            click(privacy, DialogInterface.BUTTON_NEGATIVE);
            assertTrue(activity.isFinishing());
            assertFalse(appPref.isPrivacyPoliceAccept(app));
            assertNull(nextActivity());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void appStatusFollowsStoredVersion() {
        // The table probes two boundaries. 16 counts as new and 17 as an update; 43 is current and
        // 44 is again an update.
        assertEquals(AppPreferences.APP_NEW, appPref.getAppStatus(app)); // nothing stored
        int[][] cases = {{16, AppPreferences.APP_NEW}, {17, AppPreferences.APP_UPDATE},
                {43, AppPreferences.APP_CURRENT}, {44, AppPreferences.APP_UPDATE}};
        for (int[] c : cases) {
            appPref.setAppVersion(app, c[0]);
            assertEquals("version " + c[0], c[1], appPref.getAppStatus(app));
        }
    }

    @Test
    public void eachMigrationCoversOnlyItsVersions() {
        // Two launcher apps put rows for both packages in the database, so rules can be stored for
        // them.
        addLauncherApp("com.example.alarm");
        addLauncherApp("com.example.mail");
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        db.updateDBAppInPhone();
        // A plain Activity is enough to host UpdatesFunction.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();

        // {stored version, flash mode after, pause after, alarm rule kept}
        int[][] cases = {{33, 2, 1, 0}, {37, 2, 2, 0}, {5, 1, 2, 1}, {38, 1, 2, 1}};
        for (int[] c : cases) {
            appPref.setAppVersion(app, c[0]);
            appPref.setFlashMode(app, AppPreferences.MODE_ALTERNATIVE);
            appPref.setIncomingCallTimeBetweenFlicker(app, 2);
            // Deleting and re-adding gives each case exactly one alarm rule and one mail rule.
            db.deleteAppWithFlash("com.example.alarm");
            db.deleteAppWithFlash("com.example.mail");
            db.addAppWithFlash(rule("com.example.alarm", true));
            db.addAppWithFlash(rule("com.example.mail", false));

            new UpdatesFunction(activity).update();

            String version = "version " + c[0];
            assertEquals(version, c[1], appPref.getFlashMode(app));
            assertEquals(version, c[2], appPref.getIncomingCallTimeBetweenFlicker(app));
            assertEquals(version, c[3] == 1, db.getAppWithFlash("com.example.alarm") != null);
            assertNotNull(version, db.getAppWithFlash("com.example.mail"));
        }
    }

    private void grantAll() {
        // Accepted policy, overlay permission and camera let PreStartActivity skip its policy and
        // permission screens.
        appPref.setPrivacyPoliceStateAccept(app);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    private static void click(AlertDialog dialog, int button) {
        // Idling after the click runs what the button queued, such as the next dialog or activity
        // start.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextActivity() {
        // Robolectric removes the intent it returns, so repeated calls walk the started activities
        // in order; the result is null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private void addLauncherApp(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.activityInfo.applicationInfo.nonLocalizedLabel = packageName;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /**
     * Rule with count 3 and a name equal to the package; alarm marks the one that older-version
     * migrations may remove.
     */
    private static AppWithFlash rule(String packageName, boolean alarm) {
        AppWithFlash rule = new AppWithFlash();
        rule.setPackagename(packageName);
        rule.setNameapp(packageName);
        rule.setCountflash(3);
        rule.setAlarm(alarm);
        return rule;
    }
}
