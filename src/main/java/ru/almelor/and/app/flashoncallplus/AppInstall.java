/*
 * Holds one installed app's name, package and icon string together with its flash settings. These
 * are an enabled flag, a flash count, flicker timings, an alarm flag and the ids of the keywords
 * that trigger it. A new object starts disabled, with one flash, a flicker time of 3 and a gap of
 * 10.
 */
package ru.almelor.and.app.flashoncallplus;

import java.util.ArrayList;

public class AppInstall {
    private String mAppName = "";
    private String mPackageName = "";
    private String mEnabled = "2"; // или 1 или 2
    private int mCountFlicker = 1;
    private int mTimeFlicker = 3;
    private int mTimeBetweenFlicker = 10;
    private boolean isAlarm = false;
    private ArrayList<Integer> listKeywordId = new ArrayList<>();

    public boolean isAlarm() {
        return isAlarm;
    }

    public void setAlarm(boolean alarm) {
        isAlarm = alarm;
    }

    /**
     * Icon kept as a string and returned by getUrlIcon; the list adapter loads icons by package
     * name instead.
     */
    private String mIcon;

    public AppInstall(String mAppName, String mPackageName, String icon) {
        this.mAppName = mAppName;
        this.mPackageName = mPackageName;
        this.mIcon = icon;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getUrlIcon() {
        return mIcon;
    }

    public boolean isEnabled() {
        return mEnabled == "1";
    }

    /**
     * Only the strings "1" (enabled) and "2" (disabled) are ever written; getEnabedId returns this
     * raw string.
     */
    public void setEnabled(boolean enabled) {
        if (enabled)
            this.mEnabled = "1";
        else
            this.mEnabled = "2";
    }

    public String getEnabedId() {
        return mEnabled;
    }

    /**
     * Returns the stored list itself, so callers that edit it change this object.
     */
    public ArrayList<Integer> getListKeywordId() {
        return listKeywordId;
    }

    public void setListKeywordId(ArrayList<Integer> listKeywordId) {
        this.listKeywordId = listKeywordId;
    }

    /**
     * The flash count shown as the row badge in the app list.
     */
    public int getCount() {
        return mCountFlicker;
    }

    public void setCount(int mCountFlicker) {
        this.mCountFlicker = mCountFlicker;
    }

    public int getTimeFlicker() {
        return mTimeFlicker;
    }

    public void setTimeFlicker(int mTimeFlicker) {
        this.mTimeFlicker = mTimeFlicker;
    }

    public int getTimeBetweenFlicker() {
        return mTimeBetweenFlicker;
    }

    public void setTimeBetweenFlicker(int mTimeBetweenFlicker) {
        this.mTimeBetweenFlicker = mTimeBetweenFlicker;
    }

}
