/*
 * Starts a campaign and buys a unit so that something moves, then pauses and restarts the MIDlet.
 * The game must come back on the battle view's pause menu, with the unit standing still and its
 * animation timer paused. Fire then returns to the battle, where the unit moves again and the
 * battle is in state 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pausingTheMidletDuringABattleOpensThePauseMenuAndResumingGoesOn() throws Exception {
        GameCanvas game = Emulator.start();
        BattleScreen battle = Emulator.startCampaign(0, 0);
        Unit unit = battle.sides[0].unitSlots[2];
        Emulator.run(() -> {
            battle.sides[0].food = 100;
            battle.buy(0, 0);
        });
        Thread.sleep(300);
        int clock = game.clock.getElapsed();
        // pauseApp and startApp are called directly on the MIDlet instance, 500 ms apart.
        FGApp.instance.pauseApp();
        Thread.sleep(500);
        FGApp.instance.startApp();
        Emulator.waitFor(() -> game.modeStack.current() == game.battleView);
        assertEquals(BattleView.PAUSE, game.battleView.state);
        int position = unit.position;
        Thread.sleep(300);
        assertEquals(position, unit.position);
        assertTrue(unit.animation.timer.paused);
        // Neither the paused app nor the menu counts toward the campaign's time.
        assertTrue(game.clock.getElapsed() - clock < 200);
        Emulator.press(game.keyFire);
        Emulator.waitFor(() -> game.modeStack.current() == battle);
        assertFalse(unit.animation.timer.paused);
        Emulator.waitFor(() -> unit.position != position);
        assertEquals(3, battle.state);
    }
}
