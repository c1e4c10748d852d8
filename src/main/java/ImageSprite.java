/*
 * Holds one LCDUI Image decoded from bytes in the game's resource store and draws it whole, as a
 * sub-rectangle, tiled across an area, or mirrored left to right. load and loadImage fetch the
 * bytes with store.loadResource and decode them in createFromData. A missing resource or a decode
 * failure is reported through GameBase.fatal.
 */
import javax.microedition.lcdui.Image;

public final class ImageSprite {
    private Image image;

    public static ImageSprite load(final String s) {
        final ImageSprite sprite = new ImageSprite();
        sprite.loadImage(s);
        return sprite;
    }

    public final void loadImage(final String s) {
        final GameBase instance = GameBase.getInstance();
        final DataBuffer resource = instance.store.loadResource(s);
        if (resource == null) {
            GameBase.fatal("Could not load image: " + s);
            return;
        }
        this.createFromData(resource);
    }

    private void createFromData(final DataBuffer dataBuffer) {
        try {
            final MutableString versionString = GameBase.getInstance().sku;
            if (versionString != null && (versionString.equalsString("SKU_V3") || versionString.equalsString("SKU_V300"))) {
                // Garbage collection is requested before decoding only when sku matches one of
                // these two strings.
                System.gc();
            }
            // Only the first length bytes of data are decoded.
            this.image = Image.createImage(dataBuffer.data, 0, dataBuffer.length);
        }
        catch (Exception ex) {
            GameBase.fatal("Could not load image from FGData");
        }
    }

    public final int getWidth() {
        return this.image.getWidth();
    }

    public final int getHeight() {
        return this.image.getHeight();
    }

    public final void draw(final ScreenGraphics screenGraphics, final int x, final int y) {
        // anchor 20 = TOP | LEFT
        screenGraphics.graphics.drawImage(this.image, x, y, 20);
    }

    public final void drawRegion(final ScreenGraphics screenGraphics, final int x_dest, final int y_dest, final int x_src, final int y_src, final int width, final int height) {
        // Transform 0 draws the region unrotated and unmirrored, and MIDP treats an anchor of 0 as
        // TOP | LEFT.
        screenGraphics.graphics.drawRegion(this.image, x_src, y_src, width, height, 0, x_dest, y_dest, 0);
    }

    public final void drawTiled(final ScreenGraphics screenGraphics, final int x, final int y, final int width, final int height) {
        // Fills the area column by column with copies cropped from the image's top-left corner; a
        // width of 50 with a 20-pixel-wide image gives columns of 20, 20 and 10.
        int remainingWidth = width;
        int drawX = x;
        while (remainingWidth > 0) {
            int remainingHeight = height;
            int drawY = y;
            final int min = Math.min(this.getWidth(), remainingWidth);
            while (remainingHeight > 0) {
                final int min2 = Math.min(this.getHeight(), remainingHeight);
                this.drawRegion(screenGraphics, drawX, drawY, 0, 0, min, min2);
                drawY += min2;
                remainingHeight -= min2;
            }
            drawX += min;
            remainingWidth -= min;
        }
    }

    public final void drawFlippedHorizontally(final ScreenGraphics screenGraphics, final int x, final int y) {
        final int width = this.getWidth();
        final int height = this.getHeight();
        // draws one-pixel columns in reverse order
        for (int i = 0; i < width; ++i) {
            // Destination column i takes source column width - i - 1: with width 3, columns 0, 1
            // and 2 take source columns 2, 1 and 0.
            this.drawRegion(screenGraphics, x + i, y, width - i - 1, 0, 1, height);
        }
    }
}
