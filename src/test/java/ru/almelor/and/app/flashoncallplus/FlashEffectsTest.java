/*
 * Drives the fan flash, music flash and stroboscope end to end under Robolectric. Each test either
 * clicks through a screen or starts a service directly, then steps the main looper clock with idle
 * and checks the torch at exact millisecond marks. The torch is read from the service's private
 * camera through reflection, or from the CameraManager shadow for the camera2 services. Nested
 * shadows make the camera, torch or microphone fail on demand through static switches, which each
 * test sets before it starts a service. The tests check that every service stops itself, releases
 * what it opened and resets the shared preferences and notification.
 */
package ru.almelor.and.app.flashoncallplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Fan flash, music flash and stroboscope, from their screens to the torch. */
@RunWith(RobolectricTestRunner.class)
public class FlashEffectsTest {

    /** The microphone: Robolectric's recorder has no sound level of its own. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Value every shadowed recorder reports as its maximum amplitude; it is static, so one
         * assignment covers whichever recorder the service builds, and it keeps its value until
         * the next assignment.
         */
        static int level;

        @Implementation
        protected int getMaxAmplitude() {
            return level;
        }
    }

    private Application app;
    private AppPreferences pref;

    @Before
    public void setUp() {
        // Runs before each test so every test starts from the same preferences, permission and
        // camera list.
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        pref = AppPreferences.getInstance();
        // In standard mode the screens start the Camera1 services such as ServiceFanFlash and
        // SerFlashMultimedia; mode 4 sets its own mode to get the camera2 ones.
        pref.setFlashMode(app, AppPreferences.MODE_STANDARD);
        // Granted here, so the music screen starts its service at once instead of asking for the
        // microphone; one test denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // One back-facing camera with id 0, which the Camera1 services must find and open; some
        // tests replace or extend this list.
        ShadowCamera.addCameraInfo(0, back);
    }

    /**
     * Advances the paused main looper clock by ms and runs every delayed post that falls due, so
     * idle(0) runs only what is already due; the blink timings below are sums of these steps.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the flash mode last set on the service's Camera, "off" or "torch", or null once the
     * service has dropped its camera or never opened one.
     */
    private static String torch(Object service) {
        Camera camera = ReflectionHelpers.getField(service, "mCamera");
        return camera == null ? null : camera.getParameters().getFlashMode();
    }

    /**
     * Takes the next start request the screen queued, checks it names the expected service, then
     * creates that service with the same intent and delivers one onStartCommand with start id 1.
     */
    private <T extends android.app.Service> ServiceController<T> runStarted(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /**
     * Drains the queue of stop requests, so each call sees only the stops made since the last one;
     * tests call it once just to clear the queue.
     */
    private List<String> stopped() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void fanFlashBlinksAtChosenSpeedAndStops() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.btnOpenFan).performClick();
        FanActivity fan = Robolectric.buildActivity(FanActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ((SeekBar) fan.findViewById(R.id.sbFanSpeed)).setProgress(9);
        // The speed is saved as soon as the bar moves, with no start click needed.
        assertEquals(9, pref.getFanFlashSpeed(app));
        assertEquals("9", text(fan, R.id.tvCountFanSpeed));

        fan.findViewById(R.id.btnStartFanFlash).performClick();
        assertEquals(fan.getString(R.string.stop_fan), text(fan, R.id.btnStartFanFlash));
        ServiceController<ServiceFanFlash> service = runStarted(ServiceFanFlash.class);
        // Runs the first step of the blink loop: the torch begins dark.
        idle(0);
        assertEquals("off", torch(service.get()));
        // At speed 9 the torch stays dark for 300 ms, or (12 - 9) * 100, then stays lit for 50 ms:
        // still off at 299, lit at 300, still lit at 349 and off again at 350.
        idle(299);
        assertEquals("off", torch(service.get()));
        idle(1);
        assertEquals("torch", torch(service.get()));
        idle(49);
        assertEquals("torch", torch(service.get()));
        idle(1);
        assertEquals("off", torch(service.get()));

        // The same button toggles, so a second click requests the stop and the button label
        // returns to start.
        fan.findViewById(R.id.btnStartFanFlash).performClick();
        assertEquals(fan.getString(R.string.start_fan), text(fan, R.id.btnStartFanFlash));
        assertTrue(stopped().contains(ServiceFanFlash.class.getName()));
        // Destroying the service must drop its camera, so the torch reads null.
        service.destroy();
        assertNull(torch(service.get()));
    }

    @Test
    public void fanSpeedNeverBelowOneAndShareStopsFlash() {
        FanActivity fan = Robolectric.buildActivity(FanActivity.class).setup().get();
        ((SeekBar) fan.findViewById(R.id.sbFanSpeed)).setProgress(0);
        // Progress 0 is stored and shown as 1, so the speed is never zero.
        assertEquals(1, pref.getFanFlashSpeed(app));
        assertEquals("1", text(fan, R.id.tvCountFanSpeed));

        fan.findViewById(R.id.btnStartFanFlash).performClick();
        // Clears any stop requests the start click may have queued, so the check after sharing
        // sees only the stop caused by sharing.
        stopped();
        fan.findViewById(R.id.llShareFan).performClick();
        assertEquals(fan.getString(R.string.start_fan), text(fan, R.id.btnStartFanFlash));
        // Exactly one stop request, for the fan service, and no other.
        assertEquals(List.of(ServiceFanFlash.class.getName()), stopped());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Choosing the generic share option must send a plain ACTION_SEND carrying the fan share
        // text.
        dialog.findViewById(R.id.btnShareOther).performClick();
        Intent share = shadowOf(fan).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(fan.getString(R.string.share_fan), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A camera whose named call fails: another app holds it, or the preview surface is not there yet. */
    @Implements(Camera.class)
    public static class FailingCamera extends ShadowCamera {
        /**
         * Name of the call that should throw, or null for none; it is static, so each test that
         * uses this shadow sets it first.
         */
        static String fail;
        /**
         * Counted per camera shadow, so Robolectric's first read inside Camera.open never throws.
         */
        private int reads;

        @Implementation
        protected Camera.Parameters getParameters() {
            // the first read is Robolectric's own, in Camera.open
            if (reads++ > 0 && "getParameters".equals(fail)) throw new RuntimeException("getParameters failed");
            return super.getParameters();
        }

        @Implementation
        protected void setParameters(Camera.Parameters params) {
            if ("setParameters".equals(fail)) throw new RuntimeException("setParameters failed");
            super.setParameters(params);
        }

        @Implementation
        protected void startPreview() {
            if ("startPreview".equals(fail)) throw new RuntimeException("startPreview failed");
            super.startPreview();
        }
    }

    /** The overlay's preview surface comes into being after the service set it up. */
    static void surfaceCreated(Object service) {
        // Reaches the overlay's SurfaceView through the service's private mView; the fake holder
        // only records callbacks, so each one is called here by hand to stand for the surface
        // appearing.
        View overlay = ReflectionHelpers.getField(service, "mView");
        SurfaceHolder holder = ((SurfaceView) overlay.findViewById(R.id.svFlash)).getHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * Starts the fan service directly, without its screen, so the camera tests control the camera
     * list first.
     */
    private static ServiceController<ServiceFanFlash> fanFlash() {
        return Robolectric.buildService(ServiceFanFlash.class).create().startCommand(0, 1);
    }

    @Test
    public void fanFlashWithoutBackCameraDoesNotStrobe() {
        // Only a front camera is left, so the service must not find a back camera and must never
        // set a torch mode.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ServiceController<ServiceFanFlash> service = fanFlash();
        idle(1000);
        assertNull(torch(service.get()));
    }

    @Test
    public void fanFlashOpensOnlyTheFirstBackCamera() {
        // A second back camera with id 1 is added beside the one from setUp, to show the service
        // stops at the first match.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);
        ServiceController<ServiceFanFlash> service = fanFlash();
        idle(0);
        assertEquals("off", torch(service.get()));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    @Config(shadows = FailingCamera.class)
    public void fanFlashStopsItselfWhenTheCameraFails() {
        // Lets the camera open and blinking begin normally before the failure is switched on.
        FailingCamera.fail = null;
        ServiceController<ServiceFanFlash> service = fanFlash();
        idle(0);
        // From now on each torch toggle throws; within 2000 ms the service must notice and call
        // stopSelf.
        FailingCamera.fail = "setParameters";
        idle(2000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertNull(torch(service.get()));
    }

    @Test
    @Config(shadows = FailingCamera.class)
    public void fanFlashReleasesTheCameraItCouldNotSetUp() {
        // Camera.open succeeds but the service's own parameter read throws, so setup fails after
        // the camera was already opened.
        FailingCamera.fail = "getParameters";
        ServiceController<ServiceFanFlash> service = fanFlash();
        // The camera is read before destroy, because destroy may clear the field.
        Camera camera = ReflectionHelpers.getField(service.get(), "mCamera");
        service.destroy();
        // The camera opened before the failure must still be released on destroy.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    @Config(shadows = FailingCamera.class)
    public void fanFlashInMode2StartsThePreviewOnceTheSurfaceIsThere() {
        // The preview fails while the service is created, as if no surface existed yet.
        FailingCamera.fail = "startPreview";
        pref.setFlashMode(app, AppPreferences.MODE_ALTERNATIVE2);
        ServiceController<ServiceFanFlash> service = fanFlash();
        // The surface is now ready, so starting the preview again must succeed.
        FailingCamera.fail = null;
        surfaceCreated(service.get());
        idle(600);                  // dark for (12 - 6) * 100 ms, then lit
        assertEquals("torch", torch(service.get()));
        // The preview must be running, proving the service retried it after the surface callback.
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(service.get(), "mCamera")).isPreviewing());
    }

    @Test
    public void fanFlashNew23RestartedRunsOneLoop() {
        // Adds camera2 camera "0" with a flash unit so the camera2 service can toggle its torch.
        camera2WithFlash();
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        ServiceController<ServiceFanFlashNew23> service =
                Robolectric.buildService(ServiceFanFlashNew23.class).create().startCommand(0, 1);
        // A second start command while the service already runs; only one blink loop may follow,
        // or the torch would turn on at other times than checked below.
        service.startCommand(0, 2);
        idle(410);                  // the first blink ends
        assertFalse(shadowOf(manager).getTorchMode("0"));
        idle(60);                   // one loop: dark for (12 - 6) * 60 ms
        assertFalse(shadowOf(manager).getTorchMode("0"));
        // Dark from 410 ms to 770 ms, that is 360 = (12 - 6) * 60: still off at 769 and lit at
        // 770.
        idle(299);
        assertFalse(shadowOf(manager).getTorchMode("0"));
        idle(1);
        assertTrue(shadowOf(manager).getTorchMode("0"));

        service.destroy();
        // After destroy no pending blink may turn the torch back on.
        idle(1000);
        assertFalse(shadowOf(manager).getTorchMode("0"));
    }

    @Test
    @Config(shadows = Microphone.class)
    public void musicFlashFollowsSoundAboveSensitivity() {
        // The static field mEMA is set to 0.0 so the smoothed level starts from zero, as the
        // figures in the comments below assume, whatever earlier tests left there.
        ReflectionHelpers.setStaticField(SerFlashMultimedia.class, "mEMA", 0.0);
        MultimediaActivity screen = Robolectric.buildActivity(MultimediaActivity.class).setup().get();
        // threshold (61 - 41) * 50 + 400 / 2 = 1200 above the last smoothed level
        ((SeekBar) screen.findViewById(R.id.sbSensitivityMusic)).setProgress(41);
        // The sensitivity is saved as soon as the bar moves.
        assertEquals(41, pref.getSensitivityMusicValue(app));
        screen.findViewById(R.id.btnStartMusicFlash).performClick();
        assertEquals(screen.getString(R.string.multimedia_stop_music), text(screen, R.id.btnStartMusicFlash));
        ServiceController<SerFlashMultimedia> service = runStarted(SerFlashMultimedia.class);
        // The service records that music flash is running, and clears this again on destroy.
        assertTrue(pref.isFlashOnMusicState(app));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 101 must open the music screen when tapped.
        Notification notification = shadowOf(nm).getNotification(101);
        assertEquals(MultimediaActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        Microphone.level = 1500;    // smoothed 900: quiet
        idle(100);
        assertEquals("off", torch(service.get()));
        Microphone.level = 4000;    // smoothed 2760: a rise of 1860
        // 2760 is 0.6 * 4000 + 0.4 * 900, the weighting the comments' figures fit; the rise of
        // 1860 beats the 1200 threshold, so the torch lights.
        idle(50);
        assertEquals("torch", torch(service.get()));
        idle(50);                   // smoothed 3504: still loud, but a rise of only 744
        // 3504 is 0.6 * 4000 + 0.4 * 2760; a rise of 744 stays below 1200, so the torch goes dark
        // although the sound is still loud: it follows rises, not loudness.
        assertEquals("off", torch(service.get()));

        screen.findViewById(R.id.btnStartMusicFlash).performClick();
        assertEquals(screen.getString(R.string.multimedia_start_music), text(screen, R.id.btnStartMusicFlash));
        assertTrue(stopped().contains(SerFlashMultimedia.class.getName()));
        // Destroy must drop the camera, clear the running flag and cancel notification 101.
        service.destroy();
        assertNull(torch(service.get()));
        assertFalse(pref.isFlashOnMusicState(app));
        assertNull(shadowOf(nm).getNotification(101));
    }

    @Test
    public void musicFlashAsksForMicrophoneAndStartsOnlyWhenGranted() {
        // Without the microphone permission the start click must ask for it instead of starting
        // the service.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MultimediaActivity screen = Robolectric.buildActivity(MultimediaActivity.class).setup().get();
        screen.findViewById(R.id.btnStartMusicFlash).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // A denial leaves the service unstarted and the button on start.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(screen.getString(R.string.multimedia_start_music), text(screen, R.id.btnStartMusicFlash));

        // A second click asks again, so a denial is not remembered.
        screen.findViewById(R.id.btnStartMusicFlash).performClick();
        request = shadowOf(screen).getLastRequestedPermission();
        // The permission is granted before the result arrives, matching what the system would
        // report after the user allowed it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(SerFlashMultimedia.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(screen.getString(R.string.multimedia_stop_music), text(screen, R.id.btnStartMusicFlash));
    }

    @Test
    public void stroboscopeBlinksAtItsSpeedAndStops() {
        MultimediaActivity screen = Robolectric.buildActivity(MultimediaActivity.class).setup().get();
        ((SeekBar) screen.findViewById(R.id.sbStroboscope)).setProgress(4);
        screen.findViewById(R.id.btnStartStroboscope).performClick();
        // The running flag is stored when the start click happens.
        assertTrue(pref.isFlashOnStroboscopeState(app));
        assertEquals(screen.getString(R.string.multimedia_stop_stroboscope), text(screen, R.id.btnStartStroboscope));
        ServiceController<SerFlashStroboscope> service = runStarted(SerFlashStroboscope.class);
        // With progress 4 the dark phase is 4 * 25 = 100 ms and the lit phase 25 ms: off at 100
        // and 199, lit at 200, off again at 225.
        idle(100);
        assertEquals("off", torch(service.get()));
        idle(99);                   // dark for 4 * 25 ms
        assertEquals("off", torch(service.get()));
        idle(1);
        assertEquals("torch", torch(service.get()));
        idle(25);
        assertEquals("off", torch(service.get()));

        screen.findViewById(R.id.btnStartStroboscope).performClick();
        // The stop click clears the running flag itself.
        assertFalse(pref.isFlashOnStroboscopeState(app));
        assertTrue(stopped().contains(SerFlashStroboscope.class.getName()));
        service.destroy();
        assertNull(torch(service.get()));
    }

    /** The recorder's own rules: prepare fails while another app holds the microphone, start
     *  needs a prepared recorder, and a stop right after start throws, as nothing was recorded. */
    @Implements(MediaRecorder.class)
    public static class RealMicrophone extends Microphone {
        /**
         * When true, prepare fails as though another app holds the microphone; it is static, so
         * each test sets it.
         */
        static boolean busy;

        @Implementation
        protected void prepare() {
            // An IOException is thrown past the parent's prepare, which declares no checked
            // exception, by way of raise.
            if (busy) FlashEffectsTest.<RuntimeException>raise(new java.io.IOException("microphone busy"));
            super.prepare();
        }

        @Implementation
        protected void start() {
            // Start on a recorder that was not prepared throws, so a service that skips or ignores
            // a failed prepare cannot start recording.
            if (getState() != STATE_PREPARED) throw new IllegalStateException("not prepared");
            super.start();
        }

        @Implementation
        protected void stop() {
            // Every stop throws, so a service must still release the recorder when stop fails.
            throw new RuntimeException("stop failed: nothing recorded");
        }
    }

    /** A camera taken away while in use: its parameters and its torch can no longer be set. */
    @Implements(Camera.class)
    public static class LostCamera extends ShadowCamera {
        /**
         * Static switch shared with LostTorch, so one flag takes away both the Camera1 parameters
         * and the camera2 torch.
         */
        static boolean lost;

        @Implementation
        protected void setParameters(Camera.Parameters params) {
            if (lost) throw new RuntimeException("setParameters failed");
            super.setParameters(params);
        }
    }

    @Implements(CameraManager.class)
    public static class LostTorch extends org.robolectric.shadows.ShadowCameraManager {
        @Implementation
        protected void setTorchMode(String id, boolean on) {
            // The camera2 torch fails with a camera error while the flag is set.
            if (LostCamera.lost) FlashEffectsTest.<RuntimeException>raise(
                    new android.hardware.camera2.CameraAccessException(android.hardware.camera2.CameraAccessException.CAMERA_ERROR));
            super.setTorchMode(id, on);
        }
    }

    /** Throws a checked exception from a shadow whose Robolectric parent declares none. */
    @SuppressWarnings("unchecked")
    private static <E extends Exception> void raise(Exception e) throws E {
        // E is inferred as RuntimeException at each call site and its cast is erased at runtime,
        // so the checked exception leaves unchanged and without a ClassCastException.
        throw (E) e;
    }

    /**
     * Registers camera "0" with a flash unit for the camera2 services; the Camera1 services keep
     * using the camera from setUp.
     */
    private void camera2WithFlash() {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", chars);
    }

    private static String recorderField(Class<?> cls) {
        // SerFlashMultimedia23 holds its recorder in a field named recorder; the other services
        // use mRecorder.
        return cls == SerFlashMultimedia23.class ? "recorder" : "mRecorder";
    }

    @Test
    @Config(shadows = RealMicrophone.class)
    public void musicFlashEndsWhenTheMicrophoneIsBusy() {
        // Every prepare fails for the whole test.
        RealMicrophone.busy = true;
        camera2WithFlash();
        // Each of the three music services must handle the busy microphone the same way.
        for (Class<? extends android.app.Service> cls : List.of(SerFlashMultimedia.class,
                SerFlashMultimedia23.class, SerFlashMultimediaNew23.class)) {
            ServiceController<? extends android.app.Service> service =
                    Robolectric.buildService(cls).create().startCommand(0, 1);
            // After the failed prepare no recorder may be kept.
            assertNull(cls.getSimpleName(), ReflectionHelpers.getField(service.get(), recorderField(cls)));
            // The service must end itself rather than keep running without sound.
            assertTrue(cls.getSimpleName(), shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            // The running flag must be cleared again after each service.
            assertFalse(pref.isFlashOnMusicState(app));
        }
    }

    @Test
    @Config(shadows = RealMicrophone.class)
    public void musicFlashStoppedRightAfterStartReleasesTheMicrophone() {
        // Prepare succeeds, so each service reaches recording before it is destroyed.
        RealMicrophone.busy = false;
        camera2WithFlash();
        for (Class<? extends android.app.Service> cls : List.of(SerFlashMultimedia23.class,
                SerFlashMultimediaNew23.class)) {
            ServiceController<? extends android.app.Service> service =
                    Robolectric.buildService(cls).create().startCommand(0, 1);
            MediaRecorder recorder = ReflectionHelpers.getField(service.get(), recorderField(cls));
            // The shadow shows the recorder's state, which a MediaRecorder itself does not expose.
            ShadowMediaRecorder microphone = org.robolectric.shadow.api.Shadow.extract(recorder);
            // Start succeeded, which with RealMicrophone also proves prepare ran first.
            assertEquals(ShadowMediaRecorder.STATE_RECORDING, microphone.getState());
            // Destroy comes right after start, so stop throws and the service must release the
            // recorder anyway.
            service.destroy();
            assertEquals(cls.getSimpleName(), ShadowMediaRecorder.STATE_RELEASED, microphone.getState());
            // The field is cleared, so nothing later can touch the released recorder.
            assertNull(cls.getSimpleName(), ReflectionHelpers.getField(service.get(), recorderField(cls)));
        }
    }

    @Test
    @Config(shadows = {LostCamera.class, LostTorch.class})
    public void strobeAndMusicFlashStopThemselvesWhenTheCameraIsLost() {
        // The camera2 services need a camera with a flash; the Camera1 ones use the camera from
        // setUp.
        camera2WithFlash();
        for (Class<? extends android.app.Service> cls : List.of(SerFlashStroboscope.class,
                SerFlashStroboscope23.class, SerFlashMultimedia23.class, SerFlashStroboscopeNew23.class)) {
            // Reset for each class, so the next service starts with a working camera.
            LostCamera.lost = false;
            ServiceController<? extends android.app.Service> service =
                    Robolectric.buildService(cls).create().startCommand(0, 1);
            // Lets blinking run normally before the camera is lost.
            idle(100);
            LostCamera.lost = true;
            // Within 200 ms of the loss every toggle fails, and the service must stop itself.
            idle(200);
            assertTrue(cls.getSimpleName(), shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            // Lets pending posts of the destroyed service run out before the next class starts.
            idle(500);
        }
    }

    @Test
    public void strobeOpensOnlyTheFirstBackCameraAndNoneWithoutOne() {
        // A second back camera with id 1; both services must still open id 0, the first match.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, info);
        for (Class<? extends android.app.Service> cls : List.of(SerFlashStroboscope.class,
                SerFlashMultimedia.class)) {
            ServiceController<? extends android.app.Service> service =
                    Robolectric.buildService(cls).create().startCommand(0, 1);
            assertEquals(cls.getSimpleName(), 0, ShadowCamera.getLastOpenedCameraId());
            service.destroy();
        }

        // The same info object becomes a front camera and is the only one left, so no back camera
        // exists.
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, info);
        ServiceController<SerFlashStroboscope> strobe =
                Robolectric.buildService(SerFlashStroboscope.class).create().startCommand(0, 1);
        // Without a back camera the stroboscope must never set a torch mode within 300 ms.
        idle(300);
        assertNull(torch(strobe.get()));
        strobe.destroy();
    }

    @Test
    public void mode4RunsCamera2ServicesAndOneEffectStopsTheOther() throws Exception {
        // In camera2 mode the screen starts the New23 services instead of the Camera1 ones.
        pref.setFlashMode(app, AppPreferences.MODE_CAMERA2_MODULE);
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(manager).addCamera("0", chars);
        // The stroboscope speed 4 gives the same 25 ms unit timing checked below.
        MultimediaActivity screen = Robolectric.buildActivity(MultimediaActivity.class).setup().get();
        ((SeekBar) screen.findViewById(R.id.sbStroboscope)).setProgress(4);

        screen.findViewById(R.id.btnStartMusicFlash).performClick();
        assertEquals(SerFlashMultimediaNew23.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Clears the queue so the next check sees only the stop caused by starting the
        // stroboscope.
        stopped();
        // Starting the stroboscope must stop music flash and reset the music button, as the two
        // effects share one torch.
        screen.findViewById(R.id.btnStartStroboscope).performClick();
        assertTrue(stopped().contains(SerFlashMultimediaNew23.class.getName()));
        assertEquals(screen.getString(R.string.multimedia_start_music), text(screen, R.id.btnStartMusicFlash));

        ServiceController<SerFlashStroboscopeNew23> service = runStarted(SerFlashStroboscopeNew23.class);
        idle(100);                  // camera2 twin: lit first, 25 ms
        assertTrue(shadowOf(manager).getTorchMode("0"));
        idle(25);
        assertFalse(shadowOf(manager).getTorchMode("0"));
        // After the 25 ms flash the torch stays dark for 100 ms: off at 224 and lit again at 225.
        idle(99);
        assertFalse(shadowOf(manager).getTorchMode("0"));
        idle(1);
        assertTrue(shadowOf(manager).getTorchMode("0"));

        service.destroy();
        idle(500);
        // After destroy no pending post may turn the torch back on.
        assertFalse(shadowOf(manager).getTorchMode("0"));
    }
}
