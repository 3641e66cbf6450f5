/*
 * Makes the first listed camera's torch blink at a speed taken from the preferences.
 * onStartCommand stops any earlier run and checks that the camera has a flash. It then posts the
 * blinking runnable at once; without a flash the service stops itself. The runnable posts itself
 * again on the Handler created in startFan until stopFan clears the posts, turns the torch off and
 * drops the camera manager. stopFan runs on each start and on destroy.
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
public class ServiceFanFlash23 extends Service {
    private CameraManager cameraManager;
    private String cameraId;
    AppPreferences prefs = AppPreferences.getInstance();
    Handler handler;
    /**
     * The torch state that the next step will apply; it flips after each successful switch.
     */
    boolean torchOn = false;

    private boolean setTorch(boolean turnedOn){
        try
        {
            this.cameraManager.setTorchMode(this.cameraId, turnedOn);
        }
        catch (CameraAccessException ignored) {
            this.stopSelf();
            return false;
        }
        return true;
    }

    private boolean isFlashAvailable(String cameraId){
        boolean isFlashAvailable = false;
        try
        {
            isFlashAvailable = this.cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        }
        catch (Exception ignored) {
        }
        return isFlashAvailable;
    }

    private boolean initCameraId(){
        this.cameraManager = (CameraManager)this.getSystemService(Context.CAMERA_SERVICE);
        boolean success = false;
        try
        {
            this.cameraId = this.cameraManager.getCameraIdList()[0];
            if (this.cameraId != null && isFlashAvailable(this.cameraId)) {
                success = true;
            }
        }
        catch (Exception ignored){}
        return success;
    }

    /**
     * The first run applies torchOn=false, then the loop alternates a 50 ms on phase with a
     * speed-dependent off phase. A failed switch stops the service and the loop.
     */
    Runnable fanRunnable = new Runnable() {
        @Override
        public void run() {
            if (!setTorch(torchOn)) return;

            if (torchOn){
                torchOn  = false;
                handler.postDelayed(this, 50 );
            }
            else {
                torchOn  = true;
                // The off phase shrinks as the speed rises: speed 2 gives (12 - 2) * 60 = 600 ms,
                // and speed 10 gives 120 ms. The speed is read on every cycle, so a change takes
                // effect from the next gap.
                handler.postDelayed(this, (12 - getFanSpeed()) * 60);
            }
        }
    };

    private void startFan(){
        this.handler = new Handler();
        // Posts the first step at once, with no initial delay.
        this.handler.post(this.fanRunnable);
    }

    private int getFanSpeed(){
        return prefs.getFanFlashSpeed(this.getBaseContext());
    }

    public void stopFan(){
        this.torchOn = false;
        if (cameraManager != null){
            try
            {
                this.cameraManager.setTorchMode(this.cameraId, false);
            }
            catch (CameraAccessException ex) {
                ex.printStackTrace();
            }
            // Nulling the manager makes a repeated stopFan skip the torch and handler calls.
            this.cameraManager = null;

            try {
                handler.removeCallbacksAndMessages(null);
            }
            catch (Exception ignore){}
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopFan();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stopping first matters because startFan creates a new Handler; without it the old
        // handler's posts would keep a second loop running.
        this.stopFan();
        if(this.initCameraId()) {
            this.startFan();
        }
        else {
            this.stopSelf();
        }
        return START_NOT_STICKY;
    }
}
