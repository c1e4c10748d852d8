/**
 * Parses a text resource of key=value lines into parallel key and value arrays and looks values up
 * by key. load sizes the arrays from the number of '=' bytes, skips lines starting with "//" and
 * lines without '=', and leaves count equal to the number of pairs stored. Lookups scan from the
 * start, so the first matching key wins.
 */
public final class ConfigFile
{
	public int count;
	public MutableString[] keys;
	public MutableString[] values;

	public final boolean load(String resource)
	{
		this.count = 0;
		this.keys = null;
		this.values = null;

		DataBuffer buf = GameBase.getInstance().store.loadResource(resource);
		if (buf == null)
		{
			return false;
		}

		this.count = 0;
		// Every '=' is counted, including those in comments or repeated on one line, so this is an
		// upper bound and spare slots past count stay null.
		for (int i = 0; i < buf.length; i++)
		{
			if (buf.data[i] == '=')
			{
				this.count++;
			}
		}

		this.keys = new MutableString[this.count];
		this.values = new MutableString[this.count];

		for (int i = 0; i < this.count; i++)
		{
			this.keys[i] = null;
			this.values[i] = null;
		}

		MutableString line;
		int offset = 0;
		int idx = 0;

		do
		{
			line = readLine(buf, offset);

			if (!line.startsWith("//"))
			{
				int eq = line.indexOfChar('=');
				if (eq != -1)
				{
					// Splits at the first '=' only, so later '=' characters remain in the value,
					// and both sides are trimmed.
					MutableString k = line.substring(0, eq).trimmed();
					MutableString v = line.substringFrom(eq + 1).trimmed();

					if (idx < this.count)
					{
						this.keys[idx] = k;
						this.values[idx] = v;
						idx++;
					}
					else
					{
						GameBase.fatal("more tweaks in tweaks file than was allocated for. This is an internal error in FGTweaks that must be due to a bug.");
						return false;
					}
				}
			}

			// Steps past the line plus one terminator byte. With CR LF endings the second byte
			// gives an empty line, which has no '=' and is skipped.
			offset += line.length();
			offset++;
		} while (offset < buf.length);

		this.count = idx;
		return true;
	}

	public final boolean has(String key)
	{
		int i = this.indexOf(key);
		if (i == -1)
		{
			return false;
		}
		return true;
	}

	public final String getString(String key)
	{
		MutableString v = this.getValue(key);
		return v.value;
	}

	public final MutableString getValue(String key)
	{
		int i = this.indexOf(key);
		if (i == -1)
		{
			// A missing key yields a fresh "UNDEF" string, not null.
			return new MutableString("UNDEF");
		}
		return this.values[i];
	}

	private int indexOf(String key)
	{
		for (int i = 0; i < this.count; i++)
		{
			if (this.keys[i].equalsString(key))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Collects bytes from off up to the first CR or LF or the buffer end, without the terminator.
	 * An offset at or past the end returns an empty string.
	 */
	public static MutableString readLine(DataBuffer buf, int off)
	{
		MutableString line = new MutableString();
		if (buf.length <= off)
		{
			return line;
		}

		int i = off;
		char c;
		while (true)
		{
			c = (char) buf.data[i];
			if (c == '\n' || c == '\r')
			{
				return line;
			}

			line.appendChar(c);
			i++;
			if (i >= buf.length)
			{
				break;
			}
		}
		return line;
	}
}
