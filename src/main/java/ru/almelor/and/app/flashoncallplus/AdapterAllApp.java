/*
 * Draws one list row per AppInstall: the app icon from PackageManager, its name, a status line and
 * a flash-count badge. Rows reuse inflated views through a DrawerHolder kept in the view tag. The
 * status line joins keyword names, looked up by id in the shared EventsFactory. Its wording
 * depends on whether the app is enabled and whether it flashes as an alarm.
 */
package ru.almelor.and.app.flashoncallplus;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterAllApp extends ArrayAdapter<AppInstall> {

    private ArrayList<AppInstall> mListAllApp;
    private int resLayout;
    private Context mContext;

    /**
     * Shared EventsFactory instance that turns the stored keyword ids into display names for the
     * status line.
     */
    EventsFactory eventsFactory;

    public AdapterAllApp(Context context, int resLayout, ArrayList<AppInstall> mListAllApp) {
        super(context, resLayout, mListAllApp);

        this.mListAllApp = mListAllApp;
        this.resLayout = resLayout;
        this.mContext = context;

        eventsFactory = EventsFactory.getInstance(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View item = convertView;
        DrawerHolder holder;

        if (item == null) {
            // создаем новый контейнер и инициализируем его
            item = LayoutInflater.from(mContext).inflate(resLayout, parent, false);

            holder = new DrawerHolder();

            holder.iconApp = item.findViewById(R.id.ivAppIcon);
            holder.tvAppName = item.findViewById(R.id.tvAppName);
            holder.tvAppStatus = item.findViewById(R.id.tvAppStatus);
            holder.lvAllApp = item.findViewById(R.id.lvAllApp);

            holder.tvCountFlash = item.findViewById(R.id.tvCountFlash);
            holder.ivCountFlash = item.findViewById(R.id.ivCountFlash);

            item.setTag(holder);
        } else {
            // получаем готовый контейнер
            holder = (DrawerHolder) item.getTag();
        }

        AppInstall appToItem = mListAllApp.get(position);

        // всё заполняем
        Drawable icon = getIconByPackage(appToItem.getPackageName());
        // A package that can no longer be found gives null, so the removed-app drawable is shown
        // instead of an icon.
        if (icon != null)
            holder.iconApp.setImageDrawable(icon);
        else
            holder.iconApp.setImageResource(R.drawable.removed_app);

        holder.tvAppName.setText(appToItem.getAppName());

        // Joins keyword names with a comma after each one and a period after the last; ids for
        // "Call", "SMS" give "Call, SMS.".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < appToItem.getListKeywordId().size(); i++) {
            if(i == appToItem.getListKeywordId().size()-1) {
                sb.append(eventsFactory
                        .getKeyword(appToItem.getListKeywordId().get(i))
                        .getName() + ".");
            } else
                sb.append(eventsFactory
                        .getKeyword(appToItem.getListKeywordId().get(i))
                        .getName() + ", ");
        }

        // Every branch sets the status text, count text and badge image, so a recycled row never
        // keeps values from another app.
        if(appToItem.isEnabled()) {
            if(appToItem.isAlarm()) {
                holder.tvAppStatus.setText(mContext.getResources().getString(R.string.flash_on_alarm));
                holder.tvCountFlash.setText("");
                holder.ivCountFlash.setImageResource(R.drawable.flash_alarm_bg);
            } else {
                // An empty keyword list leaves sb empty, which this check catches, so the row asks
                // the user to pick an event.
                if (sb.length() < 2)
                    holder.tvAppStatus.setText(mContext.getResources().getString(R.string.not_select_event_for_flash));
                else
                    holder.tvAppStatus.setText(mContext.getResources().getString(R.string.flash_on_event) + " " + sb);

                holder.tvCountFlash.setText("" + appToItem.getCount());
                holder.ivCountFlash.setImageResource(R.drawable.flash_count_bg);
            }
        } else {
            holder.tvAppStatus.setText(mContext.getResources().getString(R.string.flash_something_other_off));
            holder.tvCountFlash.setText("");
            holder.ivCountFlash.setImageResource(R.drawable.flash_no_count);
        }

        return item;
    }


    /**
     * Returns null instead of throwing when the package is not installed; the stack trace is only
     * printed.
     */
    private Drawable getIconByPackage(String packageName) {
        PackageManager packageManager = mContext.getPackageManager();
        try {
            return packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Caches the row's child views so getView does not repeat findViewById on recycled rows.
     */
    private class DrawerHolder {

        ImageView iconApp;
        TextView tvAppName, tvAppStatus;
        LinearLayout lvAllApp;

        TextView tvCountFlash;
        ImageView ivCountFlash;
    }

}
