import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point. The lifecycle callbacks take GameBase.lock, the same monitor that step(),
 * paint2() and the key handlers use, so a state change never interleaves with a tick or a paint.
 */
public class FGApp extends MIDlet implements Runnable   {
    public Display display;

    private GameBase game;

    private Thread thread; // the game thread
    public boolean paused; // whether the app has been paused

    public static FGApp instance;

    public static boolean isTrialBuild() { return false; }

    public static boolean isDemoBuild() { return false; }
    
    public static boolean isKioskBuild() { return false; }

    public FGApp() throws IOException {
        instance = this; // Save static ref for later use

        display = Display.getDisplay(this); // Get the display

        game = GameFactory.createGame(); // Instantiate game object, which derives from GameBase

        paused = true; // Start in a paused state
    }

    public void startApp() {
        try {
            synchronized(GameBase.lock) {
                paused = false;
                // A new thread is only made when none is alive. Otherwise startApp() after a pause
                // just resumes, so there is never a second loop stepping the same game.
                if (thread == null || !thread.isAlive()) {
                    thread = new Thread(this);
                    thread.start(); // Start game thread
                } else {
                    game.resume(); // Let the current one we have running resume
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure here is reported through the game's fatal state, and showFatalAlert() then
            // blocks this caller for good.
            GameBase.fatal(e.toString());
            game.showFatalAlert();
        }
    }

    public final boolean isRunning() {
        return (thread != null && thread.isAlive());
    }

    public void pauseApp() {
        try {
            synchronized(GameBase.lock) {
                paused = true;
                game.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
            GameBase.fatal(e.toString());
            game.showFatalAlert();
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        synchronized(GameBase.lock) {
            game.destroy();
        }
    }

    public final void run() {
        try {
            game.createCanvas(); // Create the canvas for rendering

            do {
                game.step(); // Process game logic

                // The painting flag frames the repaint. paint2() ignores paints the system asks
                // for on its own, so only this loop draws.
                game.painting = true;
                game.canvas.repaint(); // Make paint2() paint to screen
                game.canvas.serviceRepaints();
                game.painting = false;

                // A short sleep yields the CPU each frame, and a zero-length tick is skipped in
                // step() anyway.
                Thread.sleep(10); // Sleep

            } while (!game.destroyed); // Loop until the game is destroyed
            
        } catch (Exception e) {
            e.printStackTrace();
            GameBase.fatal(e.toString());
            game.showFatalAlert();
        }
    }
}
