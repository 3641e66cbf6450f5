/*
 * Binds each HintMenu entry to a row of the hint menu list, showing its title and its price. Rows
 * are inflated only when no recycled view is supplied. The two looked-up TextViews are kept in a
 * holder stored as the row's tag, so later calls with a recycled row skip the lookups.
 */
package ru.almelor.and.app.flashoncallplus.mini_game;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.almelor.and.app.flashoncallplus.R;

/**
 * Адаптер для меню Hint
 */
public class AdapterMenuHint extends ArrayAdapter<HintMenu> {
    Context context;
    int res;
    ArrayList<HintMenu> list;


    public AdapterMenuHint(Context context, int resource, ArrayList<HintMenu> list) {
        super(context, resource, list);
        this.context = context;
        res = resource;
        this.list = list;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerHolder drawerHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(res, parent, false);
            drawerHolder = new DrawerHolder();
            drawerHolder.tvHintTitle = convertView.findViewById(R.id.tvHintTitle);
            drawerHolder.tvHintPrice = convertView.findViewById(R.id.tvHintPrice);

            convertView.setTag(drawerHolder);

        } else {
            drawerHolder = (DrawerHolder) convertView.getTag();
        }

        HintMenu item = list.get(position);
        // The price is joined with an empty string so the TextView receives text. Passing the int
        // directly would pick the setText overload that treats it as a string resource id.
        drawerHolder.tvHintPrice.setText(item.getPrice() + "");
        drawerHolder.tvHintTitle.setText(item.getTitle());

        return convertView;
    }


    private class DrawerHolder {
        TextView tvHintTitle, tvHintPrice;
    }
}
