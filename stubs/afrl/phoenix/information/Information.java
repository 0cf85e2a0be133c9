// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.information;

import afrl.phoenix.information.messages.Message;

/**
 * A message with its MIME type and message format.
 */
public class Information<M extends Message> {

	private final M message;
	private final String mime;
	private final String messageFormat;

	public Information(final M message, final String mime, final String messageFormat) {
		this.message = message;
		this.mime = mime;
		this.messageFormat = messageFormat;
	}

	public M getMessage() {
		return this.message;
	}

	public String getMIME() {
		return this.mime;
	}

	public String getMessageFormat() {
		return this.messageFormat;
	}
}
