/*
 * Pairs a language title with the drawable resource id of its flag, as read by the language menu
 * adapter.
 */
package ru.almelor.and.app.flashoncallplus.mini_game;

/**
 * Язык меню
 */
public class LanguageItem {
    String title;
    int resFlag;

    public LanguageItem(String title, int resFlag) {
        this.title = title;
        this.resFlag = resFlag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getResFlag() {
        return resFlag;
    }

    public void setResFlag(int resFlag) {
        this.resFlag = resFlag;
    }
}
