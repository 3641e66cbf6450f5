/*
 * Shows LanguageItem entries as rows with a title and a flag image, using the layout resource
 * given to the constructor. It reuses rows the same way as AdapterFlashSide: it inflates a view
 * only when none is passed in and keeps the looked-up children in a DrawerHolder in the view's
 * tag.
 */
package ru.almelor.and.app.flashoncallplus.custom_adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.almelor.and.app.flashoncallplus.R;
import ru.almelor.and.app.flashoncallplus.objects.LanguageItem;

public class AdapterMenuLang extends ArrayAdapter<LanguageItem> {

    // поля
    Context context;
    /**
     * This layout must contain tvLangFlag and ivLangFlag. Otherwise findViewById returns null and
     * the setText call below throws.
     */
    int res;
    ArrayList<LanguageItem> list;

    // конструктор
    public AdapterMenuLang(Context context, int resource, ArrayList<LanguageItem> listItem) {
        super(context, resource, listItem);
        this.context = context;
        this.res = resource;
        this.list = listItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        DrawerHolder holder;
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            v = vi.inflate(res, parent, false);

            // инициилизация элементов вью холдера
            holder = new DrawerHolder();
            holder.tvLangFlag = v.findViewById(R.id.tvLangFlag);
            holder.ivLangFlag = v.findViewById(R.id.ivLangFlag);
            v.setTag(holder);
        } else
            holder = (DrawerHolder) v.getTag();

        // установка значений
        LanguageItem languageItem = list.get(position);
        // Both values are set on each call, so a recycled row never shows the previous language.
        holder.tvLangFlag.setText(languageItem.getTitle());

        // getResFlag is used as a drawable resource id.
        holder.ivLangFlag.setImageResource(languageItem.getResFlag());
        return v;
    }

    // внутренний класс, вью холдер
    private class DrawerHolder {
        TextView tvLangFlag;
        ImageView ivLangFlag;
    }

}
