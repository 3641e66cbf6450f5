/*
 * Holds three ints for a flash pattern: flicker time, time between flickers, and flicker count.
 * They are set once in the constructor and only read afterwards, and no unit or range is checked.
 */
package ru.almelor.and.app.flashoncallplus;

public class FlashTemplate {
    private int mFlickerTime;
    private int mTimeBetweenFlicker;
    private int mFlickerCount;

    public FlashTemplate(int mFlickerTime, int mTimeBetweenFlicker, int mFlickerCount) {
        this.mFlickerTime = mFlickerTime;
        this.mTimeBetweenFlicker = mTimeBetweenFlicker;
        this.mFlickerCount = mFlickerCount;
    }

    public int getFlickerTime() {
        return mFlickerTime;
    }

    public int getTimeBetweenFlicker() {
        return mTimeBetweenFlicker;
    }

    public int getFlickerCount() {
        return mFlickerCount;
    }
}
