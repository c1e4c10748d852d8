/*
 * Checks battle rules against the game's tuning values on a fresh campaign battle as civ 2 at
 * difficulty 0, started from the main menu before each test. Changes to game state go through
 * Emulator.run under the game lock. Results are read once Emulator.waitFor sees the running game
 * apply them, or at once after a key press or a direct call. The game object is shared by every
 * test in the class, so a tuning value a test changes is put back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BattleRulesTest {
    private static GameCanvas game;
    private BattleScreen battle;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start();
    }

    // A fresh campaign battle as Russia (civ 2), whose infantry is cheaper.
    @Before
    public void newBattle() throws Exception {
        Emulator.toMainMenu();
        battle = Emulator.startCampaign(2, 0);
    }

    /**
     * Counts the side's active units over its 16 slots.
     */
    private int activeUnits(int side) {
        int count = 0;
        for (int i = 0; i < 16; i++) {
            if (battle.sides[side].unitSlots[i].isActive()) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void foodAndOreGrowByTheFarmsAndMinesASideHoldsUpToTheirCap() throws Exception {
        // A one-element array, so the lambda run under the lock can add to it.
        int[] farms = new int[1];
        Emulator.run(() -> {
            // The front at the enemy's castle gives the player every farm and mine.
            battle.frontLine = FixedMath.toFixed(battle.terrainMap.columns);
            battle.redraw = true;
            game.stechLevels[0] = 0;
            game.stechLevels[1] = -1;
            // Tiles of kind 3 are counted as the farms that the player's food gain is checked
            // against.
            for (int kind : battle.tileKinds) {
                farms[0] += kind == 3 ? 1 : 0;
            }
        });
        // The battle clears redraw once a tick has taken the new front, so gains read after this
        // reflect it.
        Emulator.waitFor(() -> !battle.redraw);
        // Agriculture (S0) sets the food of a farm; the enemy, below S0, has none to count.
        assertEquals(game.foodGainBase + farms[0] * game.techLevels[10], battle.foodGain(0));
        assertEquals(game.foodGainBase, battle.foodGain(1));
        assertTrue(battle.oreGain(0) > game.oreGainBase);
        // With food at zero, the first growth leaves exactly one gain in store.
        Emulator.run(() -> battle.sides[0].food = 0);
        Emulator.waitFor(() -> battle.sides[0].food > 0);
        assertEquals(battle.foodGain(0), battle.sides[0].food);
        // Ore starts at its cap; after the next food growth it must still equal the cap and not
        // exceed it.
        Emulator.run(() -> battle.sides[0].ore = game.oreMax);
        int food = battle.sides[0].food;
        Emulator.waitFor(() -> battle.sides[0].food > food);
        assertEquals(game.oreMax, battle.sides[0].ore);
    }

    @Test
    public void aUnitCostsItsCivsPriceAndWithoutTheFoodNothingIsBought() throws Exception {
        int units = activeUnits(0);
        // One short of the infantry price: firing must buy nothing and leave the food as it was.
        Emulator.run(() -> battle.sides[0].food = game.russiaInfantryCost - 1);
        Emulator.press(game.keyFire);
        assertEquals(units, activeUnits(0));
        assertEquals(game.russiaInfantryCost - 1, battle.sides[0].food);
        Emulator.run(() -> battle.sides[0].food = 100);
        Emulator.press(game.keyFire);
        assertEquals(units + 1, activeUnits(0));
        assertEquals(100 - game.russiaInfantryCost, battle.sides[0].food);
        // Key 6 is Canvas.DOWN; it moves the selection so the next purchase is charged at
        // unitCosts[1].
        Emulator.press(6);
        Emulator.press(game.keyFire);
        assertEquals(100 - game.russiaInfantryCost - game.unitCosts[1], battle.sides[0].food);
    }

    @Test
    public void unitsOfOneKindMeetInAMeleeThatEndsWhenOneFalls() throws Exception {
        Unit[] pair = new Unit[2];
        Emulator.run(() -> {
            for (int s = 0; s < 2; s++) {
                // Slot 2 of each side is spawned as kind 0, one pixel apart at 240 and 241, so the
                // two meet at once.
                pair[s] = battle.sides[s].unitSlots[2];
                pair[s].spawn(0, s);
                pair[s].position = FixedMath.toFixed(240 + s);
            }
        });
        Emulator.waitFor(() -> pair[0].engaged && pair[1].engaged);
        // An engaged unit is held in its side's unitCache.
        assertSame(pair[0], battle.sides[0].unitCache[0]);
        assertSame(pair[1], battle.sides[1].unitCache[0]);
        // The melee ends when either unit falls, and after that neither stays engaged.
        Emulator.waitFor(() -> !pair[0].isAvailable() || !pair[1].isAvailable());
        Emulator.waitFor(() -> !pair[0].engaged && !pair[1].engaged);
        assertEquals(0, battle.sides[0].cursor + battle.sides[1].cursor);
    }

    @Test
    public void aShellLandsBlastsTheGroundHurtsUnitsAndCostsACastleItsStores() throws Exception {
        CastleView enemy = battle.sides[1];
        Unit wall = enemy.unitSlots[1];
        int strength = wall.strength;
        Projectile shot = battle.sides[0].projectile;
        Emulator.run(() -> {
            // With every tile at kind 0, the kind 4 left by the blast stands out.
            Arrays.fill(battle.tileKinds, 0);
            // The distance passed is from the player's base to the wall, in whole pixels.
            shot.aimAndFire(FixedMath.toInt(wall.position - shot.stage.sides[0].basePos.x));
        });
        // Phase 1 follows the landing; also waiting on an inactive shell lets the next assert
        // report a shell that vanished instead of timing out.
        Emulator.waitFor(() -> shot.phase == 1 || !shot.active);
        assertEquals(1, shot.phase);
        assertEquals(4, battle.tileKinds[battle.terrainIndexAt(FixedMath.toInt(shot.position.x))]);
        assertEquals(strength - game.artilleryWallDamage, wall.strength);
        Emulator.run(() -> {
            enemy.food = 100;
            enemy.ore = 50;
            // A direct hit on castle 1 takes fixed amounts from its stores and sets it exploding:
            // 100 food leaves 100 minus artilleryFoodDestroy.
            battle.onProjectileHit(1);
        });
        assertEquals(100 - game.artilleryFoodDestroy, enemy.food);
        assertEquals(50 - game.artilleryOreDestroy, enemy.ore);
        assertTrue(enemy.exploding);
        // A blast no wider than its sprite still draws.
        Emulator.run(() -> {
            int width = game.artilleryImpactWidth;
            // The impact width is set equal to the first smoke frame's width; rendering into an
            // offscreen image must not throw.
            game.artilleryImpactWidth = shot.smokeAnims[0].frameAt(0).getWidth();
            shot.active = true;
            shot.phase = 1;
            ScreenGraphics g = new ScreenGraphics();
            g.graphics = Image.createImage(game.width, game.height).getGraphics();
            shot.render(g, 0, 0);
            // Put back because the game object outlives this test.
            game.artilleryImpactWidth = width;
        });
    }

    @Test
    public void aWallTakesHitsUntilItFallsToRubble() throws Exception {
        Unit wall = battle.sides[1].unitSlots[1];
        int strength = wall.strength;
        // The wall starts at the first entry of enemyWallHps.
        assertEquals(game.enemyWallHps[0], strength);
        Emulator.run(() -> {
            Arrays.fill(battle.tileKinds, 0);
            wall.takeHit(1, 0);
        });
        assertEquals(strength - 1, wall.strength);
        assertTrue(wall.isAvailable());
        // A hit of the wall's full strength fells it; the tile under it becomes kind 1 and the
        // fort is alerted.
        Emulator.run(() -> wall.takeHit(strength, 0));
        assertFalse(wall.isAvailable());
        assertEquals(1, battle.tileKinds[battle.terrainIndexAt(FixedMath.toInt(wall.position))]);
        assertTrue(battle.fortAlert);
        // The fort's strength becomes that percentage of the wall's starting strength: a wall of
        // 200 with fortHpPct 50 would give 100.
        assertEquals(game.enemyWallHps[0] * game.fortHpPct / 100, battle.sides[1].unitSlots[0].strength);
    }

    @Test
    public void techStepsFollowTheTrackLevels() throws Exception {
        Emulator.run(() -> {
            // The player's track 0 is at level 2 and the enemy's at -1.
            game.mtechLevels[0] = 2;
            game.etechLevels[0] = -1;
        });
        assertTrue(battle.hasFlag(0, 2));
        assertFalse(battle.hasFlag(0, 3));
        assertFalse(battle.hasFlag(0, 20));
        // A range whose step is reached comes from techLevels; one whose step is not reached stays
        // at the base rangedRange.
        assertEquals(game.techLevels[2], battle.rangeAt(game.rangedRange, 0, 2));
        assertEquals(game.rangedRange, battle.rangeAt(game.rangedRange, 0, 3));
    }

    @Test
    public void theBattleIsWonWhenTheEnemyFortFalls() throws Exception {
        // The enemy fort is felled with a 1000 hit; the battle then reaches state 4, won, with the
        // clock paused.
        Emulator.run(() -> battle.sides[1].unitSlots[0].takeHit(1000, 0));
        Emulator.waitFor(() -> battle.state == 4);
        assertTrue(game.clock.paused);
        assertEquals(game.textTable.getString("STR_CONTINUE"), game.leftMenuText.value);
    }

    @Test
    public void theBattleIsLostWhenThePlayersFortFallsOrTheEnemyReachesItsSpawnLine() throws Exception {
        Emulator.run(() -> battle.sides[0].unitSlots[0].takeHit(1000, 0));
        Emulator.waitFor(() -> battle.state == 5);
        assertEquals(game.textTable.getString("STR_RETRY"), game.leftMenuText.value);
        Emulator.toMainMenu();
        battle = Emulator.startCampaign(2, 0);
        // Reaching the spawn line ends the battle within the call, so no wait is needed.
        Emulator.run(() -> battle.onSpawnLineReached(1));
        assertEquals(5, battle.state);
    }
}
