/*
 * Lists the periods when flashing is off, one row per ItemTimeNotWork, showing its weekday and a
 * from–to time range. A row is highlighted when its day equals today, or when
 * AppPreferences.isBetweenDay matches it against today; other rows get a neutral colour. Views are
 * reused through a Holder kept in the tag.
 */
package ru.almelor.and.app.flashoncallplus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

public class AdapterTimeNotWorkFlash extends ArrayAdapter<ItemTimeNotWork> {

    Context context;
    List<ItemTimeNotWork> list;

    int layout;

    Typeface tfRobotoMedium;

    AppPreferences appPref = AppPreferences.getInstance();

    public AdapterTimeNotWorkFlash(Context context, int resource, List<ItemTimeNotWork> objects) {
        super(context, resource, objects);

        this.context = context;
        this.layout = resource;
        this.list = objects;

        tfRobotoMedium = Typeface.createFromAsset(context.getAssets(), "RobotoMedium.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {

            convertView = LayoutInflater.from(context)
                    .inflate(layout, parent, false);

            holder = new Holder();

            holder.tvTimeNotWork = convertView.findViewById(R.id.tvTimeNotWork);
            holder.tvWeekday = convertView.findViewById(R.id.tvWeekday);
            holder.llItemMain = convertView.findViewById(R.id.llItemMain);

            holder.tvWeekday.setTypeface(tfRobotoMedium);
            holder.tvTimeNotWork.setTypeface(tfRobotoMedium);

            convertView.setTag(holder);

        } else {
            holder = (Holder) convertView.getTag();
        }

        ItemTimeNotWork itemTimeNotWork = list.get(position);

        holder.tvWeekday.setText(itemTimeNotWork.convertDaytoStr(context, itemTimeNotWork.getDay()));

        // Hours are printed as they are and minutes are padded to two digits. A start of 7:5 and
        // an end of 22:30 give "from 7:05 to 22:30", using the localized from/to words.
        String timeString = context.getString(R.string.from_time) + " " + itemTimeNotWork.getHourStart() + ":";

        if(itemTimeNotWork.getMinuteStart()<10) timeString += "0"+itemTimeNotWork.getMinuteStart();
        else timeString += itemTimeNotWork.getMinuteStart();

        timeString += " " + context.getString(R.string.to_time) + " " + itemTimeNotWork.getHourEnd() + ":";

        if(itemTimeNotWork.getMinuteEnd()<10) timeString += "0"+itemTimeNotWork.getMinuteEnd();
        else timeString += itemTimeNotWork.getMinuteEnd();

        holder.tvTimeNotWork.setText(timeString);

        // Calendar numbers days from Sunday=1 to Saturday=7; convertDayOfWeek maps that value
        // before it is compared with the item's day.
        int currentDayOfTheWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        // Both branches set a colour, so a recycled row loses any highlight left from an earlier
        // position.
        if((itemTimeNotWork.getDay() == appPref.convertDayOfWeek(currentDayOfTheWeek)) ||
                appPref.isBetweenDay(itemTimeNotWork.getDay(),
                        appPref.convertDayOfWeek(currentDayOfTheWeek)))
            holder.llItemMain.setBackgroundColor(Color.parseColor("#F2E7EC"));
        else
            holder.llItemMain.setBackgroundColor(Color.parseColor("#f7f7f8"));

        return convertView;
    }

    private class Holder {
        TextView tvWeekday, tvTimeNotWork;
        LinearLayout llItemMain;
    }
}
