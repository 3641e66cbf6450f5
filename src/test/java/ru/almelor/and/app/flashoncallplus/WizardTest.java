/*
 * Robolectric tests that walk the setup wizard by clicking its master buttons and answering each
 * "did it blink?" question. Each test flash is checked through the service intent it starts and
 * its type extra, and the main looper is idled past the flash before answering. The wizard ends by
 * starting ResultHelper with the chosen mode in FLASH_MODE; a further test checks ResultHelper's
 * rate button on its own. Tests share the AppPreferences singleton after AppState.reset(). One
 * test overwrites Build.MANUFACTURER and another temporarily overwrites Build.VERSION.SDK_INT by
 * reflection; the manufacturer is captured in a field and restored after each test, while the SDK
 * level is put back in a finally block.
 */
package ru.almelor.and.app.flashoncallplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The setup wizard: WizardHelperActivity with WizardSettingFragment, its test flashes, the
 * other-apps notification test, and ResultHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    private Application app;
    private final AppPreferences appPref = AppPreferences.getInstance();
    /**
     * Captured when the test object is built, before any test changes it, so tearDown can put the
     * real value back.
     */
    private final String manufacturer = Build.MANUFACTURER;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Undoes the reflective change so later tests see the real manufacturer.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    @Test
    public void newInstall_wizardTestsFlashAndNotification_resultSavesAndStarts() {
        // Accepting the policy and granting permissions, overlay drawing and notification access
        // sets up the new-install state in which PreStartActivity is expected to open the wizard.
        appPref.setPrivacyPoliceStateAccept(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        // The secure setting lists granted listeners as package/class, which is how notification
        // access is granted for this app here.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationListener.class.getName());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // With this manufacturer the wizard shows a battery help dialog near its end, answered
        // further down.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");

        Robolectric.buildActivity(PreStartActivity.class).setup();
        Intent toWizard = shadowOf(app).getNextStartedActivity();
        assertEquals(WizardHelperActivity.class.getName(), toWizard.getComponent().getClassName());
        Activity wizard = Robolectric.buildActivity(WizardHelperActivity.class, toWizard).setup().get();

        click(wizard, R.id.btnMaster); // hello
        click(wizard, R.id.btnMaster); // standard mode: start
        assertEquals(AppPreferences.MODE_STANDARD, appPref.getFlashMode(app));
        Intent test = nextService(StartFlashNew.class, AppPreferences.TYPE_TEST);
        StartFlashNew flash = Robolectric.buildService(StartFlashNew.class, test).create().startCommand(0, 1).get();
        // 120 ms lets the test flash turn the torch on before the camera is read.
        idle(120);
        Camera camera = ReflectionHelpers.getField(flash, "mCamera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // 5000 ms runs the test flash to its end; then the wizard shows its description and the
        // service has been stopped.
        idle(5000);
        assertEquals(app.getString(R.string.master_is_flash_work), text(wizard, R.id.tvMasterDescription));
        assertEquals(StartFlashNew.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        click(wizard, R.id.btnMasterLeft); // yes: other apps, notification access is on
        click(wizard, R.id.btnMaster);
        // Enabling other apps adds the app's own package to the database and posts one
        // notification; feeding that notification to NotificationListener must start a flash with
        // TYPE_OTHER_APP for this package.
        assertNotNull(DatabaseHelper.getInstance(app).getAppWithFlash(app.getPackageName()));
        StatusBarNotification[] posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
        assertEquals(1, posted.length);
        Robolectric.buildService(NotificationListener.class).create().get().onNotificationPosted(posted[0]);
        Intent otherApp = nextService(StartFlashNew.class, AppPreferences.TYPE_OTHER_APP);
        assertEquals(app.getPackageName(), otherApp.getStringExtra("idApp"));
        idle(5000);
        // After the test flash ends, the app's own package is removed from the database again.
        assertNull(DatabaseHelper.getInstance(app).getAppWithFlash(app.getPackageName()));

        click(wizard, R.id.btnMasterLeft); // yes: battery help for this maker
        AlertDialog battery = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(battery.isShowing());
        // Closing the battery dialog with the negative button ends the wizard, which starts
        // ResultHelper and finishes itself.
        battery.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        Intent toResult = shadowOf(app).getNextStartedActivity();
        assertEquals(AppPreferences.MODE_STANDARD, toResult.getIntExtra(ResultHelper.FLASH_MODE, -1));
        assertTrue(wizard.isFinishing());

        Activity result = Robolectric.buildActivity(ResultHelper.class, toResult).setup().get();
        // A supported mode shows the support layout and the congratulation, and the result screen
        // keeps MODE_STANDARD and marks the app as APP_CURRENT.
        assertEquals(View.VISIBLE, result.findViewById(R.id.llSupportLayout).getVisibility());
        assertEquals(View.VISIBLE, result.findViewById(R.id.tvResultCongratulation).getVisibility());
        assertEquals(AppPreferences.MODE_STANDARD, appPref.getFlashMode(app));
        assertEquals(AppPreferences.APP_CURRENT, appPref.getAppStatus(app));
        click(result, R.id.btnStartApp);
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Once the app status is current, a new PreStartActivity goes straight to StartActivity
        // instead of the wizard.
        Robolectric.buildActivity(PreStartActivity.class).setup();
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recreatedWizard_returnFromAccessSettings_reportsResult() {
        ActivityController<WizardHelperActivity> controller = Robolectric.buildActivity(WizardHelperActivity.class).setup();
        // The first click happens before recreation, so recreate restores a wizard that already
        // left its first screen.
        click(controller.get(), R.id.btnMaster);
        controller.recreate();
        WizardHelperActivity wizard = controller.get();
        // Exactly one fragment after recreation shows the restored wizard does not add a second
        // fragment on top of the restored one.
        assertEquals(1, wizard.getSupportFragmentManager().getFragments().size());

        click(wizard, R.id.btnMaster); // hello
        click(wizard, R.id.btnMaster); // standard mode: start
        idle(5000);
        click(wizard, R.id.btnMasterLeft); // yes: other apps, no notification access
        // Without notification access, answering yes for other apps shows the notification-off
        // text.
        assertEquals(app.getString(R.string.wizard_other_app_notif_off), text(wizard, R.id.tvMasterDescription));
        click(wizard, R.id.btnMaster); // switch on: notification access settings, granted there
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationListener.class.getName());
        // Pausing and resuming imitates returning from the settings screen; on resume the wizard
        // checks access again and shows the notification-on text.
        controller.pause().resume();
        assertEquals(app.getString(R.string.wizard_other_app_notif_on), text(wizard, R.id.tvMasterDescription));
        click(wizard, R.id.btnMaster);
        idle(5000);
        click(wizard, R.id.btnMasterLeft); // yes
        // The result intent carries MODE_STANDARD even though the activity was recreated during
        // the walk.
        assertEquals(AppPreferences.MODE_STANDARD, shadowOf(app).getNextStartedActivity().getIntExtra(ResultHelper.FLASH_MODE, -1));
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void noModuleWorks_mode3NotSaved_camera2OnlyAboveApi22() {
        Activity wizard = walkToAlternative2Answer();
        click(wizard, R.id.btnMasterRight); // no: API 35 offers camera2
        click(wizard, R.id.btnMaster);
        // Answering no after alternative 2 saves the camera2 mode, whose test flash is
        // StartFlashNew23 with TYPE_TEST.
        assertEquals(AppPreferences.MODE_CAMERA2_MODULE, appPref.getFlashMode(app));
        nextService(StartFlashNew23.class, AppPreferences.TYPE_TEST);
        idle(5000);
        click(wizard, R.id.btnMasterRight); // no
        Intent toResult = shadowOf(app).getNextStartedActivity();
        // A no for camera2 too ends with NOT_SUPPORT_FLASH, and the result screen then shows only
        // the not-supported layout and leaves the status APP_NEW.
        assertEquals(AppPreferences.NOT_SUPPORT_FLASH, toResult.getIntExtra(ResultHelper.FLASH_MODE, -1));

        Activity result = Robolectric.buildActivity(ResultHelper.class, toResult).setup().get();
        assertEquals(View.VISIBLE, result.findViewById(R.id.llNotSupportLayout).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.llSupportLayout).getVisibility());
        assertEquals(AppPreferences.APP_NEW, appPref.getAppStatus(app));

        wizard = walkToAlternative2Answer();
        int sdk = Build.VERSION.SDK_INT;
        // The SDK level is lowered only around the one click and restored in finally, so the rest
        // of this test and later tests run at the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            click(wizard, R.id.btnMasterRight); // no: API 22 has no camera2 step
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(AppPreferences.NOT_SUPPORT_FLASH, shadowOf(app).getNextStartedActivity().getIntExtra(ResultHelper.FLASH_MODE, -1));
        // At level 22 the wizard skips the camera2 test flash, so no service was started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void rateWithoutStoreApp_opensStoreWebPage() {
        // With activity checks on, starting an intent that no activity resolves fails, so only the
        // web page intent registered below can open.
        shadowOf(app).checkActivities(true);
        Uri page = Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        // The fake browser resolves only this exact view intent for the store page of this
        // package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
        Activity result = Robolectric.buildActivity(ResultHelper.class,
                new Intent(app, ResultHelper.class).putExtra(ResultHelper.FLASH_MODE, 0)).setup().get();
        click(result, R.id.btnRateApp);
        assertEquals(page, shadowOf(app).getNextStartedActivity().getData());
    }

    /** Standard mode and alternative 2 are tested; the "did it blink?" question after alternative 2 is shown. */
    private Activity walkToAlternative2Answer() {
        Activity wizard = Robolectric.buildActivity(WizardHelperActivity.class).setup().get();
        click(wizard, R.id.btnMaster);
        click(wizard, R.id.btnMaster);
        nextService(StartFlashNew.class, AppPreferences.TYPE_TEST);
        idle(5000);
        click(wizard, R.id.btnMasterRight); // no
        click(wizard, R.id.btnMaster);
        assertEquals(AppPreferences.MODE_ALTERNATIVE2, appPref.getFlashMode(app));
        nextService(StartFlashNew.class, AppPreferences.TYPE_TEST);
        idle(5000);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.btnMasterRight).getVisibility());
        return wizard;
    }

    /**
     * Takes the next recorded service intent and checks its class and its type extra; the default
     * of -1 makes a missing extra fail the check.
     */
    private Intent nextService(Class<?> cls, int type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getIntExtra("type", -1));
        return intent;
    }

    /**
     * Asserting visibility first makes a click on a button that the current step hides fail, and
     * idling afterwards runs the work the click posted.
     */
    private static void click(Activity activity, int id) {
        View button = activity.findViewById(id);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper clock by the given time, running every task due within it.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
