/**
 * Fixed-point Euler step: value + velocity × dt / 1000, so rates are per 1000 time units.
 */
public final class MathUtil
{
	private MathUtil()
	{
	}

	public static int integrate(int value, int velocity, int dt)
	{
		int step = FixedMath.multiply(velocity, dt);

		step = FixedMath.divide(step, FixedMath.toFixed(1000));
		return value + step;
	}

	public static void integrate(Vec2 pos, Vec2 vel, int dt, Vec2 out)
	{
		out.x = integrate(pos.x, vel.x, dt);
		out.y = integrate(pos.y, vel.y, dt);
	}
}
