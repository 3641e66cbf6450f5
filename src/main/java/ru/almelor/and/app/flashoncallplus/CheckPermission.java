/*
 * Keeps the user on a permission screen until the flow can go on to StartActivity. onCreate loads
 * the fonts and the check_permission layout, creates PermissionsApp, and calls checkAppPermission.
 * That method first demands the overlay permission through the system settings screen. When the
 * result comes back from that screen, the check runs again after a short delay. Once overlay is
 * granted, the warning_permission layout replaces the first one. Its checkboxes request camera,
 * call, SMS and microphone runtime permissions, and its info icons explain each one. The save
 * button lets the user go on only when camera is granted, and warns when neither SMS nor call is
 * granted.
 */
package ru.almelor.and.app.flashoncallplus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Screen that holds the user here until the overlay permission and then the runtime
 * permissions are settled, then opens StartActivity.
 */
public class CheckPermission extends Activity {
    /**
     * Request code for the overlay settings screen. onActivityResult reacts to this code and
     * nothing else.
     */
    private final static int DRAW_PERMISSIONS_REQUEST = 102;
    private final static int LAYOUT_DRAW_PERM = 1;
    private final static int LAYOUT_WARNING_PERM = 2;
    public final static int MIC_PERMISSIONS_REQUEST = 104;
    /**
     * Request codes for the runtime permission dialogs. onRequestPermissionsResult refreshes the
     * checkboxes only for these four codes.
     */
    private static final int REQUEST_CAMERA = 201;
    private static final int REQUEST_CALL = 202;
    private static final int REQUEST_SMS = 203;
    private static final int REQUEST_MIC = 206;


    private CheckBox chbPermCamera;
    private CheckBox chbPermCall;
    private CheckBox chbPermSms;
    private CheckBox chbPermMic;

    private TextView tvWarningPerm;
    private TextView tvDescriptionPerm;
    private TextView tvSetAndPerm;
    private TextView tvOptional;
    private TextView tvRequired;
    private Button btnGrantPermission;
    private Button btnSavePermission;
    private Typeface robotoLight;
    private Typeface robotoMedium;

    private ImageView ivPermCamera;
    private ImageView ivPermCall;
    private ImageView ivPermSms;
    private ImageView ivPermMic;

    /**
     * Created in onCreate before checkAppPermission runs. Each check asks it again, so the state
     * is never cached here.
     */
    private PermissionsApp permissions;


    /**
     * Order matters: overlay first, then the runtime-permission screen, and only when both checks
     * pass does the activity open StartActivity and finish itself.
     */
    private void checkAppPermission() {
        if (!permissions.isEnabledDrawPermission()) {
            showLayout(LAYOUT_DRAW_PERM);
        } else if (!permissions.isEnabledWarningPermission()) {
            showLayout(LAYOUT_WARNING_PERM);
        } else {
            startActivity(new Intent(this, StartActivity.class));
            finish();
        }
    }

    /**
     * Binds views of the check_permission layout. It must run after setContentView and before
     * checkAppPermission, because the overlay case writes into tvDescriptionPerm and
     * btnGrantPermission. It also needs the typefaces loaded first.
     */
    private void initViews() {
        tvWarningPerm = findViewById(R.id.tvWarningPerm);
        tvDescriptionPerm = findViewById(R.id.tvDescriptionPerm);
        btnGrantPermission = findViewById(R.id.btnGrantPermission);

        tvWarningPerm.setTypeface(robotoLight);
        tvDescriptionPerm.setTypeface(robotoLight);
    }

    /**
     * Looks views up in the warning_permission layout, so it must be called only after that layout
     * has been set. Called earlier, the lookups would not find these ids.
     */
    private void initWarPerm() {
        tvOptional = findViewById(R.id.tvOptional);
        tvRequired = findViewById(R.id.tvRequired);
        tvSetAndPerm = findViewById(R.id.tvSetAndPerm);
        chbPermCall = findViewById(R.id.chbPermCall);
        chbPermCamera = findViewById(R.id.chbPermCamera);
        chbPermSms = findViewById(R.id.chbPermSms);
        chbPermMic = findViewById(R.id.chbPermMic);


        tvOptional.setTypeface(robotoMedium);
        tvRequired.setTypeface(robotoMedium);
        tvSetAndPerm.setTypeface(robotoMedium);

        chbPermCall.setTypeface(robotoMedium);
        chbPermCamera.setTypeface(robotoMedium);
        chbPermSms.setTypeface(robotoMedium);
        chbPermMic.setTypeface(robotoMedium);

        btnSavePermission = findViewById(R.id.btnSavePermission);

        ivPermCamera = findViewById(R.id.ivPermCamera);
        ivPermCall = findViewById(R.id.ivPermCall);
        ivPermSms = findViewById(R.id.ivPermSms);
        ivPermMic = findViewById(R.id.ivPermMic);

        ivPermCamera.setOnClickListener(listenerPermissionsInfo);
        ivPermCall.setOnClickListener(listenerPermissionsInfo);
        ivPermSms.setOnClickListener(listenerPermissionsInfo);
        ivPermMic.setOnClickListener(listenerPermissionsInfo);
    }

    private void showLayout(int layoutView) {
        switch (layoutView) {
            case LAYOUT_DRAW_PERM:
                // This case keeps the check_permission layout from onCreate and only rewires its
                // text and button.
                tvDescriptionPerm.setText(getString(R.string.permission_draw_description));
                btnGrantPermission.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent askPermission = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + CheckPermission.this.getPackageName()));
                        startActivityForResult(askPermission, DRAW_PERMISSIONS_REQUEST);
                    }
                });
                break;
            case LAYOUT_WARNING_PERM:
                // The content view is replaced here, so the views from initViews are no longer on
                // screen.
                setContentView(R.layout.warning_permission);
                initWarPerm();
                // The checkboxes get their state before the listeners are attached. Setting them
                // does not then fire permission requests.
                updatePermCheckbox();
                chbPermCamera.setOnCheckedChangeListener(listenerChbPermission);
                chbPermCall.setOnCheckedChangeListener(listenerChbPermission);
                chbPermSms.setOnCheckedChangeListener(listenerChbPermission);
                chbPermMic.setOnCheckedChangeListener(listenerChbPermission);
                btnSavePermission.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Camera is required. At least one of SMS or call lets the user go on
                        // directly. With neither, a warning appears, and only its positive button
                        // goes on.
                        if (!permissions.isEnabledPermissionCamera()) {
                            new AlertDialog.Builder(CheckPermission.this)
                                    .setMessage(getString(R.string.permission_error_camera))
                                    .setPositiveButton(getString(R.string.ok), null)
                                    .create().show();
                        } else if (permissions.isEnabledPermissionSms() || permissions.isEnabledPermissionCall()) {
                            Intent intent = new Intent(CheckPermission.this, StartActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            new AlertDialog.Builder(CheckPermission.this)
                                    .setTitle(getString(R.string.warning))
                                    .setMessage(getString(R.string.permission_error_sms_call))
                                    .setPositiveButton(getString(R.string.str_continue), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(CheckPermission.this, StartActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.set), null)
                                    .create().show();
                        }

                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Each call to setChecked can fire listenerChbPermission once the listeners are attached. A
     * box set to false does not request again, and neither does a box set to true once the
     * permission is granted.
     */
    private void updatePermCheckbox() {
        chbPermCamera.setChecked(permissions.isEnabledPermissionCamera());
        chbPermCall.setChecked(permissions.isEnabledPermissionCall());
        chbPermSms.setChecked(permissions.isEnabledPermissionSms());
        chbPermMic.setChecked(permissions.isEnabledMicPermission());

    }

    /**
     * After the overlay settings screen returns, waits 1500 ms behind a non-cancelable progress
     * dialog before checking again. The result code is ignored, and the state is read from
     * PermissionsApp instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DRAW_PERMISSIONS_REQUEST) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setCancelable(false);
            progress.show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAppPermission();
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                }
            }, 1500L);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_permission);
        // Typefaces must be loaded before initViews and initWarPerm apply them.
        robotoLight = Typeface.createFromAsset(getAssets(), "RobotoLight.ttf");
        robotoMedium = Typeface.createFromAsset(getAssets(), "RobotoMedium.ttf");
        initViews();
        permissions=new PermissionsApp(getApplicationContext());
        checkAppPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are not read. The checkboxes are simply refreshed from the current
        // permission state.
        if (requestCode == REQUEST_CAMERA
                || requestCode == REQUEST_CALL
                || requestCode == REQUEST_SMS
                || requestCode == REQUEST_MIC
                ) {
            updatePermCheckbox();
        }
    }

    /**
     * Checking a box requests its permission only while it is not yet granted. Unchecking a box
     * does nothing, so a granted permission cannot be revoked from here.
     */
    CompoundButton.OnCheckedChangeListener listenerChbPermission = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            switch (buttonView.getId()) {
                case R.id.chbPermCamera:
                    if (isChecked && !permissions.isEnabledPermissionCamera()) {
                        ActivityCompat.requestPermissions(CheckPermission.this,
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_CAMERA
                        );
                    }
                    break;
                case R.id.chbPermCall:
                    if (isChecked && !permissions.isEnabledPermissionCall()) {
                        ActivityCompat.requestPermissions(CheckPermission.this,
                                new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS},
                                REQUEST_CALL
                        );
                    }
                    break;
                case R.id.chbPermSms:
                    if (isChecked && !permissions.isEnabledPermissionSms()) {
                        ActivityCompat.requestPermissions(CheckPermission.this,
                                new String[]{Manifest.permission.RECEIVE_SMS},
                                REQUEST_SMS
                        );
                    }
                    break;
                case R.id.chbPermMic:
                    if (isChecked && !permissions.isEnabledMicPermission()) {
                        ActivityCompat.requestPermissions(CheckPermission.this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                REQUEST_MIC
                        );
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows the title and text for the tapped info icon. An id not listed here shows a dialog with
     * empty title and message.
     */
    View.OnClickListener listenerPermissionsInfo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String title = "";
            String info = "";
            switch (v.getId()) {
                case R.id.ivPermCamera:
                    title = getString(R.string.access_camera);
                    info = getString(R.string.access_camera_info);
                    break;
                case R.id.ivPermCall:
                    title = getString(R.string.access_call);
                    info = getString(R.string.access_call_info);
                    break;
                case R.id.ivPermSms:
                    title = getString(R.string.access_sms);
                    info = getString(R.string.access_sms_info);
                    break;
                case R.id.ivPermMic:
                    title = getString(R.string.access_mic);
                    info = getString(R.string.access_mic_info);
                default:
                    break;
            }
            new AlertDialog.Builder(CheckPermission.this)
                    .setTitle(title)
                    .setMessage(info)
                    .setPositiveButton(getString(R.string.ok), null)
                    .create().show();
        }
    };
}
