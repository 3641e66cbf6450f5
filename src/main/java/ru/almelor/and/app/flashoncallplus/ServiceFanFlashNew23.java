/*
 * Drives the same strobe on Android 6 and later through BaseFlash23Service, which supplies camera
 * setup, the torch switch and teardown. A Handler reposts runFlash, and stopFlash both resets the
 * phase flag and cancels the loop.
 */
package ru.almelor.and.app.flashoncallplus;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

@TargetApi(23)
public class ServiceFanFlashNew23 extends BaseFlash23Service {

    Handler hand;
    AppPreferences appPref = AppPreferences.getInstance();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The back camera is requested; on failure the service stops itself.
        if (initializeCamera(AppPreferences.FLASH_SIDE_BACK)) {
            startFunFlash();
        } else {
            stopSelf();
        }
        return Service.START_NOT_STICKY;
    }

    private void startFunFlash() {
        // A new start replaces the loop of an earlier one.
        if (hand != null)
            hand.removeCallbacksAndMessages(null);
        hand = new Handler();
        hand.post(runFlash);
    }

    private int getFanSpeed() {
        return appPref.getFanFlashSpeed(getBaseContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Runnable runFlash = new Runnable() {
        @Override
        public void run() {
            // The flag flips before the torch is switched, so the first run lights the torch. The
            // torch then stays on for 50 ms and dark for (12 - speed) * 60 ms; speed 7 gives 300
            // ms dark.
            if (isFlash) {
                isFlash = false;
                hand.postDelayed(this, (12 - getFanSpeed()) * 60);
            } else {
                isFlash = true;
                hand.postDelayed(this, 50);
            }
            setFlashMode(isFlash);
        }
    };

    boolean isFlash = false;

    @Override
    public void stopFlash() {
        isFlash = false;
        // The base teardown runs before the loop is cancelled. If no handler was ever created, the
        // call below throws, and the catch absorbs it.
        super.stopFlash();
        try {
            hand.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // Releases the camera through the overridden stopFlash when the service ends.
        stopFlash();
        super.onDestroy();
    }
}
