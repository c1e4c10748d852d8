/**
 * Paints ScrollMenu rows with each label centred horizontally. Behind the selected label it draws
 * a button from the battle view's images, sized to that label. Row height is the left button
 * image's height, so setup must run first to set skin.
 */
public final class TextItem extends ScrollMenu
{
	public BattleView skin;

	public final void setup(BitmapFont titleFont, BitmapFont itemFont, ImageSprite upArrow, ImageSprite downArrow, int fillColor, int borderColor, int selectionColor)
	{
		super.setup(titleFont, itemFont, upArrow, downArrow, fillColor, borderColor, selectionColor);
		this.skin = ((GameCanvas) GameBase.getInstance()).battleView;
	}

	public final void paintItem(ScreenGraphics g, int itemIndex, int rowTop)
	{
		int screenW, ox, cx;
		MutableString ins;
		screenW = GameBase.getInstance().width;
		ox = this.fixedX;
		// When both fixed coordinates are -1, the menu is centred on the screen.
		if (ox == -1 && this.fixedY == -1)
		{
			ox = (screenW - this.width) / 2;
		}
		cx = ox + (this.width / 2);
		ins = super.options.labels[itemIndex];

		if (itemIndex == super.options.selected)
		{
			int tx, tw, btnW, bx;
			tx = this.itemFont.measureWidth(ins.value);
			// Button width = text + two space widths + two left-cap widths. Example: 50 + 8 + 12 =
			// 70.
			tw = tx + (2 * this.itemFont.spaceWidth);
			btnW = tw + (2 * this.skin.buttonLeft.getWidth());
			bx = cx - btnW / 2;
			GameCanvas.drawButton(g, bx,
								  rowTop, this.skin.buttonLeft, this.skin.buttonMiddle, btnW);
		}
		// Centres the text vertically within the button's middle image height.
		rowTop = rowTop + (this.skin.buttonMiddle.getHeight() - this.itemFont.lineHeight) / 2;
		// Centres on the row's midpoint, then sets alignment back to 0 rather than to its previous
		// value.
		this.itemFont.alignment = 2;
		this.itemFont.drawText(g, ins.value, ox + this.width / 2, rowTop);
		this.itemFont.alignment = 0;
	}

	public final int itemHeight()
	{
		return this.skin.buttonLeft.getHeight();
	}
}
