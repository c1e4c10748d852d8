/*
 * Checks how battles begin: a new campaign going through the loading screen to a running battle
 * with both castles placed on the terrain, and the level picks at the start of a later turn. Each
 * test starts from the main menu, on the game object shared by the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BattleStartTest {
    private static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start();
    }

    @Before
    public void toMainMenu() throws Exception {
        Emulator.toMainMenu();
    }

    @Test
    public void aNewCampaignLoadsBothSidesBehindTheBarAndTheBattleBegins() throws Exception {
        Emulator.run(() -> {
            game.startCampaign(1, 0);
            // The level load shows the progress bar, and a key held meanwhile is let go after it.
            assertSame(game.loadingMode, game.modeStack.pendingMode);
            // Key 5 goes down while the load is pending; the assert once the battle shows checks
            // that it was let go.
            game.keyDown(5);
        });
        Emulator.waitFor(() -> game.modeStack.current() == game.battleScreen);
        BattleScreen battle = game.battleScreen;
        assertFalse(game.keyHeld[13]);
        // Turn 0 has no level to pick, so the battle runs at once.
        assertEquals(3, battle.state);
        assertTrue(game.imageLoader.isRegistered("castle_1.png"));
        assertTrue(game.imageLoader.isRegistered("inf_r.png"));
        for (int s = 0; s < 2; s++) {
            CastleView side = battle.sides[s];
            assertEquals(4, side.unitSlots[0].state);
            assertEquals(3, side.unitSlots[1].state);
            assertTrue(side.unitSlots[0].isActive() && side.unitSlots[1].isActive());
            // The castle's foot must sit on the terrain surface under its middle column; the map's
            // offset from the screen bottom turns the map row into a screen row.
            int foot = side.baseY + side.castleSprite.getHeight();
            int middle = side.baseX + side.castleSprite.getWidth() / 2;
            assertEquals(game.height - battle.terrainMap.height + battle.xToTerrainY(middle), foot);
            // Fort and wall stand out in front of the castle, the wall further.
            int fort = FixedMath.toInt(side.unitSlots[0].position);
            int wall = FixedMath.toInt(side.unitSlots[1].position);
            assertTrue(BattleScreen.crossesLine(fort, side.spawnX, s));
            assertTrue(BattleScreen.crossesLine(wall, fort, s));
        }
        assertEquals(1, battle.sides[0].civIndex);
        assertFalse(game.fatal);
    }

    @Test
    public void thePlayerRaisesOneLevelAtATimeAndNoneBeyondTheCap() throws Exception {
        // The cap of track 0, read before the turn is set up.
        int cap = game.battleScreen.techCaps[0];
        Emulator.run(() -> {
            game.playerCiv = 0;
            game.difficulty = 0;
            game.turn = 5;
            game.resetTechLevels(0, 0);
            // Track 0 starts at its cap, so firing on it must change nothing.
            game.mtechLevels[0] = cap;
            game.beginPhase();
        });
        BattleScreen battle = game.battleScreen;
        Emulator.waitFor(() -> game.modeStack.current() == battle && battle.state == 2);
        Emulator.press(game.keyFire);
        assertEquals(cap, game.mtechLevels[0]);
        // Down to the next track, which does go up by one.
        Emulator.press(6);
        Emulator.press(game.keyFire);
        assertEquals(1, game.stechLevels[0]);
        // Civ 0 at turn 5 may hold five levels in all, so that was the last pick.
        Emulator.waitFor(() -> battle.state == 3);
        // The battle shows the levels picked on the player's castle.
        assertEquals(1, battle.sides[0].middleLevel);
        assertEquals(cap, battle.sides[0].leftLevel);
    }
}
