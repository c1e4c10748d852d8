import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, through FGApp in MicroEmulator's headless emulator, and
 * drives it with keys. Each test class runs in a JVM of its own (pom.xml), so each gets a new game
 * and an empty record store.
 */
final class Emulator {
    static GameCanvas game;

    interface Condition {
        boolean holds();
    }

    static GameCanvas start() throws Exception {
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "program.jad", "FGApp" });
        waitFor(() -> GameBase.getInstance() != null);
        game = (GameCanvas) GameBase.getInstance();
        // Startup is over once the front end is the current mode.
        waitFor(() -> game.modeStack.current() == game.battleView);
        return game;
    }

    // Polls under the game's lock, so the condition sees a whole tick.
    static void waitFor(Condition condition) throws InterruptedException {
        // Gives up after 20 s and reports the game's fatal message if it has one.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            synchronized (GameBase.lock) {
                if (condition.holds()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out" + (game != null && game.fatal ? ": " + game.fatalMessage : ""));
            }
            // The lock is free while sleeping, so the game can tick.
            Thread.sleep(10);
        }
    }

    /**
     * Down and up in one go, with no tick in between.
     */
    static void press(int key) {
        game.keyDown(key);
        game.keyUp(key);
    }

    static void run(Runnable action) {
        synchronized (GameBase.lock) {
            action.run();
        }
    }

    // Starts a campaign battle and waits until it runs (or its level picks are up).
    static BattleScreen startCampaign(int civ, int difficulty) throws InterruptedException {
        run(() -> game.startCampaign(civ, difficulty));
        waitFor(() -> game.modeStack.current() == game.battleScreen && game.battleScreen.state >= 2);
        return game.battleScreen;
    }

    // Moves the menu's selection to the entry with the text of key, then fires.
    static void choose(String key) {
        String label = game.textTable.getString(key);
        OptionMenu items = game.battleView.menu.options;
        // Key 6 is Canvas.DOWN and key 1 is Canvas.UP. The search goes down first, then up, each
        // bounded by the entry count.
        for (int i = 0; i < items.count && !items.labels[items.selected].value.equals(label); i++) {
            press(items.selected == items.count - 1 ? 1 : 6);
        }
        for (int i = 0; i < items.count && !items.labels[items.selected].value.equals(label); i++) {
            press(1);
        }
        if (!items.labels[items.selected].value.equals(label)) {
            throw new AssertionError("no menu entry " + label);
        }
        press(game.keyFire);
    }

    // Back to the main menu, whatever is on screen.
    static void toMainMenu() throws InterruptedException {
        // Any scheduled mode change is let through first, so it cannot land on top of the new
        // menu.
        waitFor(() -> game.modeStack.pendingAction == -1);
        run(() -> {
            game.modeStack.clear();
            game.battleView.showState(BattleView.MAIN);
        });
        waitFor(() -> game.modeStack.current() == game.battleView);
    }
}
