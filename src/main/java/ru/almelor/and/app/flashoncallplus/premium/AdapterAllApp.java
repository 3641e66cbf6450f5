/*
 * Binds a list of AppInstall entries to list rows showing the app's icon, name, a status line and
 * a flash-count badge. A row's child views are looked up once when it is inflated and cached in a
 * holder stored as the row's tag, so recycled rows skip the lookups. Icons come from the
 * PackageManager, with a fallback image when the package is not found. Keyword ids on each entry
 * are turned into names through EventsFactory. The enabled and alarm flags decide which status
 * text and badge are shown.
 */
package ru.almelor.and.app.flashoncallplus.premium;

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

import ru.almelor.and.app.flashoncallplus.AppInstall;
import ru.almelor.and.app.flashoncallplus.EventsFactory;
import ru.almelor.and.app.flashoncallplus.R;

public class AdapterAllApp extends ArrayAdapter<AppInstall> {

    private ArrayList<AppInstall> mListAllApp;
    private Context mContext;
    private int resLayout;
    /**
     * Resolves keyword ids to keyword objects whose names build the status text.
     */
    EventsFactory eventsFactory;


    public AdapterAllApp(Context context, int resource, ArrayList<AppInstall> listAllApp) {
        super(context, resource, listAllApp);
        this.mListAllApp = listAllApp;
        resLayout = resource;
        mContext = context;
        eventsFactory = EventsFactory.getInstance(context);
    }


    /**
     * Because convertView may be a recycled row, every branch below sets the status text, count
     * text and badge image, so no value from an earlier entry stays visible.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        DrawerHolder holder;

        if(row == null){
            LayoutInflater inflater = LayoutInflater.from(mContext);
            row = inflater.inflate(resLayout, parent, false);

            holder = new DrawerHolder();
            holder.iconApp = row.findViewById(R.id.ivAppIcon);
            holder.tvAppName = row.findViewById(R.id.tvAppName);
            holder.tvAppStatus = row.findViewById(R.id.tvAppStatus);
            holder.lvAllApp = row.findViewById(R.id.lvAllApp);

            holder.tvCountFlash = row.findViewById(R.id.tvCountFlash);
            holder.ivCountFlash = row.findViewById(R.id.ivCountFlash);

            row.setTag(holder);
        }
        else{
            holder = (DrawerHolder)row.getTag();
        }

        AppInstall rowAllAppRow = mListAllApp.get(position);


        // A null result means the package name was not found, so the removed-app image is shown
        // instead.
        Drawable d = getIconByPackage(rowAllAppRow.getPackageName());
        if ( d != null){
            holder.iconApp.setImageDrawable(d);
        }
        else {
            holder.iconApp.setImageResource(R.drawable.removed_app);
        }

        holder.tvAppName.setText(rowAllAppRow.getAppName());

        StringBuilder keywordText = new StringBuilder();

        // Joins keyword names with ", " and ends the last with a period, for example
        // "Messages, Likes." An empty list leaves the text empty.
        for (int i = 0; i < rowAllAppRow.getListKeywordId().size(); i++){
            if (i == rowAllAppRow.getListKeywordId().size() - 1){
                keywordText.append(eventsFactory.getKeyword(rowAllAppRow.getListKeywordId().get(i)).getName() + ".");
            } else {
                keywordText.append(eventsFactory.getKeyword(rowAllAppRow.getListKeywordId().get(i)).getName() + ", ");
            }
        }

        // Three cases: disabled shows the "off" text with no count, enabled alarm shows the alarm
        // text and badge, and enabled non-alarm shows the keywords and count.
        if(rowAllAppRow.isEnabled()){

            if(rowAllAppRow.isAlarm()){
                holder.tvAppStatus.setText(mContext.getResources().getString(R.string.flash_on_alarm));
                holder.tvCountFlash.setText("");
                holder.ivCountFlash.setImageResource(R.drawable.flash_alarm_bg);
            }
            else {
                // No keywords give length 0 and the not-selected message. One keyword "Likes"
                // gives "Likes.", length 6, so the event text plus " Likes." is shown.
                if (keywordText.length() < 2)
                    holder.tvAppStatus.setText(mContext.getResources().getString(R.string.not_select_event_for_flash));
                else
                    holder.tvAppStatus.setText(mContext.getResources().getString(R.string.flash_on_event) + " " + keywordText);

                // Appending "" turns the count into a String, because setText with an int would
                // treat it as a string resource id.
                holder.tvCountFlash.setText(rowAllAppRow.getCount() + "");
                holder.ivCountFlash.setImageResource(R.drawable.flash_count_bg);
            }
        }
        else {
            holder.tvAppStatus.setText(mContext.getResources().getString(R.string.flash_something_other_off));
            holder.tvCountFlash.setText("");
            holder.ivCountFlash.setImageResource(R.drawable.flash_no_count);
        }




        return row;
    }


    /**
     * Caches the child views found in one inflated row.
     */
    private class DrawerHolder{
        ImageView iconApp;
        TextView tvAppName;
        TextView tvAppStatus;
        LinearLayout lvAllApp;

        TextView tvCountFlash;
        ImageView ivCountFlash;

    }

    /**
     * Returns null when the package name is not found; the exception is printed and not rethrown.
     */
    private Drawable getIconByPackage(String packageName){
        PackageManager pManager = mContext.getPackageManager();
        Drawable d = null;
        try {
            d = pManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return d;
    }

}
