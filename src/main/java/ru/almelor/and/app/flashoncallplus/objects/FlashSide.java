/*
 * Maps a flash-side preference value to the title string and the icon drawable shown for it in the
 * flash side settings list. The constructor resolves both once, and the getters return them.
 */
package ru.almelor.and.app.flashoncallplus.objects;

import ru.almelor.and.app.flashoncallplus.AppPreferences;
import ru.almelor.and.app.flashoncallplus.R;

public class FlashSide {

    /**
     * id of flash side
     */
    private int idSide;

    public int getIdSide() {
        return idSide;
    }

    /**
     * id title of item in list of dialog setting flash side
     */
    private int itemTitleID;

    public int getItemTitleId() {
        return itemTitleID;
    }

    /**
     * resource of icon
     */
    int resIcon;

    public int getResIcon() {
        return resIcon;
    }

    /**
     * constructor
     */
    public FlashSide(int idSide) {
        this.idSide = idSide;
        // Only the back, front and both values from AppPreferences are matched. Any other id
        // leaves itemTitleID and resIcon at 0, which is not a valid resource id. The case labels
        // need those preferences to be compile-time constants.
        switch (idSide) {
            case AppPreferences.FLASH_SIDE_BACK:
                this.itemTitleID = R.string.flash_side_back;
                resIcon = R.drawable.flash_side_back;
                break;
            case AppPreferences.FLASH_SIDE_FRONT:
                this.itemTitleID = R.string.flash_side_front;
                resIcon = R.drawable.flash_side_front;
                break;
            case AppPreferences.FLASH_SIDE_BOTH:
                this.itemTitleID = R.string.flash_side_both;
                resIcon = R.drawable.flash_side_both;
                break;
        }
    }
}
