/*
 * Flashes the back camera's torch in time with sound from the microphone, as a started service
 * that cannot be bound. onStartCommand first tears down any earlier run with stopFlash. It then
 * opens the first back camera, starts a MediaRecorder that writes to /dev/null, posts an ongoing
 * notification, records the on state in preferences and starts a Handler loop. Every 50 ms the
 * loop smooths the recorder's peak amplitude and lights the torch when the average jumped by more
 * than a threshold taken from preferences. The camera, its single mParams object, the running flag
 * and the static average are shared between the loop and the teardown in stopFlash, which
 * onDestroy also runs.
 */
package ru.almelor.and.app.flashoncallplus;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.IOException;

public class SerFlashMultimedia extends Service {
    private static final String PARAMS_TORCH = Camera.Parameters.FLASH_MODE_TORCH;
    private static final String PARAMS_OFF = Camera.Parameters.FLASH_MODE_OFF;
    /**
     * Weight of the newest amplitude sample in the moving average; the previous average keeps the
     * remaining 0.4.
     */
    private static final double EMA_FILTER = 0.6;
    AppPreferences appPref = AppPreferences.getInstance();
    private Camera mCamera;
    private Camera.Parameters mParams;
    /**
     * Holds the smoothed amplitude from the previous tick, not the previous difference, and
     * runFlash compares the new difference against it.
     */
    double lastValue = 0;
    double nowLastValue = 0;
    /**
     * Static, so the average is shared by every instance of this class and carries into the next
     * start within the same process.
     */
    private static double mEMA = 0.0;
    NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service cannot be bound and is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clears the camera, overlay, recorder and notification left by an earlier start before
        // the fields are reused.
        stopFlash();
        if (openCamera()) {
            startRecorder();
            showNotification();
            appPref.setFlashOnMusicState(getBaseContext(), true);
            startFlash();
        }
        // If the process is killed, the system restarts the service and hands it the last intent
        // again.
        return Service.START_REDELIVER_INTENT;
    }

    Runnable runFlash = new Runnable() {
        @Override
        public void run() {
            // stopFlash sets running to false, and the runnable then stops reposting itself, which
            // ends the loop.
            if (running) {
                nowLastValue = getAmplitudeEMA();
                double dif = nowLastValue - getProgressValue();
                // The torch lights only when the average rose by more than the threshold since the
                // last tick. With a threshold of 1200, a previous average of 2000 and a new one of
                // 3500, dif is 2300 > 2000, so it lights. A steady 3500 on the next tick gives
                // 2300 < 3500, so it goes dark.
                if (dif > lastValue) {
                    setFlash(true);
                } else {
                    setFlash(false);
                }
                lastValue = nowLastValue;
                // getMaxAmplitude reports the peak since its previous call, so each sample covers
                // one 50 ms tick.
                hanlerFlash.postDelayed(this, 50);
            }
        }
    };

    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon);
        RemoteViews view = new RemoteViews(getPackageName(), R.layout.notification);
        builder.setContent(view);
        // Ongoing, so the user cannot swipe it away while the flash runs; tapping it opens
        // MultimediaActivity.
        builder.setOngoing(true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MultimediaActivity.class), PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // stopFlash cancels this notification by the same id, 101.
        notificationManager.notify(101, builder.build());
    }

    /**
     * Threshold in amplitude units: (61 - sensitivity) * 50 + 400 / index. A sensitivity of 41 in
     * the not-used mode gives 20 * 50 + 200 = 1200. A higher sensitivity lowers the threshold, and
     * a value above 61 makes the first term negative.
     */
    private int getProgressValue() {
        int indexSensivity = getIndexSensivity();
        int valueNormal = 400;
        int sensivity = 61;
        return (sensivity - appPref.getSensitivityMusicValue(getBaseContext())) * 50 +
                valueNormal / indexSensivity;
    }

    /**
     * Divisor for the base of 400. The default branch falls through to the not-used mode, so any
     * unknown mode also gets 2. The results are 200 for index 2, 133 (integer division) for 3 and
     * 400 for 1.
     */
    private int getIndexSensivity() {
        switch (appPref.getSensitivityMusicMode(getBaseContext())) {
            default:
            case AppPreferences.SENSITIVITY_NOT_USED:
                return 2;
            case AppPreferences.SENSITIVITY_UP:
                return 3;
            case AppPreferences.SENSITIVITY_GAME_UP:
                return 1;
        }
    }

    Handler hanlerFlash;
    Boolean running;

    MediaRecorder mRecorder;

    // The recording is discarded; it only serves to sample the microphone amplitude.
    public void startRecorder() {
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile("/dev/null");
            // If the microphone is busy or not allowed, prepare or start fails: the recorder is
            // released and the service stops itself, since there is nothing to listen to.
            try {
                mRecorder.prepare();
                mRecorder.start();
            } catch (IOException | RuntimeException ex) {
                mRecorder.release();
                mRecorder = null;
                stopSelf();
            }
        }
    }

    public void stopRecorder() {
        if (mRecorder != null) {
            // stop, reset, release must run in this order and the field is nulled so startRecorder
            // can build a new one. stop throws when nothing was recorded yet; release still runs.
            try {
                mRecorder.stop();
            } catch (RuntimeException ex) {
            }
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void startFlash() {
        // Forces the torch off first; also stops the service if no camera was opened.
        setFlash(false);
        // running must be true before the first tick, 100 ms later, or the loop exits at once.
        running = true;
        // A Handler built without a looper binds to the calling thread's looper, so the ticks run
        // on the thread that called onStartCommand.
        hanlerFlash = new Handler();
        hanlerFlash.postDelayed(runFlash, 100);
    }

    /**
     * Called on every tick. A missing camera or rejected parameters ask the service to stop
     * instead of retrying.
     */
    private void setFlash(boolean isFlash) {
        if (mCamera == null) {
            stopSelf();
            return;
        }
        if (isFlash) {
            mParams.setFlashMode(PARAMS_TORCH);
        } else {
            mParams.setFlashMode(PARAMS_OFF);
        }
        try {
            mCamera.setParameters(mParams);
        } catch (Exception e) {
            stopSelf();
        }
    }

    /**
     * Opens the back-facing camera. If none exists it still returns true with mCamera null, and
     * the first setFlash then stops the service. With several back cameras only the first one
     * is opened.
     */
    private boolean openCamera() {
        // Drops any camera still held, so at most one camera object is kept.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    mCamera = Camera.open(i);
                } catch (Exception s) {
                    s.printStackTrace();
                    return false;
                }
                try {
                    // A failure here is only logged, and opening continues.
                    mCamera.cancelAutoFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs before getParameters, so any overlay and preview are set up before mParams
                // is read. setFlash then reuses that one object for every toggle.
                setCameraToFlash();
                try {
                    mParams = mCamera.getParameters();
                } catch (Exception e) {
                    return false;
                }
                break;
            }
        }
        return true;
    }

    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    SurfaceView surfaceView;
    View mView;
    SurfaceHolder mHolder;


    private void setCameraToFlash() {
        // MODE_ALTERNATIVE2 attaches an overlay window holding a SurfaceView and runs the camera
        // preview into it. MODE_STANDARD and any other mode leave the camera without a preview.
        int modeCamera = appPref.getFlashMode(getBaseContext());
        if (modeCamera == AppPreferences.MODE_STANDARD) {
            return;
        } else if (modeCamera == AppPreferences.MODE_ALTERNATIVE2) {
            windowManager = (WindowManager) (getBaseContext().getSystemService(getBaseContext().WINDOW_SERVICE));
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            mView = inflater.inflate(R.layout.overlay_one_px, null);
            surfaceView = mView.findViewById(R.id.svFlash);
            // The overlay never takes focus, touches outside it pass to the windows behind, and it
            // sits at the top-left corner.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    getFlagOverlayByVersion(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            mHolder = surfaceView.getHolder();

            // The preview is started both here, once the surface exists, and right after addView
            // below. A failure in this callback is only logged, while a failure of the immediate
            // start stops the service.
            mHolder.addCallback(new SurfaceHolder.Callback() {
                public void surfaceCreated(SurfaceHolder holder) {
                    try {
                        mCamera.setPreviewDisplay(mHolder);
                        mCamera.startPreview();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
                }

                public void surfaceDestroyed(SurfaceHolder arg0) {

                }
            });
            windowManager.addView(mView, layoutParams);
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (Exception ex) {
                stopSelf();
            }
        }
    }

    /**
     * Ratio in decibels of the smoothed amplitude to ampl. Each call also advances the moving
     * average.
     */
    public double soundDb(double ampl) {
        return 20 * Math.log10(getAmplitudeEMA() / ampl);
    }

    /**
     * Returns 0 when no recorder is held, so the average then shrinks by a factor of 0.4 on each
     * tick.
     */
    public double getAmplitude() {
        if (mRecorder != null)
            return (mRecorder.getMaxAmplitude());
        else
            return 0;

    }

    public double getAmplitudeEMA() {
        double amp = getAmplitude();
        // Example: a previous average of 1000 and a new peak of 6000 give 0.6 * 6000 + 0.4 * 1000
        // = 4000.
        mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
        return mEMA;
    }


    public void stopFlash() {
        // The on state is cleared before any teardown step runs.
        appPref.setFlashOnMusicState(getBaseContext(), false);
        if (mCamera != null) {
            if (mParams != null) {
                try {
                    // The torch is switched off while the camera is still held, since mParams
                    // cannot be applied after release.
                    mParams.setFlashMode(PARAMS_OFF);
                    mCamera.setParameters(mParams);
                } catch (Exception s) {
                }
            }
            try {
                mCamera.stopPreview();
            } catch (Exception s) {
            }
            try {
                // Pending ticks are removed before release, so none runs against the released
                // camera.
                if (hanlerFlash != null)
                    hanlerFlash.removeCallbacksAndMessages(null);
                mCamera.release();
                mCamera = null;
            } catch (Exception s) {
            }
        }
        if (windowManager != null) {
            if (mView != null) {
                try {
                    // Only a view that is attached, shown by its window token, is removed.
                    if (mView.getWindowToken() != null)
                        windowManager.removeView(mView);
                } catch (Exception e) {
                }

            }
        }
        try {
            // Setting running to false stops the loop even when no camera was held and the
            // callbacks above were not removed.
            running = false;
            notificationManager.cancel(101);
            stopRecorder();
        } catch (Exception s) {
            s.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Uses the same teardown as a restart.
        stopFlash();
        super.onDestroy();
    }

    private int getFlagOverlayByVersion(int typeAlert) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return typeAlert;
        }
        // On Android O and later the legacy alert type is rejected for overlays.
        return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }
}
