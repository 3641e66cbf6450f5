/*
 * Collects the reasons a flash check failed as integer codes and turns them into localized
 * messages. Callers add codes with addErrorToList and set the success flag themselves, then read
 * the list or a joined description.
 */
package ru.almelor.and.app.flashoncallplus;

import android.content.Context;

import java.util.ArrayList;

public class CheckFlash {
	
	/**
	 * The codes 1 to 7 are the only values errorToString maps to a message.
	 */
	public static final int ALL_ALERT_DISABLE = 1;
	public static final int NORMAL_MODE_DISABLE = 2;
	public static final int VIBRATE_MODE_DISABLE = 3;
	public static final int SILENT_MODE_DISABLE = 4;
	public static final int INCOMING_ALERT_DISABLE = 5;
	public static final int TIME_NOT_FLASH = 6;
	public static final int LOW_BATTERY = 7;
	
	private Context mContext;
	/**
	 * Stays false until setSuccessfull is called.
	 */
	private boolean mSuccessfull;
	private ArrayList<Integer> mListError = new ArrayList<Integer>();
	
	public CheckFlash(Context context){
		mContext = context;
	}

	public boolean isSuccessfull() {
		return mSuccessfull;
	}

	public void setSuccessfull(boolean mSuccessfull) {
		this.mSuccessfull = mSuccessfull;
	}

	/**
	 * Returns the internal list itself, so changes made by the caller change this object.
	 */
	public ArrayList<Integer> getListError() {
		return mListError;
	}

	public void addErrorToList(int id) {
		mListError.add(id);
	}

	/**
	 * Joins the message of each code in insertion order with a space after every one, e.g. codes 1
	 * and 7 give "msgA msgB " with a trailing space. An empty list gives "".
	 */
	public String generateErrorDescription(){
		StringBuilder str = new StringBuilder();
		for(int i=0;i<mListError.size();i++){
			str.append(errorToString(mListError.get(i))+ " ");
		}
		return str.toString();		
	}
	
	public String errorToString(int id){
		switch (id){
		case ALL_ALERT_DISABLE:
			return getStringFromRes(R.string.off_all_notification);
		case NORMAL_MODE_DISABLE:
			return getStringFromRes(R.string.no_use_normal_mode);		
		case VIBRATE_MODE_DISABLE:
			return getStringFromRes(R.string.no_use_vibrate_mode);		
		case SILENT_MODE_DISABLE:
			return getStringFromRes(R.string.no_use_silent_mode);		
		case INCOMING_ALERT_DISABLE:
			return getStringFromRes(R.string.off_flash_incomming_call);		
		case TIME_NOT_FLASH:
			return getStringFromRes(R.string.check_time_flash_on);		
		case LOW_BATTERY:
			return getStringFromRes(R.string.error_check_battery_level);		
		// Unknown codes yield an empty string, which generateErrorDescription still follows with a
		// space.
		default:
			return "";		
		}
	}

	private String getStringFromRes(int res){
		return mContext.getResources().getString(res);
	}
}
