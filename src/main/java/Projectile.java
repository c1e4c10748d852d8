/**
 * A single artillery shot for one side of a BattleScreen. It launches from that side's base, flies
 * under gravity on each update, then shows a blast until a 500-unit cooldown ends and it goes
 * inactive. phase 0 is flight and phase 1 is the blast, and smoke puffs are dropped along the path
 * from a pool of five slots. attach must come before loadAnimations or any launch, because those
 * read stage and side. On impact it marks terrain, damages enemy units within reach, may hit the
 * enemy fort and may set flames.
 */
public final class Projectile
{
	public int phase;
	public BattleScreen stage;
	public boolean active;
	public Vec2 position = new Vec2();
	public Vec2 velocity = new Vec2();
	public Vec2 offset = new Vec2();
	public ElapsedTimer cooldown = new ElapsedTimer();
	public int side;
	public Animation shotAnim = new Animation();
	/**
	 * Five smoke slots share an index across these arrays, and a slot is free while smokeActive is
	 * false.
	 */
	public Animation[] smokeAnims = new Animation[5];
	public int[] smokeX = new int[5];
	public int[] smokeY = new int[5];
	public boolean[] smokeActive = new boolean[5];
	public ElapsedTimer smokeTimer = new ElapsedTimer();
	public boolean paused;

	public Projectile()
	{

		for (int i = 0; i < 5; i++)
		{
			this.smokeAnims[i] = new Animation();
		}
	}

	public final void attach(BattleScreen stage, int side)
	{
		this.stage = stage;
		this.side = side;
	}

	public final void reset()
	{
		this.shotAnim.reset();
		for (int i = 0; i < 5; i++)
		{
			this.smokeAnims[i].reset();
		}
	}

	public final void loadAnimations(ImageLoader loader)
	{
		this.shotAnim.resetWithDelay(100);
		this.stage.sides[this.side].loadUnitAnimations(this.shotAnim, "shot_");
		for (int i = 0; i < 5; i++)
		{
			if (GameCanvas.isLightResources())
			{
				this.smokeAnims[i].resetWithDelay(200);
			}
			else
			{
				this.smokeAnims[i].resetWithDelay(100);
			}
			this.smokeAnims[i].loadFrames(loader, "smoke", ".png", this.stage.smokeFrames, false, false);
		}
	}

	public final void aimAndFire(int range)
	{
		int aimX;
		// The target lies range pixels ahead of the base, to the left for side 1.
		aimX = FixedMath.toInt(this.stage.sides[this.side].basePos.x) + range;
		if (this.side == 1)
		{
			aimX = FixedMath.toInt(this.stage.sides[this.side].basePos.x) - range;
		}
		int yAtX = this.stage.xToTerrainY(aimX);
		// heightDelta = range - (yAtX - baseY). The upward speed is sqrt(|heightDelta × gravity /
		// 2|), and the shot leaves with equal horizontal and upward parts. Negative y is up, as
		// the ground test in update shows. Example: range 100 and yAtX - baseY = 20 give 80.
		int heightDelta = range -
						  (yAtX - FixedMath.toInt(this.stage.sides[this.side].basePos.y));

		int heightF, gF, gravSq, rawVy;

		heightF = FixedMath.toFixed(heightDelta);
		gF = FixedMath.toFixed(this.stage.game.artilleryGravity);
		gravSq = FixedMath.multiply(heightF, gF);
		rawVy = FixedMath.divide(gravSq, FixedMath.toFixed(2));
		if (rawVy < 0)
		{
			rawVy = -rawVy;
		}
		int vyf = FixedMath.sqrt(rawVy);
		this.startFlight(vyf, -vyf);
	}

	public final void launchPolar(int angleDeg, int magnitude)
	{
		// The angle is negated so positive degrees point up in y-down coordinates, and startFlight
		// mirrors x for side 1.
		this.offset.setPolar(FixedMath.toFixed(magnitude), FixedMath.degreesToFixed(-angleDeg));
		this.startFlight(this.offset.x, this.offset.y);
	}

	public final void render(ScreenGraphics g, int ox, int oy)
	{
		if (!this.active)
		{
			return;
		}

		int sx, sy;
		sx = FixedMath.toInt(this.position.x) + ox;
		sy = FixedMath.toInt(this.position.y) + oy;

		// in the first era (full resources) the smoke animation serves as the impact effect
		boolean smokeAsImpact = (this.stage.era == 0);
		// Light resources never reuse smoke as the impact effect.
		if (GameCanvas.isLightResources())
		{
			smokeAsImpact = false;
		}

		if (!smokeAsImpact)
		{
			for (int s = 0; s < 5; s++)
			{
				// Puffs are drawn centred on the points where they were dropped.
				if (this.smokeActive[s])
				{
					int smx, smy;

					ImageSprite ss;
					smx = this.smokeX[s] + ox;
					smy = this.smokeY[s] + oy;
					ss = this.smokeAnims[s].currentFrame();
					ss.draw(g, smx - ss.getWidth() / 2,
							smy - ss.getHeight() / 2);
				}
			}
		}

		if (this.phase == 0)
		{
			ImageSprite fr = null;
			// Picks one of frames 0..6 from the flight direction: atan2 plus 1024, mod 4096, minus
			// 128, in bands of 256, clamped. Example: an angle of 0 gives 896 / 256 = frame 3.
			if (!GameCanvas.isLightResources() &&
					this.stage.era == 3)
			{
				int vx, vy, ang;
				vx = this.velocity.x;
				vy = this.velocity.y;
				if (this.side == 1)
				{
					vx = -vx;
				}
				ang = FixedMath.toInt(FixedMath.atan2(vx, vy));
				ang = ang + 1024;
				ang = ang % 4096;
				ang = ang - 128;
				int idx = ang / 256;
				if (idx < 0)
				{
					idx = 0;
				}
				if (idx > 6)
				{
					idx = 6;
				}
				fr = this.shotAnim.frameAt(idx);
			}
			else
			{
				fr = this.shotAnim.currentFrame();
			}

			int drawX = sx - fr.getWidth() / 2;
			int drawY = sy - fr.getHeight() / 2;

			// Side 1 is drawn mirrored to match its reversed velocity.
			if (this.side == 0)
			{
				fr.draw(g, drawX, drawY);
			}
			else
			{
				fr.drawFlippedHorizontally(g, drawX, drawY);
			}
			return;
		}

		if (this.phase != 1)
		{
			return;
		}

		int blastPx = this.stage.blastWidth(this.side);
		int cx = FixedMath.toInt(this.position.x);
		Animation fireAnimSet = this.stage.impactAnim;
		if (smokeAsImpact)
		{
			fireAnimSet = this.smokeAnims[0];
		}

		ImageSprite fa, sa;

		if (GameCanvas.isLightResources())
		{
			fa = fireAnimSet.frameAt(fireAnimSet.frameCount - 1);
			sa = fa;
		}
		else
		{
			// The last frame sets the tile width and the second-to-last sets the span trimmed from
			// the blast width.
			fa = fireAnimSet.frameAt(fireAnimSet.frameCount - 1);
			sa = fireAnimSet.frameAt(fireAnimSet.frameCount - 2);
		}

		int startX, totalW, numBoomLoops, xStep, cursor;

		// Centres the span on impact. Example: blast 60 and frame width 20 give totalW 40 and
		// startX cx - 20, so three tiles 20 apart at cursors 0, 20 and 40.
		startX = blastPx - sa.getWidth();
		startX = cx - startX / 2;

		totalW = blastPx - sa.getWidth();
		numBoomLoops = totalW / fa.getWidth() + 1;
		if (GameCanvas.isLightResources())
		{
			numBoomLoops = numBoomLoops + 3;
		}
		// With one tile, or more tiles than pixels, the step is still at least a pixel.
		xStep = totalW / Math.max(numBoomLoops - 1, 1);
		if (xStep < 1)
		{
			xStep = 1;
		}
		cursor = 0;
		while (cursor <= totalW)
		{
			int fi, drawX, drawY;

			fi = this.stage.game.nextRandom() % fireAnimSet.frameCount;

			if (!smokeAsImpact)
			{
				// In the last 166 units of the cooldown only the second half of the frames is
				// picked.
				if (this.cooldown.getRemaining() < 166)
				{
					fi = this.stage.game.nextRandom() % (fireAnimSet.frameCount / 2);
					fi = fi + fireAnimSet.frameCount / 2;
				}
			}
			if (this.paused)
			{
				// While paused, tiles alternate frames 0 and 1 instead of random picks.
				fi = (cursor / xStep) % 2;
			}
			// The first and last tiles use one of the final two frames.
			if (cursor == 0 || cursor + xStep > totalW)
			{
				fi = fireAnimSet.frameCount - 2;
				fi = fi + this.stage.game.nextRandom() % 2;
			}
			fa = fireAnimSet.frameAt(fi);

			drawX = startX + cursor;
			// Each tile sits on the terrain height at its own x.
			drawY = oy + this.stage.xToTerrainY(drawX) - fa.getHeight() / 2;
			fa.draw(g, ox + drawX - fa.getWidth() / 2, drawY);

			cursor = cursor + xStep;
		}
	}

	private void startFlight(int baseX, int baseY)
	{
		// Both sides fire from their own base, and side 1's horizontal velocity is mirrored. The
		// smoke timer restarts at 0 and all puffs are cleared.
		this.position.copyFrom(this.stage.sides[this.side].basePos);
		this.velocity.set(baseX, baseY);
		if (this.side == 1)
		{
			this.velocity.x = -this.velocity.x;
		}
		this.active = true;
		this.phase = 0;
		this.smokeTimer.start(0);

		for (int i = 0; i < 5; i++)
		{
			this.smokeActive[i] = false;
		}
	}

	public final void update()
	{

		if (!this.active)
		{
			return;
		}
		// Finished puffs free their slots in either phase.
		for (int s = 0; s < 5; s++)
		{
			if (this.smokeActive[s])
			{
				if (this.smokeAnims[s].isFinished())
				{
					this.smokeActive[s] = false;
				}
			}
		}

		if (this.phase == 1)
		{
			if (this.cooldown.isExpired())
			{
				this.active = false;
			}
			return;
		}

		boolean smokeDue;

		smokeDue = this.smokeTimer.isExpired();
		// At most one puff is added per due tick. When all five are busy, the timer is not
		// restarted.
		if (smokeDue)
		{
			for (int s = 0; s < 5; s++)
			{
				if (!this.smokeActive[s])
				{
					this.smokeActive[s] = true;
					this.smokeX[s] = FixedMath.toInt(this.position.x);
					this.smokeY[s] = FixedMath.toInt(this.position.y);
					this.smokeAnims[s].start();
					this.smokeTimer.start(100);
					break;
				}
			}
		}

		int budget = this.stage.game.getElapsed();
		boolean looping = true;
		// advance the flight in steps of at most 20 time units
		while (looping)
		{
			int px;
			int stepF;

			// Example: 45 elapsed units advance in steps of 20, 20 and 5.
			if (budget > 20)
			{
				stepF = FixedMath.toFixed(20);
				budget = budget - 20;
			}
			else
			{
				looping = false;
				stepF = FixedMath.toFixed(budget);
			}

			// Position moves with the old velocity before gravity updates velocity. offset is
			// reused as scratch, which overwrites the launch offset.
			MathUtil.integrate(this.position, this.velocity, stepF, this.offset);
			this.position.copyFrom(this.offset);
			int accel = FixedMath.toFixed(this.stage.game.artilleryGravity);
			this.velocity.y = MathUtil.integrate(this.velocity.y, accel, stepF);

			px = FixedMath.toInt(this.position.x);
			int py = FixedMath.toInt(this.position.y);
			// Leaving 0..columns ends the shot with no blast.
			if (px < 0 || px > this.stage.terrainMap.columns)
			{
				this.active = false;
				return;
			}
			int ground = this.stage.xToTerrainY(px);
			if (py < ground)
			{
				// still above the terrain
				continue;
			}
			int impactYf = FixedMath.toFixed(ground);

			// Snaps to the ground, then marks terrain from cx - w/2 to cx + w/2 with 4.
			this.position.y = impactYf;
			int blastW = this.stage.blastWidth(this.side);
			int cx = FixedMath.toInt(this.position.x);
			int blastLeft = cx - blastW / 2;
			this.stage.markBlast(blastLeft, cx + blastW / 2, 4);

			int enemySide = BattleScreen.otherSide(this.side);

			// Distance is taken from a unit's edge, x - halfW for enemy side 0 and x + halfW
			// otherwise. Damage applies within blastW / 2 pixels, compared in fixed point.
			for (int u = 0; u < 16; u++)
			{
				Unit cand = this.stage.sides[enemySide].unitSlots[u];
				if (cand.isActive())
				{
					int unitX = cand.position;
					int halfW = FixedMath.toFixed(cand.getWidth() / 2);
					int edge = unitX - halfW;
					if (enemySide != 0)
					{
						edge = unitX + halfW;
					}

					int dx = edge - this.position.x;
					if (dx < 0)
					{
						dx = -dx;
					}
					int reachPx = blastW / 2;
					if (dx < FixedMath.toFixed(reachPx))
					{
						cand.takeHit(this.stage.game.artilleryWallDamage, -1);
					}
				}
			}

			cx = FixedMath.toInt(this.position.x);
			boolean siegeFire = false;
			int fortX = this.stage.sides[enemySide].baseX;
			int dxFort;
			dxFort = fortX - cx;
			int fortHalfW = this.stage.sides[enemySide].castleSprite.getWidth() / 2;

			// The fort is hit when |fortX - cx| < spriteWidth / 4 + blastW / 2. Example: sprite 80
			// and blast 40 give 40.
			if (dxFort < 0)
			{
				if (-dxFort < fortHalfW / 2 + blastW / 2)
				{
					siegeFire = true;
				}
			}
			else
			{
				if (dxFort < fortHalfW / 2 + blastW / 2)
				{
					siegeFire = true;
				}
			}

			if (siegeFire)
			{
				this.stage.onProjectileHit(enemySide);
			}

			this.cooldown.start(500);
			this.phase = 1;
			if (this.stage.hasFlag(this.side, 9))
			{
				int blastStart = FixedMath.toInt(this.position.x) - blastW / 2;
				this.stage.sides[this.side].setFlames(blastStart, blastW);
			}

			// Impact ends the step loop, and any remaining time budget is dropped.
			looping = false;
		}
	}

	public final void pause()
	{

		// paused also switches render to the fixed blast frame pattern.
		this.paused = true;
		this.cooldown.pause();
		this.shotAnim.pause();
		for (int i = 0; i < 5; i++)
		{
			this.smokeAnims[i].pause();
		}
	}

	public final void resume()
	{
		this.paused = false;
		this.cooldown.resume();
		this.shotAnim.resume();
		for (int i = 0; i < 5; i++)
		{
			this.smokeAnims[i].resume();
		}
	}
}
