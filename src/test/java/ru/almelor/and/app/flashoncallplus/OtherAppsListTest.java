/*
 * Drives the other-apps page of StartActivity with one launcher app registered in the shadow
 * package manager and copied into the database. Clicking a row opens DialogSetFlashOtherApp, whose
 * chips and seek bar are edited before saving or deleting. Results are checked both in
 * DatabaseHelper and in the re-populated row views. Helpers find the row and chip by their content
 * rather than a fixed index. The cursor test builds its own DatabaseHelper whose factory records
 * every cursor it creates.
 */
package ru.almelor.and.app.flashoncallplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.almelor.and.app.flashoncallplus.dialogs.DialogSetFlashOtherApp;

/** Other-apps page of the main screen: a row opens the rule dialog, which saves, changes and deletes the rule. */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsListTest {

    static final String PKG = "com.example.chat";
    Application app;
    StartActivity activity;
    ListView list;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        // A launcher entry for PKG labelled "Chat", answered for the MAIN/LAUNCHER query.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = PKG;
        ri.activityInfo.name = PKG + ".Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = PKG;
        ri.activityInfo.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        // Must run before the activity is built, so the list already holds PKG.
        DatabaseHelper.getInstance(app).updateDBAppInPhone();
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.vpStart)).setCurrentItem(2);
        // Idling lets the pager attach the page's fragment before the list is looked up.
        idle();
        list = activity.findViewById(R.id.lvOtherApps);
    }

    @Test
    public void ruleIsAddedChangedAndDeletedFromTheList() {
        View dialog = openRow();
        // Delete is hidden while no rule exists for the app.
        assertEquals(View.GONE, dialog.findViewById(R.id.btnDialogEditDel).getVisibility());
        chip(dialog, R.string.keyword_messages).performClick();
        dialog.findViewById(R.id.btnDialogEditSave).performClick();
        idle();
        AppWithFlash rule = DatabaseHelper.getInstance(app).getAppWithFlash(PKG);
        assertEquals(Arrays.asList(EventsFactory.EVENT_MESSAGE), rule.getListKeywords());
        // Unmoved sliders save count 3, flicker 3 and pause 10.
        assertEquals(3, rule.getCountflash());
        assertEquals(3, rule.getTimeflicker());
        assertEquals(10, rule.getTimebetweenflicker());
        assertFalse(rule.isAlarm());
        // The row text is rebuilt from the saved rule's chosen events.
        assertEquals("Flashes on: Messages.", rowText(R.id.tvAppStatus));
        assertEquals("3", rowText(R.id.tvCountFlash));

        dialog = openRow();
        // Reopening restores the stored event as a selected chip.
        assertTrue(chip(dialog, R.string.keyword_messages).isSelected());
        chip(dialog, R.string.keyword_notification).performClick();
        ((SeekBar) dialog.findViewById(R.id.sbCountFlash)).setProgress(5);
        dialog.findViewById(R.id.btnDialogEditSave).performClick();
        idle();
        rule = DatabaseHelper.getInstance(app).getAppWithFlash(PKG);
        // Keywords are kept in the order chosen: message first, then notification.
        assertEquals(Arrays.asList(EventsFactory.EVENT_MESSAGE, EventsFactory.EVENT_NOTIFICATION), rule.getListKeywords());
        assertEquals(5, rule.getCountflash());
        assertEquals("Flashes on: Messages, Notifications.", rowText(R.id.tvAppStatus));
        assertEquals("5", rowText(R.id.tvCountFlash));

        // Deleting removes the rule, and the row falls back to "No flash".
        openRow().findViewById(R.id.btnDialogEditDel).performClick();
        idle();
        assertNull(DatabaseHelper.getInstance(app).getAppWithFlash(PKG));
        assertEquals("No flash", rowText(R.id.tvAppStatus));
    }

    /** No rule is saved without an event, and leaving with unsaved changes asks first. */
    @Test
    public void dialogKeepsUnfinishedRule() {
        View dialog = openRow();
        // Saving with no event chosen shows a toast and stores nothing.
        dialog.findViewById(R.id.btnDialogEditSave).performClick();
        idle();
        assertEquals(app.getString(R.string.error_add_one_event), ShadowToast.getTextOfLatestToast());
        assertNull(DatabaseHelper.getInstance(app).getAppWithFlash(PKG));

        chip(dialog, R.string.keyword_like).performClick();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DialogSetFlashOtherApp.TAG);
        // Back with an unsaved chip change asks first. The negative button keeps the rule dialog
        // open, and the positive one closes it without saving.
        fragment.getDialog().onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(fragment.getDialog().isShowing());

        fragment.getDialog().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(DialogSetFlashOtherApp.TAG));
        assertNull(DatabaseHelper.getInstance(app).getAppWithFlash(PKG));
    }

    /** Reading the list and a rule closes every cursor it opens, the keyword ones too. */
    @Test
    public void listAndRuleReadsCloseTheirCursors() {
        List<Cursor> cursors = new ArrayList<>();
        // A separate "cursors.db" at version 1, whose factory records each cursor so the test can
        // check that all were closed.
        DatabaseHelper db = new DatabaseHelper(app, "cursors.db", (d, driver, table, query) -> {
            Cursor c = new SQLiteCursor(driver, table, query);
            cursors.add(c);
            return c;
        }, 1);
        db.updateDBAppInPhone();
        AppWithFlash rule = new AppWithFlash();
        rule.setPackagename(PKG);
        rule.setListKeywords(new ArrayList<>(Arrays.asList(EventsFactory.EVENT_MESSAGE)));
        db.addAppWithFlash(rule);

        // Reading the main list also loads each app's keyword ids.
        assertEquals(1, db.getMainListAppThisSettings().get(0).getListKeywordId().size());
        assertEquals(Arrays.asList(EventsFactory.EVENT_MESSAGE), db.getAppWithFlash(PKG).getListKeywords());
        // The two reads together open four cursors, and every one must end closed.
        assertEquals(4, cursors.size());
        for (Cursor c : cursors) assertTrue(c.isClosed());
    }

    private View openRow() {
        // Opens the dialog as a user tap would, then idles so the fragment transaction commits.
        shadowOf(list).performItemClick(position());
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DialogSetFlashOtherApp.TAG);
        assertNotNull(fragment);
        return fragment.getDialog().getWindow().getDecorView();
    }

    /**
     * Scans by package name, because other apps may share the list. Throws if PKG is missing.
     */
    private int position() {
        for (int i = 0; i < list.getCount(); i++)
            if (PKG.equals(((AppInstall) list.getItemAtPosition(i)).getPackageName())) return i;
        throw new AssertionError(PKG + " not in the list");
    }

    private String rowText(int id) {
        // populateItems creates the row views. Children cover only visible rows, so the adapter
        // position is shifted by the first visible one.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position() - list.getFirstVisiblePosition()).findViewById(id)).getText().toString();
    }

    /**
     * Finds the chip whose text equals the named string resource, or fails.
     */
    private View chip(View dialog, int name) {
        ViewGroup chips = dialog.findViewById(R.id.chipGroupTags);
        for (int i = 0; i < chips.getChildCount(); i++)
            if (app.getString(name).contentEquals(((TextView) chips.getChildAt(i)).getText())) return chips.getChildAt(i);
        throw new AssertionError("no chip " + app.getString(name));
    }

    /**
     * Runs queued main-looper work such as fragment commits and dialog dismissals.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
