/*
 * Tests the path from a stored flash rule for another app to the torch. Each test writes a rule to
 * the database and hands a notification or accessibility event from that app to the listener or
 * receiver. It then checks the service intent that was started, runs that service against shadowed
 * cameras, and advances the main looper clock. The addRule helper fixes the flash count at 2, so
 * the torch-counting loop expects exactly two off-to-on edges.
 */
package ru.almelor.and.app.flashoncallplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Other apps' notifications and alarms: rule in the database → keyword check → flash service → torch. */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsFlashTest {

    Application app;
    NotificationListener listener;

    @Before
    public void setUp() {
        // Reset runs before the application and a fresh listener are fetched, so each test starts
        // from the state AppState.reset leaves.
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        listener = Robolectric.setupService(NotificationListener.class);
    }

    @Test
    public void matchingNotificationFlashesTheRuleCount() {
        addRule("com.example.chat", false, EventsFactory.EVENT_MESSAGE);
        // A back-facing camera at id 0 gives StartFlashNew's Camera-based path a device to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        // "Missed call" fails the message event's keyword check, so no service is started for it.
        post("com.example.chat", "Ann", "Missed call");
        assertNull(shadowOf(app).getNextStartedService());

        post("com.example.chat", "Ann", "New message");
        Intent flash = shadowOf(app).getNextStartedService();
        assertEquals(StartFlashNew.class.getName(), flash.getComponent().getClassName());
        assertEquals(AppPreferences.TYPE_OTHER_APP, flash.getIntExtra("type", 0));
        assertEquals("com.example.chat", flash.getStringExtra("idApp"));

        // The loop samples every 25 ms for 2 s and counts rising edges of torch mode read from the
        // private mCamera field. A null camera counts as off. With countflash 2 the torch goes on
        // twice and must be off when the loop ends.
        StartFlashNew service = Robolectric.buildService(StartFlashNew.class, flash).create().startCommand(0, 1).get();
        int flashes = 0;
        boolean on = false;
        for (int ms = 0; ms < 2000; ms += 25) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Camera camera = ReflectionHelpers.getField(service, "mCamera");
            boolean now = camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
            if (now && !on) flashes++;
            on = now;
        }
        assertEquals(2, flashes);
        assertFalse(on);
    }

    @Test
    public void alarmThroughAccessibilityFlashesInMode4() {
        // This mode routes an alarm to StartFlashNew23 and the CameraManager torch instead of the
        // Camera object.
        AppPreferences.getInstance().setFlashMode(app, AppPreferences.MODE_CAMERA2_MODULE);
        addRule("com.example.clock", true);
        // Camera "0" reports a flash unit, so the camera2 service can switch its torch.
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", chars);

        // The rule is an alarm rule with no keywords, and "Alarm 07:00" passes getPermissionAlarm,
        // so this accessibility event alone must start the flash.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.example.clock");
        event.getText().add("Alarm 07:00");
        Robolectric.setupService(AccessibilityReceiver.class).onAccessibilityEvent(event);
        Intent flash = shadowOf(app).getNextStartedService();
        assertEquals(StartFlashNew23.class.getName(), flash.getComponent().getClassName());
        assertEquals(AppPreferences.TYPE_ALARM, flash.getIntExtra("type", 0));

        Robolectric.buildService(StartFlashNew23.class, flash).create().startCommand(0, 1);
        // The torch is on 150 ms after start and off once a further 5 s have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    /** An app with no rule, a repeat of the last text and a notification with no text start nothing. */
    @Test
    public void notificationsThatStartNoFlash() {
        addRule("com.example.chat", false, EventsFactory.EVENT_MESSAGE);
        // A package with no rule starts nothing, even with matching text.
        post("com.example.other", "Ann", "New message");
        assertNull(shadowOf(app).getNextStartedService());

        post("com.example.chat", "Ann", "New message");
        assertEquals(AppPreferences.TYPE_OTHER_APP, shadowOf(app).getNextStartedService().getIntExtra("type", 0));
        // The same title and text again from the same app is taken as a repeat and starts nothing.
        post("com.example.chat", "Ann", "New message");
        assertNull(shadowOf(app).getNextStartedService());

        // A bare Notification carries no title or text extras.
        Notification empty = new Notification();
        listener.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 3, null, 0, 0,
                empty, Process.myUserHandle(), null, 0L));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Fixed timings of count 2, flicker 4 and pause 8. With no keywords given (the alarm case),
     * the rule has an empty list.
     */
    private void addRule(String pkg, boolean alarm, Integer... keywords) {
        AppWithFlash rule = new AppWithFlash();
        rule.setPackagename(pkg);
        rule.setCountflash(2);
        rule.setTimeflicker(4);
        rule.setTimebetweenflicker(8);
        rule.setAlarm(alarm);
        rule.setListKeywords(new ArrayList<>(Arrays.asList(keywords)));
        DatabaseHelper.getInstance(app).addAppWithFlash(rule);
    }

    private void post(String pkg, String title, String text) {
        // Every post uses notification id 1 and channel "c", so only the package, title and text
        // vary.
        Notification n = new Notification.Builder(app, "c").setContentTitle(title).setContentText(text).build();
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0L));
    }
}
