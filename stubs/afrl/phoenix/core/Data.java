// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.core;

import org.json.simple.JSONAware;
import org.json.simple.JSONStreamAware;

/**
 * A value that writes itself as JSON, so that it nests as a JSON object in other values' JSON.
 */
public interface Data extends JSONAware, JSONStreamAware {

	class DataBindingException extends RuntimeException {

		public DataBindingException(final String message, final Throwable cause) {
			super(message, cause);
		}
	}
}
