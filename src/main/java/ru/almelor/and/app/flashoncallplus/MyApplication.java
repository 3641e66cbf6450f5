/*
 * On process start, after Application setup, calls updateDBAppInPhone on the shared DatabaseHelper
 * instance.
 */
package ru.almelor.and.app.flashoncallplus;

import android.app.Application;

public class MyApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());
		dbHelper.updateDBAppInPhone();
	}
}
