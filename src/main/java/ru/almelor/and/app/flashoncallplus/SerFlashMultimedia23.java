/*
 * Flashes the first camera's torch in time with sound from the microphone. onStartCommand tears
 * down any earlier run. When the camera has a flash, it starts a MediaRecorder whose output is
 * discarded, posts an ongoing notification and starts a 25 ms sampling loop. Each sample smooths
 * the recorder's peak amplitude and lights the torch only when the level jumps above the previous
 * sample by more than a threshold built from the sensitivity preferences. stopAll runs on each
 * start and on destroy, and undoes the torch, the saved music state, the notification and the
 * recorder.
 */
package ru.almelor.and.app.flashoncallplus;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.IOException;

@TargetApi(23)
public class SerFlashMultimedia23 extends Service {
    private CameraManager cameraManager;
    private String cameraId;
    AppPreferences prefs = AppPreferences.getInstance();
    /**
     * Gate for sampleRunnable: startMeter sets it true before the first post, and stopAll sets it
     * false so a step that is already queued does not post again.
     */
    Boolean isRunning;
    Handler handler;
    MediaRecorder recorder;
    NotificationManager notificationManager;

    double previousLevel = 0.0;
    double currentLevel = 0.0;

    private void setTorch(boolean turnedOn){
        try
        {
            this.cameraManager.setTorchMode(this.cameraId, turnedOn);
        }
        catch (CameraAccessException ignored) {
            this.stopSelf();
        }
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

    private void showNotification(){
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon);
        RemoteViews mRemoteViews = new RemoteViews(getPackageName(),R.layout.notification);

        mBuilder.setContent(mRemoteViews);

        // Ongoing, so the user cannot swipe it away while the meter runs; stopAll removes it using
        // the same id, 101.
        mBuilder.setOngoing(true);
        Intent resultIntent = new Intent(this, MultimediaActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,resultIntent,PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);
        // Gets an instance of the NotificationManager service
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        notificationManager.notify(101, mBuilder.build());
    }

    /**
     * Integer result: 400 / level plus 50 for each step the sensitivity value lies below 61.
     * Example: SENSITIVITY_UP gives level 3, so 400 / 3 = 133, and a sensitivity value of 41 adds
     * 50 * 20 = 1000, for a threshold of 1133. A higher value lowers the threshold, so smaller
     * jumps light the torch.
     */
    private int computeThreshold(){

        int baseNoiseLevel = 400;
        int fineTuningNoiseLevel = 50;
        return  baseNoiseLevel / getSensitivityLevel() +
                fineTuningNoiseLevel * (61 - prefs.getSensitivityMusicValue(this.getBaseContext()));

    }

    /**
     * SENSITIVITY_UP gives 3, SENSITIVITY_GAME_UP gives 1 and any other mode gives 2, so the base
     * term in computeThreshold is 133, 400 or 200.
     */
    private int getSensitivityLevel(){
        int level = 2;

        switch (prefs.getSensitivityMusicMode(this.getBaseContext())){
            case AppPreferences.SENSITIVITY_UP:
                level = 3;
                break;
            case AppPreferences.SENSITIVITY_GAME_UP:
                level = 1;
                break;
        }
        return level;
    }


    Runnable sampleRunnable = new Runnable() {
        @Override
        public void run() {
            int delay = 25;
            if (isRunning){
                currentLevel = updateSmoothedAmplitude();

                // The torch lights only on a rising edge. With previousLevel 1000 and threshold
                // 1133, a new level of 2500 gives 2500 - 1133 = 1367 > 1000 and switches it on,
                // while a steady loud level keeps it off.
                if(currentLevel - computeThreshold() > previousLevel){
                    setTorch(true);
                }
                else {
                    setTorch(false);
                }
                // Stored after the decision, so the next sample is compared with this one and not
                // with a fixed baseline.
                previousLevel = currentLevel;
                handler.postDelayed(this, delay);
            }
        }
    };

    private void startMeter(){
        this.setTorch(false);
        isRunning = true;
        this.handler = new Handler();
        this.handler.postDelayed(sampleRunnable, 100);
    }

    public void startRecording() {
        if (recorder == null) {
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                // Audio goes to /dev/null; the recorder serves only as a level meter through
                // getMaxAmplitude.
                recorder.setOutputFile("/dev/null");
                // A busy or forbidden microphone fails prepare or start: the recorder is released
                // and the service stops itself.
                try {
                    recorder.prepare();
                    recorder.start();
                }
                catch (IOException | RuntimeException e) {
                    recorder.release();
                    recorder = null;
                    this.stopSelf();
                }
        }
    }

    public void stopRecording() {
        if (recorder != null){
            // stop throws when nothing was recorded yet, e.g. right after start; reset and
            // release still run.
            try {
                recorder.stop();
            }
            catch (RuntimeException ignored) { }
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    /* Exponentially smoothed peak amplitude of the recorder. */
    private static double smoothedAmplitude = 0.0;


    public double getMaxAmplitude() {
        // MediaRecorder.getMaxAmplitude returns the peak since its previous call, so each 25 ms
        // sample sees only its own interval. With no recorder the level is 0.
        return recorder != null ? recorder.getMaxAmplitude() : 0;
    }

    public double updateSmoothedAmplitude() {
        double amplitude = getMaxAmplitude();

        // The new peak is weighted 0.6 and the history 0.4: a previous value of 1000 and a peak of
        // 3000 give 1800 + 400 = 2200. The field is static, so it is shared by all instances and
        // keeps its value between runs.
        smoothedAmplitude = 0.6 * amplitude + 0.4 * smoothedAmplitude;

        return smoothedAmplitude;
    }

    public void stopAll(){
        prefs.setFlashOnMusicState(this.getBaseContext(), false);
        if (cameraManager != null){
            try
            {
                this.cameraManager.setTorchMode(this.cameraId, false);
            }
            catch (CameraAccessException ex) {
                ex.printStackTrace();
            }
            // Nulling the manager marks the torch as released, so a later stopAll skips this
            // block.
            this.cameraManager = null;

            try {
                handler.removeCallbacksAndMessages(null);
            }
            catch (Exception ignore){}
        }
        try {
            this.isRunning = false;
            notificationManager.cancel(101);
            stopRecording();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        this.stopAll();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopAll runs first so that a repeated start command does not leave a second recorder,
        // sampling loop or notification from the earlier run.
        this.stopAll();
        if(this.initCameraId()) {
            this.startRecording();
            showNotification();
            prefs.setFlashOnMusicState(this.getBaseContext(), true);
            this.startMeter();
        }
        // START_REDELIVER_INTENT: if the process is killed, the system recreates the service and
        // delivers the last intent again, which restarts the meter.
        return START_REDELIVER_INTENT;
    }

}
