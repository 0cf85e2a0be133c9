// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.services.transformation.priority;

/**
 * The numeric priorities that the relative levels are spread over.
 */
public class PriorityRange {

	private final int lowest;
	private final int highest;

	public PriorityRange(final int lowest, final int highest) {
		this.lowest = lowest;
		this.highest = highest;
	}

	/**
	 * Spreads the levels evenly from lowest to highest.
	 */
	public int mapPriorityToRange(final RelativePriority priority) {
		final int steps = RelativePriority.values().length - 1;
		return this.lowest + (this.highest - this.lowest) * priority.ordinal() / steps;
	}
}
