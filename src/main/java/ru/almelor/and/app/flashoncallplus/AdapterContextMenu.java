/*
 * Shows context menu items as rows with a title and an icon, inflating item_context_menu and
 * reusing rows through a Holder kept in the tag. The medium Roboto typeface is loaded once from
 * assets in the constructor. It is applied only when a row is first inflated, because recycled
 * rows keep it.
 */
package ru.almelor.and.app.flashoncallplus;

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

public class AdapterContextMenu extends ArrayAdapter<ContextMenuItem> {

    private List<ContextMenuItem> listMenuItem;
    private Context context;
    private int res;

    Typeface typefaceMedium;

    public AdapterContextMenu(Context context, int resource, List<ContextMenuItem> objects) {
        super(context, resource, objects);

        this.context= context;
        this.res=resource;
        this.listMenuItem = objects;

        typefaceMedium = Typeface.createFromAsset(context.getAssets(), "RobotoMedium.ttf");
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ContextMenuItem item = listMenuItem.get(position);

        Holder holder;

        if (convertView == null) {

            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_context_menu, parent, false);

            holder = new Holder();

            holder.tvItemName = convertView.findViewById(R.id.tvItemName);
            holder.ivItemIcon = convertView.findViewById(R.id.ivItemIcon);

            holder.tvItemName.setTypeface(typefaceMedium);

            convertView.setTag(holder);

        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.tvItemName.setText(item.getTitle());
        // getIcon must return a drawable resource id, since it is passed straight to
        // setImageResource.
        holder.ivItemIcon.setImageResource(item.getIcon());

        return convertView;
    }

    /**
     * Holds the title and icon views of one inflated row.
     */
    private class Holder {
        TextView tvItemName;
        ImageView ivItemIcon;
    }
}
