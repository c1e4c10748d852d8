/**
 * Byte array paired with a used length and a capacity. allocate leaves length unchanged, while
 * wrap makes length equal to capacity.
 */
public final class DataBuffer
{
	public byte[] data;
	public int length;
	public int capacity;

	public final void allocate(int size)
	{
		this.data = new byte[size];
		this.capacity = size;
	}

	public final void wrap(byte[] bytes, int len)
	{
		this.setData(bytes, len, len);
	}

	public final void setData(byte[] bytes, int len, int cap)
	{
		this.data = bytes;
		this.length = len;
		this.capacity = cap;
	}
}
