/*
 * Holds one entry of a language list: the display title and the drawable resource id of its flag.
 * Both are set in the constructor and can be changed through the setters.
 */
package ru.almelor.and.app.flashoncallplus.objects;

public class LanguageItem {
    /**
     * title of language
     */
    String title;

    /**
     * res id of flag language
     */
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
