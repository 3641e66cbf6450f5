/*
 * Blinks the camera flash as an emergency signal for a number of seconds taken from the start
 * intent, 30 by default. onStartCommand resets state, starts a one-second counter that raises
 * nowFlashingTime, and posts a notification that sends a stop request to EmergencyStopServices. A
 * preference then picks one of two handler-driven loops: one alternates the back and front
 * cameras, the other toggles the back camera's torch. Both loops compare nowFlashingTime with
 * flashTime before each step and stop the service when time is up. onDestroy runs stopFlash, which
 * turns the torch off, cancels pending callbacks, releases the camera and removes any overlay
 * window.
 */
package ru.almelor.and.app.flashoncallplus;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

public class StartEmergencyFlash extends Service {
    private static final String PARAMS_TORCH = Camera.Parameters.FLASH_MODE_TORCH;
    private static final String PARAMS_OFF = Camera.Parameters.FLASH_MODE_OFF;
    /**
     * These are this class's own markers for lastCamera, not CameraInfo facing values; lastCamera
     * 0 means no camera used yet, so the first alternating round takes the back camera.
     */
    private static final int CAMERA_BACK = 1;
    private static final int CAMERA_FRONT = 2;
    private Camera mCamera;
    private Camera.Parameters mParams;
    AppPreferences appPref = AppPreferences.getInstance();
    Handler handFlash = new Handler();
    Handler handlerTimer = new Handler();
    boolean isFlash = false;
    int flashTime = 30;
    /**
     * Seconds counted so far. The first tick happens at once, so with flashTime 30 the count
     * reaches 30 after about 29 seconds and the loops stop then.
     */
    int nowFlashingTime = 0;
    int lastCamera = 0;

    View mView;
    WindowManager.LayoutParams layoutParams;
    WindowManager windowManager;
    SurfaceView surfaceView;
    SurfaceHolder mHolder;

    public static final String EXTRA_TIME = "extra_time";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start first turns off and releases any held camera, clears its pending blinks
        // and stops the old timer, so only one loop and one counter run.
        stopFlash();
        try {
            // A null intent throws here, and the catch falls back to 30 seconds.
            flashTime = intent.getIntExtra(EXTRA_TIME, 30);
        } catch (Exception e) {
            flashTime = 30;
        }
        nowFlashingTime = 0;
        // Calling run directly counts the first second now and schedules the next tick one second
        // later.
        runnableTimer.run();
        startNotification();
        // The preference chooses between alternating both cameras and blinking the back camera
        // alone.
        if (appPref.checkFlashFront(getBaseContext())) {
            startFlashTwoCamera();
        } else {
            startFlashStandardCamera();
        }
        // The system will not recreate this service after killing it, so a flash never resumes
        // without a new start.
        return START_NOT_STICKY;
    }

    /**
     * The counter reschedules itself every 1000 ms until its callbacks are removed in stopFlash or
     * when the alternating loop ends.
     */
    Runnable runnableTimer = new Runnable() {
        public void run() {
            nowFlashingTime++;
            handlerTimer.postDelayed(this, 1000);
        }
    };

    private void startNotification() {
        Intent notificationIntent = new Intent(getBaseContext(), EmergencyStopServices.class);
        notificationIntent.putExtra(EmergencyStopServices.INTENT_EMERGENCY_KEY, EmergencyStopServices.INTENT_EMERGENCY_STOP);
        // Tapping the notification starts EmergencyStopServices with the stop extra.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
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
        // getNotification() builds a separate copy, so this flag does not reach the notification
        // below; auto-cancel comes from setAutoCancel(true).
        notificationCompat.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
        Notification notification = notificationCompat.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // A fixed id of 1 means a repeated start replaces the same notification instead of adding
        // another.
        notificationManager.notify(1, notification);
    }

    /**
     * Each call opens the camera facing away from the last one, so the order runs back, front,
     * back and so on, and startOneBlick schedules the next call.
     */
    private void startFlashTwoCamera() {
        //флэш по очереди на двух камерах
        if (nowFlashingTime < flashTime) {
            if (lastCamera != CAMERA_BACK) {
                if (!openSettingCamera(Camera.CameraInfo.CAMERA_FACING_BACK)) {
                    // stopSelf lets the system call onDestroy, which stops the flash and cleans
                    // up. The caller returns at once so no blink is scheduled.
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
            startOneBlick();
        } else {
            // When time runs out here, the counter is cancelled before stopping, and no further
            // blink is posted.
            handlerTimer.removeCallbacks(runnableTimer);
            stopSelf();
        }
    }

    /**
     * One blink takes 500 ms: the torch is on for 100 ms and off for 400 ms, then
     * startFlashTwoCamera reopens the other camera. Parameters are reread because a different
     * camera was just opened.
     */
    private void startOneBlick() {
        mParams = mCamera.getParameters();
        if (!setFlashMode(true)) {
            return;
        }

        handFlash.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!setFlashMode(false)) {
                    return;
                }
                handFlash.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startFlashTwoCamera();
                    }
                }, 400);
            }
        }, 100);
    }

    /**
     * Only the back camera is used here. The torch is first set off and the first toggle comes 100
     * ms later.
     */
    private void startFlashStandardCamera() {
        if (!openSettingCamera(Camera.CameraInfo.CAMERA_FACING_BACK)) {
            stopSelf();
            return;
        }
        mParams = mCamera.getParameters();
        isFlash = false;
        if (!setFlashMode(isFlash)) {
            return;
        }
        try {
            handFlash.postDelayed(runnable, 100);
        } catch (Exception e) {
            stopSelf();
        }
    }

    /**
     * Each run flips the torch and reposts itself 500 ms later, giving 500 ms on and 500 ms off.
     * When time is up, the torch is set off and the service stops.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            if (nowFlashingTime < flashTime) {
                isFlash = !isFlash;
                if (!setFlashMode(isFlash)) {
                    return;
                }
                if (!isFlash){
                    handFlash.postDelayed(this, 500);
                } else {
                    handFlash.postDelayed(this, 500);
                }
            } else {
                isFlash = false;
                setFlashMode(isFlash);
                stopSelf();
            }
        }
    };

    /**
     * Releases any open camera first, since another open would fail while it is held. Returns false
     * when no camera faces the requested side, leaving mCamera null.
     */
    private boolean openSettingCamera(int cameraType) {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }

        Camera.CameraInfo camInfo = new Camera.CameraInfo();

        // Cameras are scanned by index, and each one's facing is read into the shared CameraInfo.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, camInfo);
            // The first camera facing the side is used; the loop stops so no later one is
            // opened while it is held.
            if (camInfo.facing == cameraType) {
                try {
                    mCamera = Camera.open(i);
                    mCamera.cancelAutoFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The method returns false at once. If open itself threw, mCamera is still
                    // null from the release above.
                    return false;
                }
                setCameraToFlash();
                break;
            }
        }
        return mCamera != null;
    }

    /**
     * Only MODE_ALTERNATIVE2 acts here. Any other mode leaves the camera as opened, with no
     * preview.
     */
    private void setCameraToFlash() {
        int flashMode = appPref.getFlashMode(getBaseContext());
        switch (flashMode) {
            case AppPreferences.MODE_ALTERNATIVE2: {
                // mode 2 needs a tiny overlay surface with a running preview for the torch to work
                windowManager = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
                // The overlay of the previous round is removed before a new one is added.
                if (mView != null && mView.getWindowToken() != null) {
                    windowManager.removeView(mView);
                }
                LayoutInflater inflaterTwo = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mView = inflaterTwo.inflate(R.layout.overlay_one_px, null);
                SurfaceView flashSurfaceView = mView.findViewById(R.id.svFlash);
                // The window sizes to its content and cannot take focus. FLAG_NOT_TOUCH_MODAL lets
                // touches outside it reach the windows behind.
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        getFlagOverlayByVersion(WindowManager.LayoutParams.TYPE_PHONE),
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        PixelFormat.TRANSLUCENT);
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                mHolder = flashSurfaceView.getHolder();
                // The surface is created after the view is added to the window, so the callback
                // starts the preview again once the holder has a real surface.
                mHolder.addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder surfaceHolder) {
                        try {
                            mCamera.setPreviewDisplay(mHolder);
                            mCamera.startPreview();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    }
                });
                windowManager.addView(mView, layoutParams);
                try {
                    mCamera.setPreviewDisplay(mHolder);
                    mCamera.startPreview();
                } catch (Exception e) {
                    // A preview failure stops the service, and onDestroy then releases the camera.
                    stopSelf();
                }
            }
        }
    }

    /**
     * Returns false when the camera refuses the parameters; the service is then stopped and the
     * caller schedules no further blink.
     */
    private boolean setFlashMode(boolean _isOn) {
        if (_isOn) {
            // Torch mode keeps the LED lit until the mode is set back to off, so each blink needs
            // two calls.
            mParams.setFlashMode(PARAMS_TORCH);
        } else {
            mParams.setFlashMode(PARAMS_OFF);
        }
        try {
            mCamera.setParameters(mParams);
        } catch (Exception e) {
            stopSelf();
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        stopFlash();
        super.onDestroy();
    }

    /**
     * Each cleanup step has its own try, so a failure in one does not skip the rest. Pending
     * blinks are removed before release, so no queued runnable touches a released camera.
     */
    public void stopFlash() {
        isFlash = false;
        handlerTimer.removeCallbacks(runnableTimer);
        if (mCamera != null) {
            if (mParams != null) {
                try {
                    mParams.setFlashMode(PARAMS_OFF);
                    mCamera.setParameters(mParams);
                } catch (Exception e) {
                }
            }
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
            }
            try {
                handFlash.removeCallbacksAndMessages(null);
                mCamera.release();
                mCamera = null;
            } catch (Exception e) {
            }
        }
        // The overlay is removed only while it is still attached to a window; a detached view has
        // no window token.
        if (windowManager != null && mView != null) {
            try {
                if (mView.getWindowToken() != null) {
                    windowManager.removeView(mView);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private int getFlagOverlayByVersion(int defFlag) {
        // Before Android O the given window type is used. From O on, apps must use
        // TYPE_APPLICATION_OVERLAY for such windows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return defFlag;
        }
        return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }


}
