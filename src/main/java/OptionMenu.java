/**
 * Holds up to 16 labeled options, each with an int value and an enabled flag, plus a selected
 * index that moves up and down. When wrap is set, moving past either end jumps to the other end.
 * Otherwise the selection stops at the first or last option. clear resets the count but keeps the
 * label objects for reuse.
 */
public final class OptionMenu {

	public OptionMenu() {
		this.label = new MutableString();
		this.labels = new MutableString[16];
		this.values = new int[16];
		this.enabled = new boolean[16];
		this.count = 0;
		this.selected = 0;

		for (int i = 0; i < 16; i++) this.labels[i] = new MutableString();
	}

	public final void clear() {
		this.label.value = "";
		this.count = 0;
		this.selected = 0;
		this.wrap = false;
	}

	public final void addOption(String text, int value) {
		// Options past the sixteenth are silently dropped.
		if (this.count >= 16) return;
		this.labels[this.count].value = text;
		this.values[this.count] = value;
		this.enabled[this.count] = true;
		this.count++;
	}

	public final void selectPrevious() {
		this.selected--;
		if (this.selected < 0) {
			// With wrap, stepping back from 0 lands on the last option. Without it, the selection
			// stays at 0.
			if (this.wrap) this.selected = this.count - 1;
			else this.selected = 0;
		}
	}
	public final void selectNext() {
		this.selected++;
		if (this.selected >= this.count) {
			if (this.wrap) this.selected = 0;
			else this.selected = this.count - 1;
		}
	}

	public final int selectedValue() {
		return this.values[this.selected];
	}
	
	public final void selectByValue(int value) {
		int i;
		
		for (i = 0; i < this.count; i++) {
			// The whole list is scanned, so a repeated value selects its last match. With no
			// match, selected keeps its current value.
			if (value == this.values[i]) this.selected = i;
		}
	}

	public final void setLabel(String text) {
		this.label = new MutableString(text);
	}
	
	public MutableString label;
	public MutableString[] labels;
	public int[] values;
	public boolean[] enabled;
	public int count;
	public int selected;
	public boolean wrap;
	
}
