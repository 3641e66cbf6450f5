/*
 * Fills a RecyclerView with app cards built from ItemApp entries, each showing name, uppercased
 * price, description, rating and icon, with the new badge and the quick-start button shown only
 * when the item's flags are set. Tapping a card goes through openApp to the app's store listing,
 * while the quick-start button goes through onClickItem to the mini game launcher. On the first
 * game launch, judged by isNewGame as no words found yet, a language dialog stores the choice in
 * AppPreferences before MiniGame starts. Later launches start it straight away.
 */
package ru.almelor.and.app.flashoncallplus.custom_adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.almelor.and.app.flashoncallplus.AppPreferences;
import ru.almelor.and.app.flashoncallplus.R;
import ru.almelor.and.app.flashoncallplus.mini_game.AdapterMenuLang;
import ru.almelor.and.app.flashoncallplus.mini_game.GameLevel;
import ru.almelor.and.app.flashoncallplus.mini_game.LanguageItem;
import ru.almelor.and.app.flashoncallplus.mini_game.MiniGame;
import ru.almelor.and.app.flashoncallplus.objects.ItemApp;

/**
 * Lists the developer's apps from a mixed item list; only ItemApp entries get a view, and any
 * other object falls through to view type ITEM_APP.
 */
public class RecyclerAdapterOurApps extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes switched on in onCreateViewHolder and onBindViewHolder; getItemViewType only
     * ever returns ITEM_APP.
     */
    private static final int ITEM_APP = 0;
    private static final int ITEM_ADS = 1;

    /**
     * The caller's list, held by reference and read on every bind and count, so the adapter always
     * reflects its current contents.
     */
    private final List<Object> mRecyclerViewItems;
    private final Activity activity;
    /**
     * Application context, used for preferences, the language adapter and the MiniGame intent;
     * activity is kept separately for inflating the dialog and starting activities.
     */
    private final Context mContext;
    private AppPreferences appPref = AppPreferences.getInstance();

    /**
     * Kept as a field so the language list's click handler, which is created before the dialog is
     * built, can dismiss it later.
     */
    private Dialog dialogLanguage;

    public RecyclerAdapterOurApps(Activity activity, @NonNull List<Object> recyclerViewItems) {
        mContext = activity.getApplicationContext();
        this.activity = activity;
        this.mRecyclerViewItems = recyclerViewItems;
    }

    /**
     * Caches the card's views once per inflated layout so binding does not repeat findViewById
     * lookups.
     */
    public class MenuItemViewHolder extends RecyclerView.ViewHolder {

        private TextView tvAppName;
        private TextView tvAppCost;
        private TextView tvAppRate;
        private TextView tvAppDescription;
        private ImageView ivAppIcon;
        private ImageView ivAppIsNew;
        private RatingBar rbAppRate;
        private LinearLayout llApp;
        private Button btnFastStart;

        public MenuItemViewHolder(View v) {
            super(v);

            tvAppName = v.findViewById(R.id.tvAppName);
            tvAppCost = v.findViewById(R.id.tvAppCost);
            tvAppRate = v.findViewById(R.id.tvAppRate);
            tvAppDescription = v.findViewById(R.id.tvAppDescription);

            ivAppIcon = v.findViewById(R.id.ivAppIcon);
            ivAppIsNew = v.findViewById(R.id.ivAppIsNew);

            rbAppRate = v.findViewById(R.id.rbAppRate);
            llApp = v.findViewById(R.id.llApp);
            btnFastStart = v.findViewById(R.id.btnFastStart);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object recyclerViewItem = mRecyclerViewItems.get(position);
        if (recyclerViewItem instanceof ItemApp) {
            return ITEM_APP;
        }
        return ITEM_APP;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated with attachToRoot false because RecyclerView attaches the
        // returned view itself.
        switch (viewType) {
            case ITEM_APP:
                View layoutView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_app, parent, false);
                return new MenuItemViewHolder(layoutView);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The view type is recomputed from the position rather than read from the holder, so the
        // cast below follows the same rule that chose the layout.
        int viewType = getItemViewType(position);

        switch (viewType) {
            case ITEM_APP:
                final MenuItemViewHolder menuHolder = (MenuItemViewHolder) holder;
                final ItemApp itemApp = (ItemApp) mRecyclerViewItems.get(position);
                menuHolder.tvAppName.setText(itemApp.getNameApp());
                menuHolder.tvAppCost.setText(itemApp.getPrice().toUpperCase());
                menuHolder.tvAppDescription.setText(itemApp.getDescription());
                menuHolder.tvAppRate.setText(itemApp.getRating() + "");
                menuHolder.rbAppRate.setRating(itemApp.getRating());
                menuHolder.ivAppIcon.setImageResource(itemApp.getIconId());
                menuHolder.ivAppIsNew.setVisibility(itemApp.isNew() ? View.VISIBLE : View.GONE);
                menuHolder.btnFastStart.setVisibility(itemApp.isFastStart() ? View.VISIBLE : View.GONE);

                // Both listeners are set again on every bind, so a recycled holder drops the
                // previous item's handlers and captures this position's itemApp.
                menuHolder.btnFastStart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickItem(itemApp);
                    }
                });

                menuHolder.llApp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openApp(itemApp.getPackageId());
                    }
                });
                break;
            default:
                break;
        }
    }

    private void onClickItem(ItemApp itemApp) {
        // Only the ONE_PIC_MANY_WORD app has a quick-start action, the mini game; quick-start
        // clicks on any other id do nothing.
        if (itemApp.getAppId() == ItemApp.ONE_PIC_MANY_WORD) preStartGameOnePic();
    }

    /**
     * Shows a two-entry language picker when the game has no progress yet; choosing an entry saves
     * the language, closes the dialog and starts the game. With progress, the game starts at once
     * and the stored language is kept.
     */
    private void preStartGameOnePic() {
        if (isNewGame()) {
            ArrayList<LanguageItem> listLanguage = new ArrayList<>();
            listLanguage.add(new LanguageItem("Русский", R.drawable.flag_ru));
            listLanguage.add(new LanguageItem("English", R.drawable.flag_en));
            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_lang, null);
            ListView lvLanguage = view.findViewById(R.id.lvSelectLanguage);
            AdapterMenuLang adapterMenuLang = new AdapterMenuLang(mContext, R.layout.item_lang, listLanguage);
            lvLanguage.setAdapter(adapterMenuLang);
            lvLanguage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                    // The position maps to a stored code: 0 gives 1 and 1 gives 2, matching the
                    // order the two entries were added above; other positions save nothing.
                    switch (position) {
                        case 0:
                            appPref.setMiniGameLanguage(mContext, 1);
                            break;
                        case 1:
                            appPref.setMiniGameLanguage(mContext, 2);
                            break;
                    }
                    // The dialog is closed before MiniGame is started so it does not stay over the
                    // adapter's activity.
                    dialogLanguage.dismiss();
                    startOnePic();
                }
            });
            dialogLanguage = new AlertDialog.Builder(activity)
                    .setView(view)
                    .create();
            dialogLanguage.show();
        } else {
            startOnePic();
        }
    }

    private void startOnePic() {
        Intent i = new Intent(mContext, MiniGame.class);
        activity.startActivity(i);
    }

    /**
     * Starts from a fresh GameLevel and switches to the saved one only when it exists and holds
     * more than zero words. Example: a saved level with 0 words is ignored, so the fresh level's
     * found count decides; the game counts as new when that count is 0.
     */
    private boolean isNewGame() {
        GameLevel mGameLevel = new GameLevel(mContext);
        if (appPref.getMiniGameOnePic(mContext) != null && appPref.getMiniGameOnePic(mContext).getCountWord() > 0) {
            mGameLevel = appPref.getMiniGameOnePic(mContext);
        }
        return mGameLevel.getCountFound() == 0;
    }

    /**
     * The market scheme opens the store app; when nothing on the device handles it, startActivity
     * throws ActivityNotFoundException and the same listing is opened as an https page instead.
     */
    private void openApp(String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    @Override
    public int getItemCount() {
        // The count is the whole list size, including entries that are not ItemApp.
        return mRecyclerViewItems.size();
    }
}
