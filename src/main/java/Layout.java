/**
 * Holds a screen layout of rectangular items stored as parallel arrays indexed by item number. The
 * layout is read from a binary file by load, or built with init followed by addItem for each
 * index. Item names and alternate names are interned into the strings list and stored as indexes.
 * An item whose name starts with "0x" becomes a flat color fill. The others keep the magenta
 * marker and are drawn from an image named by the item name, which registerSprites and loadSprites
 * must fetch before draw. Lookups by name, hiding and attaching all match the alternate name.
 */
public final class Layout {

	public Layout() {
	}

	public final void hideItem(String name) {
		// Hides every item sharing this alternate name, whereas indexOfName returns only the
		// first. An unknown name does nothing.
		int searchName = findName(name);
		if (searchName == -1) return;
		
		for (int i = 0; i < this.itemCount; i++) {
			if (this.altNameIndexes[i] == searchName) this.hidden[i] = true;
		}
	}

	public final boolean load(String fileName) {

		DataBuffer b = GameBase.getInstance().store.loadResource(fileName);

		if (b == null) {
		MutableString s = new MutableString();
			s.value = "Could not load layout file: ";
			s.appendString(fileName);
			GameBase.fatal(s.value);
			return false;
		}

		ByteReader reader = new ByteReader();
		reader.setBuffer(b);

		/* fgl file header */
		DataBuffer signature = new DataBuffer();
		signature.allocate(5);
		for (int i = 0; i < 5; i++) {
			signature.data[i] = reader.readByte();
		}
		signature.length = 5;
		MutableString s = new MutableString();
		s.setFromBytes(signature);
		// A bad signature returns false without calling GameBase.fatal, unlike the other failures.
		if (!s.equalsString("FGLYT")) return false;
		
		int version = reader.readInt();
		if (version != 3) {
			s = new MutableString();
			s.value = "Invalid version of layout file: ";
			s.appendString(fileName);
			GameBase.fatal(s.value);
			return false;
		}

		// Header order after the version: width, height, background color, then the string table
		// count.
		int width = reader.readInt();
		int height = reader.readInt();
		int bgColor = reader.readInt();

		int numIds = reader.readInt();
		int numItems;

		/* where we will store the string constants */
		this.strings = new ObjectList(16, 8);
		// Strings are interned in file order, so the name and alternate-name indexes stored in
		// each item refer to positions in this list.
		for (int i = 0; i < numIds; i++) {
			this.nameToIndex(reader.readString().value);
		}
		
		numItems = reader.readInt();
		// initArrays is used instead of init so the string list just filled is kept.
		this.initArrays(numItems, bgColor, width, height);
		for (int i = 0; i < this.itemCount; i++) {
			// Java evaluates arguments left to right, so each record is read as name index, alt
			// index, x, y, sprite flag, width, height.
			int nameIndex = reader.readInt();
			int altNameIndex = reader.readInt();
			this.storeItem(i, reader.readInt(), reader.readInt(),
					reader.readBoolean(),
					reader.readInt(), reader.readInt(),
					nameIndex, altNameIndex, false);
		}

		return true;
	}

	public final void registerSprites(ImageLoader imageLoader) {
		for (int i = 0; i < this.itemCount; i++) {
			// Only visible items without a color fill need an image, keyed by the item name, not
			// the alternate name.
			if (!this.isHidden(i) && this.colors[i] == 0xff00ff) {
				imageLoader.registerImage(this.nameAt(i));
			}
		}
	}

	public final void loadSprites(ImageLoader imageLoader) {
		for (int i = 0; i < this.itemCount; i++) {
			if (!this.isHidden(i) && this.colors[i] == 0xff00ff) {
				this.sprites[i] = imageLoader.getImage(this.nameAt(i));
			} else {
				// Hidden and color items get null, and draw never touches their sprite.
				this.sprites[i] = null;
			}
		}
	}

	public final void drawAttached(ScreenGraphics g, ImageSprite sprite, String attachedTo,
			int x, int y) {
		int index;

		index = this.indexOfName(attachedTo);
		if (index == -1) {
			return;
		}
		// x and y are offsets from the named item's stored position, not from the layout origin
		// passed to draw.
		sprite.draw(g, this.xs[index] + x, this.ys[index] + y);
	}

	public final void draw(ScreenGraphics g, int x, int y) {
		int i;
			
		// The caller's clip is saved here and restored at the end, so items cannot paint outside
		// the layout box.
		int clipX = g.clipX();
		int clipY = g.clipY();
		int clipWidth = g.clipWidth();
		int clipHeight = g.clipHeight();

		g.setClip(x, y, this.width, this.height);

		/* background color. */
		if (this.backgroundColor != 0xff00ff) {
			g.setColor(this.backgroundColor);
			g.fillRect(x, y, this.width, this.height);
		}

		for (i = 0; i < this.itemCount; i++) {
			if (!this.isHidden(i)) {
				int item_x = x + this.xs[i];
				int item_y = y + this.ys[i];

				if (this.colors[i] != 0xff00ff) {
					g.setColor(this.colors[i]);
					g.fillRect(item_x, item_y, this.widths[i], this.heights[i]);
				} else {
					// The sprite flag chooses between repeating the image over the item's width
					// and height, and drawing it once at its top-left corner.
					if (this.useSpriteFlags[i]) {
						this.sprites[i].drawTiled(g, item_x, item_y, this.widths[i],
								this.heights[i]);
					} else {
						this.sprites[i].draw(g, item_x, item_y);
					}
				}
			}
		}
		
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final int indexOfName(String name) {
		int searchName = this.findName(name);
		if (searchName == -1) return -1;
		for (int i = 0; i < this.itemCount; i++) {
			// Returns the first item whose alternate name matches, or -1 when the name was never
			// interned or no item uses it.
			if (this.altNameIndexes[i] == searchName) return i;
		}
		return -1;
	}

	private int xOf(int index) { return this.xs[index]; }
	private int yOf(int index) { return this.ys[index]; }
	private int widthOf(int index) { return this.widths[index]; }
	private int heightOf(int index) {
		return this.heights[index];
	}

	public final String nameAt(int index) {
		return this.stringAt(this.nameIndexes[index]);
	}
	public final String altNameAt(int index) {
		return this.stringAt(this.altNameIndexes[index]);
	}

	private boolean isHidden(int index) {
		return this.hidden[index];
	}
	public final void setHidden(int index, boolean state) {
		this.hidden[index] = state;
	}

	public final int xOfName(String name) {
		int index;
		index = this.indexOfName(name);
		// Returns -1 when no item has that alternate name.
		if (index == -1) return -1;
		return this.xOf(index);
	}
	
	public final int yOfName(String name) {
		int index;
 
		index = this.indexOfName(name);
		if (index == -1) return -1;
		return this.yOf(index);
	}
			
	public final int widthOfName(String name) {
		int index;
		
		index = this.indexOfName(name);
		if (index == -1) return -1;
		return this.widthOf(index);
	}
	
	public final int heightOfName(String name) {
		int index;
		
		index = this.indexOfName(name);
		if (index == -1) return -1;
		return this.heightOf(index);
	}
	
	public final ImageSprite spriteNamed(String name) {
		int index;
		
		index = this.indexOfName(name);
		if (index == -1) return null;
		return this.sprites[index];
	}

	/**
	 * Starts a fresh string table. Each index from 0 to numItems - 1 must then be filled with
	 * addItem before draw or lookups.
	 */
	public final boolean init(int numItems, int backgroundColor, int width, int height) {
		/* where we will store the string constants */
		this.strings = new ObjectList(16, 8);
		return this.initArrays(numItems, backgroundColor, width, height);
	}

	/**
	 * Allocates every per-item array at numItems. Until storeItem runs for an index, its entries
	 * hold 0, false or null apart from the magenta color.
	 */
	private boolean initArrays(int numItems, int backgroundColor, int width, int height) {
		this.width = width;
		this.height = height;
		this.backgroundColor = backgroundColor;

		this.itemCount = numItems;

		this.xs = new int[this.itemCount];
		this.ys = new int[this.itemCount];
		this.useSpriteFlags = new boolean[this.itemCount];
		this.widths = new int[this.itemCount];
		this.heights = new int[this.itemCount];
		this.nameIndexes = new int[this.itemCount];
		this.altNameIndexes = new int[this.itemCount];
		this.sprites = new ImageSprite[this.itemCount];
		this.hidden = new boolean[this.itemCount];
		this.colors = new int[this.itemCount];
		/*
		 * set sane default colors for the items in the event that an image is not
		 * loaded and instead a flat surface is drawn. set to magenta, which means
		 * that draw will check sprite instead.
		 */
		for (int i = 0; i < this.itemCount; i++) this.colors[i] = 0xff00ff;

		return true;
	}

	public final void addItem(int index, int x, int y, boolean sprite,
			int width, int height, String name, String altName, boolean hidden) {
		// Interns both names, so items that share a name reuse one string entry.
		this.storeItem(index, x, y, sprite, width, height, this.nameToIndex(name),
				this.nameToIndex(altName), hidden);
	}

	private void storeItem(int i, int x, int y, boolean sprite, int width,
			int height, int name, int altName, boolean hidden) {
		this.xs[i] = x;
		this.ys[i] = y;
		this.useSpriteFlags[i] = sprite;
		this.widths[i] = width;
		this.heights[i] = height;
		this.nameIndexes[i] = name;
		this.altNameIndexes[i] = altName;
		this.hidden[i] = hidden;

		/* search for colors in the name */
		MutableString name_s = new MutableString(this.nameAt(i));
		// For example, "0x00ff00" becomes "00ff00" and the color 65280. Hex that fails to parse
		// gives 0, which is black.
		if (name_s.startsWith("0x")) {
			MutableString hex_s = name_s.substringFrom(2);
			this.colors[i] = hex_s.toIntHex();
		}
	}

	/* this stores a shorter int reference for browsing the string list.
	 * we can save bytes for structuring elements by using these references instead
	 * of string objects. 
	 */
	private int nameToIndex(String name) {
		int i;
			
		// A linear search, so a repeated name returns the existing index instead of adding a copy.
		for (i = 0; i < this.strings.size; i++) {
			if (((MutableString)this.strings.get(i)).equalsString(name)) return i;
		}

		/* not found, add it */
		MutableString s = new MutableString(name);
		this.strings.add(s);
		return this.strings.size - 1;
	}

	private String stringAt(int index) {
		return ((MutableString)this.strings.get(index)).value;
	}

	/**
	 * Same search as nameToIndex, but it never adds, so lookups with unknown names leave the table
	 * unchanged.
	 */
	private int findName(String name) {
		for (int i = 0; i < this.strings.size; i++) {
			if (((MutableString)this.strings.get(i)).equalsString(name)) return i;
		}
		return -1;
	}

	public final void clearSprites() {
		// After this, draw needs loadSprites again for any visible sprite item.
		for (int i = 0; i < this.itemCount; i++) this.sprites[i] = null;
	}


	/**
	 * 0xff00ff marks an item drawn from its sprite. Any other value is the fill color.
	 */
	public int[] colors;
	public ImageSprite[] sprites;
	public int itemCount;
	public int[] xs;
	public int[] ys;
	public boolean[] useSpriteFlags;
	public int[] widths;
	public int[] heights;

	/**
	 * Indexes into strings, read back through nameAt and altNameAt.
	 */
	private int[] nameIndexes;
	private int[] altNameIndexes;

	public boolean[] hidden;
	public int width;
	public int height;
	public int backgroundColor;
	public ObjectList strings;
}
