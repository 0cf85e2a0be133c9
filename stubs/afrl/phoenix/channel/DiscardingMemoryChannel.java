// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.channel;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * In-memory queue of a fixed capacity. A put into a full channel discards the oldest item.
 *
 * @param <T> the item type
 */
public class DiscardingMemoryChannel<T> {

	private final Deque<T> items = new ArrayDeque<>();
	private final int capacity;

	public DiscardingMemoryChannel(final int capacity) {
		if (capacity < 1) {
			throw new IllegalArgumentException("Channel capacity must be at least one!");
		}
		this.capacity = capacity;
	}

	public synchronized void put(final T item) {
		if (this.items.size() >= this.capacity) {
			this.items.pollFirst();
		}
		this.items.addLast(item);
	}

	/**
	 * @return the oldest item, or null when the channel is empty
	 */
	public synchronized T poll() {
		return this.items.pollFirst();
	}
}
