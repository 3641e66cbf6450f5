/*
 * Gates the app's launch behind a privacy policy dialog and the permissions it needs, then hands
 * off to the update flow, the setup wizard or StartActivity. On first run the policy dialog
 * appears; once it is accepted, checkPermissionsApp picks either the overlay-grant screen or the
 * permission checklist, or calls startSession when nothing is missing. startSession reads the
 * stored app status and routes to startAppUpdate, WizardHelperActivity or startApp; the update
 * path shows up to two dialogs before startApp. The `permissions` helper and the view fields are
 * shared state: initViews and initWarPerm bind views for whichever layout is current, and the
 * listeners rely on `permissions` having been created by checkPermissionsApp.
 */
package ru.almelor.and.app.flashoncallplus;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class PreStartActivity extends AppCompatActivity {

    public static final int MIC_PERMISSIONS_REQUEST = 104;

    /**
     * Matched in onActivityResult to re-run the permission check after the system overlay settings
     * screen returns.
     */
    private static final int DRAW_PERMISSIONS_REQUEST = 102;
    private static final int WARNING_PERMISSIONS_REQUEST = 101;

    /**
     * Selectors passed to showLayout to choose between the overlay-grant screen and the
     * runtime-permission checklist.
     */
    private static final int LAYOUT_DRAW_PERM    = 1;
    private static final int LAYOUT_WARNING_PERM = 2;

    /**
     * Request codes for the checklist's runtime permission requests; onRequestPermissionsResult
     * refreshes the checkboxes for any of these four.
     */
    private static final int REQUEST_CAMERA = 201;
    private static final int REQUEST_CALL = 202;
    private static final int REQUEST_MIC = 206;
    private static final int REQUEST_ALL = 210;

    private Typeface robotoLight;
    private Typeface robotoMedium;

    /**
     * Shared preferences singleton that holds privacy acceptance, app status and stored app
     * version, all read with the application context.
     */
    AppPreferences appPref = AppPreferences.getInstance();
    LinearLayout llPrestartMain;
    LinearLayout llSplashLoad;

    /**
     * Application context used for preferences, PermissionsApp and settings lookups; dialogs are
     * built with the activity instead, since an AlertDialog needs an activity window.
     */
    Context context;

    /** Permissions Layout Item */
    private TextView tvWarningPerm;
    private TextView tvDescriptionPerm;
    private Button btnGrantPermission;


    /*===== Warning permission ===========*/
    private TextView tvOptional;
    private TextView tvRequired;
    private TextView tvSetAndPerm;
    private CheckBox chbPermCamera;
    private CheckBox chbPermCall;
    private CheckBox chbPermMic;
    private CheckBox chbSelectAll;
    private Button   btnSavePermission;

    private ImageView ivPermCamera;
    private ImageView ivPermCall;
    private ImageView ivPermMic;

    /**
     * Null until checkPermissionsApp runs; the checkbox listeners, updatePermCheckbox and the save
     * button all dereference it, so they must not fire before that call.
     */
    private PermissionsApp permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prestart_layout);

        context = getApplicationContext();

        // Views are bound before the branch because showLayout(LAYOUT_DRAW_PERM) writes to
        // tvDescriptionPerm and btnGrantPermission on this layout.
        initViews();
        // Once acceptance is stored, later launches skip the dialog and go straight to the
        // permission check.
        if (appPref.isPrivacyPoliceAccept(context))
            checkPermissionsApp();
        else showPrivacyPolicy();
    }

    private void showPrivacyPolicy() {
        View view = getLayoutInflater().inflate(R.layout.dialog_privacy, null);
        final WebView wvPrivacy = view.findViewById(R.id.wvPrivacy);
        final TextView tvLangPrivacy = view.findViewById(R.id.tvLangPrivacy);

        // Russian text is chosen for the listed language codes and English for all others; for
        // example "uk" loads the RU page and "de" the EN page.
        String language = Locale.getDefault().getLanguage();
        if (language.toLowerCase().equals("ru") ||
                language.toLowerCase().equals("ab") ||
                language.toLowerCase().equals("be") ||
                language.toLowerCase().equals("kk") ||
                language.toLowerCase().equals("ky") ||
                language.toLowerCase().equals("tg") ||
                language.toLowerCase().equals("uk") ||
                language.toLowerCase().equals("uz")) loadPrivacyPolicy(wvPrivacy, "RU", tvLangPrivacy);
        else loadPrivacyPolicy(wvPrivacy, "EN", tvLangPrivacy);

        // Not cancelable, so the dialog can only be left by accepting (which continues the launch)
        // or by exiting (which finishes the activity).
        new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Acceptance is saved before the permission check so that a crash or exit
                        // later in the flow does not bring the dialog back.
                        appPref.setPrivacyPoliceStateAccept(context);
                        checkPermissionsApp();
                    }
                })
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create().show();

    }

    /**
     * Acts as a language toggle: the label shows the other language and its click handler reloads
     * with that language, so each tap flips the page. Example: "RU" loads the Russian asset and
     * sets the label to "EN"; tapping calls this method with "EN", which sets the label back to
     * "RU".
     */
    void loadPrivacyPolicy(final WebView wvPrivacy, String lang, final TextView tvLangPrivacy) {
        wvPrivacy.getSettings().setLoadWithOverviewMode(true);
        wvPrivacy.getSettings().setUseWideViewPort(true);
        wvPrivacy.getSettings().setJavaScriptEnabled(true);
        wvPrivacy.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 6.0; Android SDK built for x86 Build/MASTER; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/44.0.2403.119 Mobile Safari/537.36");

        // Default page; a lang other than "RU" or "EN" keeps this URL and leaves the label and its
        // listener unchanged.
        String url = "file:///android_asset/privacy_policy_en.html";
        switch (lang) {
            case "RU":
                tvLangPrivacy.setText("EN");
                tvLangPrivacy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadPrivacyPolicy(wvPrivacy, "EN", tvLangPrivacy);
                    }
                });
                url = "file:///android_asset/privacy_policy_ru.html";
                break;
            case "EN":
                tvLangPrivacy.setText("RU");
                tvLangPrivacy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadPrivacyPolicy(wvPrivacy, "RU", tvLangPrivacy);
                    }
                });
                url = "file:///android_asset/privacy_policy_en.html";
                break;
        }

        wvPrivacy.loadUrl(url);
    }

    /**
     * A new PermissionsApp is created on every call, including the re-check after the overlay
     * settings screen. Overlay permission is checked before camera; phone-state and microphone
     * permissions are not required here, so a missing one does not block startSession.
     */
    private void checkPermissionsApp() {
        permissions = new PermissionsApp(context);
        // Up to API 22, dangerous permissions and overlay drawing are granted at install time, so
        // the gate is skipped and the session starts directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!permissions.isEnabledDrawPermission()) {
                showLayout(LAYOUT_DRAW_PERM);
            } else if (!permissions.isEnabledPermissionCamera()) {
                showLayout(LAYOUT_WARNING_PERM);
            } else {
                startSession();
            }
        } else {
            startSession();
        }
    }

    /** Selecting the layout type */
    private void showLayout(int typeLayout) {
        switch (typeLayout) {
            case LAYOUT_DRAW_PERM:
                llPrestartMain.setVisibility(View.VISIBLE);
                llSplashLoad.setVisibility(View.GONE);
                tvDescriptionPerm.setText(getString(R.string.permission_draw_description));
                btnGrantPermission.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the system overlay settings for this package; the return lands in
                        // onActivityResult with DRAW_PERMISSIONS_REQUEST.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, DRAW_PERMISSIONS_REQUEST);
                    }
                });
                break;
            case LAYOUT_WARNING_PERM:
                llPrestartMain.setVisibility(View.VISIBLE);
                llSplashLoad.setVisibility(View.GONE);

                // Replaces the whole content view, so initWarPerm must run right after it to bind
                // views that exist only in the new layout.
                setContentView(R.layout.warning_permission);
                initWarPerm();
                // Checkbox states are set before the listeners are attached, so the initial
                // setChecked calls do not trigger permission requests.
                updatePermCheckbox();

                chbPermCamera.setOnCheckedChangeListener(listenerChbPermission);
                chbPermCall.setOnCheckedChangeListener(listenerChbPermission);
                chbPermMic.setOnCheckedChangeListener(listenerChbPermission);
                chbSelectAll.setOnCheckedChangeListener(listenerChbPermission);

                btnSavePermission.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Camera is required and blocks continuing. A missing phone-state
                        // permission only warns: "continue" starts the session and the negative
                        // button just dismisses the warning. Microphone is not checked here.
                        if (!permissions.isEnabledPermissionCamera()) {
                            new AlertDialog.Builder(PreStartActivity.this)
                                    .setMessage(getString(R.string.permission_error_camera))
                                    .setPositiveButton(getString(R.string.ok_caps), null)
                                    .create().show();
                        } else if (!permissions.isEnabledPermissionReadPhoneState()) {
                            new AlertDialog.Builder(PreStartActivity.this)
                                    .setTitle(getString(R.string.warning))
                                    .setMessage(getString(R.string.permission_error_sms_call))
                                    .setPositiveButton(getString(R.string.str_continue), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startSession();
                                        }
                                    }).setNegativeButton(getString(R.string.set), null)
                                    .create().show();
                        } else startSession();
                    }
                });

                break;
         }
    }
    /** State checkboxes */
    private void updatePermCheckbox() {
        // Select-all is checked only when all three permissions are granted; for example, with
        // camera and phone state granted but microphone denied, it stays unchecked.
        chbPermCamera.setChecked(permissions.isEnabledPermissionCamera());
        chbPermCall.setChecked(permissions.isEnabledPermissionReadPhoneState());
        chbPermMic.setChecked(permissions.isEnabledMicPermission());

        chbSelectAll.setChecked(permissions.isEnabledPermissionCamera()
                && permissions.isEnabledPermissionReadPhoneState()
                && permissions.isEnabledMicPermission());
    }

    /** Selecting the type of transition to the application */
    private void startSession() {
        // APP_UPDATE and APP_NEW choose between the update and reset flows; any other status
        // starts the app normally.
        switch (appPref.getAppStatus(context)) {
            case AppPreferences.APP_UPDATE:
                startAppUpdate();
                break;
            case AppPreferences.APP_NEW:
                // A new install resets settings to the standard mode before the wizard, and finish
                // removes this screen from the back stack.
                appPref.resetSettings(context, AppPreferences.MODE_STANDARD);
                startActivity(new Intent(this, WizardHelperActivity.class));
                finish();
                break;
            default:
                startApp();
                break;
        }
    }
    /** Update app */
    private void startAppUpdate() {
        // Runs the update routine before any dialog, so the stored version read next is still the
        // old one; showDialogUpdate writes the new version only when its button is pressed.
        new UpdatesFunction(this).update();

        int appVersion = appPref.getAppVersion(context);
        // The notice is shown only for stored versions strictly between 5 and 38 and only if it
        // has not been shown before; for example, version 20 shows it, while 5 or 38 go straight
        // to the update dialog.
        if (appVersion < 38 && appVersion > 5 && !appPref.isShowInfoTransitionToNotificationListener(context))
            new AlertDialog.Builder(this)
                    .setTitle(R.string.important_change)
                    .setMessage(getString(R.string.accessibility_to_notif_msg))
                    .setPositiveButton(R.string.important_change_accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is stored before settings may be opened, so the notice
                            // appears at most once even if the user leaves the app from the
                            // settings screen.
                            appPref.setIsShowTransitionToNotificationListener(context);
                            // Settings are opened only when this package is missing from the
                            // enabled notification listener list.
                            if (!isNotificationListenerEnable()) {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                                } else {
                                    startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                                }
                            }

                            // Called right after startActivity, so the update dialog is already
                            // waiting when the user comes back from settings.
                            showDialogUpdate();
                        }
                    })
                    .setCancelable(false).create().show();
        else showDialogUpdate();
    }

    /** Looks in to check whether the application is enabled to access notifications  */
    private boolean isNotificationListenerEnable() {
        // The secure setting lists enabled listener components as one string; a substring match on
        // the package name is used, and a null value (no listeners enabled) gives false.
        String pkgNameListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        String pkgName = context.getPackageName();

        return pkgNameListeners != null && pkgNameListeners.contains(pkgName);
    }

    /** The start app */
    private void startApp() {
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }
    /** Dialog window update app */
    private void showDialogUpdate() {
        // Dialog that shows the installed version name; its only button saves the current version
        // and continues to StartActivity.
        View view = getLayoutInflater().inflate(R.layout.update_info, null);
        TextView tvUpdateVersion = view.findViewById(R.id.tvUpdateVersion);
        TextView tvUpdateDescription = view.findViewById(R.id.tvUpdateDescription);

        Typeface roboto = Typeface.createFromAsset(getAssets(), "RobotoMedium.ttf");
        tvUpdateDescription.setTypeface(roboto);
        tvUpdateVersion.setText(String.format(getString(R.string.update_app_version_name), getAppVersionName()));

        new AlertDialog.Builder(this)
                .setView(view).setCancelable(false)
                .setPositiveButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores CURRENT_VERSION so that later launches do not repeat the update
                        // flow.
                        appPref.setAppVersion(context, AppPreferences.CURRENT_VERSION);
                        startApp();
                    }
                }).create().show();
    }
    /** Get the version of the application */
    String getAppVersionName() {
        // Returned when the package lookup throws; otherwise it is replaced by the installed
        // versionName.
        String version = "43";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

       return version;
    }

    /** Initial all Views */
    private void initViews() {

        // The two typefaces are loaded once here and reused by initWarPerm, so initViews must run
        // before the checklist screen is built.
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        robotoLight = Typeface.createFromAsset(getAssets(), "RobotoLight.ttf");
        robotoMedium = Typeface.createFromAsset(getAssets(), "RobotoMedium.ttf");

        llPrestartMain = findViewById(R.id.llPrestartMain);
        llSplashLoad = findViewById(R.id.llSplashLoad);

        tvWarningPerm = findViewById(R.id.tvWarningPerm);
        tvDescriptionPerm = findViewById(R.id.tvDescriptionPerm);
        btnGrantPermission = findViewById(R.id.btnGrantPermission);

        tvWarningPerm.setTypeface(robotoLight);
        tvDescriptionPerm.setTypeface(robotoLight);
    }
    /** Initial view warning Permission */
    private void initWarPerm() {
        tvOptional = findViewById(R.id.tvOptional);
        tvRequired = findViewById(R.id.tvRequired);
        tvSetAndPerm = findViewById(R.id.tvSetAndPerm);

        chbPermCall = findViewById(R.id.chbPermCall);
        chbPermCamera = findViewById(R.id.chbPermCamera);
        chbPermMic = findViewById(R.id.chbPermMic);
        chbSelectAll = findViewById(R.id.chbSelectAll);

        tvOptional.setTypeface(robotoMedium);
        tvRequired.setTypeface(robotoMedium);
        tvSetAndPerm.setTypeface(robotoMedium);
        chbPermCall.setTypeface(robotoMedium);
        chbPermCamera.setTypeface(robotoMedium);
        chbPermMic.setTypeface(robotoMedium);
        chbSelectAll.setTypeface(robotoMedium);

        btnSavePermission = findViewById(R.id.btnSavePermission);
        ivPermCamera = findViewById(R.id.ivPermCamera);
        ivPermCall = findViewById(R.id.ivPermCall);
        ivPermMic = findViewById(R.id.ivPermMic);
        // the SMS row of the shared layout belongs to CheckPermission; the start asks for the other three
        findViewById(R.id.llPermSms).setVisibility(View.GONE);

        ivPermCamera.setOnClickListener(listenerPermissionsInfo);
        ivPermCall.setOnClickListener(listenerPermissionsInfo);
        ivPermMic.setOnClickListener(listenerPermissionsInfo);
    }

    /**
     * Shows an explanation dialog for the tapped info icon; for any other view id, the title and
     * message stay empty.
     */
    View.OnClickListener listenerPermissionsInfo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String title = "";
            String info = "";
            switch (v.getId()) {
                case R.id.ivPermMic:
                    title = getString(R.string.access_mic);
                    info = getString(R.string.access_mic_info);
                    break;
                case R.id.ivPermCall:
                    title = getString(R.string.access_call);
                    info = getString(R.string.access_call_info);
                    break;
                case R.id.ivPermCamera:
                    title = getString(R.string.access_camera);
                    info = getString(R.string.access_camera_info);
                    break;
            }

            new AlertDialog.Builder(PreStartActivity.this)
                    .setTitle(title)
                    .setMessage(info)
                    .setPositiveButton(getString(R.string.ok_caps), null)
                    .create().show();
        }
    };

    /** Permission checkbox listener */
    CompoundButton.OnCheckedChangeListener listenerChbPermission = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.chbPermCamera:
                    if (isChecked && !permissions.isEnabledPermissionCamera())
                        ActivityCompat.requestPermissions(PreStartActivity.this,
                                new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                    break;
                case R.id.chbPermCall:
                    if (isChecked && !permissions.isEnabledPermissionReadPhoneState())
                        ActivityCompat.requestPermissions(PreStartActivity.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CALL);
                    break;
                case R.id.chbPermMic:
                    if (isChecked && !permissions.isEnabledMicPermission())
                        ActivityCompat.requestPermissions(PreStartActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MIC);
                    break;
                case R.id.chbSelectAll:
                    if (isChecked)
                        ActivityCompat.requestPermissions(PreStartActivity.this, new String[]{
                                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.RECORD_AUDIO}, REQUEST_ALL);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored because the overlay settings screen is left with Back. A
        // non-cancelable spinner stays up for 1500 ms, and then checkPermissionsApp picks the next
        // screen or starts the session.
        if (requestCode == DRAW_PERMISSIONS_REQUEST) {
            final ProgressDialog progressDialog = new ProgressDialog(PreStartActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkPermissionsApp();
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                }
            }, 1500);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // updatePermCheckbox() calls setChecked with listenerChbPermission attached. A single box
        // is checked only once its permission is granted, so its listener asks nothing; select-all
        // becoming checked asks for all three again. Unchecking never requests anything.
        if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_CALL || requestCode == REQUEST_MIC || requestCode == REQUEST_ALL) {
            updatePermCheckbox();
        }
    }

}
