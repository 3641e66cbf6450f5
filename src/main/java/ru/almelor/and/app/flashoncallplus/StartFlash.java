/*
 * Service that blinks the camera torch when started with an intent carrying a flash type, using a
 * pattern template and settings read from AppPreferences. onStartCommand stops any earlier run,
 * then opens the back camera, the front camera, or both in turn, and posts one of four
 * self-rescheduling runnables on the handler `hand` that switch the torch on and off. A run ends
 * either when a one-second elapsed-time counter on a second handler passes a limit computed from
 * the template, or after a fixed number of on/off toggles. In the two alternative modes a 1x1
 * overlay SurfaceView carries the camera preview, and its holder callbacks bind or release the
 * camera. stopFlash cancels all pending work, turns the torch off and releases the camera and
 * overlay; it runs on each new start and in onDestroy.
 */
package ru.almelor.and.app.flashoncallplus;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.IBinder;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

/**
 * The SurfaceHolder callbacks are registered only for the overlay surface created in the
 * alternative modes.
 */
public class StartFlash extends Service implements SurfaceHolder.Callback {
    private static final String PARAMS_TORCH = Camera.Parameters.FLASH_MODE_TORCH;
    private static final String PARAMS_OFF = Camera.Parameters.FLASH_MODE_OFF;
    /**
     * Markers stored in lastCamera to alternate sides; they are only compared with lastCamera and
     * never passed to the camera API.
     */
    private static final int CAMERA_BACK = 1;
    private static final int CAMERA_FRONT = 2;
    /**
     * Stop rules: BY_MAX_TIME ends on elapsed time, BY_COUNT_FLASH ends after a number of toggles.
     */
    private static final int BY_MAX_TIME = 1;
    private static final int BY_COUNT_FLASH = 2;
    AppPreferences appPref = AppPreferences.getInstance();
    /**
     * All flash runnables are posted here, kept apart from handlerTimer so stopFlash can cancel
     * each queue on its own.
     */
    Handler hand = new Handler();
    SurfaceHolder mHolder;
    SurfaceView surfaceView;
    /**
     * Current torch state in the one-camera loops; each step flips it before applying it.
     */
    boolean isFlash = false;
    int typeFlash = -1;
    WindowManager windowManager;
    private Camera.Parameters mParams;
    FlashTemplate flashTemplate;
    int flickerCount;
    int timeBetweenFlicker;
    int flickerTime;
    /**
     * Toggles done so far in count mode; two per flash (one on, one off).
     */
    int nowCountFlash;
    Handler handlerTimer = new Handler();
    /**
     * Milliseconds counted by timerWorkFlash; compared against maxTimeFlash.
     */
    int nowFlashingTime = 0;
    int maxTimeFlash = 0;
    private Camera mCamera;
    /**
     * Starts at 0, so the first two-camera turn always uses the back camera.
     */
    int lastCamera = 0;
    /* Start: One camera runnable block */
    Runnable runFlashOneCameraByTime = new Runnable() {
        @Override
        public void run() {
            // Time-based loop. With flickerTime 200, timeBetweenFlicker 300 and flickerCount 5,
            // maxTimeFlash is 2500; the counter reads 1000, 2000, 3000 at about 0 s, 1 s and 2 s,
            // so blinking ends at the first step after roughly 2 s.
            if (nowFlashingTime < maxTimeFlash && mCamera != null) {
                isFlash = !isFlash;

                StartFlash.this.setFlashMode(isFlash);

                // After switching off, wait the gap between flashes; after switching on, keep the
                // torch lit for flickerTime.
                if (!isFlash) {
                    hand.postDelayed(this, timeBetweenFlicker);
                } else {
                    hand.postDelayed(this, flickerTime);
                }

            } else {
                // Leaves the torch off before stopping; onDestroy then runs stopFlash to release
                // everything.
                isFlash = false;
                StartFlash.this.setFlashMode(isFlash);
                stopSelf();
            }
        }
    };

    Runnable runFlashOneCameraByCountFlash = new Runnable() {
        @Override
        public void run() {
            // flickerCount 3 gives 6 toggles: on, off three times, so the loop always ends with
            // the torch off.
            if (nowCountFlash < flickerCount * 2) {
                isFlash = !isFlash;

                StartFlash.this.setFlashMode(isFlash);
                nowCountFlash++;

                if (!isFlash) {
                    hand.postDelayed(this, timeBetweenFlicker);
                } else {
                    hand.postDelayed(this, flickerTime);
                }
            } else {
                isFlash = false;
                StartFlash.this.setFlashMode(isFlash);
                stopSelf();
            }
        }
    };
    /* End: One camera runnable block */

    /* Start: Two camera runnable block */
    Runnable runFlashTwoCameraByCountFlash = new Runnable() {
        @Override
        public void run() {
            if (nowCountFlash < flickerCount * 2) {

                // Each turn reopens a camera, switching side from the last one, so the back and
                // front flashes alternate; a failed open ends the service.
                if (lastCamera != CAMERA_BACK) {
                    if (!openSettingCamera(Camera.CameraInfo.CAMERA_FACING_BACK)) {
                        stopSelf();
                        return;
                    }
                    lastCamera = CAMERA_BACK;
                } else {
                    if (!openSettingCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                        stopSelf();
                        return;
                    }
                    lastCamera = CAMERA_FRONT;
                }

                StartFlash.this.setFlashMode(true);

                nowCountFlash++;

                // This loop uses fixed timing, not the template: 100 ms on, then 400 ms off before
                // the next turn. nowCountFlash counts turns, so each side flashes flickerCount
                // times.
                hand.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StartFlash.this.setFlashMode(false);
                        hand.postDelayed(runFlashTwoCameraByCountFlash, 400);
                    }
                }, 100);
            } else {
                isFlash = false;
                StartFlash.this.setFlashMode(false);
                stopSelf();
            }
        }
    };

    Runnable runFlashTwoCameraByTime = new Runnable() {
        @Override
        public void run() {
            // No mCamera check is needed here because openSettingCamera opens a fresh camera at
            // the start of each turn.
            if (nowFlashingTime < maxTimeFlash) {

                if (lastCamera != CAMERA_BACK) {
                    if (!openSettingCamera(Camera.CameraInfo.CAMERA_FACING_BACK)) {
                        stopSelf();
                        return;
                    }
                    lastCamera = CAMERA_BACK;
                } else {
                    if (!openSettingCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                        stopSelf();
                        return;
                    }
                    lastCamera = CAMERA_FRONT;
                }

                StartFlash.this.setFlashMode(true);

                hand.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StartFlash.this.setFlashMode(false);
                        hand.postDelayed(runFlashTwoCameraByTime, timeBetweenFlicker);
                    }
                }, flickerTime);
            } else {
                isFlash = false;
                StartFlash.this.setFlashMode(false);
                stopSelf();
            }
        }
    };
    /* End: Two camera runnable block */

    /*Timer method*/
    Runnable timerWorkFlash = new Runnable() {
        @Override
        public void run() {
            // Adds one second per tick and reschedules itself until stopFlash clears handlerTimer.
            nowFlashingTime += 1000;
            handlerTimer.postDelayed(this, 1000L);
        }
    };

    private void StartNotification() {
        // Tapping the notification starts EmergencyStopServices with the stop extra.
        Intent stopIntent = new Intent(getBaseContext(), EmergencyStopServices.class);
        stopIntent.putExtra(EmergencyStopServices.INTENT_EMERGENCY_KEY, EmergencyStopServices.INTENT_EMERGENCY_STOP);
        PendingIntent pendingStop = PendingIntent.getService(getApplicationContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        mBuilder.setContentIntent(pendingStop)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("FlashOnCall")
                .setContentText(getString(R.string.stop_flash))
                .setTicker(getString(R.string.stop_flash))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                .setAutoCancel(true);

        mBuilder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;

        Notification notification = mBuilder.build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Fixed id 1, so a later start replaces the earlier notification instead of adding
        // another.
        notificationManager.notify(1, notification);

    }

    private int getTypeFlash(Intent intent) {
        try {
            // A null intent throws here and is caught, giving -1, which onStartCommand treats as
            // no work.
            return intent.getIntExtra("type", -1);
        } catch (Exception er) {
            return -1;
        }
    }

    private boolean openSettingCamera(int CAMERA) {
        // Releases the previous camera first, since a new one is opened on every two-camera turn.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int cameraId = 0, n = Camera.getNumberOfCameras(); cameraId < n; cameraId++) {
            Camera.getCameraInfo(cameraId, info);
            // Opens the first camera whose facing equals the requested Camera.CameraInfo constant.
            if (info.facing == CAMERA) {
                try {
                    mCamera = Camera.open(cameraId);
                } catch (Exception er) {
                    return false;
                }
                try {
                    // Autofocus cancelling is best effort; its failure does not stop the flash.
                    mCamera.cancelAutoFocus();
                } catch (Exception er) {
                }
                // The preview surface is attached before reading parameters so that, in the
                // alternative modes, the camera has a running preview.
                setCameraToFlash();
                try {
                    mParams = mCamera.getParameters();
                } catch (Exception er) {
                    stopSelf();
                }
                // One camera is held at a time, so the search ends at the first one opened.
                break;
            }
        }
        return true;
    }

    private void preStartFlashBothCamera() {
        // Calls, alarms and tests blink by time and may show the stop notification; the other
        // listed types blink a fixed number of times. Any other type starts nothing.
        switch (typeFlash) {
            case AppPreferences.TYPE_INCOMING_CALL:
            case AppPreferences.TYPE_ALARM:
            case AppPreferences.TYPE_TEST: {
                setFlashOffNotification();
                startFlashTwoCamera(BY_MAX_TIME);
            }
            break;
            case AppPreferences.TYPE_OUTGOING_CALL:
            case AppPreferences.TYPE_INCOMING_SMS:
            case AppPreferences.TYPE_OTHER_APP:
            case AppPreferences.TYPE_REMINDER_MISSING_CALL:
            case AppPreferences.TYPE_REMINDER_UNREAD_SMS: {
                startFlashTwoCamera(BY_COUNT_FLASH);
            }
            break;
        }
    }

    private void preStartFlashOneCamera(int CAMERA) {

        // If opening throws, the service stops before any runnable is posted.
        if (!openSettingCamera(CAMERA)) {
            stopSelf();
            return;
        }

        // Starts with the torch off so the first loop step turns it on.
        isFlash = false;
        setFlashMode(isFlash);
        switch (typeFlash) {
            case AppPreferences.TYPE_INCOMING_CALL:
            case AppPreferences.TYPE_ALARM:
            case AppPreferences.TYPE_TEST: {
                setFlashOffNotification();
                startFlashOneCamera(BY_MAX_TIME);
            }
            break;
            case AppPreferences.TYPE_OUTGOING_CALL:
            case AppPreferences.TYPE_INCOMING_SMS:
            case AppPreferences.TYPE_OTHER_APP:
            case AppPreferences.TYPE_REMINDER_MISSING_CALL:
            case AppPreferences.TYPE_REMINDER_UNREAD_SMS: {
                startFlashOneCamera(BY_COUNT_FLASH);
            }
            break;
        }
    }

    //Создаем пустое окно перед камерой
    private void setCameraToFlash() {
        int typeSurface = appPref.getFlashMode(getBaseContext());

        // For any other mode no surface or preview is set up; the torch is driven by parameters
        // alone.
        switch (typeSurface) {
            case AppPreferences.MODE_ALTERNATIVE:
            case AppPreferences.MODE_ALTERNATIVE2: {
                // The window is added once per start; a camera opened again in both-camera mode
                // reuses its surface instead of adding another window.
                if (surfaceView == null) {
                    windowManager = (WindowManager) getBaseContext().getSystemService(WINDOW_SERVICE);

                    surfaceView = new SurfaceView(getBaseContext());

                    // A 1x1 transparent system overlay that only gives the camera a preview
                    // target.
                    WindowManager.LayoutParams windowLayout =
                            new WindowManager.LayoutParams(
                                    1,
                                    1,
                                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                                    PixelFormat.TRANSPARENT);

                    surfaceView.setBackgroundColor(Color.TRANSPARENT);

                    // MODE_ALTERNATIVE hides the view; MODE_ALTERNATIVE2 keeps it visible and pins
                    // it to the top.
                    if (typeSurface == AppPreferences.MODE_ALTERNATIVE) {
                        surfaceView.setVisibility(View.INVISIBLE);
                    } else {
                        windowLayout.gravity = Gravity.TOP;
                    }

                    windowManager.addView(surfaceView, windowLayout);

                    mHolder = surfaceView.getHolder();

                    // The surface may not exist yet; surfaceCreated binds the preview again once
                    // it does.
                    mHolder.addCallback(this);
                }

                try {
                    // Any failure to bind or start the preview ends the service.
                    mCamera.setPreviewDisplay(mHolder);
                    mCamera.startPreview();
                } catch (Exception er) {
                    stopSelf();
                }
            }
        }
    }

    private void setFlashMode(boolean status) {
        String mode = Camera.Parameters.FLASH_MODE_TORCH;

        if (!status) {
            mode = Camera.Parameters.FLASH_MODE_OFF;
        }
        // A null camera or parameters, or a rejected mode, throws here and stops the service.
        try {
            mParams.setFlashMode(mode);
            mCamera.setParameters(mParams);
        } catch (Exception er) {
            //Ошибка
            stopSelf();
        }
    }

    private void setFlashOffNotification() {
        // The stop notification is shown only when the user setting allows it.
        if (appPref.isOverlayFlashShow(getBaseContext())) {
            StartNotification();
        }
    }

    private void startFlashOneCamera(int method) {
        flickerCount = flashTemplate.getFlickerCount();
        timeBetweenFlicker = flashTemplate.getTimeBetweenFlicker();
        flickerTime = flashTemplate.getFlickerTime();

        switch (method) {
            case BY_MAX_TIME: {
                nowFlashingTime = 0;
                // Running the timer once right away sets the counter to 1000 and schedules the
                // next tick a second later.
                timerWorkFlash.run();

                // Total length of the pattern in milliseconds: one on period plus one gap,
                // repeated flickerCount times.
                maxTimeFlash = (flickerTime + timeBetweenFlicker) * flickerCount;

                try {
                    // The first step runs 100 ms after start.
                    hand.postDelayed(runFlashOneCameraByTime, 100);
                } catch (Exception er) {
                    stopSelf();
                }
            }
            break;
            case BY_COUNT_FLASH: {
                nowCountFlash = 0;
                try {
                    hand.postDelayed(runFlashOneCameraByCountFlash, 100);
                } catch (Exception er) {
                    stopSelf();
                }
            }
            break;
        }

    }

    private void startFlashTwoCamera(int method) {
        flickerCount = flashTemplate.getFlickerCount();
        timeBetweenFlicker = flashTemplate.getTimeBetweenFlicker();
        flickerTime = flashTemplate.getFlickerTime();

        switch (method) {
            case BY_MAX_TIME: {
                nowFlashingTime = 0;
                timerWorkFlash.run();

                // Same limit as the one-camera case, although each turn here also spends time
                // reopening a camera.
                maxTimeFlash = (flickerTime + timeBetweenFlicker) * flickerCount;

                try {
                    hand.postDelayed(runFlashTwoCameraByTime, 100);
                } catch (Exception er) {
                    stopSelf();
                }
            }
            break;
            case BY_COUNT_FLASH: {
                // Resets the toggle count so a new start gets the full number of flashes.
                nowCountFlash = 0;
                try {
                    hand.postDelayed(runFlashTwoCameraByCountFlash, 100);
                } catch (Exception er) {
                    stopSelf();
                }
            }
            break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only through intents; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        // Turns the torch off and frees the camera and overlay whenever the service is destroyed,
        // including after stopSelf.
        stopFlash();
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // -1 means the intent was null or carried no type.
        typeFlash = getTypeFlash(intent);

        if (typeFlash != -1) {
            // Clears any run still in progress so two patterns never share the camera or handlers.
            stopFlash();

            String idApp = intent.getStringExtra("idApp");
            // idApp may be null; it is passed on unchanged to choose the template.
            flashTemplate = appPref.getFlashTemplate(getBaseContext(), typeFlash, idApp);

            // Both the per-type start permission and a template are needed; otherwise the service
            // stops.
            if (appPref.getStartPermission(typeFlash, getBaseContext()) && flashTemplate != null) {

                // A side id other than the three listed starts nothing and leaves the service
                // running.
                switch (appPref.getFlashFacing(getBaseContext()).getIdSide()) {
                    case AppPreferences.FLASH_SIDE_BACK:
                        preStartFlashOneCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                        break;
                    case AppPreferences.FLASH_SIDE_FRONT:
                        preStartFlashOneCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                        break;
                    case AppPreferences.FLASH_SIDE_BOTH:
                        preStartFlashBothCamera();
                        break;
                }
            } else {
                stopSelf();
            }
        } else {
            stopSelf();
        }
        // Not restarted by the system after being killed; only a new intent starts flashing again.
        return Service.START_NOT_STICKY;
    }

    public void stopFlash() {
        isFlash = false;
        // Stop the elapsed-time counter so it does not keep running or stack up on restart.
        // Every pending runnable on the flash handler is cancelled too, also when no camera is
        // held, including the anonymous "turn off, then reschedule" steps of the two-camera loops.
        handlerTimer.removeCallbacksAndMessages(null);
        hand.removeCallbacksAndMessages(null);
        // Each release step is wrapped separately so one failure does not skip the rest.
        if (mCamera != null) {

            if (mParams != null) {
                try {
                    mParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(mParams);
                } catch (Exception er) {
                    //Ошибка
                }
            }
            try {
                mCamera.stopPreview();
            } catch (Exception er) {
            }
            try {
                mCamera.release();
                mCamera = null;

            } catch (Exception er) {
            }
        }
        // Removes the overlay window and clears surfaceView so the next start adds a fresh one.
        if (windowManager != null && surfaceView != null) {
            try {
                windowManager.removeView(surfaceView);
            } catch (Exception er) {

            }
            surfaceView = null;
        }
        // Puts the count at its limit, so a count loop that runs again takes its stop branch.
        nowCountFlash = flickerCount * 2;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Binds the preview now that the overlay surface exists; failure stops the service.
        mHolder = holder;
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception er) {
            stopSelf();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Losing the surface also ends camera use. Later setFlashMode calls then fail and lead to
        // stopSelf.
        if (mCamera != null) {
            if (mParams != null) {
                try {
                    mParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(mParams);
                } catch (Exception er) {
                    //Ошибка
                }
            }
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mHolder = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }
}
