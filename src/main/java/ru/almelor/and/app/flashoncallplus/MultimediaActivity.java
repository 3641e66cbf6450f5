package ru.almelor.and.app.flashoncallplus;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

/**
 * Screen for the music flash and the stroboscope: a sensitivity slider and a start/stop button
 * for the music flash, a speed slider and a start/stop button for the stroboscope. Only one of
 * them runs at a time. The music services open this screen from their notification, so the
 * flash keeps running when the screen is closed.
 */
public class MultimediaActivity extends Activity {
    /**
     * Only this code is checked in onRequestPermissionsResult, so a result with any other code
     * starts nothing.
     */
    private static final int REQUEST_MIC_MUSIC = 1;
    Context context;
    AppPreferences appPref = AppPreferences.getInstance();
    SeekBar sbSensitivityMusic;
    SeekBar sbStroboscope;
    Button btnStartMusicFlash;
    Button btnStartStroboscope;
    Intent serviceMusicFlash;
    Intent serviceStroboscope;
    /**
     * These follow the button texts: true means that button shows its Stop label.
     */
    boolean isStartMusic = false;
    boolean isStartStroboscope = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multimedia_layout);
        context = getApplicationContext();
        initViews();
        // Must run after initViews, which finds the views this fills.
        setDefaultSettings();
    }

    private void setDefaultSettings(){
        sbSensitivityMusic.setProgress(appPref.getSensitivityMusicValue(context));
        sbStroboscope.setProgress(appPref.getStroboscopeValue(context));
        // the services keep running after the screen is closed, so the buttons follow the saved state
        isStartMusic = appPref.isFlashOnMusicState(context);
        isStartStroboscope = appPref.isFlashOnStroboscopeState(context);
        btnStartMusicFlash.setText(getString(isStartMusic ? R.string.multimedia_stop_music : R.string.multimedia_start_music));
        btnStartStroboscope.setText(getString(isStartStroboscope ? R.string.multimedia_stop_stroboscope : R.string.multimedia_start_stroboscope));

        // The listeners are set after setProgress, so restoring the saved values does not write
        // them back.
        sbSensitivityMusic.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // the running service reads the value on every sample
                appPref.setSensitivityMusicValue(context, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbStroboscope.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // pause between flashes is value * 25 ms; a stored 0 is read back as 1
                appPref.setStroboscopeValue(context, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    // stops the music flash and the stroboscope, and resets their states
    private void stopAllFlash(){
        appPref.stopAllServices(context);
        isStartMusic = false;
        isStartStroboscope = false;
        btnStartMusicFlash.setText(getString(R.string.multimedia_start_music));
        btnStartStroboscope.setText(getString(R.string.multimedia_start_stroboscope));
    }

    private void startServiceMusicFlash(){
        // Both flashes are stopped first, so the music flash never runs beside the stroboscope.
        stopAllFlash();
        isStartMusic = true;
        btnStartMusicFlash.setText(getString(R.string.multimedia_stop_music));
        startService(serviceMusicFlash);
    }

    private void startServiceStroboscope(){
        stopAllFlash();
        isStartStroboscope = true;
        // Saved so that setDefaultSettings shows the Stop label when the screen is opened again
        // while the stroboscope runs.
        appPref.setFlashOnStroboscopeState(context, true);
        btnStartStroboscope.setText(getString(R.string.multimedia_stop_stroboscope));
        startService(serviceStroboscope);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission is checked again rather than reading grantResults, so a refusal
        // leaves the button on "Start music flash" and nothing running.
        if (requestCode == REQUEST_MIC_MUSIC && new PermissionsApp(context).isEnabledMicPermission())
            startServiceMusicFlash();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initViews(){
        sbSensitivityMusic = findViewById(R.id.sbSensitivityMusic);
        sbStroboscope = findViewById(R.id.sbStroboscope);
        btnStartMusicFlash = findViewById(R.id.btnStartMusicFlash);
        btnStartStroboscope = findViewById(R.id.btnStartStroboscope);

        btnStartMusicFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // the music flash listens to the microphone: without RECORD_AUDIO it is asked for
                // first, and only a grant in onRequestPermissionsResult starts the flash
                if (isStartMusic)
                    stopAllFlash();
                else if (!new PermissionsApp(context).isEnabledMicPermission())
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MIC_MUSIC);
                else
                    startServiceMusicFlash();
            }
        });
        btnStartStroboscope.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag decides here, not the saved state; the flag was loaded from the saved
                // state in setDefaultSettings.
                if (!isStartStroboscope)
                    startServiceStroboscope();
                else
                    stopAllFlash();
            }
        });

        // Mode 4 picks the API 23 service variants
        if (appPref.getFlashMode(context) == AppPreferences.MODE_CAMERA2_MODULE){
            // The mode is read once, when the screen is created, so a mode changed later takes
            // effect the next time this screen is made.
            serviceMusicFlash = new Intent(this, SerFlashMultimediaNew23.class);
            serviceStroboscope = new Intent(this, SerFlashStroboscopeNew23.class);
        }
        else {
            serviceMusicFlash = new Intent(this, SerFlashMultimedia.class);
            serviceStroboscope = new Intent(this, SerFlashStroboscope.class);
        }
    }
}
