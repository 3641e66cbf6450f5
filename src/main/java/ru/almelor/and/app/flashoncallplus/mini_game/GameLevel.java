/*
 * Holds the state of one mini-game level: the target words and their guessed flags, the elapsed
 * seconds, the hint balance and a completion flag. The constructor fills the word list according
 * to the language stored in preferences. The activity then changes this object during play and
 * passes it back to preferences to be saved.
 */
package ru.almelor.and.app.flashoncallplus.mini_game;

import android.content.Context;

import java.util.ArrayList;

import ru.almelor.and.app.flashoncallplus.AppPreferences;

/**
 * Уровень игры
 */
public class GameLevel {

    private int id;
    private boolean isComplete = false;
    private int time = 0;
    /**
     * Defaults to 8, the number of words each language branch below adds. The activity compares it
     * with getCountFound to decide when the level is complete.
     */
    private int countWord = 8;
    /**
     * Hint balance: the activity charges 1 for a syllable hint and 2 for a whole-word hint.
     */
    private int countHint = 4;

    private ArrayList<WordItem> words;


    public GameLevel(Context context) {
        AppPreferences appPref = AppPreferences.getInstance();
        words = new ArrayList<>();

        // Language 1 loads the Russian word list and 2 the English one. Any other value leaves the
        // list empty, so getCountFound returns 0.
        if (appPref.getMiniGameLanguage(context) == 1) {
            words.add(new WordItem("молоток", false));
            words.add(new WordItem("гвоздь", false));
            words.add(new WordItem("штопор", false));
            words.add(new WordItem("ножницы", false));
            words.add(new WordItem("чехол", false));
            words.add(new WordItem("пассатижи", false));
            words.add(new WordItem("отвертка", false));
            words.add(new WordItem("ножовка", false));
        }
        else if (appPref.getMiniGameLanguage(context) == 2) {
            words.add(new WordItem("hammer", false));
            words.add(new WordItem("nail", false));
            words.add(new WordItem("corkscrew", false));
            words.add(new WordItem("scissors", false));
            words.add(new WordItem("cover", false));
            words.add(new WordItem("pliers", false));
            words.add(new WordItem("screwdriver", false));
            words.add(new WordItem("hacksaw", false));
        }


    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean complete) {
        isComplete = complete;
    }

    /**
     * Counts the words whose guessed flag is set in a single pass. With all eight guessed it
     * returns 8, equal to the default countWord.
     */
    public int getCountFound() {
        int count = 0;
        for (int i = 0; i < words.size(); i++) {
            if (words.get(i).isGuessed()) {
                count++;
            }
        }

        return count;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public ArrayList<WordItem> getWords() {
        return words;
    }

    public void setWords(ArrayList<WordItem> words) {
        this.words = words;
    }

    public int getCountWord() {
        return countWord;
    }

    public void setCountWord(int countWord) {
        this.countWord = countWord;
    }

    public int getCountHint() {
        return countHint;
    }

    public void setCountHint(int countHint) {
        this.countHint = countHint;
    }

    /**
     * Subtracts without a lower bound; the activity checks the balance before it calls this.
     */
    public void downCountHint(int cost) {
        this.countHint -= cost;
    }
}
