/*
 * Reads the stored app version once in the constructor. update then runs three migrations in a
 * fixed order, each only when that version lies strictly between 5 and a cut-off of 34 or 38.
 */
package ru.almelor.and.app.flashoncallplus;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

/**
 * One-time migrations of stored settings, each chosen by the app version saved in preferences.
 */
public class UpdatesFunction {

    private Context context;
    private Activity activity;
    private AppPreferences appPref = AppPreferences.getInstance();
    private int lastVersion;
    private int currentVersion;


    public UpdatesFunction(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.lastVersion = appPref.getAppVersion(context);
        this.currentVersion = AppPreferences.CURRENT_VERSION;
    }


    public void update(){

        convert25to50msSettings();
        fromAccessibilityToNotificationListener();
        changeAlter1ToAlter2();

    }

    private void changeAlter1ToAlter2(){
        // Covers stored versions 6 to 37; MODE_ALTERNATIVE becomes MODE_ALTERNATIVE2, and any
        // other mode is kept.
        if (lastVersion < 38 && lastVersion > 5){
            if (appPref.getFlashMode(context) == AppPreferences.MODE_ALTERNATIVE) {
                appPref.setFlashMode(context, AppPreferences.MODE_ALTERNATIVE2);
            }
        }
    }

    private void fromAccessibilityToNotificationListener(){

        if (lastVersion < 38 && lastVersion > 5){
            removeAllClockAlert();
        }

    }

    /**
     * Deletes, by package name, every database entry marked as alarm; the list was read once
     * beforehand, so the deletions do not shift the loop.
     */
    private void removeAllClockAlert(){
        DatabaseHelper dbHelper =  DatabaseHelper.getInstance(context);
        ArrayList<AppInstall> listApp = dbHelper.getMainListAppThisSettings();

        for (int i = 0; i < listApp.size(); i++) {
            if (listApp.get(i).isAlarm()) {
                dbHelper.deleteAppWithFlash(listApp.get(i).getPackageName());
            }
        }
    }


    private void convert25to50msSettings(){

        if (lastVersion < 34 && lastVersion > 5) {
            int value = appPref.getIncomingCallTimeBetweenFlicker(context);

            if (value > 1) {
                // Halves the value, rounding up: 7 gives 3 + 1 = 4, and 6 gives 3.
                int newValue = (value / 2) + (value % 2);
                appPref.setIncomingCallTimeBetweenFlicker(context, newValue);
            } else {
                // Values of 1 or below, including zero and negatives, become 1.
                appPref.setIncomingCallTimeBetweenFlicker(context, 1);
            }
        }

    }


}
