/*
 * Draws the options of an OptionMenu as a boxed list with an optional wrapped title, a highlighted
 * selected row, and up/down arrows when not every item fits. layout must run after the options are
 * filled and before paint. It derives visibleCount, scrollable, height, textWidth and width from
 * the screen height, font metrics and arrow sizes. Key presses move the selection inside
 * OptionMenu, and clampScroll then shifts firstVisible so the selection stays in view. The box is
 * centered on screen unless setPosition supplies fixed coordinates.
 */
import javax.microedition.lcdui.Canvas;

public class ScrollMenu {
    public OptionMenu options;
    public BitmapFont titleFont;
    public BitmapFont itemFont;
    public ImageSprite upArrow;
    public ImageSprite downArrow;
    // colors equal to 16711935 (magenta) are not drawn
    public int fillColor;
    public int borderColor;
    public int selectionColor;
    public boolean scrollable;
    /**
     * Number of rows shown at once, set by layout.
     */
    public int visibleCount;
    /**
     * Index of the option drawn in the top row.
     */
    public int firstVisible;
    public int width;
    public int height;
    /**
     * Width available to text inside the 2-pixel borders; width is this plus 4.
     */
    public int textWidth;
    public int fixedX;
    public int fixedY;

    public ScrollMenu() {
        this.options = new OptionMenu();
    }

    public void setup(final BitmapFont titleFont, final BitmapFont itemFont, final ImageSprite upArrow, final ImageSprite downArrow, final int fillColor, final int borderColor, final int selectionColor) {
        this.titleFont = titleFont;
        this.itemFont = itemFont;
        this.upArrow = upArrow;
        this.downArrow = downArrow;
        this.fillColor = fillColor;
        this.borderColor = borderColor;
        this.selectionColor = selectionColor;
        // Both set to -1 selects centered placement in paint.
        this.fixedY = (this.fixedX = -1);
        this.options.clear();
    }

    /**
     * Up moves up and down moves down; other codes are ignored.
     */
    public final void handleKey(final int key) {
        if (key == Canvas.UP) {
            this.moveUp();
        }
        if (key == Canvas.DOWN) {
            this.moveDown();
        }
    }

    public final void moveUp() {
        this.options.selectPrevious();
        this.clampScroll();
    }

    public final void moveDown() {
        this.options.selectNext();
        this.clampScroll();
    }

    public final void clampScroll() {
        final int selected = this.options.selected;
        // Example: visibleCount 4, 10 options, firstVisible 0 and selection 5 give firstVisible 5
        // - 4 + 1 = 2, showing rows 2 to 5.
        if (this.firstVisible > selected) {
            this.firstVisible = selected;
        }
        else if (this.firstVisible + this.visibleCount <= selected) {
            this.firstVisible = selected - this.visibleCount + 1;
        }
        // The window is then kept inside 0..count - visibleCount.
        if (this.firstVisible < 0) {
            this.firstVisible = 0;
        }
        else if (this.firstVisible > this.options.count - this.visibleCount) {
            this.firstVisible = this.options.count - this.visibleCount;
        }
    }

    public final void layout() {
        final int height = GameBase.getInstance().height;
        final int titleHeight = this.titleHeight();
        final int itemHeight = this.itemHeight();
        final int arrowSize = this.arrowSize();
        int hGap = 2;
        // 2 pixels of border at the top and 2 at the bottom, plus 2 more for the separator bar
        // under a title.
        hGap += 2;
        if (titleHeight > 0) {
            hGap += 2;
        }
        final int itemSpace = height - titleHeight - hGap;
        // Example: screen height 320, title 30 and gap 6 leave 284 pixels, so with 20-pixel items
        // 14 fit. Twenty options then scroll, showing (284 - 14) / 20 = 13 rows when arrowSize is
        // 14, for a height of 30 + 260 + 6 + 14 = 310.
        final int fitCount = itemSpace / itemHeight;
        if (fitCount >= this.options.count) {
            this.scrollable = false;
            this.visibleCount = this.options.count;
        }
        else {
            this.scrollable = true;
            this.visibleCount = (itemSpace - arrowSize) / itemHeight;
        }
        // Without both arrow images the list is flagged not scrollable, so the height leaves no
        // arrow band.
        if (arrowSize == 0) {
            this.scrollable = false;
        }
        this.height = titleHeight + itemHeight * this.visibleCount + hGap;
        if (this.scrollable) {
            this.height += arrowSize;
        }
        this.textWidth = this.computeTextWidth();
        this.width = this.textWidth + 4;
    }

    public final void paint(final ScreenGraphics screenGraphics) {
        final int width = GameBase.getInstance().width;
        final int height = GameBase.getInstance().height;
        int left;
        int top;
        if (this.fixedX == -1 && this.fixedY == -1) {
            left = (width - this.width) / 2;
            top = (height - this.height) / 2;
        }
        else {
            left = this.fixedX;
            top = this.fixedY;
        }
        final int contentX = left + 2;
        if (this.borderColor != 16711935) {
            screenGraphics.setColor(this.borderColor);
            // The border color fills the whole box and the fill color is painted 2 pixels inside
            // it, leaving a 2-pixel frame.
            screenGraphics.fillRect(left, top, this.width, this.height);
        }
        if (this.fillColor != 16711935) {
            screenGraphics.setColor(this.fillColor);
            screenGraphics.fillRect(left + 2, top + 2, this.width - 4, this.height - 4);
        }
        int y = top + 2;
        final MutableString label = this.options.label;
        if (label.length() > 0) {
            y += this.titleFont.lineGap;
            // alignment is set to 2 only for this call and returned to 0, so other users of the
            // shared font see 0.
            this.titleFont.alignment = 2;
            this.titleFont.drawTextBox(screenGraphics, label.value, contentX, y, this.textWidth);
            this.titleFont.alignment = 0;
            // y moves past the wrapped title, the gap below it and the 2-pixel separator, matching
            // the space that titleHeight and layout reserve.
            y += this.titleFont.measureWrappedHeight(label.value, this.textWidth);
            y += this.titleFont.lineGap;
            if (this.borderColor != 16711935) {
                screenGraphics.setColor(this.borderColor);
                screenGraphics.fillRect(left, y, this.width, 2);
            }
            y += 2;
        }
        // Rows firstVisible through firstVisible + visibleCount - 1 are drawn, each itemHeight
        // tall.
        for (int i = 0; i < this.visibleCount; ++i) {
            this.paintItem(screenGraphics, this.firstVisible + i, y);
            y += this.itemHeight();
        }
        if (this.scrollable) {
            final int arrowSize = this.arrowSize();
            if (this.firstVisible > 0) {
                // The arrows sit in the band below the last row, centered vertically in it, 2
                // pixels either side of the screen's horizontal center rather than the box's.
                final int upX = width / 2 - 2 - this.upArrow.getWidth();
                final int upY = y + (arrowSize - this.upArrow.getHeight()) / 2;
                this.upArrow.draw(screenGraphics, upX, upY);
            }
            // The down arrow appears only while options remain below the window; the up arrow only
            // while some lie above it.
            if (this.firstVisible + this.visibleCount < this.options.count) {
                final int downX = width / 2 + 2;
                final int downY = y + (arrowSize - this.downArrow.getHeight()) / 2;
                this.downArrow.draw(screenGraphics, downX, downY);
            }
        }
    }

    /**
     * The highlight is drawn behind the item at index only when it matches the menu's selection.
     */
    public void paintItem(final ScreenGraphics screenGraphics, final int index, int y) {
        final int width = GameBase.getInstance().width;
        int left;
        if (this.fixedX == -1 && this.fixedY == -1) {
            left = (width - this.width) / 2;
        }
        else {
            left = this.fixedX;
        }
        final int contentX = left + 2;
        // The highlight covers textWidth from the content edge and the full row height.
        if (index == this.options.selected && this.selectionColor != 16711935) {
            screenGraphics.setColor(this.selectionColor);
            screenGraphics.fillRect(contentX, y, this.textWidth, this.itemHeight());
        }
        y += this.itemFont.lineGap;
        final MutableString label = this.options.labels[index];
        this.itemFont.alignment = 2;
        // Text is placed at the box's horizontal center, one lineGap below the row top.
        this.itemFont.drawText(screenGraphics, label.value, left + this.width / 2, y);
        this.itemFont.alignment = 0;
    }

    public final int titleHeight() {
        if (this.options.label.length() == 0) {
            return 0;
        }
        // Wraps at the same maximum width that computeTextWidth uses, plus one lineGap above and
        // one below.
        return this.titleFont.measureWrappedHeight(this.options.label.value, GameBase.getInstance().width - 4 - 8) + this.titleFont.lineGap * 2;
    }

    public int itemHeight() {
        // One line plus a lineGap above and below.
        return this.itemFont.lineHeight + this.itemFont.lineGap * 2;
    }

    public final int arrowSize() {
        // Returning 0 when either arrow is missing makes layout turn scrolling off.
        if (this.upArrow == null || this.downArrow == null) {
            return 0;
        }
        int height = this.upArrow.getHeight();
        final int height2 = this.downArrow.getHeight();
        if (height < height2) {
            height = height2;
        }
        // Sized for the taller arrow plus 4 pixels of padding.
        return height + 4;
    }

    public final int computeTextWidth() {
        // Example: on a 240-pixel screen maxWidth is 228; a widest label of 100 gives 108, while
        // one of 230 is capped to 228.
        final int maxWidth = GameBase.getInstance().width - 4 - 8;
        final int titleWidth = this.titleFont.measureWrappedWidth(this.options.label.value, maxWidth);
        int i = 0;
        int widestItem = 0;
        while (i < this.options.count) {
            final int width = this.itemFont.measureWidth(this.options.labels[i].value);
            if (width > widestItem) {
                widestItem = width;
            }
            ++i;
        }
        int widest;
        if (titleWidth < widestItem) {
            widest = widestItem;
        }
        else {
            widest = titleWidth;
        }
        final int padded = widest + 8;
        if (padded > maxWidth) {
            return maxWidth;
        }
        return padded;
    }

    public final void setPosition(final int fixedX, final int fixedY) {
        // paint centers only when both are -1; a single -1 is used as a literal coordinate.
        this.fixedX = fixedX;
        this.fixedY = fixedY;
    }
}
