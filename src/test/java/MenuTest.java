/*
 * Walks the running game's main menu by choosing items through their text keys. After each choice
 * it checks the battle view's state, the menu labels and the game fields the choice sets. Before
 * every test the game is brought back to the main menu. Game fields are changed through
 * Emulator.run, and screen changes are awaited before the next check. The tests cover a new
 * campaign, continuing one, the options, the information pages and two key sequences.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    private static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start();
    }

    @Before
    public void toMainMenu() throws Exception {
        // Because each test starts from the main menu, no test depends on where the one before it
        // stopped.
        Emulator.toMainMenu();
    }

    private static String text(String key) {
        return game.textTable.getString(key);
    }

    @Test
    public void newCampaignChoosesACivAndADifficultyThenStartsTheBattle() throws Exception {
        Emulator.choose("STR_NEW_CAMPAIGN");
        assertEquals(BattleView.CIVS, game.battleView.state);
        // The civ list is labelled with the battle screen's civ names, index for index.
        assertEquals(game.battleScreen.civName(2), game.battleView.menu.options.labels[2].value);
        Emulator.choose("STR_CIV_2");
        assertEquals(BattleView.DIFFICULTY, game.battleView.state);
        Emulator.choose("STR_MEDIUM");
        Emulator.waitFor(() -> game.modeStack.current() == game.battleScreen);
        assertEquals(0, game.turn);
        assertEquals(2, game.playerCiv);
        // Choosing STR_MEDIUM is expected to store difficulty 1.
        assertEquals(1, game.difficulty);
        assertEquals(2, game.battleScreen.sides[0].civIndex);
        assertTrue(game.battleScreen.campaign);
    }

    @Test
    public void continueIsOfferedWhileACampaignIsUnderWayAndResumesItsBattle() throws Exception {
        // Setting a turn and then showing MAIN again is what makes the menu offer Continue as its
        // first item.
        Emulator.run(() -> {
            game.turn = 4;
            game.playerCiv = 3;
            game.difficulty = 2;
            game.battleView.showState(BattleView.MAIN);
        });
        // Waits until the mode stack has no pending change, so the labels are read only after the
        // menu is shown.
        Emulator.waitFor(() -> game.modeStack.pendingAction == -1);
        assertEquals(text("STR_CONTINUE"), game.battleView.menu.options.labels[0].value);
        Emulator.choose("STR_CONTINUE");
        Emulator.waitFor(() -> game.modeStack.current() == game.battleScreen);
        assertEquals(4, game.turn);
        assertEquals(3, game.battleScreen.sides[0].civIndex);
        // Turn 4 with three battles an era is era 1, whose civ is the enemy.
        assertEquals(1, game.battleScreen.era);
        assertEquals(1, game.battleScreen.sides[1].civIndex);
        assertEquals(2, game.battleScreen.difficulty);
    }

    @Test
    public void optionsTurnTheSoundOffAndSwitchTheLanguage() throws Exception {
        Emulator.choose("STR_OPTIONS");
        Emulator.choose("STR_SOUND_ON");
        assertFalse(game.sound.enabled);
        assertEquals(text("STR_SOUND_OFF"), game.battleView.menu.options.labels[0].value);
        Emulator.choose("STR_LANGUAGE");
        // Switching the language keeps the options page open and relabels it from the new
        // language's text.
        Emulator.choose("STR_LANG_1");
        assertEquals(1, game.language);
        assertEquals(BattleView.OPTIONS, game.battleView.state);
        assertEquals("Son : non", game.battleView.menu.options.labels[0].value);
        Emulator.press(game.keyRightSoft);
        Emulator.choose("STR_HELP");
        assertEquals(BattleView.HELP, game.battleView.state);
        assertFalse(game.fatal);
        // Language 0 and sound on are restored so that later tests read their default text.
        Emulator.run(() -> {
            game.setLanguage(0);
            game.sound.setEnabled(true);
        });
        assertEquals("Help", text("STR_HELP"));
    }

    @Test
    public void highScoresHelpAndAboutOpenAndGoBack() throws Exception {
        Emulator.choose("STR_HIGH_SCORES");
        assertEquals(BattleView.HIGH_SCORES, game.battleView.state);
        Emulator.press(game.keyRightSoft);
        assertEquals(BattleView.MAIN, game.battleView.state);
        Emulator.choose("STR_HELP");
        assertEquals(BattleView.HELP, game.battleView.state);
        // On the help page, key code 6 followed by fire leads back to MAIN, while the other pages
        // go back with the right soft key.
        Emulator.press(6);
        Emulator.press(game.keyFire);
        assertEquals(BattleView.MAIN, game.battleView.state);
        Emulator.choose("STR_ABOUT");
        assertEquals(BattleView.ABOUT, game.battleView.state);
        Emulator.press(game.keyRightSoft);
        assertEquals(BattleView.MAIN, game.battleView.state);
        assertFalse(game.fatal);
    }

    @Test
    public void theCheatCodesGoBackAndToggleTheEmulatorFlag() throws Exception {
        Emulator.choose("STR_NEW_CAMPAIGN");
        // Star, hash, star, hash, then 0 leaves the campaign menu for MAIN; the same prefix ending
        // in 1 flips isEmulator.
        for (int key : new int[] { '*', '#', '*', '#', '0' }) {
            Emulator.press(key);
        }
        assertEquals(BattleView.MAIN, game.battleView.state);
        boolean emulator = game.isEmulator;
        for (int key : new int[] { '*', '#', '*', '#', '1' }) {
            Emulator.press(key);
        }
        assertNotEquals(emulator, game.isEmulator);
    }
}
