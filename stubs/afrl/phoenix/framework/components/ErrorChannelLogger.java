// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.framework.components;

import afrl.phoenix.channel.DiscardingMemoryChannel;

/**
 * Puts a component's error messages on its error channel, when it has one.
 */
public class ErrorChannelLogger {

	public static final DiscardingMemoryChannel<String> NO_ERROR_CHANNEL = null;

	private final Class<?> source;
	private final DiscardingMemoryChannel<String> channel;

	public ErrorChannelLogger(final Class<?> source, final DiscardingMemoryChannel<String> channel) {
		this.source = source;
		this.channel = channel;
	}

	public void log(final String message) {
		if (this.channel != null) {
			this.channel.put(this.source.getSimpleName() + ": " + message);
		}
	}

	public DiscardingMemoryChannel<String> getChannel() {
		return this.channel;
	}
}
