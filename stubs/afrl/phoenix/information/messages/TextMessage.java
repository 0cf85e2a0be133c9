// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.information.messages;

import java.nio.charset.StandardCharsets;

public class TextMessage implements Message {

	private final String text;

	public TextMessage(final String text) {
		this.text = text;
	}

	public String getText() {
		return this.text;
	}

	@Override
	public byte[] getBytes() {
		return this.text.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return this.text;
	}
}
