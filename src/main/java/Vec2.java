/**
 * Mutable pair of integers. Projectile stores fixed-point positions and velocities in it.
 */
public final class Vec2
{
	public int x;
	public int y;

	public final void copyFrom(Vec2 other)
	{
		this.x = other.x;
		this.y = other.y;
	}

	public final void set(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Both components are the length multiplied by the cosine and sine of a fixed-point angle,
	 * using FixedMath.multiply.
	 */
	public final void setPolar(int length, int angleFixed)
	{
		int c = FixedMath.cos(angleFixed);
		int s = FixedMath.sin(angleFixed);
		this.x = FixedMath.multiply(length, c);
		this.y = FixedMath.multiply(length, s);
	}

	public final void add(Vec2 other)
	{
		this.x = this.x + other.x;
		this.y = this.y + other.y;
	}
}
