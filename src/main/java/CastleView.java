/**
 * Keeps one player's castle on the battle screen: its 16 unit slots, food and ore stores, the
 * sprites and animations for the castle, farm, mine and units, and the explosion and flame effects
 * drawn over it. Call initialize first, because reset reads the stores' starting values through
 * level. Then loadPrimaryAssets registers image names with an ImageLoader, and loadSprites, called
 * later with the same loader, fetches those images and builds the animations. After that, update
 * and the draw methods run each frame. level is shared throughout and supplies the camera, terrain
 * heights, random numbers, shared icons and tech values.
 */
public final class CastleView {
    public int playerIndex;
    public int civIndex;
    public BattleScreen level;
    public int spawnX;
    /**
     * Holds the 16 Unit objects built in the constructor; reset and clearCache change their state
     * but never replace them.
     */
    public Unit[] unitSlots = new Unit[16];
    /**
     * Entries start out null and are set back to null by reset and clearCache.
     */
    public Unit[] unitCache = new Unit[16];
    public int cursor;
    /**
     * Set to -1 by reset.
     */
    public long frontPos;
    /**
     * Starts from the game's foodStart in reset, and clampStores keeps it between 0 and foodMax;
     * ore works the same way with oreStart and oreMax.
     */
    public int food;
    public int ore;
    public int offsetX;
    public int offsetY;
    public Projectile projectile = new Projectile();
    public Vec2 basePos = new Vec2();
    /**
     * loadSprites fills index 0 for infantry, 1 for ranged, 2 for mobile, 3 for wall and 4 for
     * fort; in attackAnims only indexes 0 to 2 get frames.
     */
    public Animation[] walkAnims = new Animation[5];
    public Animation[] attackAnims = new Animation[5];
    public ImageSprite castleSprite;
    public ImageSprite farmSprite;
    public ImageSprite mineSprite;
    public MutableString civName = new MutableString();
    public Layout atlas = new Layout();
    /**
     * World position of the castle's top-left corner, set to -1 by reset; draw shifts only x by
     * the camera, so baseY is used as a screen row.
     */
    public int baseX;
    public int baseY;
    /**
     * Read from the atlas entry "unit_offsetY" and added to each flame's y in drawFlames.
     */
    public int unitOffsetY;
    /**
     * Set to -1 by initialize; in trial builds draw shows the matching icon only when the level is
     * at least 4.
     */
    public int rightLevel;
    public int middleLevel;
    public int leftLevel;
    /**
     * Offset of the atlas "shot" entry from the last ranged attack frame, worked out in
     * loadSprites.
     */
    public int shotOffsetX;
    public int shotOffsetY;
    public ImageSprite shotSprite;
    /**
     * World-x range used by drawFlames and isInFlames; loadSprites sets it to -1 with a length of
     * 0.
     */
    public int flameStart;
    public int flameLength;
    public ElapsedTimer flameTimer = new ElapsedTimer();
    public boolean exploding;
    public Animation explosion = new Animation();
    public ElapsedTimer explosionTimer = new ElapsedTimer();
    /**
     * World-space centres of the five explosion sprites, chosen again by layoutExplosion on each
     * restart.
     */
    public int[] explosionX = new int[5];
    public int[] explosionY = new int[5];
    public Animation flames = new Animation();
    public Animation satellites = new Animation();
    public Unit leader;
    /**
     * True while paused; drawFlames then takes the flame frame from the side instead of at random.
     */
    public boolean alternating;

    /**
     * Only the unit slots and the ten unit animations are created here; unitCache stays all null.
     */
    public CastleView() {
        for (int i = 0; i < 16; i++) {
            unitSlots[i] = new Unit();
        }
        for (int i = 0; i < 5; i++) {
            walkAnims[i] = new Animation();
            attackAnims[i] = new Animation();
        }
    }

    /**
     * While a blast lasts, each time the explosion animation finishes it is scattered again and
     * restarted, until explosionTimer expires and the flag is cleared; leader is looked up from
     * level on every call.
     */
    public final void update() {
        if (exploding && explosion.isFinished()) {
            if (!explosionTimer.isExpired()) {
                layoutExplosion();
            } else {
                exploding = false;
            }
        }
        leader = level.unitAt(playerIndex);
    }

    // Scatters the explosion sprites over the castle, inset by a third of a frame.
    private void layoutExplosion() {
        ImageSprite sprite = explosion.frameAt(0);
        int thirdWidth = sprite.getWidth() / 3;
        int thirdHeight = sprite.getHeight() / 3;
        int minX = baseX + thirdWidth;
        // The castle must be wider and taller than two thirds of an explosion frame, or the modulo
        // below divides by zero or by a negative; for example, a frame 30 wide on a castle 90 wide
        // gives minX = baseX + 10 and rangeW = 70.
        int rangeW = castleSprite.getWidth() - thirdWidth * 2;
        int minY = baseY + thirdHeight;
        int rangeH = castleSprite.getHeight() - thirdHeight * 2;
        for (int idx = 0; idx < 5; idx++) {
            explosionX[idx] = minX + level.game.nextRandom() % rangeW;
            explosionY[idx] = minY + level.game.nextRandom() % rangeH;
        }
        // The animation is restarted so it plays again at the new positions.
        explosion.start();
    }

    public final void initialize(BattleScreen level, int playerIndex) {
        // level is stored before projectile.attach and reset run, because reset reads level.game.
        this.level = level;
        this.playerIndex = playerIndex;
        projectile.attach(level, this.playerIndex);
        reset();
        rightLevel = -1;
        middleLevel = -1;
        leftLevel = -1;
        exploding = false;
        alternating = false;
    }

    /**
     * The two blasts differ only in the duration passed to explosionTimer: 250 here and 2000 for
     * the long blast.
     */
    public final void startShortBlast() {
        startBlast(250);
    }

    public final void startLongBlast() {
        startBlast(2000);
    }

    private void startBlast(int duration) {
        exploding = true;
        explosionTimer.start(duration);
        // Positions are laid out at once, so draw has valid coordinates from the first frame.
        layoutExplosion();
    }

    public final void draw(ScreenGraphics g) {
        int x = baseX - level.cameraX;
        int y = baseY;
        castleSprite.draw(g, x, y);
        if (GameCanvas.isTrialBuild()) {
            int leftX = x + 1;
            int rightX = x + castleSprite.getWidth() - level.rightIcon.getWidth();
            int leftEnd = leftX + level.leftIcon.getWidth();
            // Centres the middle icon in the gap between the end of the left icon and the start of
            // the right one; for example, castle x 100 and width 80 with side icons 10 wide and a
            // middle icon 20 wide gives leftX 101, rightX 170, leftEnd 111 and midX 111 + (59 -
            // 20) / 2 = 130.
            int midX = leftEnd + (rightX - leftEnd - level.middleIcon.getWidth()) / 2;
            // The icons rest with their bottom edge on the castle sprite's last row.
            int iconY = y + castleSprite.getHeight() - 1;
            if (rightLevel >= 4) {
                int drawY = iconY - level.rightIcon.getHeight();
                level.rightIcon.draw(g, rightX, drawY);
            }
            if (leftLevel >= 4) {
                int drawY = iconY - level.leftIcon.getHeight();
                level.leftIcon.draw(g, leftX, drawY);
            }
            if (middleLevel >= 4) {
                int drawY = iconY - level.middleIcon.getHeight();
                level.middleIcon.draw(g, midX, drawY);
            }
        }
        if (exploding) {
            ImageSprite sprite = explosion.currentFrame();
            for (int idx = 0; idx < 5; idx++) {
                // Each stored point is the sprite's centre, so half the frame size is subtracted.
                sprite.draw(g, explosionX[idx] - level.cameraX - sprite.getWidth() / 2, explosionY[idx] - sprite.getHeight() / 2);
            }
        }
    }

    /**
     * Flames are drawn only while flameTimer runs, and each one sits on the terrain height at its
     * own centre x.
     */
    public final void drawFlames(ScreenGraphics g) {
        if (flameTimer.isExpired()) {
            return;
        }
        int w = flames.frameAt(0).getWidth();
        int h = flames.frameAt(0).getHeight();
        // Flames are placed from both ends of the range towards its middle.
        for (int step = 0; step <= flameLength / 2; step += w - 3) {
            for (int side = 0; side < 2; side++) {
                int fx = step + flameStart;
                if (side == 1) {
                    fx = flameStart + flameLength - step - w;
                }
                int cx = fx + w / 2;
                int fy = level.xToTerrainY(cx) - h + unitOffsetY;
                // A random frame on each draw makes the flames flicker; while paused, the side
                // fixes the frame, so left flames show frame 0 and right flames frame 1.
                int frame = level.game.nextRandom() % 2;
                if (alternating) {
                    frame = side % 2;
                }
                int fxScreen = fx - level.cameraX;
                flames.frameAt(frame).draw(g, fxScreen, fy);
            }
        }
    }

    /**
     * Only registers image names, which loadSprites fetches later; with light resources it always
     * uses the era_1 layout, castle_0 and the blue images.
     */
    public final void loadPrimaryAssets(ImageLoader loader) {
        boolean light = true;
        MutableString path = new MutableString();
        if (GameCanvas.isLightResources()) {
            path.value = "era_1.lyt";
        } else {
            // Player 0 always uses the era layout; any other player uses the civ layout only when
            // civIndex equals level.era, for example "civ_3.lyt" when both are 3.
            if (this.playerIndex != 0) {
                if (civIndex == level.era) {
                    light = false;
                } else {
                    light = true;
                }
            }
            if (light) {
                path.value = "era_";
            } else {
                path.value = "civ_";
            }
            path.appendInt(level.era);
            path.appendString(".lyt");
        }
        atlas.load(path.value);
        atlas.registerSprites(loader);
        if (GameCanvas.isLightResources()) {
            loader.registerImage("castle_0.png");
        } else {
            loadIndexedImage(loader, "castle_", civIndex);
        }
        if (GameCanvas.isLightResources()) {
            loader.registerImage("farmBlue.png");
            loader.registerImage("mineBlue.png");
        } else if (this.playerIndex == 0) {
            loader.registerImage("farmBlue.png");
            loader.registerImage("mineBlue.png");
        } else {
            loader.registerImage("farmRed.png");
            loader.registerImage("mineRed.png");
        }
        loader.registerImage("flame1.png");
        loader.registerImage("flame2.png");
        loader.registerImage("satellite1.png");
        loader.registerImage("satellite2.png");
        loader.registerImage("satellite3.png");
    }

    /**
     * Expects loadPrimaryAssets to have registered the same names with this loader, since each
     * image here is looked up by the name registered there.
     */
    public final void loadSprites(ImageLoader loader) {
        if (GameCanvas.isLightResources()) {
            castleSprite = loader.getImage("castle_0.png");
        } else {
            castleSprite = loadIndexedSprite(loader, "castle_", civIndex);
        }
        civName.value = level.civName(civIndex);
        atlas.loadSprites(loader);
        unitOffsetY = atlas.heightOfName("unit_offsetY");
        projectile.loadAnimations(loader);
        // The explosion takes its frames from the level's shared explosion animation.
        explosion.copyFrom(level.explosionAnim);
        for (int i = 0; i < 5; i++) {
            walkAnims[i].resetWithDelay(250);
            attackAnims[i].resetWithDelay(250);
        }
        loadUnitAnimations(walkAnims[0], "infantryw_");
        loadUnitAnimations(walkAnims[1], "rangedw_");
        loadUnitAnimations(walkAnims[2], "mobilew_");
        // Walls and forts get walk frames only, so attackAnims[3] and attackAnims[4] get no frames
        // here.
        loadUnitAnimations(walkAnims[3], "wall_");
        loadUnitAnimations(walkAnims[4], "fort_");
        loadUnitAnimations(attackAnims[0], "infantrya_");
        loadUnitAnimations(attackAnims[1], "rangeda_");
        loadUnitAnimations(attackAnims[2], "mobilea_");
        MutableString rangedPath = new MutableString();
        rangedPath.appendString("rangeda_");
        // Frame names are numbered from 1, so frameCount names the last ranged attack frame; with
        // 4 frames the entry is "rangeda_4".
        rangedPath.appendInt(attackAnims[1].frameCount);
        int rangedX = atlas.xOfName(rangedPath.value);
        int rangedY = atlas.yOfName(rangedPath.value);
        int shotX = atlas.xOfName("shot");
        int shotY = atlas.yOfName("shot");
        shotSprite = atlas.spriteNamed("shot");
        shotOffsetX = shotX - rangedX;
        shotOffsetY = shotY - rangedY;
        if (GameCanvas.isLightResources()) {
            farmSprite = loader.getImage("farmBlue.png");
            mineSprite = loader.getImage("mineBlue.png");
        } else if (playerIndex == 0) {
            farmSprite = loader.getImage("farmBlue.png");
            mineSprite = loader.getImage("mineBlue.png");
        } else {
            farmSprite = loader.getImage("farmRed.png");
            mineSprite = loader.getImage("mineRed.png");
        }
        flames.resetWithDelay(100);
        flames.addFrame(loader.getImage("flame1.png"));
        flames.addFrame(loader.getImage("flame2.png"));
        satellites.resetWithDelay(200);
        satellites.addFrame(loader.getImage("satellite1.png"));
        satellites.addFrame(loader.getImage("satellite2.png"));
        satellites.addFrame(loader.getImage("satellite3.png"));
        // Clears the effects: no blast, and a flame range that starts at -1 with zero length.
        exploding = false;
        flameTimer.start(0);
        flameStart = -1;
        flameLength = 0;
    }

    /**
     * Registers prefix + index + ".png", for example "castle_2.png"; loadIndexedSprite builds the
     * same name to fetch it later.
     */
    private static void loadIndexedImage(ImageLoader loader, String prefix, int index) {
        MutableString name = new MutableString(prefix);
        name.appendInt(index);
        name.appendString(".png");
        loader.registerImage(name.value);
    }

    private static ImageSprite loadIndexedSprite(ImageLoader loader, String prefix, int index) {
        MutableString name = new MutableString(prefix);
        name.appendInt(index);
        name.appendString(".png");
        return loader.getImage(name.value);
    }

    /**
     * Appends atlas frames root1, root2 and so on, stopping at the first missing number, so a gap
     * cuts the sequence short; if root1 itself is missing, GameBase.fatal is called.
     */
    public final void loadUnitAnimations(Animation anim, String root) {
        boolean more = true;
        MutableString name = new MutableString();
        int index = 1;
        do {
            name.value = root;
            name.appendInt(index);
            ImageSprite sprite = atlas.spriteNamed(name.value);
            if (sprite != null) {
                anim.addFrame(sprite);
                index++;
            } else {
                more = false;
            }
        } while (more);
        // index ends one past the number of frames found; for example, three frames leave it at 4,
        // and only zero frames leave it at 1.
        if (index == 1) {
            MutableString message = new MutableString("Could not find any units with root=");
            message.appendString(root);
            GameBase.fatal(message.value);
        }
    }

    /**
     * Needs level to be set, because the stores are refilled from level.game; baseX and baseY go
     * back to -1.
     */
    public final void reset() {
        for (int i = 0; i < 16; i++) {
            unitSlots[i].reset();
            unitCache[i] = null;
        }
        clearCache();
        frontPos = -1L;
        food = level.game.foodStart;
        ore = level.game.oreStart;
        offsetX = 0;
        offsetY = 0;
        projectile.active = false;
        baseX = -1;
        baseY = -1;
    }

    /**
     * Unlike reset, leaves the units' own state alone apart from their engaged flag, and rewinds
     * cursor to 0.
     */
    public final void clearCache() {
        for (int i = 0; i < 16; i++) {
            unitCache[i] = null;
            unitSlots[i].engaged = false;
        }
        cursor = 0;
    }

    /**
     * Drops the sprite references and clears frames, so loadSprites must run again before anything
     * is drawn.
     */
    public final void dispose() {
        castleSprite = null;
        farmSprite = null;
        mineSprite = null;
        projectile.reset();
        for (int i = 0; i < 5; i++) {
            walkAnims[i].reset();
            attackAnims[i].reset();
        }
        atlas.clearSprites();
    }

    public final void pause() {
        alternating = true;
        for (int i = 0; i < 5; i++) {
            walkAnims[i].pause();
            attackAnims[i].pause();
        }
        flameTimer.pause();
        satellites.pause();
    }

    public final void resume() {
        alternating = false;
        for (int i = 0; i < 5; i++) {
            walkAnims[i].resume();
            attackAnims[i].resume();
        }
        flameTimer.resume();
        satellites.resume();
    }

    /**
     * Raises negative values to 0, then caps them at the maximums; for example, food of -5 becomes
     * 0, and ore above oreMax becomes oreMax.
     */
    public final void clampStores() {
        if (food < 0) {
            food = 0;
        }
        if (ore < 0) {
            ore = 0;
        }
        if (food > level.game.foodMax) {
            food = level.game.foodMax;
        }
        if (ore > level.game.oreMax) {
            ore = level.game.oreMax;
        }
    }

    public final void setFlames(int flameStart, int flameLength) {
        this.flameStart = flameStart;
        this.flameLength = flameLength;
        // Flame duration comes from entry 9 of the game's techLevels.
        flameTimer.start(level.game.techLevels[9]);
    }

    /**
     * Both ends are inclusive; for example, start 100 and length 50 count x from 100 to 150, but
     * only while flameTimer runs.
     */
    public final boolean isInFlames(int x) {
        if (flameTimer.isExpired()) {
            return false;
        }
        if (x < flameStart) {
            return false;
        }
        if (x > flameStart + flameLength) {
            return false;
        }
        return true;
    }
}
