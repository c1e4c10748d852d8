/*
 * Provides named file storage on top of the MIDP record store "fgfs". Record 1 holds an index that
 * maps each name to a record id and a size, and every other stored file is a record of its own.
 * initStore must run first, because it creates or loads the index and resets sourceCount, so
 * archives are added to sources after it. Reads try each archive in order, then the record store,
 * then a resource bundled with the application. Writes store the record before saving the index,
 * and each record operation opens and closes the store itself.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreCache {

    private Entry[] entries;
    /**
     * Checked before the record store by loadResource and hasEntry, in array order up to
     * sourceCount.
     */
    public ResourceArchive[] sources = new ResourceArchive[5];
    public int sourceCount;
    /**
     * Minimum size in bytes of the index record; a shorter index is padded with zeros up to this
     * size.
     */
    public int blockSize;
    private boolean saveEnabled = true;

    public RecordStoreCache() {
        blockSize = 200;
    }

    public final void initStore() {
        sourceCount = 0;
        boolean hasStore = false;
        String[] stores = RecordStore.listRecordStores();

        if (stores != null) {
            for (int i = 0; i < stores.length; i++) {
                if (stores[i].equals("fgfs")) {
                    hasStore = true;
                }
            }
        }

        // If no store exists, an empty index is saved, which creates the store; its first record,
        // id 1 under the record store's numbering, becomes the index.
        if (!hasStore) {
            entries = new Entry[0];
            saveIndex();
            return;
        }

        loadIndex();
    }

    public final DataBuffer loadResource(String filename) {
        DataBuffer buffer;
        for (int i = 0; i < sourceCount; i++) {
            // The first archive that returns non-null wins, so earlier sources shadow later ones
            // and the record store.
            if ((buffer = sources[i].loadResource(filename)) != null) {
                return buffer;
            }
        }

        try {
            int index = findRecordId(filename);
            if (index == -1) {
                String resourcePath = "/" + filename;
                InputStream is = this.getClass().getResourceAsStream(resourcePath);
                if (is == null) {
                    return null;
                }

                DataInputStream dis = new DataInputStream(is);
                int available = dis.available();

                // When the stream reports no available bytes, the size is unknown, so the resource
                // is read byte by byte until end of stream; otherwise exactly the reported count
                // is read in one call.
                if (available <= 0) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int b;
                    while ((b = dis.read()) != -1) {
                        baos.write(b);
                    }
                    dis.close();
                    byte[] jarData = baos.toByteArray();
                    DataBuffer result = new DataBuffer();
                    result.wrap(jarData, jarData.length);
                    return result;
                }

                DataBuffer result = new DataBuffer();
                result.allocate(available);
                dis.readFully(result.data, 0, available);
                dis.close();
                result.length = available;
                return result;
            }

            byte[] recordData = readRecord(index);
            if (recordData == null) {
                return null;
            }

            DataBuffer result = new DataBuffer();
            result.wrap(recordData, recordData.length);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean saveFile(String filename, DataBuffer data) {
        return writeEntry(filename, data, 0, data.length);
    }

    /**
     * The entry's size records data.length rather than length; saveFile passes the whole buffer,
     * so the two match there.
     */
    private boolean writeEntry(String filename, DataBuffer data, int offset, int length) {
        int index = findIndex(filename);

        if (index == -1) {
            Entry e = new Entry();
            e.name = new MutableString(filename);
            e.size = data.length;
            // Passing -1 never matches an existing record, so writeRecord adds a new one and
            // returns the id the store assigns.
            e.recordId = writeRecord(data.data, offset, length, -1);
            if (e.recordId == -1) {
                System.out.println("New file did not write");
                return false;
            }

            addEntry(e);
        } else {
            entries[index].size = data.length;
            // Overwrites the existing record in place and keeps its id.
            int result = writeRecord(data.data, offset, length, entries[index].recordId);
            if (result == -1) {
                System.out.println("Replace file did not write");
                return false;
            }
        }

        return saveIndex();
    }

    public final void removeEntry(String filename) {
        int recordId = findRecordId(filename);
        if (recordId == -1) return;

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("fgfs", false);
            rs.deleteRecord(recordId);
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception closeEx) {
                }
            }
        }

        // The entry leaves the index even if deleting the record failed.
        removeEntryById(recordId);
        saveIndex();
    }

    public final boolean hasEntry(String filename) {
        if (findIndex(filename) != -1) return true;

        for (int i = 0; i < sourceCount; i++) {
            // Archives report -1 for a missing name; unlike loadResource, this check does not look
            // at bundled application resources.
            int size = sources[i].sizeOf(filename);
            if (size != -1) {
                return true;
            }
        }
        return false;
    }

    private int findRecordId(String filename) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].name.equalsString(filename)) {
                return entries[i].recordId;
            }
        }
        return -1;
    }

    private int findIndex(String filename) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].name.equalsString(filename)) {
                return i;
            }
        }
        return -1;
    }

    // The index lives in record 1, padded to at least blockSize bytes
    private boolean saveIndex() {
        if (!saveEnabled) return true;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Layout: the entry count as an int, then for each entry a UTF name followed by the
            // record id and size as ints.
            dos.writeInt(entries.length);
            for (int i = 0; i < entries.length; i++) {
                entries[i].write(dos);
            }

            byte[] data = baos.toByteArray();

            // Trailing zero padding does no harm, because loadIndex reads only the counted
            // entries.
            if (data.length < blockSize) {
                byte[] paddedData = new byte[blockSize];
                System.arraycopy(data, 0, paddedData, 0, data.length);
                return writeRecord(paddedData, 0, paddedData.length, 1) != -1;
            } else {
                return writeRecord(data, 0, data.length, 1) != -1;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An unreadable or malformed index deletes the whole store and starts a new, empty one.
     */
    private void loadIndex() {
        try {
            byte[] data = readRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            // Entry.read swallows its own exceptions, so only a missing record (null data), an
            // unreadable count or a negative count reach the handler below.
            int count = dis.readInt();
            entries = new Entry[count];
            for (int i = 0; i < count; i++) {
                entries[i] = new Entry();
                entries[i].read(dis);
            }
        } catch (Exception e) {
            entries = new Entry[0];
            try {
                // Once the store is deleted, saveIndex recreates it with the empty index as its
                // first record.
                RecordStore.deleteRecordStore("fgfs");
            } catch (Exception ex) {
            }
            saveIndex();
        }
    }

    private static byte[] readRecord(int recordId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("fgfs", false);
            // An empty store gives null, and so does an id that getRecord rejects.
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(recordId);
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    private int writeRecord(byte[] data, int offset, int length, int recordId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("fgfs", true);

            // An existing id is overwritten and returned unchanged; any other id, including -1,
            // appends a record and returns the id the store assigns.
            if (recordExists(rs, recordId)) {
                rs.setRecord(recordId, data, offset, length);
                return recordId;
            } else {
                return rs.addRecord(data, offset, length);
            }
        } catch (Exception e) {
            return -1;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    private static boolean recordExists(RecordStore rs, int recordId) {
        try {
            // getRecordSize throws for an id that is not in the store, and that exception is the
            // signal used here.
            rs.getRecordSize(recordId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void addEntry(Entry e) {
        Entry[] newEntries = new Entry[entries.length + 1];
        for (int i = 0; i < entries.length; i++) {
            newEntries[i] = entries[i];
        }
        newEntries[entries.length] = e;
        entries = newEntries;
    }

    private void removeEntryById(int recordId) {
        // removeEntry calls this only after findRecordId has found the id, so an array one slot
        // shorter holds the remaining entries.
        Entry[] newEntries = new Entry[entries.length - 1];
        int j = 0;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].recordId != recordId) {
                newEntries[j++] = entries[i];
            }
        }
        entries = newEntries;
    }

    /**
     * One index item: a name, the record id that holds its data, and the stored size in bytes;
     * write and read must keep the same field order.
     */
    private static final class Entry {

        public MutableString name;
        public int recordId;
        public int size;

        public final void write(DataOutputStream dos) {
            try {
                dos.writeUTF(name.value);
                dos.writeInt(recordId);
                dos.writeInt(size);
            } catch (Exception e) {
            }
        }

        /**
         * A short stream leaves the remaining fields unset instead of failing the whole index
         * load.
         */
        public final void read(DataInputStream dis) {
            try {
                name = new MutableString(dis.readUTF());
                recordId = dis.readInt();
                size = dis.readInt();
            } catch (Exception e) {
            }
        }
    }
}
