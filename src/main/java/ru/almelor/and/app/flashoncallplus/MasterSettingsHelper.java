/*
 * Runs a first-run setup wizard on one screen, driven step by step by this activity. Each step
 * method redraws the shared views through layoutSettings and then rebinds the click listeners of
 * the same three buttons to the next step. The path goes from the privacy check and hello screen,
 * past removal of two other installed packages, to up to three flash-mode tests (standard,
 * alternative, alternative 2). Each test runs the StartFlash service for 5000 ms and then asks
 * whether the light flashed. A confirmed mode leads on to an accessibility check and test and an
 * optional battery-settings dialog, while a no on all three tests skips them. toResultHelper
 * finally passes flashModeResult to ResultHelper and closes the wizard.
 */
package ru.almelor.and.app.flashoncallplus;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import androidx.appcompat.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.almelor.and.app.flashoncallplus.objects.DeviceInfo;

public class MasterSettingsHelper extends Activity {

    PermissionsApp permission;
    MasterSettingsFactory masterSettings;
    /**
     * Application context, set in onCreate before any step runs; preferences, the step factory,
     * the database helper and DeviceInfo all receive this rather than the activity.
     */
    Context context;
    /**
     * Singleton from DatabaseHelper.getInstance; here it only adds and later deletes the temporary
     * flash rule used by the accessibility test.
     */
    DatabaseHelper dbHelper;

    // 0 - фонарик есть
    // 1 - фонарь есть альт.
    // 2 - фонраь есть альт.2
    // 3 - фонарика нет
    private int flashModeResult = AppPreferences.MODE_ALTERNATIVE2;

    private boolean isWorkAccessibility = false;

    /**
     * Looked up once in initViews and reused by every step; layoutSettings only changes their text
     * and visibility, and each step replaces the buttons' listeners.
     */
    ImageView ivMasterIcon, ivIconInfo, ivIconWaiting;
    TextView tvMasterTitle, tvMasterInfo, tvMasterInfoWaiting, tvMasterDescription;
    LinearLayout llInfo, llWaitingInfo, llOneButton, llTwoButton;
    Button btnMaster, btnMasterLeft, btnMasterRight;
    /**
     * Singleton fetched when the activity object is created; all preference reads and writes in
     * the wizard go through it.
     */
    AppPreferences appPref = AppPreferences.getInstance();

    boolean isBatterySavedClick = false;

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, so reaching the next
     * line means it is installed; the returned info itself is discarded.
     */
    private boolean checkFreeAppInstall() {

        PackageManager pm = getApplicationContext().getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo("ru.almelor.and.app.flashoncall", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Same check as checkFreeAppInstall, for the second package name that
     * stepCheckInstalOldFreeApp offers to remove.
     */
    private boolean checkFreeOldAppInstall() {

        PackageManager pm = getApplicationContext().getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo("ru.almelor.dev.app.flashoncall", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Must run after setContentView, because findViewById only searches the inflated layout;
     * onCreate keeps that order. The info and waiting icons are set once here and stay the same
     * for every step.
     */
    private void initViews() {

        ivMasterIcon = findViewById(R.id.ivMasterIcon);
        ivIconInfo = findViewById(R.id.ivIconInfo);
        ivIconWaiting = findViewById(R.id.ivIconWaiting);

        tvMasterTitle = findViewById(R.id.tvMasterTitle);
        tvMasterInfo = findViewById(R.id.tvMasterInfo);
        tvMasterInfoWaiting = findViewById(R.id.tvMasterInfoWaiting);
        tvMasterDescription = findViewById(R.id.tvMasterDescription);

        llInfo = findViewById(R.id.llInfo);
        llWaitingInfo = findViewById(R.id.llWaitingInfo);

        llOneButton = findViewById(R.id.llOneButton);
        llTwoButton = findViewById(R.id.llTwoButton);

        btnMaster = findViewById(R.id.btnMaster);
        btnMasterLeft = findViewById(R.id.btnMasterLeft);
        btnMasterRight = findViewById(R.id.btnMasterRight);

        ivIconInfo.setImageResource(R.drawable.master_info);
        ivIconWaiting.setImageResource(R.drawable.master_wait);

        Typeface typefaceRobotoLight = Typeface.createFromAsset(getAssets(), "RobotoLight.ttf");
        Typeface typefaceRobotoMedium = Typeface.createFromAsset(getAssets(), "RobotoMedium.ttf");

        tvMasterTitle.setTypeface(typefaceRobotoLight);
        tvMasterDescription.setTypeface(typefaceRobotoLight);
        tvMasterInfo.setTypeface(typefaceRobotoLight);
        tvMasterInfoWaiting.setTypeface(typefaceRobotoMedium);

    }

    /**
     * Fetches the screen description for a step constant, hides every optional part, fills all
     * texts, then reveals only the parts the step flags. Because each call starts from hidden, no
     * step inherits visibility from the one before. Listeners are not touched here, so callers set
     * them after this call. Example: the yes/no question step shows btnMasterLeft and
     * btnMasterRight and leaves btnMaster hidden.
     */
    private void layoutSettings(int stepSetting) {

        MasterSettingsStep step = masterSettings.getNextStep(stepSetting);

        llInfo.setVisibility(View.GONE);
        llWaitingInfo.setVisibility(View.GONE);
        tvMasterTitle.setVisibility(View.GONE);
        tvMasterDescription.setVisibility(View.GONE);
        btnMasterLeft.setVisibility(View.GONE);
        btnMaster.setVisibility(View.GONE);
        btnMasterRight.setVisibility(View.GONE);

        ivMasterIcon.setImageResource(step.getIconMsg());

        tvMasterTitle.setText(step.getTitle());
        tvMasterInfo.setText(step.getInfo());
        tvMasterInfoWaiting.setText(step.getInfoWaiting());
        tvMasterDescription.setText(step.getDescription());

        btnMaster.setText(step.getBtnOne());
        btnMasterLeft.setText(step.getBtnLeft());
        btnMasterRight.setText(step.getBtnRight());

        if (step.isInfo()) llInfo.setVisibility(View.VISIBLE);
        if (step.isInfoWaiting()) llWaitingInfo.setVisibility(View.VISIBLE);

        if (step.isTitle()) tvMasterTitle.setVisibility(View.VISIBLE);
        if (step.isDescription()) tvMasterDescription.setVisibility(View.VISIBLE);

        // Two flag pairs share one button: Next and Yes both reveal btnMasterLeft, Ok and Start
        // both reveal btnMaster.
        if (step.isShowButtonNext()) btnMasterLeft.setVisibility(View.VISIBLE);
        if (step.isShowButtonOk()) btnMaster.setVisibility(View.VISIBLE);
        if (step.isShowButtonStart()) btnMaster.setVisibility(View.VISIBLE);
        if (step.isShowButtonYes()) btnMasterLeft.setVisibility(View.VISIBLE);
        if (step.isShowButtonNo()) btnMasterRight.setVisibility(View.VISIBLE);

    }

    /**
     * Hands the policy URI to whichever app handles ACTION_VIEW; the wizard itself stays where it
     * was.
     */
    private void openPrivacuPolice() {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://privacy.example/flashoncall/privacy/privacy_policy.pdf"));
        startActivity(intent);
    }

    /**
     * Last step before the result screen; every path through it ends in stepResult.
     */
    private void stepBatterySavedMode() {

        final DeviceInfo deviceInfo = new DeviceInfo(context);

        // The dialog appears only when DeviceInfo reports a known solution for this device;
        // otherwise the wizard goes straight to the result screen.
        if (deviceInfo.isKnowSolution()) {

            AlertDialog.Builder adb = new AlertDialog.Builder(this)
                    .setTitle(R.string.battery_saved_title)
                    .setMessage(deviceInfo.getToolsDescription())
                    .setPositiveButton(R.string.btn_set_backfground, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // stepResult starts ResultHelper and finishes this activity before
                            // openSettings is called, so the device settings open on top of the
                            // result screen.
                            stepResult();
                            deviceInfo.openSettings(MasterSettingsHelper.this);

                        }
                    })
                    .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stepResult();
                        }
                    })
                    .setCancelable(false);

            AlertDialog alert = adb.create();
            alert.show();

        } else {
            stepResult();
        }
    }

    /**
     * Reached only after a flash mode was confirmed. If the accessibility service is on, the start
     * button runs a notification test; if not, the user is sent to the system accessibility
     * settings or may skip ahead to the battery step.
     */
    private void stepCheckAccessibility() {

        if (checkAccessibilityEnabled()) {

            layoutSettings(MasterSettingsStep.STEP_START_ACCESSIBILITY);
            btnMaster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    layoutSettings(MasterSettingsStep.STEP_TEST_ACCESIBILITY);
                    Intent intent = new Intent(MasterSettingsHelper.this, StartFlash.class);

                    // The confirmed mode is saved to preferences before the test rule is added, so
                    // the test flashes with that mode.
                    appPref.setFlashMode(context, flashModeResult);

                    // A temporary flash rule for this app's own package: 15 flashes with timing 4
                    // and 4, and keyword list [EVENT_NOTIFICATION]. It is deleted again after
                    // 5000 ms.
                    ArrayList<Integer> listKeywords = new ArrayList<>();
                    listKeywords.add(EventsFactory.EVENT_NOTIFICATION);

                    AppWithFlash item = new AppWithFlash();
                    item.setAlarm(false);
                    item.setCountflash(15);
                    item.setListKeywords(listKeywords);
                    item.setPackagename(getPackageName());
                    item.setTimebetweenflicker(4);
                    item.setTimeflicker(4);
                    dbHelper.addAppWithFlash(item);

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.master_start_test), Toast.LENGTH_LONG).show();

                    // Created inside a click listener on the main thread, so the delayed runnable
                    // also runs on the UI thread and may update the views.
                    Handler handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // The temporary rule is removed before asking the question, so it does
                            // not stay active after the test.
                            dbHelper.deleteAppWithFlash(getPackageName());
                            stepIsWorkFlashAccessibility();

                        }
                    }, 5000);
                }
            });

        } else {

            layoutSettings(MasterSettingsStep.STEP_CHECK_ACCESSIBILITY);

            btnMaster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    // onActivityResult matches request code 101 and calls this method again, so
                    // the check repeats when the user returns from the settings.
                    startActivityForResult(intent, 101);
                }
            });

            // Skips enabling accessibility and moves on to the battery step.
            btnMasterLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stepBatterySavedMode();
                }
            });

        }
    }

    /**
     * Second mode test, reached only when the standard test was answered no.
     */
    private void stepCheckAlterMode() {

        layoutSettings(MasterSettingsStep.STEP_CHECK_ALTER_MODE);

        btnMaster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(MasterSettingsHelper.this, StartFlash.class);
                // The mode is stored before the service starts, and the same pattern is repeated
                // in the other two mode tests.
                appPref.setFlashMode(context, AppPreferences.MODE_ALTERNATIVE);
                // TYPE_TEST is what StartFlash receives in "type". All three mode tests pass
                // the same value.
                intent.putExtra("type", AppPreferences.TYPE_TEST);
                startService(intent);

                layoutSettings(MasterSettingsStep.STEP_TEST_ALTER);

                Handler handler = new Handler();
                // After 5000 ms the service is stopped and the yes/no question for this mode is
                // shown.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        stopService(intent);
                        stepIsWorkFlashAlter();

                    }
                }, 5000);

            }
        });
    }

    /**
     * Third and last mode test, reached when the alternative mode was answered no.
     */
    private void stepCheckAlterMode2() {

        layoutSettings(MasterSettingsStep.STEP_CHECK_ALTER2);

        btnMaster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                layoutSettings(MasterSettingsStep.STEP_TEST_ALTER2);

                final Intent intent = new Intent(MasterSettingsHelper.this, StartFlash.class);
                appPref.setFlashMode(context, AppPreferences.MODE_ALTERNATIVE2);
                intent.putExtra("type", AppPreferences.TYPE_TEST);
                startService(intent);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        stopService(intent);
                        stepIsWorkFlashAlter2();

                    }
                }, 5000);
            }
        });
    }

    /**
     * Offers to remove the first package if it is installed; either way the flow continues to the
     * check for the second package.
     */
    private void stepCheckInstalFreeApp() {

        if (checkFreeAppInstall()) {

            layoutSettings(MasterSettingsStep.STEP_DELETE_FREE_APP);

            btnMaster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri packageUri = Uri.parse("package:ru.almelor.and.app.flashoncall");
                    Intent uninstallIntent =
                            new Intent(Intent.ACTION_DELETE, packageUri);
                    // ACTION_DELETE opens the system uninstall confirmation; the wizard moves on
                    // at once without waiting to see if the user confirmed.
                    startActivity(uninstallIntent);

                    stepCheckInstalOldFreeApp();
                }
            });

        } else {
            stepCheckInstalOldFreeApp();
        }
    }

    /**
     * Same as stepCheckInstalFreeApp for the second package; both branches end in the
     * standard-mode test.
     */
    private void stepCheckInstalOldFreeApp() {

        if (checkFreeOldAppInstall()) {

            layoutSettings(MasterSettingsStep.STEP_DELETE_FREE_APP);

            btnMaster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri packageUri = Uri.parse("package:ru.almelor.dev.app.flashoncall");
                    Intent uninstallIntent =
                            new Intent(Intent.ACTION_DELETE, packageUri);
                    startActivity(uninstallIntent);

                    stepStandardMode();
                }
            });
        } else {
            stepStandardMode();
        }

    }

    private void stepHello() {

        // The dialog is shown only until the acceptance is stored in preferences.
        if (!appPref.isPrivacyPoliceAccept(context)) {

            LayoutInflater li = getLayoutInflater();
            View view = li.inflate(R.layout.dialog_privacy, null);

            TextView tvPrivacy = view.findViewById(R.id.tvPrivacyLink);

            CharSequence text = tvPrivacy.getText();
            SpannableString spannableString = new SpannableString(text);
            // The span covers the whole text so it is drawn like a link; opening the document is
            // done by the click listener on the view, not by the span.
            URLSpan url = new URLSpan("");

            spannableString.setSpan(url, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvPrivacy.setText(spannableString, TextView.BufferType.SPANNABLE);

            tvPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPrivacuPolice();
                }
            });

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
                    .setView(view)
                    .setCancelable(false)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Persisting acceptance makes later launches skip this dialog.
                            appPref.setPrivacyPoliceStateAccept(context);
                        }
                    })
                    .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining closes the wizard without any further step.
                            finish();
                        }
                    });
            android.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        // Runs whether or not the dialog is shown, so the hello screen is already in place behind
        // it.
        layoutSettings(MasterSettingsStep.STEP_HELLO);

        btnMaster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepCheckInstalFreeApp();
            }
        });
    }

    /**
     * Both answers lead to the battery step; the answer is only stored in isWorkAccessibility.
     */
    private void stepIsWorkFlashAccessibility() {

        layoutSettings(MasterSettingsStep.STEP_IS_WORK_FLASH);

        btnMasterLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isWorkAccessibility = true;
                stepBatterySavedMode();
            }
        });

        btnMasterRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isWorkAccessibility = false;
                stepBatterySavedMode();
            }
        });
    }

    /**
     * Yes keeps MODE_ALTERNATIVE and moves on to accessibility; no moves to the third mode test.
     */
    private void stepIsWorkFlashAlter() {

        layoutSettings(MasterSettingsStep.STEP_IS_WORK_FLASH);

        btnMasterLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashModeResult = AppPreferences.MODE_ALTERNATIVE;
                stepCheckAccessibility();
            }
        });

        btnMasterRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepCheckAlterMode2();
            }
        });
    }

    private void stepIsWorkFlashAlter2() {

        layoutSettings(MasterSettingsStep.STEP_IS_WORK_FLASH);

        btnMasterLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashModeResult = AppPreferences.MODE_ALTERNATIVE2;
                stepCheckAccessibility();
            }
        });

        btnMasterRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No mode worked, so NOT_SUPPORT_FLASH is passed on and the accessibility and
                // battery steps are skipped.
                flashModeResult = AppPreferences.NOT_SUPPORT_FLASH;
                stepResult();
            }
        });
    }

    /**
     * Yes keeps MODE_STANDARD and moves on to accessibility; no moves to the alternative mode
     * test.
     */
    private void stepIsWorkFlashStandard() {

        layoutSettings(MasterSettingsStep.STEP_IS_WORK_FLASH);

        btnMasterLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashModeResult = AppPreferences.MODE_STANDARD;
                stepCheckAccessibility();
            }
        });

        btnMasterRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepCheckAlterMode();
            }
        });

    }

    /**
     * Single exit of the wizard.
     */
    private void stepResult() {
        toResultHelper();
    }

    /**
     * First mode test of the wizard, reached after both package checks.
     */
    private void stepStandardMode() {

        layoutSettings(MasterSettingsStep.STEP_CHECK_STANDARD_MODE);

        btnMaster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                layoutSettings(MasterSettingsStep.STEP_TEST_STANDARD);

                appPref.setFlashMode(context, AppPreferences.MODE_STANDARD);
                final Intent intent = new Intent(MasterSettingsHelper.this, StartFlash.class);
                intent.putExtra("type", AppPreferences.TYPE_TEST);
                startService(intent);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopService(intent);
                        stepIsWorkFlashStandard();
                    }
                }, 5000);
            }
        });
    }

    /**
     * Example: if the standard test was confirmed, ResultHelper receives MODE_STANDARD under
     * FLASH_MODE. Calling finish removes the wizard from the back stack, so Back from the result
     * screen does not return to it.
     */
    private void toResultHelper() {

        Intent intent = new Intent(this, ResultHelper.class);
        intent.putExtra(ResultHelper.FLASH_MODE, flashModeResult);
        startActivity(intent);
        finish();
    }

    public boolean checkAccessibilityEnabled() {

        int accessibilityEnabled = 0;
        final String serviceName = "ru.almelor.and.app.flashoncallplus/ru.almelor.and.app.flashoncallplus.AccessibilityReceiver";
        boolean accessibilityFound = false;

        try {
            // If the setting is missing the exception is ignored and the value stays 0, so the
            // method returns false.
            accessibilityEnabled = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
        }

        // ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of component strings, e.g.
        // "a/b:c/d" splits into "a/b" and "c/d".
        TextUtils.SimpleStringSplitter simpleStringSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {

            String settingValue = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

            if (settingValue != null) {

                simpleStringSplitter.setString(settingValue);

                while (simpleStringSplitter.hasNext()) {
                    String accessibilityService = simpleStringSplitter.next();
                    // Compared ignoring case; the loop keeps going after a match, which does not
                    // change the result.
                    if (accessibilityService.equalsIgnoreCase(serviceName)) {

                        accessibilityFound = true;
                    }
                }
            }
        }
        return accessibilityFound;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101 is the request code used when opening the accessibility settings in
        // stepCheckAccessibility.
        if (requestCode == 101) {
            stepCheckAccessibility();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * setContentView must come before initViews, and the context, factory and database helper must
     * be set before stepHello draws the first screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.master_setting_helper);

        context = getApplicationContext();

        masterSettings = new MasterSettingsFactory(context);
        dbHelper = DatabaseHelper.getInstance(context);

        initViews();
        stepHello();

    }

    @Override
    protected void onResume() {

        // When isBatterySavedClick is true, returning to this activity goes straight to
        // ResultHelper instead of showing a step.
        if (isBatterySavedClick) {
            toResultHelper();
        }

        super.onResume();

    }
}
