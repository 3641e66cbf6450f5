/*
 * Robolectric tests of the mini game, from the app list's quick start and its language dialog to
 * the MiniGame screen, plus GameLevel and Syllable checked directly. The chosen language is stored
 * in AppPreferences and decides the words and the decoy syllables. Level progress goes through
 * saveMiniGameOnePic and getMiniGameOnePic, so a test can save a finished level before the screen
 * opens or read the count after a pause. Syllables are chosen by clicking the enabled button whose
 * text matches.
 */
package ru.almelor.and.app.flashoncallplus.mini_game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.almelor.and.app.flashoncallplus.AppPreferences;
import ru.almelor.and.app.flashoncallplus.AppState;
import ru.almelor.and.app.flashoncallplus.R;
import ru.almelor.and.app.flashoncallplus.custom_adapters.RecyclerAdapterOurApps;
import ru.almelor.and.app.flashoncallplus.objects.ItemApp;

/** The mini game: the screen with its language choice, and the rules of GameLevel and Syllable. */
@RunWith(RobolectricTestRunner.class)
public class MiniGameTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppPreferences appPref;

    @Before
    public void freshPreferences() {
        // Preferences are fetched after the reset, so each test starts without a saved language or
        // level.
        AppState.reset();
        appPref = AppPreferences.getInstance();
    }

    @Test
    public void languageChoiceOpensLevelThatCountsWordPutTogetherFromSyllables() {
        // The app list's quick start asks the language of a new game, then starts MiniGame.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(new RecyclerAdapterOurApps(host,
                new ArrayList<Object>(Collections.singletonList(new ItemApp(app, ItemApp.ONE_PIC_MANY_WORD)))));
        host.setContentView(list);
        // Measuring and laying out the list makes the RecyclerView create its item views; without
        // this getChildAt(0) would have no row to click.
        list.measure(0, 0);
        list.layout(0, 0, 320, 470);
        list.getChildAt(0).findViewById(R.id.btnFastStart).performClick();
        ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.lvSelectLanguage);
        // Picking item 1 in the dialog stores language 2 and starts MiniGame.
        shadowOf(languages).performItemClick(1);
        assertEquals(2, appPref.getMiniGameLanguage(app));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(MiniGame.class.getName(), started.getComponent().getClassName());

        ActivityController<MiniGame> game = Robolectric.buildActivity(MiniGame.class, started).setup();
        // The game opens with a rules dialog, which is closed before the syllables are clicked.
        Dialog rules = ShadowDialog.getLatestDialog();
        assertTrue(rules.isShowing());
        rules.dismiss();
        clickSyllable(game.get(), "na");
        // "na" then "il" spells nail, one of the 8 words, so the found count becomes 1 of 8 and
        // the progress bar 1.
        clickSyllable(game.get(), "il");

        assertEquals("Correct: nail", text(game.get(), R.id.etCreateWord));
        assertEquals("Words found: 1 of 8", text(game.get(), R.id.tvCountFoundWord));
        assertEquals(1, ((ProgressBar) game.get().findViewById(R.id.pBLevelPercent)).getProgress());
        // Pausing saves the level, so the stored count reads 1.
        game.pause();
        assertEquals(1, appPref.getMiniGameOnePic(app).getCountFound());
    }

    @Test
    public void wordsSplitIntoSyllablesMixedWithThreeDecoys() {
        appPref.setMiniGameLanguage(app, 2);
        MiniGame game = Robolectric.buildActivity(MiniGame.class).setup().get();
        List<String> rest = new ArrayList<>();
        for (Syllable syllable : game.listSyllables) {
            rest.add(syllable.getText());
        }
        // hammer, nail, corkscrew, scissors, cover, pliers, screwdriver, hacksaw
        for (String piece : Arrays.asList("ham", "mer", "na", "il", "cor", "ksc", "rew", "sci", "sso", "rs",
                "cov", "er", "pli", "ers", "scr", "ewd", "riv", "er", "hac", "ks", "aw")) {
            assertTrue(piece, rest.remove(piece));
        }
        // Exactly three pieces remain, and each is a decoy of one vowel followed by one consonant.
        assertEquals(3, rest.size());
        for (String decoy : rest) {
            assertTrue(decoy, decoy.matches("[aeiou][bcdfghj-np-tv-z]"));
        }
    }

    @Test
    public void syllablesCountOnlyInTheirOrderAndClearEmptiesTheWord() {
        appPref.setMiniGameLanguage(app, 2);
        MiniGame game = Robolectric.buildActivity(MiniGame.class).setup().get();
        clickSyllable(game, "il");
        clickSyllable(game, "na");
        // Out of order the pieces are only joined with a hyphen, and the level's private found
        // count stays 0.
        assertEquals("il-na", text(game, R.id.etCreateWord));
        assertEquals(0, ReflectionHelpers.<GameLevel>getField(game, "GAME_LEVEL").getCountFound());

        // Clear empties the word and unselects every syllable, so they can be picked again.
        game.findViewById(R.id.ivBtnClear).performClick();
        assertEquals("", text(game, R.id.etCreateWord));
        for (Syllable syllable : game.listSyllables) {
            assertFalse(syllable.isSelect());
        }
    }

    @Test
    public void levelWithEveryWordFoundEndsWithItsScore() {
        appPref.setMiniGameLanguage(app, 2);
        GameLevel level = new GameLevel(app);
        for (WordItem word : level.getWords()) {
            word.setGuessed(true);
        }
        level.setTime(120);
        // A level with all 8 words guessed and time 120 is saved before the screen opens, so
        // MiniGame shows its completion dialog at once.
        appPref.saveMiniGameOnePic(app, level);

        MiniGame game = Robolectric.buildActivity(MiniGame.class).setup().get();
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("Level: 500 points", ((TextView) done.findViewById(R.id.tvDialogScoreComplete)).getText().toString());
        assertEquals("Time bonus: 1800 points", ((TextView) done.findViewById(R.id.tvDialogScoreTime)).getText().toString());
        // The total adds the two parts: 500 for the level plus 1800 time bonus gives 2300.
        assertEquals("Total: 2300 points", ((TextView) done.findViewById(R.id.tvDialogScoreTotal)).getText().toString());
        assertEquals("Words found: 8 of 8", text(game, R.id.tvCountFoundWord));
        assertTrue(appPref.getMiniGameOnePic(app).isComplete());
    }

    @Test
    public void wordsAndDecoysFollowTheLanguage() {
        // Language 1 gives the Russian words, starting with молоток, and Cyrillic vowel-consonant
        // decoys.
        appPref.setMiniGameLanguage(app, 1);
        GameLevel russian = new GameLevel(app);
        assertEquals(8, russian.getWords().size());
        assertEquals("молоток", russian.getWords().get(0).getText());
        for (Syllable decoy : Syllable.getRandomSyllable(app)) {
            assertTrue(decoy.getText(), decoy.getText().matches("[аеиоуыэюя][бвгджзклмнпрстфхцчщ]"));
        }
        russian.getWords().get(2).setGuessed(true);
        russian.getWords().get(5).setGuessed(true);
        // The found count counts guessed flags, so marking words 2 and 5 gives 2.
        assertEquals(2, russian.getCountFound());

        appPref.setMiniGameLanguage(app, 0);
        // Language 0 gives a level with no words.
        assertEquals(0, new GameLevel(app).getWords().size());
    }

    private static void clickSyllable(MiniGame game, String text) {
        FlowLayout syllables = game.findViewById(R.id.flSyllables);
        for (int i = 0; i < syllables.getChildCount(); i++) {
            Button button = (Button) syllables.getChildAt(i);
            // Disabled buttons are skipped, so a syllable already used cannot be matched again;
            // when no enabled button matches, the test fails with the syllable's text.
            if (button.isEnabled() && button.getText().toString().equals(text)) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no syllable " + text);
    }

    private static String text(MiniGame game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }
}
