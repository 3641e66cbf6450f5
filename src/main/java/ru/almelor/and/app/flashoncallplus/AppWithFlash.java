/*
 * Plain holder for one app's saved flash record: package, display name, flash count, flicker
 * timings, alarm flag and the keyword ids it reacts to.
 */
package ru.almelor.and.app.flashoncallplus;

import java.util.ArrayList;

public class AppWithFlash {
    private String mPackagename = "";
    private String mNameapp = "";
    private int mCountflash = 0;
    private int mTimeflicker = 0;
    private int mTimebetweenflicker = 0;
    /**
     * Alarm flag stored as an int. setAlarm writes 1 for true and 2 for false, and isAlarm is true
     * only for 1, so the default 0 also reads as false.
     */
    private int mIsAlarm = 0;

    private ArrayList<Integer> listKeywords = new ArrayList<>();

    public String getPackagename() {
        return mPackagename;
    }

    public void setPackagename(String mPackagename) {
        this.mPackagename = mPackagename;
    }

    public String getNameapp() {
        return mNameapp;
    }

    public void setNameapp(String mNameapp) {
        this.mNameapp = mNameapp;
    }

    public int getCountflash() {
        return mCountflash;
    }

    public void setCountflash(int mCountflash) {
        this.mCountflash = mCountflash;
    }

    public int getTimeflicker() {
        return mTimeflicker;
    }

    public void setTimeflicker(int mTimeflicker) {
        this.mTimeflicker = mTimeflicker;
    }

    public int getTimebetweenflicker() {
        return mTimebetweenflicker;
    }

    public void setTimebetweenflicker(int mTimebetweenflicker) {
        this.mTimebetweenflicker = mTimebetweenflicker;
    }

    public boolean isAlarm() {
        return mIsAlarm == 1;
    }

    public void setAlarm(boolean alarm) {
        if(alarm) mIsAlarm = 1;
        else mIsAlarm = 2;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this object.
     */
    public ArrayList<Integer> getListKeywords() {
        return listKeywords;
    }

    public void setListKeywords(ArrayList<Integer> listKeywords) {
        this.listKeywords = listKeywords;
    }
}
