/*
 * Starts the game and checks that start-up reached the main menu. It expects no fatal error and
 * every image loaded, no Continue item, and the left soft key showing the STR_SELECT text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startsThroughTheLogosAndTheLoadIntoTheMainMenu() throws Exception {
        GameCanvas game = Emulator.start();
        assertFalse(game.fatal);
        assertTrue(game.initialized);
        assertEquals(100, game.imageLoader.getProgress());
        assertEquals(BattleView.MAIN, game.battleView.state);
        // No save yet, so no Continue: new campaign comes first.
        assertEquals(game.textTable.getString("STR_NEW_CAMPAIGN"), game.battleView.menu.options.labels[0].value);
        assertEquals(game.textTable.getString("STR_SELECT"), game.leftMenuText.value);
    }
}
