/*
 * Presses key code 6 until the menu's last option is selected, then picks it with fire, waits for
 * the canvas to be destroyed and expects a civ.sav entry in the store.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitSavesTheGameAndEndsTheMidlet() throws Exception {
        GameCanvas game = Emulator.start();
        OptionMenu items = game.battleView.menu.options;
        while (items.selected < items.count - 1) {
            Emulator.press(6);
        }
        Emulator.press(game.keyFire);
        Emulator.waitFor(() -> game.destroyed);
        assertTrue(game.store.hasEntry("civ.sav"));
    }
}
