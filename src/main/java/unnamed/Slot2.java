/*
 * Plain field record linking a parent slot and an LruCache payload, with an unbounded default
 * deadline.
 */
package unnamed;

final class Slot2 {
	Slot2() {
		deadline = Long.MAX_VALUE;
		elapsed = 0L;
	}

	int index;
	Class clazz;
	Object value;
	int depth;
	long deadline;
	long elapsed;
	int hash;
	LruCache payload;
	Slot2 parent;
}
