/*
 * Turns the first listed camera's torch on and keeps it lit while the service runs. onStartCommand
 * checks that this camera has a flash and then posts a runnable that switches the torch on 100 ms
 * later. A missing flash or a camera error stops the service. Each switch is mirrored into the
 * flash-light state in AppPreferences, and onDestroy records the torch as off before releasing the
 * camera and dropping pending posts.
 */
package ru.almelor.and.app.flashoncallplus;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.IBinder;

@TargetApi(23)
public class FlashLightServices23 extends Service {
    private CameraManager cameraManager;
    private String cameraId;
    private AppPreferences prefs;
    private Handler handler;

    public FlashLightServices23() {
        this.prefs = AppPreferences.getInstance();
        // The runnable that switches the torch on after the start delay.
        this.turnOnRunnable = new Runnable() {
            @Override
            public void run() {
                FlashLightServices23.this.setTorch(true);
            }
        };
    }

    Runnable turnOnRunnable;


    private void setTorch(boolean turnedOn){
        try
        {
            // The saved state is written only after setTorchMode returns, so a switch that fails
            // with CameraAccessException is recorded as off in the catch instead.
            this.cameraManager.setTorchMode(this.cameraId, turnedOn);
            this.prefs.setFlashLightState(this.getBaseContext(), turnedOn);
        }
        catch (CameraAccessException ignored) {
            this.prefs.setFlashLightState(this.getBaseContext(), false);
            // The service stops itself; onDestroy then turns the torch off and clears the camera
            // manager.
            this.stopSelf();
        }
    }

    private boolean isFlashAvailable(String cameraId){
        boolean isFlashAvailable = false;
        try
        {
            // A camera with no FLASH_INFO_AVAILABLE entry yields null, whose unboxing throws and
            // is caught, so the result is false; any other lookup error also gives false.
            isFlashAvailable = this.cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        }
        catch (Exception ignored) { }
        return isFlashAvailable;
    }

    private boolean initCameraId(){
        this.cameraManager = (CameraManager)this.getSystemService(Context.CAMERA_SERVICE);
        boolean success = false;
        try
        {
            // Only the first id is tried. An empty list throws ArrayIndexOutOfBoundsException,
            // which is caught below, so the service reports no flash.
            this.cameraId = this.cameraManager.getCameraIdList()[0];
            if (this.cameraId != null && isFlashAvailable(this.cameraId)) {
                success = true;
            }
        }
        catch (Exception ignored){}
        return success;
    }

    private void scheduleTurnOn(){
        // Handler() binds to the looper of the calling thread, the main thread in onStartCommand,
        // so the torch switch runs on the same thread as onDestroy.
        this.handler = new Handler();
        try {
            this.handler.postDelayed(this.turnOnRunnable, 100);
        }
        catch (Exception ignored) {
            this.stopSelf();
        }
    }

    public void releaseCamera() {
        if (this.cameraManager != null) {

            try {
                this.cameraManager.setTorchMode(this.cameraId, false);
            } catch (CameraAccessException ex) {
                ex.printStackTrace();
            }
            // Clearing the manager makes a second call a no-op.
            this.cameraManager = null;
            try {
                this.handler.removeCallbacksAndMessages(null);
            } catch (Exception exception) { }

        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        this.prefs.setFlashLightState(this.getBaseContext(), false);
        releaseCamera();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(this.initCameraId()) {
            this.scheduleTurnOn();
        }
        else {
            this.stopSelf();
        }
        // START_NOT_STICKY means a killed process does not recreate the service, so the torch is
        // not turned back on by itself.
        return START_NOT_STICKY;
    }
}
