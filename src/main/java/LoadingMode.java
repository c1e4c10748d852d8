/**
 * Shows the logo screens and a progress bar while an ImageLoader loads resources in time slices,
 * then hands off by the source kind.
 */
public final class LoadingMode extends GameComponent {
    private static final int END_MENU = 0;
    private static final int END_INTRO = 1;

    private static final int PHASE_ONA = 0;
    private static final int PHASE_FG = 1;
    private static final int PHASE_PROGRESS = 2;

    public boolean switching;
    public ImageLoader source;
    public int sourceKind;
    public boolean progressDone;
    public int phase;
    public ElapsedTimer phaseTimer = new ElapsedTimer();
    public ImageSprite logo;
    public boolean logoShown;
    public boolean started;

    public final void initGame() {
        super.initGame();
        switching = false;
    }

    public final void start(ImageLoader src, int kind) {
        switching = false;
        progressDone = false;

        source = src;
        sourceKind = kind;

        // Skip loading screen if all resources are already loaded
        if (sourceKind != END_MENU && source.allLoaded()) {
            // With everything already loaded there is nothing to show, so this goes straight to
            // the hand-off. Input resets are skipped on that path.
            exitPhase(true); // true = auto advance
            return;
        }

        // Listen for key input
        if (sourceKind == END_MENU) {
            game.modeStack.scheduleReplace(this);
            setPhase(PHASE_ONA);
            // initGame() waits until a logo has actually been painted, which sets logoShown, so
            // the first frame appears before loading starts.
            started = false; // Must wait for intro screens
        } else {
            game.modeStack.scheduleReplace(this);
        }
    }

    private void setPhase(int p) {
        phase = p;

        if(phase == PHASE_ONA) {
            logo = ImageSprite.load("ologo.png");
            logoShown = false;
        }
        else if(phase == PHASE_FG) {
            // Show game logo unless on a light phone
            if(!GameCanvas.isLightResources()) {
                // The old sprite is dropped first so both images are never held at once on devices
                // with little memory.
                logo = null;
                logo = ImageSprite.load("fglogo.png");

                // Logo is empty on light phones
            }

            logoShown = true;
        }
        else {
            // Release the logo image
            logo = null;
        }

        // Set timer
        int duration = 2000;

        if(GameCanvas.isLightResources()) {
            // Shorter on light phones
            duration = 1000;
        }

        phaseTimer.start(duration);
        // The timer is paused here and resumed on the first update(), so time spent loading the
        // image does not count toward the phase duration.
        phaseTimer.pause();
    }

    private void advancePhase() {
        if(phase == PHASE_ONA)
            setPhase(PHASE_FG);
        else if(phase == PHASE_FG) {
            setPhase(PHASE_PROGRESS);

            // The progress phase needs no frames if loading already finished during the logo
            // phases.
            if(source.allLoaded()) {
                exitPhase(false);
            }
        }
    }

    public final void update() {
        if(phaseTimer.paused) {
            phaseTimer.resume();
        }

        if(logoShown && !started) {
            started = true;
            game.initGame(); // We can load resources now, so initGame()
        }

        if(phase != PHASE_PROGRESS) {
            // Phases only advance after started, so the logo stays up until initGame() has run.
            if(phaseTimer.isExpired() && started) { // Wait for started
                advancePhase();
            }
        }

        if(!started) {
            return;
        }

        if (switching) {
            // We are switching to a new mode -- do nothing
            return;
        }

        // Each update gives loading at most about 200 ms, so the loop keeps painting frames while
        // loading goes on.
        ElapsedTimer t = new ElapsedTimer();
        t.start(200);

        do {
            source.loadNext(); // Ask source to load as much as possible in a slice of time

            if (source.allLoaded()) { // Check if the source is done loading
                // progressDone is set by paint() only once the bar has been drawn at 100%, so the
                // full bar is always seen before leaving.
                if (!progressDone) {
                    return; // Can't end mode yet because 100% not displayed
                }

                if(phase == PHASE_PROGRESS) {
                    exitPhase(false); // false = not auto advance
                }
                return; // We're done loading
            }
        } while (!t.isExpired());
    }

    private void exitPhase(boolean autoAdvance) {
        // We've finished loading, so take appropriate action.
        switching = true;

        if (sourceKind == END_MENU) {
            // Loading at startup finished
            game.loadSprites(); // Put sprites into use
            game.battleView.showState(game.battleView.startingState); // Initialize the level
        } else if (sourceKind == END_INTRO) {
            // Loading after starting from the menu finished
            game.battleScreen.startPhase(); // Begin the first phase
            
            if(!autoAdvance) {
                // Skip input reset if auto advance
                game.releaseAllKeys(); // Reset state of input keys
                game.clearKeyLatches();
            }
            
        } else {
            // Any kind other than END_MENU or END_INTRO is an error.
            GameBase.fatal("illegal source sent to CVLoadingMode");
        }
    }

    public final void paint(ScreenGraphics g) {
        int background = 0;
        int barColor = 0xF95D00;
        int y, barWidth, barHeight, x, progress;

        y = game.height - 10;
        barWidth = game.width - (10 * 2);
        barHeight = 5;

        progress = source.getProgress(); // Get percent complete

        boolean showLogo = false;

        if(phase == PHASE_ONA) {
            showLogo = true;
            logoShown = true;
            background = 0x2E3C46;
        }
        else if(phase == PHASE_FG) {
            if(GameCanvas.isLightResources()) {
                logoShown = true;
                background = 0x2E3C46;
            }
            else {
                background = 0;
            }
            showLogo = true;
        }

        if(showLogo) {
            if(logo != null) {
                g.setColor(background);
                g.fillRect(0, 0, game.width, game.height);

                // Center on screen
                x = (game.width - logo.getWidth()) / 2;
                int logoY = (game.height - logo.getHeight()) / 2;
                logo.draw(g, x, logoY);
            }

            // On full-resource phones the logo screen takes the whole frame. Light phones also
            // draw the bar under the logo.
            if(!GameCanvas.isLightResources()) {
                return;
            }
        }
        else {
            game.drawTitle(g, true);
        }

        g.setColor(barColor);
        g.drawRect(10, y, barWidth, barHeight);

        // The bar fill scales with progress. At 50% with a 220-pixel bar, the fill is 50 * 220 /
        // 100 = 110 pixels.
        g.fillRect(10, y, progress * barWidth / 100, barHeight); // X%

        if (progress >= 100) {
            progressDone = true;
        }
    }

    public final void onKeyPress(int k) {
        boolean highControl = false;

        // Emulator and desktop builds let a key skip the logo phases, while devices ignore key
        // input here.
        if(game.sku.equalsString("SKU_J2SE") || game.sku.equalsString("SKU_EMULATOR")) {
            // Handle like high control devices on emulators
            highControl = true;
        }

        if (k == game.keyRightSoft && sourceKind != END_MENU && sourceKind == END_INTRO)  {
            return;
        } else if(!highControl) {
            // not high control, so disable key input
            // except when on emulator or desktop
            return;
        }

        if(started) {
            advancePhase();
        }
    }

    public final void onShow() {
        super.onShow();
        game.setMenuTexts(null, null, null);
    }

    public final void onHide() {
        super.onHide();
    }
}
