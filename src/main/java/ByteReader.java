/**
 * Reads big-endian values in sequence from a DataBuffer, advancing an offset after each read. A
 * read that would pass the buffer's length copies nothing and sets overread, which stays set until
 * the next setBuffer. After that, readBoolean, readByte and readInt return false or 0 at once, and
 * readString sees a length of 0. setBuffer needs a non-null buffer before any read, because reads
 * index the buffer directly.
 */
public final class ByteReader {

    private DataBuffer buffer;
    private int offset;
    private boolean overread;
    private byte[] tempBuffer = new byte[8];

    public ByteReader() {
        reset();
    }

    public final void setBuffer(DataBuffer buf) {
        reset();

        if (buf == null) {
            return;
        }

        this.buffer = buf;
    }

    private void reset() {
        buffer = null;
        overread = false;
        offset = 0;
    }

    public final boolean readBoolean() {
        if (overread) return false;
        byte b = readByte();
        if (b == 0) {
            return false;
        }
        return true;
    }

    public final byte readByte() {
        if (overread) return 0;
        readInto(tempBuffer, 1);
        return tempBuffer[0];
    }

    public final int readInt() {
        if (overread) return 0;
        // Big-endian
        readInto(tempBuffer, 4);
        // Most significant byte first: bytes 00 00 01 2C give 256 + 44 = 300.
        return (unsignedByte(tempBuffer[0]) << 24) +
               (unsignedByte(tempBuffer[1]) << 16) +
               (unsignedByte(tempBuffer[2]) << 8) +
               unsignedByte(tempBuffer[3]);
    }

    public final MutableString readString() {
        int len = readInt();

        DataBuffer dbuffer = new DataBuffer();
        dbuffer.allocate(len + 1);
        readInto(dbuffer.data, len);
        dbuffer.length = len;

        MutableString s = new MutableString();
        s.setFromBytes(dbuffer);
        return s;
    }

    /**
     * The limit checked is the target's capacity, not the input left to read; exceeding it ends in
     * GameBase.fatal.
     */
    public final void readRaw(DataBuffer buf, int len) {
        if (len > buf.capacity) {
            GameBase.fatal("Reading past end of buffer in ReadRaw");
            return;
        }

        readInto(buf.data, len);
        buf.length = len;
    }

    private void readInto(byte[] data, int len) {
        if (offset + len > buffer.length) {
            overread = true;
            return;
        }

        System.arraycopy(buffer.data, offset, data, 0, len);
        offset += len;
    }

    /**
     * Converts a signed byte to its unsigned value.
     */
    private static int unsignedByte(byte b) {
        // Maps -1 to 255 so that the shifted bytes carry no sign bits into the int.
        return (b < 0) ? (b + 256) : b;
    }
}
