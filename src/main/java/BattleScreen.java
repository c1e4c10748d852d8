/*
 * Runs one battle between two castles on a 60-tile terrain strip. The calls come in order:
 * setupPhase reads a map and resets both sides, loadBattle hands asset loading to the loading
 * mode, and startPhase places the castles with their fort and wall, then opens tech picking or
 * starts the fight. While battling, update scrolls the camera, swings the aim, recounts holdings
 * after terrain changes, pays both sides each second, and runs the enemy. It then updates units,
 * projectiles and castles, settles melee queues, and ends the battle once a side's slot-0 fort is
 * inactive. Key presses buy units or step the player's artillery aim; paint layers sky, terrain,
 * holdings, castles, units, effects and HUD.
 */
import javax.microedition.lcdui.Canvas;

/**
 * The battle mode. Two castles face each other over a strip of terrain: the player's on the left
 * (side 0), the enemy's on the right (side 1). Each side buys units with food and fires artillery
 * with ore until a fort falls or a unit reaches the other side's spawn line.
 */
public final class BattleScreen extends GameComponent {
    // Screen phases; Unit and GameCanvas test for STATE_BATTLE (3).
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_PICKING = 2;
    private static final int STATE_BATTLE = 3;
    /**
     * Won and lost are from side 0's view; in both, update still animates the castles and the HUD
     * keeps the end message up.
     */
    private static final int STATE_WON = 4;
    private static final int STATE_LOST = 5;

    // Tile kinds of the terrain strip, as ltable.txt gives them and markBlast sets them.
    private static final int TILE_RUBBLE = 1;
    private static final int TILE_FOREST = 2;
    private static final int TILE_FARM = 3;
    private static final int TILE_MINE = 5;
    /**
     * Indexed directly by tile kind, so every kind in the map table must lie in 0 to 5.
     */
    private static final int[] TILE_COLORS = { 0x3C8C28, 0x808080, 0x1E5A1E, 0xC8B432, 0x5A3C1E, 0x6E6E6E };

    /**
     * With TILE_WIDTH this gives a world 480 px wide, which the constructor stores in
     * terrainMap.columns.
     */
    private static final int TILES = 60;
    private static final int TILE_WIDTH = 8;
    private static final int SKY_COLOR = 0x6080C0;
    private static final int PANEL_COLOR = 0x202830;
    private static final int HUD_HEIGHT = 24;

    // Where the fort and the wall stand, in px out from the castle's gate.
    private static final int FORT_DISTANCE = 12;
    private static final int WALL_DISTANCE = 40;
    /**
     * isNearFort counts whole pixels and needs the distance strictly below this either way: 23 px
     * is near, 24 is not.
     */
    private static final int FORT_ALERT_RANGE = 24;
    /**
     * Pixels per second of held scrolling, scaled by the frame's elapsed ms.
     */
    private static final int SCROLL_PPS = 200;

    /**
     * Bounds the swing of aimAngle and aimPower while the player aims.
     */
    private static final int MIN_ANGLE = 10;
    private static final int MAX_ANGLE = 80;
    private static final int MIN_POWER = 40;
    private static final int MAX_POWER = 170;
    /**
     * Base ms between enemy buys, stretched by difficulty in updateEnemy.
     */
    private static final int ENEMY_BUY_TIME = 2500;
    private static final int ENEMY_SHOT_TIME = 8000;

    /**
     * Order matters: entries 0 to 3 double as the names of the four selectable actions (paintHud
     * uses texts[selected]), 10 to 12 are floaters picked by TEXT_FLOAT + kind, and the index
     * constants below must match these positions.
     */
    private static final String[] TEXT_KEYS = { "STR_INFANTRY", "STR_RANGED", "STR_MOBILE",
            "STR_ARTILLERY", "STR_NO_FOOD", "STR_NO_ORE", "STR_NO_ROOM", "STR_WON", "STR_LOST",
            "STR_PICK_TECH", "STR_FLOAT_0", "STR_FLOAT_1", "STR_FLOAT_2", "STR_ALERT_FORT",
            "STR_FOOD", "STR_ORE", "STR_CONTINUE", "STR_RETRY", "STR_MENU", "STR_PAUSE",
            "STR_SELECT", "STR_ANGLE", "STR_POWER", "STR_TOP_LEVEL" };
    private static final int TEXT_NO_FOOD = 4;
    private static final int TEXT_NO_ORE = 5;
    private static final int TEXT_NO_ROOM = 6;
    private static final int TEXT_WON = 7;
    private static final int TEXT_LOST = 8;
    private static final int TEXT_PICK = 9;
    private static final int TEXT_FLOAT = 10;
    private static final int TEXT_ALERT_FORT = 13;
    private static final int TEXT_FOOD = 14;
    private static final int TEXT_ORE = 15;
    private static final int TEXT_CONTINUE = 16;
    private static final int TEXT_RETRY = 17;
    private static final int TEXT_MENU = 18;
    private static final int TEXT_PAUSE = 19;
    private static final int TEXT_SELECT = 20;
    private static final int TEXT_ANGLE = 21;
    private static final int TEXT_POWER = 22;
    private static final int TEXT_TOP_LEVEL = 23;

    /**
     * The terrain strip's measures: the world width, the strip's height at the screen's foot, and
     * how far a ranged unit keeps behind a friendly one it follows.
     */
    public static final class TerrainMap {
        /**
         * Width of the world in px, not a tile count.
         */
        public int columns;
        /**
         * The strip's height in px at the foot of the screen; strip y values are turned into
         * screen y by adding game.height minus this.
         */
        public int height;
        public int followRange;
    }

    /**
     * Indexed by side: 0 is the player on the left, 1 the enemy on the right.
     */
    public CastleView[] sides = new CastleView[2];
    public int state;
    public int era;
    public int difficulty;
    public boolean campaign;
    /**
     * Tech level caps indexed by difficulty, copied from game.difficultyValues in initGame.
     */
    public int[] techCaps = new int[3];
    public TerrainMap terrainMap = new TerrainMap();
    /**
     * Strip y at each tile's left and right edge; a left value of -1 makes xToTerrainY report the
     * strip's full height there.
     */
    public int[] tileLeftY = new int[TILES];
    public int[] tileRightY = new int[TILES];
    public int[] tileKinds = new int[TILES];
    public int halfTile = TILE_WIDTH / 2;
    public int cameraX;
    /**
     * Fixed-point x that splits farm and mine ownership; startPhase puts it at mid-world.
     */
    public int frontLine;
    /**
     * True when farm and mine counts are stale; update calls countHoldings, which clears it.
     */
    public boolean redraw;
    /**
     * Set when a wall or fort falls and cleared by raiseFortAlert, so the alert fires once per
     * fall.
     */
    public boolean fortAlert;
    public int fortState;
    public int smokeFrames = 3;
    public Animation impactAnim = new Animation();
    public Animation explosionAnim = new Animation();
    public Animation spawnAnim = new Animation();
    public ImageSprite deadSprite;
    public ImageSprite fortIcon;
    public ImageSprite fortIconAlt;
    public ImageSprite leftIcon;
    public ImageSprite middleIcon;
    public ImageSprite rightIcon;

    /**
     * Quick-play levels laid out as side * 3 + track, side 0's three tracks first.
     */
    private int[] quickLevels = new int[6];
    private int[] farms = new int[2];
    private int[] mines = new int[2];
    private int selected;
    /**
     * 0 while not aiming, 1 while the angle swings, 2 while the power swings; the next fire press
     * launches.
     */
    private int aimStep;
    private int aimAngle;
    private int aimPower;
    private ElapsedTimer aimTimer = new ElapsedTimer();
    private ElapsedTimer economyTimer = new ElapsedTimer();
    private ElapsedTimer enemyTimer = new ElapsedTimer();
    private ElapsedTimer enemyShotTimer = new ElapsedTimer();
    private MutableString message = new MutableString();
    private ElapsedTimer messageTimer = new ElapsedTimer();
    /**
     * Eight effect slots held in parallel arrays; a slot is free once its timer has expired.
     */
    private int[] effectX = new int[8];
    private ImageSprite[] effectIcons = new ImageSprite[8];
    private String[] effectTexts = new String[8];
    private ElapsedTimer[] effectTimers = new ElapsedTimer[8];
    /**
     * Parallel to TEXT_KEYS, filled by loadAssets.
     */
    private String[] texts = new String[TEXT_KEYS.length];

    public BattleScreen() {
        for (int i = 0; i < 2; i++) {
            sides[i] = new CastleView();
        }
        for (int i = 0; i < 8; i++) {
            effectTimers[i] = new ElapsedTimer();
        }
        terrainMap.columns = TILES * TILE_WIDTH;
        terrainMap.height = 100;
        terrainMap.followRange = 12;
    }

    /**
     * Side numbers are 0 and 1, so this maps one to the other.
     */
    public static int otherSide(int side) {
        return 1 - side;
    }

    // Side 0 moves to larger x and side 1 to smaller, so "reached" depends on the side.
    public static boolean crossesLine(int pos, int line, int side) {
        if (side == 0) {
            return pos >= line;
        }
        return pos <= line;
    }

    /**
     * Whole-percent scaling that truncates: power 150 at 30 gives 45, and 7 at 50 gives 3.
     */
    public static int applySatelliteBoost(int power, int pct) {
        return power * pct / 100;
    }

    /**
     * Copies one cap per difficulty before reading the texts.
     */
    public final void initGame() {
        super.initGame();
        for (int i = 0; i < 3; i++) {
            techCaps[i] = game.difficultyValues[i];
        }
        loadAssets();
    }

    // Texts are read once here, and again after a language change.
    public final void loadAssets() {
        for (int i = 0; i < TEXT_KEYS.length; i++) {
            texts[i] = game.textTable.getString(TEXT_KEYS[i]);
        }
    }

    /**
     * Builds a numbered key, so civ 2 looks up STR_CIV_2.
     */
    public final String civName(int civ) {
        MutableString key = new MutableString("STR_CIV_");
        key.appendInt(civ);
        return game.textTable.getString(key.value);
    }

    /**
     * Registers the names that loadSprites later fetches once loading is done, so both lists must
     * agree.
     */
    public final void loadImages(ImageLoader loader) {
        loader.registerSequence("smoke", ".png", smokeFrames, false, false);
        loader.registerSequence("impact", ".png", 2, false, false);
        loader.registerSequence("explosion", ".png", 2, false, false);
        loader.registerSequence("spawn", ".png", 2, false, false);
        loader.registerImage("dead.png");
        loader.registerImage("fortIcon.png");
        loader.registerImage("fortIconAlt.png");
        loader.registerImage("levelM.png");
        loader.registerImage("levelS.png");
        loader.registerImage("levelE.png");
    }

    public final void loadSprites(ImageLoader loader) {
        // Sets each animation's frame delay in ms before its frames are attached.
        impactAnim.resetWithDelay(100);
        impactAnim.loadFrames(loader, "impact", ".png", 2, false, false);
        explosionAnim.resetWithDelay(125);
        explosionAnim.loadFrames(loader, "explosion", ".png", 2, false, false);
        spawnAnim.resetWithDelay(150);
        spawnAnim.loadFrames(loader, "spawn", ".png", 2, false, false);
        deadSprite = loader.getImage("dead.png");
        fortIcon = loader.getImage("fortIcon.png");
        fortIconAlt = loader.getImage("fortIconAlt.png");
        leftIcon = loader.getImage("levelM.png");
        middleIcon = loader.getImage("levelS.png");
        rightIcon = loader.getImage("levelE.png");
    }

    // A side's level in track 0 (M), 1 (S) or 2 (E); a quick-play battle keeps its own.
    private int levelOf(int side, int track) {
        if (!campaign) {
            return quickLevels[side * 3 + track];
        }
        if (track == 0) {
            return game.mtechLevels[side];
        }
        if (track == 1) {
            return game.stechLevels[side];
        }
        return game.etechLevels[side];
    }

    /**
     * A tech id holds a track in its tens and a needed level in its units: tech 18 needs track 1
     * at level 8 or more, and tech 11 needs level 1.
     */
    public final boolean hasFlag(int side, int tech) {
        return levelOf(side, tech / 10) >= tech % 10;
    }

    /**
     * Once the side has the tech, the game's techLevels entry replaces the base value; foodGain
     * passes tech 10 and oreGain tech 11.
     */
    public final int rangeAt(int value, int side, int tech) {
        if (hasFlag(side, tech)) {
            return game.techLevels[tech];
        }
        return value;
    }

    /**
     * Sets up a battle. A forced map id wins over the one passed; -1 for both picks one at random.
     * A battle that is not part of the campaign takes its levels from the quick-play tweaks.
     */
    public final void setupPhase(int map, int difficulty, int era, int playerCiv, int enemyCiv,
            boolean campaign) {
        this.difficulty = difficulty;
        this.era = era;
        this.campaign = campaign;
        TweakTable maps = game.mapTable;
        // Two rows per map, so a table of 10 rows holds 5 maps.
        int count = maps.rows / 2;
        int id = game.forceMapId;
        if (id < 0) {
            id = map;
        }
        // An out-of-range forced id falls to a random map as well.
        if (id < 0 || id >= count) {
            id = game.nextRandom() % count;
        }
        // Each map is two rows: the terrain y at the 61 tile edges, then the 60 tile kinds.
        for (int t = 0; t < TILES; t++) {
            // Right edges read one column further, so each height row needs 61 cells.
            tileLeftY[t] = maps.getCell(t, id * 2);
            tileRightY[t] = maps.getCell(t + 1, id * 2);
            tileKinds[t] = maps.getCell(t, id * 2 + 1);
        }
        for (int i = 0; i < 2; i++) {
            // initialize runs before civIndex is set, and quickLevels are refilled on every setup.
            sides[i].initialize(this, i);
        }
        sides[0].civIndex = playerCiv;
        sides[1].civIndex = enemyCiv;
        quickLevels[0] = game.playerMtechStart;
        quickLevels[1] = game.playerStechStart;
        quickLevels[2] = game.playerEtechStart;
        quickLevels[3] = game.enemyMtechStart;
        quickLevels[4] = game.enemyStechStart;
        quickLevels[5] = game.enemyEtechStart;
        // While idle or loading, paint draws only the sky.
        state = STATE_IDLE;
    }

    // Registers both sides' assets and loads them behind the progress bar.
    public final void loadBattle() {
        for (int i = 0; i < 2; i++) {
            sides[i].loadPrimaryAssets(game.imageLoader);
        }
        state = STATE_LOADING;
        game.loadingMode.start(game.imageLoader, 1);
    }

    /**
     * Side 0's castle stands 2 px in from the left with its spawn at the castle's right edge; side
     * 1's ends 2 px before the world's end with its spawn at its left edge. For example, a castle
     * 40 px wide puts side 1 at baseX 438.
     */
    public final void startPhase() {
        for (int s = 0; s < 2; s++) {
            CastleView side = sides[s];
            side.loadSprites(game.imageLoader);
            int w = side.castleSprite.getWidth();
            int dir = 1;
            if (s == 0) {
                side.baseX = 2;
                side.spawnX = side.baseX + w;
            } else {
                side.baseX = terrainMap.columns - w - 2;
                side.spawnX = side.baseX;
                dir = -1;
            }
            // Castle top in strip coordinates, sampled at its centre; baseY converts it to screen
            // y.
            int top = xToTerrainY(side.baseX + w / 2) - side.castleSprite.getHeight();
            side.baseY = game.height - terrainMap.height + top;
            // Fixed-point centre-top of the castle, from which both sides' shots are measured and
            // launched.
            side.basePos.set(FixedMath.toFixed(side.baseX + w / 2), FixedMath.toFixed(top));
            // Slot 0 holds the fort (state 4) and slot 1 the wall; update ends the battle when
            // slot 0 is no longer active.
            side.unitSlots[0].start(4, s, side.spawnX + dir * FORT_DISTANCE);
            side.unitSlots[1].start(3, s, side.spawnX + dir * WALL_DISTANCE);
        }
        // Mid-world in fixed point: 240 px for the 480 px world.
        frontLine = FixedMath.toFixed(terrainMap.columns / 2);
        redraw = true;
        cameraX = 0;
        selected = 0;
        aimStep = 0;
        fortAlert = false;
        // A negative duration has run out at once, so no message or effect of the last battle stays.
        messageTimer.start(-1);
        for (int i = 0; i < 8; i++) {
            effectTimers[i].start(-1);
        }
        // Picking happens only in a campaign with picks left; otherwise the fight starts at once.
        if (campaign && game.hasTechPicksLeft(0)) {
            state = STATE_PICKING;
        } else {
            beginBattle();
        }
        game.modeStack.scheduleReplace(this);
    }

    /**
     * Levels are copied into the castle views only now, after any picks, so picks change this
     * battle.
     */
    private void beginBattle() {
        state = STATE_BATTLE;
        selected = 0;
        for (int s = 0; s < 2; s++) {
            sides[s].leftLevel = levelOf(s, 0);
            sides[s].middleLevel = levelOf(s, 1);
            sides[s].rightLevel = levelOf(s, 2);
        }
        economyTimer.start(1000);
        enemyTimer.start(ENEMY_BUY_TIME);
        enemyShotTimer.start(ENEMY_SHOT_TIME);
        if (campaign) {
            // Only campaign time runs on the game clock.
            game.clock.resume();
        }
        game.playSound(10);
        setSoftKeys();
    }

    /**
     * Soft-key labels go left, middle, right; null leaves a key blank.
     */
    private void setSoftKeys() {
        if (state == STATE_WON || state == STATE_LOST) {
            game.setMenuTexts(texts[state == STATE_WON ? TEXT_CONTINUE : TEXT_RETRY], null, texts[TEXT_MENU]);
        } else if (state == STATE_PICKING) {
            game.setMenuTexts(texts[TEXT_SELECT], null, texts[TEXT_PAUSE]);
        } else {
            game.setMenuTexts(null, null, texts[TEXT_PAUSE]);
        }
    }

    // -- terrain --

    public final int terrainIndexAt(int x) {
        // Any x outside the world gives -1; x 17 gives tile 2.
        if (x < 0 || x >= terrainMap.columns) {
            return -1;
        }
        return x / TILE_WIDTH;
    }

    // The terrain y within the strip, running straight from a tile's left edge to its right.
    public final int xToTerrainY(int x) {
        int t = terrainIndexAt(x);
        if (t == -1 || tileLeftY[t] == -1) {
            return terrainMap.height;
        }
        // Integer interpolation across the tile: with edges 50 and 58, x 20 is tile 2 at offset 4,
        // giving 50 + 8 * 4 / 8 = 54.
        return tileLeftY[t] + (tileRightY[t] - tileLeftY[t]) * (x - t * TILE_WIDTH) / TILE_WIDTH;
    }

    /**
     * Takes a fixed-point position and tests its whole-pixel tile.
     */
    public final boolean isForestAt(int fixedPos) {
        int t = terrainIndexAt(FixedMath.toInt(fixedPos));
        return t != -1 && tileKinds[t] == TILE_FOREST;
    }

    // Farms and mines stand through a blast; other tiles take its kind.
    public final void markBlast(int from, int to, int kind) {
        // Tile t spans [8t, 8t + 8) and changes when it overlaps the open range (from, to): from
        // 12 to 28 touches tiles 1, 2 and 3.
        for (int t = 0; t < TILES; t++) {
            if ((t + 1) * TILE_WIDTH > from && t * TILE_WIDTH < to && tileKinds[t] != TILE_FARM
                    && tileKinds[t] != TILE_MINE) {
                tileKinds[t] = kind;
            }
        }
        // Marks holdings stale, so the next update recounts them.
        redraw = true;
    }

    // Farms and mines on a side's half of the front line belong to that side.
    private void countHoldings() {
        farms[0] = farms[1] = mines[0] = mines[1] = 0;
        for (int t = 0; t < TILES; t++) {
            // Owner is decided by the tile's centre against the front line: with the line at 240,
            // tile 29 (centre 236) is side 0's and tile 30 (centre 244) is side 1's.
            int owner = FixedMath.toFixed(t * TILE_WIDTH + halfTile) < frontLine ? 0 : 1;
            if (tileKinds[t] == TILE_FARM) {
                farms[owner]++;
            } else if (tileKinds[t] == TILE_MINE) {
                mines[owner]++;
            }
        }
        redraw = false;
    }

    /**
     * Income per economy tick: base 5, three farms and 2 per farm give 11.
     */
    public final int foodGain(int side) {
        int base = campaign ? game.foodGainBase : game.quickPlayFoodProd;
        return base + farms[side] * rangeAt(game.foodGainPerFarm, side, 10);
    }

    public final int oreGain(int side) {
        int base = campaign ? game.oreGainBase : game.quickPlayOreProd;
        return base + mines[side] * rangeAt(game.oreGainPerMine, side, 11);
    }

    // -- units --

    public final int unitCost(int side, int kind) {
        int civ = sides[side].civIndex;
        if (civ == 1 && kind == 1) {
            return game.japanRangedCost;
        }
        if (civ == 1 && kind == 2) {
            return game.japanMobileCost;
        }
        if (civ == 2 && kind == 0) {
            return game.russiaInfantryCost;
        }
        if (civ == 2 && kind == 2) {
            return game.russiaMobileCost;
        }
        if (civ == 3 && kind == 1) {
            return game.usaRangedCost;
        }
        return game.unitCosts[kind];
    }

    /**
     * Food is checked before room, so a side short of both is told it lacks food. Only side 0 sees
     * why a buy failed; the enemy's failures pass silently.
     */
    public final void buy(int s, int kind) {
        CastleView side = sides[s];
        int cost = unitCost(s, kind);
        int slot = findSlot(s, -1);
        int reason = -1;
        if (side.food < cost) {
            reason = TEXT_NO_FOOD;
        } else if (slot == -1) {
            reason = TEXT_NO_ROOM;
        }
        if (reason != -1) {
            if (s == 0) {
                showMessage(texts[reason]);
            }
            return;
        }
        side.food -= cost;
        side.unitSlots[slot].spawn(kind, s);
    }

    /**
     * With state -1, the side's first free slot; otherwise the first slot holding an available
     * unit of that state. -1 when there is none.
     */
    public final int findSlot(int side, int state) {
        // Scans all 16 slots, including the fort and wall in slots 0 and 1.
        for (int i = 0; i < 16; i++) {
            Unit u = sides[side].unitSlots[i];
            if (state == -1 ? !u.isActive() : (u.isAvailable() && u.state == state)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The side's foremost available unit of the given state: -1 takes any, -2 any that is not a
     * wall or fort.
     */
    public final Unit findUnit(int state, int side) {
        // Foremost means furthest along the side's direction of travel. On equal positions
        // crossesLine returns true, so the later slot wins the tie.
        Unit best = null;
        for (int i = 0; i < 16; i++) {
            Unit u = sides[side].unitSlots[i];
            if (u.isAvailable() && (state == -1 || u.state == state || (state == -2 && !u.isFortified()))
                    && (best == null || crossesLine(u.position, best.position, side))) {
                best = u;
            }
        }
        return best;
    }

    /**
     * Returns the given side's own foremost available unit of any state; update stores its
     * position as that side's frontPos.
     */
    public final Unit findEnemy(int side) {
        return findUnit(-1, side);
    }

    /**
     * Foremost unit of the side that is not fortified, which skips the wall and fort.
     */
    public final Unit unitAt(int side) {
        return findUnit(-2, side);
    }

    /**
     * Wall strength comes from the side's table by difficulty; a fort (state 4) scales it by
     * fortHpPct, so 200 at 150 gives 300.
     */
    public final int initialStrength(int state, int side) {
        int hps = side == 0 ? game.playerWallHps[difficulty] : game.enemyWallHps[difficulty];
        if (state == 4) {
            return hps * game.fortHpPct / 100;
        }
        return hps;
    }

    // Units of one kind meet: both stop and head their side's melee queue.
    public final void onClash(Unit a, Unit b) {
        engage(a);
        engage(b);
    }

    /**
     * The engaged flag keeps a unit from being queued twice. New units go to the front with the
     * rest shifted back, so unitCache must have room for one more than cursor.
     */
    private void engage(Unit u) {
        if (u.engaged) {
            return;
        }
        CastleView side = sides[u.side];
        for (int i = side.cursor; i > 0; i--) {
            side.unitCache[i] = side.unitCache[i - 1];
        }
        side.unitCache[0] = u;
        side.cursor++;
        u.engaged = true;
    }

    // Drops fallen units from the melee queues; a queue left empty frees the other side too.
    private void settleMelee() {
        for (int s = 0; s < 2; s++) {
            CastleView side = sides[s];
            int n = 0;
            for (int i = 0; i < side.cursor; i++) {
                Unit u = side.unitCache[i];
                if (u.isAvailable() && u.engaged) {
                    side.unitCache[n++] = u;
                } else {
                    u.engaged = false;
                }
            }
            for (int i = n; i < side.cursor; i++) {
                side.unitCache[i] = null;
            }
            side.cursor = n;
        }
        if (sides[0].cursor == 0 || sides[1].cursor == 0) {
            sides[0].clearCache();
            sides[1].clearCache();
        }
    }

    /**
     * The opposing fort is that side's slot 0; distance is taken in whole pixels and only counts
     * while the fort is available.
     */
    public final boolean isNearFort(int pos, int side) {
        Unit fort = sides[otherSide(side)].unitSlots[0];
        int d = FixedMath.toInt(pos - fort.position);
        return fort.isAvailable() && d < FORT_ALERT_RANGE && d > -FORT_ALERT_RANGE;
    }

    /**
     * Clearing the flag first means the alert message and sound play once until another defense
     * falls.
     */
    public final void raiseFortAlert(Unit unit) {
        fortAlert = false;
        showMessage(texts[TEXT_ALERT_FORT]);
        playEffect(FixedMath.toInt(unit.position), 12);
    }

    // A wall or fort fell at x: its tiles turn to rubble, and the next infantry at a fort is told.
    public final void onDefenseFallen(int x, int kind) {
        markBlast(x - TILE_WIDTH, x + TILE_WIDTH, kind);
        fortAlert = true;
        fortState = 0;
    }

    /**
     * Side 0 reaching the line wins; side 1 reaching it loses.
     */
    public final void onSpawnLineReached(int side) {
        endBattle(side == 0);
    }

    public final int blastWidth(int side) {
        return rangeAt(game.artilleryImpactWidth, side, 18);
    }

    /**
     * Side is the castle that was hit: its stores drop by fixed amounts, and clampStores pulls
     * them back into range.
     */
    public final void onProjectileHit(int side) {
        CastleView castle = sides[side];
        castle.food -= game.artilleryFoodDestroy;
        castle.ore -= game.artilleryOreDestroy;
        castle.clampStores();
        castle.startShortBlast();
        playEffect(castle.baseX, 4);
    }

    // -- effects --

    public final void showMessage(String text) {
        message.value = text;
        messageTimer.start(2000);
    }

    /**
     * Kind 0 to 2 picks one of the three floater texts.
     */
    public final void showFloater(int x, int kind) {
        addEffect(x, null, texts[TEXT_FLOAT + kind]);
    }

    public final void spawnHitEffect(int x, ImageSprite icon) {
        addEffect(x, icon, null);
    }

    /**
     * Takes the first expired slot: icons last 300 ms and texts 1000 ms. When all eight are busy,
     * the effect is dropped.
     */
    private void addEffect(int x, ImageSprite icon, String text) {
        for (int i = 0; i < 8; i++) {
            if (effectTimers[i].isExpired()) {
                effectX[i] = x;
                effectIcons[i] = icon;
                effectTexts[i] = text;
                effectTimers[i].start(text == null ? 300 : 1000);
                return;
            }
        }
    }

    // Sounds are played only for what happens on screen.
    public final void playEffect(int x, int sound) {
        if (x >= cameraX && x <= cameraX + game.width) {
            game.playSound(sound);
        }
    }

    // -- flow --

    private void endBattle(boolean won) {
        if (state != STATE_BATTLE) {
            return;
        }
        state = won ? STATE_WON : STATE_LOST;
        // The losing castle gets the long blast.
        sides[won ? 1 : 0].startLongBlast();
        game.clock.pause();
        game.playSound(won ? 9 : 8);
        showMessage(texts[won ? TEXT_WON : TEXT_LOST]);
        setSoftKeys();
    }

    // A won campaign battle moves the campaign on; its last one records the high score.
    private void proceed() {
        if (state == STATE_WON && campaign) {
            if (game.advanceTurn()) {
                game.beginPhase();
            } else {
                game.recordHighScore();
                game.battleView.showState(BattleView.HIGH_SCORES);
            }
        } else if (state == STATE_LOST) {
            setupPhase(-1, difficulty, era, sides[0].civIndex, sides[1].civIndex, campaign);
            loadBattle();
        } else {
            game.battleView.showState(BattleView.MAIN);
        }
    }

    /**
     * Triangle wave rising from min to max over half a period, then back. With period 2000, min 10
     * and max 80, elapsed 500 and 1500 both give 45, and 1000 gives 80. The period must be at
     * least 2, or half is 0 and the division throws.
     */
    private static int swing(int elapsed, int period, int min, int max) {
        int half = period / 2;
        int t = elapsed % period;
        if (t > half) {
            t = period - t;
        }
        return min + (max - min) * t / half;
    }

    public final void update() {
        // Picking ends when no picks remain or all three of the player's tracks are at the cap.
        if (state == STATE_PICKING) {
            int cap = techCaps[difficulty];
            if (!game.hasTechPicksLeft(0) || (levelOf(0, 0) >= cap && levelOf(0, 1) >= cap && levelOf(0, 2) >= cap)) {
                beginBattle();
            }
            return;
        }
        if (state == STATE_WON || state == STATE_LOST) {
            sides[0].update();
            sides[1].update();
            return;
        }
        if (state != STATE_BATTLE) {
            return;
        }
        int dir = 0;
        // Keys 12 or 3 scroll left, and 13 or 5 scroll right.
        if (game.keyHeld[12] || game.keyHeld[3]) {
            dir = -1;
        } else if (game.keyHeld[13] || game.keyHeld[5]) {
            dir = 1;
        }
        // Integer px: 30 ms of scrolling moves 6 px.
        cameraX += dir * SCROLL_PPS * game.getElapsed() / 1000;
        Projectile shot = sides[0].projectile;
        // A player shot in flight overrides manual scrolling and centres the camera on it.
        if (shot.active) {
            cameraX = FixedMath.toInt(shot.position.x) - game.width / 2;
        }
        // Clamped right first and then left, so a screen wider than the world settles at 0.
        if (cameraX > terrainMap.columns - game.width) {
            cameraX = terrainMap.columns - game.width;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (aimStep == 1) {
            aimAngle = swing(aimTimer.getElapsed(), game.artilleryAnglePeriod, MIN_ANGLE, MAX_ANGLE);
        } else if (aimStep == 2) {
            aimPower = swing(aimTimer.getElapsed(), game.artilleryPowerPeriod, MIN_POWER, MAX_POWER);
        }
        if (redraw) {
            countHoldings();
        }
        // Restarted before paying, so one tick pays each side once.
        if (economyTimer.isExpired()) {
            economyTimer.start(1000);
            for (int s = 0; s < 2; s++) {
                sides[s].food += foodGain(s);
                sides[s].ore += oreGain(s);
                sides[s].clampStores();
            }
        }
        updateEnemy();
        // Front positions are taken before any unit moves this frame, so every unit sees the same
        // snapshot; -1 means the side has none.
        for (int s = 0; s < 2; s++) {
            Unit front = findEnemy(s);
            sides[s].frontPos = front == null ? -1L : front.position;
        }
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 16; i++) {
                sides[s].unitSlots[i].update();
            }
            sides[s].projectile.update();
            sides[s].update();
        }
        // Runs after all units have updated, so units that fell this frame leave the queues at
        // once.
        settleMelee();
        for (int s = 0; s < 2; s++) {
            if (!sides[s].unitSlots[0].isActive()) {
                endBattle(s == 1);
            }
        }
    }

    // The enemy buys a unit now and then, and fires whenever its gun is free and it has the ore;
    // the easier the battle, the longer it takes for both.
    private void updateEnemy() {
        // slower is 2, 1 or 0 for difficulty 0, 1 or 2. Buys come every 5000, 3750 or 2500 ms plus
        // up to 2499 ms of random delay, and shots every 16000, 12000 or 8000 ms.
        int slower = 2 - difficulty;
        if (enemyTimer.isExpired()) {
            enemyTimer.start(ENEMY_BUY_TIME * (2 + slower) / 2 + game.nextRandom() % ENEMY_BUY_TIME);
            buy(1, game.nextRandom() % 3);
        }
        CastleView enemy = sides[1];
        // The shot timer restarts only on firing, so once it has expired the enemy fires as soon
        // as its gun is free and it has the ore.
        if (enemyShotTimer.isExpired() && !enemy.projectile.active && enemy.ore >= game.artilleryCost) {
            enemyShotTimer.start(ENEMY_SHOT_TIME * (2 + slower) / 2);
            Unit target = findEnemy(0);
            // With no player unit on the field, the aim is the player's castle centre.
            int x = sides[0].baseX + sides[0].castleSprite.getWidth() / 2;
            if (target != null) {
                x = FixedMath.toInt(target.position);
            }
            int miss = campaign ? game.artilleryImpactWidth : game.quickPlayArtMiss;
            int from = FixedMath.toInt(enemy.basePos.x);
            enemy.ore -= game.artilleryCost;
            // Fires at the horizontal distance to the target plus an error spread evenly over
            // [-miss, miss]: with miss 10, the % 21 gives 0 to 20, less 10.
            enemy.projectile.aimAndFire(from - x + game.nextRandom() % (2 * miss + 1) - miss);
            playEffect(from, 3);
        }
    }

    /**
     * The right soft key opens the menu after a battle and pauses during one.
     */
    public final void onKeyPress(int k) {
        if (k == game.keyRightSoft) {
            if (state == STATE_WON || state == STATE_LOST) {
                game.battleView.showState(BattleView.MAIN);
            } else if (state == STATE_BATTLE || state == STATE_PICKING) {
                game.battleView.resume(game.battleView.mode);
            }
            return;
        }
        boolean fire = k == game.keyFire || k == game.keyLeftSoft;
        if (state == STATE_WON || state == STATE_LOST) {
            if (fire) {
                proceed();
            }
            return;
        }
        if (k == Canvas.UP || k == Canvas.DOWN) {
            int count = state == STATE_PICKING ? 3 : 4;
            // UP adds count - 1, stepping back with wrap: from 0 with four choices it lands on 3.
            selected = (selected + (k == Canvas.UP ? count - 1 : 1)) % count;
            // Changing selection drops any aim in progress.
            aimStep = 0;
            game.playSound(6);
            return;
        }
        if (!fire) {
            return;
        }
        if (state == STATE_PICKING) {
            raiseLevel(selected);
        } else if (state == STATE_BATTLE) {
            act();
        }
    }

    /**
     * Picks write the game's campaign arrays, and a track at the cap takes no more.
     */
    private void raiseLevel(int track) {
        if (levelOf(0, track) >= techCaps[difficulty]) {
            return;
        }
        if (track == 0) {
            game.mtechLevels[0]++;
        } else if (track == 1) {
            game.stechLevels[0]++;
        } else {
            game.etechLevels[0]++;
        }
        game.playSound(11);
    }

    // Buys the selected unit, or steps the artillery through angle, power and launch.
    private void act() {
        if (selected < 3) {
            buy(0, selected);
            return;
        }
        CastleView player = sides[0];
        if (aimStep == 0) {
            if (player.projectile.active) {
                return;
            }
            if (player.ore < game.artilleryCost) {
                showMessage(texts[TEXT_NO_ORE]);
                return;
            }
            aimStep = 1;
            aimTimer.start(0);
        } else if (aimStep == 1) {
            aimStep = 2;
            aimTimer.start(0);
        } else {
            aimStep = 0;
            player.ore -= game.artilleryCost;
            player.projectile.launchPolar(aimAngle, aimPower);
            playEffect(FixedMath.toInt(player.basePos.x), 3);
        }
    }

    /**
     * Resumes everything that onHide paused; campaign time runs again only during the fight.
     */
    public final void onShow() {
        for (int s = 0; s < 2; s++) {
            sides[s].resume();
            sides[s].projectile.resume();
            for (int i = 0; i < 16; i++) {
                sides[s].unitSlots[i].resume();
            }
        }
        if (state == STATE_BATTLE && campaign) {
            game.clock.resume();
        }
        setSoftKeys();
    }

    public final void onHide() {
        for (int s = 0; s < 2; s++) {
            sides[s].pause();
            sides[s].projectile.pause();
            for (int i = 0; i < 16; i++) {
                sides[s].unitSlots[i].pause();
            }
        }
        game.clock.pause();
    }

    // -- drawing --

    public final void paint(ScreenGraphics g) {
        int w = game.width;
        int h = game.height;
        int baseOffset = h - terrainMap.height;
        g.setColor(SKY_COLOR);
        g.fillRect(0, 0, w, h);
        // Idle and loading show only the sky.
        if (state < STATE_PICKING) {
            return;
        }
        // Terrain is drawn as 1 px columns from the ground line down to the screen's foot.
        for (int x = 0; x < w; x++) {
            int t = terrainIndexAt(x + cameraX);
            if (t != -1) {
                int y = baseOffset + xToTerrainY(x + cameraX);
                g.setColor(TILE_COLORS[tileKinds[t]]);
                g.fillRect(x, y, 1, h - y);
            }
        }
        for (int t = 0; t < TILES; t++) {
            if (tileKinds[t] == TILE_FARM || tileKinds[t] == TILE_MINE) {
                int cx = t * TILE_WIDTH + halfTile;
                // Uses the same centre test against frontLine as countHoldings, so sprites match
                // the counted owner.
                CastleView owner = sides[FixedMath.toFixed(cx) < frontLine ? 0 : 1];
                ImageSprite sprite = tileKinds[t] == TILE_FARM ? owner.farmSprite : owner.mineSprite;
                sprite.draw(g, cx - sprite.getWidth() / 2 - cameraX, baseOffset + xToTerrainY(cx) - sprite.getHeight());
            }
        }
        for (int s = 0; s < 2; s++) {
            sides[s].draw(g);
        }
        // Flames are placed in strip coordinates.
        g.graphics.translate(0, baseOffset);
        sides[0].drawFlames(g);
        sides[1].drawFlames(g);
        g.graphics.translate(0, -baseOffset);
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 16; i++) {
                if (sides[s].unitSlots[i].isActive()) {
                    sides[s].unitSlots[i].draw(g);
                }
            }
            // The projectile takes the camera offset and strip origin directly.
            sides[s].projectile.render(g, -cameraX, baseOffset);
        }
        BitmapFont font = game.smallFont;
        for (int i = 0; i < 8; i++) {
            if (!effectTimers[i].isExpired()) {
                int y = baseOffset + xToTerrainY(effectX[i]);
                if (effectIcons[i] != null) {
                    ImageSprite icon = effectIcons[i];
                    icon.draw(g, effectX[i] - cameraX - icon.getWidth() / 2, y - icon.getHeight() * 2);
                } else {
                    font.alignment = 2;
                    // Floater text rises 1 px every 50 ms, about 20 px over its second.
                    font.drawText(g, effectTexts[i], effectX[i] - cameraX, y - 20 - effectTimers[i].getElapsed() / 50);
                    font.alignment = 0;
                }
            }
        }
        paintHud(g, font);
        if (state == STATE_PICKING) {
            paintPicking(g, font);
        }
    }

    /**
     * Shows the player's food and ore but only the enemy's food. The second line shows the
     * selected action with its cost, or the current angle and power while aiming.
     */
    private void paintHud(ScreenGraphics g, BitmapFont font) {
        int w = game.width;
        g.setColor(PANEL_COLOR);
        g.fillRect(0, 0, w, HUD_HEIGHT);
        MutableString line = new MutableString(texts[TEXT_FOOD]);
        line.appendInt(sides[0].food);
        line.appendString(" ");
        line.appendString(texts[TEXT_ORE]);
        line.appendInt(sides[0].ore);
        font.drawText(g, line.value, 2, 1);
        line.value = texts[TEXT_FOOD];
        line.appendInt(sides[1].food);
        font.alignment = 1;
        font.drawText(g, line.value, w - 2, 1);
        line.value = texts[selected];
        if (state == STATE_PICKING) {
            line.value = texts[TEXT_PICK];
        } else if (aimStep > 0) {
            line.appendString(" ");
            line.appendString(texts[TEXT_ANGLE]);
            line.appendInt(aimAngle);
            if (aimStep == 2) {
                line.appendString(" ");
                line.appendString(texts[TEXT_POWER]);
                line.appendInt(aimPower);
            }
        } else {
            line.appendString(" (");
            line.appendInt(selected < 3 ? unitCost(0, selected) : game.artilleryCost);
            line.appendString(")");
        }
        font.alignment = 0;
        font.drawText(g, line.value, 2, 1 + font.lineHeight + 1);
        if (!messageTimer.isExpired() || state == STATE_WON || state == STATE_LOST) {
            font.alignment = 2;
            font.drawText(g, message.value, w / 2, HUD_HEIGHT + 4);
            font.alignment = 0;
        }
    }

    // Each track's next step; the selected one also shows what it does.
    private void paintPicking(ScreenGraphics g, BitmapFont font) {
        int w = game.width;
        int y = HUD_HEIGHT + 4;
        g.setColor(PANEL_COLOR);
        g.fillRect(0, y, w, game.height - y - game.getButtonHeight());
        y += 2;
        for (int track = 0; track < 3; track++) {
            int next = levelOf(0, track) + 1;
            MutableString line = new MutableString(track == selected ? "> " : "  ");
            if (next > techCaps[difficulty]) {
                line.appendString(texts[TEXT_TOP_LEVEL]);
            } else {
                line.appendString(game.getTechName(track, next));
            }
            font.drawText(g, line.value, 4, y);
            y += font.lineHeight + font.lineGap;
        }
        int next = levelOf(0, selected) + 1;
        if (next <= techCaps[difficulty]) {
            font.drawTextBox(g, game.getTechDescription(selected, next), 4, y + 4, w - 8);
        }
    }
}
