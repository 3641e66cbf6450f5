/*
 * Runs a stroboscope on the first listed camera's torch. onStartCommand stops any earlier strobe,
 * checks that this camera has a flash and starts a runnable that posts itself again. It alternates
 * short flashes with off gaps set by the stroboscope preference. stopStrobe runs on each start and
 * on destroy; it switches the torch off, drops the camera manager and clears all pending posts.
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
public class SerFlashStroboscope23 extends Service {
    private CameraManager cameraManager;
    private String cameraId;
    AppPreferences prefs = AppPreferences.getInstance();

    Handler handler;
    /**
     * The torch state that the next strobe step will apply, not the state currently shown.
     */
    boolean torchOn = false;

    /**
     * On a camera error the service stops itself and this returns false, so the strobe does not
     * post itself again.
     */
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

    Runnable strobeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!setTorch(torchOn)) {
                return;
            }

            // The torch was just lit, so it stays on for 25 ms. After an off switch the gap is the
            // preference value times 25 ms; for example, 4 gives 100 ms. The first step, with
            // torchOn false, applies off and waits that gap.
            if (torchOn){
                torchOn  = false;
                handler.postDelayed(this, 25);
            }
            else {
                torchOn  = true;
                // The preference is read on every cycle, so a change takes effect from the next
                // gap.
                handler.postDelayed(this, getStrobeDelay() * 25);
            }
        }
    };

    private void startStrobe(){
        this.handler = new Handler();
        this.handler.postDelayed(this.strobeRunnable, 100);
    }

    private int getStrobeDelay(){
        return prefs.getStroboscopeValue(this.getBaseContext());
    }

    private void stopStrobe(){
        this.torchOn = false;
        if (cameraManager != null){
            try
            {
                this.cameraManager.setTorchMode(this.cameraId, false);
            }
            catch (CameraAccessException ex) {
                ex.printStackTrace();
            }
            // Nulling the manager makes a repeated stopStrobe skip the torch and handler calls.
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
        this.stopStrobe();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stopping first matters because startStrobe creates a new Handler; without it the posts
        // on the old handler would keep a second strobe loop running.
        this.stopStrobe();
        if(this.initCameraId()) {
            this.startStrobe();
        }
        return START_NOT_STICKY;
    }
}
