/**
 * Serves named resources as copies of byte ranges from one shared data buffer, found by a linear
 * name search over entries. loadResource and sizeOf return null and -1 for an unknown name.
 */
public final class ResourceArchive {

	public ResourceArchive() {
	}

	public final DataBuffer loadResource(String fileName) {
		int i;

		i = this.indexOfEntry(fileName);

		if (i == -1) return null;

		DataBuffer b = new DataBuffer();
		// The buffer is sized exactly to the entry, which readInto fills from the start.
		b.allocate(this.entries[i].length);
		return this.readInto(fileName, b);
	}
	private DataBuffer readInto(String fileName, DataBuffer resultStorage) {
		int i;
		int offset;
		int length;

		// The name is looked up again, so readInto only relies on the buffer being at least this
		// entry's length.
		i = this.indexOfEntry(fileName);

		if (i == -1) return null;

		offset = this.entries[i].offset;
		length = this.entries[i].length;

		System.arraycopy(this.data.data, offset, resultStorage.data, 0, length);
		resultStorage.length = length;

		return resultStorage;
	}

	public final int sizeOf(String fileName) {
		int i;
		
		i = this.indexOfEntry(fileName);
		if (i == -1) return -1;
		return this.entries[i].length;
	}

	private int indexOfEntry(String name) {
		for (int i = 0; i < this.entryCount; i++) {
			if (this.entries[i].name.equalsString(name)) return i;
		}
		return -1;
	}

	private ResourceEntry[] entries;
	private DataBuffer data;
	private int entryCount;

}
