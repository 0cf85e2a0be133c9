// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.core;

import java.util.Locale;

public final class MetadataConstants {

	private MetadataConstants() {
	}

	public static final class TextMediaTypes {

		private TextMediaTypes() {
		}

		/**
		 * @return true for text/xml, application/xml and any type/name+xml, ignoring case
		 */
		public static boolean isXML(final String mime) {
			if (mime == null) {
				return false;
			}
			final String type = mime.toLowerCase(Locale.ROOT);
			return type.equals("text/xml") || type.equals("application/xml") ||
			       (type.indexOf('/') > 0 && type.endsWith("+xml"));
		}
	}
}
