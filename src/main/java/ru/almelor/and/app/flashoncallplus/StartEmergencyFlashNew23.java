/*
 * Runs the same timed emergency blink on Android M and later, but uses inherited camera methods in
 * place of opening cameras itself. onStartCommand clears any running loop and resets the counter.
 * It then starts a one-second timer and a notification that sends a stop request, and tries a
 * camera setup for both sides before the back side alone. A handler loop toggles the flash every
 * 500 ms until the counter reaches flashTime. Then it switches off and stops the service, and
 * onDestroy cancels both handlers through stopFlash.
 */
package ru.almelor.and.app.flashoncallplus;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

@TargetApi(Build.VERSION_CODES.M)
public class StartEmergencyFlashNew23 extends BaseFlash23Service {

    boolean isFlash = false;
    private int flashTime = 30;
    /**
     * Seconds counted by runnableTimer. The first tick happens at once, so the default of 30 is
     * reached after about 29 seconds.
     */
    private int nowFlashingTime = 0;

    public static final String EXTRA_TIME = "extra_time";
    private Handler handFlash = new Handler();
    private Handler handlerTimer = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start first clears the running timer and blink loop, so only one of each runs.
        handFlash.removeCallbacksAndMessages(null);
        handlerTimer.removeCallbacksAndMessages(null);
        try {
            flashTime = intent.getIntExtra(EXTRA_TIME, 30);
        } catch (Exception e) {
            flashTime = 30;
        }
        nowFlashingTime = 0;
        // Calling run directly counts the first second now and schedules later ticks every 1000
        // ms.
        runnableTimer.run();
        startNotification();
        // Tries both cameras first and falls back to the back one. If neither starts, the service
        // stops itself at once.
        if (initializeCamera(AppPreferences.FLASH_SIDE_BOTH)) {
            setCameraSide(AppPreferences.FLASH_SIDE_BOTH);
            startEmergencyFlash();
        } else if (initializeCamera(AppPreferences.FLASH_SIDE_BACK)) {
            setCameraSide(AppPreferences.FLASH_SIDE_BACK);
            startEmergencyFlash();
        } else {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    Runnable runnableTimer = new Runnable() {
        public void run() {
            nowFlashingTime++;
            handlerTimer.postDelayed(this, 1000);
        }
    };

    /**
     * Each run flips isFlash and reposts itself 500 ms later, giving 500 ms on and 500 ms off
     * until time runs out.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            if (nowFlashingTime < flashTime) {
                isFlash = !isFlash;
                setFlashMode(isFlash);
                // A failed torch call has already stopped the flash and the service, so the loop
                // ends here.
                if (isStopFlash) {
                    return;
                }
                handFlash.postDelayed(this, 500);
            } else {
                isFlash = false;
                setFlashMode(isFlash);
                stopSelf();
            }
        }
    };

    private void startEmergencyFlash() {
        try {
            // The first toggle runs 100 ms after start, once a camera side has been set.
            handFlash.postDelayed(runnable, 100);
        } catch (Exception e) {
            stopSelf();
        }
    }


    private void startNotification() {
        Intent notificationIntent = new Intent(getBaseContext(), EmergencyStopServices.class);
        notificationIntent.putExtra(EmergencyStopServices.INTENT_EMERGENCY_KEY, EmergencyStopServices.INTENT_EMERGENCY_STOP);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(this)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("FlashOnCall")
                .setContentText(getString(R.string.stop_flash))
                .setTicker(getString(R.string.stop_flash))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.icon))
                .setAutoCancel(true);
        notificationCompat.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
        Notification notification = notificationCompat.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // A fixed id of 1 makes a repeated start replace the existing notification.
        notificationManager.notify(1, notification);
    }

    @Override
    public void onDestroy() {
        stopFlash();
        super.onDestroy();
    }

    /**
     * The flag is cleared before the inherited cleanup runs. Both handlers are then emptied, so
     * neither the blink loop nor the counter posts again after the service stops.
     */
    @Override
    public void stopFlash() {
        isFlash = false;
        super.stopFlash();
        try {
            handFlash.removeCallbacksAndMessages(null);
            handlerTimer.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
