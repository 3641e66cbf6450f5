/*
 * Lists DonateInApp tariffs, each drawn with the item_donate layout showing name, price,
 * description and logo. The entry whose id is "gold" is highlighted with a pale gold background,
 * and the others are white. Row views are reused through a Holder saved as the row tag.
 */
package ru.almelor.and.app.flashoncallplus.custom_adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.almelor.and.app.flashoncallplus.DonateInApp;
import ru.almelor.and.app.flashoncallplus.R;

public class AdapterPremiumTariffs extends ArrayAdapter<DonateInApp> {
	
	private class Holder {
		TextView tvDonateName;
		TextView tvDonatePrice;
		TextView tvDonateDescription;
		
		LinearLayout llDonate;
		
		ImageView ivLogoDonate;
	}

    ArrayList<DonateInApp> list = new ArrayList<DonateInApp>();

    public AdapterPremiumTariffs(Context context, int resource, ArrayList<DonateInApp> objects) {
        super(context, resource, objects);
        list = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	View row;
    	Holder viewHolder = null;
    	
    	// The item is fetched before the row is prepared; getView always inflates item_donate,
    	// whatever layout id was passed to the constructor.
    	final DonateInApp donate = list.get(position);
    	
    	if(convertView == null) {
    		LayoutInflater inflater = LayoutInflater.from(getContext());
    		row = inflater.inflate(R.layout.item_donate, parent, false);
    		
    		viewHolder = new Holder();
    		viewHolder.tvDonateName = row.findViewById(R.id.tvDonateName);
    		viewHolder.tvDonatePrice = row.findViewById(R.id.tvDonatePrice);
    		viewHolder.tvDonateDescription = row.findViewById(R.id.tvDonateDescription);
    		
    		viewHolder.llDonate = row.findViewById(R.id.llDonate);
    		
    		viewHolder.ivLogoDonate = row.findViewById(R.id.ivLogoDonate);
    		
    		row.setTag(viewHolder);
    	}
    	else {
    		row = convertView;
    		viewHolder = (Holder) row.getTag();
    	}
    	
    	
    	
    	viewHolder.tvDonateName.setText(donate.getName());
    	viewHolder.tvDonatePrice.setText(donate.getPrice());
    	viewHolder.tvDonateDescription.setText(donate.getDescription());
    	
    	// Both colours are set explicitly because recycled rows keep the last background; a null
    	// id from getIdDonate would make equals fail.
    	if(donate.getIdDonate().equals("gold"))
    		viewHolder.llDonate.setBackgroundColor(Color.parseColor("#F9DEA1"));
    	else
    		viewHolder.llDonate.setBackgroundColor(Color.parseColor("#ffffff"));
    	
    	viewHolder.ivLogoDonate.setImageResource(donate.getResId());
    	
        return row;
    }

}
