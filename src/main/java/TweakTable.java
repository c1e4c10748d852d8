/**
 * Holds two kinds of loaded data: named tweak values from a ConfigFile, and a grid of integers
 * read from a tab-separated resource. loadTweaks must run before the tweak getters, which read
 * tweaks directly. loadTable reads the resource twice through readRow, which advances the shared
 * cursor: the first pass counts rows and the second fills the row-major cells used by getCell.
 */
public final class TweakTable {
    public ConfigFile tweaks = null;
    public int[] cells = null;
    public int columns;
    public int rows;
    public int cursor;

    public final boolean hasTweak(String name) {
        return tweaks.has(name);
    }

    public final MutableString getTweakText(String name) {
        return tweaks.getValue(name);
    }

    /**
     * For a missing name, it reports the name through GameBase.fatal and returns 0 if that call
     * comes back.
     */
    public final int getTweakInt(String name) {
        if (!hasTweak(name)) {
            MutableString text = new MutableString();
            text.appendString("unfound tweak: ");
            text.appendString(name);
            GameBase.fatal(text.value);
            return 0;
        } else {
            return this.tweaks.getValue(name).toInt();
        }
    }

    public final boolean loadTweaks(String name) {
        tweaks = new ConfigFile();
        return tweaks.load(name);
    }

    // Reads a tab-separated table of integers; the column count comes from the first row.
    public final boolean loadTable(String name) {
        DataBuffer buffer = GameBase.getInstance().store.loadResource(name);
        if (buffer == null) {
            return false;
        }
        else {
            // The first pass counts rows; cursor is then rewound so the second pass can parse the
            // same lines.
            cursor = 0;
            MutableString row = readRow(buffer);
            int tabs = 0;
            for (int i = 0; i < row.length(); i++) {
                if (row.charAt(i) == '\t') {
                    tabs++;
                }
            }
            // A first row with no tab is rejected, so a table needs at least two columns.
            if (tabs == 0) {
                return false;
            } else {
                columns = tabs + 1;
                int rowCount = 1;
                while (readRow(buffer).length() != 0) {
                    rowCount++;
                }
                rows = rowCount;
                // Every cell starts at 0; for example, 3 columns and 4 rows give 12 cells.
                cells = new int[columns * rows];
                for (int i = 0; i < columns * rows; i++) {
                    cells[i] = 0;
                }
                cursor = 0;
                int r = 0;
                MutableString line;
                while ((line = readRow(buffer)).length() != 0) {
                    int col = 0;
                    int start = 0;
                    boolean done = false;
                    while (!done) {
                        int sep = line.indexOfCharFrom('\t', start);
                        int end = sep;
                        if (sep == -1) {
                            end = line.length();
                            done = true;
                        }
                        // Each field is trimmed before parsing, so "1\t 2\t3" fills columns 0 to 2
                        // with 1, 2 and 3.
                        this.setCell(col, r, line.substring(start, end).trimmed().toInt());
                        col++;
                        start = end + 1;
                    }
                    r++;
                }
                return true;
            }
        }
    }

    // Returns the next non-empty line, or the last one read when the buffer ends.
    private MutableString readRow(DataBuffer buffer) {
        MutableString line;
        int consumed;
        do {
            consumed = (line = ConfigFile.readLine(buffer,
                this.cursor)).length();
            this.cursor += consumed;
            this.cursor++;
            if (this.cursor >= buffer.length) {
                return line;
            }
        } while (consumed == 0);
        return line;
    }

    /**
     * Row-major layout: with 3 columns, cell (2, 1) is at index 2 + 1 * 3 = 5.
     */
    private void setCell(int col, int row, int value) {
        cells[col + row * this.columns] = value;
    }

    public final int getCell(int col, int row) {
        return this.cells[col + row * this.columns];
    }
}
