/**
 * Serializes booleans as one byte and ints as four big-endian bytes, sending every write through
 * writeBytes via a shared 8-byte scratch array. Bytes go either into an owned array that grows in
 * 1024-byte blocks or, when wrapsTarget is set, straight into target's data with no growth. toData
 * hands the written bytes out as a DataBuffer whose length is the write position. In growing mode
 * it also gives the array away and resets the writer, so later writes start on a fresh array.
 */
public final class DataWriter {
    private byte[] buffer;
    private int position;
    private int capacity;
    private boolean closed;
    private DataBuffer target;
    private boolean wrapsTarget;
    /**
     * Overwritten by every write, so its contents only mean something until the next writeBytes
     * call.
     */
    private byte[] scratch;

    public DataWriter() {
        this.scratch = new byte[8];
        this.clear();
    }

    public final void reset() {
        this.clear();
    }

    private void clear() {
        this.buffer = null;
        this.position = 0;
        this.capacity = 0;
        this.closed = false;
        this.target = null;
        this.wrapsTarget = false;
    }

    public final void writeBoolean(final boolean value) {
        if (this.closed) {
            return;
        }
        if (value) {
            this.writeByte((byte)1);
        }
        else {
            this.writeByte((byte)0);
        }
    }

    private void writeByte(final byte value) {
        if (this.closed) {
            return;
        }
        this.scratch[0] = value;
        this.writeBytes(this.scratch, 1);
    }

    public final void writeInt(final int value) {
        if (this.closed) {
            return;
        }
        // big-endian
        this.scratch[0] = (byte)((value & 0xFF000000) >> 24);
        this.scratch[1] = (byte)((value & 0xFF0000) >> 16);
        this.scratch[2] = (byte)((value & 0xFF00) >> 8);
        this.scratch[3] = (byte)(value & 0xFF);
        // For 0x12345678 the scratch holds 0x12, 0x34, 0x56, 0x78 in that order.
        this.writeBytes(this.scratch, 4);
    }

    public final DataBuffer toData() {
        DataBuffer dataBuffer;
        if (this.wrapsTarget) {
            this.target.length = this.position;
            dataBuffer = this.target;
        }
        else if (this.buffer == null) {
            dataBuffer = new DataBuffer();
        }
        else {
            dataBuffer = new DataBuffer();
            dataBuffer.setData(this.buffer, this.position, this.capacity);
            // Dropping the reference here means the next write allocates a new array instead of
            // writing into the one just handed out.
            this.clear();
        }
        return dataBuffer;
    }

    private void writeBytes(final byte[] bytes, final int count) {
        final int end = this.position + count;
        if (this.wrapsTarget) {
            // In wrapping mode the target's capacity is a hard limit; an overrun is reported as
            // fatal instead of growing anything.
            if (this.target.capacity < end) {
                GameBase.fatal("buffer overrun in FGDataWriter");
                return;
            }
            System.arraycopy(bytes, 0, this.target.data, this.position, count);
        }
        else {
            this.ensureCapacity(end);
            System.arraycopy(bytes, 0, this.buffer, this.position, count);
        }
        if (this.closed) {
            return;
        }
        this.position += count;
    }

    private void ensureCapacity(final int required) {
        if (required <= this.capacity) {
            return;
        }
        // grows in 1024-byte blocks
        final int blocks = (required + 1024) / 1024;
        final int newCapacity = blocks * 1024;
        final byte[] buffer = new byte[newCapacity];
        if (this.buffer != null) {
            // Only the first position bytes hold written data, so only those are carried over.
            System.arraycopy(this.buffer, 0, buffer, 0, this.position);
        }
        this.buffer = buffer;
        this.capacity = newCapacity;
    }
}
