// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;

/**
 * Reads JSON objects as LinkedHashMaps, keeping their order, and arrays as ArrayLists.
 */
public class OrderedJSONContainerFactory implements ContainerFactory {

	@Override
	public Map createObjectContainer() {
		return new LinkedHashMap();
	}

	@Override
	public List creatArrayContainer() {
		return new ArrayList();
	}
}
