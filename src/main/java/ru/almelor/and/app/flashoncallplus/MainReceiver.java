package ru.almelor.and.app.flashoncallplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns phone state and received SMS broadcasts into call and SMS events for the subclass.
 */
public abstract class MainReceiver extends BroadcastReceiver {

    // Saved settings, also used by the subclass
    AppPreferences appPref = AppPreferences.getInstance();

    // A new receiver is made for every broadcast, so the last state is kept static.
    private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;
    /**
     * Set by ringing that follows idle and cleared when an outgoing call starts; it is read only
     * when idle follows off-hook. Tests set both statics by field name through reflection.
     */
    private static boolean isIncoming;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the SMS and phone-state actions are handled; any other action is dropped.
        if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()))
            onSmsReceived(context, intent);
        else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()))
            onCallStateChanged(context, intent.getStringExtra(TelephonyManager.EXTRA_STATE));
    }

    /**
     * The same state sent twice (newer systems send ringing once with and once without the
     * number) is handled once.
     */
    private void onCallStateChanged(Context context, String state) {
        // A missing state is dropped without touching lastState, so the next real state is still
        // compared with the last one handled.
        if (state == null || state.equals(lastState)) return;
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            // Ringing while off-hook is a second call during the current one, and it leaves
            // isIncoming as it is.
            if (lastState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                isIncoming = true;
                onRinging(context);
            } else onRingingLine2(context);
        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            if (lastState.equals(TelephonyManager.EXTRA_STATE_RINGING)) onAnsweredCall(context);
            else {
                isIncoming = false;
                onOutgoingCallStarted(context);
            }
        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            // Idle straight after ringing means the call was never answered.
            if (lastState.equals(TelephonyManager.EXTRA_STATE_RINGING)) onMissedCall(context);
            else if (isIncoming) onIncomingCallEnded(context);
            else onOutgoingCallEnded(context);
        }
        // Updated last, because every branch above compares against the previous state.
        lastState = state;
    }

    /**
     * A text starting with the emergency keyword flashes for the seconds written after it
     * ("flashon 60"), or 30 seconds when no number follows.
     */
    private void onSmsReceived(Context context, Intent intent) {
        StringBuilder text = new StringBuilder();
        // The parts of a long SMS are joined in order before the keyword check.
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent))
            text.append(message.getMessageBody());
        String keyword = appPref.getEmergencySmsFlashText(context);
        String body = text.toString().trim();
        if (body.startsWith(keyword)) {
            // At most 9 digits, so parseInt cannot overflow: "flashon 1234567890" gives 123456789.
            // Spaces after the keyword are optional, and a number later in the text does not
            // count.
            Matcher number = Pattern.compile("^\\s*(\\d{1,9})").matcher(body.substring(keyword.length()));
            onEmergencySms(context, number.find() ? Integer.parseInt(number.group(1)) : 30);
        } else onNewSms(context);
    }

    protected abstract void onRinging(Context context);

    protected abstract void onRingingLine2(Context context);

    protected abstract void onAnsweredCall(Context context);

    protected abstract void onMissedCall(Context context);

    protected abstract void onIncomingCallEnded(Context context);

    protected abstract void onOutgoingCallStarted(Context context);

    protected abstract void onOutgoingCallEnded(Context context);

    protected abstract void onNewSms(Context context);

    protected abstract void onEmergencySms(Context context, int time);
}
