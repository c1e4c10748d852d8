/**
 * Wraps one public String value. Appends replace value with a newly built String, and substring
 * and trim return new MutableString objects. Bytes from a DataBuffer are decoded as ISO-8859-1.
 * The numeric parsers return 0 instead of throwing.
 */
public final class MutableString {

	public MutableString(String str) {
		value = str;
	}
	public MutableString() {
		value = "";
	}
	public MutableString(DataBuffer b) {
		this.setFromBytes(b);
	}

	private void decodeLatin1(DataBuffer b, int beginOffset, int endOffset) {
		/* hack to do decode iso-8859-1 conversion on bytes */
		try {
			// The third argument is a byte count from beginOffset. setFromBytes passes 0 and
			// b.length, so the whole used part of the buffer is decoded.
			value = new String(b.data, beginOffset, endOffset, "ISO-8859-1");
		} catch (Exception e) {
			// On failure value is not assigned and keeps its previous contents.
			GameBase.fatal("could not encode string with ISO-8859-1");
			return;
		}
	}

	public final void assign(MutableString dataBuffer) {
		value = dataBuffer.value;
	}

	public final void setFromBytes(DataBuffer b) {
		this.decodeLatin1(b, 0, b.length);
	}

	public final boolean equalsBuffer(MutableString dataBuffer) {
		return value.equals(dataBuffer.value);
	}

	public final boolean equalsString(String str) {
		return value.equals(str);
	}

	public final boolean startsWith(String str) {
		return value.startsWith(str);
	}

	public final int toInt() {
		try {
			// Any parse failure, including an empty value, gives 0.
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}

	public final int toIntHex() {
		try {
			// Parses without a prefix, so "ff00ff" gives 16711935 and "0xff" gives 0.
			return Integer.parseInt(value, 16);
		} catch (Exception e) {
			return 0;
		}
	}

	public final void appendBuffer(MutableString dataBuffer) {
		value = value + dataBuffer.value;
	}

	public final void appendChar(char c) {
		value = value + c;
	}

	public final void appendInt(int l) {
		value = value + l;
	}

	public final void appendString(String str) {
		value = value + str;
	}

	public final int length() {
		return value.length();
	}

	public final char charAt(int index) {
		return value.charAt(index);
	}

	static public int lengthOf(String str) {
		return str.length();
	}

	public final int indexOfChar(char c) {
		return indexOfCharFrom(c, 0);
	}

	public final int indexOfCharFrom(char c, int fromIndex) {
		return value.indexOf(c, fromIndex);
	}

	public final int indexOfBuffer(MutableString str) {
		return indexOfBufferFrom(str, 0);
	}

	private int indexOfBufferFrom(MutableString str, int fromIndex) {
		int index = value.indexOf(str.value, fromIndex);
		return index;
	}

	/**
	 * Convenience method to "from" onward.  End of string assumed.
	 */
	public final MutableString substringFrom(int beginIndex) {
		// Runs to length(), so beginIndex equal to the length gives an empty string.
		return substring(beginIndex, this.length());
	}
	public final MutableString substring(int beginIndex, int endIndex) {
		String str = value.substring(beginIndex, endIndex);
		return new MutableString(str);
	}

	static public boolean equalsNullSafe(String first, String second) {
		// Two nulls count as not equal.
		if (first == null) return false;
		else
		if (second == null) return false;
		else
			return first.equals(second);
	}

	public final MutableString trimmed() {
		return new MutableString(value.trim());
	}
	public String value;
}
