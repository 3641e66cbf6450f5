/*
 * Keeps the app's flash-alert settings as ints and strings in one private SharedPreferences file,
 * reached through a single eagerly created instance. On/off switches are stored as 1 or 0 and read
 * back by comparing with 1, and each getter passes its own default for a missing key. On top of
 * these accessors, getStartPermission decides whether an event may fire the flash,
 * getFlashTemplate turns an event type into on, off and count values, and checkFlash lists every
 * setting that would block a test. The preferences object and its editor are opened on first use
 * and reused for later calls, whatever Context is passed. Writing the master switch or the
 * flashlight state also broadcasts a widget-update intent so home-screen widgets redraw.
 */
package ru.almelor.and.app.flashoncallplus;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import androidx.annotation.RequiresApi;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.almelor.and.app.flashoncallplus.mini_game.GameLevel;
import ru.almelor.and.app.flashoncallplus.objects.FlashSide;

public class AppPreferences {

    /**
     * Status codes returned by getAppStatus; they are distinct values so callers can switch on
     * them.
     */
    public static final int APP_UPDATE = 120000;
    public static final int APP_NEW = 120001;
    public static final int APP_CURRENT = 120002;

    /**
     * Event codes passed as mode to getStartPermission and getFlashTemplate. TYPE_STROBOSCOPE has
     * no case in either switch, so it gets false from the first and an all-zero template from the
     * second.
     */
    public static final int TYPE_INCOMING_CALL = 110300;
    public static final int TYPE_OUTGOING_CALL = 110301;
    public static final int TYPE_INCOMING_SMS = 110302;
    public static final int TYPE_OTHER_APP = 110303;
    public static final int TYPE_ALARM = 110304;
    public static final int TYPE_TEST = 110305;
    public static final int TYPE_STROBOSCOPE = 110307;
    public static final int TYPE_REMINDER_MISSING_CALL = 110308;
    public static final int TYPE_REMINDER_UNREAD_SMS = 110309;

    /**
     * Values stored under FLASH_MODE. NOT_SUPPORT_FLASH (3) sits between MODE_ALTERNATIVE2 and
     * MODE_CAMERA2_MODULE, so the numbers are not a run of usable modes.
     */
    public static final int NOT_SUPPORT_FLASH = 3;
    public static final int MODE_STANDARD = 0;
    public static final int MODE_ALTERNATIVE = 1;
    public static final int MODE_ALTERNATIVE2 = 2;
    public static final int MODE_CAMERA2_MODULE = 4;
    /**
     * Stored under FLASH_FACING; getFlashFacing wraps the stored int in a FlashSide and defaults
     * to the back side.
     */
    public static final int FLASH_SIDE_BACK = 0;
    public static final int FLASH_SIDE_FRONT = 1;
    public static final int FLASH_SIDE_BOTH = 2;

    /**
     * Written by settingsByMaster. getAppStatus reports APP_CURRENT only when the stored version
     * equals this number.
     */
    public static final int CURRENT_VERSION = 43;

    /**
     * Values stored under SENSITIVITY_MUSIC_MODE; getSensitivityMusicMode falls back to
     * SENSITIVITY_NOT_USED.
     */
    public static final int SENSITIVITY_NOT_USED = 0;
    public static final int SENSITIVITY_UP = 1;
    public static final int SENSITIVITY_GAME_UP = 2;
    /**
     * Preference keys. Values are looked up by the exact string, so renaming a key leaves anything
     * already stored under the old name unread.
     */
    public static final String STATE_REMINDER_MISSING_CALL = "state_reminder_missing_call";
    public static final String TIME_BETWEEN_REMINDER_MISSING_CALL = "time_between_missing_call";
    public static final String STATE_REMINDER_UNREAD = "state_reminder_unread";
    public static final String TIME_BETWEEN_REMINDER_UNREAD = "time_between_unread";
    public static final String COUNT_REMINDER_MISSING_CALL = "count_reminder_missing_call";
    public static final String COUNT_REMINDER_UNREAD = "count_reminder_unread";
    public static final String OUTGOING_COUNT_FLASH = "outgoing_call_flash";
    public static final String ALARM_FLASH_STATE = "alarmisflash";
    public static final String TEST_FLASH_STATE = "TestStart";
    public static final String RINGER_MODE_SILENT = "Silent";
    public static final String RINGER_MODE_VIBRATE = "Vibrate";
    public static final String RINGER_MODE_NORMAL = "Normal";
    public static final String LIST_TIME_NOT_FLASH = "list_time_not_flash";
    public static final String MIN_LEVEL_BATTERY_FOR_FLASH = "min_level_battery_for_flash";
    public static final String STATE_SWITCH_LOW_BATTERY = "state_switch_low_battery";
    public static final String STATE_SWITCH_TIME_NOT_FLASH = "state_switch_time_not_flash";
    public static final String STATE_SWITCH_OTHER_APP = "state_switch_otherapp";
    public static final String SMS_COUNT_FLASH = "AppSMSCountFlash";
    public static final String STATE_SWITCH_FLASH_SMS = "state_switch_sms";
    public static final String STATE_SWITCH_FLASH_CALL_INCOMING = "state_switch_call_incommnig";
    public static final String STATE_SWITCH_FLASH_CALL_OUTGOING = "state_switch_call_outgoing";
    public static final String STROBOSCOPE_VALUE = "ValueStroboscope";
    public static final String STROBOSCOPE_STATE = "StroboscopeNOW";
    public static final String SENSITIVITY_MUSIC_VALUE = "Sensitivity";
    public static final String FLASH_MODE = "FlashMode";
    public static final String SENSITIVITY_MUSIC_MODE = "UpSensitivity";
    public static final String FLASH_ON_MUSIC_STATE = "FlashOnMusicNow";
    public static final String STATE_SWITCH_FLASH_ALL = "state_switch_all";
    public static final String APP_LICENSED = "Licensed";
    public static final String FLASH_FACING = "FlashFacing";
    public static final String INCOMING_CALL_TIME_BETWEEN_FLICKER = "incCallTimeBetweenFlicker";
    public static final String INCOMING_CALL_TIME_FLICKER = "incCallTimeFlicker";
    public static final String INCOMING_CALL_TIME_FLASH = "incCallTimeFlash";
    public static final String APP_DEVICE = "Device";
    public static final String APP_VERSION = "appVersion";
    public static final String FLASH_IS_BUSY = "isBusy";
    public static final String INSTALL_DATE = "install_date";
    public static final String PRIVACY_POLICE_STATE = "privacy_police_state";
    public static final String INFO_TRANSITION_TO_NOTIFICATION_LISTENER = "info_transition_to_notif";
    public static final String SHOW_CASE_FLASHLIGHT = "show_case_flashlight";
    public static final String FAN_FLASH_SPEED = "fan_flash_speed";
    public static final String FAN_HOW_USED = "fan_how_used";
    public static final String EMERGENCY_SMS_FLASH = "emergency_sms_flash";
    public static final String FLASH_LIGHT_STATE = "flash_light_state";
    public static final String FLASH_OVERLAY_X = "flash_overlay_x";
    public static final String FLASH_OVERLAY_Y = "flash_overlay_y";
    public static final String FLASH_OVERLAY_IS_SHOW = "flash_overlay_is_show";
    public static final String INTENT_CHANGE_SETTINGS = "flashoncall_intent_change_settings";
    /**
     * Name of the single preferences file. Every accessor opens it in MODE_PRIVATE.
     */
    public static final String APP_PREFERENCES = "mysettings";
    /**
     * The install date and today's date are both written with this day/month/year pattern, so
     * parsing them back gives midnight of each day and their difference is a whole number of days.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/M/yyyy");
    /**
     * Created when the class loads. The private constructor below keeps it the only instance, so
     * the cached fields are shared by every caller.
     */
    private static AppPreferences instance = new AppPreferences();
    /**
     * The four service intents are rebuilt on each stopAllServices call and used only there.
     */
    Intent serFlashMultimedia23;
    Intent serFlashStroboscope23;
    Intent serFlashMultimedia;
    Intent serFlashStroboscope;
    /**
     * Filled from whichever Context reaches an accessor first, then reused.
     */
    SharedPreferences mSettings;
    /**
     * Created once and reused for every write. Each put is followed by apply, so the change is
     * visible in memory at once and reaches disk asynchronously.
     */
    SharedPreferences.Editor editor;
    /**
     * Refreshed from DatabaseHelper.getInstance on every getFlashTemplate call.
     */
    DatabaseHelper mHelper;

    private AppPreferences() {
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    // get integer setting from preferences
    private int getSettings(final Context context, final String name, final int defValue) {
        // Opens the file lazily. After the first call the context argument is not used for reads.
        if (mSettings == null) {
            mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        }
        // A missing key returns defValue. A key stored as a string would make getInt throw
        // ClassCastException, so each key must keep one type.
        return mSettings.getInt(name, defValue);
    }

    // get string setting from preferences
    private String getStringSettings(final Context context, final String name, final String defValue) {
        if (mSettings == null) {
            mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        }
        // defValue may be null, and getInstallDate relies on a null coming back when the key has
        // never been written.
        return mSettings.getString(name, defValue);
    }

    // save integer setting to preferences
    private void setSettings(final Context context, final String name, final int value) {
        if (mSettings == null) {
            mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        }
        // Both setSettings overloads share one editor, so their puts go through the same object.
        if (editor == null) {
            editor = mSettings.edit();
        }
        editor.putInt(name, value);
        editor.apply();

        // sends a command to update 'quick switch all' widget, if the desired setting was change using application
        if (name.equals(STATE_SWITCH_FLASH_ALL)) {
            // Explicit update broadcast to WidgetAllSwitch carrying the ids of all its placed
            // widgets. With no widget placed the id array is empty.
            Intent intent = new Intent(context, WidgetAllSwitch.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            ComponentName cn = new ComponentName(context, WidgetAllSwitch.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(cn));
            context.sendBroadcast(intent);
        }
    }

    // save string setting to preferences
    private void setSettings(final Context context, final String name, final String value) {
        // The string overload sends no widget broadcast, even for a key shown by a widget.
        if (mSettings == null) {
            mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        }
        if (editor == null) {
            editor = mSettings.edit();
        }
        editor.putString(name, value);
        editor.apply();
    }


    // stop all processes flashlight
    public void stopAllServices(Context context) {
        // preparing arguments for services
        serFlashMultimedia23 = new Intent(context, SerFlashMultimediaNew23.class);
        // Both the New23 and the older service classes are targeted, so whichever one is running
        // gets stopped.
        serFlashStroboscope23 = new Intent(context, SerFlashStroboscopeNew23.class);
        serFlashMultimedia = new Intent(context, SerFlashMultimedia.class);
        serFlashStroboscope = new Intent(context, SerFlashStroboscope.class);

        // stop all services
        context.stopService(serFlashMultimedia);
        context.stopService(serFlashMultimedia23);
        context.stopService(serFlashStroboscope);
        context.stopService(serFlashStroboscope23);

        // reset preferences
        setSettings(context, FLASH_ON_MUSIC_STATE, 0);
        setSettings(context, STROBOSCOPE_STATE, 0);
        setSettings(context, TEST_FLASH_STATE, 0);
    }

    // initial settings for the given flash mode
    public void settingsByMaster(Context context, int flashmode) {
        setFlashMode(context, flashmode);
        setAppVersion(context, CURRENT_VERSION);
        setIncomingCallTimeBetweenFlicker(context, 5);
        setIncomingCallTimeFlicker(context, 3);
        setIncomingCallTimeFlash(context, 15);
        setFlashMainSwitched(context, true);
        setRingerModeNormal(context, true);
        setRingerModeVibrate(context, true);
        setRingerModeSilent(context, true);
        setStateSwitchFlashSms(context, true);
        setStateSwitchFlashCallIncoming(context, true);
        setStateSwitchFlashCallOutgoing(context, false);
        setSmsCountFlash(context, 3);
        setTestFlashState(context, false);
        setSensitivityMusicValue(context, 42);
        setStroboscopeValue(context, 3);
        setFlashOnMusicState(context, false);
        setFlashOnStroboscopeState(context, false);
        setSensitivityMusicMode(context, SENSITIVITY_NOT_USED);
        setLicensed(context, true);
        setCountFlashOutgoingCall(context, 3);
    }

    // reset the main settings to their defaults
    public void resetSettings(Context context, int flashmode) {
        setFlashMode(context, flashmode);
        setAppVersion(context, 1);
        setIncomingCallTimeBetweenFlicker(context, 5);
        setIncomingCallTimeFlicker(context, 3);
        setIncomingCallTimeFlash(context, 15);
        setFlashMainSwitched(context, true);
        setRingerModeNormal(context, true);
        setRingerModeVibrate(context, true);
        setRingerModeSilent(context, true);
        setStateSwitchFlashSms(context, true);
        setStateSwitchFlashCallIncoming(context, true);
        setStateSwitchFlashCallOutgoing(context, false);
        setSmsCountFlash(context, 3);
        setCountFlashOutgoingCall(context, 3);
        setTestFlashState(context, false);
    }


    // Check the settings to enable the flash
    // return 'true' if the flash can start
    // Varying event settings, decide whether the action will be launched
    public boolean getStartPermission(int mode, Context context) {
        // the test always runs
        if (mode == TYPE_TEST) {
            return true;
        }

        // checked flash enable state
        if (!this.isStateSwitchFlashAll(context)) {
            return false;
        }

        // checked time ranges
        if (this.isStateSwitchTimeNotFlash(context)) {
            // The list is rebuilt from JSON on each call. It is empty when nothing was saved, and
            // then no range can block.
            ArrayList<ItemTimeNotWork> listTime = this.getListTimeNotWorkFlash(context);
            for (int pos = 0; pos < listTime.size(); pos++) {
                ItemTimeNotWork itTime = listTime.get(pos);
                Calendar cal = Calendar.getInstance();
                int currentHour = cal.get(Calendar.HOUR_OF_DAY);
                int currentDay = cal.get(Calendar.DAY_OF_WEEK);

                // A range applies when its day code equals today's code, or when it is a group
                // code that isBetweenDay says covers today.
                if (itTime.getDay() == convertDayOfWeek(currentDay) || isBetweenDay(itTime.getDay(), convertDayOfWeek(currentDay))) {
                    // Times are minutes since midnight and both bounds count. Example: 22:30 gives
                    // 1350, and a 22:00–23:59 range spans 1320..1439, so it blocks. Ranges are
                    // compared within one day, so a range only matches when its start is not later
                    // than its end.
                    int currentTime = currentHour * 60 + cal.get(Calendar.MINUTE);
                    int startTime = itTime.getHourStart() * 60 + itTime.getMinuteStart();
                    int endTime = itTime.getHourEnd() * 60 + itTime.getMinuteEnd();
                    if (currentTime >= startTime && currentTime <= endTime) {
                        return false;
                    }
                }
            }
        }

        // checks the battery level, if set
        if (this.isStateSwitchLowBattery(context)) {
            // The comparison uses <=, so a level equal to the threshold also blocks. With the
            // default 15, a level of 15 blocks and 16 passes.
            if (this.getBatteryLevel(context) <= this.getMinLevelBatteryForFlash(context)) {
                return false;
            }
        }

        // checked operating mode
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                if (!this.isRingerModeSilent(context)) {
                    return false;
                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (!this.isRingerModeVibrate(context)) {
                    return false;
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (!this.isRingerModeNormal(context)) {
                    return false;
                }
                break;
            default:
                break;
        }


        // checking the settings for the specific events
        switch (mode) {
            case TYPE_INCOMING_CALL:
                if (!this.isStateSwitchFlashCallIncoming(context)) {
                    return false;
                }
                break;
            case TYPE_OUTGOING_CALL:
                if (!this.isStateSwitchFlashCallOutgoing(context)) {
                    return false;
                }
                break;
            case TYPE_INCOMING_SMS:
                if (!this.isStateSwitchFlashSms(context)) {
                    return false;
                }
                break;
            case TYPE_OTHER_APP:
            case TYPE_ALARM:
                if (!this.isStateSwitchFlashOtherApp(context)) {
                    return false;
                }
                break;
            case TYPE_REMINDER_MISSING_CALL:
                if (!this.isStateOnReminderMissingCall(context)) {
                    return false;
                }
                break;
            case TYPE_REMINDER_UNREAD_SMS:
                if (!this.isStateOnReminderUnread(context)) {
                    return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }


// return the parameters for the different modes of operation
    public FlashTemplate getFlashTemplate(Context context, int Mode, String packageName) {
        mHelper = DatabaseHelper.getInstance(context);
        int flashOn = 50;
        int flashOff = 200;
        int flashCount = 3;
        switch (Mode) {
            case TYPE_INCOMING_CALL:
                // Incoming-call count is total duration divided by one on+off period, in integer
                // steps. With the getter defaults (flicker 2, between 1, duration 10): on 50, off
                // 50, count 10000/100 = 100. Stored flicker and between values must not both be 0,
                // or the division throws ArithmeticException.
                flashOn = this.getIncomingCallTimeFlicker(context)*25;
                flashOff = this.getIncomingCallTimeBetweenFlicker(context)*50;
                flashCount = this.getIncomingCallTimeFlash(context)*1000/(flashOn+flashOff);
                break;
            case TYPE_OUTGOING_CALL:
                // Only the count changes; on and off stay at 50 and 200.
                flashCount = this.getCountFlashOutgoingCall(context);
                break;
            case TYPE_INCOMING_SMS:
                flashCount = this.getSmsCountFlash(context);
                break;
            case TYPE_OTHER_APP:
                // Per-app values come from the database row for the package. A null package or a
                // missing row gives an all-zero template.
                if (packageName != null) {
                    AppWithFlash item = mHelper.getAppWithFlash(packageName);
                    if (item != null) {
                        flashCount = item.getCountflash();
                        // The gap between flashes is scaled by 25 here, while the incoming-call
                        // gap above is scaled by 50.
                        flashOff = item.getTimebetweenflicker()*25;
                        flashOn = item.getTimeflicker()*25;
                    } else {
                        flashCount = 0;
                        flashOff = 0;
                        flashOn = 0;
                    }
                } else {
                    flashOn = 0;
                    flashOff = 0;
                    flashCount = 0;
                }
                break;
            case TYPE_ALARM:
                if (packageName != null) {
                    AppWithFlash item = mHelper.getAppWithFlash(packageName);
                    if (item != null) {
                        flashOff = item.getTimebetweenflicker()*25;
                        flashOn = item.getTimeflicker()*25;
                        // For alarms the stored count is read as a duration and divided by one
                        // period. Example: count 10, flicker 2, between 4 gives on 50, off 100,
                        // count 10000/150 = 66. The break inside the if skips the zeroing below.
                        flashCount = item.getCountflash() * 1000 / (flashOff + flashOn);
                        break;
                    }
                }
                // Reached only when there is no package or no matching row.
                flashOn = 0;
                flashOff = 0;
                flashCount = 0;
                break;
            case TYPE_TEST:
                // double check to finish test flashlight
                flashCount = 30;
                flashOff = 100;
                break;
            case TYPE_REMINDER_MISSING_CALL:
            // Both reminder types fall through with the starting 50/200/3 template.
            case TYPE_REMINDER_UNREAD_SMS:
                break;
            default:
                // Unknown modes, including TYPE_STROBOSCOPE, get zero on, off and count.
                flashOn = 0;
                flashOff = 0;
                flashCount = 0;
                break;
        }

        return new FlashTemplate(flashOn, flashOff, flashCount);
    }


    // checks the current version of the application
    // return the status, based on the installed version
    // New Version, if there are no previous settings
    // Current version if it has already been started to a new version
    // other installed old version
    public int getAppStatus(Context context) {
        // An unset version reads as 1 and lands in 0..16, so it counts as new. A stored 43 gives
        // APP_CURRENT; 17..42, values above 43 and negatives give APP_UPDATE.
        int version = getSettings(context, APP_VERSION, 1);
        if (isBetween(version, 0, 16)) {
            return APP_NEW;
        } else if (version == CURRENT_VERSION) {
            return APP_CURRENT;
        } else {
            return APP_UPDATE;
        }
    }

    public void setDevice(Context context, String name) {
        setSettings(context, APP_DEVICE, name);
    }

    public void setAppVersion(Context context, int number) {
        setSettings(context, APP_VERSION, number);
    }

    public int getAppVersion(Context context) {
        // The default here is 0, not the 1 used by getAppStatus; both fall in the range treated as
        // new.
        return getSettings(context, APP_VERSION, 0);
    }

    // verifies that all setup parameters are correct to test the flash
    // return object class 'CheckFlash'
    public CheckFlash checkFlash(Context context) {
        CheckFlash checkFlash = new CheckFlash(context);
        checkFlash.setSuccessfull(true);     // initially believe that the flash can be tested
        if (!isStateSwitchFlashAll(context)) {
            checkFlash.setSuccessfull(false);
            checkFlash.addErrorToList(CheckFlash.ALL_ALERT_DISABLE);
        }
        if (this.isStateSwitchTimeNotFlash(context)) {
            ArrayList<ItemTimeNotWork> itemTime = this.getListTimeNotWorkFlash(context);
            // Several matching ranges still add TIME_NOT_FLASH only once, because the flag is
            // checked after the loop.
            boolean sucess = true;
            for (int pos = 0; pos < itemTime.size(); pos++) {
                ItemTimeNotWork itTime = itemTime.get(pos);
                Calendar cal = Calendar.getInstance();
                int currentHour = cal.get(Calendar.HOUR_OF_DAY);
                int currentDay = cal.get(Calendar.DAY_OF_WEEK);

                // Same day and minute test as in getStartPermission, with inclusive bounds.
                if (itTime.getDay() == convertDayOfWeek(currentDay) || isBetweenDay(itTime.getDay(), convertDayOfWeek(currentDay))) {
                    int currentTime = currentHour * 60 + cal.get(Calendar.MINUTE);
                    int startTime = itTime.getHourStart() * 60 + itTime.getMinuteStart();
                    int endTime = itTime.getHourEnd() * 60 + itTime.getMinuteEnd();
                    if (currentTime >= startTime && currentTime <= endTime) {
                        sucess = false;
                    }
                }
            }
            if (!sucess) {
                checkFlash.setSuccessfull(false);
                checkFlash.addErrorToList(CheckFlash.TIME_NOT_FLASH);
            }
        }
        if (this.isStateSwitchLowBattery(context)) {
            if (this.getBatteryLevel(context) <= this.getMinLevelBatteryForFlash(context)) {
                checkFlash.setSuccessfull(false);
                checkFlash.addErrorToList(CheckFlash.LOW_BATTERY);
            }
        }

        // A ringer mode whose switch is off adds the error code for that mode.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                if (!this.isRingerModeSilent(context)) {
                    checkFlash.setSuccessfull(false);
                    checkFlash.addErrorToList(CheckFlash.SILENT_MODE_DISABLE);
                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (!this.isRingerModeVibrate(context)) {
                    checkFlash.setSuccessfull(false);
                    checkFlash.addErrorToList(CheckFlash.VIBRATE_MODE_DISABLE);
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (!this.isRingerModeNormal(context)) {
                    checkFlash.setSuccessfull(false);
                    checkFlash.addErrorToList(CheckFlash.NORMAL_MODE_DISABLE);
                }
                break;
            default:
                break;
        }
        // Checked whatever event will be tested, so an off incoming-call switch always marks the
        // check unsuccessful.
        if (!this.isStateSwitchFlashCallIncoming(context)) {
            checkFlash.setSuccessfull(false);
            checkFlash.addErrorToList(CheckFlash.INCOMING_ALERT_DISABLE);
        }
        return checkFlash;
    }

    // Flash Busy - that is used and the values can not be changed
    public void setFlashBusy(Context context, Boolean busy) {
        // busy is a Boolean that gets unboxed here, so a null argument throws
        // NullPointerException.
        if (busy) {
            setSettings(context, FLASH_IS_BUSY, 1);
        } else {
            setSettings(context, FLASH_IS_BUSY, 0);
        }
    }

    public boolean isFlashBusy(Context context) {
        return (getSettings(context, FLASH_IS_BUSY, 0) == 1);
    }

    public FlashSide getFlashFacing(Context context) {
        return new FlashSide(getSettings(context, FLASH_FACING, FLASH_SIDE_BACK));
    }

    public void setFlashFacing(Context context, int value) {
        setSettings(context, FLASH_FACING, value);
    }

    // check if there is a front flash
    // for the new Camera API2
    public boolean checkFlashFront(Context context) {
        // Camera2 is used only when the stored mode is MODE_CAMERA2_MODULE and the SDK level is
        // above 22, which meets the @RequiresApi(M) demand. Every other case uses the legacy
        // Camera API, which opens the camera.
        if(getFlashMode(context) == MODE_CAMERA2_MODULE && Build.VERSION.SDK_INT > 22) {
            return checkFlashFrontCamera2(context);
        }else {
            return checkFlashFrontOther();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean checkFlashFrontCamera2(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Only the first front-facing camera is examined; none gives false. A null
            // FLASH_INFO_AVAILABLE ends up in the catch when it is unboxed.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                // LENS_FACING comes back as an Integer and is unboxed for the == comparison with
                // the int constant.
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                    return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                }
            }
            return false;
        }catch (Exception ex) {
            return false;
        }
    }

    /**
     * Opens the first front-facing camera to read its parameters. Each normal return path releases
     * it again so the camera is not left locked for other users. Only the first front camera found
     * is examined.
     */
    private boolean checkFlashFrontOther() {
        // Find the total number of cameras available
        int numberOfCameras = Camera.getNumberOfCameras();
        // Find the front-facing camera
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    // Camera.open throws when the camera is held by another client; the catch
                    // below then returns false.
                    Camera camera = Camera.open(i);
                    Camera.Parameters parameters = camera.getParameters();
                    // A null current flash mode means the camera exposes no flash control.
                    if (parameters.getFlashMode() == null) {
                        camera.release();
                        return false;
                    }
                    List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                    if (supportedFlashModes != null && !supportedFlashModes.isEmpty()) {
                        // A camera whose only mode is "off" has no usable flash.
                        if (supportedFlashModes.size() == 1 && supportedFlashModes.
                                get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
                            camera.release();
                            return false;
                        }
                    } else {
                        camera.release();
                        return false;
                    }
                    camera.release();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    // Flash main switcher
    public boolean isFlashMainSwitched(Context context) {
        // Reads the same key as isStateSwitchFlashAll but with default 0. Before the first write
        // this says off while isStateSwitchFlashAll says on.
        return (getSettings(context, STATE_SWITCH_FLASH_ALL, 0) == 1);
    }

    public void setFlashMainSwitched(Context context, boolean state) {
        // Goes through the int setSettings, so each call also triggers the WidgetAllSwitch update
        // broadcast.
        if (state) {
            setSettings(context, STATE_SWITCH_FLASH_ALL, 1);
        } else {
            setSettings(context, STATE_SWITCH_FLASH_ALL, 0);
        }
    }

    public void setFlashMode(Context context, int mode) {
        setSettings(context, FLASH_MODE, mode);
    }

    // Mode 0 - Standard
    // Mode 1 - Alternative 1
    // Mode 2 - Alternative 2
    // Mode 3 - no flashlight
    // Mode 4 - New Camera API2
    public int getFlashMode(Context context) {
        // With nothing saved the mode is MODE_ALTERNATIVE2.
        return getSettings(context, FLASH_MODE, MODE_ALTERNATIVE2);
    }

    public boolean isStateSwitchFlashAll(Context context) {
        return (getSettings(context, STATE_SWITCH_FLASH_ALL, 1) == 1);
    }

    /**
     * Same key and same widget broadcast as setFlashMainSwitched.
     */
    public void setStateSwitchFlashAll(Context context, boolean state) {
        if (state) {
            setSettings(context, STATE_SWITCH_FLASH_ALL, 1);
        } else {
            setSettings(context, STATE_SWITCH_FLASH_ALL, 0);
        }
    }

    public boolean isFlashOnMusicState(Context context) {
        return (getSettings(context, FLASH_ON_MUSIC_STATE, 0) == 1);
    }

    public void setFlashOnMusicState(Context context, boolean state) {
        if (state) {
            setSettings(context, FLASH_ON_MUSIC_STATE, 1);
        } else {
            setSettings(context, FLASH_ON_MUSIC_STATE, 0);
        }
    }

    // a stored zero is returned as 1
    public int getSensitivityMusicValue(Context context) {
        // Defaults to 30, and a stored 0 is turned into 1; negative values pass through unchanged.
        int val = getSettings(context, SENSITIVITY_MUSIC_VALUE, 30);
        if (val == 0) {
            val = 1;
        }
        return val;
    }

    public void setSensitivityMusicValue(Context context, int value) {
        setSettings(context, SENSITIVITY_MUSIC_VALUE, value);
    }

    public int getSensitivityMusicMode(Context context) {
        // Returns one of the SENSITIVITY_* values; nothing here checks that a stored value is one
        // of them.
        return getSettings(context, SENSITIVITY_MUSIC_MODE, SENSITIVITY_NOT_USED);
    }

    public void setSensitivityMusicMode(Context context, int mode) {
        setSettings(context, SENSITIVITY_MUSIC_MODE, mode);
    }

    public boolean isFlashOnStroboscopeState(Context context) {
        return (getSettings(context, STROBOSCOPE_STATE, 0) == 1);
    }

    public void setFlashOnStroboscopeState(Context context, boolean state) {
        if (state) {
            setSettings(context, STROBOSCOPE_STATE, 1);
        } else {
            setSettings(context, STROBOSCOPE_STATE, 0);
        }
    }

    // if the setting is not set or zero, returns 1
    public int getStroboscopeValue(Context context) {
        // Defaults to 1, and a stored 0 also becomes 1.
        int val = getSettings(context, STROBOSCOPE_VALUE, 1);
        if (val == 0) {
            val = 1;
        }
        return val;
    }

    public void setStroboscopeValue(Context context, int value) {
        setSettings(context, STROBOSCOPE_VALUE, value);
    }

    public void setStateSwitchFlashCallIncoming(Context context, boolean state) {
        if (state) {
            setSettings(context, STATE_SWITCH_FLASH_CALL_INCOMING, 1);
        } else {
            setSettings(context, STATE_SWITCH_FLASH_CALL_INCOMING, 0);
        }
    }

    public boolean isStateSwitchFlashCallIncoming(Context context) {
        // Default on, so incoming-call flashing is allowed before the user sets anything.
        return (getSettings(context, STATE_SWITCH_FLASH_CALL_INCOMING, 1) == 1);
    }

    public void setIncomingCallTimeBetweenFlicker(Context context, int time) {
        setSettings(context, INCOMING_CALL_TIME_BETWEEN_FLICKER, time);
    }

    public void setIncomingCallTimeFlicker(Context context, int time) {
        setSettings(context, INCOMING_CALL_TIME_FLICKER, time);
    }

    public void setIncomingCallTimeFlash(Context context, int time) {
        setSettings(context, INCOMING_CALL_TIME_FLASH, time);
    }

    /**
     * The three incoming-call getters default to 1, 2 and 10. getFlashTemplate scales the first by
     * 50, the second by 25, and the third by 1000 before dividing it by the period.
     */
    public int getIncomingCallTimeBetweenFlicker(Context context) {
        return getSettings(context, INCOMING_CALL_TIME_BETWEEN_FLICKER, 1);
    }

    public int getIncomingCallTimeFlicker(Context context) {
        return getSettings(context, INCOMING_CALL_TIME_FLICKER, 2);
    }

    public int getIncomingCallTimeFlash(Context context) {
        return getSettings(context, INCOMING_CALL_TIME_FLASH, 10);
    }

    public void setStateSwitchFlashCallOutgoing(Context context, boolean state) {
        if (state) {
            setSettings(context, STATE_SWITCH_FLASH_CALL_OUTGOING, 1);
        } else {
            setSettings(context, STATE_SWITCH_FLASH_CALL_OUTGOING, 0);
        }
    }

    public boolean isStateSwitchFlashCallOutgoing(Context context) {
        // Default off, unlike most other event switches.
        return (getSettings(context, STATE_SWITCH_FLASH_CALL_OUTGOING, 0) == 1);
    }

    public void setCountFlashOutgoingCall(Context context, int count) {
        setSettings(context, OUTGOING_COUNT_FLASH, count);
    }

    public int getCountFlashOutgoingCall(Context context) {
        // Used as the outgoing-call count in getFlashTemplate.
        return getSettings(context, OUTGOING_COUNT_FLASH, 3);
    }

    public void setRingerModeNormal(Context context, boolean state) {
        if (state) {
            setSettings(context, RINGER_MODE_NORMAL, 1);
        } else {
            setSettings(context, RINGER_MODE_NORMAL, 0);
        }
    }

    public boolean isRingerModeNormal(Context context) {
        // The three ringer-mode switches default to allowed.
        return (getSettings(context, RINGER_MODE_NORMAL, 1) == 1);
    }

    public void setRingerModeVibrate(Context context, boolean state) {
        if (state) {
            setSettings(context, RINGER_MODE_VIBRATE, 1);
        } else {
            setSettings(context, RINGER_MODE_VIBRATE, 0);
        }
    }

    public boolean isRingerModeVibrate(Context context) {
        return (getSettings(context, RINGER_MODE_VIBRATE, 1) == 1);
    }

    public void setRingerModeSilent(Context context, boolean state) {
        if (state) {
            setSettings(context, RINGER_MODE_SILENT, 1);
        } else {
            setSettings(context, RINGER_MODE_SILENT, 0);
        }
    }

    public boolean isRingerModeSilent(Context context) {
        return (getSettings(context, RINGER_MODE_SILENT, 1) == 1);
    }

    public void setStateSwitchFlashSms(Context context, boolean state) {
        if (state) {
            setSettings(context, STATE_SWITCH_FLASH_SMS, 1);
        } else {
            setSettings(context, STATE_SWITCH_FLASH_SMS, 0);
        }
    }

    public boolean isStateSwitchFlashSms(Context context) {
        // Gates TYPE_INCOMING_SMS in getStartPermission; default on.
        return (getSettings(context, STATE_SWITCH_FLASH_SMS, 1) == 1);
    }

    public void setSmsCountFlash(Context context, int count) {
        setSettings(context, SMS_COUNT_FLASH, count);
    }

    public int getSmsCountFlash(Context context) {
        // Defaults to 1 when unset, while settingsByMaster and resetSettings store 3.
        return getSettings(context, SMS_COUNT_FLASH, 1);
    }

    public void setTestFlashState(Context context, boolean state) {
        // stopAllServices also writes 0 to this key directly.
        if (state) {
            setSettings(context, TEST_FLASH_STATE, 1);
        } else {
            setSettings(context, TEST_FLASH_STATE, 0);
        }
    }

    // Alarm setting, true / false
    public boolean isAlarmFlashState(Context context) {
        // Separate from the other-app switch that getStartPermission applies to TYPE_ALARM.
        return (getSettings(context, ALARM_FLASH_STATE, 0) == 1);
    }

    public void setAlarmFlashState(Context context, boolean state) {
        if (state) {
            setSettings(context, ALARM_FLASH_STATE, 1);
        } else {
            setSettings(context, ALARM_FLASH_STATE, 0);
        }
    }

    public void setStateSwitchOtherApp(Context context, boolean state) {
        if (state) {
            setSettings(context, STATE_SWITCH_OTHER_APP, 1);
        } else {
            setSettings(context, STATE_SWITCH_OTHER_APP, 0);
        }
    }

    public boolean isStateSwitchFlashOtherApp(Context context) {
        // Default on; gates both TYPE_OTHER_APP and TYPE_ALARM.
        return (getSettings(context, STATE_SWITCH_OTHER_APP, 1) == 1);
    }

    // license state
    public void setLicensed(Context context, boolean isLicensed) {
        if (isLicensed) {
            setSettings(context, APP_LICENSED, 1);
        } else {
            setSettings(context, APP_LICENSED, 0);
        }
    }

    public boolean isLicensed(Context context) {
        // Default 0, so the flag is off until settingsByMaster or setLicensed stores 1;
        // resetSettings leaves it unchanged.
        return (getSettings(context, APP_LICENSED, 0) == 1);
    }

    // set state flashlight
    public boolean isFlashLightState(Context context) {
        // Default off.
        return (getSettings(context, FLASH_LIGHT_STATE, 0) == 1);
    }

    public void setFlashLightState(Context context, boolean state) {
        if (state) {
            setSettings(context, FLASH_LIGHT_STATE, 1);
        } else {
            setSettings(context, FLASH_LIGHT_STATE, 0);
        }
        // update widget flashlight
        Intent intent = new Intent(context, WidgetFlashLight.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ComponentName cn = new ComponentName(context, WidgetFlashLight.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(cn));
        context.sendBroadcast(intent);
    }


    // time out setting
    public void setStateSwitchTimeNotFlash(Context context, boolean state) {
        if (state) {
            setSettings(context, STATE_SWITCH_TIME_NOT_FLASH, 1);
        } else {
            setSettings(context, STATE_SWITCH_TIME_NOT_FLASH, 0);
        }
    }

    public boolean isStateSwitchTimeNotFlash(Context context) {
        // Default on, but it blocks nothing while the range list is empty.
        return (getSettings(context, STATE_SWITCH_TIME_NOT_FLASH, 1) == 1);
    }

    /**
     * The whole list is stored as one Gson JSON array string, and each save replaces the previous
     * list.
     */
    public void setListTimeNotWorkFlash(Context context, List<ItemTimeNotWork> list) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        setSettings(context, LIST_TIME_NOT_FLASH, json);
    }

    public ArrayList<ItemTimeNotWork> getListTimeNotWorkFlash(Context context) {
        Gson gson = new Gson();
        // Gson.fromJson returns null for an empty string, which the null check below turns into an
        // empty list.
        String json = getStringSettings(context, LIST_TIME_NOT_FLASH, "");
        Type listType = new TypeToken<List<ItemTimeNotWork>>() {
        }.getType();
        // The List type token lets Gson build its default List implementation, an ArrayList, so
        // the assignment works.
        ArrayList<ItemTimeNotWork> list = gson.fromJson(json, listType);
        if (list == null) {
            list = new ArrayList<ItemTimeNotWork>();
        }
        return list;
    }

    // low battery
    public void setStateSwitchLowBattery(Context context, boolean state) {
        if (state) {
            setSettings(context, STATE_SWITCH_LOW_BATTERY, 1);
        } else {
            setSettings(context, STATE_SWITCH_LOW_BATTERY, 0);
        }
    }

    public boolean isStateSwitchLowBattery(Context context) {
        // Default off, so the battery threshold is ignored until it is switched on.
        return (getSettings(context, STATE_SWITCH_LOW_BATTERY, 0) == 1);
    }

    public int getMinLevelBatteryForFlash(Context context) {
        // Percent threshold, default 15, compared with getBatteryLevel using <=.
        return getSettings(context, MIN_LEVEL_BATTERY_FOR_FLASH, 15);
    }

    public void setMinLevelBatteryForFlash(Context context, int level) {
        setSettings(context, MIN_LEVEL_BATTERY_FOR_FLASH, level);
    }

    private int getBatteryLevel(Context context) {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last intent without registering anything.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level;
        int scale;
        try {
            // A null sticky intent makes these calls throw; the catch then returns 50.
            level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        } catch (Exception e) {
            return 50;
        }
        if (level == -1 || scale == -1) {
            return 50;  // unknown level, assume 50%
        }
        // Scales level by scale, then truncates. Example: level 90, scale 200 gives 45; level 45,
        // scale 100 also gives 45.
        return (int) (((float) level / (float) scale) * 100.0f);
    }

    // check the setting to display the onboarding view flashlight
    public boolean isShowCaseFlashLight(Context context) {
        // Default off.
        return (getSettings(context, SHOW_CASE_FLASHLIGHT, 0) == 1);
    }

    public void setShowCaseFlashlight(Context context, boolean state) {
        if (state) {
            setSettings(context, SHOW_CASE_FLASHLIGHT, 1);
        } else {
            setSettings(context, SHOW_CASE_FLASHLIGHT, 0);
        }
    }

    // get/set flash speed using on Fan
    public void setFanFlashSpeed(Context context, int speed) {
        setSettings(context, FAN_FLASH_SPEED, speed);
    }

    public int getFanFlashSpeed(Context context) {
        // Default speed 6 when unset.
        return getSettings(context, FAN_FLASH_SPEED, 6);
    }

    // check if the description is Fan activation
    public void setKnowWhatIsFan(Context context, boolean isKnow) {
        // Stored as 1 or 0 through the int setter.
        setSettings(context, FAN_HOW_USED, isKnow ? 1 : 0);
    }

    public boolean isKnowWhatIsFan(Context context) {
        return (getSettings(context, FAN_HOW_USED, 0) == 1);
    }

    // emergency SMS flash
    public String getEmergencySmsFlashText(Context context) {
        // Default text when nothing is saved.
        return getStringSettings(context, EMERGENCY_SMS_FLASH, "flashon");
    }

    public void setEmergencySmsFlashText(Context context, String text) {
        // The possessive pattern removes only trailing whitespace, so "flashon  " is saved as
        // "flashon" and leading spaces stay. A null text throws NullPointerException.
        String s = text.replaceFirst("\\s++$", "");
        setSettings(context, EMERGENCY_SMS_FLASH, s);
    }

    // quantity flash unread SMS
    public void setCountReminderUnread(Context context, int count) {
        setSettings(context, COUNT_REMINDER_UNREAD, count);
    }

    public int getCountReminderUnread(Context context) {
        // Default count 3.
        return getSettings(context, COUNT_REMINDER_UNREAD, 3);
    }

    // state reminder - unread messages
    public void setStateReminderUnread(Context context, Boolean state) {
        // state is a Boolean that gets unboxed, so null throws NullPointerException.
        setSettings(context, STATE_REMINDER_UNREAD, state ? 1 : 0);
    }

    public boolean isStateOnReminderUnread(Context context) {
        // Default off; gates TYPE_REMINDER_UNREAD_SMS in getStartPermission.
        return (getSettings(context, STATE_REMINDER_UNREAD, 0) == 1);
    }

    // time between flashes (unread)
    public void setTimeBetweenReminderUnread(Context context, int count) {
        setSettings(context, TIME_BETWEEN_REMINDER_UNREAD, count);
    }

    public int getTimeBetweenReminderUnread(Context context) {
        // Default 5 when unset.
        return getSettings(context, TIME_BETWEEN_REMINDER_UNREAD, 5);
    }

    // quantity flash missed calls
    public void setCountReminderMissingCall(Context context, int count) {
        setSettings(context, COUNT_REMINDER_MISSING_CALL, count);
    }

    public int getCountReminderMissingCall(Context context) {
        // Default count 3.
        return getSettings(context, COUNT_REMINDER_MISSING_CALL, 3);
    }

    // state reminder - missed calls
    public void setStateReminderMissingCall(Context context, Boolean state) {
        // As with the unread reminder, a null state throws when it is unboxed.
        setSettings(context, STATE_REMINDER_MISSING_CALL, state ? 1 : 0);
    }

    public boolean isStateOnReminderMissingCall(Context context) {
        // Default off; gates TYPE_REMINDER_MISSING_CALL in getStartPermission.
        return (getSettings(context, STATE_REMINDER_MISSING_CALL, 0) == 1);
    }

    // time between flashes (missed call)
    public void setTimeBetweenReminderMissingCall(Context context, int count) {
        setSettings(context, TIME_BETWEEN_REMINDER_MISSING_CALL, count);
    }

    public int getTimeBetweenReminderMissingCall(Context context) {
        // Default 5 when unset.
        return getSettings(context, TIME_BETWEEN_REMINDER_MISSING_CALL, 5);
    }


    // privacy policy agreement state, true if accepted

    public void setPrivacyPoliceStateAccept(Context context) {
        // Only ever writes 1; nothing in this class sets the key back to 0.
        setSettings(context, PRIVACY_POLICE_STATE, 1);
    }

    public boolean isPrivacyPoliceAccept(Context context) {
        return (getSettings(context, PRIVACY_POLICE_STATE, 0) == 1);
    }

    // informs the user to turn on the notification access

    public void setIsShowTransitionToNotificationListener(Context context) {
        // One-way flag like the privacy one; it is set to 1 and never cleared here.
        setSettings(context, INFO_TRANSITION_TO_NOTIFICATION_LISTENER, 1);
    }

    public boolean isShowInfoTransitionToNotificationListener(Context context) {
        return (getSettings(context, INFO_TRANSITION_TO_NOTIFICATION_LISTENER, 0) == 1);
    }


    // return position overlay window
    public int getFlashOverlayX(Context context) {
        // -1 is the default for both coordinates and marks that no position has been saved.
        return getSettings(context, FLASH_OVERLAY_X, -1);
    }

    public int getFlashOverlayY(Context context) {
        return getSettings(context, FLASH_OVERLAY_Y, -1);
    }

    public void setFlashOverlayX(Context context, int x) {
        setSettings(context, FLASH_OVERLAY_X, x);
    }

    public void setFlashOverlayY(Context context, int y) {
        setSettings(context, FLASH_OVERLAY_Y, y);
    }

    public boolean isOverlayFlashShow(Context context) {
        // Default shown, until setOverlayFlashIsShow stores 0.
        return (getSettings(context, FLASH_OVERLAY_IS_SHOW, 1) == 1);
    }

    public void setOverlayFlashIsShow(Context context, boolean s) {
        setSettings(context, FLASH_OVERLAY_IS_SHOW, s?1:0);
    }


    // checks the expiration of a free trial license, if expired, returns true
    public boolean isLicenseFreeTimeOver(Context context) {
        try {
            // Today is formatted and parsed back with the same pattern, so both dates lose their
            // time of day before subtracting.
            Date c = Calendar.getInstance().getTime();
            String strDate = simpleDateFormat.format(c);
            // The first call here also records today as the install date, through getInstallDate.
            Date date1 = simpleDateFormat.parse(getInstallDate(context));
            Date date2 = simpleDateFormat.parse(strDate);
            long diff = date2.getTime() - date1.getTime();    // general date of the difference days long
            // Milliseconds divided by 86,400,000 gives whole days. The result is true only when
            // more than one day has passed: 2 days after the stored date gives true, 1 day gives
            // false. A parse failure returns false.
            long daysLic = diff / (24 * 60 * 60 * 1000);    // days
            return (daysLic > 1);
        } catch (Exception e) {
            return false;
        }
    }

    // return the setting of the installation date application
    private String getInstallDate(Context context) {
        // When no date is stored, today's date is saved first. The stored value is therefore the
        // day of the first call, not the package install time.
        if (getStringSettings(context, INSTALL_DATE, null) == null) {
            setInstallDate(context);
        }
        return getStringSettings(context, INSTALL_DATE, "");
    }

    // sets the installation date application
    private void setInstallDate(Context context) {
        Date c = Calendar.getInstance().getTime();
        String strDate = simpleDateFormat.format(c);
        setSettings(context, INSTALL_DATE, strDate);
    }


    // returns true if the value is in a given range
    private static boolean isBetween(int x, int lower, int upper) {
        // Inclusive at both ends; isBetween(16, 0, 16) is true.
        return (lower <= x) && (x <= upper);
    }

    // maps Calendar.DAY_OF_WEEK (1 = Sunday .. 7 = Saturday) to day codes 20, 14..19; anything else gives 11
    public int convertDayOfWeek(int dayOfWeek) {
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                return ItemTimeNotWork.SU;
            case Calendar.MONDAY:
                return ItemTimeNotWork.MO;
            case Calendar.TUESDAY:
                return ItemTimeNotWork.TU;
            case Calendar.WEDNESDAY:
                return ItemTimeNotWork.WE;
            case Calendar.THURSDAY:
                return ItemTimeNotWork.TH;
            case Calendar.FRIDAY:
                return ItemTimeNotWork.FR;
            case Calendar.SATURDAY:
                return ItemTimeNotWork.SA;
        }
        return ItemTimeNotWork.MO_FR;
    }

    // group codes: 11 covers days 14..18, 12 covers every day, 13 covers days 19 and 20
    public boolean isBetweenDay(int day1, int day2) {
        // day1 is the range's stored day, which may be a group code; day2 is today's single-day
        // code from convertDayOfWeek. A single-day day1 returns false here, because the caller
        // already tested for an exact match.
        switch (day1) {
            case ItemTimeNotWork.MO_FR:
                if (day2 == ItemTimeNotWork.MO || day2 == ItemTimeNotWork.TU || day2 == ItemTimeNotWork.WE || day2 == ItemTimeNotWork.TH || day2 == ItemTimeNotWork.FR) {
                    return true;
                }
                break;
            case ItemTimeNotWork.MO_SU:
                return true;
            case ItemTimeNotWork.SA_SU:
                if (day2 == ItemTimeNotWork.SA || day2 == ItemTimeNotWork.SU) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Keys for the mini-game and light-sensor settings, declared next to their accessors.
     */
    public static final String MINI_GAME_ONE_PIC = "mini_game_one_pic";
    public static final String MINI_GAME_LANGUAGE = "mini_game_language";
    public static final String LIGHT_SENSOR_VALUE = "light_sensor_value";

    // level of the mini game, stored as one JSON string
    public GameLevel getMiniGameOnePic(Context context) {
        // Gson returns null for the empty default string, so null means no level was saved yet.
        Gson gson = new Gson();
        String json = getStringSettings(context, MINI_GAME_ONE_PIC, "");
        return gson.fromJson(json, GameLevel.class);
    }

    public void saveMiniGameOnePic(Context context, GameLevel level) {
        Gson gson = new Gson();
        // Gson writes a null level as the string "null", which getMiniGameOnePic reads back as
        // null.
        setSettings(context, MINI_GAME_ONE_PIC, gson.toJson(level));
    }

    // language of the mini game: 1 russian, 2 english, 0 not chosen yet
    public int getMiniGameLanguage(Context context) {
        return getSettings(context, MINI_GAME_LANGUAGE, 0);
    }

    public void setMiniGameLanguage(Context context, int language) {
        // Nothing checks that the value is one of the codes listed above getMiniGameLanguage.
        setSettings(context, MINI_GAME_LANGUAGE, language);
    }

    // light sensor threshold as a slider position (util.Util converts it to lux), 10 = 500 lx
    public int getLightSensorValue(Context context) {
        return getSettings(context, LIGHT_SENSOR_VALUE, 10);
    }

    public void setLightSensorValue(Context context, int value) {
        // Stored as given, with no range check.
        setSettings(context, LIGHT_SENSOR_VALUE, value);
    }

}
