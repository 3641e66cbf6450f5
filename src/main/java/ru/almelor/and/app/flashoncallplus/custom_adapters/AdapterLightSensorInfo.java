/*
 * Shows light-sensor info entries as title and value rows from item_light_sensor_info. Both texts
 * are blue for recommended entries and dark grey for the rest. A Holder stored as the row tag lets
 * recycled rows skip view lookups, and each call re-reads the entry at its position from the list
 * the constructor was given.
 */
package ru.almelor.and.app.flashoncallplus.custom_adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.almelor.and.app.flashoncallplus.AppPreferences;
import ru.almelor.and.app.flashoncallplus.R;
import ru.almelor.and.app.flashoncallplus.objects.ItemLightSensorInfo;

public class AdapterLightSensorInfo extends ArrayAdapter<ItemLightSensorInfo> {
	
	private class Holder {
		TextView tvLightSensorName;
		TextView tvLightSensorValue;
	}

    ArrayList<ItemLightSensorInfo> listMenu = new ArrayList<ItemLightSensorInfo>();
    
    AppPreferences appPref = AppPreferences.getInstance();
    
    Context context;

    public AdapterLightSensorInfo(Context context, int resource, ArrayList<ItemLightSensorInfo> objects) {
        super(context, resource, objects);
        listMenu = objects;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	View row;
    	Holder viewHolder = null;
    	
    	if(convertView == null) {
    		LayoutInflater inflater = LayoutInflater.from(getContext());
    		row = inflater.inflate(R.layout.item_light_sensor_info, parent, false);
    		
    		viewHolder = new Holder();
    		viewHolder.tvLightSensorName = row.findViewById(R.id.tvLightSensorName);
    		viewHolder.tvLightSensorValue = row.findViewById(R.id.tvLightSensorValue);
    		
    		row.setTag(viewHolder);
    	}
    	else {
    		row = convertView;
    		viewHolder = (Holder) row.getTag();
    	}
    	
    	final ItemLightSensorInfo itemLightSensorInfo = listMenu.get(position);
    	viewHolder.tvLightSensorName.setText(itemLightSensorInfo.getTitle());
    	viewHolder.tvLightSensorValue.setText(itemLightSensorInfo.getValue());
    	// Colour is written in both branches because a recycled row keeps the colour of the item
    	// it showed last; without the else, non-recommended rows could stay blue after scrolling.
    	if(itemLightSensorInfo.isRecommended()) {
    		viewHolder.tvLightSensorName.setTextColor(Color.parseColor("#2980b9"));
    		viewHolder.tvLightSensorValue.setTextColor(Color.parseColor("#2980b9"));
    	}
    	else {
    		viewHolder.tvLightSensorName.setTextColor(Color.parseColor("#494949"));
    		viewHolder.tvLightSensorValue.setTextColor(Color.parseColor("#494949"));
    	}
    	
        return row;
    }

}
