/*
 * Screen that starts and stops a flash service and sets the speed it uses. initViews binds the
 * views and chooses the service class once, from the saved flash mode. It must run before
 * setDefaultSettings and before any click, because both use the views and the intent it assigns.
 * The speed slider writes straight to AppPreferences. The start button toggles one service, and
 * leaving the screen or opening the share dialog stops it.
 */
package ru.almelor.and.app.flashoncallplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class FanActivity extends Activity {
    Context context;
    AppPreferences appPref = AppPreferences.getInstance();
    SeekBar sbFanSpeed;
    TextView tvCountFanSpeed;
    Button btnStartFanFlash;
    LinearLayout llShareFan;
    Intent servicefanFlash;
    /**
     * Changed only by startServicesFlashFan and stopServiceFlashFan, and it drives the button's
     * toggle.
     */
    boolean isStartFlash = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fan_layout);
        context = getApplicationContext();
        initViews();
        setDefaultSettings();
    }

    @Override
    protected void onDestroy() {
        // Stops the service even if it was never started; stopService then just returns false.
        stopServiceFlashFan();
        super.onDestroy();
    }

    private void setDefaultSettings(){
        // The saved speed is shown before the listener is attached, so the initial setProgress
        // does not write it back.
        int fanFlashSpeed = appPref.getFanFlashSpeed(context);
        sbFanSpeed.setProgress(fanFlashSpeed);
        tvCountFanSpeed.setText(String.valueOf(fanFlashSpeed));
        sbFanSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A slider value of 0 is saved and shown as 1. For example, dragging to 0 stores
                // 1, so the slider never saves 0.
                int setProgress = progress == 0 ? 1 : progress;
                appPref.setFanFlashSpeed(context, setProgress);
                tvCountFanSpeed.setText((setProgress) + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }


    private void stopServiceFlashFan(){
        isStartFlash = false;
        btnStartFanFlash.setText(getString(R.string.start_fan));
        context.stopService(servicefanFlash);

    }

    private void startServicesFlashFan(){
        isStartFlash = true;
        btnStartFanFlash.setText(getString(R.string.stop_fan));
        startService(servicefanFlash);
    }

    private void initViews(){
        sbFanSpeed = findViewById(R.id.sbFanSpeed);
        tvCountFanSpeed = findViewById(R.id.tvCountFanSpeed);
        btnStartFanFlash = findViewById(R.id.btnStartFanFlash);
        llShareFan = findViewById(R.id.llShareFan);


        btnStartFanFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isStartFlash)
                    startServicesFlashFan();
                else{
                    stopServiceFlashFan();
                }

            }
        });
        llShareFan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The service is stopped before the share dialog opens, and the button text resets
                // to start.
                stopServiceFlashFan();
                final View bodyDialog = getLayoutInflater().inflate(R.layout.dialog_share_fan, null);
                Button btnShareOther = bodyDialog.findViewById(R.id.btnShareOther);
                btnShareOther.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_fan));
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(FanActivity.this)
                        .setView(bodyDialog)
                        .setPositiveButton(getString(R.string.cancel), null);
                final AlertDialog shareDialog = builder.create();
                shareDialog.show();

            }
        });

        // The service class is fixed here for the activity's lifetime. A mode changed elsewhere
        // takes effect only after the activity is recreated.
        if (appPref.getFlashMode(context) == AppPreferences.MODE_CAMERA2_MODULE){
            servicefanFlash = new Intent(this, ServiceFanFlashNew23.class);
        }
        else
            servicefanFlash = new Intent(this, ServiceFanFlash.class);
    }
}
