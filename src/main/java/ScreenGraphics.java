/*
 * A thin wrapper over a MIDP Graphics object that draws rectangles, sets colors, and reads or sets
 * the clip. graphics must be assigned before any call, because each method passes straight to it.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenGraphics {

	public Graphics graphics;

	public final void setColor(int color) {
		this.graphics.setColor(color);
	}

	public final void drawRect(int x, int y, int w, int h) {
		this.graphics.drawRect(x, y, w, h);
	}

	public final void fillRect(int x, int y, int w, int h) {
		this.graphics.fillRect(x, y, w, h);
	}

	/**
	 * These getters let callers such as Layout.draw save the clip and restore it afterwards.
	 */
	public final int clipX() { return this.graphics.getClipX(); }
	public final int clipY() { return this.graphics.getClipY(); }
	public final int clipWidth() { return this.graphics.getClipWidth(); }
	public final int clipHeight() { return this.graphics.getClipHeight(); }
	public final void setClip(int x, int y, int w, int h) {
		this.graphics.setClip(x, y, w, h);
	}
}
