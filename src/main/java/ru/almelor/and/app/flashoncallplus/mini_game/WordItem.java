/*
 * Mutable record pairing a word's text with whether it has been guessed.
 */
package ru.almelor.and.app.flashoncallplus.mini_game;

public class WordItem {

    String text;
    boolean isGuessed;

    /**
     * Leaves text null and isGuessed false until the setters run.
     */
    public WordItem(){

    }

    public WordItem(String text, boolean isGuessed) {
        this.text = text;
        this.isGuessed = isGuessed;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isGuessed() {
        return isGuessed;
    }

    public void setGuessed(boolean guessed) {
        isGuessed = guessed;
    }
}
