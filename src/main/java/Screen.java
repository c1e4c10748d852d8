/**
 * Base class for game screens, with empty hooks subclasses override as needed.
 */
abstract public class Screen {

	public void onHide() {
	}

	public void onShow() {
	}

	public void onKeyPress(int button) {
	}

	public void paint(ScreenGraphics g) {
	}

	public void update() {
	}

}
