/*
 * Checks the campaign around its battles: moving on after a win, the end of the campaign with its
 * high score, retrying or leaving after a loss, the save kept in the record store, the high score
 * order, and that a quick play battle leaves the campaign as it was. endBattle ends a battle by
 * felling one side's fort and waiting for the outcome state, 4 for a win and 5 for a loss. The
 * tests then press keys as a player would.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CampaignTest {
    private static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start();
    }

    @Before
    public void toMainMenu() throws Exception {
        Emulator.toMainMenu();
    }

    private static void endBattle(BattleScreen battle, int fallenSide, int state) throws InterruptedException {
        Emulator.run(() -> battle.sides[fallenSide].unitSlots[0].takeHit(1000, 0));
        Emulator.waitFor(() -> battle.state == state);
    }

    @Test
    public void aWonBattleMovesTheCampaignToItsNextBattle() throws Exception {
        BattleScreen battle = Emulator.startCampaign(0, 0);
        endBattle(battle, 1, 4);
        // Fire on the win screen moves the campaign on to the level picks of the next turn.
        Emulator.press(game.keyFire);
        Emulator.waitFor(() -> game.modeStack.current() == battle && battle.state == 2);
        assertEquals(1, game.turn);
        // The enemy has its levels for the new turn, and the player one level to pick.
        assertFalse(game.hasTechPicksLeft(1));
        assertTrue(game.hasTechPicksLeft(0));
    }

    @Test
    public void winningTheLastBattleEndsTheCampaignWithAHighScore() throws Exception {
        Emulator.run(() -> {
            game.playerCiv = 1;
            game.difficulty = 2;
            // The last battle: with three levels per era this would be turn 11, in era 3.
            game.turn = 4 * game.campaignLevelsPerEra - 1;
            game.resetTechLevels(0, 0);
            game.mtechLevels[0] = 4;
            game.stechLevels[0] = 3;
            game.etechLevels[0] = 3;
            // The clock is started and paused so the campaign has a time to record.
            game.clock.start(0);
            game.clock.pause();
            game.beginPhase();
        });
        BattleScreen battle = game.battleScreen;
        Emulator.waitFor(() -> game.modeStack.current() == battle && battle.state == 3);
        assertEquals(3, battle.era);
        endBattle(battle, 1, 4);
        Emulator.press(game.keyFire);
        Emulator.waitFor(() -> game.modeStack.current() == game.battleView);
        assertEquals(BattleView.HIGH_SCORES, game.battleView.state);
        // After the final win the turn is -100, so the main menu offers no Continue.
        assertEquals(-100, game.turn);
        // Slot 0 holds this run's difficulty, 2.
        assertEquals(2, game.highScoreLevels[0]);
        assertTrue(game.highScoreTimes[0] >= 0);
    }

    @Test
    public void aLostBattleIsFoughtAgainOrLeftForTheMenu() throws Exception {
        BattleScreen battle = Emulator.startCampaign(0, 0);
        endBattle(battle, 0, 5);
        // Fire on the loss screen fights the same battle again, with the fort back and the turn
        // kept.
        Emulator.press(game.keyFire);
        Emulator.waitFor(() -> game.modeStack.current() == battle && battle.state == 3);
        assertTrue(battle.sides[0].unitSlots[0].isActive());
        assertEquals(0, game.turn);
        endBattle(battle, 0, 5);
        // The right soft key leaves for the main menu instead, still at turn 0, so Continue would
        // fight the battle again.
        Emulator.press(game.keyRightSoft);
        Emulator.waitFor(() -> game.modeStack.current() == game.battleView);
        assertEquals(BattleView.MAIN, game.battleView.state);
        assertEquals(0, game.turn);
    }

    @Test
    public void theSaveInTheRecordStoreBringsTheCampaignBackAndAnOldOneIsDropped() throws Exception {
        Emulator.run(() -> {
            // Values written by saveGame are changed afterwards so the reload is seen to bring
            // them back.
            game.sound.setEnabled(false);
            game.turn = 2;
            game.difficulty = 1;
            game.playerCiv = 3;
            game.etechLevels[1] = 1;
            game.highScoreTimes[0] = 95;
            game.highScoreLevels[0] = 1;
            game.saveGame();
            game.sound.setEnabled(true);
            game.turn = -100;
            game.difficulty = 0;
            game.playerCiv = 0;
            game.etechLevels[1] = 0;
            game.highScoreTimes[0] = -1;
            game.highScoreLevels[0] = -1;
            // What the next start runs during its load.
            game.initGame();
        });
        assertFalse(game.sound.enabled);
        assertEquals(2, game.turn);
        assertEquals(1, game.difficulty);
        assertEquals(3, game.playerCiv);
        assertEquals(1, game.etechLevels[1]);
        assertEquals(95, game.highScoreTimes[0]);
        assertEquals(1, game.highScoreLevels[0]);
        Emulator.run(() -> {
            // A record in a different form under civ.sav; initGame deletes it, and the values
            // already loaded stay as they were.
            DataWriter old = new DataWriter();
            old.writeInt(6);
            old.writeBoolean(true);
            game.store.saveFile("civ.sav", old.toData());
            game.initGame();
        });
        assertFalse(game.store.hasEntry("civ.sav"));
        assertFalse(game.sound.enabled);
        assertEquals(2, game.turn);
    }

    @Test
    public void aHighScoreTakesItsSlotByDifficultyThenTime() throws Exception {
        Emulator.run(() -> {
            Arrays.fill(game.highScoreTimes, -1);
            Arrays.fill(game.highScoreLevels, -1);
            // Slot 0 holds 100 at difficulty 2 and slot 1 holds 50 at difficulty 1; a new run at
            // difficulty 1 with 40500 on the clock is recorded as 40.
            game.highScoreTimes[0] = 100;
            game.highScoreLevels[0] = 2;
            game.highScoreTimes[1] = 50;
            game.highScoreLevels[1] = 1;
            game.difficulty = 1;
            game.clock.start(0);
            game.clock.shift(40500);
            game.clock.pause();
            game.recordHighScore();
        });
        // The harder run stays first; 40 beats 50 at the same difficulty and takes slot 1, 50
        // moves down to slot 2, and slot 3 stays empty.
        assertEquals(100, game.highScoreTimes[0]);
        assertEquals(40, game.highScoreTimes[1]);
        assertEquals(1, game.highScoreLevels[1]);
        assertEquals(50, game.highScoreTimes[2]);
        assertEquals(-1, game.highScoreTimes[3]);
    }

    @Test
    public void aQuickPlayBattleUsesItsOwnLevelsAndLeavesTheCampaignAlone() throws Exception {
        Emulator.run(() -> {
            game.turn = 2;
            game.playerCiv = 1;
            game.difficulty = 2;
            game.resetTechLevels(0, 0);
            game.mtechLevels[0] = 1;
            // A running campaign is set up, then the main menu is shown so the quick play path
            // starts from it.
            game.battleView.showState(BattleView.MAIN);
        });
        // Waits for the replace to be applied before keys are sent to the menu.
        Emulator.waitFor(() -> game.modeStack.pendingAction == -1);
        Emulator.choose("STR_QUICK_PLAY");
        Emulator.choose("STR_CIV_3");
        Emulator.choose("STR_EASY");
        BattleScreen battle = game.battleScreen;
        Emulator.waitFor(() -> game.modeStack.current() == battle && battle.state == 3);
        assertFalse(battle.campaign);
        // The player's level comes from playerMtechStart, not from the campaign track set to 1.
        assertTrue(battle.hasFlag(0, game.playerMtechStart));
        assertFalse(battle.hasFlag(0, game.playerMtechStart + 1));
        Emulator.run(() -> {
            // At front 0 the food gain is the quick play production.
            battle.frontLine = 0;
            battle.redraw = true;
        });
        Emulator.waitFor(() -> !battle.redraw);
        assertEquals(game.quickPlayFoodProd, battle.foodGain(0));
        endBattle(battle, 1, 4);
        Emulator.press(game.keyFire);
        Emulator.waitFor(() -> game.modeStack.current() == game.battleView);
        // The campaign's turn, civ, difficulty and track are as they were before the quick play.
        assertEquals(2, game.turn);
        assertEquals(1, game.playerCiv);
        assertEquals(2, game.difficulty);
        assertEquals(1, game.mtechLevels[0]);
    }
}
