/*
 * End-to-end checks of call, SMS and emergency flashes. setUp clears the app singletons and the
 * receiver's static phone state, then installs one back camera. Most tests send a broadcast
 * through receive, take the service the receiver asked for with assertStarted or startNext, build
 * it with Robolectric, and advance the paused main looper with idle while countFlashes samples the
 * torch. The shadow application queues started and stopped services, and each getNext call takes
 * one off, so every receive is followed by exactly one assertStarted and no started intent is
 * carried into the next check.
 */
package ru.almelor.and.app.flashoncallplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Calls and SMS flash the torch: phone-state and SMS broadcasts go to the real CallSmsReceiver,
 * the service it starts runs as the system would start it, and the torch is read from the
 * shadow camera (Camera API) or camera manager (camera2, mode 4).
 */
@RunWith(RobolectricTestRunner.class)
public class CallSmsFlashTest {
    // SMS-DELIVER PDUs from 5554, GSM 7-bit text
    static final String SMS_HELLO = "00040481554500004210702100000005C8329BFD06";
    /**
     * The tests expect this PDU to start the emergency flash for 60 seconds under the default
     * keyword, and a plain SMS flash once the keyword is changed.
     */
    static final String SMS_FLASHON_60 = "0004048155450000421070210000000A6676788E7EBB413618";
    static final String SMS_FLASHON = "000404815545000042107021000000076676788E7EBB01";
    /**
     * With the keyword set to "help", the tests expect this PDU to give a 10-second emergency
     * flash.
     */
    static final String SMS_HELP_10 = "00040481554500004210702100000007E8321B0E8AC100";

    Application app;
    AppPreferences appPref;

    @Before
    public void setUp() {
        // Must run first: the singletons are rebuilt on their next use, so they pick up this
        // test's application.
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        // MainReceiver keeps its last phone state in static fields; left over from an earlier
        // test, a RINGING here could be dropped as a repeat or taken for a second line.
        ReflectionHelpers.setStaticField(MainReceiver.class, "lastState", TelephonyManager.EXTRA_STATE_IDLE);
        ReflectionHelpers.setStaticField(MainReceiver.class, "isIncoming", false);
        appPref = AppPreferences.getInstance();
        // Every test starts with camera 0 as the only camera, facing back; tests that need more
        // add or replace cameras after this.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void ringingCallFlashesStoredPatternUntilAnswered() {
        appPref.settingsByMaster(app, AppPreferences.MODE_ALTERNATIVE2);
        // The overlay is off, so no window is added and only the torch is checked.
        appPref.setOverlayFlashIsShow(app, false);
        receive(phone(TelephonyManager.EXTRA_STATE_RINGING));
        ServiceController<StartFlashNew> flash = startNext(StartFlashNew.class, "type", AppPreferences.TYPE_INCOMING_CALL);
        // stored pattern: on 3*25 = 75 ms, off 5*50 = 250 ms, first toggle after 100 ms
        List<Boolean> seen = new ArrayList<>();
        // Toggles fall at 100 (on), 175 (off), 425 (on) and 500 ms (off); samples at 150, 300, 450
        // and 600 ms land in on, off, on, off phases.
        for (int i = 0; i < 4; i++) {
            idle(150);
            seen.add(torch(flash));
        }
        assertEquals(Arrays.asList(true, false, true, false), seen);
        // Five seconds later the torch still comes on: a ringing flash runs until the phone state
        // changes.
        idle(5000);
        assertTrue(countFlashes(() -> torch(flash), 1000) > 0);

        // Read while the service runs, so release and flash mode can be checked after destroy.
        Camera camera = ReflectionHelpers.getField(flash.get(), "mCamera");
        receive(phone(TelephonyManager.EXTRA_STATE_OFFHOOK));
        // The receiver only asks for the stop; Robolectric does not destroy the service, so
        // destroy plays the system's part next.
        assertEquals(StartFlashNew.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        flash.destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void overlayStopButtonEndsRingingFlash() {
        appPref.settingsByMaster(app, AppPreferences.MODE_STANDARD);
        appPref.setOverlayFlashIsShow(app, true);
        receive(phone(TelephonyManager.EXTRA_STATE_RINGING));
        ServiceController<StartFlashNew> flash = startNext(StartFlashNew.class, "type", AppPreferences.TYPE_INCOMING_CALL);
        // The shadow window manager lists every view added as a window, which is how the overlay
        // is found.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, windows.getViews().size());
        View overlay = windows.getViews().get(0);
        assertTrue(countFlashes(() -> torch(flash), 800) > 0);

        Camera camera = ReflectionHelpers.getField(flash.get(), "mCamera");
        overlay.findViewById(R.id.ivBtnOverlay).performClick();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(windows.getViews().isEmpty());
        // After the click, a full second passes with no rising torch edge.
        assertEquals(0, countFlashes(() -> torch(flash), 1000));
    }

    /** The overlay comes back on the next start after its stop button removed it. */
    @Test
    public void overlayShownAgainOnNextStartAfterStopButton() {
        appPref.settingsByMaster(app, AppPreferences.MODE_STANDARD);
        appPref.setOverlayFlashIsShow(app, true);
        receive(phone(TelephonyManager.EXTRA_STATE_RINGING));
        Intent ring = assertStarted(StartFlashNew.class, "type", AppPreferences.TYPE_INCOMING_CALL);
        ServiceController<StartFlashNew> flash = Robolectric.buildService(StartFlashNew.class, ring).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        windows.getViews().get(0).findViewById(R.id.ivBtnOverlay).performClick();
        assertTrue(windows.getViews().isEmpty());
        // A second start on the same instance, as the system delivers a repeat start to a running
        // service; the overlay must be added again.
        flash.startCommand(0, 2);
        assertEquals(1, windows.getViews().size());
        assertTrue(countFlashes(() -> torch(flash), 800) > 0);
    }

    /** Only the first of two back cameras is opened; both-camera mode keeps one hidden preview window. */
    @Test
    public void oneCameraAndOnePreviewWindowAtATime() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A second back camera at id 1; the assertion below expects only id 0 to be opened.
        ShadowCamera.addCameraInfo(1, info);
        appPref.settingsByMaster(app, AppPreferences.MODE_STANDARD);
        receive(sms(SMS_HELLO));
        startNext(StartFlashNew.class, "type", AppPreferences.TYPE_INCOMING_SMS).destroy();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // The same info object is turned front-facing and set again for id 1, so both-camera mode
        // has one back and one front camera.
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, info);
        appPref.settingsByMaster(app, AppPreferences.MODE_ALTERNATIVE2);
        appPref.setFlashFacing(app, AppPreferences.FLASH_SIDE_BOTH);
        receive(sms(SMS_HELLO));
        ServiceController<StartFlashNew> flash = startNext(StartFlashNew.class, "type", AppPreferences.TYPE_INCOMING_SMS);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // After 1.5 s of flashing exactly one preview window exists, and destroy removes it.
        idle(1500);
        assertEquals(1, windows.getViews().size());
        flash.destroy();
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void outgoingCallFlashesStoredCountWhenSwitchedOn() {
        appPref.settingsByMaster(app, AppPreferences.MODE_STANDARD);
        appPref.setStateSwitchFlashCallOutgoing(app, true);
        appPref.setCountFlashOutgoingCall(app, 2);
        receive(phone(TelephonyManager.EXTRA_STATE_OFFHOOK));
        ServiceController<StartFlashNew> flash = startNext(StartFlashNew.class, "type", AppPreferences.TYPE_OUTGOING_CALL);
        Camera camera = ReflectionHelpers.getField(flash.get(), "mCamera");
        // Exactly two rising edges in 3 s, after which the service has stopped itself.
        assertEquals(2, countFlashes(() -> torch(flash), 3000));
        assertTrue(shadowOf(flash.get()).isStoppedBySelf());
        flash.destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void newSmsFlashesStoredCountOnCamera2() throws Exception {
        CameraManager cameras = camera2();
        appPref.setSmsCountFlash(app, 4);
        // The torch starts off, so the first flash counts as a rising edge.
        cameras.setTorchMode("0", false);

        receive(sms(SMS_HELLO));
        startNext(StartFlashNew23.class, "type", AppPreferences.TYPE_INCOMING_SMS);
        // Four on-transitions of camera "0", ending with the torch off.
        assertEquals(4, countFlashes(() -> shadowOf(cameras).getTorchMode("0"), 3000));
        assertTrue(!shadowOf(cameras).getTorchMode("0"));
    }

    /** A second SMS while the first still waits replaces its pattern; the finished pattern stops the service. */
    @Test
    public void secondSmsOnCamera2RestartsPatternAndServiceStopsItself() throws Exception {
        CameraManager cameras = camera2();
        appPref.setSmsCountFlash(app, 4);
        cameras.setTorchMode("0", false);

        receive(sms(SMS_HELLO));
        ServiceController<StartFlashNew23> flash = startNext(StartFlashNew23.class, "type", AppPreferences.TYPE_INCOMING_SMS);
        // The second SMS arrives 100 ms into the first pattern.
        idle(100);
        receive(sms(SMS_HELLO));
        // The same service instance gets the second start, as a running service would from the
        // system.
        flash.withIntent(assertStarted(StartFlashNew23.class, "type", AppPreferences.TYPE_INCOMING_SMS)).startCommand(0, 2);
        idle(150); // counted from here: the new pattern starts at 300 ms
        assertEquals(4, countFlashes(() -> shadowOf(cameras).getTorchMode("0"), 3000));
        assertTrue(!shadowOf(cameras).getTorchMode("0"));
        assertTrue(shadowOf(flash.get()).isStoppedBySelf());
        flash.destroy();
    }

    @Test
    public void emergencySmsFlashesGivenSecondsUntilNotificationStops() throws Exception {
        appPref.settingsByMaster(app, AppPreferences.MODE_STANDARD);
        receive(sms(SMS_FLASHON_60));
        ServiceController<StartEmergencyFlash> flash = startNext(StartEmergencyFlash.class, "extra_time", 60);
        // At 45 s of a 60 s flash the torch still comes on.
        idle(45000);
        assertTrue(countFlashes(() -> torch(flash), 1000) > 0);

        // The emergency flash posts notification id 1; its content intent starts
        // EmergencyStopServices with the stop key.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        notification.contentIntent.send();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(EmergencyStopServices.INTENT_EMERGENCY_STOP, stop.getIntExtra(EmergencyStopServices.INTENT_EMERGENCY_KEY, 0));
        Robolectric.buildService(EmergencyStopServices.class, stop).create().startCommand(0, 1);
        List<String> stopped = new ArrayList<>();
        // Drains the whole stopped queue, as the stop service may stop more than one service.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; )
            stopped.add(i.getComponent().getClassName());
        assertTrue(stopped.contains(StartEmergencyFlash.class.getName()));
        Camera camera = ReflectionHelpers.getField(flash.get(), "mCamera");
        flash.destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void emergencyFlashStopsItselfWithoutABackCamera() {
        appPref.settingsByMaster(app, AppPreferences.MODE_STANDARD);
        // Camera 0 is replaced by a front camera, leaving no back camera, so the emergency flash
        // has nothing to open and stops itself.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ServiceController<StartEmergencyFlash> flash = emergency(StartEmergencyFlash.class, 60);
        assertTrue(shadowOf(flash.get()).isStoppedBySelf());
    }

    @Test
    public void emergencyFlashOpensOneOfTwoBackCameras() {
        appPref.settingsByMaster(app, AppPreferences.MODE_STANDARD);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);
        emergency(StartEmergencyFlash.class, 60);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void emergencyTwoCameraFlashKeepsOneOverlay() {
        appPref.settingsByMaster(app, AppPreferences.MODE_ALTERNATIVE2);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // Opening and releasing camera 1 writes flash parameters saying it supports torch, so
        // checkFlashFront sees a front flash before the emergency starts.
        Camera frontCamera = Camera.open(1);
        frontCamera.getParameters().set("flash-mode", Camera.Parameters.FLASH_MODE_OFF);
        frontCamera.getParameters().set("flash-mode-values", "off,torch");
        frontCamera.release();
        assertTrue(appPref.checkFlashFront(app));
        emergency(StartEmergencyFlash.class, 60);
        // After 2.6 s of two-camera flashing exactly one overlay window exists.
        idle(2600);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, windows.getViews().size());
    }

    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        boolean busy;

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            if (busy) throw new RuntimeException("camera busy");
            super.setParameters(parameters);
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void emergencyFlashStopsWhenCameraRefusesTorch() {
        appPref.settingsByMaster(app, AppPreferences.MODE_STANDARD);
        ServiceController<StartEmergencyFlash> flash = emergency(StartEmergencyFlash.class, 60);
        idle(1000);
        Camera camera = ReflectionHelpers.getField(flash.get(), "mCamera");
        ((ShadowBusyCamera) Shadow.extract(camera)).busy = true;
        idle(1500);
        assertTrue(shadowOf(flash.get()).isStoppedBySelf());
        Handler handFlash = ReflectionHelpers.getField(flash.get(), "handFlash");
        // The flash runnable must not stay queued on handFlash once the service has stopped
        // itself.
        assertFalse(handFlash.hasCallbacks(ReflectionHelpers.getField(flash.get(), "runnable")));
        flash.destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void emergencyCamera2FlashRestartsWithOneLoop() {
        CameraManager cameras = camera2();
        ServiceController<StartEmergencyFlashNew23> flash = emergency(StartEmergencyFlashNew23.class, 10);
        idle(1000);
        // A second start at 1 s of a 10 s flash; sampling from 6.5 s still finds the torch coming
        // on.
        flash.startCommand(0, 2);
        idle(5500);
        assertTrue(countFlashes(() -> shadowOf(cameras).getTorchMode("0"), 1000) > 0);
    }

    @Test
    public void emergencyCamera2FlashStopsWhenTorchFails() {
        CameraManager cameras = camera2();
        ServiceController<StartEmergencyFlashNew23> flash = emergency(StartEmergencyFlashNew23.class, 60);
        idle(1000);
        // With camera "0" removed, setTorchMode fails on the next toggle, and the service must
        // stop itself and unqueue its runnable.
        shadowOf(cameras).removeCamera("0");
        idle(1500);
        assertTrue(shadowOf(flash.get()).isStoppedBySelf());
        Handler handFlash = ReflectionHelpers.getField(flash.get(), "handFlash");
        assertFalse(handFlash.hasCallbacks(ReflectionHelpers.getField(flash.get(), "runnable")));
    }

    /**
     * Switches to mode 4 and registers camera "0" with a flash unit, so the camera2 services have
     * a torch to drive.
     */
    private CameraManager camera2() {
        appPref.settingsByMaster(app, AppPreferences.MODE_CAMERA2_MODULE);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics flashInfo = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flashInfo).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", flashInfo);
        return cameras;
    }

    /**
     * Starts an emergency service directly, without the receiver, with the given seconds in
     * extra_time.
     */
    private <T extends Service> ServiceController<T> emergency(Class<T> cls, int seconds) {
        return Robolectric.buildService(cls, new Intent(app, cls).putExtra("extra_time", seconds)).create().startCommand(0, 1);
    }

    @Test
    public void flashRefusedWhenStartNotPermitted() {
        appPref.settingsByMaster(app, AppPreferences.MODE_STANDARD);
        // all flashes switched off
        appPref.setStateSwitchFlashAll(app, false);
        receive(phone(TelephonyManager.EXTRA_STATE_RINGING));
        // The service is still started, but with all flashes switched off it must not light the
        // torch.
        ServiceController<StartFlashNew> call = startNext(StartFlashNew.class, "type", AppPreferences.TYPE_INCOMING_CALL);
        assertEquals(0, countFlashes(() -> torch(call), 1000));
        // Back to idle so the next OFFHOOK is read as an outgoing call, not as answering the ring.
        receive(phone(TelephonyManager.EXTRA_STATE_IDLE));
        appPref.setStateSwitchFlashAll(app, true);
        // outgoing calls not switched on
        receive(phone(TelephonyManager.EXTRA_STATE_OFFHOOK));
        ServiceController<StartFlashNew> outgoing = startNext(StartFlashNew.class, "type", AppPreferences.TYPE_OUTGOING_CALL);
        assertEquals(0, countFlashes(() -> torch(outgoing), 1000));
        // silent ringer mode not allowed
        appPref.setRingerModeSilent(app, false);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        receive(sms(SMS_HELLO));
        ServiceController<StartFlashNew> sms = startNext(StartFlashNew.class, "type", AppPreferences.TYPE_INCOMING_SMS);
        assertEquals(0, countFlashes(() -> torch(sms), 1000));
    }

    @Test
    public void phoneStatesStartAndStopFlash() {
        appPref.settingsByMaster(app, AppPreferences.MODE_STANDARD);
        String idle = TelephonyManager.EXTRA_STATE_IDLE, ringing = TelephonyManager.EXTRA_STATE_RINGING,
                offhook = TelephonyManager.EXTRA_STATE_OFFHOOK;
        List<String> events = new ArrayList<>();
        for (String state : new String[]{ringing, ringing, offhook, ringing, offhook, idle, offhook, idle, ringing, idle}) {
            receive(phone(state));
            // Each state gives at most one start and one stop; taking both here keeps one step's
            // intents from being read in the next.
            Intent started = shadowOf(app).getNextStartedService();
            Intent stopped = shadowOf(app).getNextStoppedService();
            // The number after "start" is the type extra of the started flash.
            events.add((started != null ? "start " + started.getIntExtra("type", -1) : "")
                    + (stopped != null ? "stop" : ""));
        }
        assertEquals(Arrays.asList(
                "start 110300", "",    // ringing; the same state again
                "stop", "",            // answered; a second line rings during the call
                "stop", "stop",        // off-hook again; the incoming call ends
                "start 110301", "",    // outgoing call starts; it ends
                "start 110300", "stop" // ringing; missed
        ), events);
    }

    @Test
    public void smsKeywordPicksEmergencyFlashAndSeconds() {
        appPref.settingsByMaster(app, AppPreferences.MODE_STANDARD);
        receive(sms(SMS_FLASHON_60));
        assertStarted(StartEmergencyFlash.class, "extra_time", 60);
        receive(sms(SMS_FLASHON));
        assertStarted(StartEmergencyFlash.class, "extra_time", 30);
        receive(sms(SMS_HELLO));
        assertStarted(StartFlashNew.class, "type", AppPreferences.TYPE_INCOMING_SMS);
        // With a new keyword, the first text no longer matches and becomes a plain SMS flash.
        appPref.setEmergencySmsFlashText(app, "help");
        receive(sms(SMS_HELP_10));
        assertStarted(StartEmergencyFlash.class, "extra_time", 10);
        receive(sms(SMS_FLASHON_60));
        assertStarted(StartFlashNew.class, "type", AppPreferences.TYPE_INCOMING_SMS);
        // In mode 4 the emergency keyword starts the camera2 variant instead.
        appPref.setFlashMode(app, AppPreferences.MODE_CAMERA2_MODULE);
        receive(sms(SMS_HELP_10));
        assertStarted(StartEmergencyFlashNew23.class, "extra_time", 10);
    }

    private void receive(Intent intent) {
        // A fresh receiver each time, as the system makes one per broadcast; only MainReceiver's
        // static fields carry state across.
        new CallSmsReceiver().onReceive(app, intent);
    }

    private static Intent phone(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    private static Intent sms(String hexPdu) {
        // Two hex digits per byte; the "pdus" and "format" extras are what getMessagesFromIntent
        // reads.
        byte[] pdu = new byte[hexPdu.length() / 2];
        for (int i = 0; i < pdu.length; i++)
            pdu[i] = (byte) Integer.parseInt(hexPdu.substring(2 * i, 2 * i + 2), 16);
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");
    }

    private Intent assertStarted(Class<? extends Service> cls, String extra, int value) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getIntExtra(extra, -1));
        // Exactly one service start is expected; a second start left in the queue fails the test.
        assertNull(shadowOf(app).getNextStartedService());
        return intent;
    }

    private <T extends Service> ServiceController<T> startNext(Class<T> cls, String extra, int value) {
        // Builds and starts the service with the very intent the receiver sent, so the service
        // sees the same extras.
        return Robolectric.buildService(cls, assertStarted(cls, extra, value)).create().startCommand(0, 1);
    }

    private static void idle(int ms) {
        // Moves the paused main looper's clock forward, running every message due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static boolean torch(ServiceController<? extends Service> flash) {
        // False when the service has no camera open, so a service that never opened one reads as
        // torch off.
        Camera camera = ReflectionHelpers.getField(flash.get(), "mCamera");
        return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    /** Times the torch came on within the next ms milliseconds, looked at every 25 ms. */
    private static int countFlashes(BooleanSupplier torch, int ms) {
        // Counts off-to-on changes only: a torch already on at the start, or on for several
        // samples, counts once per flash; a flash shorter than 25 ms between two samples is
        // missed.
        int count = 0;
        boolean was = torch.getAsBoolean();
        for (int t = 0; t < ms; t += 25) {
            idle(25);
            boolean now = torch.getAsBoolean();
            if (now && !was) count++;
            was = now;
        }
        return count;
    }
}
