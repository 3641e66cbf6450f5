/*
 * Guides the user through a setup wizard that tries flash modes one at a time and reports the mode
 * the user confirms. Each step calls layoutSettings with a WizardStep id to refill the shared
 * views from WizardStepFactory, then replaces the click listeners on the buttons it shows so that
 * they lead to the next step. Control therefore moves through a chain of listeners: greeting,
 * optional removal of an older package, a standard-mode test, an alternative-2 test, a Camera2
 * test on API 23 and above, a notification flash test, then a battery-settings prompt.
 * flashModeResult carries the confirmed mode along this chain, and showResult hands it to the
 * WizardSettingListener. When the user is sent to the notification-listener settings,
 * isWaitResultAccessNotify lets onResume re-enter the notification step.
 */
package ru.almelor.and.app.flashoncallplus.master_setting;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.almelor.and.app.flashoncallplus.AppPreferences;
import ru.almelor.and.app.flashoncallplus.AppWithFlash;
import ru.almelor.and.app.flashoncallplus.DatabaseHelper;
import ru.almelor.and.app.flashoncallplus.EventsFactory;
import ru.almelor.and.app.flashoncallplus.R;
import ru.almelor.and.app.flashoncallplus.StartFlashNew;
import ru.almelor.and.app.flashoncallplus.StartFlashNew23;
import ru.almelor.and.app.flashoncallplus.objects.DeviceInfo;

public class WizardSettingFragment extends Fragment {

    /**
     * Application context, set in onCreateView; the services, preferences and database calls use
     * it.
     */
    Context context;

    LinearLayout llInfo;
    LinearLayout llWaitingInfo;
    LinearLayout llOneButton;
    LinearLayout llTwoButton;
    ImageView ivMasterIcon;
    ImageView ivIconInfo;
    ImageView ivIconWaiting;
    TextView tvMasterTitle;
    TextView tvMasterInfo;
    TextView tvMasterInfoWaiting;
    TextView tvMasterDescription;
    Button btnMaster;
    Button btnMasterLeft;
    Button btnMasterRight;

    WizardStepFactory masterSettings;
    WizardSettingListener listener;
    /**
     * On every shown path to showResult, this is overwritten first, either by a yes answer or by
     * NOT_SUPPORT_FLASH.
     */
    private int flashModeResult=AppPreferences.MODE_ALTERNATIVE2;
    AppPreferences appPref= AppPreferences.getInstance();
    /**
     * Set just before opening the notification-listener settings; onResume clears it and re-checks
     * access.
     */
    boolean isWaitResultAccessNotify=false;



    /**
     * The listener receives the final mode; it may be null, which toResultHelper checks.
     */
    public WizardSettingFragment(WizardSettingListener listener) {
        this.listener= listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.master_setting_helper,null);

        context=getActivity().getApplicationContext();

        // Built before initViews and stepHello because layoutSettings reads every step from it.
        masterSettings = new WizardStepFactory(context);

        initViews(view);

        stepHello();

        return view;
    }



    private void initViews(View view) {
        ivMasterIcon=view.findViewById(R.id.ivMasterIcon);
        ivIconInfo=view.findViewById(R.id.ivIconInfo);
        ivIconWaiting=view.findViewById(R.id.ivIconWaiting);
        tvMasterTitle=view.findViewById(R.id.tvMasterTitle);
        tvMasterInfo=view.findViewById(R.id.tvMasterInfo);
        tvMasterInfoWaiting=view.findViewById(R.id.tvMasterInfoWaiting);
        tvMasterDescription=view.findViewById(R.id.tvMasterDescription);
        llInfo=view.findViewById(R.id.llInfo);
        llWaitingInfo=view.findViewById(R.id.llWaitingInfo);
        llOneButton=view.findViewById(R.id.llOneButton);
        llTwoButton=view.findViewById(R.id.llTwoButton);
        btnMaster=view.findViewById(R.id.btnMaster);
        btnMasterLeft=view.findViewById(R.id.btnMasterLeft);
        btnMasterRight=view.findViewById(R.id.btnMasterRight);

        ivIconInfo.setImageResource(R.drawable.master_info);
        ivIconWaiting.setImageResource(R.drawable.master_wait);

        // Fonts are loaded from assets each time the view is created; the waiting text uses the
        // medium weight.
        Typeface roboto = Typeface.createFromAsset(getActivity().getAssets(),"RobotoLight.ttf");
        Typeface robotoMedium = Typeface.createFromAsset(getActivity().getAssets(),"RobotoMedium.ttf");

        tvMasterTitle.setTypeface(roboto);
        tvMasterDescription.setTypeface(roboto);
        tvMasterInfo.setTypeface(roboto);
        tvMasterInfoWaiting.setTypeface(robotoMedium);

    }




    /**
     * Refills every text, icon and visibility from the step but never touches click listeners.
     * Listeners from earlier steps stay attached, so each caller must set listeners for the
     * buttons the step shows. The left button appears for a next or yes flag, the centre one for
     * ok or start, and the right one only for no.
     */
    private void layoutSettings(int id) {
        WizardStep wizardStep = masterSettings.getWizardStep(id);

        ivMasterIcon.setImageResource(wizardStep.getIconMsg());
        tvMasterTitle.setText(wizardStep.getTitle());
        tvMasterInfo.setText(wizardStep.getInfo());
        tvMasterInfoWaiting.setText(wizardStep.getInfoWaiting());
        tvMasterDescription.setText(wizardStep.getDescription());

        btnMaster.setText(wizardStep.getBtnOne());
        btnMasterLeft.setText(wizardStep.getBtnLeft());
        btnMasterRight.setText(wizardStep.getBtnRight());

        llInfo.setVisibility(wizardStep.isInfo() ? View.VISIBLE : View.GONE);
        llWaitingInfo.setVisibility(wizardStep.isInfoWaiting() ? View.VISIBLE : View.GONE);
        tvMasterTitle.setVisibility(wizardStep.isTitle() ? View.VISIBLE : View.GONE);
        tvMasterDescription.setVisibility(wizardStep.isDescription() ? View.VISIBLE : View.GONE);

        btnMasterLeft.setVisibility((wizardStep.isShowButtonNext() || wizardStep.isShowButtonYes()) ? View.VISIBLE : View.GONE);
        btnMaster.setVisibility((wizardStep.isShowButtonOk() || wizardStep.isShowButtonStart()) ? View.VISIBLE : View.GONE);
        btnMasterRight.setVisibility((wizardStep.isShowButtonNo()) ? View.VISIBLE : View.GONE);

    }



        /**
         * First screen; its centre button leads to the check for the older package.
         */
        private void stepHello() {
            layoutSettings(WizardStep.STEP_HELLO);
            btnMaster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stepCheckInstalOldFreeApp();
                }
            });
        }




            /**
             * When the older package is installed, the centre button opens the system uninstall
             * prompt and moves on to the standard test at once, without waiting for the uninstall.
             */
            private void stepCheckInstalOldFreeApp() {
                if(checkFreeOldAppInstall()) {
                    layoutSettings(WizardStep.STEP_DELETE_FREE_APP);
                    btnMaster.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_DELETE with a package: URI asks the system to uninstall that
                            // package.
                            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:ru.almelor.and.app.flashoncall"));
                            startActivity(intent);
                            stepStandardMode();
                        }
                    });
                }else{
                    stepStandardMode();
                }
            }


            /**
             * The centre button saves MODE_STANDARD, starts StartFlashNew with the TYPE_TEST
             * extra, and stops it after 5000 ms before asking whether the flash worked.
             */
            private void stepStandardMode() {
                layoutSettings(WizardStep.STEP_CHECK_STANDARD_MODE);
                btnMaster.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layoutSettings(WizardStep.STEP_TEST_STANDARD);
                        // The mode is written before the service is started.
                        appPref.setFlashMode(context,AppPreferences.MODE_STANDARD);
                        final Intent startFlash= new Intent(getActivity(), StartFlashNew.class);
                        startFlash.putExtra("type", AppPreferences.TYPE_TEST);
                        context.startService(startFlash);
                        // The Handler is created on the UI thread, so the runnable runs there and
                        // can update the views.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                context.stopService(startFlash);
                                stepIsWorkFlashStandard();
                            }
                        },5000);

                    }
                });
            }

                    private void stepIsWorkFlashStandard() {
                        // STEP_IS_WORK_FLASH is the shared "did it work?" screen; only the button
                        // listeners set here decide which mode a yes answer records.
                        layoutSettings(WizardStep.STEP_IS_WORK_FLASH);
                        btnMasterLeft.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A yes answer records standard mode and skips the remaining mode
                                // tests.
                                flashModeResult=AppPreferences.MODE_STANDARD;
                                stepsFlashOtherApp();
                            }
                        });
                        btnMasterRight.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stepCheckAlterMode2();
                            }
                        });
                    }
            /**
             * Same test as stepStandardMode, but with MODE_ALTERNATIVE2; the mode is still saved
             * before startService.
             */
            private void stepCheckAlterMode2() {
                layoutSettings(WizardStep.STEP_CHECK_ALTER2);
                btnMaster.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layoutSettings(WizardStep.STEP_TEST_ALTER2);
                        final Intent startFlash= new Intent(getActivity(), StartFlashNew.class);
                        appPref.setFlashMode(context,AppPreferences.MODE_ALTERNATIVE2);
                        startFlash.putExtra("type", AppPreferences.TYPE_TEST);
                        context.startService(startFlash);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                context.stopService(startFlash);
                                stepIsWorkFlashAlter2();
                            }
                        },5000);
                    }
                });

            }

                private void stepIsWorkFlashAlter2() {
                    layoutSettings(WizardStep.STEP_IS_WORK_FLASH);
                    btnMasterLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            flashModeResult=AppPreferences.MODE_ALTERNATIVE2;
                            stepsFlashOtherApp();

                        }
                    });
                    btnMasterRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only API 23 and above try the Camera2 mode; older versions end the
                            // wizard with NOT_SUPPORT_FLASH and skip the notification and battery
                            // steps.
                            if (Build.VERSION.SDK_INT >22){
                                stepCamera2ModuleMode();
                            }else{
                                flashModeResult=AppPreferences.NOT_SUPPORT_FLASH;
                                showResult();
                            }

                        }
                    });
                }
                /**
                 * The Camera2 test runs StartFlashNew23 for 5000 ms after saving
                 * MODE_CAMERA2_MODULE.
                 */
                private void stepCamera2ModuleMode() {
                    layoutSettings(WizardStep.STEP_CHECK_CAMERA2_MODE);
                    btnMaster.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            layoutSettings(WizardStep.STEP_TEST_CAMERA2_MODE);
                            appPref.setFlashMode(context,AppPreferences.MODE_CAMERA2_MODULE);
                            final Intent startFlash= new Intent(getActivity(), StartFlashNew23.class);
                            startFlash.putExtra("type", AppPreferences.TYPE_TEST);
                            context.startService(startFlash);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    context.stopService(startFlash);
                                    stepIsWorkFlashModuleMode();
                                }
                            },5000);
                        }
                    });
                }

                    private void stepIsWorkFlashModuleMode() {
                        layoutSettings(WizardStep.STEP_IS_WORK_FLASH);
                        btnMasterLeft.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                flashModeResult=AppPreferences.MODE_CAMERA2_MODULE;
                                stepsFlashOtherApp();
                            }
                        });
                        // After the last mode fails, the wizard reports NOT_SUPPORT_FLASH directly
                        // and skips the notification and battery steps.
                        btnMasterRight.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                flashModeResult=AppPreferences.NOT_SUPPORT_FLASH;
                                showResult();

                            }
                        });

                    }

                /**
                 * Below API 18 the notification test is skipped, since notification listeners
                 * start at API 18. Otherwise the step depends on whether this package already has
                 * notification-listener access.
                 */
                private void stepsFlashOtherApp() {

                    if (Build.VERSION.SDK_INT < 18 ) {
                        stepBatterySavedMode();
                    } else {
                        if (isNotificationListenerEnable()) {
                            layoutSettings(WizardStep.STEP_START_OTHER_FLASH_APP);
                            btnMaster.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    layoutSettings(WizardStep.STEP_TEST_OTHER_FLASH_APP);
                                    // The confirmed mode is saved here, before the test
                                    // notification is sent, because earlier tests left the last
                                    // tried mode in preferences.
                                    appPref.setFlashMode(context, flashModeResult);
                                    ArrayList<Integer> keywords = new ArrayList<>();
                                    keywords.add(EventsFactory.EVENT_NOTIFICATION);
                                    AppWithFlash appOtherDemo = new AppWithFlash();
                                    appOtherDemo.setNameapp("FlashOnCall");
                                    appOtherDemo.setPackagename(getActivity().getPackageName());
                                    appOtherDemo.setListKeywords(keywords);
                                    appOtherDemo.setTimebetweenflicker(3);
                                    appOtherDemo.setTimeflicker(3);
                                    appOtherDemo.setCountflash(6);
                                    // A temporary demo entry for this app's own package is stored
                                    // so the test notification triggers a flash. After 5 seconds
                                    // it is deleted again.
                                    DatabaseHelper.getInstance(context).addAppWithFlash(appOtherDemo);
                                    sendTestNotification();
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Deletes by this app's package name, which matches
                                            // the package stored in the demo entry.
                                            DatabaseHelper.getInstance(context).deleteAppWithFlash(context.getPackageName());
                                            stepIsWorkFlashOtherApp();
                                        }
                                    }, 5000);
                                }
                            });
                        } else {
                            // Without access, the centre button opens the system settings and sets
                            // the flag for onResume, while the left button skips straight to the
                            // battery step.
                            layoutSettings(WizardStep.STEP_CHECK_OTHER_FLASH_APP);
                            btnMaster.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    isWaitResultAccessNotify = true;
                                    if (Build.VERSION.SDK_INT >= 22){
                                        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                                    }else {
                                        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                                    }
                                }
                            });
                            btnMasterLeft.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    stepBatterySavedMode();
                                }
                            });
                        }
                    }
                }

                    /**
                     * Channels exist only from API 26; creating a channel whose id already exists
                     * raises no error, so calling this before each notification works. The builder
                     * in sendTestNotification must use the same id string passed here, not the
                     * channel name.
                     */
                    private void createNotificationChannel() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            CharSequence name = "channel_foc";
                            String description = "channel_foc";
                            int importance = NotificationManager.IMPORTANCE_DEFAULT;
                            NotificationChannel channel = new NotificationChannel("chanel_foc", name, importance);
                            channel.setDescription(description);
                            NotificationManager notificationManager = getActivity().getSystemService(NotificationManager.class);
                            notificationManager.createNotificationChannel(channel);
                        }
                    }

                    private void sendTestNotification() {
                        createNotificationChannel();
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity(),"chanel_foc")
                                .setSmallIcon(R.drawable.icon)
                                .setContentTitle(getString(R.string.notif_other_test_title))
                                .setContentText(getString(R.string.notif_other_test_text))
                                .setAutoCancel(true)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT);


                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getActivity());
                        // Id 0 is fixed, so a repeated test replaces the earlier notification
                        // instead of adding another.
                        notificationManager.notify(0, builder.build());
                    }

                    /**
                     * The secure setting holds the enabled listener components as one string; it
                     * is null when none are enabled, which yields false. Otherwise the result is a
                     * substring match on this package name.
                     */
                    private boolean isNotificationListenerEnable(){
                        String pkgName = context.getPackageName();
                        final String flat = Settings.Secure.getString(context.getContentResolver(),
                                "enabled_notification_listeners");
                        return flat != null && flat.contains(pkgName);
                    }

                    /**
                     * Both answers lead to the battery step, and neither changes flashModeResult.
                     */
                    private void stepIsWorkFlashOtherApp(){
                        layoutSettings(WizardStep.STEP_IS_WORK_FLASH);
                        btnMasterLeft.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stepBatterySavedMode();
                            }
                        });
                        btnMasterRight.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stepBatterySavedMode();
                            }
                        });
                    }

                        /**
                         * The dialog is shown only when DeviceInfo knows a remedy for this device.
                         * It cannot be cancelled, so one of its two buttons must be pressed, and
                         * both end in showResult; the positive button first opens the device
                         * settings.
                         */
                        private void stepBatterySavedMode() {
                            DeviceInfo deviceInfo = new DeviceInfo(context);
                            if (deviceInfo.isKnowSolution()) {
                                new AlertDialog.Builder(getActivity()).setTitle(R.string.battery_saved_title)
                                        .setMessage(deviceInfo.getToolsDescription())
                                        .setPositiveButton(R.string.btn_set_backfground, new AlertDialog.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                deviceInfo.openSettings(getActivity());
                                                showResult();
                                            }
                                        }).setNegativeButton(R.string.later, new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showResult();
                                    }
                                })
                                        .setCancelable(false).create()
                                        .show();
                            } else {
                                showResult();
                            }
                        }

                            private void showResult() {
                                toResultHelper();
                            }




    /**
     * With a null listener the result is dropped and the wizard stays on its last screen.
     */
    private void toResultHelper() {
        if (listener!=null){
            listener.onResult(flashModeResult);
        }
    }



    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which maps to false.
     */
    private boolean checkFreeOldAppInstall() {
        PackageManager packageManager = getActivity().getApplicationContext().getPackageManager();
        try {
            packageManager.getPackageInfo("ru.almelor.and.app.flashoncall", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    @Override
    public void onResume() {
        // The flag is false on the first resume. It is cleared before the re-check, so each trip
        // to settings triggers one re-check, and the prompt reappears if access is still missing.
        if(isWaitResultAccessNotify){
            isWaitResultAccessNotify=false;
            stepsFlashOtherApp();
        }
        super.onResume();
    }
    /**
     * Receives the chosen flash mode constant, or NOT_SUPPORT_FLASH.
     */
    public interface WizardSettingListener{
        void onResult(int flashMode);
    }

}
