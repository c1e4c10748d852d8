/**
 * Keeps a registry of up to 256 named resources in parallel arrays, indexed by registration order.
 * Each entry is either an image file or a sound entry that carries an id. Registering only records
 * a name, and loadNext then works through the entries in that order, with loadedCount marking how
 * far it has got. To change the resource set, call clearPending, register everything still wanted
 * so that it is marked pending again, then call compactRegistry, which releases unmarked loaded
 * entries and packs the rest to the front.
 */
public final class ImageLoader {
    public static final int TYPE_IMAGE     = 1;
    public static final int TYPE_AUDIOCHAN = 2;
    private static final int MAX_IMAGES = 256;
    public MutableString[] names;
    public ImageSprite[] images;
    public int[] types;
    public int[] params;
    public boolean[] pending;
    public int count;
    /**
     * Entries below this index have been processed by loadNext; those at or above it are still
     * waiting.
     */
    public int loadedCount;
    public ImageLoader() {
        names  = new MutableString[MAX_IMAGES];
        images = new ImageSprite[MAX_IMAGES];
        types  = new int[MAX_IMAGES];
        params = new int[MAX_IMAGES];
        pending = new boolean[MAX_IMAGES];
    }

    public final void registerImage(String filename) {
        addImage(filename, TYPE_IMAGE, -1);
    }

    public final void registerSound(String filename, int id) {
        addImage(filename, TYPE_AUDIOCHAN, id);
    }

    private void addImage(String filename, int type, int param) {
        // The capacity check runs before the duplicate search, so with 256 entries even a name
        // that is already registered reaches GameBase.fatal.
        if (count >= MAX_IMAGES) {
            GameBase.fatal("Too many images registered for FGResLoader");
            return;
        }
        // A name that is already present, of either type, is only marked pending again; its
        // original type and param are kept.
        for (int i = 0; i < count; i++) {
            if (names[i].equalsString(filename)) {
                pending[i] = true;
                return;
            }
        }

        names[count] = new MutableString();
        names[count].value = filename;
        images[count] = null;
        types[count] = type;
        params[count] = param;
        pending[count] = true;
        count++;
    }

    public final boolean isRegistered(String filename) {
        for (int i = 0; i < count; i++) {
            if (names[i].equalsString(filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With padded set, ids below 10 get one leading "0", and ids of 10 and up get none; with
     * zeroBased false, n = 3 registers ids 1, 2 and 3.
     */
    public final void registerSequence(String baseName, String ext, int n, boolean padded, boolean zeroBased) {
        for (int i = 0; i < n; i++) {
            int id = zeroBased ? i : i + 1;

            MutableString filename = new MutableString();
            filename.appendString(baseName);
            if (padded && id < 10) {
                filename.appendString("0");
            }
            filename.appendInt(id);
            filename.appendString(ext);
            registerImage(filename.value);
        }
    }

    public final ImageSprite getSequenceImage(String baseName, String ext, int id, boolean padded, boolean zeroBased) {
        // Turns a zero-based index into the one-based id that registerSequence uses when zeroBased
        // is false, so index 0 finds file number 1.
        if (!zeroBased) {
            id++;
        }

        MutableString filename = new MutableString();
        filename.appendString(baseName);
        if (padded && id < 10) {
            filename.appendString("0");
        }
        filename.appendInt(id);
        filename.appendString(ext);

        return getImage(filename.value);
    }

    /**
     * Only image entries match, and the result stays null until loadNext has reached that entry;
     * an unregistered name ends in GameBase.fatal.
     */
    public final ImageSprite getImage(String filename) {
        for (int i = 0; i < count; i++) {
            if (names[i].equalsString(filename) && types[i] == TYPE_IMAGE) {
                return images[i];
            }
        }

        MutableString msg = new MutableString();
        msg.value = "FGResLoader.getImage >>> requested image not registered:";
        msg.appendString(filename);
        GameBase.fatal(msg.value);
        return null;
    }

    public final void loadNext() {
        if (loadedCount >= count) {
            return;
        }

        if (types[loadedCount] == TYPE_IMAGE) {
            images[loadedCount] = ImageSprite.load(names[loadedCount].value);
        } else {
            images[loadedCount] = null;
            int streamId = params[loadedCount];
            GameBase.getInstance().sound.play(names[loadedCount].value, streamId);
        }

        loadedCount++;
    }

    public final boolean allLoaded() {
        return count <= loadedCount;
    }

    public final void loadAll() {
        while (!allLoaded()) {
            loadNext();
        }
    }

    public final int getProgress() {
        if (count == 0) return 0;
        // Integer percentage: 3 of 8 loaded gives 300 / 8 = 37.
        int progress = (100 * loadedCount) / count;
        if (progress < 0) progress = 0;
        if (progress > 100) progress = 100;
        return progress;
    }

    /**
     * Only loaded entries are cleared; entries registered but not yet loaded keep their flag.
     */
    public final void clearPending() {
        for (int i = 0; i < loadedCount; i++) {
            pending[i] = false;
        }
    }

    public final void compactRegistry() {
        if (loadedCount == 0) return;

        int pendingCount = 0;
        int loadedPendingCount = 0;
        for (int i = 0; i < count; i++) {
            if (pending[i]) {
                pendingCount++;
                if (i < loadedCount) {
                    // Counts pending entries that are already loaded, images and audio alike,
                    // which become the new loadedCount.
                    loadedPendingCount++;
                }
            } else {
                // Entries that were not re-registered are released: sound entries are removed from
                // the sound object by id, and images drop their sprite reference.
                if (types[i] == TYPE_AUDIOCHAN) {
                    GameBase.getInstance().sound.remove(params[i]);
                } else if (types[i] == TYPE_IMAGE) {
                    images[i] = null;
                }
            }
        }

        // Kept entries are first copied out in their existing order and then written back over the
        // front of the registry; slots past the new count keep their old contents, but count hides
        // them.
        MutableString[] newNames = new MutableString[pendingCount];
        ImageSprite[] newImages = new ImageSprite[pendingCount];
        int[] newTypes = new int[pendingCount];
        int[] newParams = new int[pendingCount];
        int idx = 0;

        for (int i = 0; i < count; i++) {
            if (pending[i]) {
                newNames[idx] = new MutableString();
                newNames[idx].assign(names[i]);
                newImages[idx] = images[i];
                newTypes[idx] = types[i];
                newParams[idx] = params[i];
                idx++;
            }
        }

        for (int i = 0; i < pendingCount; i++) {
            names[i].assign(newNames[i]);
            images[i] = newImages[i];
            types[i] = newTypes[i];
            params[i] = newParams[i];
            // Every kept entry, loaded or not, leaves with its flag cleared, so it must be
            // registered again to survive the following compaction.
            pending[i] = false;
        }

        // Entries load in order, so the loaded pending entries end up in front of the unloaded
        // ones.
        loadedCount = loadedPendingCount;
        // Example: count 5, loadedCount 3 and flags T F T T T keep entries 0, 2, 3 and 4, which
        // gives count 4 and loadedCount 2.
        count = pendingCount;
    }
}
