/**
 * Keeps a sliding window of the last 8 keys pressed and tests registered key patterns against it
 * after each key. recordKey shifts the window left, appends the new key, and returns the code of
 * the first registered pattern that equals the window's tail, or -1. Empty slots hold -1, so a
 * pattern can only match once it has enough keys behind it.
 */
public final class CheatCodeDetector {
	public CheatCodeDetector() {

		this.matchers = new Matcher[20];
		for (int i = 0; i < 20; i++) this.matchers[i] = new Matcher();

		this.history = new int[8];

		this.clearHistory();
	}

	private void clearHistory() {
		int i;
		
		for (i = 0; i < 8; i++) this.history[i] = -1;
		this.counter = 0;
	}

	/**
	 * Registers a key sequence of up to 8 keys that makes recordKey return code.
	 */
	public final void addCode(int code, int[] keys) {
		// Patterns are checked in the order they are added, which decides which code wins when two
		// patterns match the same tail.
		Matcher m = this.matchers[this.matcherCount++];
		m.code = code;
		m.patternLength = keys.length;
		for (int i = 0; i < keys.length; i++) m.pattern[i] = keys[i];
	}

	public final int recordKey(int key) {
		int i;
		
		this.counter++;
		// Drops the oldest key in slot 0, so slot 7 always holds the newest key.
		for (i = 0; i < 7; i++)
			this.history[i] = this.history[i + 1];
		this.history[7] = key;

		for (i = 0; i < this.matcherCount; i++) {
			if (this.matchers[i].matches(this.history)) return this.matchers[i].code;
		}

		return -1;
	}

	private static final class Matcher {
		public Matcher() {
			this.pattern = new int[8];
			this.patternLength = 0;
		}

		/* compares the pattern against the tail of the key history */
		public final boolean matches(int[] history) {
			int s;
			int i;
			
			// The pattern is lined up against the end of the window. With length 3 it compares
			// history[5..7], which are the three most recent keys.
			s = 8 - this.patternLength;

			for (i = 0; i < this.patternLength; i++) {
				if (this.pattern[i] != history[s++]) return false;
			}
			return true;
		}

		public int pattern[];
		public int patternLength;
		public int code;
	}

	public Matcher[] matchers;
	public int matcherCount;
	public int[] history;
	public int counter;
}
