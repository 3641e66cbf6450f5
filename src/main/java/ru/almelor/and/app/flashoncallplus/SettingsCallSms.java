/*
 * Shows and saves the flash-on-call and flash-on-SMS settings, writing each change to the shared
 * AppPreferences as soon as a check box or seek bar moves. The incoming-call and SMS check boxes
 * also broadcast INTENT_CHANGE_SETTINGS so other parts of the app can reread the settings. Turning
 * on the incoming-call box first checks READ_PHONE_STATE and, if it is missing, asks for it
 * through the runtime permission flow. Tapping a settings row opens a dialog of seek bars that
 * clamp 0 to 1 before storing. A test button sets a test flag and starts the flash service built
 * in onResume, and onPause and the test dialog's button both undo that.
 */
package ru.almelor.and.app.flashoncallplus;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.almelor.and.app.flashoncallplus.objects.InstructionYoutube;

public class SettingsCallSms extends Fragment {

    /**
     * Only REQUEST_INCOMING_CALL is passed to requestPermissions and handled in
     * onRequestPermissionsResult; the other codes are declared alongside it.
     */
    private static final int REQUEST_INCOMING_CALL = 1;
    private static final int REQUEST_OUTGOING_CALL = 2;
    private static final int REQUEST_MISSING_CALL_REMINDER = 3;
    private static final int REQUEST_INCOMING_SMS = 4;
    private static final int REQUEST_UNREAD_SMS_REMINDER = 5;

    /**
     * Single shared preferences object; every getter and setter here takes the application context
     * held in the context field.
     */
    AppPreferences appPref = AppPreferences.getInstance();
    CheckBox chbIncomingCall;
    CheckBox chbIncomingSMS;
    CheckBox chbIsShowOverlay;
    /**
     * Built fresh in each onResume and read by the delayed start, the test dialog's buttons and
     * onPause, so it is set before any of them can run.
     */
    Intent startFlash;
    /**
     * Created with the constructing thread's Looper; its queue holds at most the pending delayed
     * service start, which several places clear with removeCallbacksAndMessages(null).
     */
    Handler handlerTest = new Handler();
    Typeface tfRobotoMedium;
    Context context;
    PermissionsApp permission;
    /**
     * Kept in a field so the Close button's listener, created before the dialog exists, can
     * dismiss it later.
     */
    Dialog dialogSetIncCall;
    /**
     * Loaded from preferences when the incoming-call dialog opens; the seek bar listener writes to
     * preferences directly and does not update these fields.
     */
    int timeFlash, timeFlicker, timeBetweenFlicker;
    LinearLayout llSetIncomingCall, llSetIncomingSMS;
    TextView tvIsFlashIncomingCallInfo, tvIsFlashIncomingSMSInfo;
    TextView tvIsFlashIncomingCall, tvIsFlashIncomingSMS;
    TextView tvIsShowOverlay, tvIsShowOverlayInfo;
    TextView tvFlashOnCallTitle, tvFlashOnSmsTitle;
    private LinearLayout llFlashOffButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_settings, container, false);
        // The application context outlives the fragment and is used for preferences, broadcasts
        // and services; dialogs are built with getActivity() instead, because an AlertDialog needs
        // an Activity window.
        context = getActivity().getApplicationContext();
        // initViews must run first: it finds the views initSettings and updateItemsMenu touch and
        // loads the typeface the dialogs reuse.
        initViews(view);
        initSettings();
        updateItemsMenu();
        return view;
    }

    /** Обновление значений в доп. инфо */
    private void updateItemsMenu() {
        // Stored values are steps, scaled for display: between-flicker by 50 and flicker time by
        // 25, so stored 4 and 4 show as 200 and 100, matching the labels in the incoming-call
        // dialog.
        tvIsFlashIncomingCallInfo.setText(String.format(getString(R.string.incoming_flash_set_info), appPref.getIncomingCallTimeBetweenFlicker(context) * 50,
                appPref.getIncomingCallTimeFlicker(context) * 25));
        tvIsFlashIncomingSMSInfo.setText(String.format(getString(R.string.incoming_sms_flash_set_info), appPref.getSmsCountFlash(context)));
    }

    /** widget Settings */
    private void initSettings() {

        chbIncomingCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                // Turning the box on without the permission is refused: the box goes back off, the
                // preference stays false and a dialog explains why before asking for access.
                if (isChecked && !checkPermissionCall()) {
                    // setChecked(false) re-enters this listener with false, which takes the else
                    // branch, stores false and broadcasts; this outer call then continues and
                    // broadcasts again.
                    chbIncomingCall.setChecked(false);
                    appPref.setStateSwitchFlashCallIncoming(context, false);
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.access_call_switch_info))
                            .setPositiveButton(getString(R.string.ok_caps),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int which) {
                                            // The answer arrives in onRequestPermissionsResult
                                            // under REQUEST_INCOMING_CALL, which turns the box on
                                            // again only if access was actually granted.
                                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_INCOMING_CALL);
                                        }
                                    })
                            .create().show();
                } else
                    appPref.setStateSwitchFlashCallIncoming(context, isChecked);

                // Sent on every change, including a refused attempt, so listeners always see the
                // stored state.
                Intent intent = new Intent(AppPreferences.INTENT_CHANGE_SETTINGS);
                context.sendBroadcast(intent);
            }
        });

        // Only saves the overlay choice; no INTENT_CHANGE_SETTINGS broadcast is sent for it.
        chbIsShowOverlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean value) {
                appPref.setOverlayFlashIsShow(context, value);
            }
        });

        chbIncomingSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appPref.setStateSwitchFlashSms(context, isChecked);
                context.sendBroadcast(new Intent(AppPreferences.INTENT_CHANGE_SETTINGS));
            }
        });

        // Clearing both call switches before restoring the boxes means a stored true without the
        // permission cannot make setChecked(true) open the permission dialog as the screen opens.
        if (!checkPermissionCall()) {
            appPref.setStateSwitchFlashCallIncoming(context, false);
            appPref.setStateSwitchFlashCallOutgoing(context, false);
        }

        chbIncomingCall.setChecked(appPref.isStateSwitchFlashCallIncoming(context));
        chbIncomingSMS.setChecked(appPref.isStateSwitchFlashSms(context));
        chbIsShowOverlay.setChecked(appPref.isOverlayFlashShow(context));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case REQUEST_INCOMING_CALL:
                if (checkPermissionCall()) {
                    appPref.setStateSwitchFlashCallIncoming(context, true);
                    // Fires the check box listener with true; the permission now passes, so it
                    // takes the else branch, stores true again and broadcasts.
                    chbIncomingCall.setChecked(true);
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runtime permissions exist only from API 23, so below that the answer is always true; above
     * it a new PermissionsApp is built on each call and kept in the permission field.
     */
    private boolean checkPermissionCall() {
        boolean result = true;

        if (Build.VERSION.SDK_INT > 22) {
            permission = new PermissionsApp(context);
            result = permission.isEnabledPermissionReadPhoneState();
        }

        return result;
    }

    /** Views create functions */
    private void initViews(View view) {
        // Loaded once per view creation and reused for the titles in openDialogSetFlashOnCall, so
        // that dialog relies on initViews having run.
        tfRobotoMedium = Typeface.createFromAsset(getActivity().getAssets(), "RobotoMedium.ttf");

        tvFlashOnCallTitle = view.findViewById(R.id.tvFlashOnCallTitle);
        tvFlashOnSmsTitle = view.findViewById(R.id.tvFlashOnSmsTitle);
        tvIsFlashIncomingCall = view.findViewById(R.id.tvIsFlashIncomingCall);
        tvIsFlashIncomingSMS = view.findViewById(R.id.tvIsFlashIncomingSMS);
        tvIsShowOverlay = view.findViewById(R.id.tvIsShowOverlay);
        tvIsShowOverlayInfo = view.findViewById(R.id.tvIsShowOverlayInfo);
        tvIsFlashIncomingCallInfo = view.findViewById(R.id.tvIsFlashIncomingCallInfo);
        tvIsFlashIncomingSMSInfo = view.findViewById(R.id.tvIsFlashIncomingSMSInfo);

        chbIncomingCall = view.findViewById(R.id.chbIncomingCall);
        chbIncomingSMS = view.findViewById(R.id.chbIncomingSMS);
        chbIsShowOverlay = view.findViewById(R.id.chbIsShowOverlay);

        llSetIncomingCall = view.findViewById(R.id.llSetIncomingCall);
        llSetIncomingSMS = view.findViewById(R.id.llSetIncomingSMS);
        llFlashOffButton = view.findViewById(R.id.llFlashOffButton);

        // Both rows share one listener that tells them apart by view id.
        llSetIncomingCall.setOnClickListener(listenerLL);
        llSetIncomingSMS.setOnClickListener(listenerLL);

        tvFlashOnCallTitle.setTypeface(tfRobotoMedium);
        tvFlashOnSmsTitle.setTypeface(tfRobotoMedium);
        tvIsFlashIncomingCall.setTypeface(tfRobotoMedium);
        tvIsFlashIncomingSMS.setTypeface(tfRobotoMedium);
        tvIsShowOverlay.setTypeface(tfRobotoMedium);
    }

    View.OnClickListener listenerLL = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Any other id does nothing; only the two row containers are registered with this
            // listener.
            switch (v.getId()) {
                case R.id.llSetIncomingCall:
                    openDialogSetFlashOnCall();
                    break;
                case R.id.llSetIncomingSMS:
                    openDilogSetFlashOnSms();
                    break;
            }
        }
    };

    /**
     * Uses the shared reminder layout; its count label has the id tvReminderUnreadCount, so the
     * missed-call count and the unread count are shown in a view of the same id.
     */
    private void openDialogRemiderMissinCall() {
        View viewDialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_set_reminder, null);

        SeekBar sbReminderUnreadCount = viewDialog.findViewById(R.id.sbReminderUnreadCount),
                sbTimeBetweenReminder = viewDialog.findViewById(R.id.sbTimeBetweenReminder);
        TextView tvTimeBetweenReminder = viewDialog.findViewById(R.id.tvTimeBetweenReminder), tvReminderMissingCallCount = viewDialog
                .findViewById(R.id.tvReminderUnreadCount);

        // One-element arrays give the anonymous listeners a final reference whose content they can
        // change.
        final int[] timeBetweenReminder = new int[1], countReminderMissingCall = new int[1];
        timeBetweenReminder[0] = appPref.getTimeBetweenReminderMissingCall(context);
        countReminderMissingCall[0] = appPref.getCountReminderMissingCall(context);

        // Progress is set before the listeners are attached, so opening the dialog does not write
        // or clamp the stored values; a stored 0 shows as 0 until the bar moves.
        sbTimeBetweenReminder.setProgress(timeBetweenReminder[0]);
        tvTimeBetweenReminder.setText(timeBetweenReminder[0] + "");

        sbReminderUnreadCount.setProgress(countReminderMissingCall[0]);
        tvReminderMissingCallCount.setText(countReminderMissingCall[0] + "");

        // reminder count
        sbReminderUnreadCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Progress 0 is stored as 1, so the count is never saved as zero; fromUser is
                // ignored, so programmatic changes are saved the same way.
                if (value == 0)
                    countReminderMissingCall[0] = 1;
                else
                    countReminderMissingCall[0] = value;
                tvReminderMissingCallCount.setText(countReminderMissingCall[0] + "");

                appPref.setCountReminderMissingCall(context, countReminderMissingCall[0]);
            }
        });

        //time between reminder
        sbTimeBetweenReminder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the time bar refreshes the summary lines when a drag ends; the count bar
                // does not.
                updateItemsMenu();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (value == 0)
                    timeBetweenReminder[0] = 1;
                else
                    timeBetweenReminder[0] = value;
                tvTimeBetweenReminder.setText(timeBetweenReminder[0] + "");

                appPref.setTimeBetweenReminderMissingCall(context, timeBetweenReminder[0]);
            }
        });

        // The OK button has no action because every change was already saved as the bar moved.
        new AlertDialog.Builder(getActivity())
                .setView(viewDialog)
                .setPositiveButton(
                        getString(R.string.ok_caps),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int which) {

                            }
                        }).create().show();

    }

    /**
     * Same flow as the missed-call reminder dialog, but reads and writes the unread reminder
     * preferences.
     */
    private void openDialogRemiderUnread() {
        View viewDialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_set_reminder, null);

        SeekBar sbReminderUnreadCount = viewDialog.findViewById(R.id.sbReminderUnreadCount),
                sbTimeBetweenReminder = viewDialog.findViewById(R.id.sbTimeBetweenReminder);
        TextView tvTimeBetweenReminder = viewDialog.findViewById(R.id.tvTimeBetweenReminder), tvReminderUnreadCount = viewDialog
                .findViewById(R.id.tvReminderUnreadCount);

        final int[] timeBetweenReminder = new int[1], countReminderUnread = new int[1];
        timeBetweenReminder[0] = appPref.getTimeBetweenReminderUnread(context);
        countReminderUnread[0] = appPref.getCountReminderUnread(context);

        sbTimeBetweenReminder.setProgress(timeBetweenReminder[0]);
        tvTimeBetweenReminder.setText(timeBetweenReminder[0] + "");

        sbReminderUnreadCount.setProgress(countReminderUnread[0]);
        tvReminderUnreadCount.setText(countReminderUnread[0] + "");

        // reminder count
        sbReminderUnreadCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Progress 0 becomes 1 before saving, the same clamp as the other dialogs.
                if (value == 0)
                    countReminderUnread[0] = 1;
                else
                    countReminderUnread[0] = value;
                tvReminderUnreadCount.setText(countReminderUnread[0] + "");

                appPref.setCountReminderUnread(context, countReminderUnread[0]);
            }
        });

        //time between reminder
        sbTimeBetweenReminder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateItemsMenu();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (value == 0)
                    timeBetweenReminder[0] = 1;
                else
                    timeBetweenReminder[0] = value;
                tvTimeBetweenReminder.setText(timeBetweenReminder[0] + "");

                appPref.setTimeBetweenReminderUnread(context, timeBetweenReminder[0]);
            }
        });

        new AlertDialog.Builder(getActivity())
                .setView(viewDialog)
                .setPositiveButton(
                        getString(R.string.ok_caps),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int which) {

                            }
                        }).create().show();

    }

    /**
     * One seek bar for the outgoing-call flash count, saved on each change with 0 stored as 1.
     */
    private void openDialogSetOutgoingCall() {
        View viewDialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_set_flash_out_call, null);

        SeekBar sbFlashOutCall = viewDialog.findViewById(R.id.sbFlashOutCall);
        TextView tvFlashOutCallValue = viewDialog.findViewById(R.id.tvFlashOutCallValue);

        final int[] countFlashOutCall = new int[1];
        countFlashOutCall[0] = appPref.getCountFlashOutgoingCall(context);

        // Set before the listener is attached, so the initial value is shown without being saved
        // again.
        sbFlashOutCall.setProgress(countFlashOutCall[0]);
        tvFlashOutCallValue.setText(countFlashOutCall[0] + "");

        sbFlashOutCall.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateItemsMenu();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (value == 0)
                    countFlashOutCall[0] = 1;
                else
                    countFlashOutCall[0] = value;
                tvFlashOutCallValue.setText(countFlashOutCall[0] + "");

                appPref.setCountFlashOutgoingCall(context, countFlashOutCall[0]);
            }
        });

        new AlertDialog.Builder(getActivity())
                .setView(viewDialog)
                .setPositiveButton(
                        getString(R.string.ok_caps),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int which) {

                            }
                        }).create().show();

    }

    /**
     * Edits the SMS flash count; the new value shows in the SMS summary line once the drag ends
     * and updateItemsMenu runs.
     */
    private void openDilogSetFlashOnSms() {
        View viewDialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_set_flash_sms, null);

        SeekBar sbFlashSms = viewDialog.findViewById(R.id.seekBarFlashSms);
        TextView tvFlashSms = viewDialog.findViewById(R.id.textViewFlashSms);

        final int[] countFlashSms = new int[1];
        countFlashSms[0] = appPref.getSmsCountFlash(context);

        sbFlashSms.setProgress(countFlashSms[0]);
        tvFlashSms.setText(countFlashSms[0] + "");

        sbFlashSms.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateItemsMenu();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Example: dragging to 0 stores 1 and shows 1, so the SMS summary never reports
                // zero flashes.
                if (value == 0)
                    countFlashSms[0] = 1;
                else
                    countFlashSms[0] = value;
                tvFlashSms.setText(countFlashSms[0] + "");
                appPref.setSmsCountFlash(context, countFlashSms[0]);
            }
        });

        new AlertDialog.Builder(getActivity())
                .setView(viewDialog)
                .setPositiveButton(
                        getString(R.string.ok_caps),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        }).create().show();
    }

    /**
     * Builds the incoming-call flash dialog: three seek bars share one listener, a test button
     * starts the flash service, and Close dismisses the dialog through the dialogSetIncCall field.
     */
    private void openDialogSetFlashOnCall() {
        View viewDialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_set_flash_call, null);

        TextView tvCallTimeBetweenFlashTitle = viewDialog.findViewById(R.id.tvCallTimeBetweenFlashTitle), tvCountBetweenFlash = viewDialog
                .findViewById(R.id.tvCountBetweenFlash), tvTimeCall = viewDialog.findViewById(R.id.tvTimeCall), tvCallFlasOnTitle = viewDialog
                .findViewById(R.id.tvCallFlasOnTitle), tvTimeFlashOn = viewDialog.findViewById(R.id.tvTimeFlashOn), tvCallFlashDurTitle = viewDialog
                .findViewById(R.id.tvCallFlashDurTitle);

        SeekBar sbTimeFlash = viewDialog.findViewById(R.id.sbTimeFlash), sbTimeFlicker = viewDialog.findViewById(R.id.sbTimeFlicker), sbTimeBetweenFlicker = viewDialog
                .findViewById(R.id.sbTimeBetweenFlicker);
        Button btnStartTest = viewDialog.findViewById(R.id.btnStartTest), btnYoutubeExample = viewDialog.findViewById(R.id.btnYoutubeExample), btnClose = viewDialog
                .findViewById(R.id.btnClose);

        tvCallFlasOnTitle.setTypeface(tfRobotoMedium);
        tvCallFlashDurTitle.setTypeface(tfRobotoMedium);
        tvCallTimeBetweenFlashTitle.setTypeface(tfRobotoMedium);

        timeBetweenFlicker = appPref.getIncomingCallTimeBetweenFlicker(context);
        sbTimeBetweenFlicker.setProgress(timeBetweenFlicker);
        // Same scale factors as updateItemsMenu: between-flicker times 50, flicker times 25, while
        // the flash time is shown unscaled.
        tvCountBetweenFlash.setText("" + timeBetweenFlicker * 50);

        timeFlicker = appPref.getIncomingCallTimeFlicker(context);
        sbTimeFlicker.setProgress(timeFlicker);
        tvTimeFlashOn.setText(" " + timeFlicker * 25);

        timeFlash = appPref.getIncomingCallTimeFlash(context);
        sbTimeFlash.setProgress(timeFlash);
        tvTimeCall.setText("" + (timeFlash));

        btnStartTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The test flag is set before the dialog and the service start, and is cleared in
                // onPause or by the test dialog's button.
                appPref.setTestFlashState(context, true);
                showDialogTestFlash();
                // The service starts 300 ms after the test dialog is shown and the test flag is
                // set; the intent is read when the delay ends, so it is whatever onResume last
                // built. Whatever stops the test first also drops this pending start.
                handlerTest.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        context.startService(startFlash);
                    }
                }, 300);
            }
        });
        btnYoutubeExample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the instruction video tied to the flash-on-call settings screen.
                InstructionYoutube.watchYoutubeVideo(getActivity(), InstructionYoutube.MENU_SETTING_FLASH_CALL);
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSetIncCall.dismiss();
            }
        });

        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateItemsMenu();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Only the local copy is changed, so the bar can rest at 0 while the stored value
                // and label use 1; for the between-flicker bar that shows 50.
                if (value == 0) {
                    value = 1;
                }
                // The three bars share this listener and are told apart by identity; exactly one
                // branch matches any given bar.
                if (seekBar == sbTimeBetweenFlicker) {
                    tvCountBetweenFlash.setText("" + value * 50);
                    appPref.setIncomingCallTimeBetweenFlicker(context, value);
                }

                if (seekBar == sbTimeFlash) {
                    tvTimeCall.setText("" + value);
                    appPref.setIncomingCallTimeFlash(context, value);
                }

                if (seekBar == sbTimeFlicker) {
                    tvTimeFlashOn.setText(" " + value * 25);
                    appPref.setIncomingCallTimeFlicker(context, value);
                }
            }
        };
        sbTimeBetweenFlicker.setOnSeekBarChangeListener(seekBarListener);
        sbTimeFlash.setOnSeekBarChangeListener(seekBarListener);
        sbTimeFlicker.setOnSeekBarChangeListener(seekBarListener);

        // Built without buttons of its own; Close is the layout's button and outside taps follow
        // the default dialog behaviour.
        dialogSetIncCall = new AlertDialog.Builder(getActivity()).setView(viewDialog).create();
        dialogSetIncCall.show();
    }


    // --------------- Flash Test -----------------//

    @Override
    public void onPause() {
        // Leaving the screen cancels a pending start, stops the service if running and clears the
        // test flag, so a test never keeps flashing in the background.
        handlerTest.removeCallbacksAndMessages(null);
        context.stopService(startFlash);
        appPref.setTestFlashState(context, false);
        super.onPause();
    }

    /**
     * Shows either the active-test dialog or the reason the flash cannot work, based on
     * appPref.checkFlash.
     */
    public void showDialogTestFlash() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be dismissed by back or outside taps, so the stop-and-clear code in
        // its single button runs before it closes, unless onPause runs first.
        builder.setCancelable(false);
        CheckFlash flash = appPref.checkFlash(getActivity().getApplicationContext());
        if (flash.isSuccessfull()) {

            FlashTemplate flashTemplate = appPref.getFlashTemplate(context, AppPreferences.TYPE_INCOMING_CALL, null);

            builder.setTitle(getString(R.string.flash_active));
            // The message takes the between-flicker and flicker values from the incoming-call
            // template and the flash time straight from preferences.
            builder.setMessage(getString(R.string.flash_test_info, "" + flashTemplate.getTimeBetweenFlicker(), "" + flashTemplate.getFlickerTime(), appPref.getIncomingCallTimeFlash(context) + ""));
            builder.setPositiveButton(getString(R.string.end), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // end
                    handlerTest.removeCallbacksAndMessages(null);
                    context.stopService(startFlash);
                    appPref.setTestFlashState(context, false);
                }
            });

        } else {
            // flash not work
            builder.setTitle(getString(R.string.flash_will_not_work));
            // The extra detail comes from generateErrorDescription on the failed check.
            builder.setMessage(getString(R.string.flash_not_work_because) + " " + flash.generateErrorDescription());
            builder.setPositiveButton(getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // end
                    handlerTest.removeCallbacksAndMessages(null);
                    context.stopService(startFlash);
                    appPref.setTestFlashState(context, false);
                }
            });
        }

        builder.create().show();
    }

    @Override
    public void onResume() {
        // The flash-off row is hidden in the camera2 module mode and shown in every other mode.
        llFlashOffButton.setVisibility(appPref.getFlashMode(context) == AppPreferences.MODE_CAMERA2_MODULE ? View.GONE : View.VISIBLE);
        // The flash mode picks which service class the test starts: StartFlashNew23 for the
        // camera2 module, StartFlashNew otherwise.
        if (appPref.getFlashMode(context) == AppPreferences.MODE_CAMERA2_MODULE)
            startFlash = new Intent(context, StartFlashNew23.class);
        else {
            startFlash = new Intent(context, StartFlashNew.class);
        }
        // The same TYPE_INCOMING_CALL type is passed to getFlashTemplate in showDialogTestFlash, so
        // the test dialog describes the template the service is started with.
        startFlash.putExtra("type", AppPreferences.TYPE_INCOMING_CALL);
        super.onResume();
    }
}
