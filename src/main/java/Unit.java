/**
 * A single fighter on one of two battle sides: it moves along a fixed-point x position, stops to
 * fight, takes hits, spends a timed dying phase and draws itself. spawn() or start() must run
 * before anything else, since they set map, castle, position and strength; reset() returns the
 * unit to inactive phase 3. On each tick update() finishes any attack animation by calling fire(),
 * retries attacks while engaged, then dispatches on phase to march() or advance(). Both of those
 * call scanNeighbors(), so meeting an enemy leads to resolveClash() and takeHit(). The unit reads
 * and writes shared BattleScreen state: frontLine, redraw, each side's unitSlots and unitCache,
 * and the flag and tech tables.
 */
public final class Unit {
    /**
     * Unit kind, and -1 after reset. States 3 and 4 count as fortified; every state value indexes
     * per-state tables such as unitPps, attackTimes, attackAnims and walkAnims.
     */
    public int state;
    public int phase;
    /**
     * Either 0 or 1, or -1 after reset. march() negates the speed for side 1, so side 0 moves
     * toward increasing positions and side 1 toward decreasing ones.
     */
    public int side;
    /**
     * Used only by fortified units, which start at initialStrength and fall when it reaches 0 or
     * below. Other units get 1, but takeHit() never checks it for them, so any hit they don't
     * dodge kills them.
     */
    public int strength;
    /**
     * Fixed-point x; getScreenX() converts it to pixels with FixedMath.toInt.
     */
    public int position;
    public BattleScreen map;
    public CastleView castle;
    /**
     * Restarted with attackTimes[state] each time startAttack() finds a target; a new attack can
     * start only after it expires.
     */
    public ElapsedTimer attackCooldown = new ElapsedTimer();
    /**
     * While true, march() and advance() stop moving the unit, and only the side's unitCache[0]
     * unit keeps attacking, through the melee branch of fire().
     */
    public boolean engaged;
    public ElapsedTimer deathTimer = new ElapsedTimer();
    public Animation animation = new Animation();
    /**
     * 1 while the attack animation plays; update() calls fire() when it finishes, then sets this
     * back to 0.
     */
    public int subPhase;
    /**
     * Set with target by avoidCollision() when this ranged unit lines up behind a holding friendly
     * ranged unit; while set, getRange() uses the terrain followRange.
     */
    public boolean hasTarget;
    public Unit target;
    public Animation fxAnimation = new Animation();
    /**
     * Set when avoidCollision() stops the unit behind a friend; draw() then shows a standing frame
     * instead of walking.
     */
    public boolean blocked;
    /**
     * Set when resolveClash() has already dealt this unit's hit, so the fire() at the end of that
     * animation deals no second hit; update() clears it once the animation ends.
     */
    public boolean skipAttack;

    // Decides whether a unit in the given state gets to strike a unit in the other state.
    private static boolean canEngage(int state, int otherState,
            boolean isForestTile, boolean hasMine, boolean isMobile) {
        // hasMine is the attacker's own flag 5 and isMobile is the defender's flag 5, following
        // the argument order in resolveClash(). State 0 beats 1, and beats 2 only on forest with
        // hasMine; state 2 beats 1, and beats 0 unless in forest with isMobile. Every other pair,
        // including any fortified state, returns false.
        switch (state) {
            case 0:
                if (otherState == 1) return true;
                if (isForestTile && otherState == 2 && hasMine) return true;
                break;
            case 2:
                if (otherState == 0) {
                    if (isForestTile && isMobile) return false;
                    return true;
                }
                if (otherState == 1) return true;
                break;
        }
        return false;
    }

    /**
     * Starts in the same values as reset(), so isActive() and isAvailable() are false until
     * start() runs.
     */
    public Unit() {
        state = -1;
        phase = 3;
        side = -1;
    }

    /**
     * Reads the battle screen only to get the side's spawnX in pixels; start() then sets map
     * itself.
     */
    public final void spawn(int newState, int side) {
        map = ((GameCanvas) GameBase.getInstance()).battleScreen;
        start(newState, side, map.sides[side].spawnX);
    }

    public final void start(int newState, int side, int x) {
        state = newState;
        phase = 0;
        subPhase = 0;
        this.side = side;
        map = ((GameCanvas) GameBase.getInstance()).battleScreen;
        castle = map.sides[this.side];
        // x arrives in screen pixels and is stored as fixed point.
        position = FixedMath.toFixed(x);
        if (isFortified()) {
            strength = map.initialStrength(state, this.side);
        } else {
            strength = 1;
        }
        engaged = false;
        // animation takes the castle's attack animation for this state; walking frames are read
        // from castle.walkAnims in draw().
        animation.copyFrom(castle.attackAnims[state]);
        if (GameCanvas.isTrialBuild()) {
            fxAnimation.copyFrom(map.spawnAnim);
        }
        hasTarget = false;
        skipAttack = false;
        target = null;
        // Passes a fixed-point -1000 as the previous position, so a new ranged unit is checked
        // against friendly ranged units as if it had just walked to its spawn point.
        avoidCollision(-1000);
        // The spawn effect is copied for every trial-build unit but starts playing only while
        // map.state is 3.
        if (GameCanvas.isTrialBuild() && map.state == 3) {
            fxAnimation.start();
        }
    }

    /**
     * True for state 2 and for both fortified states.
     */
    public final boolean isFighting() {
        if (state == 2) return true;
        if (isFortified()) return true;
        return false;
    }

    public final boolean isFortified() {
        if (state == 4) return true;
        if (state == 3) return true;
        return false;
    }

    public final void reset() {
        state = -1;
        phase = 3;
        side = -1;
    }

    /**
     * Only phase 3 counts as inactive, so a dying unit is still active here, though isAvailable()
     * already returns false for it.
     */
    public final boolean isActive() {
        if (phase == 3) {
            return false;
        }
        return true;
    }

    /**
     * kind is the attacker's state when a unit strikes; update() passes -2 for flames. Fortified
     * units with flag 7 deflect kinds 1 and 2 when nextRandom() % 100 falls below techLevels[7];
     * with a level of 30, rolls 0 to 29 are deflected.
     */
    public final void takeHit(int damage, int kind) {
        if (isFortified()) {
            if (map.hasFlag(side, 7) && (kind == 2 || kind == 1)) {
                int threshold = map.game.techLevels[7];
                if (map.game.nextRandom() % 100 < threshold) {
                    showFloater(0);
                    return;
                }
            }
            int opposite = BattleScreen.otherSide(side);
            // A state-0 hit on a fortified unit counts double when the opposing side has flag 25.
            // For example, strength 3 with damage 1 drops to 1 instead of 2.
            if (kind == 0 && map.hasFlag(opposite, 25)) {
                damage *= 2;
            }
            strength -= damage;
            // The hit effect always uses side 0's first smoke frame, placed at this unit's
            // getFrontEdge().
            ImageSprite icon = map.sides[0].projectile.smokeAnims[0].frameAt(0);
            map.spawnHitEffect(getFrontEdge(), icon);
            // A fortified unit survives while strength stays above 0. Non-fortified units skip
            // this block and go straight to the dodge check and death.
            if (strength > 0) {
                return;
            }
        }
        // Only state-0 units with flag 6 dodge, and only hits of kind -1, when the roll falls
        // below techLevels[6].
        if (map.hasFlag(side, 6) && state == 0 && kind == -1) {
            int threshold = map.game.techLevels[6];
            if (map.game.nextRandom() % 100 < threshold) {
                showFloater(0);
                return;
            }
        }
        // From here the unit is dying. Its phase becomes 2 and deathTimer measures both how long
        // the death lasts and the blink in draw().
        phase = 2;
        deathTimer.start(1000);
        // The sound or effect id depends on the victim and the blow: 12 for fortified units, 5 for
        // kind 2 in era 3, 7 for kind 1, and 2 otherwise.
        if (isFortified()) {
            map.playEffect(FixedMath.toInt(position), 12);
        } else if (kind == 2 && map.era == 3) {
            map.playEffect(FixedMath.toInt(position), 5);
        } else if (kind == 1) {
            map.playEffect(FixedMath.toInt(position), 7);
        } else {
            map.playEffect(FixedMath.toInt(position), 2);
        }
        String text = null;
        // Only fortified units produce an alert: state 4 gives a fort message and state 3 a wall
        // message, each picked for the player's or the opponent's side.
        if (isFortified()) {
            if (state == 4) {
                if (side == 0) {
                    text = "STR_ALERT_PLR_FORT";
                } else {
                    text = "STR_ALERT_OPP_FORT";
                }
            } else if (side == 0) {
                text = "STR_ALERT_PLR_WALL";
            } else {
                text = "STR_ALERT_OPP_WALL";
            }
        }
        if (text != null) {
            map.showMessage(map.game.textTable.getString(text));
            int pos = FixedMath.toInt(position);
            // onDefenseFallen() runs only when a fortified unit falls, with its pixel position.
            map.onDefenseFallen(pos, 1);
        }
    }

    /**
     * subPhase 1 marks an attack in progress; update() waits for the animation to finish before
     * the hit is dealt in fire().
     */
    private void startAnimation() {
        subPhase = 1;
        animation.start();
    }

    public final void update() {
        // Damage lands when the swing ends, not when it starts, so a unit that dies mid-swing
        // deals no hit.
        if (subPhase == 1) {
            if (animation.isFinished()) {
                // A marching unit whose animation came from resolveClash() does not fire again,
                // because its hit was already dealt there.
                if (phase == 1 || engaged) {
                    fire();
                }
                skipAttack = false;
                subPhase = 0;
            }
        } else if (engaged) {
            tryAttack();
        }
        // Phases: 0 marching, 1 holding or advancing, 2 dying for the 1000 ms started in takeHit(),
        // 3 inactive. Phases 2 and 3 return early, so dying or inactive units never take the edge
        // check below.
        switch (phase) {
            case 0:
                march();
                break;
            case 1:
                advance();
                break;
            case 2:
                // Once the death timer runs out the unit becomes inactive (phase 3) and its slot
                // counts as free again. With flag 12, a dying state-0 unit also adds to its side's
                // food by a slot-dependent amount, then clamps it.
                if (deathTimer.isExpired()) {
                    phase = 3;
                    if (state == 0 && map.hasFlag(side, 12)) {
                        int slot = map.findSlot(side, state);
                        int extra = map.rangeAt(slot, side, 12);
                        map.sides[side].food += extra;
                        map.sides[side].clampStores();
                        showFloater(1);
                    }
                }
                return;
            case 3:
                return;
        }
        // A non-fortified unit whose leading edge reaches the opposing side's flames is struck with
        // kind -2. That kind never matches the special cases in takeHit(), so no dodge roll or
        // damage doubling applies.
        if (!isFortified()) {
            int edge = getFrontEdge();
            int opposite = BattleScreen.otherSide(side);
            if (map.sides[opposite].isInFlames(edge)) {
                takeHit(1, -2);
            }
        }
    }

    /**
     * Returns pixels per tick-unit as a fixed-point value, taken from unitPps[state][band].
     */
    public final int getSpeed() {
        GameCanvas game = map.game;
        // State-2 units with flag 27 ignore terrain and use the band-0 speed; a leader scales it
        // through applySatelliteBoost().
        if (map.hasFlag(side, 27) && this.state == 2) {
            int power = game.unitPps[state][0];
            if (hasLeader()) {
                power = BattleScreen.applySatelliteBoost(power, game.satelliteSpeed);
            }
            return FixedMath.toFixed(power);
        }
        int terrain = map.terrainIndexAt(getScreenX());
        int power = game.unitPps[state][0];
        if (terrain < 0) {
            return FixedMath.toFixed(power);
        }
        // Terrain indices outside 0..59, or entries with tileLeftY of -1, fall back to the band-0
        // value.
        if (terrain >= 60) {
            return FixedMath.toFixed(power);
        }
        if (map.tileLeftY[terrain] == -1) {
            return FixedMath.toFixed(power);
        }
        // diff compares the tile's left and right heights in the direction this side moves. With
        // halfTile 8, a diff of 10 gives band 2, a diff of 3 gives band 1, and 0 or less gives
        // band 0.
        int diff;
        if (side == 0) {
            diff = map.tileLeftY[terrain] - map.tileRightY[terrain];
        } else {
            diff = map.tileRightY[terrain] - map.tileLeftY[terrain];
        }
        int band = 0;
        if (diff > map.halfTile) {
            band = 2;
        } else if (diff > 0) {
            band = 1;
        }
        int base = game.unitPps[state][band];
        // Each later rule replaces pct rather than multiplying it, so a leader's satelliteSpeed
        // wins over flag 1, which wins over the forest penalty.
        int pct = 100;
        if (this.state == 2 && map.isForestAt(position)) {
            pct = 100 - game.mobileForestPenalty;
        }
        if (this.state == 0 && map.hasFlag(side, 1)) {
            pct = map.game.techLevels[1];
        }
        if (hasLeader()) {
            pct = game.satelliteSpeed;
        }
        // Integer division runs before the fixed-point conversion. For example, base 25 at pct 75
        // gives 18, not 18.75.
        return FixedMath.toFixed(base * pct / 100);
    }

    /**
     * True only for the unit stored as its side's leader, and only while flag 29 is set.
     */
    private boolean hasLeader() {
        if (map.hasFlag(side, 29) && map.sides[side].leader == this) {
            return true;
        }
        return false;
    }

    private void advance() {
        if (isFortified()) {
            return;
        }
        // scanNeighbors() may kill this unit, so it must stop at once if phase became 2.
        scanNeighbors();
        if (phase == 2) {
            return;
        }
        checkFortAlert();
        if (engaged) {
            return;
        }
        int opposite = BattleScreen.otherSide(side);
        // A ranged unit drops its target once that target stops being available or leaves phase 1.
        // It then keeps holding only while the enemy front is within getRange().
        if (state == 1) {
            if (hasTarget) {
                if (!target.isAvailable()) {
                    hasTarget = false;
                }
                if (target.phase != 1) {
                    hasTarget = false;
                }
            }
            if (map.sides[opposite].frontPos == -1L) {
                phase = 0;
                return;
            }
            // Distance to the opposing side's front unit in fixed-point units. -1 means there is no
            // reference point, and the unit then goes back to marching.
            int dist = (int) (position - map.sides[opposite].frontPos);
            if (dist < 0) {
                dist = -dist;
            }
            if (dist >= getRange()) {
                phase = 0;
                return;
            }
            tryAttack();
        } else {
            // A non-ranged unit keeps holding only while findEnemy() returns an enemy at exactly
            // its own position; any other result sends it back to marching.
            if (map.sides[opposite].frontPos == -1L) {
                phase = 0;
                return;
            }
            Unit other = map.findEnemy(opposite);
            if (other == null || other.position != position) {
                phase = 0;
                return;
            }
            tryAttack();
        }
        // Same frontLine rule as in march(), so a holding state-0 unit can still push the line.
        if (state == 0 && BattleScreen.crossesLine(position, map.frontLine, side)) {
            map.frontLine = position;
            map.redraw = true;
        }
    }

    /**
     * The leading engaged unit needs only an expired cooldown. Other engaged units never attack,
     * and state-2 units without flag 22 deal damage only through resolveClash().
     */
    public final void tryAttack() {
        if (isLeadingAttacker()) {
            if (attackCooldown.isExpired()) {
                startAttack();
            }
            return;
        }
        if (engaged) {
            return;
        }
        if (state == 2 && !map.hasFlag(side, 22)) {
            return;
        }
        if (attackCooldown.isExpired()) {
            startAttack();
        }
    }

    /**
     * Picks the target the same way fire() does. If none exists, no animation starts and the
     * cooldown is not restarted, so the next tick tries again.
     */
    private void startAttack() {
        int opposite = BattleScreen.otherSide(side);
        Unit other;
        if (state == 1) {
            other = map.findUnit(-1, opposite);
        } else if (isLeadingAttacker()) {
            other = map.sides[opposite].unitCache[0];
        } else {
            other = map.findEnemy(opposite);
        }
        if (other == null) {
            return;
        }
        startAnimation();
        GameCanvas game = map.game;
        // The cooldown runs from the start of the swing, so attacks repeat every
        // attackTimes[state] at most.
        attackCooldown.start(game.attackTimes[state]);
    }

    private boolean isLeadingAttacker() {
        if (engaged && this == map.sides[side].unitCache[0]) {
            return true;
        }
        return false;
    }

    /**
     * fire() must choose its target the same way startAttack() did, because it runs when the
     * animation ends and the target may have changed since.
     */
    private void fire() {
        GameCanvas game = map.game;
        int opposite = BattleScreen.otherSide(side);
        if (isLeadingAttacker()) {
            // Melee between the two leading units: the hit lands when the roll is below meleeOdds,
            // raised by techLevels[29] for a leader.
            int roll = game.nextRandom() % 100;
            int limit = game.meleeOdds;
            if (hasLeader()) {
                limit += game.techLevels[29];
            }
            Unit leader = map.sides[opposite].unitCache[0];
            if (roll < limit && leader != null) {
                map.sides[opposite].unitCache[0].takeHit(1, this.state);
            }
            return;
        }
        if (engaged) {
            return;
        }
        Unit other;
        if (state == 1) {
            other = map.findUnit(-1, opposite);
        } else {
            other = map.findEnemy(opposite);
        }
        if (other == null) {
            return;
        }
        if (skipAttack) {
            return;
        }
        // A ranged shot misses only when the roll exceeds odds, so odds 60 lets rolls 0 to 60 hit.
        // Flag 16 replaces rangedOdds, and a leader adds to it.
        if (state == 1) {
            int roll = game.nextRandom() % 100;
            int odds = game.rangedOdds;
            if (map.hasFlag(side, 16)) {
                odds = game.techLevels[16];
            }
            if (hasLeader()) {
                odds += game.techLevels[29];
            }
            if (roll > odds) {
                return;
            }
        }
        other.takeHit(1, this.state);
        // Floater 2 marks a state-2 unit with flag 22 striking a fortified target.
        if (other.isFortified() && this.state == 2 && map.hasFlag(side, 22)) {
            showFloater(2);
        }
    }

    private void march() {
        if (isFortified()) {
            return;
        }
        if (engaged) {
            return;
        }
        // getElapsed() gives the time since the last tick, which integrate() turns into distance.
        int elapsed = map.game.getElapsed();
        int speed = getSpeed();
        // Side 1 moves toward decreasing positions, so the step is negated. MathUtil.integrate
        // moves by the step over the milliseconds since the last tick, both as fixed-point values.
        if (side == 1) {
            speed = -speed;
        }
        int oldPos = this.position;
        this.position = MathUtil.integrate(this.position, speed, FixedMath.toFixed(elapsed));
        checkFortAlert();
        scanNeighbors();
        if (phase == 2) {
            return;
        }
        blocked = false;
        // A ranged unit first lines up behind friendly ranged units, then switches to holding
        // (phase 1) once the enemy front is within getRange().
        if (state == 1) {
            avoidCollision(oldPos);
            int opposite = BattleScreen.otherSide(side);
            if (map.sides[opposite].frontPos != -1L) {
                int dist = (int) (this.position - map.sides[opposite].frontPos);
                if (dist < 0) {
                    dist = -dist;
                }
                if (dist < getRange()) {
                    phase = 1;
                }
            }
        }
        int opposite = BattleScreen.otherSide(side);
        int limitPos = FixedMath.toFixed(map.sides[opposite].spawnX);
        // Reaching the opposing spawn line ends the battle.
        if (BattleScreen.crossesLine(this.position, limitPos, side)) {
            map.onSpawnLineReached(side);
        }
        // frontLine follows the furthest state-0 unit, and the screen is flagged for redraw whenever
        // it moves.
        if (state == 0 && BattleScreen.crossesLine(this.position, map.frontLine, side)) {
            map.frontLine = this.position;
            map.redraw = true;
        }
    }

    /**
     * Raises the fort alert for this unit only while an alert is pending, the unit is near the
     * fort, and its state matches the state the map is waiting for.
     */
    private void checkFortAlert() {
        if (map.fortAlert && map.isNearFort(position, side) && map.fortState == state) {
            map.raiseFortAlert(this);
        }
    }

    /**
     * Checks all 16 enemy slots; each available enemy for which crossesLine(position,
     * other.position, side) holds gets a resolveClash() in slot order.
     */
    private void scanNeighbors() {
        int opposite = BattleScreen.otherSide(side);
        for (int i = 0; i < 16; i++) {
            Unit other = map.sides[opposite].unitSlots[i];
            if (other.isAvailable()
                    && BattleScreen.crossesLine(position, other.position, side)) {
                resolveClash(other);
            }
        }
    }

    // Keeps ranged units from walking through friendly ranged units ahead of them.
    private void avoidCollision(int oldPos) {
        if (state != 1) {
            return;
        }
        // The stop point sits 4 pixels behind each friendly ranged unit, against this side's
        // direction: a friend at x=100 gives 96 for side 0 and 104 for side 1. The unit is clamped
        // there only when this move reached the point and the previous position had not.
        for (int i = 0; i < 16; i++) {
            Unit other = map.sides[side].unitSlots[i];
            if (other != this
                    && other.isAvailable() && other.state == 1) {
                int otherPos = other.position;
                int newPos;
                if (side == 0) {
                    newPos = otherPos - FixedMath.toFixed(4);
                } else {
                    newPos = otherPos + FixedMath.toFixed(4);
                }
                if (!BattleScreen.crossesLine(oldPos, newPos, side)
                        && BattleScreen.crossesLine(this.position, newPos, side)) {
                    blocked = true;
                    // Behind a marching friend the unit just waits; behind a holding friend it
                    // also holds and follows that friend. Only the first matching friend is used.
                    if (other.phase == 0) {
                        this.position = newPos;
                        return;
                    }
                    if (other.phase == 1) {
                        hasTarget = true;
                        target = other;
                        this.position = newPos;
                        phase = 1;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Units of the same state don't fight; they go to onClash(), except while the fort alert is
     * pending.
     */
    private void resolveClash(Unit other) {
        if (other.state == state) {
            if (!map.fortAlert) {
                map.onClash(other, this);
            }
            return;
        }
        boolean forest = map.isForestAt(position);
        int opposite = BattleScreen.otherSide(side);
        boolean mineFlag = map.hasFlag(side, 5);
        boolean otherFlag = map.hasFlag(opposite, 5);
        // Both directions are checked on their own, so one clash can make both units hit each
        // other. Each striker's skipAttack stops its animation from hitting a second time.
        if (canEngage(state, other.state, forest, mineFlag, otherFlag)) {
            startAnimation();
            other.takeHit(1, state);
            if (state == 0 && other.state == 2 && forest) {
                showFloater(0);
            }
            skipAttack = true;
        }
        if (canEngage(other.state, state, forest, otherFlag, mineFlag)) {
            other.startAnimation();
            takeHit(1, other.state);
            if (state == 2 && other.state == 0 && forest) {
                showFloater(0);
            }
            other.skipAttack = true;
        }
        // Meeting a fortified unit snaps this unit onto its position and makes it hold there.
        if (other.isFortified()) {
            position = other.position;
            phase = 1;
        }
    }

    /**
     * Converts the map's rangeAt() result for ranged units from pixels to fixed point.
     */
    private static int getRangedReach(int side) {
        GameCanvas game = (GameCanvas) GameBase.getInstance();
        return FixedMath.toFixed(game.battleScreen.rangeAt(game.rangedRange, side, 2));
    }

    private int getRange() {
        if (hasTarget) {
            return FixedMath.toFixed(map.terrainMap.followRange);
        }
        return getRangedReach(side);
    }

    private int getScreenX() {
        return FixedMath.toInt(position);
    }

    /**
     * False while dying or inactive, so scans, targeting and collision checks skip such units.
     */
    public final boolean isAvailable() {
        switch (phase) {
            case 2:
            case 3:
                return false;
        }
        return true;
    }

    /**
     * Pauses the death timer and animations together, so a resumed death or swing carries on from
     * where it stopped.
     */
    public final void pause() {
        deathTimer.pause();
        animation.pause();
        if (GameCanvas.isTrialBuild()) {
            fxAnimation.pause();
        }
    }

    public final void resume() {
        deathTimer.resume();
        animation.resume();
        if (GameCanvas.isTrialBuild()) {
            fxAnimation.resume();
        }
    }

    public final void draw(ScreenGraphics screen) {
        // A dying fortified unit blinks: it is hidden for elapsed 0 to 199 ms, shown for 200 to
        // 399 ms, and so on.
        if (isFortified() && phase == 2
                && deathTimer.getElapsed() / 200 % 2 == 0) {
            return;
        }
        boolean showShot = false;
        ImageSprite frame;
        // Frame choice: the dead sprite for fallen movable units, the attack frame while swinging,
        // the walk cycle while moving freely, and otherwise the first walk frame.
        if (phase == 2 && !isFortified()) {
            frame = map.deadSprite;
        } else if (subPhase == 1) {
            frame = animation.currentFrame();
            // A ranged unit also draws its shot sprite while the last attack frame is showing.
            if (state == 1) {
                int lastIndex = animation.frameCount - 1;
                if (animation.frameAt(lastIndex) == frame) {
                    showShot = true;
                }
            }
        } else if (phase != 1 && !blocked) {
            if (hasTarget && target != null && target.blocked) {
                frame = castle.walkAnims[state].frameAt(0);
            } else {
                frame = castle.walkAnims[state].currentFrame();
            }
        } else {
            frame = castle.walkAnims[state].frameAt(0);
        }
        int screenX = getScreenX();
        int x;
        // Side 0's position is the sprite's right edge and side 1's is its left edge. For example,
        // screenX 120 with width 16 gives x=104 for side 0.
        if (side == 0) {
            x = screenX - frame.getWidth();
        } else {
            x = screenX;
        }
        int centerX = x + frame.getWidth() / 2;
        // The sprite stands on the terrain height found under its horizontal centre.
        int terrainY = map.xToTerrainY(centerX);
        int top = terrainY - frame.getHeight();
        int left = x - map.cameraX;
        // The terrain is drawn at the bottom of the screen, so map y values are shifted down by
        // the screen height minus the terrain height.
        int baseOffset = map.game.height - map.terrainMap.height;
        int drawY = top + baseOffset + castle.unitOffsetY;
        if (side == 0) {
            frame.draw(screen, left, drawY);
            if (showShot) {
                int shotX = left + castle.shotOffsetX;
                int shotY = drawY + castle.shotOffsetY;
                castle.shotSprite.draw(screen, shotX, shotY);
            }
        } else {
            // Side 1 is drawn mirrored, so the shot offset is measured back from the sprite's
            // right edge.
            frame.drawFlippedHorizontally(screen, left, drawY);
            if (showShot) {
                int shotX = left + frame.getWidth()
                        - castle.shotOffsetX - castle.shotSprite.getWidth();
                int shotY = drawY + castle.shotOffsetY;
                castle.shotSprite.drawFlippedHorizontally(screen, shotX, shotY);
            }
        }
        // With flag 28 the fort icon is centred on the sprite; state 4 uses the alternate icon,
        // aligned to the sprite's bottom.
        if (isFortified() && map.hasFlag(side, 28)) {
            ImageSprite icon = map.fortIcon;
            int iconX = left + (frame.getWidth() - icon.getWidth()) / 2;
            int iconY = drawY + (frame.getHeight() - icon.getHeight()) / 2;
            if (state == 4) {
                icon = map.fortIconAlt;
                iconX = left + (frame.getWidth() - icon.getWidth()) / 2;
                iconY = drawY + frame.getHeight() - icon.getHeight();
            }
            icon.draw(screen, iconX, iconY);
        }
        // The leader's satellite frame is centred above the sprite, raised by twice its own
        // height.
        if (hasLeader()) {
            ImageSprite bar = map.sides[side].satellites.currentFrame();
            bar.draw(screen, left + (frame.getWidth() - bar.getWidth()) / 2,
                    drawY - bar.getHeight() * 2);
        }
        if (GameCanvas.isTrialBuild() && fxAnimation.playing
                && !fxAnimation.isFinished()) {
            ImageSprite fx = fxAnimation.currentFrame();
            int edge = getFrontEdge();
            int fxX = edge - fx.getWidth() / 2;
            int fxY = terrainY - fx.getHeight();
            fx.draw(screen, fxX - map.cameraX, fxY + baseOffset + castle.unitOffsetY);
        }
    }

    /**
     * Width of the first walk frame, used in getFrontEdge() to locate the unit.
     */
    public final int getWidth() {
        return castle.walkAnims[state].frameAt(0).getWidth();
    }

    /**
     * Given draw()'s anchoring, this is the sprite's horizontal centre in pixels. With screenX 120
     * and width 16, side 0 gives 112 and side 1 gives 128.
     */
    private int getFrontEdge() {
        if (side == 0) {
            return getScreenX() - getWidth() / 2;
        }
        return getScreenX() + getWidth() / 2;
    }

    public final void showFloater(int i) {
        map.showFloater(getFrontEdge(), i);
    }
}
