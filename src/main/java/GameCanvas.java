/*
 * Runs the game's top level: it loads language settings, strings, fonts and menu buttons on
 * creation, then reads tuning values from a tweaks table into public fields, registers images and
 * sounds, and restores saved progress. Key presses go through a cheat-code detector and a
 * digit-to-direction remap before reaching the mode stack, and each frame paints the mode stack
 * first and the soft-key buttons on top. Campaign state (turn, difficulty, player civ, per-side
 * M/S/E tech levels and a ten-entry high-score table) is kept here and written to and read from
 * the "civ.sav" entry in one fixed field order. The drawing helpers need onCreate to have loaded
 * smallFont and the button images first, and saveGame does nothing until initGame has finished.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends GameBase {

    public ImageLoader imageLoader = new ImageLoader();

    public LoadingMode loadingMode = new LoadingMode();
    public BattleView battleView = new BattleView();
    public BattleScreen battleScreen = new BattleScreen();
    public Layout splashScreen = new Layout();
    public ModeStack modeStack = new ModeStack();
    public BitmapFont smallFont = new BitmapFont();
    public BitmapFont currentFont = new BitmapFont();

    public ConfigFile textTable = new ConfigFile();

    /**
     * Row is the unit type (0 infantry, 1 ranged, 2 mobile) and column the slope (flat, shallow
     * hill, steep hill); initGame never fills row 3, so it stays 0.
     */
    public int[][] unitPps = new int[4][3];
    public int mobileForestPenalty;
    /**
     * Indexed like unitPps rows; slot 3 is never set and stays 0.
     */
    public int[] attackTimes = new int[4];
    public int pushPercent;
    public int rangedRange;
    @SuppressWarnings("FieldCanBeLocal")
    public int[] playerWallHps = new int[3];
    @SuppressWarnings("FieldCanBeLocal")
    public int[] enemyWallHps = new int[3];
    public int fortHpPct;
    public int rangedOdds;
    public int meleeOdds;
    public int foodGainBase;
    public int foodGainPerFarm;
    public int oreGainBase;
    public int oreGainPerMine;
    public int foodMax;
    public int oreMax;
    public int foodStart;
    public int oreStart;
    @SuppressWarnings("FieldCanBeLocal")
    public int[] unitCosts = new int[4];
    public int artilleryCost;
    @SuppressWarnings("FieldCanBeLocal")
    public int artilleryImpactWidth;
    @SuppressWarnings("FieldCanBeLocal")
    public int artilleryGravity;
    public int artilleryWallDamage;
    public int artilleryFoodDestroy;
    public int artilleryOreDestroy;
    @SuppressWarnings("FieldCanBeLocal")
    public int artilleryPowerPeriod;
    @SuppressWarnings("FieldCanBeLocal")
    public int artilleryAnglePeriod;
    public int forceMapId;
    public int campaignLevelsPerEra;
    public int japanMobileCost;
    public int japanRangedCost;
    public int russiaInfantryCost;
    public int russiaMobileCost;
    public int usaRangedCost;
    public int usaBonusTechLevels;
    public int satelliteSpeed;
    public int playerMtechStart;
    public int playerStechStart;
    public int playerEtechStart;
    public int enemyMtechStart;
    public int enemyStechStart;
    public int enemyEtechStart;
    public int playerCiv;
    /**
     * -100 means no campaign is running; the constructor sets it and advanceTurn sets it again
     * after the last era.
     */
    public int turn;
    public int difficulty;
    public int quickPlayFoodProd;
    public int quickPlayOreProd;
    @SuppressWarnings("FieldCanBeLocal")
    public int quickPlayArtMiss;

    /**
     * Indexed by side: 0 uses playerCiv and 1 uses the current era in getTurnLimit. A level of -1
     * is the baseline that resetTechLevels sets.
     */
    public int[] mtechLevels = new int[2];
    public int[] stechLevels = new int[2];
    public int[] etechLevels = new int[2];

    /**
     * Indexed by tech id; slots 0, 5, 17, 22 and 27 get no tweak and stay 0 after initGame clears
     * the array.
     */
    public int[] techLevels = new int[30];
    public int[] difficultyValues = new int[3];
    /**
     * An empty value hides that soft-key button, since drawMenuEntry and measureMenuEntry both
     * stop on length 0.
     */
    public MutableString leftMenuText = new MutableString();
    public MutableString centerMenuText = new MutableString();
    public MutableString rightMenuText = new MutableString();
    /**
     * Null until onCreate loads it, so the menu drawing and measuring code checks it before use.
     */
    public ImageSprite menuLeftButton;
    public ImageSprite menuMidButton;
    public ImageSprite arrowLeftImage;

    public ImageSprite[] portraits = new ImageSprite[4];
    /**
     * The constructor registers code ids 1 and 2, and onAction acts on them.
     */
    public CheatCodeDetector cheatCodes = new CheatCodeDetector();
    public boolean isEmulator;

    public TweakTable mapTable = new TweakTable();
    public boolean gameFlagOne;
    public boolean gameFlagTwo;
    public ElapsedTimer clock = new ElapsedTimer();
    /**
     * Each slot pairs with highScoreLevels at the same index; -1 in both marks an empty slot.
     * recordHighScore keeps higher difficulties first and faster times first within a difficulty.
     */
    public int[] highScoreTimes = new int[10];
    public int[] highScoreLevels = new int[10];
    /**
     * Index 0 to 4, matching the E, F, I, G and S letters in onCreate and the file suffixes in
     * getStringsFile.
     */
    public int language;
    public int defaultLanguage;
    public boolean[] languagesEnabled = new boolean[5];
    /**
     * Restarted by playSound after each sound it plays so that later requests are dropped until it
     * expires.
     */
    public ElapsedTimer soundTimer = new ElapsedTimer();

    /**
     * Set only at the end of initGame; saveGame returns early while it is false.
     */
    public boolean initialized;

    /**
     * When true, initGame loads the large font instead of reusing smallFont, and
     * getTechDescription puts the tech name in front of the text.
     */
    public static boolean isTrialBuild() {
        return GameFactory.isCompatible();
    }

    public static boolean isEmulator() {
        return GameFactory.isEmulator();
    }

    /**
     * When true, the portraits, the left arrow and most sounds are never registered, so portraits
     * and arrowLeftImage stay null and playSound skips id 3.
     */
    public static boolean isLightResources() {
        return GameFactory.isDebugBuild();
    }

    public GameCanvas() {
        this.turn = -100;
        // -1 marks each slot empty so that recordHighScore can fill it.
        for (int i = 0; i < 10; i++) {
            this.highScoreTimes[i] = -1;
            this.highScoreLevels[i] = -1;
        }
        this.gameFlagOne = false;
        this.gameFlagTwo = false;
        this.initialized = false;
        // Both sequences share the '*', '#', '*', '#' prefix and differ only in the last key;
        // recordKey returns the matching id.
        this.cheatCodes.addCode(1, new int[] {'*', '#', '*', '#', '1'});
        this.cheatCodes.addCode(2, new int[] {'*', '#', '*', '#', '0'});
    }

    /**
     * There is no range check: the index must be 0 to 4 or the array access throws.
     */
    public final boolean isLanguageEnabled(int languageIndex) {
        return this.languagesEnabled[languageIndex];
    }

    /**
     * Stops counting at the second enabled language. Example: with E and F enabled, count reaches
     * 2 at i = 1 and the method returns false. It also returns true when no language is enabled.
     */
    public final boolean hasSingleLanguage() {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if (this.isLanguageEnabled(i)) {
                count++;
            }
            if (count > 1) {
                return false;
            }
        }
        return true;
    }

    public final void onCreate() {
        // load the default language
        String defaultLangProp = getProperty("CIV_DEFLANG");
        // A missing property selects index 0, the same index as "E".
        if (defaultLangProp == null) {
            this.defaultLanguage = 0;
        } else {
            // Each comparison is separate, so a value matching none of the five letters leaves
            // defaultLanguage as it was.
            if (MutableString.equalsNullSafe(defaultLangProp, "E")) {
                this.defaultLanguage = 0;
            }
            if (MutableString.equalsNullSafe(defaultLangProp, "F")) {
                this.defaultLanguage = 1;
            }
            if (MutableString.equalsNullSafe(defaultLangProp, "I")) {
                this.defaultLanguage = 2;
            }
            if (MutableString.equalsNullSafe(defaultLangProp, "G")) {
                this.defaultLanguage = 3;
            }
            if (MutableString.equalsNullSafe(defaultLangProp, "S")) {
                this.defaultLanguage = 4;
            }
        }
        this.language = this.defaultLanguage;

        // load the languages which should be enabled
        for (int i = 0; i < 5; i++) {
            this.languagesEnabled[i] = false;
        }
        String languagesProp = getProperty("CIV_LANGS");
        if (languagesProp == null) {
            this.languagesEnabled[0] = true;
        } else {
            // Letters are found anywhere in the value, so order and separators do not matter:
            // "G,E" enables indexes 3 and 0.
            MutableString prop = new MutableString(languagesProp);
            if (prop.indexOfChar('E') != -1) {
                this.languagesEnabled[0] = true;
            } 
            if (prop.indexOfChar('F') != -1) {
                this.languagesEnabled[1] = true;
            } 
            if (prop.indexOfChar('I') != -1) {
                this.languagesEnabled[2] = true;
            } 
            if (prop.indexOfChar('G') != -1) {
                this.languagesEnabled[3] = true;
            } 
            if (prop.indexOfChar('S') != -1) {
                this.languagesEnabled[4] = true;
            }
        }

        // Loaded with the language chosen above, for example "strings_f.txt" for language 1.
        this.textTable.load(getStringsFile("strings").value);
        // smallFont draws the soft-key labels and becomes currentFont in non-trial builds, so it
        // must load before initGame.
        this.smallFont.loadFont("smallfont.png", "smallfont.font");
        this.menuLeftButton = ImageSprite.load("buttonMenuL.png");
        this.menuMidButton = ImageSprite.load("buttonMenuM.png");
        this.battleView.init();
        this.loadingMode.initGame();
        // With a save present the battle view restores itself; otherwise it starts in state 0.
        boolean hasSave = this.store.hasEntry("civ.sav");
        if (hasSave) {
            this.restoreView();
        } else {
            this.battleView.setState(0);
        }
    }

    public final void initGame() {
        this.isEmulator = false;
        // Either SKU value marks the run as an emulator. The cheat handler in onAction can
        // later toggle this flag.
        if (this.sku.equalsString("SKU_J2SE") || this.sku.equalsString("SKU_EMULATOR")) {
            this.isEmulator = true;
        }
        // Loaded with its own loader so drawTitle has a laid-out splash before the main
        // imageLoader runs.
        this.loadSplash();
        // play the theme music
        sound.play("theme.mid", 1);
        
        // load the font
        if (isTrialBuild()) {
            this.currentFont.loadFont("fontLarge.png", "fontLarge.font");
        } else {
            // Here currentFont and smallFont are the same object, so an alignment change on one
            // applies to the other.
            this.currentFont = this.smallFont;
        }
        this.mapTable.loadTable("ltable.txt");

        // load the runtime config
        TweakTable tweaks = new TweakTable();
        tweaks.loadTweaks("tweaks.txt");
        this.unitPps[0][0] = tweaks.getTweakInt("INFANTRY_PPS");
        this.unitPps[1][0] = tweaks.getTweakInt("RANGED_PPS");
        this.unitPps[2][0] = tweaks.getTweakInt("MOBILE_PPS");
        this.unitPps[0][1] = tweaks.getTweakInt("INFANTRY_PPS_SHALLOWHILL");
        this.unitPps[1][1] = tweaks.getTweakInt("RANGED_PPS_SHALLOWHILL");
        this.unitPps[2][1] = tweaks.getTweakInt("MOBILE_PPS_SHALLOWHILL");
        this.unitPps[0][2] = tweaks.getTweakInt("INFANTRY_PPS_STEEPHILL");
        this.unitPps[1][2] = tweaks.getTweakInt("RANGED_PPS_STEEPHILL");
        this.unitPps[2][2] = tweaks.getTweakInt("MOBILE_PPS_STEEPHILL");
        this.attackTimes[0] = tweaks.getTweakInt("INFANTRY_ATTACK_TIME");
        this.attackTimes[1] = tweaks.getTweakInt("RANGED_ATTACK_TIME");
        this.attackTimes[2] = tweaks.getTweakInt("MOBILE_ATTACK_TIME");
        this.mobileForestPenalty = tweaks.getTweakInt("MOBILE_FOREST_PENALTY");
        this.pushPercent = tweaks.getTweakInt("PUSH_PERCENT");
        this.rangedRange = tweaks.getTweakInt("RANGED_RANGE");
        this.playerWallHps[0] = tweaks.getTweakInt("PLR_WALL_HPS_EASY");
        this.playerWallHps[1] = tweaks.getTweakInt("PLR_WALL_HPS_MEDIUM");
        this.playerWallHps[2] = tweaks.getTweakInt("PLR_WALL_HPS_HARD");
        this.enemyWallHps[0] = tweaks.getTweakInt("ENEMY_WALL_HPS_EASY");
        this.enemyWallHps[1] = tweaks.getTweakInt("ENEMY_WALL_HPS_MEDIUM");
        this.enemyWallHps[2] = tweaks.getTweakInt("ENEMY_WALL_HPS_HARD");
        this.fortHpPct = tweaks.getTweakInt("FORT_HP_PCT");
        this.rangedOdds = tweaks.getTweakInt("RANGED_ODDS");
        this.meleeOdds = tweaks.getTweakInt("MELEE_ODDS");
        this.foodGainBase = tweaks.getTweakInt("FOOD_GAIN_BASE");
        this.foodGainPerFarm = tweaks.getTweakInt("FOOD_GAIN_PER_FARM");
        this.oreGainBase = tweaks.getTweakInt("ORE_GAIN_BASE");
        this.oreGainPerMine = tweaks.getTweakInt("ORE_GAIN_PER_MINE");
        this.foodMax = tweaks.getTweakInt("FOOD_MAX");
        this.oreMax = tweaks.getTweakInt("ORE_MAX");
        this.foodStart = tweaks.getTweakInt("FOOD_START");
        this.oreStart = tweaks.getTweakInt("ORE_START");
        this.unitCosts[0] = tweaks.getTweakInt("INFANTRY_COST");
        this.unitCosts[1] = tweaks.getTweakInt("RANGED_COST");
        this.unitCosts[2] = tweaks.getTweakInt("MOBILE_COST");
        this.unitCosts[3] = 0;
        this.artilleryCost = tweaks.getTweakInt("ARTILLERY_COST");
        this.artilleryImpactWidth = tweaks.getTweakInt("ARTILLERY_IMPACT_WIDTH");
        tweaks.getTweakInt("ARTILLERY_PPS");
        this.artilleryGravity = tweaks.getTweakInt("ARTILLERY_GRAVITY_PPSPS");
        this.artilleryWallDamage = tweaks.getTweakInt("ARTILLERY_WALL_DAMAGE");
        this.artilleryFoodDestroy = tweaks.getTweakInt("ARTILLERY_FOOD_DESTROY");
        this.artilleryOreDestroy = tweaks.getTweakInt("ARTILLERY_ORE_DESTROY");
        this.artilleryPowerPeriod = tweaks.getTweakInt("ARTILLERY_POWER_PERIOD");
        this.artilleryAnglePeriod = tweaks.getTweakInt("ARTILLERY_ANGLE_PERIOD");
        this.forceMapId = tweaks.getTweakInt("FORCE_MAPID");
        this.campaignLevelsPerEra = tweaks.getTweakInt("CAMPAIGN_LEVELS_PER_ERA");
        this.japanMobileCost = tweaks.getTweakInt("JAPAN_MOBILE_COST");
        this.japanRangedCost = tweaks.getTweakInt("JAPAN_RANGED_COST");
        this.russiaInfantryCost = tweaks.getTweakInt("RUSSIA_INFANTRY_COST");
        this.russiaMobileCost = tweaks.getTweakInt("RUSSIA_MOBILE_COST");
        this.usaRangedCost = tweaks.getTweakInt("USA_RANGED_COST");
        this.usaBonusTechLevels = tweaks.getTweakInt("USA_BONUS_TECH_LEVELS");
        this.difficultyValues[0] = tweaks.getTweakInt("DIFF_EASY");
        this.difficultyValues[1] = tweaks.getTweakInt("DIFF_MEDIUM");
        this.difficultyValues[2] = tweaks.getTweakInt("DIFF_HARD");
        // Clears all 30 slots so tech ids without a tweak read as 0.
        for (int i = 0; i < 30; i++) {
            this.techLevels[i] = 0;
        }
        this.techLevels[1] = tweaks.getTweakInt("TECH_ROADS");
        this.techLevels[2] = tweaks.getTweakInt("TECH_ARCHERY");
        this.techLevels[3] = tweaks.getTweakInt("TECH_IRON");
        this.techLevels[4] = tweaks.getTweakInt("TECH_CIVIL");
        this.techLevels[18] = tweaks.getTweakInt("TECH_CHEMISTRY");
        this.techLevels[7] = tweaks.getTweakInt("TECH_STEEL");
        this.techLevels[8] = tweaks.getTweakInt("TECH_RADIO");
        this.techLevels[9] = tweaks.getTweakInt("TECH_ADV_MUNITIONS");
        this.techLevels[10] = tweaks.getTweakInt("TECH_AGRICULTURE");
        this.techLevels[11] = tweaks.getTweakInt("TECH_MINING");
        this.techLevels[12] = tweaks.getTweakInt("TECH_CURRENCY");
        this.techLevels[13] = tweaks.getTweakInt("TECH_FEUDALISM");
        this.techLevels[14] = tweaks.getTweakInt("TECH_GUILDS");
        this.techLevels[16] = tweaks.getTweakInt("TECH_RIFLING");
        this.techLevels[15] = tweaks.getTweakInt("TECH_DEMOCRACY");
        this.techLevels[19] = tweaks.getTweakInt("TECH_MASSMEDIA");
        this.techLevels[20] = tweaks.getTweakInt("TECH_MASONRY");
        this.techLevels[21] = tweaks.getTweakInt("TECH_CONSTRUCTION");
        this.techLevels[23] = tweaks.getTweakInt("TECH_MACHINERY");
        this.techLevels[24] = tweaks.getTweakInt("TECH_ENGINEERING");
        this.techLevels[25] = tweaks.getTweakInt("TECH_GUNPOWDER");
        this.techLevels[26] = tweaks.getTweakInt("TECH_STEAM");
        this.techLevels[6] = tweaks.getTweakInt("TECH_MEDICINE");
        this.techLevels[28] = tweaks.getTweakInt("TECH_COMPOSITES");
        this.techLevels[29] = tweaks.getTweakInt("TECH_SATELLITES_HIT");
        this.satelliteSpeed = tweaks.getTweakInt("TECH_SATELLITES_SPD");
        // Each start value is stored one below the tweak, so a tweak of 1 becomes 0.
        this.playerMtechStart = tweaks.getTweakInt("PLAYER_MTECH_START") - 1;
        this.playerStechStart = tweaks.getTweakInt("PLAYER_STECH_START") - 1;
        this.playerEtechStart = tweaks.getTweakInt("PLAYER_ETECH_START") - 1;
        this.enemyMtechStart = tweaks.getTweakInt("ENEMY_MTECH_START") - 1;
        this.enemyStechStart = tweaks.getTweakInt("ENEMY_STECH_START") - 1;
        this.enemyEtechStart = tweaks.getTweakInt("ENEMY_ETECH_START") - 1;
        this.quickPlayFoodProd = tweaks.getTweakInt("QP_FPROD");
        this.quickPlayOreProd = tweaks.getTweakInt("QP_OPROD");
        this.quickPlayArtMiss = tweaks.getTweakInt("QP_ART_MISS");
        this.battleScreen.initGame();
        // This only registers files with imageLoader; loadSprites later takes the loaded images
        // from the same loader by the same names.
        this.loadImages();
        // Replaces turn, difficulty, civ, tech levels, high scores and the sound flag with the
        // saved values when a save with version 7 exists; the result is not used.
        this.loadGame();
        // Set after loadGame, so a saveGame call during setup cannot overwrite the file with
        // constructor defaults.
        this.initialized = true;
        sound.queuePlay(1);
    }

    /**
     * Returns 0 before the buttons load, so callers can subtract it from the screen height at any
     * time.
     */
    public final int getButtonHeight() {
        if (this.menuLeftButton == null) {
            return 0;
        }
        return this.menuLeftButton.getHeight();
    }

    private void drawMenuButtons(ScreenGraphics g) {
        if (this.menuLeftButton == null) {
            return;
        }
        int x = 0;
        // The left text is drawn flush left, the centre text centred and the right text flush
        // right along the bottom edge. An empty string draws nothing, because drawMenuEntry
        // returns early.
        this.drawMenuEntry(g, this.leftMenuText.value, x);

        // measureMenuEntry returns 0 for an empty string, so a hidden centre entry does not shift
        // anything.
        int centerWidth = this.measureMenuEntry(this.centerMenuText.value);
        // Example: with a width of 176 and an entry 60 wide, the centre text starts at x = 58.
        x = (this.width - centerWidth) / 2;
        this.drawMenuEntry(g, this.centerMenuText.value, x);

        int rightWidth = this.measureMenuEntry(this.rightMenuText.value);
        // Flush right: the button's right edge meets the screen edge.
        x = this.width - rightWidth;
        this.drawMenuEntry(g, this.rightMenuText.value, x);
    }

    private void drawMenuEntry(ScreenGraphics g, String s, int x) {
        if (MutableString.lengthOf(s) == 0) {
            return;
        }
        // Buttons sit on the bottom edge, one button height above it.
        int y = this.height - this.menuLeftButton.getHeight();
        int middleWidth = this.smallFont.measureWidth(s);
        // Total width is the two end caps plus the label. Example: caps 8 wide and a label 40 wide
        // give w = 56, and the label is drawn about x + 28.
        int w = 2 * this.menuLeftButton.getWidth() + middleWidth;
        drawButton(g, x, y, this.menuLeftButton, this.menuMidButton, w);
        // Centres the font line vertically inside the button.
        int fonty = y + (this.menuLeftButton.getHeight() - this.smallFont.lineHeight) / 2;
        int fontx = x + w / 2;
        // Alignment 2, the same value drawCenteredText uses, is set only for this draw and put
        // back to 0, because the font object is shared with other drawing.
        this.smallFont.alignment = 2;
        this.smallFont.drawText(g, s, fontx, fonty);
        this.smallFont.alignment = 0;
    }

    /**
     * Must compute the same width as drawMenuEntry, or the centred and right-aligned buttons will
     * not line up with where they are drawn.
     */
    private int measureMenuEntry(String s) {
        if (this.menuLeftButton == null) {
            return 0;
        }
        if (MutableString.lengthOf(s) == 0) {
            return 0;
        }
        return 2 * this.menuLeftButton.getWidth() + this.smallFont.measureWidth(s);
    }

    public final void setMenuTexts(String leftText, String centerText, String rightText) {
        // Null is stored as "" so the length checks in drawing and measuring treat it as hidden.
        if (leftText == null) {
            this.leftMenuText.value = "";
        } else {
            this.leftMenuText.value = leftText;
        }
        if (centerText == null) {
            this.centerMenuText.value = "";
        } else {
            this.centerMenuText.value = centerText;
        }
        if (rightText == null) {
            this.rightMenuText.value = "";
        } else {
            this.rightMenuText.value = rightText;
        }
    }

    public final void onAction(int action) {
        // Every key goes to the detector before any remapping, including keys that are then
        // remapped or passed on.
        int cheatAction = this.cheatCodes.recordKey(action);
        if (cheatAction == 1) {
            // Code 1 flips the isEmulator flag that initGame set from the SKU.
            this.isEmulator = !this.isEmulator;

        } else if (cheatAction == 2 && this.battleView != null) {
            this.battleView.back();
        }
        // The extra key C acts as the right soft key.
        if (action == this.keyExtraC) {
            action = this.keyRightSoft;
        }
        // The 4, 5 and 6 digit keys act as left, fire and right in every mode.
        if (action == '4') {
            action = Canvas.LEFT;
        }
        if (action == '5') {
            action = this.keyFire;
        }
        if (action == '6') {
            action = Canvas.RIGHT;
        }
        // Keys 2 and 8 are remapped only outside the battle screen, so that mode receives
        // them unchanged.
        if (this.modeStack.current() != this.battleScreen) {
            if (action == '2') {
                action = Canvas.UP;
            }
            if (action == '8') {
                action = Canvas.DOWN;
            }
        }
        // The current mode sees only the remapped action.
        this.modeStack.keyPressed(action);
    }

    public final void restoreView() {
        this.battleView.restore();
    }

    public final void startLoading() {
        // Starts the loading mode on the shared imageLoader, which loadImages has filled with
        // registrations.
        this.loadingMode.start(this.imageLoader, 0);
    }

    public final void render(ScreenGraphics g) {
        // Modes paint first so the soft-key buttons stay on top.
        this.modeStack.paint(g);
        this.drawMenuButtons(g);
    }

    public final void tick() {
        this.modeStack.update();
    }

    public final void onResume() {
        // The battle view resumes only when no mode change is pending, the battle screen is on
        // top, and its state is 3.
        if (this.modeStack.pendingAction == -1) {
            if (this.modeStack.current() == this.battleScreen) {
                if (this.battleScreen.state == 3) {
                    this.battleView.resume(this.battleView.mode);
                }
            }
        }
    }

    public final void onDestroy() {
        // Nothing is written if initGame never finished, because saveGame checks initialized.
        this.saveGame();
    }

    public final void drawTitle(ScreenGraphics g, boolean drawImage) {
        // Does nothing until loadSplash has filled the layout.
        if (this.splashScreen.itemCount == 0) {
            return;
        }
        int titleIdx = this.splashScreen.indexOfName("title");
        // The title is hidden only for this draw and shown again afterwards, so the hidden flag
        // never carries over to later draws.
        this.splashScreen.hidden[titleIdx] = !drawImage;
        this.splashScreen.draw(g, 0, 0);
        this.splashScreen.hidden[titleIdx] = false;
    }

    public final void drawCenteredText(ScreenGraphics g, String str) {
        int w = this.width;
        BitmapFont font = this.currentFont;
        int textHeight = this.measureText(str);
        int h = font.measureWrappedHeight(str, w);
        // Since textHeight is h plus one line height, this offset is half a line: with a line
        // height of 12, ypos is 6.
        int ypos = (textHeight - h) / 2;
        font.alignment = 2;
        font.drawTextBox(g, str, 0, ypos, w);
        font.alignment = 0;
    }

    /**
     * Returns the wrapped height of the text at full screen width plus one extra line height.
     */
    public final int measureText(String str) {
        int w = this.width;
        BitmapFont font = this.currentFont;
        int h = font.measureWrappedHeight(str, w);
        return h + font.lineHeight;
    }

    private void loadSplash() {
        final ImageLoader loader = new ImageLoader();
        this.splashScreen.load("splash.lyt");
        this.splashScreen.registerSprites(loader);
        // Loads the splash images at once, apart from the main loading sequence.
        loader.loadAll();
        this.splashScreen.loadSprites(loader);
        int w = this.width;
        int h = this.height;
        this.splashScreen.width = w;
        this.splashScreen.height = h;
        int imageIdx = this.splashScreen.indexOfName("image");
        // The image is centred horizontally and rests on the bottom edge.
        this.splashScreen.xs[imageIdx] = (w - this.splashScreen.widths[imageIdx]) / 2;
        this.splashScreen.ys[imageIdx] = h - this.splashScreen.heights[imageIdx];
        int titleIdx = this.splashScreen.indexOfName("title");
        this.splashScreen.xs[titleIdx] = (w - this.splashScreen.widths[titleIdx]) / 2;
        // On screens 128 pixels high or less, the title is pinned one pixel from the top; on
        // taller screens it is centred in the space above the image. Example: height 208 with a
        // 100-high image puts the image at y = 108, and a 40-high title at (108 - 40) / 2 = 34.
        if (h <= 128) {
            this.splashScreen.ys[titleIdx] = 1;
        } else {
            this.splashScreen.ys[titleIdx] = (this.splashScreen.ys[imageIdx] - this.splashScreen.heights[titleIdx]) / 2;
        }
        // If the image leaves less room than the title needs, the title is clamped to the top
        // edge.
        if (this.splashScreen.ys[titleIdx] < 0) {
            this.splashScreen.ys[titleIdx] = 0;
        }
    }

    private void loadImages() {
        // Light-resource builds skip the portraits and arrow, and loadSprites skips them in the
        // same way.
        if(!isLightResources()) {
            this.imageLoader.registerImage("port_0.png");
            this.imageLoader.registerImage("port_1.png");
            this.imageLoader.registerImage("port_2.png");
            this.imageLoader.registerImage("port_3.png");
            this.imageLoader.registerImage("arrowLeft.png");
        }
        // Every name registered here must match a getImage call in loadSprites.
        this.imageLoader.registerImage("buttonBack.png");
        this.imageLoader.registerImage("buttonPause.png");
        this.battleView.loadImages(this.imageLoader);
        this.battleScreen.loadImages(this.imageLoader);
        this.loadSounds();
    }

    public final void loadSprites() {
        if(!isLightResources()) {
            // Runs only after imageLoader has loaded what loadImages registered.
            this.portraits[0] = this.imageLoader.getImage("port_0.png");
            this.portraits[1] = this.imageLoader.getImage("port_1.png");
            this.portraits[2] = this.imageLoader.getImage("port_2.png");
            this.portraits[3] = this.imageLoader.getImage("port_3.png");
            this.arrowLeftImage = this.imageLoader.getImage("arrowLeft.png");
        }
        this.imageLoader.getImage("buttonBack.png");
        this.imageLoader.getImage("buttonPause.png");
        this.battleView.loadSprites(this.imageLoader);
        this.battleScreen.loadSprites(this.imageLoader);
    }

    public final void startCampaign(int civ, int difficultyId) {
        this.playerCiv = civ;
        this.turn = 0;
        // The player side is reseeded from the chosen civ and the other side from era 0.
        this.resetTechLevels(0, this.playerCiv);
        this.resetTechLevels(1, 0);
        this.difficulty = difficultyId;
        // The clock starts from 0 and is paused straight away, so elapsed time starts at 0 and
        // does not grow until the clock is resumed.
        this.clock.start(0);
        this.clock.pause();
        this.beginPhase();
        // The switch to the battle screen is scheduled rather than made at once; the mode stack
        // applies it later.
        this.modeStack.scheduleReplace(this.battleScreen);
    }

    public final void resetTechLevels(int side, int civ) {
        // Levels start at -1. Only civ 0 zeroes all three; civ 1 sets the M level to 1 and leaves
        // the others at -1. Any other civ leaves all three at -1.
        this.mtechLevels[side] = -1;
        this.stechLevels[side] = -1;
        this.etechLevels[side] = -1;
        if (civ == 0) {
            this.mtechLevels[side] = 0;
            this.stechLevels[side] = 0;
            this.etechLevels[side] = 0;
        } else if (civ == 1) {
            this.mtechLevels[side] = 1;
        }
    }

    /**
     * Adds exactly one level to side 1 per call: each pass raises one track, and a raise past the
     * limit is clamped back and tried again. Ties for the highest track go to M, then S, then E.
     * Example: with limit 2 and levels (2, 1, 0), a greedy pick raises M to 3, which is clamped
     * back; the loop ends only when a random pick hits S or E. The early return means such a track
     * always exists.
     */
    private void autoPickTechs() {
        int mtech = this.mtechLevels[1];
        int stech = this.stechLevels[1];
        int etech = this.etechLevels[1];
        int limit = this.battleScreen.techCaps[this.difficulty];
        // The side is already full when all three levels are at the per-difficulty limit, so no
        // level is added.
        if (mtech + stech + etech == limit * 3) {
            return;
        }
        boolean done = false;
        while (!done) {
            done = true;
            // mostly strengthen the highest track, otherwise pick one at random
            int rnd = this.nextRandom() % 1000;
            // A value below 625 out of 1000 takes the greedy branch, about 62.5% of draws.
            if (rnd < 625) {
                if (mtech >= stech && mtech >= etech) {
                    mtech++;
                } else if (stech >= mtech && stech >= etech) {
                    stech++;
                } else {
                    etech++;
                }
            } else {
                int sel = this.nextRandom() % 3;
                switch (sel) {
                    case 0:
                        mtech++;
                        break;
                    case 1:
                        stech++;
                        break;
                    case 2:
                        etech++;
                        break;
                }
            }
            // A track pushed past the limit is clamped and the loop runs again. That retry places
            // the level into another track instead.
            if (mtech > limit) {
                mtech = limit;
                done = false;
            }
            if (stech > limit) {
                stech = limit;
                done = false;
            }
            if (etech > limit) {
                etech = limit;
                done = false;
            }
        }
        // The locals are written back only after a valid pick, so the arrays never hold a level
        // above the limit.
        this.mtechLevels[1] = mtech;
        this.stechLevels[1] = stech;
        this.etechLevels[1] = etech;
    }

    public final boolean advanceTurn() {
        // Example: with 5 levels per era, moving from turn 4 to turn 5 changes the era from 0 to 1
        // and reseeds side 1 as civ 1.
        int oldEra = this.toEra(this.turn);
        this.turn++;
        int newEra = this.toEra(this.turn);
        // Era 4 ends the campaign: the turn goes back to the -100 sentinel and the caller gets
        // false.
        if (newEra >= 4) {
            this.turn = -100;
            return false;
        }
        // Side 1's levels are reseeded only when the era changes, and autoPickTechs then tops
        // them up.
        if (oldEra != newEra) {
            this.resetTechLevels(1, newEra);
        }
        // Keeps adding levels until the side's total plus 3 reaches its turn limit.
        while (this.hasTechPicksLeft(1)) {
            this.autoPickTechs();
        }
        return true;
    }

    public final void beginPhase() {
        int enemy = this.toEra(this.turn);
        // The current era is passed in two argument positions; the player civ and difficulty come
        // from campaign state.
        this.battleScreen.setupPhase(-1, this.difficulty, enemy, this.playerCiv, enemy, true);
        this.battleScreen.loadBattle();
    }

    /**
     * Integer division: with 5 levels per era, turns 0 to 4 are era 0 and turns 5 to 9 are era 1.
     * A tweak value of 0 would throw ArithmeticException.
     */
    public final int toEra(int turnCount) {
        return turnCount / this.campaignLevelsPerEra;
    }

    /**
     * Side 0 uses playerCiv as its civ id, while side 1 uses the current era. Civ 3 gains turn /
     * usaBonusTechLevels, civ 0 gains 3 and civ 1 gains 2. Example: at turn 6 with a tweak value
     * of 3, civ 3's limit is 8.
     */
    private int getTurnLimit(int side) {
        // Side 0 uses the player's civ id, while side 1 uses the era number as its civ id.
        int civId = this.playerCiv;
        if (side == 1) {
            civId = this.toEra(this.turn);
        }
        int result = this.turn;
        int bonus = 0;
        if (civId == 3) {
            bonus = result / this.usaBonusTechLevels;
        } else if (civId == 0) {
            bonus += 3;
        } else if (civId == 1) {
            bonus += 2;
        }
        return result + bonus;
    }

    /**
     * Example: at turn 2 with civ 0 the limit is 5; levels (0, 0, 0) count as 3, so picks remain
     * until two levels are added.
     */
    public final boolean hasTechPicksLeft(int side) {
        int count = this.mtechLevels[side] + this.stechLevels[side] + this.etechLevels[side];
        // The +3 offsets the three levels' baseline. For example, zeroed levels give 3, which is
        // compared against the turn limit.
        count += 3;
        return count < this.getTurnLimit(side);
    }

    public final void saveGame() {
        // Before initGame finishes the fields hold only defaults, so nothing is written and an
        // existing save is kept.
        if (!this.initialized) {
            return;
        }
        DataWriter buffer = new DataWriter();
        buffer.reset();
        // save format version
        buffer.writeInt(7);
        // The fields after the version number are written in the same order loadGame reads them;
        // any change needs a new version number on both sides.
        buffer.writeBoolean(sound.enabled);
        buffer.writeInt(this.turn);
        buffer.writeInt(this.difficulty);
        buffer.writeInt(this.playerCiv);

        this.clock.save(buffer);
        for (int i = 0; i < 2; i++) {
            buffer.writeInt(this.mtechLevels[i]);
            buffer.writeInt(this.stechLevels[i]);
            buffer.writeInt(this.etechLevels[i]);
        }
        for (int i = 0; i < 10; i++) {
            buffer.writeInt(this.highScoreTimes[i]);
            buffer.writeInt(this.highScoreLevels[i]);
        }
        buffer.writeBoolean(this.gameFlagOne);
        buffer.writeBoolean(this.gameFlagTwo);
        DataBuffer data = buffer.toData();
        // Overwrites the single "civ.sav" entry each time.
        this.store.saveFile("civ.sav", data);
    }

    private boolean loadGame() {
        DataBuffer data = this.store.loadResource("civ.sav");
        // Without a save, every field keeps its current value and false is returned.
        if (data == null) {
            return false;
        }
        ByteReader buffer = new ByteReader();
        buffer.setBuffer(data);
        int version = buffer.readInt();
        // A save with another version number is deleted rather than read with the wrong layout.
        if (version != 7) {
            this.store.removeEntry("civ.sav");
            return false;
        }
        boolean flag = buffer.readBoolean();
        sound.setEnabled(flag);
        this.turn = buffer.readInt();
        this.difficulty = buffer.readInt();
        this.playerCiv = buffer.readInt();
        this.clock.load(buffer);
        for (int i = 0; i < 2; i++) {
            this.mtechLevels[i] = buffer.readInt();
            this.stechLevels[i] = buffer.readInt();
            this.etechLevels[i] = buffer.readInt();
        }
        for (int i = 0; i < 10; i++) {
            this.highScoreTimes[i] = buffer.readInt();
            this.highScoreLevels[i] = buffer.readInt();
        }
        this.gameFlagOne = buffer.readBoolean();
        this.gameFlagTwo = buffer.readBoolean();
        return true;
    }

    /**
     * Draws the end cap, tiles the middle, then draws the cap mirrored at the right end; width
     * includes both caps. Example: width 56 with 8-wide caps tiles 40 pixels from x + 8 and puts
     * the mirrored cap at x + 48.
     */
    public static void drawButton(ScreenGraphics g, int x, int y, ImageSprite left, ImageSprite middle, int width) {
        left.draw(g, x, y);
        int middleWidth = width - 2 * left.getWidth();
        middle.drawTiled(g, x + left.getWidth(), y, middleWidth, middle.getHeight());
        int rightX = x + width - left.getWidth();
        left.drawFlippedHorizontally(g, rightX, y);
    }

    public final String getTechName(int track, int tech) {
        MutableString output = new MutableString();
        output.value = "STR_TECHNAME_";
        // Builds a key such as "STR_TECHNAME_S3" for track 1, tech 3; a track outside 0 to 2 adds
        // no letter.
        switch (track) {
            case 0:
                output.appendString("M");
                break;
                
            case 1:
                output.appendString("S");
                break;
                
            case 2:
                output.appendString("E");
                break;
        }
        output.appendInt(tech);
        return this.textTable.getString(output.value);
    }

    public final String getTechDescription(int track, int tech) {
        MutableString output = new MutableString();
        output.value = "STR_TECHDESC_";
        switch (track) {
            case 0:
                output.appendString("M");
                break;
                
            case 1:
                output.appendString("S");
                break;
                
            case 2:
                output.appendString("E");
                break;
        }
        output.appendInt(tech);
        String desc = this.textTable.getString(output.value);
        // A new builder is used, so the result holds only the optional name prefix and the
        // description.
        output = new MutableString();
        // Trial builds show the tech name, a colon and a blank line before the description.
        if (isTrialBuild()) {
            output.value = this.getTechName(track, tech);
            output.appendString(":\n\n");
        }
        output.appendString(desc);
        return output.value;
    }

    public final int getElapsedSeconds() {
        // Whole seconds, rounded down: 2999 ms gives 2.
        return this.clock.getElapsed() / 1000;
    }

    public final void recordHighScore() {
        int scoreId = -1;
        int elapsed = this.getElapsedSeconds();
        // The new result goes in the first slot it outranks: a lower stored difficulty (empty
        // slots hold -1), the same difficulty with a slower time, or an empty slot. Example: with
        // slots (2, 300 s) and (1, 200 s), a difficulty 1 win in 150 s takes slot 1.
        for (int i = 0; i < 10; i++) {
            if (this.difficulty > this.highScoreLevels[i]) {
                scoreId = i;
                break;
            }
            if (this.difficulty == this.highScoreLevels[i] && elapsed < this.highScoreTimes[i]) {
                scoreId = i;
                break;
            }
            if (this.highScoreTimes[i] == -1) {
                scoreId = i;
                break;
            }
        }
        // A result that outranks no slot in a full table is not recorded.
        if (scoreId == -1) {
            return;
        }
        // Lower entries move down one slot from the bottom up, so the tenth entry is lost and none
        // is overwritten before it is copied.
        for (int i = 9; i > scoreId; i--) {
            this.highScoreTimes[i] = this.highScoreTimes[i - 1];
            this.highScoreLevels[i] = this.highScoreLevels[i - 1];
        }
        this.highScoreTimes[scoreId] = elapsed;
        this.highScoreLevels[scoreId] = this.difficulty;
    }

    public final String getDifficultyName(int id) {
        switch (id) {
            case 0:
                return this.textTable.getString("STR_EASY");
                
            case 1:
                return this.textTable.getString("STR_MEDIUM");

            case 2:
                return this.textTable.getString("STR_HARD");
        }
        // Ids outside 0 to 2 give null.
        return null;
    }

    public final void setLanguage(int languageId) {
        this.language = languageId;
        // Strings are reloaded before the views refresh, so they pick up the new language's text.
        this.textTable.load(this.getStringsFile("strings").value);
        this.battleView.reloadText();
        this.battleScreen.loadAssets();
    }

    /**
     * Appends a language suffix and ".txt": "strings" with language 2 gives "strings_i.txt". A
     * language outside 0 to 4 gives "strings.txt".
     */
    public final MutableString getStringsFile(String filename) {
        MutableString output = new MutableString();
        output.value = filename;
        switch (this.language) {
            case 0:
                output.appendString("_e");
                break;

            case 1:
                output.appendString("_f");
                break;

            case 2:
                output.appendString("_i");
                break;

            case 3:
                output.appendString("_g");
                break;

            case 4:
                output.appendString("_s");
                break;
        }
        output.appendString(".txt");
        return output;
    }

    private void loadSounds() {
        if(!isLightResources()) {
            // The second argument is the sound id later passed to playSound; light builds register
            // only ids 3, 8, 9 and 10.
            this.imageLoader.registerSound("clashing_swords.mid", 2);
            this.imageLoader.registerSound("cannon_shell_hit.mid", 4);
            this.imageLoader.registerSound("cannon_shot.mid", 5);
            this.imageLoader.registerSound("menu_movement.mid", 6);
            this.imageLoader.registerSound("gun_shot.mid", 7);
            this.imageLoader.registerSound("tech_selection_sound.mid", 11);
            this.imageLoader.registerSound("wall_crumbling.mid", 12);
        }
        this.imageLoader.registerSound("artillery_piece_firing.mid", 3);
        this.imageLoader.registerSound("level_end_lose.mid", 8);
        this.imageLoader.registerSound("level_end_win.mid", 9);
        this.imageLoader.registerSound("level_start.mid", 10);
    }

    public final void playSound(int soundId) {
        // Light builds skip id 3 even though loadSounds registers it.
        if (isLightResources() && soundId == 3) {
            return;
        }
        // After any sound plays, others are dropped until soundTimer expires; id 9 always plays
        // and also restarts the timer.
        if (this.soundTimer.isExpired() || soundId == 9) {
            sound.queuePlay(soundId);
            this.soundTimer.start(500);
        }
    }
}
