/*
 * Holds one short text piece with a selected flag and a guessed flag, and builds a list of three
 * random two-letter pieces for the mini game. The language setting in AppPreferences chooses
 * between a Cyrillic and a Latin pair of vowel and consonant alphabets. Each piece is one vowel
 * followed by one consonant, and every generated piece starts unselected and unguessed.
 */
package ru.almelor.and.app.flashoncallplus.mini_game;

import android.content.Context;

import java.util.ArrayList;
import java.util.Random;

import ru.almelor.and.app.flashoncallplus.AppPreferences;

public class Syllable {

    private String text;
    private boolean isSelect;
    private boolean isGuessed = false;

    public Syllable(String text, boolean isSelect, boolean isGuessed){
        this.text = text;
        this.isSelect = isSelect;
        this.isGuessed = isGuessed;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public boolean isGuessed() {
        return isGuessed;
    }

    public void setGuessed(boolean guessed) {
        isGuessed = guessed;
    }

    /**
     * Language value 2 picks the Latin letters; 0, 1 and any other value fall back to the Cyrillic
     * letters. With the Latin sets, draws of index 0 and 0 give the piece "ab".
     */
    public static ArrayList<Syllable> getRandomSyllable(Context context){

        ArrayList<Syllable> sendList = new ArrayList<>();
        String vowels = "";
        String consonants = "";

        switch (AppPreferences.getInstance().getMiniGameLanguage(context)){
            case 0:
            case 1:
                vowels = "аеиоуыэюя";
                consonants = "бвгджзклмнпрстфхцчщ";
                break;
            case 2:
                vowels = "aeiou";
                consonants = "bdcfghjklmnpqrstvwxyz";
                break;
            default:
                vowels = "аеиоуыэюя";
                consonants = "бвгджзклмнпрстфхцчщ";
                break;
        }


        char vowel;
        char consonant;
        Syllable syllable;
        String sylText = "";

        // Runs exactly three times, so the returned list always holds three pieces, and repeated
        // pieces are possible.
        for (int i = 0; i < 3; i++){
            Random r = new Random();

            vowel = vowels.charAt(r.nextInt(vowels.length()));
            consonant = consonants.charAt(r.nextInt(consonants.length()));

            // Starting from "" makes the two chars join as text; adding two chars directly would
            // sum their numeric codes into an int.
            sylText = "" + vowel;
            sylText += consonant;

            syllable = new Syllable(sylText, false, false);
            sendList.add(syllable);

        }

        return sendList;
    }


}
