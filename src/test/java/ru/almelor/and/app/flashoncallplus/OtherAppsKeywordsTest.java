/*
 * Checks EventsFactory's keyword rules directly, with no services involved. getPermissionFlashApp
 * takes a rule's chosen event ids plus the notification text, and getPermissionAlarm takes only
 * text. The texts mix English and Russian, letter case and extra words, to show which words admit
 * or veto an event.
 */
package ru.almelor.and.app.flashoncallplus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** EventsFactory's keyword rules: which notification texts pass for an app's chosen events, and which alarm texts flash. */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsKeywordsTest {

    EventsFactory events;

    @Before
    public void setUp() {
        // Reset comes before the EventsFactory singleton is fetched for this test.
        AppState.reset();
        events = EventsFactory.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void messagesPassUnlessACallVetoes() {
        AppWithFlash app = app(EventsFactory.EVENT_MESSAGE);
        // Matching ignores case ("MESSAGE") and stray words such as a trailing null.
        assertTrue(events.getPermissionFlashApp(app, "Ann New MESSAGE null"));
        assertTrue(events.getPermissionFlashApp(app, "Новое письмо"));
        // This passes although it has no message word, while "Battery low" below does not.
        assertTrue(events.getPermissionFlashApp(app, "Ann: see you"));
        // Call words veto the message event in both languages.
        assertFalse(events.getPermissionFlashApp(app, "Missed call: Ann"));
        assertFalse(events.getPermissionFlashApp(app, "Входящий вызов"));
        assertFalse(events.getPermissionFlashApp(app, "Battery low"));
    }

    @Test
    public void eachEventPassesOnlyItsOwnWords() {
        assertTrue(events.getPermissionFlashApp(app(EventsFactory.EVENT_COMMENT), "Ann commented your photo"));
        assertTrue(events.getPermissionFlashApp(app(EventsFactory.EVENT_LIKE), "Ann likes your photo"));
        assertTrue(events.getPermissionFlashApp(app(EventsFactory.EVENT_NEW_FRIEND), "Friend request from Ann"));
        assertTrue(events.getPermissionFlashApp(app(EventsFactory.EVENT_NOTIFICATION), "Notification from the bank"));
        assertFalse(events.getPermissionFlashApp(app(EventsFactory.EVENT_LIKE), "Ann commented your photo"));
        assertFalse(events.getPermissionFlashApp(app(EventsFactory.EVENT_COMMENT), "Friend request from Ann"));
        assertFalse(events.getPermissionFlashApp(app(EventsFactory.EVENT_NEW_FRIEND), "Notification from the bank"));
        // A rule with no chosen events passes no text at all.
        assertFalse(events.getPermissionFlashApp(app(), "New message"));
    }

    /** A veto counts only for its own event: another chosen event may still pass the same text. */
    @Test
    public void vetoOfOneEventLeavesTheOthers() {
        // "Call: liked" is vetoed for messages alone, yet passes once EVENT_LIKE is also chosen.
        assertFalse(events.getPermissionFlashApp(app(EventsFactory.EVENT_MESSAGE), "Call: liked"));
        assertTrue(events.getPermissionFlashApp(app(EventsFactory.EVENT_MESSAGE, EventsFactory.EVENT_LIKE), "Call: liked"));
    }

    @Test
    public void alarmTextFlashesUnlessItOnlyAnnouncesTheAlarm() {
        // Texts announcing that an alarm is ringing flash; ones about a set, upcoming or cancelled
        // alarm do not.
        assertTrue(events.getPermissionAlarm("null Alarm 07:00"));
        assertTrue(events.getPermissionAlarm("Будильник"));
        assertTrue(events.getPermissionAlarm("Good morning"));
        assertFalse(events.getPermissionAlarm("Upcoming alarm"));
        assertFalse(events.getPermissionAlarm("Alarm set for 7:00"));
        assertFalse(events.getPermissionAlarm("Alarm cancelled"));
        assertFalse(events.getPermissionAlarm("Будильник через 5 минут"));
        assertFalse(events.getPermissionAlarm("New message"));
    }

    /**
     * A bare rule holding only the given event ids; no package or timings are needed by the
     * keyword check.
     */
    private static AppWithFlash app(Integer... keywords) {
        AppWithFlash app = new AppWithFlash();
        app.setListKeywords(new ArrayList<>(Arrays.asList(keywords)));
        return app;
    }
}
