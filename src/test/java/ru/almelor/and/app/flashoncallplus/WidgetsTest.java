/*
 * Robolectric tests that drive the flashlight widget and the all-flashes switch widget by sending
 * each its switch intent. After each tap they check which service the widget started or stopped,
 * the torch mode read from that service, the saved preference and the picture the widget now
 * draws. Robolectric only records started services, so each test builds the service by hand from
 * the recorded intent and destroys it to imitate a stop. Every test begins with AppState.reset()
 * and then reads the AppPreferences singleton; the helpers create one widget, tap it, idle the
 * main looper and read the picture's resource id.
 */
package ru.almelor.and.app.flashoncallplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The flashlight widget and the all-flashes switch widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Application app;
    private AppPreferences pref;

    @Before
    public void setUp() {
        // Runs before the preferences singleton is fetched, so the test reads it after the reset.
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        pref = AppPreferences.getInstance();
    }

    // Robolectric hands an explicit broadcast to every receiver whose filter has its action, so
    // the other widget's receiver is taken away to keep it from redrawing this one.
    private int widget(Class<? extends AppWidgetProvider> cls, int layout) {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof AppWidgetProvider && !cls.isInstance(w.getBroadcastReceiver())) {
                app.unregisterReceiver(w.getBroadcastReceiver());
            }
        }
        // Makes the shadow manager create exactly one widget of this provider with the given
        // layout and returns its id, so the first picture assertion checks what was drawn at
        // creation.
        return shadowOf(AppWidgetManager.getInstance(app)).createWidgets(cls, layout, 1)[0];
    }

    private int picture(int id) {
        // getViewFor returns the view the shadow manager keeps for this widget id; both widget
        // layouts hold their on/off picture in switchWidgetOnOff.
        ImageView view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.switchWidgetOnOff);
        // Gives the drawable resource the image was set from, so tests compare it with R.drawable
        // ids instead of bitmaps.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void tap(AppWidgetProvider widget) {
        // Each tap uses a new provider object, so the toggle can only work if its on/off state is
        // kept outside the instance; the explicit intent with switch=true is what the widget's own
        // click would send.
        widget.onReceive(app, new Intent(app, widget.getClass()).putExtra("switch", true));
        // Runs the work the widget posted, such as starting the service and redrawing, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String torch(Object service) {
        // Reads the service's private camera by reflection; null means the service holds no open
        // camera, otherwise the current flash mode of its parameters is returned.
        Camera camera = ReflectionHelpers.getField(service, "mCamera");
        return camera == null ? null : camera.getParameters().getFlashMode();
    }

    @Test
    public void flashlightWidgetTogglesTorchAndPicture() {
        // Standard mode makes the widget start FlashLightServices, whereas the camera2 mode
        // further down starts FlashLightServicesNew23.
        pref.setFlashMode(app, AppPreferences.MODE_STANDARD);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        int id = widget(WidgetFlashLight.class, R.layout.widget_flashlight);
        assertEquals(R.drawable.widget_flash_off, picture(id));

        tap(new WidgetFlashLight());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FlashLightServices.class.getName(), start.getComponent().getClassName());
        ServiceController<FlashLightServices> service =
                Robolectric.buildService(FlashLightServices.class, start).create().startCommand(0, 1);
        // 100 ms of looper time lets the service's delayed camera work run before the torch is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch(service.get()));
        assertTrue(pref.isFlashLightState(app));
        assertEquals(R.drawable.widget_flash_on, picture(id));

        tap(new WidgetFlashLight());
        assertEquals(FlashLightServices.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A recorded stop does not destroy the service, so destroy is called to run its teardown,
        // after which the camera field must be null.
        FlashLightServices stopped = service.destroy().get();
        assertNull(torch(stopped));
        assertFalse(pref.isFlashLightState(app));
        assertEquals(R.drawable.widget_flash_off, picture(id));
    }

    /**
     * Starts FlashLightServices with no intent and idles 100 ms, for tests that check the camera
     * choice without a widget.
     */
    private ServiceController<FlashLightServices> flashlight() {
        ServiceController<FlashLightServices> service =
                Robolectric.buildService(FlashLightServices.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return service;
    }

    @Test
    public void flashlightWithoutBackCameraStopsItself() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ServiceController<FlashLightServices> service = flashlight();
        // With only a front camera the service calls stopSelf; destroy then runs its teardown so
        // the preference is checked after it.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(pref.isFlashLightState(app));
    }

    @Test
    public void flashlightHoldsTheFirstOfTwoBackCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Both ids 0 and 1 face back; the assertion on the last opened id shows the service opens
        // camera 0 and keeps it.
        ShadowCamera.addCameraInfo(1, back);
        ServiceController<FlashLightServices> service = flashlight();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch(service.get()));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    @Config(shadows = FlashEffectsTest.FailingCamera.class)
    public void flashlightInMode2StartsThePreviewOnceTheSurfaceIsThere() {
        // The fail name is set only while the service is created and started, and cleared before
        // the surface callback, so the later torch and preview checks see what happened after
        // surfaceCreated.
        FlashEffectsTest.FailingCamera.fail = "startPreview";
        pref.setFlashMode(app, AppPreferences.MODE_ALTERNATIVE2);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ServiceController<FlashLightServices> service =
                Robolectric.buildService(FlashLightServices.class).create().startCommand(0, 1);
        FlashEffectsTest.FailingCamera.fail = null;
        FlashEffectsTest.surfaceCreated(service.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch(service.get()));
        // The preview must be running on the same camera the service holds in mCamera.
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(service.get(), "mCamera")).isPreviewing());
    }

    @Test
    public void flashlightWidgetInMode4UsesCamera2AndFallsBackWithoutFlash() throws Exception {
        // Camera2 mode makes the widget start FlashLightServicesNew23; the CameraManager has no
        // cameras yet, so the first tap finds no flash.
        pref.setFlashMode(app, AppPreferences.MODE_CAMERA2_MODULE);
        int id = widget(WidgetFlashLight.class, R.layout.widget_flashlight);
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);

        // no camera with a flash: the service gives up and the widget shows off again
        tap(new WidgetFlashLight());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FlashLightServicesNew23.class.getName(), start.getComponent().getClassName());
        ServiceController<FlashLightServicesNew23> failed =
                Robolectric.buildService(FlashLightServicesNew23.class, start).create().startCommand(0, 1);
        assertTrue(shadowOf(failed.get()).isStoppedBySelf());
        failed.destroy();
        // Idling after destroy lets the widget redraw to off before the picture is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pref.isFlashLightState(app));
        assertEquals(R.drawable.widget_flash_off, picture(id));

        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Only a camera reporting FLASH_INFO_AVAILABLE as true makes camera "0" usable, so the
        // second tap turns its torch on.
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(manager).addCamera("0", chars);
        tap(new WidgetFlashLight());
        ServiceController<FlashLightServicesNew23> service = Robolectric.buildService(
                FlashLightServicesNew23.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(manager).getTorchMode("0"));
        assertEquals(R.drawable.widget_flash_on, picture(id));

        tap(new WidgetFlashLight());
        service.destroy();
        // 50 ms of looper time after destroy lets the torch-off and the widget redraw finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(shadowOf(manager).getTorchMode("0"));
        assertEquals(R.drawable.widget_flash_off, picture(id));
    }

    @Test
    public void allSwitchWidgetTogglesFlashesAndPicture() {
        // All flashes are switched on before the widget exists, so its first picture is the on
        // button.
        pref.setStateSwitchFlashAll(app, true);
        int id = widget(WidgetAllSwitch.class, R.layout.widget);
        assertEquals(R.drawable.widget_btn_on, picture(id));
        assertTrue(pref.getStartPermission(AppPreferences.TYPE_INCOMING_CALL, app));

        tap(new WidgetAllSwitch());
        assertFalse(pref.isStateSwitchFlashAll(app));
        assertFalse(pref.getStartPermission(AppPreferences.TYPE_INCOMING_CALL, app));
        // Switching all flashes off blocks incoming-call flashes but still allows the test type.
        assertTrue(pref.getStartPermission(AppPreferences.TYPE_TEST, app));
        assertEquals(R.drawable.widget_btn_off, picture(id));

        // A second tap turns all flashes back on and restores the on picture.
        tap(new WidgetAllSwitch());
        assertTrue(pref.getStartPermission(AppPreferences.TYPE_INCOMING_CALL, app));
        assertEquals(R.drawable.widget_btn_on, picture(id));
    }
}
