/*
 * Binds LanguageItem entries to list rows, each showing a language title beside its flag image.
 * getView inflates a row only when no recycled view is supplied. It caches the TextView and
 * ImageView in a holder kept as the view's tag, so recycled rows are rebound without new lookups.
 */
package ru.almelor.and.app.flashoncallplus.mini_game;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.almelor.and.app.flashoncallplus.R;

/**
 * Язык игры
 */
public class AdapterMenuLang extends ArrayAdapter<LanguageItem> {
    Context context;
    int res;
    ArrayList<LanguageItem> list;


    public AdapterMenuLang(Context context, int resource, ArrayList<LanguageItem> list) {
        super(context, resource, list);
        this.context = context;
        res = resource;
        this.list = list;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerHolder drawerHolder;
        // A recycled view carries a holder because every view this adapter returns passed through
        // this branch first.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(res, parent, false);
            drawerHolder = new DrawerHolder();
            drawerHolder.tvLangFlag = convertView.findViewById(R.id.tvLangFlag);
            drawerHolder.ivLangFlag = convertView.findViewById(R.id.ivLangFlag);
            convertView.setTag(drawerHolder);
        } else {
            drawerHolder = (DrawerHolder) convertView.getTag();
        }
        LanguageItem item = list.get(position);
        drawerHolder.tvLangFlag.setText(item.getTitle());
        // getResFlag must be a drawable resource id, since setImageResource resolves the int
        // against the app resources.
        drawerHolder.ivLangFlag.setImageResource(item.getResFlag());


        return convertView;
    }


    private class DrawerHolder {
        TextView tvLangFlag;
        ImageView ivLangFlag;
    }
}
