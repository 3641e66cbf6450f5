/*
 * Reacts to phone and SMS events passed in through the base receiver's hooks and turns them into
 * starts and stops of a flash service. Ringing, an outgoing call start and a new SMS start the
 * service, while an answered call, a missed call and the end of an incoming call stop it. The
 * service class is picked from the current flash mode on every call, both when starting and when
 * stopping. An emergency SMS starts a separate emergency service and passes the given time to it.
 */
package ru.almelor.and.app.flashoncallplus;

import android.content.Context;
import android.content.Intent;

public class CallSmsReceiver extends MainReceiver{

	/**
	 * Only holds the intent built by the most recent start or stop, and is overwritten each time.
	 */
	Intent intentStartFlash;

	@Override
	protected void onIncomingCallEnded(Context context) {
		stopServiceFlash(context);
	}

	/**
	 * Intentionally empty, so the end of an outgoing call does not stop the flash from here.
	 */
	@Override
	protected void onOutgoingCallEnded(Context context) {
		
	}

	@Override
	protected void onRinging(Context context) {
		// The "type" extra tells the flash service which event started it: TYPE_INCOMING_CALL,
		// TYPE_OUTGOING_CALL or TYPE_INCOMING_SMS.
		startServiceFlash(context,AppPreferences.TYPE_INCOMING_CALL);
	}
    
    /**
     * Empty, so ringing on a second line does not start a flash.
     */
    @Override
	protected void onRingingLine2(Context context) {
		
	}

	@Override
	protected void onOutgoingCallStarted(Context context) {
		startServiceFlash(context,AppPreferences.TYPE_OUTGOING_CALL);		
	}

	@Override
	protected void onMissedCall(Context context) {
		stopServiceFlash(context);
	}
	
	@Override
	protected void onNewSms(Context context) {
		startServiceFlash(context,AppPreferences.TYPE_INCOMING_SMS);		
	}

	@Override
	protected void onAnsweredCall(Context context) {
		stopServiceFlash(context);		
	}
	
	@Override
    protected void onEmergencySms(Context context,int time) {
		Intent intent;
		// MODE_CAMERA2_MODULE selects the StartEmergencyFlashNew23 service; every other mode uses
		// StartEmergencyFlash. The time is passed through unchanged.
		if(appPref.getFlashMode(context)==AppPreferences.MODE_CAMERA2_MODULE){
			intent = new Intent(context, StartEmergencyFlashNew23.class);
			intent.putExtra(StartEmergencyFlashNew23.EXTRA_TIME, time);		
        }else{
            intent = new Intent(context, StartEmergencyFlash.class);
            intent.putExtra(StartEmergencyFlash.EXTRA_TIME, time);		
        }
        context.startService(intent);		    
	}
		
	private void startServiceFlash(Context context,int val){
		if(appPref.getFlashMode(context)==AppPreferences.MODE_CAMERA2_MODULE){
			intentStartFlash = new Intent(context, StartFlashNew23.class);		
		}else{
			intentStartFlash = new Intent(context, StartFlashNew.class);		
		}
		intentStartFlash.putExtra("type", val);
        context.startService(intentStartFlash);		
	}
	
	/**
	 * Builds an intent for the same class that startServiceFlash would pick in the current mode,
	 * so stopService targets the service running under that mode.
	 */
	private void stopServiceFlash(Context context){
		if(appPref.getFlashMode(context)==AppPreferences.MODE_CAMERA2_MODULE){
			intentStartFlash = new Intent(context, StartFlashNew23.class);		
		}else{
			intentStartFlash = new Intent(context, StartFlashNew.class);		
		}
		context.stopService(intentStartFlash);		
	}

}
