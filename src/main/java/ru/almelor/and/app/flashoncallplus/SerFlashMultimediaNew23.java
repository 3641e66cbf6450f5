/*
 * Flashes the back torch in time with microphone sound. Opening the camera, switching the torch
 * and releasing the camera are left to the BaseFlash23Service methods initializeCamera,
 * setFlashMode and stopFlash. After the camera opens, onStartCommand starts a MediaRecorder
 * writing to /dev/null, posts an ongoing notification, records the on state and starts a Handler
 * loop. Every 25 ms the loop smooths the recorder's peak amplitude and lights the torch when the
 * average rose by more than a threshold from preferences. stopFlash, also run from onDestroy, adds
 * the loop, notification and recorder to the base teardown.
 */
package ru.almelor.and.app.flashoncallplus;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import android.widget.RemoteViews;

import java.io.IOException;

/**
 * Only steers lint API-level checks and adds no runtime check.
 */
@TargetApi(23)
public class SerFlashMultimediaNew23 extends BaseFlash23Service {
    private static final double EMA_FILTER = 0.6;
    AppPreferences appPref = AppPreferences.getInstance();
    double lastValue = 0;
    double nowLastValue = 0;
    /**
     * Static: shared by every instance of this class and kept between starts in one process, so a
     * new start begins from the last average.
     */
    private static double mEMA = 0.0;
    NotificationManager notificationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The recorder, notification, state and loop start only once the camera opened.
        if (initializeCamera(AppPreferences.FLASH_SIDE_BACK)) {
            startRecorder();
            showNotification();
            appPref.setFlashOnMusicState(getBaseContext(), true);
            startFlash();
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return Service.START_REDELIVER_INTENT;
    }

    Runnable runFlash = new Runnable() {
        @Override
        public void run() {
            if (running) {
                nowLastValue = getAmplitudeEMA();
                double dif = nowLastValue - getProgressValue();
                // Lights only on a jump. For example, with a threshold of 1200, a previous average
                // of 2000 and a new one of 3500, 2300 > 2000 turns it on.
                if (dif > lastValue) {
                    setFlashMode(true);
                } else {
                    setFlashMode(false);
                }
                lastValue = nowLastValue;
                // Each peak sample covers the 25 ms since the previous getMaxAmplitude call.
                hanlerFlash.postDelayed(this, 25);
            }
        }
    };

    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon);
        RemoteViews view = new RemoteViews(getPackageName(), R.layout.notification);
        builder.setContent(view);
        builder.setOngoing(true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MultimediaActivity.class), PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(101, builder.build());
    }

    /**
     * (61 - sensitivity) * 50 + 400 / index; for example, sensitivity 41 with index 2 gives 1000 +
     * 200 = 1200.
     */
    private int getProgressValue() {
        int indexSensivity = getIndexSensivity();
        int valueNormal = 400;
        int sensivity = 61;
        return (sensivity - appPref.getSensitivityMusicValue(getBaseContext())) * 50 +
                valueNormal / indexSensivity;
    }

    private int getIndexSensivity() {
        switch (appPref.getSensitivityMusicMode(getBaseContext())) {
            // Unknown modes fall through to the not-used value 2.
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
            // A busy or forbidden microphone fails prepare or start: the recorder is released and
            // the service stops itself.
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
            // stop throws when nothing was recorded yet; reset and release still run.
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
        // running must be true before the first tick, 100 ms later.
        running = true;
        hanlerFlash = new Handler();
        hanlerFlash.postDelayed(runFlash, 100);
    }


    public double soundDb(double ampl) {
        return 20 * Math.log10(getAmplitudeEMA() / ampl);
    }

    public double getAmplitude() {
        if (mRecorder != null)
            return (mRecorder.getMaxAmplitude());
        else
            return 0;

    }

    public double getAmplitudeEMA() {
        double amp = getAmplitude();
        mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
        return mEMA;
    }


    @Override
    public void stopFlash() {
        appPref.setFlashOnMusicState(getBaseContext(), false);
        // The base class handles the camera; the handler, loop flag, notification and recorder are
        // handled here.
        super.stopFlash();
        try {
            // Guarded because the handler is null when startFlash was never reached.
            hanlerFlash.removeCallbacksAndMessages(null);
        } catch (Exception s) {
        }
        try {
            running = false;
            // Same id 101 that showNotification used.
            notificationManager.cancel(101);
            stopRecorder();
        } catch (Exception s) {
            s.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        stopFlash();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
