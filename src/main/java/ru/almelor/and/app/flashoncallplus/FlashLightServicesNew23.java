/*
 * API 23+ service that turns on the back torch using initializeCamera and stopFlash(int) from
 * BaseFlash23Service. After a successful start, a Runnable posted 100 ms later turns the torch on
 * and saves the state. stopFlash saves the state as off, delegates to the base class with 50, and
 * cancels any pending Runnable.
 */
package ru.almelor.and.app.flashoncallplus;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import androidx.annotation.Nullable;

@TargetApi(23)
public class FlashLightServicesNew23 extends BaseFlash23Service {

    private AppPreferences appPref = AppPreferences.getInstance();
    /**
     * Created with the service on the main thread and reused across starts.
     */
    private Handler hand = new Handler();


    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            setFlashMode(true);
            // The state is saved after setFlashMode(true) returns, so it does not change if that
            // call throws.
            appPref.setFlashLightState(getBaseContext(), true);

        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The back camera is requested. On failure the service stops itself.
        if (initializeCamera(AppPreferences.FLASH_SIDE_BACK)) {
            startFlashLight();
        }
        else
            stopSelf();
        return START_NOT_STICKY;
    }



    private void startFlashLight() {
        try {
            hand.postDelayed(runnable, 100);
        } catch (Exception e) {
            stopSelf();
        }
    }


    @Override
    public void onDestroy() {

        stopFlash();
        super.onDestroy();
    }
    @Override
    public void stopFlash(){

        // The state is saved as off before the base teardown runs.
        appPref.setFlashLightState(getBaseContext(), false);
        super.stopFlash(50);
        try{
            hand.removeCallbacksAndMessages(null);
        }
        catch(Exception e){

        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
