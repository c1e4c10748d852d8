import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameBase {
    public int keyLeftSoft;
    public int keyRightSoft;
    public int keyFire;
    public int keySend;
    public int keyEnd;
    public int keyClear;

    public int keyExtraA;
    public int keyExtraB;
    public int keyExtraC;
    public int keyExtraD;

    /**
     * This single monitor orders game logic, painting, input and the lifecycle calls made from
     * different threads.
     */
    public static final Object lock = new Object(); // Used for synchronization

    public static String errorDetail = ""; // Allows detailed error text to be added to the fatal message
    private static GameBase instance; // The active game instance
    /**
     * There are 23 slots, matched by index to the keyCodes table filled in createCanvas(): 12
     * keypad keys, 4 directions, 3 soft and fire keys, and 4 extras.
     */
    private static final int NUM_ACTIONS = 23; // Number of key action constants

    public boolean keyHeld[] = new boolean[NUM_ACTIONS]; // State of each key
    public boolean keyLatched[] = new boolean[NUM_ACTIONS]; // Keys hit since the last latch clear
    public int keyCodes[] = new int[NUM_ACTIONS]; // Keys recognized by the phone

    public boolean fatal = false; // Has a fatal error occurred
    public String fatalMessage; // Message text

    public Canvas canvas; // The active Canvas object
    public boolean painting = false; // are we currently painting

    public int width = -1, height = -1; // Dimensions of the canvas

    public int randomSeed; // The seed used for the random number generator

    public long lastTickMillis; // Time of the last step() in ms
    public long elapsedMillis;
    public RecordStoreCache store = new RecordStoreCache();
    public SoundPlayer sound = new SoundPlayer(); // Sound scheduler

    private ScreenGraphics painter = new ScreenGraphics(); // Graphics wrapper passed to render()

    public boolean destroyed;
    public MutableString sku = new MutableString();

    public boolean offscreen = false;
    public Image offscreenImage = null;
    public Graphics offscreenGraphics = null;

    public boolean paused = false;

    
    public static boolean isFullScreen() {
        return true;
    }

    // Returns the game instance
    public static GameBase getInstance() {
        return instance;
    }

    // Call when an unrecoverable error occurs
    public static void fatal(String s) {
        GameBase inst = getInstance();
        
        // Only the first fatal message is kept. Later calls cannot overwrite it.
        if (inst.fatal) {
            return; // Display only once
        }

        if (s == null) {
            inst.fatalMessage = "Unspecified Fatal Error.";
        } else {
            inst.fatalMessage = s;
        }

        if (errorDetail.length() > 0) {
            inst.fatalMessage += ":";
            inst.fatalMessage += errorDetail;
        }

        inst.fatal = true;

        try {
            // The exception is thrown and caught here only to print a stack trace of the call
            // site.
            throw new RuntimeException("Fatal called: " + s);
        } catch (Exception e) {
            e.printStackTrace(); // Print stack trace for debugging
        }
    }

    // Instruct game to quit
    public static void quit() {
        try {
            FGApp.instance.destroyApp(true);
            FGApp.instance.notifyDestroyed();
        } catch (MIDletStateChangeException e) {
        }
    }

    // Returns number of milliseconds elapsed since last step
    public final int getElapsed() {
        return (int) elapsedMillis;
    }

    // Marks the time the last tick was processed
    public final void markTick() {
        lastTickMillis = System.currentTimeMillis();
    }

    // Returns a random number (max 32767)
    public final int nextRandom() {
        // This is a linear congruential step. Int overflow wraps silently, which the generator
        // relies on.
        randomSeed = randomSeed * 1103515245 + 12345;
        // Dividing by 65536 drops the weak low bits. The remainder can be negative for a negative
        // seed, so it is flipped to give a result from 0 to 32767.
        int num = randomSeed / 65536 % 32768;

        if (num < 0) {
            num = -num;
        }

        return num;
    }

    // Seeds the random number generator
    public final void seedRandom() {
        randomSeed = (int) System.currentTimeMillis();
    }

    // The timers this game shifts forward after a pause
    private ObjectList timers = new ObjectList();
    public final ObjectList getTimers() {
    	if(timers == null){
    		timers = new ObjectList();
    	}
    	
        return timers;
    }

    public GameBase() {
        seedRandom();
    }

    // Updates the key state
    public final void setKeyState(int k, boolean state) {
    	// Any release clears every held key, not just the one released. Latches survive until the
    	// next tick.
    	if (!state) {
    	    releaseAllKeys();
    	    return;
    	}
    	   	
    	for (int i = 0; i < keyHeld.length; i++) {
            if (keyCodes[i] == k) {
                keyHeld[i] = state;
            	
                if (state) {
                    keyLatched[i] = true; // Mark key as hit
                }
            }
        }
    }

    public final void releaseAllKeys() {
        for (int i = 0; i < keyHeld.length; i++) {
            keyHeld[i] = false;
        }
    }

    // Clear all key latches
    public final void clearKeyLatches() {
        for (int i = 0; i < keyLatched.length; i++) {
            keyLatched[i] = false;
        }
    }

    // Creates the canvas for the game
    public final void createCanvas() {
        instance = this; // Save a static reference of the active game

        canvas = new Canvas() {
            private final GameBase game;

            {
                game = GameBase.this; // Save this in a local variable

                // Full-screen mode is set before the size is read so that width and height cover
                // the whole screen. Sizes already given by properties are kept.
                if (isFullScreen()) {
                    super.setFullScreenMode(true);
                }

                if (game.width == -1) {
                    game.width = super.getWidth();
                    game.height = super.getHeight();
                }
            }

            public final void sizeChanged(int w, int h) {
                game.width = w;
                game.height = h;
            }

            public final void paint(Graphics g) {
                try {
                    game.paint2(g);
                } catch (Exception e) {
                    e.printStackTrace();
                    GameBase.fatal(e.toString());
                }
            }

            public final void keyPressed(int k) {
            	int action = 0;
                
                try {
                    // If a key code cannot be mapped, the key is ignored rather than treated as
                    // fatal.
                    action = getGameAction(k);
                } catch (Exception e) {
                    return;
                }

                try {
                    game.keyDown(action);
                } catch (Exception e) {
                    e.printStackTrace();
                    GameBase.fatal(e.toString());
                }
            }

            public final void keyReleased(int k) {
            	int action = 0;
                try {
                    action = getGameAction(k);
                } catch (Exception e) {
                    return;
                }

                try {
                    game.keyUp(action);
                } catch (Exception e) {
                    e.printStackTrace();
                    GameBase.fatal(e.toString());
                }
            }

            public final void hideNotify() {
                try {
                    // When the canvas is hidden, the app pauses, which stops steps and paints.
                    if (!FGApp.instance.paused) {
                        FGApp.instance.pauseApp();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GameBase.fatal(e.toString());
                }
            }

            public final void showNotify() {
                try {
                    // The app is only restarted if the loop thread is still alive, so showing the
                    // canvas never starts a game that has already ended.
                    if (FGApp.instance.paused && FGApp.instance.isRunning()) {
                        FGApp.instance.startApp();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GameBase.fatal(e.toString());
                }
            }

            public final int getGameAction(int keyCode) {
                // Set keycodes that the developer has set as well
                for (int i = 0; i < keyHeld.length; i++) {
                    // A code that appears in the custom table passes through unchanged, so soft
                    // and extra keys are not turned into standard game actions.
                    if (game.keyCodes[i] == keyCode) {
                        return keyCode;
                    }
                }
                
                return super.getGameAction(keyCode);
            }
        };

        FGApp.instance.display.setCurrent(canvas); // Show the canvas

        lastTickMillis = System.currentTimeMillis();

        // Properties must be read before the table below, since slots 16 to 22 copy the soft, fire
        // and extra key values.
        readProperties();

        // Remap keys to be independant of the present platform's keys.
        // Must set them here so all extra keys can be initialized.
        keyCodes[0] = '1'; // FGC_KEY_1
        keyCodes[1] = '2'; // FGC_KEY_2
        keyCodes[2] = '3'; // FGC_KEY_3
        keyCodes[3] = '4'; // FGC_KEY_4
        keyCodes[4] = '5'; // FGC_KEY_5
        keyCodes[5] = '6'; // FGC_KEY_6
        keyCodes[6] = '7'; // FGC_KEY_7
        keyCodes[7] = '8'; // FGC_KEY_8
        keyCodes[8] = '9'; // FGC_KEY_9
        keyCodes[9] = '0'; // FGC_KEY_0
        keyCodes[10] = '*';
        keyCodes[11] = '#';
        

        keyCodes[12] =  Canvas.LEFT; 
        keyCodes[13] =  Canvas.RIGHT; 
        keyCodes[14] =  Canvas.UP; 
        keyCodes[15] =  Canvas.DOWN; 
        
        keyCodes[16] = keyLeftSoft;
        keyCodes[17] = keyRightSoft;
        keyCodes[18] = keyFire;
        
        keyCodes[19] = keyExtraA;
        keyCodes[20] = keyExtraB;
        keyCodes[21] = keyExtraC;
        keyCodes[22] = keyExtraD;

        
        
        releaseAllKeys(); // Start with nothing pressed
        clearKeyLatches();

        store.initStore();

        sound.start();

        onCreate(); // Let derived classes initialize
    }

    public static String getProperty(String key) {
        return FGApp.instance.getAppProperty(key);
    }

    private void readProperties() {
        // Defaults in case a property is not set
        keyLeftSoft = -6;
        keyRightSoft = -7;
        keyFire = -5;

        keyClear = -8;
        
        keyExtraA = -36;
        keyExtraB = -37;
        keyExtraC = -8;
        keyExtraD = -11;


        keySend = -10;
        keyEnd = -11;

        offscreen = false;

        String sku, lsk, rsk, fire, clear, keySend, keyEnd, width, height, fs, os;

        sku = getProperty("FGFW_SKU");
        lsk = getProperty("FGFW_LSK");
        rsk = getProperty("FGFW_RSK");
        fire = getProperty("FGFW_FIRE");
        clear = getProperty("FGFW_CLR");
        keySend = getProperty("FGFW_SEND");
        keyEnd = getProperty("FGFW_END");
        width = getProperty("FGFW_WIDTH");
        height = getProperty("FGFW_HEIGHT");
        fs = getProperty("FGFW_FULLSCREEN");
        os = getProperty("FGFW_OFFSCREEN");

        if (sku != null) {
            this.sku.value = sku;
        }

        if (lsk != null) {
            keyLeftSoft = Integer.parseInt(lsk);
        }
        if (rsk != null) {
            keyRightSoft = Integer.parseInt(rsk);
        }
        if (fire != null) {
            keyFire = Integer.parseInt(fire);
        }
        if (clear != null) {
            keyClear = Integer.parseInt(clear);
        }
        if (keySend != null) {
            this.keySend = Integer.parseInt(keySend);
        }
        if (keyEnd != null) {
            this.keyEnd = Integer.parseInt(keyEnd);
        }
        if (width != null) {
        	GameBase.this.width = Integer.parseInt(width);
        }
        if (height != null) {
            GameBase.this.height = Integer.parseInt(height);
        }
        if (fs != null) {
            if (fs.equals("false")){
                // This is the only way to turn full screen off, and it takes effect after the
                // canvas is created.
                canvas.setFullScreenMode(false);
            }
        }
        if (os != null && os.equals("true")) {
            offscreen = true;
        }
    }

    public final void paint2(Graphics g) {
        // A paint is dropped while paused, while a resume is pending, or when it was not requested
        // by the game loop.
        if (paused) {
            return;
        }

        if(resuming)
            return; // Blocking paint during resume
        
        if(!painting)
            return;

        if (fatal) {
            // After a fatal error only a white screen is drawn.
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, GameBase.this.width, GameBase.this.height);
            return;
        }

        synchronized(lock) {
            Graphics painterGraphics = g; // g = the screen graphics

            if (offscreen) {
                if (offscreenGraphics == null || offscreenImage == null) {
                    // The buffer is made lazily at the current size. It is not rebuilt if
                    // sizeChanged later alters the size.
                    offscreenImage = Image.createImage(GameBase.this.width, GameBase.this.height);
                    offscreenGraphics = offscreenImage.getGraphics();
                }
                painterGraphics = offscreenGraphics;
            }
            painterGraphics.setClip(0, 0, GameBase.this.width, GameBase.this.height);

            painter.graphics = painterGraphics;

            if(!FGApp.isKioskBuild()) {
                render(painter);
            }

            if (offscreen) {
                g.drawImage(offscreenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public final void keyDown(int k) {
        if (paused) {
            return;
        }

        // Send and End are ignored so the platform can handle them.
        if (k == keySend || k == keyEnd) {
            return;
        }
        
        if (k == 0) {
            // Don't allow unknown keys
            return;
        }
              
        synchronized(lock) {
            if (fatal) {
                // Once a fatal error has occurred, any key press quits the app.
                quit();
                return;
            }

            setKeyState(k, true);

            if(!FGApp.isKioskBuild()) {
                onAction(k);
            }
        }
    }

    public final void keyUp(int k) {
        if (paused) {
            return;
        }

        if (k == keySend || k == keyEnd) {
            return;
        }

        if (k == 0) {
            // Don't allow unknown keys
            return;
        }
        
        synchronized(lock) {
            setKeyState(k, false);
        }
    }

    private boolean resuming;
    private long pauseStartMillis;

    public final void step() {
        if (paused) {
            return;
        }

        if(resuming) {
            resuming = false; // Cleared first, so a pause during this block resumes again
            releaseAllKeys(); // No keys are down
            clearKeyLatches(); // Clear key latches

            long currentMilis = System.currentTimeMillis();
            // Every running timer is pushed forward by the time spent paused, so no timer expires
            // just because the app was in the background.
            int difference = (int)(currentMilis - pauseStartMillis);

            // Shift all active timers forward
            ElapsedTimer timer;

            for(int i = 0; i < timers.size; i++) {
                timer = (ElapsedTimer)timers.get(i);

                if(!timer.paused) {
                    timer.shift(-difference); // Shift forward
                }
            }

            onResume(); // Notify object of resume event
        }
        
        if (fatal) {
            showFatalAlert();
            return;
        }
        
        synchronized(lock) {
            elapsedMillis = (System.currentTimeMillis() - lastTickMillis);

            // On a zero or backwards clock step the tick is skipped and lastTickMillis stays as it
            // is.
            if (elapsedMillis <= 0) {
                return;
            }

            markTick();

            if(!FGApp.isKioskBuild()) {
                tick();
            }

            // Latches last exactly one tick, so tick() sees each key hit once.
            clearKeyLatches(); // Clear key latches after each tick
        }
    }

    public final void pause() {
        if (paused) { // Already paused
            return;
        }

        paused = true;
        // The timer shift is left to the next step() on the game thread, where resuming is
        // cleared.
        resuming = true;
        pauseStartMillis = System.currentTimeMillis();
    }

    public final void resume() {
        if (!paused) { // Not paused
            return;
        }

        paused = false;
        markTick(); // Keeps the elapsed time for a slow first frame down
    }

    public final void destroy() {
        destroyed = true;
        onDestroy();
        sound.stop();
    }

    public final void showFatalAlert() {
        Alert alert = new Alert("Fatal");
        alert.setString(fatalMessage);

        alert.setTimeout(Alert.FOREVER);
        FGApp.instance.display.setCurrent(alert);

        // This never returns, so the calling thread is parked for the rest of the app's life.
        while (true) {
            try {
                Thread.sleep(100); // in ms
            } catch (Exception e) {
                // while fatal, ignore any errors
            }
        }
    }
    
    public void onAction(int key) {
    }
    public void render(ScreenGraphics g) {
    }
    public void tick() {
    }
    public void onResume() {
    }
    public void onDestroy() {
    }
    public void onCreate() {
    }
}
