/*
 * Runs a word-search level. The level's words are cut into short fragments, mixed with extra
 * fragments and shuffled into buttons; the player taps fragments in order to spell a word.
 * onCreate restores the saved GameLevel or starts a fresh one, and setLevel builds the buttons.
 * Each tap goes through updateListSyllables and updateTextCreateWord, which redraw through
 * updateLevelViews. When every word is found, levelIsComplete stops the timer, saves and shows the
 * score. A Handler runnable counts elapsed seconds; the lifecycle methods stop it and save on
 * pause and stop, and restart it on resume.
 */
package ru.almelor.and.app.flashoncallplus.mini_game;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import ru.almelor.and.app.flashoncallplus.AppPreferences;
import ru.almelor.and.app.flashoncallplus.R;

/**
 * Игра
 */
public class MiniGame extends AppCompatActivity {

    /**
     * The current level: replaced in onCreate, changed by taps and hints, and saved through
     * AppPreferences.
     */
    private GameLevel GAME_LEVEL;
    private AppPreferences appPref = AppPreferences.getInstance();
    private Context context;
    private Typeface typefaceMedium, typefaceLight;
    /**
     * Wall-clock milliseconds when the current timing run began; reset in onResume so time spent
     * away is not counted.
     */
    private long startTimer = 0;
    /**
     * Seconds carried over from earlier runs, added to the time measured since startTimer.
     */
    private int timer = 0;
    /**
     * Latest total of elapsed seconds computed by the runnable; this is the value saved as the
     * level time.
     */
    private int nowTimer = 0;
    private PhotoView ivLevel;
    private ImageView ivBtnHelp, ivBtnClear;
    private ProgressBar pBLevelPercent;
    private TextView tvTimerScene, tvCountFoundWord;
    private FlowLayout flSyllables;
    private EditText etCreateWord;
    private Dialog dialogHint;

    ArrayList<Syllable> listSyllables; //список слогов
    /**
     * Kept in tap order, which is the order updateTextCreateWord joins the fragments in.
     */
    ArrayList<Syllable> listSelectSyllables; //список выбраных слогов


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_scene);

        context = getApplicationContext();

        initViews();

        GAME_LEVEL = new GameLevel(context);

        // A saved level is used only when one exists and its word count is positive. Its saved
        // seconds seed the timer.
        if (appPref.getMiniGameOnePic(context) != null && appPref.getMiniGameOnePic(context).getCountWord() > 0) {
            GAME_LEVEL = appPref.getMiniGameOnePic(context);
            timer = GAME_LEVEL.getTime();
        }

        // A level with no words found, saved or not, is replaced by a fresh one for the current
        // language, and the instructions dialog is shown. The fresh level also resets the hint
        // balance to its default.
        if (GAME_LEVEL.getCountFound() == 0) {
            GAME_LEVEL = new GameLevel(context);
            new AlertDialog.Builder(this)
                    .setMessage(R.string.search_words_by_syllable)
                    .setPositiveButton(R.string.ok_caps, null)
                    .create().show();
        }

        // A finished level keeps its saved time in nowTimer, so levelIsComplete, reached again
        // through setLevel, stores the same value. An unfinished level starts timing now.
        if (GAME_LEVEL.getCountFound() == GAME_LEVEL.getCountWord()) {
            nowTimer = GAME_LEVEL.getTime();

        } else {
            startTimer = System.currentTimeMillis();
            timerHandler.postDelayed(timerRunnable, 0);
        }

        setLevel();

    }

    private void openDialogMoreLevel() {
        View dialog = getLayoutInflater().inflate(R.layout.dialog_level_complite, null);
        TextView tvDialogCompleteTitle = dialog.findViewById(R.id.tvDialogCompleteTitle);
        TextView tvDialogScoreComplete = dialog.findViewById(R.id.tvDialogScoreComplete);
        TextView tvDialogScoreTime = dialog.findViewById(R.id.tvDialogScoreTime);
        TextView tvDialogScoreTotal = dialog.findViewById(R.id.tvDialogScoreTotal);

        tvDialogCompleteTitle.setTypeface(typefaceMedium);
        tvDialogScoreComplete.setTypeface(typefaceMedium);
        tvDialogScoreTime.setTypeface(typefaceMedium);
        tvDialogScoreTotal.setTypeface(typefaceMedium);

        int score = 500;
        int time = 0;

        // Adds 10 for each second below 300, so the bonus is 10 × (300 − time), or 0 at 300
        // seconds or more. For example, 120 seconds gives 1800 and a total of 2300 with the 500
        // base.
        for (int i = GAME_LEVEL.getTime(); i < 300; i++) {
            time += 10;
        }

        tvDialogScoreComplete.setText(String.format(getString(R.string.score_level), score));
        tvDialogScoreTime.setText(String.format(getString(R.string.level_time), time));
        tvDialogScoreTotal.setText(String.format(getString(R.string.level_total), (score + time)));


        // The dialog cannot be cancelled, so the player must pick a button. The positive button
        // opens a store listing through a market URI and falls back to a web URL when no activity
        // handles the first one. The negative button leaves through the inherited back handling.
        new AlertDialog.Builder(this)
                .setView(dialog)
                .setCancelable(false)
                .setPositiveButton(R.string.more_levels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=onepic.manywords")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=onepic.manywords")));
                        }
                    }
                }).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MiniGame.super.onBackPressed();
            }
        })
                .create().show();
    }

    /**
     * Order matters: the selection list must exist and the fragments must be generated before
     * updateLevelViews reads them.
     */
    private void setLevel() {

        ivLevel.setImageResource(R.drawable.p_023);
        listSelectSyllables = new ArrayList<>();
        generateSyllables();
        updateLevelViews();

    }

    /**
     * Rebuilds all fragment buttons from scratch on every call, so each button's position matches
     * the list index captured for its click handler. Guessed fragments are disabled and drawn as
     * blocked; selected ones are highlighted. The completion check at the end runs on every
     * redraw, including the first one from setLevel.
     */
    private void updateLevelViews() {
        pBLevelPercent.setMax(GAME_LEVEL.getCountWord());
        pBLevelPercent.setProgress(GAME_LEVEL.getCountFound());
        tvCountFoundWord.setText(String.format(getString(R.string.found_word), GAME_LEVEL.getCountFound(), GAME_LEVEL.getCountWord()));
        flSyllables.removeAllViews();

        for (int i = 0; i < listSyllables.size(); i++) {
            final Button btn = (Button) getLayoutInflater().inflate(R.layout.button_small, null);
            btn.setTypeface(typefaceMedium);
            btn.setTextColor(Color.parseColor("#000000"));
            btn.setText(listSyllables.get(i).getText());
            btn.setSingleLine(true);

            if (listSyllables.get(i).isGuessed()) {
                btn.setEnabled(false);
                btn.setBackgroundResource(R.drawable.bubble_game_block);
            } else {
                btn.setBackgroundResource(listSyllables.get(i).isSelect() ? R.drawable.bubble_game_select : R.drawable.bubble_game);
            }

            final int finalI = i;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateListSyllables(btn, finalI);
                }
            });

            flSyllables.addView(btn);
        }

        if (GAME_LEVEL.getCountWord() == GAME_LEVEL.getCountFound()) {
            levelIsComplete();

        }
    }


    /**
     * Stores nowTimer as the level time, marks the level complete and saves before opening the
     * score dialog, so the dialog's bonus reads the final time.
     */
    private void levelIsComplete() {
        GAME_LEVEL.setTime(nowTimer);
        GAME_LEVEL.setComplete(true);
        appPref.saveMiniGameOnePic(context, GAME_LEVEL);
        timerHandler.removeCallbacks(timerRunnable);
        openDialogMoreLevel();
    }

    /**
     * Toggles one fragment. The background and the selection list are updated from the state
     * before the flip, then the flag itself is flipped. A tap on a selected fragment removes it,
     * and a tap on an unselected one appends it to the end.
     */
    private void updateListSyllables(Button btn, int position) {
        Syllable syllable = listSyllables.get(position);
        if (syllable.isSelect()) {
            btn.setBackgroundResource(R.drawable.bubble_game);
            // Removes this very Syllable object (Syllable has no equals, so the match is by
            // identity).
            listSelectSyllables.remove(syllable);
        } else {
            listSelectSyllables.add(syllable);
            btn.setBackgroundResource(R.drawable.bubble_game_select);
        }
        listSyllables.get(position).setSelect(!syllable.isSelect());

        updateTextCreateWord();

    }

    /**
     * Joins the selected fragments with hyphens for display and compares the hyphen-free string
     * with each target word. For example, tapping "na" then "il" shows "na-il" and matches "nail",
     * while "il" then "na" gives "ilna" and no match. On a match, the word and its fragments are
     * marked guessed, the selection is cleared and the view is redrawn.
     */
    private void updateTextCreateWord() {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < listSelectSyllables.size(); i++) {
            if (i > 0) {
                sb.append("-");
            }
            sb.append(listSelectSyllables.get(i).getText());
        }

        // The match is exact and case-sensitive through String.equals, and the first matching word
        // wins.
        for (int i = 0; i < GAME_LEVEL.getWords().size(); i++) {
            if (GAME_LEVEL.getWords().get(i).getText().equals(sb.toString().replaceAll("-", ""))) {
                etCreateWord.setText(String.format(getString(R.string.correctly), (sb.toString().replaceAll("-", ""))));
                GAME_LEVEL.getWords().get(i).setGuessed(true);

                // Marks the selected Syllable objects themselves as guessed (identity match); other
                // syllables with the same text are not affected.
                for (int j1 = 0; j1 < listSelectSyllables.size(); j1++) {
                    for (int j2 = 0; j2 < listSyllables.size(); j2++) {
                        if (listSelectSyllables.get(j1).equals(listSyllables.get(j2))) {
                            listSyllables.get(j2).setGuessed(true);
                        }
                    }
                }

                // Replacing the list leaves the matched fragments' select flags set. They are
                // still drawn as blocked because updateLevelViews checks guessed before select.
                listSelectSyllables = new ArrayList<>();
                updateLevelViews();

                return;
            }
        }

        // No word matched, so only the hyphenated draft is shown.
        etCreateWord.setText(sb.toString());

        updateLevelViews();
    }


    /**
     * Cuts each word into 3-character pieces while more than 4 characters remain. The remainder
     * becomes one piece if it has 3 or fewer characters, or two 2-character pieces if it has
     * exactly 4. Examples: "hammer" gives "ham", "mer"; "nail" gives "na", "il"; "scissors" gives
     * "sci", "sso", "rs". Each piece takes the word's guessed flag, so a restored level draws its
     * found words as blocked.
     */
    private void generateSyllables() {
        listSyllables = new ArrayList<>();

        for (int i = 0; i < GAME_LEVEL.getWords().size(); i++) {
            WordItem wordItem = GAME_LEVEL.getWords().get(i);
            String mStr = wordItem.getText();

            while (mStr.length() > 4) {
                listSyllables.add(new Syllable(mStr.substring(0, 3), false, wordItem.isGuessed()));
                mStr = mStr.substring(3);
            }

            if (mStr.length() <= 3) {
                listSyllables.add(new Syllable(mStr, false, wordItem.isGuessed()));
            } else if (mStr.length() == 4) {
                listSyllables.add(new Syllable(mStr.substring(0, 2), false, wordItem.isGuessed()));
                listSyllables.add(new Syllable(mStr.substring(2, 4), false, wordItem.isGuessed()));
            }
        }

        // The extra fragments from Syllable.getRandomSyllable are added, and then the whole list
        // is shuffled with a time-based seed, so the button order changes on each setLevel call.
        long seed = System.nanoTime();

        listSyllables.addAll(Syllable.getRandomSyllable(context));

        Collections.shuffle(listSyllables, new Random(seed));

    }


    /**
     * Loads the typefaces, binds the views and sets the help and clear listeners. It must run
     * before setLevel, because updateLevelViews uses these fields.
     */
    private void initViews() {
        typefaceMedium = Typeface.createFromAsset(getAssets(), "RobotoMedium.ttf");
        typefaceLight = Typeface.createFromAsset(getAssets(), "RobotoLight.ttf");

        // Any exception from hiding the action bar, including when there is none, is ignored.
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
        }

        ivLevel = findViewById(R.id.ivLevel);
        ivBtnClear = findViewById(R.id.ivBtnClear);
        pBLevelPercent = findViewById(R.id.pBLevelPercent);
        flSyllables = findViewById(R.id.flSyllables);
        etCreateWord = findViewById(R.id.etCreateWord);
        tvTimerScene = findViewById(R.id.tvTimerScene);
        tvCountFoundWord = findViewById(R.id.tvCountFoundWord);
        ivBtnHelp = findViewById(R.id.ivBtnHelp);
        ivBtnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialogHint();
            }
        });
        // Drops the selection and resets every select flag. updateTextCreateWord then shows an
        // empty draft and redraws; the shown word lists contain no empty word, so nothing matches.
        ivBtnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listSelectSyllables = new ArrayList<>();
                for (int i = 0; i < listSyllables.size(); i++) {
                    listSyllables.get(i).setSelect(false);
                }

                updateTextCreateWord();
            }
        });

    }

    /**
     * Диалоговое окно Hint
     */
    private void openDialogHint() {
        // Shows the hint balance and two options. Picking one closes this menu, shows the hint in
        // a second dialog and charges the level. Row 0 reveals the first fragment of the next
        // unguessed word for 1 hint and needs a balance above 0. Row 1 reveals the whole word for
        // 2 and needs a balance above 1, so the balance never drops below 0 here. Otherwise a
        // message says the hints are used up, and nothing is charged.
        View dialog = getLayoutInflater().inflate(R.layout.dialog_help, null);
        ListView lvHint = dialog.findViewById(R.id.lvHint);
        final TextView tvHelpBalance = dialog.findViewById(R.id.tvHelpBalance);

        tvHelpBalance.setText(String.format(getString(R.string.hint_count), GAME_LEVEL.getCountHint()));

        ArrayList<HintMenu> itemsMenu = new ArrayList<>();
        itemsMenu.add(new HintMenu(getString(R.string.menu_show_syllable), 1));
        itemsMenu.add(new HintMenu(getString(R.string.menu_show_word), 2));

        AdapterMenuHint adapterMenu = new AdapterMenuHint(context, R.layout.item_hint, itemsMenu);
        lvHint.setAdapter(adapterMenu);

        lvHint.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                View dialogShowHint = getLayoutInflater().inflate(R.layout.dialog_hint_show, null);
                TextView tvHintShowTitle = dialogShowHint.findViewById(R.id.tvHintShowTitle);
                TextView tvHintShowInfo = dialogShowHint.findViewById(R.id.tvHintShowInfo);
                String title = "";

                int mCountHint = GAME_LEVEL.getCountHint();

                switch (position) {
                    case 0:
                        if (mCountHint > 0) {
                            // dialogHint is assigned when the menu is created below, before any
                            // row can be tapped.
                            dialogHint.dismiss();
                            title = getString(R.string.hint_syllable_title);
                            tvHintShowInfo.setText(getHelp(false));
                            tvHintShowTitle.setText(title);

                            new AlertDialog.Builder(MiniGame.this)
                                    .setView(dialogShowHint)
                                    .setPositiveButton(R.string.thanks, null)
                                    .create().show();

                            GAME_LEVEL.downCountHint(1);
                            // Updates the balance label on the menu view that was just dismissed.
                            tvHelpBalance.setText(String.format(getString(R.string.hint_count), GAME_LEVEL.getCountHint()));

                        } else {
                            new AlertDialog.Builder(MiniGame.this)
                                    .setMessage(R.string.hint_is_finish)
                                    .setPositiveButton(R.string.ok_caps, null)
                                    .create().show();
                        }
                        break;
                    case 1:
                        if (mCountHint > 1) {
                            dialogHint.dismiss();
                            title = getString(R.string.hint_word_title);
                            tvHintShowInfo.setText(getHelp(true));
                            tvHintShowTitle.setText(title);

                            new AlertDialog.Builder(MiniGame.this)
                                    .setView(dialogShowHint)
                                    .setPositiveButton(R.string.thanks, null)
                                    .create().show();

                            GAME_LEVEL.downCountHint(2);
                            tvHelpBalance.setText(String.format(getString(R.string.hint_count), GAME_LEVEL.getCountHint()));

                        } else {
                            new AlertDialog.Builder(MiniGame.this)
                                    .setMessage(R.string.hint_is_finish)
                                    .setPositiveButton(R.string.ok_caps, null)
                                    .create().show();
                        }
                        break;

                }

            }
        });


        // Kept in a field so the row click handler can dismiss it.
        dialogHint = new AlertDialog.Builder(this)
                .setView(dialog)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialogHint.show();
    }

    /**
     * Finds the first word not yet guessed and returns it whole, or returns its first fragment
     * using the same cut as generateSyllables. That fragment is 3 characters when the word is
     * longer than 4, 2 when it is exactly 4, and the whole text when it is 3 or fewer. When every
     * word is guessed, the text stays empty and an empty string is returned.
     */
    private String getHelp(boolean isWord) {
        ArrayList<WordItem> list = GAME_LEVEL.getWords();
        String text = "";

        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isGuessed()) {
                text = list.get(i).getText();
                break;
            }
        }

        if (isWord) {
            return text;
        } else {
            if (text.length() > 4) {
                return text.substring(0, 3);
            } else if (text.length() <= 3) {
                return text;
            } else if (text.length() == 4) {
                return text.substring(0, 2);
            } else {
                return "";
            }
        }
    }


    /**
     * Stops the timer and, for an unfinished level, records the elapsed seconds before saving, so
     * leaving the screen keeps both progress and time. A finished level keeps the time set in
     * levelIsComplete.
     */
    @Override
    protected void onPause() {
        timerHandler.removeCallbacks(timerRunnable);
        if (GAME_LEVEL.getCountFound() != GAME_LEVEL.getCountWord()) {
            GAME_LEVEL.setTime(nowTimer);
        }
        appPref.saveMiniGameOnePic(context, GAME_LEVEL);
        super.onPause();
    }

    /**
     * Restarts timing from now, with the saved seconds as the carried-over base. A finished level
     * is not timed.
     */
    @Override
    protected void onResume() {
        startTimer = System.currentTimeMillis();
        if (GAME_LEVEL.getCountFound() != GAME_LEVEL.getCountWord()) {
            timerHandler.postDelayed(timerRunnable, 0);
        }
        timer = GAME_LEVEL.getTime();
        super.onResume();
    }

    /**
     * Repeats the pause steps, so the level is saved again when the activity stops.
     */
    @Override
    protected void onStop() {
        timerHandler.removeCallbacks(timerRunnable);
        if (GAME_LEVEL.getCountFound() != GAME_LEVEL.getCountWord()) {
            GAME_LEVEL.setTime(nowTimer);
        }

        appPref.saveMiniGameOnePic(context, GAME_LEVEL);
        super.onStop();
    }

    /**
     * Created during construction on the main thread and bound to its looper, so the runnable runs
     * on the UI thread and can update tvTimerScene.
     */
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // Total time is the time since startTimer plus the carried-over seconds. For example,
            // timer 65 with 10 500 ms elapsed gives 75 seconds, shown as "01:15".
            long millis = System.currentTimeMillis() - startTimer + (timer * 1000);

            int seconds = (int) (millis / 1000);
            nowTimer = seconds;
            int minutes = seconds / 60;
            seconds = seconds % 60;

            tvTimerScene.setText(String.format("%02d:%02d", minutes, seconds));

            // Re-posts itself every half second until removeCallbacks is called. The half-second
            // step keeps the display within a second of the true value.
            timerHandler.postDelayed(this, 500);
        }
    };

}
