/*
 * Mutable settings record for one app that triggers the flash. It holds the package and display
 * name, the flash count, two flicker timing values, an alarm flag and a list of keyword ids. Every
 * field starts with an empty or zero value.
 */
package ru.almelor.and.app.flashoncallplus.premium;

import java.util.ArrayList;

public class AppWithFlash {
    private String mPackagename = "";
    private String mNameapp = "";
    private int mCountflash = 0;
    private int mTimeflicker = 0;
    private int mTimebetweenflicker = 0;
    /**
     * 0 means never set, 1 means alarm and 2 means not alarm; isAlarm returns true only for 1, so
     * both 0 and 2 read as false.
     */
    private int mIsAlarm = 0;

    /**
     * The getter returns this list itself rather than a copy, and the setter keeps the caller's
     * list, so changes made through either reference are shared.
     */
    private ArrayList<Integer> listKeywords = new ArrayList<>();

    public String getPackagename() {
        return mPackagename;
    }

    public void setPackagename(String packagename) {
        this.mPackagename = packagename;
    }

    public String getNameapp() {
        return mNameapp;
    }

    public void setNameapp(String nameapp) {
        this.mNameapp = nameapp;
    }

    public int getCountflash() {
        return mCountflash;
    }

    public void setCountflash(int countflash) {
        this.mCountflash = countflash;
    }

    public int getTimeflicker() {
        return mTimeflicker;
    }

    public void setTimeflicker(int timeflicker) {
        this.mTimeflicker = timeflicker;
    }

    public int getTimebetweenflicker() {
        return mTimebetweenflicker;
    }

    public void setTimebetweenflicker(int timebetweenflicker) {
        this.mTimebetweenflicker = timebetweenflicker;
    }

    public boolean isAlarm() {
        return mIsAlarm == 1;
    }

    public void setAlarm(boolean alarm) {
        if (alarm)
            this.mIsAlarm = 1;
        else
            this.mIsAlarm = 2;
    }

    public ArrayList<Integer> getListKeywords() {
        return listKeywords;
    }

    public void setListKeywords(ArrayList<Integer> listKeywords) {
        this.listKeywords = listKeywords;
    }
}
