/*
 * Starts screens, fragments, dialogs and flash services directly by class or intent, then checks
 * what they save or what they do to the shadow camera, window and notification state. flashCameras
 * registers camera2 ids that have a flash, cameras sets up legacy Camera infos, and startFlash
 * stores a flash mode before starting StartFlash with TYPE_TEST. host attaches a fragment to a
 * bare AppCompatActivity, open builds an activity and returns its decor view, and hasText searches
 * visible TextViews recursively. Services go through ServiceController: create and startCommand,
 * idle the main looper to let the blink timing run, then destroy, with the torch or camera state
 * checked after each stage.
 */
package ru.almelor.and.app.flashoncallplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.slider.Slider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import ru.almelor.and.app.flashoncallplus.dialogs.DialogSetSensor;
import ru.almelor.and.app.flashoncallplus.objects.MarketFragmentActivity;

/** Older screens and services that the start flow does not open, started by their intents. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensAndServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppPreferences appPref;

    @Before
    public void freshPreferences() {
        AppState.reset();
        appPref = AppPreferences.getInstance();
    }

    @Test
    public void lightSensorDialogSavesChosenValue() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The array lets the lambda count how many times the dialog reports a change.
        int[] changes = {0};
        DialogSetSensor dialog = DialogSetSensor.display(host.getSupportFragmentManager(), () -> changes[0]++);
        shadowOf(Looper.getMainLooper()).idle();
        View view = dialog.getDialog().findViewById(R.id.tvSetLightSensorValueTitle).getRootView();
        assertEquals("> 500lx", text(view, R.id.tvSetLightSensorValueTitle));
        assertTrue(hasText(view, "Room"));

        ((Slider) view.findViewById(R.id.slSetLightValueSensor)).setValue(20f);
        assertEquals(20, appPref.getLightSensorValue(app));
        assertEquals("> 4000lx", text(view, R.id.tvSetLightSensorValueTitle));
        assertEquals(1, changes[0]);
    }

    @Test
    public void lightSensorDialogSurvivesRecreation() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        DialogSetSensor.display(controller.get().getSupportFragmentManager(), () -> { });
        shadowOf(Looper.getMainLooper()).idle();
        // Recreation destroys and rebuilds the activity. The dialog found again by its TAG must
        // still save slider changes.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DialogSetSensor dialog = (DialogSetSensor) controller.get().getSupportFragmentManager().findFragmentByTag(DialogSetSensor.TAG);
        ((Slider) dialog.getDialog().findViewById(R.id.slSetLightValueSensor)).setValue(20f);
        assertEquals(20, appPref.getLightSensorValue(app));
    }

    @Test
    public void settingsCallSavesItsOptions() {
        appPref.setIncomingCallTimeFlash(app, 15);
        appPref.setOverlayFlashIsShow(app, false);
        AppCompatActivity host = host(new SettingsCall());
        assertEquals("15", text(host.getWindow().getDecorView(), R.id.tvTimeCall));

        // With the overlay option saved as false, clicking this box turns it on, and the
        // outgoing-call box turns that switch on.
        host.findViewById(R.id.chbEmergencyOff).performClick();
        host.findViewById(R.id.chbOutgoingCallFlash).performClick();
        ((SeekBar) host.findViewById(R.id.sbTimeFlash)).setProgress(0);
        assertTrue(appPref.isOverlayFlashShow(app));
        assertTrue(appPref.isStateSwitchFlashCallOutgoing(app));
        assertEquals(1, appPref.getIncomingCallTimeFlash(app));
        assertEquals("1", text(host.getWindow().getDecorView(), R.id.tvTimeCall));
    }

    @Test
    public void settingsSmsSavesFlashAndCount() {
        appPref.setStateSwitchFlashSms(app, false);
        AppCompatActivity host = host(new SettingsSms());
        CheckBox flashOnSms = host.findViewById(R.id.checkBoxSmsOnOff);
        assertFalse(flashOnSms.isChecked());

        flashOnSms.performClick();
        ((SeekBar) host.findViewById(R.id.seekBarFlashSms)).setProgress(4);
        assertTrue(appPref.isStateSwitchFlashSms(app));
        assertEquals(4, appPref.getSmsCountFlash(app));
        assertEquals("4", text(host.getWindow().getDecorView(), R.id.textViewFlashSms));
    }

    @Test
    public void otherActivitiesOpenWithTheirText() {
        // With overlay drawing refused, CheckPermission shows its draw-permission description.
        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(hasText(open(CheckPermission.class), app.getString(R.string.permission_draw_description)));
        assertTrue(hasText(open(RedefineFlashModuleActivity.class), "Start"));
        assertTrue(hasText(open(MarketFragmentActivity.class), app.getString(R.string.app_name)));
    }

    @Test
    public void checkPermissionLetsOnOnlyWithCameraAndCallOrSms() {
        ShadowSettings.setCanDrawOverlays(true);
        Activity screen = Robolectric.buildActivity(CheckPermission.class).setup().get();
        View save = screen.findViewById(R.id.btnSavePermission);
        // Without the camera permission, saving shows the camera error and starts no activity.
        save.performClick();
        assertEquals(app.getString(R.string.permission_error_camera),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Granting the camera and SMS permissions is enough for saving to open StartActivity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECEIVE_SMS);
        save.performClick();
        assertEquals(StartActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stoppingOldCamera2FlashesSwitchesTheTorchOff() {
        CameraManager cameras = flashCameras("0");
        for (Class<? extends Service> service : new Class[]{StartFlash23.class, StartEmergencyFlash23.class}) {
            ServiceController<? extends Service> controller = Robolectric.buildService(service,
                    new Intent(app, service).putExtra("type", AppPreferences.TYPE_TEST)).create().startCommand(0, 1);
            // Each service gets up to one second, idled in 5 ms steps, to turn torch "0" on before
            // it is destroyed.
            for (int ms = 0; ms < 1000 && !shadowOf(cameras).getTorchMode("0"); ms += 5) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            }
            assertTrue(service.getSimpleName(), shadowOf(cameras).getTorchMode("0"));
            controller.destroy();
            assertFalse(service.getSimpleName(), shadowOf(cameras).getTorchMode("0"));
        }
        // The notification posted under id 1 must carry an immutable PendingIntent aimed at
        // EmergencyStopServices.
        Notification stop = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertTrue((shadowOf(stop.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        assertEquals(EmergencyStopServices.class.getName(),
                shadowOf(stop.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void oldCamera2EmergencyFlashStopsWhenTorchFails() {
        CameraManager cameras = flashCameras("0");
        ServiceController<StartEmergencyFlash23> controller = Robolectric.buildService(StartEmergencyFlash23.class,
                new Intent(app, StartEmergencyFlash23.class).putExtra("extra_time", 60)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Removing the camera a second into the run makes the next torch switch fail. The service
        // must then stop itself and leave no blinkRunnable queued on blinkHandler.
        shadowOf(cameras).removeCamera("0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        Handler blinks = ReflectionHelpers.getField(controller.get(), "blinkHandler");
        assertFalse(blinks.hasCallbacks(controller.get().blinkRunnable));
    }

    /** Second-camera mode leaves the first id null: stopping must still switch the second torch off. */
    @Test
    public void stoppingStartFlash23OnSecondCameraSwitchesItOff() {
        CameraManager cameras = flashCameras("0", "1");
        appPref.setFlashFacing(app, AppPreferences.FLASH_SIDE_FRONT);
        ServiceController<StartFlash23> controller = Robolectric.buildService(StartFlash23.class,
                new Intent(app, StartFlash23.class).putExtra("type", AppPreferences.TYPE_TEST)).create().startCommand(0, 1);
        for (int ms = 0; ms < 1000 && !shadowOf(cameras).getTorchMode("1"); ms += 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        assertTrue(shadowOf(cameras).getTorchMode("1"));
        controller.destroy();
        assertFalse(shadowOf(cameras).getTorchMode("1"));
    }

    /** Of two back cameras StartFlash opens the first only; the finished pattern stops the service. */
    @Test
    public void startFlashOpensOneCameraAndStopsItself() {
        cameras(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_BACK);
        ServiceController<StartFlash> flash = startFlash(AppPreferences.MODE_STANDARD);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera camera = ReflectionHelpers.getField(flash.get(), "mCamera");
        // Six seconds lets the test pattern finish, and the service then stops itself. Destroying
        // it must release the camera it opened.
        idle(6000);
        assertTrue(shadowOf(flash.get()).isStoppedBySelf());
        flash.destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    /** Both cameras take turns on one preview window, and nothing reopens a camera after the stop. */
    @Test
    public void startFlashBothCamerasKeepOneWindowAndStopForGood() {
        cameras(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        appPref.setFlashFacing(app, AppPreferences.FLASH_SIDE_BOTH);
        ServiceController<StartFlash> flash = startFlash(AppPreferences.MODE_ALTERNATIVE2);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        idle(1500);
        assertEquals(1, windows.getViews().size());
        // The test calls surfaceDestroyed itself before destroy. The window list must then be
        // empty, and after another three seconds mCamera must still be null.
        flash.get().surfaceDestroyed(null);
        flash.destroy();
        assertTrue(windows.getViews().isEmpty());
        idle(3000);
        assertNull(ReflectionHelpers.getField(flash.get(), "mCamera"));
    }

    private CameraManager flashCameras(String... ids) {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // All ids share one characteristics object that reports a flash unit.
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        for (String id : ids) {
            shadowOf(cameras).addCamera(id, flash);
        }
        return cameras;
    }

    private static void cameras(int... facings) {
        // Clearing first drops cameras from earlier tests, and each index i becomes legacy camera
        // id i.
        ShadowCamera.clearCameraInfo();
        for (int i = 0; i < facings.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[i];
            ShadowCamera.addCameraInfo(i, info);
        }
    }

    private ServiceController<StartFlash> startFlash(int flashMode) {
        // The mode is stored before the service is created, so StartFlash reads it when it starts.
        appPref.setFlashMode(app, flashMode);
        return Robolectric.buildService(StartFlash.class,
                new Intent(app, StartFlash.class).putExtra("type", AppPreferences.TYPE_TEST)).create().startCommand(0, 1);
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    @Config(shadows = FlashEffectsTest.LostTorch.class)
    public void oldFanFlashStopsItselfWhenTheCameraIsTaken() {
        // The static flag outlives a test, so it is cleared before and after use. Setting it true
        // while the fan flash runs must make the service stop itself. Destroying it then turns
        // torch "0" off.
        FlashEffectsTest.LostCamera.lost = false;
        CameraManager cameras = flashCameras("0");
        ServiceController<ServiceFanFlash23> fan =
                Robolectric.buildService(ServiceFanFlash23.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(360));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        FlashEffectsTest.LostCamera.lost = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(shadowOf(fan.get()).isStoppedBySelf());
        FlashEffectsTest.LostCamera.lost = false;
        fan.destroy();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    private static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment right away, so its views exist when host returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    private static View open(Class<? extends Activity> cls) {
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        return activity.getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean hasText(View view, String text) {
        // Invisible views and everything under them are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // The match is on the whole text, ignoring case, and the search recurses through every
        // child of a ViewGroup.
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
