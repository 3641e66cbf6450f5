/*
 * Fills a list with one row per ItemApp from the item_app layout and handles two kinds of tap. A
 * tap on the row body opens that app's store page. The fast-start button, shown only for items
 * that enable it, may start the bundled MiniGame activity. Before the game starts while no word
 * has been found yet, a language picker dialog stores the chosen language through AppPreferences
 * and then starts the game. The Activity given to the constructor is used to start activities and
 * to build the dialog. The two fonts are loaded once in the constructor and applied only when a
 * row is first inflated.
 */
package ru.almelor.and.app.flashoncallplus.custom_adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

import ru.almelor.and.app.flashoncallplus.AppPreferences;
import ru.almelor.and.app.flashoncallplus.R;
import ru.almelor.and.app.flashoncallplus.mini_game.AdapterMenuLang;
import ru.almelor.and.app.flashoncallplus.mini_game.GameLevel;
import ru.almelor.and.app.flashoncallplus.mini_game.LanguageItem;
import ru.almelor.and.app.flashoncallplus.mini_game.MiniGame;
import ru.almelor.and.app.flashoncallplus.objects.ItemApp;

public class AdapterApps extends ArrayAdapter<ItemApp> {
	
	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups; it is stored as
	 * the row's tag when the row is inflated and read back when convertView is reused.
	 */
	private class Holder {
		TextView tvAppName;
		TextView tvAppCost;
		TextView tvAppDescription;
		LinearLayout llApp;
		TextView tvAppRate;
		ImageView ivAppIcon;
		RatingBar rbAppRate;
		Button btnFastStart;
	}

    /**
     * Replaced in the constructor by the caller's own list, not a copy, so getView reads whatever
     * that list holds at bind time.
     */
    ArrayList<ItemApp> listMenu = new ArrayList<ItemApp>();
    
    AppPreferences appPref = AppPreferences.getInstance();
    
    Context context;
    Activity activity;
    Typeface tfRobotoMedium;
    Typeface tfRobotoBoldCond;

    public AdapterApps(Context context, int resource, ArrayList<ItemApp> objects, Activity activity) {
        super(context, resource, objects);
        listMenu = objects;
        this.context = context;
        this.activity = activity;
        tfRobotoMedium = Typeface.createFromAsset(context.getAssets(), "RobotoMedium.ttf");
        tfRobotoBoldCond = Typeface.createFromAsset(context.getAssets(), "RobotoCondBold.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	View row;
    	Holder viewHolder = null;
    	
    	// Only a freshly inflated row gets its fonts set here; a recycled row already carries
    	// them, so the else branch just recovers its Holder.
    	if(convertView == null) {
    		LayoutInflater inflater = LayoutInflater.from(getContext());
    		row = inflater.inflate(R.layout.item_app, parent, false);
    		
    		viewHolder = new Holder();
    		viewHolder.tvAppName = row.findViewById(R.id.tvAppName);
    		viewHolder.tvAppCost = row.findViewById(R.id.tvAppCost);
    		viewHolder.tvAppDescription = row.findViewById(R.id.tvAppDescription);
    		viewHolder.tvAppRate = row.findViewById(R.id.tvAppRate);
    		viewHolder.ivAppIcon = row.findViewById(R.id.ivAppIcon);
    		viewHolder.llApp = row.findViewById(R.id.llApp);
    		viewHolder.rbAppRate = row.findViewById(R.id.rbAppRate);
    		viewHolder.btnFastStart = row.findViewById(R.id.btnFastStart);
    		
    		viewHolder.tvAppName.setTypeface(tfRobotoBoldCond);
    		viewHolder.tvAppCost.setTypeface(tfRobotoMedium);
    		viewHolder.tvAppDescription.setTypeface(tfRobotoMedium);
    		viewHolder.tvAppRate.setTypeface(tfRobotoMedium);
    		
    		row.setTag(viewHolder);
    	}
    	else {
    		row = convertView;
    		viewHolder = (Holder) row.getTag();
    	}
    	
    	final ItemApp itemApp = listMenu.get(position);
    	viewHolder.tvAppName.setText(itemApp.getNameApp().toUpperCase());
    	viewHolder.tvAppCost.setText(itemApp.getPrice());
    	viewHolder.tvAppDescription.setText(itemApp.getDescription());
    	viewHolder.tvAppRate.setText(""+itemApp.getRating());
    	viewHolder.rbAppRate.setRating(itemApp.getRating());
    	viewHolder.ivAppIcon.setImageResource(itemApp.getIconId());
    	// Every bound value, including the background and the button visibility, is written on
    	// each call because a recycled row still shows the previous item's state.
    	viewHolder.llApp.setBackgroundResource((itemApp.isNew() ? R.drawable.item_app_bg_new : R.drawable.item_app_bg));
    	
    	viewHolder.btnFastStart.setVisibility((itemApp.isFastStart() ? View.VISIBLE : View.GONE));
    	// Listeners are replaced on every bind and capture the final itemApp, so a recycled row
    	// never acts on the item it showed before.
    	viewHolder.btnFastStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickItem(itemApp);
			}
		});
    	
    	viewHolder.llApp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openApp(itemApp.getPackageId());
			}
		});
    	
        return row;
    }
    
    /**
     * Only the ONE_PIC_MANY_WORD app has a fast-start action; any other id makes the button do
     * nothing.
     */
    private void onClickItem(ItemApp app) {
    	int appId = app.getAppId();
    	
    	switch(appId) {
			case ItemApp.ONE_PIC_MANY_WORD:
				preStartGameOnePic();
				break;
			default:
				break;
    	}
    }
    
    /**
     * Kept as a field so the item-click listener built in preStartGameOnePic can dismiss it; it is
     * assigned before show(), so it is set before any click can arrive.
     */
    Dialog dialogLanguage;
    private void preStartGameOnePic() {
    	if(isNewGame()) {
    		ArrayList<LanguageItem> listLang = new ArrayList<LanguageItem>();
    		listLang.add(new LanguageItem("Русский", R.drawable.flag_ru));
    		listLang.add(new LanguageItem("English", R.drawable.flag_en));
    		
    		LayoutInflater li = activity.getLayoutInflater();
    		View dialogView = li.inflate(R.layout.dialog_lang, null);
    		
    		ListView lvLanguage = dialogView.findViewById(R.id.lvSelectLanguage);
            AdapterMenuLang mAdapter = new AdapterMenuLang(context, R.layout.item_lang, listLang);
            lvLanguage.setAdapter(mAdapter);
            // Position 0 stores language 1 and position 1 stores 2, matching the order the two
            // entries were added above; any other position stores nothing but still closes the
            // dialog and starts the game.
            lvLanguage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if(position == 0) // ru
						appPref.setMiniGameLanguage(context, 1);
					else {
						if(position == 1) // eng
							appPref.setMiniGameLanguage(context, 2);
					}
					
					dialogLanguage.dismiss();
					
					startOnePic();
				}
			});
    		
    		dialogLanguage = new AlertDialog.Builder(activity)
    									.setView(dialogView)
    									.create();
    		dialogLanguage.show();
    	}
    	else
    		startOnePic();
    }
    
	private void startOnePic() {
		Intent toOnePic = new Intent(context, MiniGame.class);
		activity.startActivity(toOnePic);
	}
    
    /**
     * Uses the saved level only when it exists and has at least one word; otherwise the answer
     * comes from a freshly constructed GameLevel. The game counts as new when its found count is
     * 0, and that is what makes preStartGameOnePic show the language picker.
     */
    private boolean isNewGame() {
    	GameLevel levSave = new GameLevel(context);
    	
    	if(appPref.getMiniGameOnePic(context) != null && appPref.getMiniGameOnePic(context).getCountWord() > 0)
    		levSave = appPref.getMiniGameOnePic(context);
    	
    	return (levSave.getCountFound() == 0);
    }
    
    /**
     * Tries the market: URI first; if no installed activity handles it, the
     * ActivityNotFoundException branch opens the same package's Google Play web page instead, and
     * a failure there is not caught.
     */
    private void openApp(String packageId) {
    	try  {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageId)));
		} catch (ActivityNotFoundException anfe)  {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packageId)));
		}
    }

}
