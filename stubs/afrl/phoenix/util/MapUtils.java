// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public final class MapUtils {

	private MapUtils() {
	}

	/**
	 * Removes entries chosen at random until the map holds fewer than maxSize entries or is empty.
	 */
	public static <K, V> void removeRandomMapEntry(final Map<K, V> map, final int maxSize) {
		final List<K> keys = new ArrayList<>(map.keySet());
		while (!keys.isEmpty() && keys.size() >= maxSize) {
			map.remove(keys.remove(ThreadLocalRandom.current().nextInt(keys.size())));
		}
	}
}
