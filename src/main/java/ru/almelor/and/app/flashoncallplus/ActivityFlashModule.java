/*
 * Lets the user choose one of three flash modes (standard, alternative, camera2) and try a mode
 * before keeping it. Each Set button stores its mode in AppPreferences and then calls updateView,
 * which reads the stored mode back and restyles all three rows. Each Test button stores the tested
 * mode for a while and starts the matching flash service in test mode. It also shows a dialog
 * whose Close button stops the service and writes the earlier mode back. The camera2 row is shown
 * only above API level 22.
 */
package ru.almelor.and.app.flashoncallplus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ActivityFlashModule extends AppCompatActivity {

    /**
     * Set buttons store a mode for good; Test buttons run a trial flash with a mode and then
     * restore the previous one.
     */
    private Button btnSetSTD,
            btnSetALT,
            btnSetCAM,
            btnTestSTD,
            btnTestALT,
            btnTestCAM;

    private LinearLayout llItemModuleCam, llItemModuleStd, llItemModuleAlt;

    private Context context;
    private AppPreferences appPref = AppPreferences.getInstance();

    /**
     * Kept in a field so the dialog's Close handler stops the same intent that the delayed
     * runnable started; each test call replaces it.
     */
    private Intent startFlash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash_module);

        context = getApplicationContext();

        // Order matters: views must be looked up before listeners are attached and before
        // updateView styles them.
        initViews();
        initActions();
        updateView();
    }

    private void initViews() {

        if (getSupportActionBar() != null) getSupportActionBar().hide();

        btnSetSTD = findViewById(R.id.btnSetSTD);
        btnSetALT = findViewById(R.id.btnSetALT);
        btnSetCAM = findViewById(R.id.btnSetCAM);

        btnTestSTD = findViewById(R.id.btnTestSTD);
        btnTestALT = findViewById(R.id.btnTestALT);
        btnTestCAM = findViewById(R.id.btnTestCAM);

        llItemModuleCam = findViewById(R.id.llItemModuleCam);
        llItemModuleStd = findViewById(R.id.llItemModuleStd);
        llItemModuleAlt = findViewById(R.id.llItemModuleAlt);

        // Torch control through camera2 needs API 23, so the camera module row is hidden on 22 and
        // below.
        if (Build.VERSION.SDK_INT > 22) {
            llItemModuleCam.setVisibility(View.VISIBLE);
        } else
            llItemModuleCam.setVisibility(View.GONE);
    }

    private void initActions() {
        btnSetSTD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing first and then calling updateView makes this button disable itself and
                // its row show as selected right away.
                appPref.setFlashMode(context, AppPreferences.MODE_STANDARD);
                updateView();
            }
        });

        btnSetALT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appPref.setFlashMode(context, AppPreferences.MODE_ALTERNATIVE2);
                updateView();
            }
        });

        btnSetCAM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appPref.setFlashMode(context, AppPreferences.MODE_CAMERA2_MODULE);
                updateView();
            }
        });

        btnTestSTD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTestDialog(AppPreferences.MODE_STANDARD);
            }
        });

        btnTestALT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTestDialog(AppPreferences.MODE_ALTERNATIVE2);
            }
        });

        btnTestCAM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTestDialog(AppPreferences.MODE_CAMERA2_MODULE);
            }
        });
    }

    /**
     * Saves the current mode in lastModule before overwriting it, so Close can put it back. For
     * example, testing camera2 while standard is set stores camera2 until Close writes standard
     * again.
     */
    private void openTestDialog(int mode) {

        final int lastModule = appPref.getFlashMode(context);
        appPref.setFlashMode(context, mode);
        // Only camera2 mode uses StartFlashNew23; the standard and alternative modes both start
        // StartFlashNew.
        if (mode == AppPreferences.MODE_CAMERA2_MODULE) {
            startFlash = new Intent(this, StartFlashNew23.class);
        } else
            startFlash = new Intent(this, StartFlashNew.class);

        // The type extra marks this run as a test, as opposed to a flash for a real event.
        startFlash.putExtra("type", AppPreferences.TYPE_TEST);

        // The service starts 300 ms later, after setFlashMode has stored the tested mode; Close
        // drops the start if it is still pending.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                context.startService(startFlash);
            }
        }, 300);

        // Not cancelable, so back or outside taps cannot dismiss it; Close is the only path that
        // stops the service and restores the saved mode.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.dialog_info_module_flash_test)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pending callbacks are dropped before stopping, so pressing Close within
                        // 300 ms means the service is never started at all.
                        handler.removeCallbacksAndMessages(null);
                        context.stopService(startFlash);
                        appPref.setFlashMode(context, lastModule);
                    }
                })
                .create().show();

    }

    /**
     * For each of the three modes, compares it with the stored mode. The match gets a disabled
     * button, the "is set" text, the disabled background and a selected row; the others get the
     * opposite. An unknown stored value leaves every row unselected.
     */
    private void updateView() {
        int lastModule = appPref.getFlashMode(context);

        btnSetSTD.setEnabled(lastModule != AppPreferences.MODE_STANDARD);
        btnSetALT.setEnabled(lastModule != AppPreferences.MODE_ALTERNATIVE2);
        btnSetCAM.setEnabled(lastModule != AppPreferences.MODE_CAMERA2_MODULE);

        btnSetSTD.setText(lastModule != AppPreferences.MODE_STANDARD ?
                getString(R.string.set_nodule) : getString(R.string.is_set_module));

        btnSetALT.setText(lastModule != AppPreferences.MODE_ALTERNATIVE2 ?
                getString(R.string.set_nodule) : getString(R.string.is_set_module));

        btnSetCAM.setText(lastModule != AppPreferences.MODE_CAMERA2_MODULE ?
                getString(R.string.set_nodule) : getString(R.string.is_set_module));

        btnSetSTD.setBackgroundResource(lastModule != AppPreferences.MODE_STANDARD ?
                R.drawable.bg_btn_primary : R.drawable.bg_btn_primary_disable);

        btnSetALT.setBackgroundResource(lastModule != AppPreferences.MODE_ALTERNATIVE2 ?
                R.drawable.bg_btn_primary : R.drawable.bg_btn_primary_disable);

        btnSetCAM.setBackgroundResource(lastModule != AppPreferences.MODE_CAMERA2_MODULE ?
                R.drawable.bg_btn_primary : R.drawable.bg_btn_primary_disable);

        llItemModuleStd.setBackgroundResource(lastModule != AppPreferences.MODE_STANDARD ?
                R.drawable.bg_module_item : R.drawable.bg_module_item_selected);

        llItemModuleAlt.setBackgroundResource(lastModule != AppPreferences.MODE_ALTERNATIVE2 ?
                R.drawable.bg_module_item : R.drawable.bg_module_item_selected);

        llItemModuleCam.setBackgroundResource(lastModule != AppPreferences.MODE_CAMERA2_MODULE ?
                R.drawable.bg_module_item : R.drawable.bg_module_item_selected);
    }
}
