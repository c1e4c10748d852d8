/*
 * Shows a centered title above a scrollable block of text loaded from a resource file, with an
 * optional icon bar at the bottom. open stores the font and icons, loads and decodes the file, and
 * adds a few lines of text for two file names. It then calls setText, which reruns setup so that
 * linesPerPage and maxScroll fit the new text. paint draws the text window from scrollOffset and
 * shows the left or right icon only when there is more text in that direction. onKey moves the
 * window a page at a time.
 */
import javax.microedition.lcdui.Canvas;

public final class InfoScreen {

	public InfoScreen() {
		this.text = new MutableString();
		this.title = new MutableString();
	}

	public final void open(BitmapFont font, ImageSprite leftIcon,
			ImageSprite rightIcon, String fileName, String title, int backgroundColor) {
		String initialText;

		// setup runs first because setText reuses the font and icon fields it stores. Its
		// maxScroll is computed again once the real text is in place.
		setup(font, leftIcon, rightIcon, backgroundColor);

		setTitle(title);

		DataBuffer buffer = GameBase.getInstance().store.loadResource(fileName);

		if (buffer == null) {
			GameBase.fatal("Could not find file in FGForm.init()");
			return;
		}
		initialText = new MutableString(buffer).value;
		// Both files get two leading blank lines before their text.
		if (fileName.equals("about_e.txt")) {
			initialText = "\n\n" + initialText;

		} else if (fileName.equals("tips_e.txt")) {
			initialText = "\n\n" + initialText;

			// The trial build adds a notes section to the end of the tips text.
			if (FGApp.isTrialBuild()) {
				initialText += "\n\nGAME NOTES\n-------------\n\n- Acme Mobile customers should be aware that connection " +
						"charges may apply when high scores are posted to the Game Lobby High Scores list.";
			}
		}

		setText(initialText);

		this.textColor = 0x000000;
	}

	public final void reset() {
		this.title.value = "";
		this.text.value = "";
		this.font = null;
		this.leftIcon = null;
		this.rightIcon = null;
		this.backgroundColor = 0;
	}

	public final void paint(ScreenGraphics g) {
		int viewW = GameBase.getInstance().width;
		int viewH = GameBase.getInstance().height;
		final int margin = 2;
		int textX = 0, textY = 0;
		int barHeight = 0;
		int barY = 0;
		boolean useIcons = (this.leftIcon != null && this.rightIcon != null);

		/* draw background */
		if (this.backgroundColor != 0xff00ff) {
			g.setColor(this.backgroundColor);
			g.fillRect(0, 0, viewW, viewH);
		}

		int titleY = this.font.lineGap;
		textX = margin;
		// textWidth computes this same top edge, and the two must agree or the scroll range will
		// not match what is drawn.
		textY = titleY + this.font.lineHeight + this.font.lineGap;   /* one line height spacing between title and text. */
		if (useIcons) {
			barHeight = this.leftIcon.getHeight();
			if (this.rightIcon.getHeight() > barHeight) barHeight = this.rightIcon.getHeight();
			barHeight += margin;
		}
		// With no icons barHeight stays 0, so the text area runs to the bottom of the screen.
		barY = viewH - barHeight;

		/* centered */
		this.font.alignment = 2;
		/* draw title */
		this.font.drawText(g, this.title.value, (viewW / 2), titleY);

		this.font.alignment = 0;
		this.font.alignment = this.textColor;
		/* draw text */
		this.font.drawTextBoxRange(g, this.text.value, textX, textY,
				InfoScreen.textAreaWidth(), this.textWidth(), this.scrollOffset);

		this.font.alignment = 0;

		/* draw icons */
		if (useIcons) {
			int x, y, w;
			boolean drawRightArrow = false;
			boolean drawLeftArrow = false;

			if (this.scrollOffset > 0) drawLeftArrow = true;
			if (this.scrollOffset < this.maxScroll) drawRightArrow = true;

			// The visible icons are centered as one group, so their total width depends on which
			// are shown.
			if (drawRightArrow && drawLeftArrow) {
				w = this.leftIcon.getWidth() + this.rightIcon.getWidth();
			} else if (drawRightArrow) {
				w = this.rightIcon.getWidth();
			} else if (drawLeftArrow) {
				w = this.leftIcon.getWidth();
			} else {
				w = 0;
			}
			// For example, with a 176-pixel screen and two 10-pixel icons, w is 20 and the group
			// starts at x 78.
			x = (viewW - w) / 2;
			if (drawLeftArrow) {
				y = barY + ((barHeight - this.leftIcon.getHeight()) / 2);
				this.leftIcon.draw(g, x, y);
				x += this.leftIcon.getWidth();
			}

			if (drawRightArrow) {
				y = barY + ((barHeight - this.rightIcon.getHeight()) / 2);
				this.rightIcon.draw(g, x, y);
			}
		}
	}

	public final void onKey(int button) {
		if (button == Canvas.DOWN) {
			this.scrollDown();
		} else if (button == Canvas.UP) {
			this.scrollUp();
		}
	}

	private void scrollDown() {
		// Together with the next line this moves a whole page of linesPerPage lines. For example,
		// 8 lines from offset 0 reach 8, clamped to maxScroll if that is 5.
		this.scrollOffset += (this.linesPerPage - 1);
		this.scrollOffset++;

		if (this.scrollOffset > this.maxScroll) {
			this.scrollOffset = this.maxScroll;
		}
	}

	private void scrollUp() {
		this.scrollOffset -= (this.linesPerPage - 1);
		this.scrollOffset--;
		if (this.scrollOffset < 0) this.scrollOffset = 0;
	}

	private void setup(BitmapFont font, ImageSprite leftIcon,
			ImageSprite rightIcon, int backgroundColor) {
		this.font = font;
		this.leftIcon = leftIcon;
		this.rightIcon = rightIcon;
		this.backgroundColor = backgroundColor;

		this.scrollOffset = 0;

		// textWidth returns the vertical space from the top of the text to the top of the icon
		// bar. For example, screen height 208, lineHeight 10, lineGap 2 and no icons give 194 / 12
		// = 16 lines.
		this.linesPerPage = this.textWidth() /
				(this.font.lineHeight + this.font.lineGap);


		// maxScroll is the number of wrapped lines that do not fit on the first page. Text shorter
		// than one page gives a negative value, which is clamped to 0.
		this.maxScroll = this.font.lineCount(this.text.value,
				InfoScreen.textAreaWidth()) - this.linesPerPage;
		if (this.maxScroll < 0) this.maxScroll = 0;
	}

	private void setText(String text) {
		this.text.value = text;

		this.setup(this.font, this.leftIcon, this.rightIcon, this.backgroundColor);
	}

	private void setTitle(String title) { this.title.value = title; }
	static private int textAreaWidth() {
		// The screen width minus a 2-pixel margin on each side, matching the margin paint uses for
		// textX.
		return GameBase.getInstance().width - 2 * 2;
	}
	private int textWidth() {
		int viewH = GameBase.getInstance().height;
		final int margin = 2;
		int textY = 0, textH = 0;
		int barHeight = 0;
		int barY = 0;
		boolean useIcons = (this.leftIcon != null && this.rightIcon != null);

		// Matches paint's textY: the title sits one lineGap down and is followed by one more line
		// pitch.
		textY = this.font.lineGap + this.font.lineHeight + this.font.lineGap;   /* one line height spacing between title and text. */
		if (useIcons) {
			barHeight = this.leftIcon.getHeight();
			if (this.rightIcon.getHeight() > barHeight) barHeight = this.rightIcon.getHeight();
			barHeight += margin;
		}
		barY = viewH - barHeight;
		textH = barY - textY;

		return textH;
	}

	private MutableString text;
	private MutableString title;
	private int textColor;
	private int linesPerPage;
	private int scrollOffset;
	private int maxScroll;
	private BitmapFont font;
	private ImageSprite leftIcon;
	private ImageSprite rightIcon;
	private int backgroundColor;
}
