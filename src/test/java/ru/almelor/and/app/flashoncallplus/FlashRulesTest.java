/*
 * Checks the preference rules that decide whether a flash may start, which on/off pattern it uses
 * and how refusals are reported, all through the one AppPreferences instance on a Robolectric
 * application. setUp applies the standard-mode defaults and puts the shadow ringer into normal
 * mode, so every test begins with incoming calls and SMS allowed and outgoing calls refused.
 * Battery level reaches the code through a sticky ACTION_BATTERY_CHANGED broadcast, and quiet
 * hours through a stored ItemTimeNotWork list. Each test then flips one switch at a time and reads
 * back getStartPermission, getFlashTemplate or checkFlash.
 */
package ru.almelor.and.app.flashoncallplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/** The rules behind both tabs: AppPreferences.getStartPermission, getFlashTemplate and checkFlash. */
@RunWith(RobolectricTestRunner.class)
public class FlashRulesTest {

    private static final int INCOMING = AppPreferences.TYPE_INCOMING_CALL;

    private Application app;
    private AppPreferences pref;
    private AudioManager audio;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        pref = AppPreferences.getInstance();
        // These standard-mode defaults are what the first assertions of
        // startPermissionFollowsSwitchesAndRingerModes read: incoming call and SMS on, outgoing
        // call off.
        pref.settingsByMaster(app, AppPreferences.MODE_STANDARD);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The ringer starts in normal mode, so no ringer-mode refusal applies until a test changes
        // the mode or its switch.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    private void battery(int level) {
        // The broadcast is sticky, so a later registration for ACTION_BATTERY_CHANGED still
        // receives it. With the scale fixed at 100, the level reads as a percentage: battery(15)
        // means 15%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Quiet hours over the whole of today for the given day code. */
    private void quietAllDay(int day) {
        // A single 00:00 to 23:59 range replaces the stored list, so only the day code decides
        // whether now falls inside quiet hours.
        pref.setListTimeNotWorkFlash(app, Collections.singletonList(new ItemTimeNotWork(day, 0, 0, 23, 59)));
    }

    /** Today's single-day code, worked out apart from AppPreferences.convertDayOfWeek. */
    private static int today() {
        int[] codes = {ItemTimeNotWork.SU, ItemTimeNotWork.MO, ItemTimeNotWork.TU, ItemTimeNotWork.WE,
                ItemTimeNotWork.TH, ItemTimeNotWork.FR, ItemTimeNotWork.SA};
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes an array
        // that starts at SU; Tuesday is 3 and gives codes[2], TU.
        return codes[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
    }

    @Test
    public void startPermissionFollowsSwitchesAndRingerModes() {
        assertTrue(pref.getStartPermission(INCOMING, app));
        assertTrue(pref.getStartPermission(AppPreferences.TYPE_INCOMING_SMS, app));
        assertFalse(pref.getStartPermission(AppPreferences.TYPE_OUTGOING_CALL, app));
        // An unknown type such as -1 is refused, even with every switch at its default.
        assertFalse(pref.getStartPermission(-1, app));

        pref.setStateSwitchFlashCallIncoming(app, false);
        assertFalse(pref.getStartPermission(INCOMING, app));
        assertTrue(pref.getStartPermission(AppPreferences.TYPE_INCOMING_SMS, app));
        pref.setStateSwitchFlashCallIncoming(app, true);

        pref.setStateSwitchOtherApp(app, false);
        // The other-app switch refuses alarms as well as other apps.
        assertFalse(pref.getStartPermission(AppPreferences.TYPE_ALARM, app));
        assertFalse(pref.getStartPermission(AppPreferences.TYPE_OTHER_APP, app));

        // Each ringer mode is refused only while the phone is in it.
        pref.setRingerModeSilent(app, false);
        assertTrue(pref.getStartPermission(INCOMING, app));
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertFalse(pref.getStartPermission(INCOMING, app));
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertTrue(pref.getStartPermission(INCOMING, app));
        pref.setRingerModeVibrate(app, false);
        assertFalse(pref.getStartPermission(INCOMING, app));
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        pref.setRingerModeNormal(app, false);
        assertFalse(pref.getStartPermission(INCOMING, app));

        // The main switch refuses everything but the test.
        pref.setRingerModeNormal(app, true);
        pref.setStateSwitchFlashAll(app, false);
        assertFalse(pref.getStartPermission(INCOMING, app));
        assertTrue(pref.getStartPermission(AppPreferences.TYPE_TEST, app));
    }

    @Test
    public void startPermissionQuietHoursAndBattery() {
        int today = today();
        boolean weekend = today == ItemTimeNotWork.SA || today == ItemTimeNotWork.SU;
        quietAllDay(today);
        // The range refuses when it is stored under today's own code, under the weekday or weekend
        // group that contains today, or under the whole week.
        assertFalse(pref.getStartPermission(INCOMING, app));
        quietAllDay(weekend ? ItemTimeNotWork.SA_SU : ItemTimeNotWork.MO_FR);
        assertFalse(pref.getStartPermission(INCOMING, app));
        quietAllDay(ItemTimeNotWork.MO_SU);
        assertFalse(pref.getStartPermission(INCOMING, app));
        quietAllDay(weekend ? ItemTimeNotWork.MO_FR : ItemTimeNotWork.SA_SU);
        // The range lets the flash through when it sits under the opposite group or, below, under
        // tomorrow's code.
        assertTrue(pref.getStartPermission(INCOMING, app));
        // Tomorrow's code is MO after Sunday and today + 1 otherwise, so it never matches today.
        quietAllDay(today == ItemTimeNotWork.SU ? ItemTimeNotWork.MO : today + 1);
        assertTrue(pref.getStartPermission(INCOMING, app));
        quietAllDay(today);
        // With the quiet-hours switch off, a range covering today no longer refuses, and
        // checkFlash reports success too.
        pref.setStateSwitchTimeNotFlash(app, false);
        assertTrue(pref.getStartPermission(INCOMING, app));
        assertTrue(pref.checkFlash(app).isSuccessfull());

        // Battery at or below the limit refuses, but only with the switch on.
        pref.setMinLevelBatteryForFlash(app, 15);
        battery(15);
        // With the limit at 15, level 15 counts as low but is ignored while the low-battery switch
        // is off; level 16 passes once the switch is on.
        assertTrue(pref.getStartPermission(INCOMING, app));
        pref.setStateSwitchLowBattery(app, true);
        assertFalse(pref.getStartPermission(INCOMING, app));
        battery(16);
        assertTrue(pref.getStartPermission(INCOMING, app));
    }

    @Test
    public void flashTemplates() {
        pref.setIncomingCallTimeBetweenFlicker(app, 4);
        pref.setIncomingCallTimeFlicker(app, 6);
        pref.setIncomingCallTimeFlash(app, 20);
        pref.setSmsCountFlash(app, 5);
        pref.setCountFlashOutgoingCall(app, 7);
        // With steps 4 between and 6 on, the incoming-call template reads 150 ms on and 200 ms
        // off, and flash-time step 20 gives a count of 57.
        assertTemplate(150, 200, 57, pref.getFlashTemplate(app, INCOMING, null));
        // SMS and outgoing calls both use 50 ms on and 200 ms off, with their own stored counts of
        // 5 and 7.
        assertTemplate(50, 200, 5, pref.getFlashTemplate(app, AppPreferences.TYPE_INCOMING_SMS, null));
        assertTemplate(50, 200, 7, pref.getFlashTemplate(app, AppPreferences.TYPE_OUTGOING_CALL, null));
        // The test type has a fixed pattern of 50 ms on, 100 ms off and 30 flashes.
        assertTemplate(50, 100, 30, pref.getFlashTemplate(app, AppPreferences.TYPE_TEST, null));
        // Other apps, an alarm naming an unknown package, and an unknown type all give an all-zero
        // template.
        assertTemplate(0, 0, 0, pref.getFlashTemplate(app, AppPreferences.TYPE_OTHER_APP, null));
        assertTemplate(0, 0, 0, pref.getFlashTemplate(app, AppPreferences.TYPE_ALARM, "no.such.app"));
        assertTemplate(0, 0, 0, pref.getFlashTemplate(app, -1, null));
    }

    private static void assertTemplate(int on, int off, int count, FlashTemplate t) {
        // Comparing lists shows all three values in on, off, count order when any of them differs.
        assertEquals(Arrays.asList(on, off, count), Arrays.asList(t.getFlickerTime(), t.getTimeBetweenFlicker(), t.getFlickerCount()));
    }

    @Test
    public void checkFlashGivesEveryReason() {
        CheckFlash ok = pref.checkFlash(app);
        assertTrue(ok.isSuccessfull());
        // A successful check has an empty description.
        assertEquals("", ok.generateErrorDescription());

        pref.setStateSwitchFlashAll(app, false);
        quietAllDay(ItemTimeNotWork.MO_SU);
        pref.setStateSwitchLowBattery(app, true);
        battery(5);
        pref.setRingerModeNormal(app, false);
        pref.setStateSwitchFlashCallIncoming(app, false);
        CheckFlash bad = pref.checkFlash(app);
        assertFalse(bad.isSuccessfull());
        // The reasons come back in a fixed order: main switch, quiet hours, battery, ringer mode,
        // then the call switch.
        assertEquals(new ArrayList<>(Arrays.asList(CheckFlash.ALL_ALERT_DISABLE, CheckFlash.TIME_NOT_FLASH,
                CheckFlash.LOW_BATTERY, CheckFlash.NORMAL_MODE_DISABLE, CheckFlash.INCOMING_ALERT_DISABLE)), bad.getListError());
        // The description joins each reason's string resource with a space after every one,
        // including the last.
        assertEquals(app.getString(R.string.off_all_notification) + " " + app.getString(R.string.check_time_flash_on) + " "
                + app.getString(R.string.error_check_battery_level) + " " + app.getString(R.string.no_use_normal_mode) + " "
                + app.getString(R.string.off_flash_incomming_call) + " ", bad.generateErrorDescription());

        // The vibrate and silent reasons show up only while the phone is actually in that ringer
        // mode.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        pref.setRingerModeVibrate(app, false);
        assertTrue(pref.checkFlash(app).getListError().contains(CheckFlash.VIBRATE_MODE_DISABLE));
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        pref.setRingerModeSilent(app, false);
        assertTrue(pref.checkFlash(app).getListError().contains(CheckFlash.SILENT_MODE_DISABLE));
    }
}
