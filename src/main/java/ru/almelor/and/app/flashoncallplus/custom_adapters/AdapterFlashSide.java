/*
 * Shows FlashSide items as list rows, each with a title and an icon. The title text comes from a
 * string resource id and the icon from a drawable id. A row view is inflated only when none can be
 * reused, and a Holder kept in the view's tag saves the child lookups on later calls.
 */
package ru.almelor.and.app.flashoncallplus.custom_adapters;

import android.content.Context;
import android.graphics.Typeface;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.almelor.and.app.flashoncallplus.R;
import ru.almelor.and.app.flashoncallplus.objects.FlashSide;

public class AdapterFlashSide extends ArrayAdapter<FlashSide> {

    // поля
    private List<FlashSide> listFlashSide;
    /**
     * Loaded once per adapter from assets and applied only when a row is inflated. Recycled rows
     * already carry it.
     */
    private Typeface typefaceMedium;

    // конструктор
    public AdapterFlashSide(Context context, int resource, List<FlashSide> items) {
        super(context, resource, items);
        // getView reads items through this reference rather than getItem.
        this.listFlashSide = items;
        typefaceMedium = Typeface.createFromAsset(context.getAssets(),
                "RobotoMedium.ttf");
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        Holder holder;
        // A null convertView means there is no row to reuse, so one is inflated from
        // item_simple_menu. Otherwise the tag is cast back to Holder, which relies on every
        // recycled view having come from this method.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.item_simple_menu, parent, false);
            // инициилизация элементов вью холдера
            holder = new Holder();
            holder.tvTitleSimple = v.findViewById(R.id.tvTitleSimple);
            holder.ivSimpleMenu = v.findViewById(R.id.ivSimpleMenu);
            holder.tvTitleSimple.setTypeface(typefaceMedium);
            v.setTag(holder);
        } else
            holder = (Holder) v.getTag();

        // установка значений
        FlashSide flashSide = listFlashSide.get(position);
        // The title and icon are set on every call, reused rows included, so nothing from the
        // previous item stays visible.
        holder.tvTitleSimple.setText(getContext().getString(flashSide.getItemTitleId()));

        holder.ivSimpleMenu.setImageResource(flashSide.getResIcon());
        return v;
    }

    // внутренний класс, вью холдер
    private class Holder {
        TextView tvTitleSimple;
        ImageView ivSimpleMenu;
    }

}
