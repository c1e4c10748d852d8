/**
 * Growable array list; size is the count of stored items.
 */
final public class ObjectList {
	public ObjectList() {
		this.initialize(16, 64);
	}

	public ObjectList(int capacity, int growStep) {
		this.initialize(capacity, growStep);
	}

	private void initialize(int capacity, int growBy) {
		this.growStep = growBy;
		this.resize(capacity);
		this.size = 0;
	}

	/**
	 * Appends the specified element to the end of this list.
	 *
	 * @param o element to be appended to this list.
	 */
	public final void add(Object o) {
		this.ensureCapacity(this.size + 1);
		this.items[this.size] = o;
		this.size++;
	}

	/**
	 * Returns the element at the specified position in this list.
	 *
	 * @param index index of element to return.
	 */
	final public Object get(int index) {
		return this.items[index];
	}

	private void ensureCapacity(int minCapacity) {
		// Grows by one step only, which suffices because add asks for size + 1.
		if (this.capacity < minCapacity) this.resize(this.capacity + this.growStep);
	}

	private void resize(int newCapacity) {
		Object a[] = new Object[newCapacity];

		if (this.items != null) System.arraycopy(this.items, 0, a, 0, this.size);

		this.items = a;
		this.capacity = newCapacity;
	}

	public int size;

	private Object[] items;
	private int growStep;
	private int capacity;

}
