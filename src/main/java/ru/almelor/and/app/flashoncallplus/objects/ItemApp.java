/*
 * Describes one entry in a list of apps, filling all display data from a fixed table keyed by the
 * integer id passed to the constructor. The table supplies the icon resource, name, rating, price
 * text, install-count text, package id, description and two flags. Some names come from string
 * resources through the given Context, and others are literal text. Only ONE_PIC_MANY_WORD is
 * marked for fast start and points at the MiniGame class. After construction the object is
 * read-only through its getters.
 */
package ru.almelor.and.app.flashoncallplus.objects;

import android.content.Context;

import ru.almelor.and.app.flashoncallplus.R;
import ru.almelor.and.app.flashoncallplus.mini_game.MiniGame;

public class ItemApp {
    /**
     * Ids accepted by the constructor; no constant uses the value 3.
     */
    public static final int ONE_PIC_MANY_WORD = 0;
    public static final int FLASH_ON_CALL = 1;
    public static final int GEOREMINDER = 2;
    public static final int LIVECAM_WALLPAPER = 4;
    public static final int BATTERY_BAR = 5;
    public static final int TEXT_CONVERTER = 6;

    private int iconId;
    private String nameApp;
    private float rating;
    private String price;
    /**
     * Display text such as "15000+", or "-" when no count is shown.
     */
    private String counterLoadApp;
    private String packageId;
    /**
     * False unless the chosen case marks the entry as new.
     */
    private boolean isNew = false;
    private String description;
    private boolean isFastStart = false;
    /**
     * Class to launch directly; it stays null whenever isFastStart is false.
     */
    private Class fastStartClassName;
    private int appId;

    public ItemApp(Context context, int appId) {

        this.appId = appId;

        // An id with no matching case, including FLASH_ON_CALL, leaves iconId and rating at 0,
        // every String field null and both flags false.
        switch (this.appId){
            case ONE_PIC_MANY_WORD:

                iconId = R.drawable.app_onepic;
                nameApp = context.getString(R.string.app_name_onepic);
                rating = 4.8F;
                price = context.getString(R.string.app_free);
                counterLoadApp = "15000+";
                packageId = "onepic.manywords";
                description = context.getString(R.string.app_onepic_desc);
                isFastStart = true;
                fastStartClassName = MiniGame.class;
                break;

            case GEOREMINDER:

                iconId = R.drawable.app_georem;
                nameApp = "Georeminder";
                rating = 4.4F;
                price = context.getString(R.string.app_free);
                counterLoadApp = "50000+";
                packageId = "geo.reminder";
                description = context.getString(R.string.app_georem_desc);
                break;




            case LIVECAM_WALLPAPER:

                iconId = R.drawable.app_livecam;
                nameApp = context.getString(R.string.app_name_livecam);
                rating = 4.6F;
                isNew = true;
                price = context.getString(R.string.app_free);
                counterLoadApp = "5000+";
                packageId = "ru.evgdevapp.livecamwallpaper";
                description = context.getString(R.string.app_livecam_desc);
                break;


            case BATTERY_BAR:

                iconId = R.drawable.app_icon_batterybar;
                nameApp = context.getString(R.string.app_name_batterybar);
                rating = 4.8F;
                isNew = true;
                price = context.getString(R.string.app_free);
                counterLoadApp = "-";
                packageId = "ru.evgdevapp.batterybar";
                description = context.getString(R.string.app_battery_bar_desc);
                break;

            case TEXT_CONVERTER:

                iconId = R.drawable.app_text_converter;
                nameApp = "Text Converter";
                rating = 4.9F;
                isNew = true;
                price = context.getString(R.string.app_free);
                counterLoadApp = "-";
                packageId = "ru.evgdevapp.textconverter";
                description = context.getString(R.string.app_desc_textconverter);
                break;
        }

    }

    public int getIconId() {
        return iconId;
    }

    public String getNameApp() {
        return nameApp;
    }

    public float getRating() {
        return rating;
    }

    public String getPrice() {
        return price;
    }

    public String getCounterLoadApp() {
        return counterLoadApp;
    }

    public String getPackageId() {
        return packageId;
    }

    public boolean isNew() {
        return isNew;
    }

    public String getDescription() {
        return description;
    }

    public boolean isFastStart() {
        return isFastStart;
    }

    public Class getFastStartClassName() {
        return fastStartClassName;
    }

    public int getAppId() {
        return appId;
    }
}
