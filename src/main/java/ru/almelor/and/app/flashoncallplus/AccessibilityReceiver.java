/*
 * Turns notifications into flash requests. The system delivers notification events to
 * onAccessibilityEvent. That method builds one text from the Notification's title, text and
 * subtext (or the text set on its RemoteViews) plus the event's own text, then passes it to
 * onNotification. onNotification looks up the package with DatabaseHelper, drops text equal to the
 * static lastNotification, and asks EventsFactory whether to flash. startOtherFlash then picks the
 * flash service from the flash mode and, for alarms, raises the alarm-flash state in
 * AppPreferences for 30 seconds.
 */
package ru.almelor.and.app.flashoncallplus;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Accessibility service that receives notification events and, when the posting package has an
 * entry in the database, asks StartFlashNew or StartFlashNew23 to flash.
 */
public class AccessibilityReceiver extends AccessibilityService{
    /**
     * Text of the last handled notification. An event whose combined text equals it is ignored, so
     * an identical repeated notification starts no second flash. Shared with NotificationListener.
     */
    static String lastNotification = "";
    /**
     * Set again from getApplicationContext on each event before it is passed on to onNotification.
     */
    Context context;


    /**
     * Joins every text part of the event with no separator between them. An event with an empty
     * text list gives "".
     */
    private String getEventText(AccessibilityEvent event) {
        StringBuilder sb = new StringBuilder();
        for (CharSequence s : event.getText()) {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Returns null only when the extras give no text and there is no RemoteViews to read. When any
     * of title, text or subtext is present, they are joined with single spaces, so "A", "B", "C"
     * gives "A B C". Otherwise the text comes from the RemoteViews actions, and that text may be
     * empty.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static String getText(Notification n) {
        String title = null;
        CharSequence titleCS = null, subtitleCS = null, textCS = null;
        String text = "";
        // Notification.extras is read only from KitKat on. On older versions all three values stay
        // null, so the code always goes on to the RemoteViews path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Bundle extras = n.extras;
            title = extras.getString(Notification.EXTRA_TITLE);
            textCS = extras.getCharSequence(Notification.EXTRA_TEXT);
            subtitleCS = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);

        }
        if (title == null && textCS == null && subtitleCS == null) {
            RemoteViews views;
            // On Jelly Bean and later the expanded bigContentView is preferred, and contentView is
            // used when there is none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                views = n.bigContentView;
                if (views == null) views = n.contentView;
            } else views = n.contentView;

            if (views == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            try {
                // Reads the text set on the RemoteViews through its private action list
                Field field = views.getClass().getDeclaredField("mActions");
                field.setAccessible(true);
                @SuppressWarnings("unchecked")
                ArrayList<Parcelable> actions = (ArrayList<Parcelable>) field.get(views);
                // Each action is written to a fresh Parcel and read back from position 0. Only
                // actions whose first int is 2 are read further. After that come a view id, a
                // method name and, for setText, one more int ahead of the CharSequence. The parcel
                // is recycled on each path through the loop.
                for (Parcelable p : actions) {
                    Parcel parcel = Parcel.obtain();
                    p.writeToParcel(parcel, 0);
                    parcel.setDataPosition(0);
                    int type = parcel.readInt();
                    if (type != 2) {
                        parcel.recycle();
                        continue;
                    }
                    int viewId = parcel.readInt();
                    String methodName = parcel.readString();
                    if (methodName == null) {
                        parcel.recycle();
                        continue;
                    } else if (methodName.equals("setText")) {
                        int i = parcel.readInt();
                        String t = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel).toString().trim();
                        // Each value is trimmed and followed by one space, so the values "Hi" and
                        // "Bob" give "Hi Bob ".
                        sb.append(t + " ");
                    }
                    parcel.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            text = sb.toString();
        } else {
            text = title + " " + textCS + " " + subtitleCS;
        }
        return text;
    }
    /**
     * Starts StartFlashNew, or StartFlashNew23 in MODE_CAMERA2_MODULE, for the given app. The type
     * extra is chosen from whether the app is an alarm, not from typeFlash.
     */
    private static void startOtherFlash(final Context context, AppWithFlash appWithFlash, int typeFlash){
        final AppPreferences appPref = AppPreferences.getInstance();
        Intent flashIntent;
        if(appPref.getFlashMode(context)==AppPreferences.MODE_CAMERA2_MODULE){
            flashIntent = new Intent(context,StartFlashNew23.class);
        }else{
            flashIntent = new Intent(context,StartFlashNew.class);
        }
        flashIntent.putExtra("idApp",appWithFlash.getPackagename());
        // The alarm-flash state stays true for 30000 ms, 30 seconds. A Handler created on the
        // calling thread then resets it to false.
        if(appWithFlash.isAlarm()){
            appPref.setAlarmFlashState(context,true);
            Handler resumeFlash = new Handler();
            resumeFlash.postDelayed(new Runnable() {
                @Override
                public void run() {
                    appPref.setAlarmFlashState(context,false);
                }
            }, 30000L);
            flashIntent.putExtra("type",AppPreferences.TYPE_ALARM);
        }else{
            flashIntent.putExtra("type",AppPreferences.TYPE_OTHER_APP);
        }
        context.startService(flashIntent);
    }

    /**
     * Shared by this service and NotificationListener: looks up the rule of the posting package
     * and, when the text passes EventsFactory's check, starts the flash.
     */
    public static void onNotification(Context context, String eventPackage, String currentNotification){
        DatabaseHelper mHelper = DatabaseHelper.getInstance(context);
        AppWithFlash appWithFlash = mHelper.getAppWithFlash(eventPackage);
        // lastNotification is updated before EventsFactory is asked. A text that fails the check
        // is therefore also skipped while it stays the most recent one. Example: "Ring 7:00" is
        // rejected, then "Ring 7:00" comes again and the check is not run.
        if(appWithFlash != null && !lastNotification.equals(currentNotification)){
            lastNotification = currentNotification;
            EventsFactory eventsFactory = EventsFactory.getInstance(context);
            if(appWithFlash.isAlarm()){
                boolean clockSearch = eventsFactory.getPermissionAlarm(currentNotification);
                if(clockSearch) startOtherFlash(context,appWithFlash,AppPreferences.TYPE_ALARM);
            }else{
                boolean appSearch = eventsFactory.getPermissionFlashApp(appWithFlash,currentNotification);
                if(appSearch) startOtherFlash(context,appWithFlash,AppPreferences.TYPE_OTHER_APP);
            }
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        context = getApplicationContext();
        String eventPackage = accessibilityEvent.getPackageName().toString();
        Parcelable parcelable = accessibilityEvent.getParcelableData();
        String currentNotification = null;
        // The parcelable data is cast straight to Notification. getText runs only when it is not
        // null.
        Notification notifications = (Notification) parcelable;
        if(notifications!=null)currentNotification = getText(notifications);
        // The event text is appended after a space to whatever getText returned.
        currentNotification += " " + getEventText(accessibilityEvent);
        onNotification(context, eventPackage, currentNotification);


    }

    @Override
    public void onInterrupt() {

    }
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Limits delivered events to notification state changes, which is the only kind
        // onAccessibilityEvent handles.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.flags = AccessibilityServiceInfo.DEFAULT;
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        setServiceInfo(info);
    }
}
