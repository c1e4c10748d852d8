public final class MathUtil
{
	private MathUtil()
	{
	}

	/**
	 * Adds rate * dt / 1000 in fixed point; dt is in milliseconds and rate is per second.
	 */
	public static int jitter(int value, int velocity, int dt)
	{
		int step = FixedMath.multiply(velocity, dt);

		step = FixedMath.divide(step, FixedMath.toFixed(1000));
		return value + step;
	}

	public static void interpolate(Vec2 pos, Vec2 vel, int dt, Vec2 out)
	{
		out.x = jitter(pos.x, vel.x, dt);
		out.y = jitter(pos.y, vel.y, dt);
	}
}
