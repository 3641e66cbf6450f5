/*
 * Drives StartActivity and the screens it opens with clicks, seek-bar drags and dialog buttons,
 * then checks the stored AppPreferences values and the summary text shown on the tabs. Every step
 * that shows a dialog or posts work goes through the paused main looper. idle drains the looper,
 * dialog returns the newest dialog after idling, click presses a button on either kind of
 * AlertDialog, and pickTime combines these to set a TimePickerDialog. callsAndSmsTab covers the
 * phone-state permission flow, the call pattern, a test flash on the camera2 torch, the SMS count
 * and the stop-button option. settingsTab covers ringer modes, flash side, module choice, quiet
 * hours, the battery limit and the background help dialog.
 */
package ru.almelor.and.app.flashoncallplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** The main screen's two settings tabs, driven through StartActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;
    private AppPreferences pref;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        pref = AppPreferences.getInstance();
    }

    private static void idle() {
        // Dialog shows and listener work posted to the main looper only run when it is idled, so
        // this comes before reading any result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog dialog() {
        idle();
        // Idling first means a dialog shown by posted work is already counted as the newest one.
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int which) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)).performClick();
        idle();
    }

    /** Moves a bar as a drag would end there. */
    private static void drag(SeekBar bar, int progress) {
        // setProgress alone only fires onProgressChanged, with fromUser false.
        bar.setProgress(progress);
        // The test calls the end-of-drag callback itself, so the screen's handling for a finished
        // drag runs too.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static void pickTime(View button, int hour, int minute) {
        button.performClick();
        // The cast fails if the button opened anything other than a time picker.
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(hour, minute);
        // The positive button passes the picked time to the screen's listener.
        click(picker, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void callsAndSmsTab() {
        // Camera2-module mode makes the test flash start StartFlashNew23.
        pref.settingsByMaster(app, AppPreferences.MODE_CAMERA2_MODULE);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // Camera id "0" with a flash unit is the torch that is read back after the test flash.
        shadowOf(cameras).addCamera("0", flash);
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();

        // Without READ_PHONE_STATE the stored switch is forced off; turning it on asks first.
        CheckBox incoming = a.findViewById(R.id.chbIncomingCall);
        assertFalse(incoming.isChecked());
        assertFalse(pref.isStateSwitchFlashCallIncoming(app));
        // The click does not save the switch. It first shows an explanation dialog, and its
        // positive button leads to the permission request.
        incoming.performClick();
        assertFalse(pref.isStateSwitchFlashCallIncoming(app));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The shadow activity only records the request, so the test grants the permission and
        // delivers the result itself. That result then turns the box and the stored switch on.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(incoming.isChecked());
        assertTrue(pref.isStateSwitchFlashCallIncoming(app));

        // Call pattern: saved as steps, summed up in milliseconds on the tab.
        a.findViewById(R.id.llSetIncomingCall).performClick();
        Dialog pattern = dialog();
        // The tab stores the raw step values 4, 6 and 20, and shows them in milliseconds as a 200
        // ms pause and a 150 ms flash.
        drag(pattern.findViewById(R.id.sbTimeBetweenFlicker), 4);
        drag(pattern.findViewById(R.id.sbTimeFlicker), 6);
        drag(pattern.findViewById(R.id.sbTimeFlash), 20);
        assertEquals(4, pref.getIncomingCallTimeBetweenFlicker(app));
        assertEquals(6, pref.getIncomingCallTimeFlicker(app));
        assertEquals(20, pref.getIncomingCallTimeFlash(app));
        assertEquals("Pause 200 ms, flash 150 ms", ((TextView) a.findViewById(R.id.tvIsFlashIncomingCallInfo)).getText().toString());

        // Test flash in mode 4: StartFlashNew23 blinks the camera2 torch, the dialog shows the pattern.
        pattern.findViewById(R.id.btnStartTest).performClick();
        // Waiting 400 ms lets the delayed test start and its info dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(a.getString(R.string.flash_test_info, "200", "150", "20"),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StartFlashNew23.class.getName(), started.getComponent().getClassName());
        // Starting a service only records its intent here, so the test builds and starts
        // StartFlashNew23 from that intent. After 150 ms camera "0" shows the torch on.
        Robolectric.buildService(StartFlashNew23.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        dialog().dismiss();
        pattern.dismiss();

        // SMS flash on/off is saved and announced; the count dialog saves and sums up.
        shadowOf(app).clearBroadcastIntents();
        a.findViewById(R.id.chbIncomingSMS).performClick();
        assertFalse(pref.isStateSwitchFlashSms(app));
        assertEquals(AppPreferences.INTENT_CHANGE_SETTINGS, shadowOf(app).getBroadcastIntents().get(0).getAction());
        a.findViewById(R.id.llSetIncomingSMS).performClick();
        // Dropping the SMS count bar at 5 saves 5 and updates the tab summary.
        drag(dialog().findViewById(R.id.seekBarFlashSms), 5);
        assertEquals(5, pref.getSmsCountFlash(app));
        assertEquals("Flashes: 5", ((TextView) a.findViewById(R.id.tvIsFlashIncomingSMSInfo)).getText().toString());

        // The stop-button option is saved; its row is hidden in mode 4.
        a.findViewById(R.id.chbIsShowOverlay).performClick();
        assertFalse(pref.isOverlayFlashShow(app));
        assertEquals(View.GONE, a.findViewById(R.id.llFlashOffButton).getVisibility());

        // Paging away pauses the tab, which stops the test flash.
        ((ViewPager) a.findViewById(R.id.vpStart)).setCurrentItem(1);
        idle();
        assertEquals(StartFlashNew23.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void settingsTab() {
        pref.settingsByMaster(app, AppPreferences.MODE_STANDARD);
        // Front facing is stored so that picking row 0, the back camera, is a real change.
        pref.setFlashFacing(app, AppPreferences.FLASH_SIDE_FRONT);
        // With the phone-state permission granted, opening the screen asks for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        ((ViewPager) a.findViewById(R.id.vpStart)).setCurrentItem(1);
        idle();

        a.findViewById(R.id.llItemFlashSoundMode).performClick();
        // Unchecking silent saves at once, and the summary lists the two modes still allowed.
        dialog().findViewById(R.id.checkBoxSilent).performClick();
        assertFalse(pref.isRingerModeSilent(app));
        assertEquals("Flash in modes: Normal, Vibrate", ((TextView) a.findViewById(R.id.tvFlashSoundMode)).getText().toString());
        dialog().dismiss();

        a.findViewById(R.id.llItemFlashSide).performClick();
        Dialog side = dialog();
        ListView sides = side.findViewById(R.id.lvSelectFlashSide);
        // Choosing a row saves the side, updates the summary and closes the dialog.
        sides.performItemClick(sides.getChildAt(0), 0, 0);
        assertEquals(AppPreferences.FLASH_SIDE_BACK, pref.getFlashFacing(app).getIdSide());
        assertEquals("Flash: Back camera", ((TextView) a.findViewById(R.id.tvFlashFacing)).getText().toString());
        assertFalse(side.isShowing());

        // Flash module: choose one, test another, and the chosen one comes back on close.
        a.findViewById(R.id.llItemFlashModule).performClick();
        // The click only records the activity intent, so the module screen is built from it by
        // hand.
        ActivityFlashModule module = Robolectric.buildActivity(ActivityFlashModule.class, shadowOf(app).getNextStartedActivity()).setup().get();
        module.findViewById(R.id.btnSetCAM).performClick();
        assertEquals(AppPreferences.MODE_CAMERA2_MODULE, pref.getFlashMode(app));
        assertFalse(module.findViewById(R.id.btnSetCAM).isEnabled());
        // Testing another module saves ALTERNATIVE2 only for the test and starts StartFlashNew
        // with TYPE_TEST. The dialog's positive button then restores the chosen camera2 mode and
        // stops that service.
        module.findViewById(R.id.btnTestALT).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(AppPreferences.MODE_ALTERNATIVE2, pref.getFlashMode(app));
        Intent test = shadowOf(app).getNextStartedService();
        assertEquals(StartFlashNew.class.getName(), test.getComponent().getClassName());
        assertEquals(AppPreferences.TYPE_TEST, test.getIntExtra("type", -1));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(AppPreferences.MODE_CAMERA2_MODULE, pref.getFlashMode(app));
        assertEquals(StartFlashNew.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Quiet hours: a range past midnight is split in two, and the flash is refused inside it.
        a.findViewById(R.id.llSetTimeWorkFlash).performClick();
        TimeWorkFlashActivity quiet = Robolectric.buildActivity(TimeWorkFlashActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // The range runs from end + 1 to end, so it wraps past midnight and covers now. At 10:00
        // (minute 600), end is 601, giving 10:02 through midnight to 10:01. At 15:00 (minute 900),
        // end is 898, giving 14:59 through midnight to 14:58. Subtracting after noon keeps end + 1
        // within 23:59; at 23:59 (minute 1439), end is 1437 and the start is 1438.
        int end = minute < 720 ? minute + 1 : minute - 2;
        quiet.findViewById(R.id.btnNewTimeNotWork).performClick();
        Dialog range = dialog();
        pickTime(range.findViewById(R.id.btnStartTime), (end + 1) / 60, (end + 1) % 60);
        pickTime(range.findViewById(R.id.btnEndTime), end / 60, end % 60);
        range.findViewById(R.id.btnSaveNewTime).performClick();
        // Saving asks for confirmation first, and the range is stored only after its positive
        // button.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        List<ItemTimeNotWork> list = pref.getListTimeNotWorkFlash(app);
        assertEquals(2, list.size());
        assertEquals(2, ((ListView) quiet.findViewById(R.id.lvTimeNotFlash)).getAdapter().getCount());
        // One part starts at 00:00, so the other, which ends at 23:59, is picked by its non-zero
        // start.
        int first = list.get(0).getHourStart() == 0 ? 1 : 0;
        assertEquals(ItemTimeNotWork.MO_SU, list.get(first).getDay());
        assertEquals(end + 1, list.get(first).getHourStart() * 60 + list.get(first).getMinuteStart());
        assertEquals(23 * 60 + 59, list.get(first).getHourEnd() * 60 + list.get(first).getMinuteEnd());
        assertEquals(end, list.get(1 - first).getHourEnd() * 60 + list.get(1 - first).getMinuteEnd());
        assertFalse(pref.getStartPermission(AppPreferences.TYPE_INCOMING_CALL, app));
        // Unchecking the quiet-hours switch on the tab lets the flash through again with both
        // parts still stored.
        a.findViewById(R.id.chbTimeWorkFlash).performClick();
        assertTrue(pref.getStartPermission(AppPreferences.TYPE_INCOMING_CALL, app));
        ListView rows = quiet.findViewById(R.id.lvTimeNotFlash);
        // An edit closed without saving is dropped, not saved with the next change.
        ItemTimeNotWork kept = (ItemTimeNotWork) rows.getAdapter().getItem(1);
        int keptStart = kept.getHourStart() * 60 + kept.getMinuteStart();
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        Dialog edit = dialog();
        pickTime(edit.findViewById(R.id.btnStartTime), (kept.getHourStart() + 1) % 24, 0);
        // The changed start is abandoned by cancelling. Removing the other row then must leave the
        // kept row's original start.
        edit.cancel();
        idle();
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        dialog().findViewById(R.id.btnRemoveNewTime).performClick();
        list = pref.getListTimeNotWorkFlash(app);
        assertEquals(1, list.size());
        assertEquals(keptStart, list.get(0).getHourStart() * 60 + list.get(0).getMinuteStart());

        // Low battery: level dialog and switch.
        a.findViewById(R.id.llSetMinLevelBattery).performClick();
        Dialog battery = dialog();
        ((SeekBar) battery.findViewById(R.id.sbLevelBattery)).setProgress(30);
        battery.findViewById(R.id.btnSaveNewLevelBattery).performClick();
        assertEquals(30, pref.getMinLevelBatteryForFlash(app));
        // The summary shows the saved limit of 30.
        assertEquals("Flash off below 30% battery", ((TextView) a.findViewById(R.id.tvDisableFlashIfLevel)).getText().toString());
        a.findViewById(R.id.chbLevelBattery).performClick();
        assertTrue(pref.isStateSwitchLowBattery(app));

        a.findViewById(R.id.llItemFlashBackground).performClick();
        Dialog help = dialog();
        assertTrue(help.isShowing());
        // The help dialog opens with non-empty text.
        assertTrue(((TextView) help.findViewById(R.id.tvFlashBackgroundTools)).getText().length() > 0);
    }
}
