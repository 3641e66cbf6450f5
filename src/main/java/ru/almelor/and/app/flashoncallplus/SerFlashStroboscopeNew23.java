/*
 * Blinks the back torch as a stroboscope, using the camera handling of BaseFlash23Service. After
 * initializeCamera succeeds, a Handler loop toggles the torch through setFlashMode, on for 25 ms
 * and off for the preference value times 25 ms. stopFlash, also run from onDestroy, adds to the
 * base teardown by resetting the state and stopping the loop.
 */
package ru.almelor.and.app.flashoncallplus;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

@TargetApi(23)
public class SerFlashStroboscopeNew23 extends BaseFlash23Service {
    AppPreferences appPref = AppPreferences.getInstance();
    Handler hand;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (initializeCamera(AppPreferences.FLASH_SIDE_BACK)) {
            startStroboscope();
        }
        return Service.START_NOT_STICKY;
    }

    private void startStroboscope() {
        hand = new Handler();
        hand.postDelayed(runFlash, 100);
    }

    boolean isFlash = false;

    Runnable runFlash = new Runnable() {
        @Override
        public void run() {
            // The state is flipped and the next tick scheduled before setFlashMode applies it.
            // With a value of 4, the torch is on for 25 ms and then off for 100 ms.
            if (isFlash) {
                isFlash = false;
                hand.postDelayed(this, getValueStroboscope() * 25);
            } else {
                isFlash = true;
                hand.postDelayed(this, 25);
            }
            setFlashMode(isFlash);
        }
    };

    private int getValueStroboscope() {
        return appPref.getStroboscopeValue(getBaseContext());
    }

    @Override
    public void onDestroy() {
        stopFlash();
        super.onDestroy();
    }

    @Override
    public void stopFlash(){
        // Reset so that the next start begins with the torch-on step.
        isFlash = false;
        super.stopFlash();
        try {
            // Guarded because hand is null when the camera never opened.
            hand.removeCallbacksAndMessages(null);
        } catch (Exception s) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
