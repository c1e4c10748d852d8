/*
 * Runs the front end as one game mode whose content changes with its state. open() rebuilds the
 * TextItem menu for a state, or the InfoScreen for help and about, and sets its title from TITLES
 * and the soft key labels. The mode is then put in place of the current mode by showState, or
 * pushed over a paused battle by resume. Keys go through onKeyPress to choose(), which either
 * opens another state in this same mode or hands off to the game to start a campaign, a quick
 * battle or the next phase. back() follows PARENTS, and the pause state pops itself off the mode
 * stack instead.
 */
import javax.microedition.lcdui.Canvas;

/**
 * The front end: the main menu and the screens it opens, and the pause menu over a battle. Menus
 * are TextItems; up and down move, fire or the left soft key chooses, the right soft key goes back.
 */
public final class BattleView extends GameComponent {
    /**
     * State numbers index PARENTS and TITLES, so a new state needs an entry at its number in both
     * arrays.
     */
    public static final int MAIN = 0;
    public static final int CIVS = 1;
    public static final int DIFFICULTY = 2;
    public static final int OPTIONS = 3;
    public static final int LANGUAGES = 4;
    public static final int HIGH_SCORES = 5;
    public static final int HELP = 6;
    public static final int ABOUT = 7;
    public static final int PAUSE = 8;

    // Where back() goes from each state; -1 stays.
    private static final int[] PARENTS = { -1, MAIN, CIVS, MAIN, OPTIONS, MAIN, MAIN, MAIN, -1 };
    /**
     * Text table keys for each state's title, looked up in the current language each time a state
     * opens; HELP and ABOUT also pass theirs to the InfoScreen.
     */
    private static final String[] TITLES = { "STR_TITLE_MAIN", "STR_TITLE_CIV", "STR_TITLE_DIFFICULTY",
            "STR_OPTIONS", "STR_LANGUAGE", "STR_HIGH_SCORES", "STR_HELP", "STR_ABOUT", "STR_PAUSE" };

    // Entries of the main, options and pause menus.
    private static final int ITEM_CONTINUE = 0;
    private static final int ITEM_NEW = 1;
    private static final int ITEM_QUICK = 2;
    private static final int ITEM_OPTIONS = 3;
    private static final int ITEM_SCORES = 4;
    private static final int ITEM_HELP = 5;
    private static final int ITEM_ABOUT = 6;
    private static final int ITEM_EXIT = 7;
    private static final int ITEM_SOUND = 8;
    private static final int ITEM_LANGUAGE = 9;
    private static final int ITEM_RESUME = 10;
    private static final int ITEM_LEAVE = 11;

    private static final int PANEL_COLOR = 0x202830;
    private static final int BORDER_COLOR = 0xC0A060;

    /**
     * Set only by open(), and read by back(), choose(), setSoftKeys() and paint() to decide what a
     * key does and what is drawn.
     */
    public int state;
    // The state that resume() opens over a battle.
    public int mode = PAUSE;
    public int startingState;
    public ImageSprite buttonLeft;
    public ImageSprite buttonMiddle;
    public ImageSprite arrowRight;
    /**
     * Holds the entries of whichever state is open; open() adds none for help, about and high
     * scores, and onKeyPress and setSoftKeys tell those screens apart by that.
     */
    public TextItem menu = new TextItem();
    private InfoScreen info = new InfoScreen();
    /**
     * Set when New campaign or Quick play is chosen and read once a difficulty is picked, so the
     * two flows share the civ and difficulty screens.
     */
    private boolean quickPlay;
    /**
     * The civ index picked on the civ screen, held until the difficulty screen completes the
     * choice.
     */
    private int civ;

    public final void init() {
        super.initGame();
    }

    /**
     * Registers the images by file name; loadSprites fetches them by the same names, so the two
     * lists must match.
     */
    public final void loadImages(ImageLoader loader) {
        loader.registerImage("buttonItemL.png");
        loader.registerImage("buttonItemM.png");
        loader.registerImage("arrowRight.png");
    }

    public final void loadSprites(ImageLoader loader) {
        buttonLeft = loader.getImage("buttonItemL.png");
        buttonMiddle = loader.getImage("buttonItemM.png");
        arrowRight = loader.getImage("arrowRight.png");
    }

    // No save: the startup load runs, then state s opens.
    public final void setState(int s) {
        startingState = s;
        game.startLoading();
    }

    // A save exists: it is read during the startup load, and the main menu offers to continue it.
    public final void restore() {
        setState(MAIN);
    }

    /**
     * Builds state s at once, then schedules this view to replace the current mode; the replace is
     * scheduled rather than done within this call.
     */
    public final void showState(int s) {
        open(s);
        game.modeStack.scheduleReplace(this);
    }

    // Opens state s over the battle, which stays below and is paused while this is up.
    public final void resume(int s) {
        open(s);
        game.modeStack.schedulePush(this);
    }

    /**
     * Reopens the current state so labels are fetched again from the text table, then puts the
     * selection index back; that assumes the rebuilt menu lists the same entries in the same
     * order, as it does after a sound toggle.
     */
    public final void reloadText() {
        int selected = menu.options.selected;
        open(state);
        menu.options.selected = selected;
    }

    private String text(String key) {
        return game.textTable.getString(key);
    }

    /**
     * Rebuilds the screen for state s: styles the menu, adds the entries with their values, sets
     * the title, lays out and refreshes the soft keys. The civ menu's position uses the width and
     * height that layout() has just computed.
     */
    private void open(int s) {
        state = s;
        menu.setup(game.currentFont, game.smallFont, null, null, PANEL_COLOR, BORDER_COLOR, 0xFF00FF);
        OptionMenu items = menu.options;
        switch (s) {
            case MAIN:
                // Continue is listed only while turn is zero or more; after a finished campaign
                // turn is negative, so no Continue appears.
                if (game.turn >= 0) {
                    items.addOption(text("STR_CONTINUE"), ITEM_CONTINUE);
                }
                items.addOption(text("STR_NEW_CAMPAIGN"), ITEM_NEW);
                items.addOption(text("STR_QUICK_PLAY"), ITEM_QUICK);
                items.addOption(text("STR_OPTIONS"), ITEM_OPTIONS);
                items.addOption(text("STR_HIGH_SCORES"), ITEM_SCORES);
                items.addOption(text("STR_HELP"), ITEM_HELP);
                items.addOption(text("STR_ABOUT"), ITEM_ABOUT);
                items.addOption(text("STR_EXIT"), ITEM_EXIT);
                break;
            case CIVS:
                // Entry values are the civ indices 0 to 3, used by choose() and as the portrait
                // index in paint().
                for (int i = 0; i < 4; i++) {
                    items.addOption(game.battleScreen.civName(i), i);
                }
                break;
            case DIFFICULTY:
                for (int i = 0; i < 3; i++) {
                    items.addOption(game.getDifficultyName(i), i);
                }
                break;
            case PAUSE:
                items.addOption(text("STR_RESUME"), ITEM_RESUME);
                items.addOption(soundLabel(), ITEM_SOUND);
                items.addOption(text("STR_LEAVE"), ITEM_LEAVE);
                break;
            case OPTIONS:
                items.addOption(soundLabel(), ITEM_SOUND);
                if (!game.hasSingleLanguage()) {
                    items.addOption(text("STR_LANGUAGE"), ITEM_LANGUAGE);
                }
                break;
            case LANGUAGES:
                // Only enabled languages are listed, each under the key STR_LANG_ plus its index,
                // e.g. STR_LANG_2; the value is the index, so selectByValue can highlight the
                // current language.
                for (int i = 0; i < 5; i++) {
                    if (game.isLanguageEnabled(i)) {
                        MutableString key = new MutableString("STR_LANG_");
                        key.appendInt(i);
                        items.addOption(text(key.value), i);
                    }
                }
                items.selectByValue(game.language);
                break;
            case HELP:
                // Help and about get no menu entries; their text comes from a strings file and is
                // shown by the InfoScreen.
                info.open(game.smallFont, game.arrowLeftImage, arrowRight,
                        game.getStringsFile("tips").value, text(TITLES[s]), PANEL_COLOR);
                break;
            case ABOUT:
                info.open(game.smallFont, game.arrowLeftImage, arrowRight,
                        game.getStringsFile("about").value, text(TITLES[s]), PANEL_COLOR);
                break;
        }
        items.setLabel(text(TITLES[s]));
        menu.layout();
        // The civ menu sits below the portrait.
        if (s == CIVS) {
            // Centred horizontally, with the bottom edge resting on top of the soft key buttons: y
            // is the screen height minus the button height minus the menu height.
            menu.setPosition((game.width - menu.width) / 2, game.height - game.getButtonHeight() - menu.height);
        }
        setSoftKeys();
    }

    private String soundLabel() {
        return text(game.sound.enabled ? "STR_SOUND_ON" : "STR_SOUND_OFF");
    }

    private void setSoftKeys() {
        // Select is offered only when there are entries, and Back only when the state has a parent
        // or is the pause menu, so the main menu shows no Back.
        String select = menu.options.count > 0 ? text("STR_SELECT") : null;
        String back = PARENTS[state] != -1 || state == PAUSE ? text("STR_BACK") : null;
        game.setMenuTexts(select, null, back);
    }

    /**
     * The labels are held by the game, not this view, so they are set again each time this mode
     * shows.
     */
    public final void onShow() {
        setSoftKeys();
    }

    public final void back() {
        // Does nothing unless this view is the mode on top, so a back that arrives while another
        // mode is current, or before a scheduled replace has taken effect, is dropped.
        if (game.modeStack.current() != this) {
            return;
        }
        // Pause has no parent in PARENTS; leaving it pops this view and uncovers the battle. From
        // the main menu, whose parent is -1, back does nothing.
        if (state == PAUSE) {
            game.modeStack.schedulePop();
        } else if (PARENTS[state] != -1) {
            open(PARENTS[state]);
        }
    }

    /**
     * Acts on the value of the chosen entry; e.g. civ 1 then difficulty 2 in the campaign flow
     * stores civ 1, then calls startCampaign(1, 2).
     */
    private void choose(int value) {
        // The state is tested before the value because civ, difficulty and language values overlap
        // the ITEM_ numbers; civ 0, for one, equals ITEM_CONTINUE.
        if (state == CIVS) {
            civ = value;
            open(DIFFICULTY);
        } else if (state == DIFFICULTY) {
            if (quickPlay) {
                // One battle in a random era, with the quick-play levels; the campaign is left alone.
                int era = game.nextRandom() % 4;
                game.battleScreen.setupPhase(-1, value, era, civ, era, false);
                game.battleScreen.loadBattle();
            } else {
                game.startCampaign(civ, value);
            }
        } else if (state == LANGUAGES) {
            // Switches the language, then opens options afresh so its labels come in the new
            // language.
            game.setLanguage(value);
            open(OPTIONS);
        } else if (value == ITEM_CONTINUE) {
            game.beginPhase();
        } else if (value == ITEM_NEW || value == ITEM_QUICK) {
            quickPlay = value == ITEM_QUICK;
            open(CIVS);
        } else if (value == ITEM_OPTIONS) {
            open(OPTIONS);
        } else if (value == ITEM_SCORES) {
            open(HIGH_SCORES);
        } else if (value == ITEM_HELP) {
            open(HELP);
        } else if (value == ITEM_ABOUT) {
            open(ABOUT);
        } else if (value == ITEM_EXIT) {
            GameBase.quit();
        } else if (value == ITEM_SOUND) {
            // Toggles sound and rebuilds the current menu so the entry reads on or off, with the
            // cursor kept on it.
            game.sound.setEnabled(!game.sound.enabled);
            reloadText();
        } else if (value == ITEM_LANGUAGE) {
            open(LANGUAGES);
        } else if (value == ITEM_RESUME) {
            game.modeStack.schedulePop();
        } else if (value == ITEM_LEAVE) {
            // The battle below is dropped; its campaign battle is fought again on Continue.
            game.modeStack.clear();
            showState(MAIN);
        }
    }

    public final void onKeyPress(int k) {
        // The right soft key always means back, on every screen.
        if (k == game.keyRightSoft) {
            back();
            return;
        }
        boolean fire = k == game.keyFire || k == game.keyLeftSoft;
        if (menu.options.count == 0) {
            // Help, about and high scores: up and down scroll, fire goes back.
            info.onKey(k);
            if (fire) {
                back();
            }
            return;
        }
        if (k == Canvas.UP || k == Canvas.DOWN) {
            menu.handleKey(k);
            // Up and down move the selection and play a sound; any other key that is not fire does
            // nothing on a menu.
            game.playSound(6);
        } else if (fire) {
            choose(menu.options.selectedValue());
        }
    }

    public final void paint(ScreenGraphics g) {
        game.drawTitle(g, false);
        // Help and about draw the InfoScreen, high scores its own table, and every other state the
        // menu.
        if (state == HELP || state == ABOUT) {
            info.paint(g);
        } else if (state == HIGH_SCORES) {
            paintHighScores(g);
        } else {
            if (state == CIVS) {
                // The portrait follows the highlighted civ and is centred in the space above the
                // menu: with menu.fixedY at 200 and a portrait 80 high, its top is at 60.
                ImageSprite portrait = game.portraits[menu.options.selectedValue()];
                portrait.draw(g, (game.width - portrait.getWidth()) / 2, (menu.fixedY - portrait.getHeight()) / 2);
            }
            menu.paint(g);
        }
    }

    // Ten slots, best first: the time taken as m:ss and the difficulty; an empty slot shows a dash.
    private void paintHighScores(ScreenGraphics g) {
        BitmapFont font = game.smallFont;
        g.setColor(PANEL_COLOR);
        g.fillRect(0, 0, game.width, game.height);
        // The font is shared through game, so its alignment is changed only for the title and set
        // back to 0 afterwards.
        game.currentFont.alignment = 2;
        game.currentFont.drawText(g, text(TITLES[HIGH_SCORES]), game.width / 2, 2);
        game.currentFont.alignment = 0;
        // Rows start below the title line and step by the small font's line height plus its gap.
        int y = 4 + game.currentFont.lineHeight + font.lineGap;
        for (int i = 0; i < 10; i++) {
            MutableString line = new MutableString();
            line.appendInt(i + 1);
            line.appendString(". ");
            int time = game.highScoreTimes[i];
            // A negative time marks an empty slot.
            if (time < 0) {
                line.appendString("-");
            } else {
                // Minutes, then seconds padded to two digits: 125 gives 2, then :0, then 5, that
                // is 2:05, while 75 gives 1:15.
                line.appendInt(time / 60);
                line.appendString(time % 60 < 10 ? ":0" : ":");
                line.appendInt(time % 60);
                line.appendString("  ");
                line.appendString(game.getDifficultyName(game.highScoreLevels[i]));
            }
            font.drawText(g, line.value, 8, y);
            y += font.lineHeight + font.lineGap;
        }
    }
}
