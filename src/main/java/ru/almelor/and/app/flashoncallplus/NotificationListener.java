package ru.almelor.and.app.flashoncallplus;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Notification listener that hands each posted notification, by its package and text, to the same
 * rule check and flash start as AccessibilityReceiver.
 */
public class NotificationListener extends NotificationListenerService {

    /**
     * Called for each posted notification, including updates to one already shown, so the same
     * notification can arrive more than once.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // getText gives null for a notification with no text at all; such a one matches no rule.
        String text = AccessibilityReceiver.getText(sbn.getNotification());
        if (text != null)
            AccessibilityReceiver.onNotification(getApplicationContext(), sbn.getPackageName(), text);
    }
}
