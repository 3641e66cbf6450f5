/*
 * One weekly time window: a day code with a start and an end hour and minute. Single days use
 * codes 14–20 and day groups use 11–13. Nothing checks that hours and minutes are in range or that
 * the start comes before the end. The no-argument constructor leaves every field at 0, which
 * matches no day code. getListWeekday and convertDaytoStr give the selectable codes and their
 * localized labels.
 */
package ru.almelor.and.app.flashoncallplus;

import android.content.Context;

import java.util.ArrayList;

public class ItemTimeNotWork {
    public static final int MO = 14;
    public static final int TU = 15;
    public static final int WE = 16;
    public static final int TH = 17;
    public static final int FR = 18;
    public static final int SA = 19;
    public static final int SU = 20;
    public static final int MO_FR = 11;
    public static final int MO_SU = 12;
    public static final int SA_SU = 13;

    private int day;
    private int hourStart;
    private int minuteStart;
    private int hourEnd;
    private int minuteEnd;
    /**
     * Values are stored exactly as given.
     */
    public ItemTimeNotWork(int day, int hourStart, int minuteStart, int hourEnd, int minuteEnd){
        this.day = day;
        this.hourStart = hourStart;
        this.minuteStart = minuteStart;
        this.hourEnd = hourEnd;
        this.minuteEnd = minuteEnd;

    }

    public ItemTimeNotWork(){

    }
    public int getDay() {
        return day;
    }

    /**
     * Labels the day argument, not this item's day field. For example, 12 returns the MO_SU
     * resource text, while 0 or any unknown code returns an empty string.
     */
    public String convertDaytoStr(Context ctx, int day){
        String strDay = "";
        switch (day){
            case MO_FR:
                strDay = getStrRes(ctx, R.string.MO_FR);
                break;
            case MO_SU:
                strDay = getStrRes(ctx, R.string.MO_SU);
                break;
            case SA_SU:
                strDay = getStrRes(ctx, R.string.SA_SU);
                break;
            case MO:
                strDay = getStrRes(ctx, R.string.MO);
                break;
            case TU:
                strDay = getStrRes(ctx, R.string.TU);
                break;
            case WE:
                strDay = getStrRes(ctx, R.string.WE);
                break;
            case TH:
                strDay = getStrRes(ctx, R.string.TH);
                break;
            case FR:
                strDay = getStrRes(ctx, R.string.FR);
                break;
            case SA:
                strDay = getStrRes(ctx, R.string.SA);
                break;
            case SU:
                strDay = getStrRes(ctx, R.string.SU);

            default:
                break;
        }
        return strDay;

    }

    /**
     * Builds a new list on each call, with the groups first (MO_SU, MO_FR, SA_SU) and then Monday
     * to Sunday. A position in the list is not the code: index 0 holds 12 and index 3 holds 14.
     */
    public ArrayList<Integer> getListWeekday(){
        ArrayList<Integer> listWeekday = new ArrayList<>();
        listWeekday.add(MO_SU);
        listWeekday.add(MO_FR);
        listWeekday.add(SA_SU);
        listWeekday.add(MO);
        listWeekday.add(TU);
        listWeekday.add(WE);
        listWeekday.add(TH);
        listWeekday.add(FR);
        listWeekday.add(SA);
        listWeekday.add(SU);
        return listWeekday;
    }

    public int getHourStart() {
        return hourStart;
    }

    public int getMinuteStart() {
        return minuteStart;
    }

    public int getHourEnd() {
        return hourEnd;
    }

    public int getMinuteEnd() {
        return minuteEnd;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setHourStart(int hourStart) {
        this.hourStart = hourStart;
    }

    public void setMinuteStart(int minuteStart) {
        this.minuteStart = minuteStart;
    }

    public void setHourEnd(int hourEnd) {
        this.hourEnd = hourEnd;
    }

    public void setMinuteEnd(int minuteEnd) {
        this.minuteEnd = minuteEnd;
    }


    /**
     * Reads through ctx's resources, so the text follows that context's current locale.
     */
    private String getStrRes(Context ctx, int id){
        return ctx.getResources().getString(id);
    }

}
