/*
 * Blinks the torch for an emergency for a set number of seconds. It uses the first two cameras
 * together when both have a flash, and otherwise the first one alone. onStartCommand stops any
 * earlier run, reads the duration, starts a one-second counter and posts a notification whose tap
 * sends a stop request to EmergencyStopServices. It then picks the cameras and starts blinking.
 * The blink runnable toggles every 500 ms while the counter is below the duration, then switches
 * off and stops the service, whose onDestroy clears both handlers.
 */
package ru.almelor.and.app.flashoncallplus;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

@TargetApi(23)
public class StartEmergencyFlash23 extends Service {

    private CameraManager cameraManager;
    private String firstCameraId, secondCameraId;
    private Handler blinkHandler;
    private Handler timerHandler;


    /**
     * Handler() binds to the looper of the thread that creates the service, the main thread, so
     * the counter and the blink share their fields on one thread.
     */
    public StartEmergencyFlash23(){
        blinkHandler = new Handler();
        timerHandler = new Handler();
    }


    boolean torchOn = false;
    private int durationSeconds = 30; //changed by onStartCommand
    /**
     * Whole seconds counted by timerRunnable; blinking stops once this count reaches
     * durationSeconds.
     */
    private int elapsedSeconds = 0;

    private int mode = 0;
    //mode 0 = one cam, 2 = two cam

    /**
     * Returns false when a torch call fails; the service is then stopped and the caller schedules
     * no further blink.
     */
    private boolean setTorch(boolean torchOn){
        try {
            switch (this.mode){

                case 0:
                    this.cameraManager.setTorchMode(this.firstCameraId, torchOn);
                    break;
                case 2 :
                    this.cameraManager.setTorchMode(this.firstCameraId, torchOn);
                    this.cameraManager.setTorchMode(this.secondCameraId, torchOn);
                    break;
            }

        }
        catch (Exception ex) {
            this.stopSelf();
            return false;
        }
        return true;
    }

    /**
     * 0 picks the first camera, 2 picks the first two, and other values fail.
     */
    private boolean selectCameras(int mode){

        boolean ok;

        this.cameraManager = (CameraManager)this.getSystemService(Context.CAMERA_SERVICE);

        switch (mode){
            case 0:
                this.firstCameraId =  this.getCameraId(0);
                ok = (this.firstCameraId != null && isFlashAvailable(this.firstCameraId));
                break;
            case 2:
                this.secondCameraId = this.getCameraId(1);
                // The second id is fetched first. The first id is assigned inside the condition
                // only when the second exists, and both must report a flash.
                ok = this.secondCameraId != null && (this.firstCameraId = this.getCameraId(0)) != null && isFlashAvailable(this.firstCameraId) && isFlashAvailable(this.secondCameraId);
                break;
            default:
                ok = false;
        }
        return ok;
    }


    private boolean isFlashAvailable(String cameraId){
        boolean isFlashAvailable = false;
        try
        {
            isFlashAvailable = this.cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        }
        catch (Exception ignored) { }
        return isFlashAvailable;
    }

    private String getCameraId(int number){
        String cameraId = null;

        try {
            // Only an empty list is checked. Asking for index 1 on a device with one camera
            // throws, is caught and gives null, so mode 2 fails and onStartCommand falls back to
            // mode 0.
            if(this.cameraManager.getCameraIdList().length > 0) {
                cameraId = this.cameraManager.getCameraIdList()[number];
            }
        }
        catch (Exception ignored){}
        return  cameraId;
    }

    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            elapsedSeconds += 1;
            // The counter posts itself again every second until stopFlash removes its callbacks;
            // it never checks the duration itself.
            timerHandler.postDelayed(this, 1000);
        }
    };

    Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {

            // The counter is already 1 when blinking starts, because onStartCommand runs it once
            // directly. With the default of 30, blinking ends about 29 seconds after the start.
            if (elapsedSeconds < durationSeconds){
                // Flipped before the switch, so the first step after startBlink lights the torch.
                // Both phases last 500 ms, which gives one full blink per second.
                torchOn = !torchOn;
                if (!setTorch(torchOn)) {
                    return;
                }

                if (!torchOn){
                    blinkHandler.postDelayed(this, 500);
                }
                else {
                    blinkHandler.postDelayed(this, 500);
                }
            } else {
                torchOn = false;
                setTorch(false);
                // stopSelf leads to onDestroy and stopFlash, which removes the counter that is
                // still posting itself.
                stopSelf();
            }
        }
    };


    private void startBlink(){
        torchOn = false;
        // The torch is forced off first; if that fails, the service is already stopping and no
        // blink is posted.
        if (!this.setTorch(torchOn)) {
            return;
        }
        try {
            this.blinkHandler.postDelayed(this.blinkRunnable, 100);
        }
        catch (Exception e) {
            this.stopSelf();
        }
    }

    private void showStopNotification(){
        Intent notificationIntent = new Intent(this.getBaseContext(), EmergencyStopServices.class);
        notificationIntent.putExtra(EmergencyStopServices.INTENT_EMERGENCY_KEY, EmergencyStopServices.INTENT_EMERGENCY_STOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code, so it carries the stop extra set here.
        PendingIntent pendingNotify = PendingIntent.getService(this.getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder
                .setContentIntent(pendingNotify)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("FlashOnCall")
                .setContentText(this.getString(R.string.stop_flash))
                .setTicker(this.getString(R.string.stop_flash))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
                .setAutoCancel(true);

        // getNotification() builds a separate copy, so this flag does not reach the notification
        // below; auto-cancel comes from setAutoCancel(true).
        notificationBuilder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
        Notification notification = notificationBuilder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(1, notification);
    }

    public void stopFlash(){
        this.torchOn = false;
        if (this.cameraManager != null){
            try {
                // The first camera is switched off first, so a second id that is null or has no
                // flash (the call throws) cannot leave it lit.
                this.cameraManager.setTorchMode(this.firstCameraId, false);
                this.cameraManager.setTorchMode(this.secondCameraId, false);
            } catch (Exception ignored){}
        }
        try {
            this.blinkHandler.removeCallbacksAndMessages(null);
            this.timerHandler.removeCallbacksAndMessages(null);
        }
        catch (Exception ignore){}

        this.cameraManager = null;


    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        this.stopFlash();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       this.stopFlash();

        try {
            // A null intent throws inside the try, and a missing extra returns the default; both
            // give 30 seconds.
            this.durationSeconds = intent.getIntExtra(StartEmergencyFlash.EXTRA_TIME, 30);
        } catch (Exception ignore){
            this.durationSeconds = 30;
        }
        this.elapsedSeconds = 0;
        // Run directly rather than posted, so the first count happens at once and the next ones
        // every 1000 ms.
        this.timerRunnable.run();
        this.showStopNotification();

        // mode is set only after selection succeeds and before startBlink, because setTorch
        // switches on it.
        if (this.selectCameras(2)){
            this.mode = 2;
            startBlink();
        } else if (this.selectCameras(0)){
            this.mode = 0;
            startBlink();
        }
        else {
            this.stopSelf();
        }

        return START_NOT_STICKY;
    }
}
