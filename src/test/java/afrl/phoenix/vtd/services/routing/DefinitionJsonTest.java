/*
 * Checks the JSON form of a routing Definition: the strings from toJSONString and writeJSONString
 * both read back into an equal Definition with the same hash code. It also pins the footprint
 * estimate and lists the input that reading refuses, with the exception type for each case.
 */
package afrl.phoenix.vtd.services.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import afrl.phoenix.core.Data;
import afrl.phoenix.vtd.services.routing.XmlPredicateRoutingPolicy.Definition;
import afrl.phoenix.vtd.services.routing.XmlPredicateRoutingPolicy.Definition.Rule;

import com.ximpleware.XPathParseException;

import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DefinitionJsonTest {

	/**
	 * One rule is limited to the "order-v1" format and one has an empty schema name, so both kinds
	 * of rule go through the round trip.
	 */
	private static Definition definition(final String defaultChannel) throws XPathParseException {
		return new Definition(List.of(new Rule("order-v1", "/order[total > 100]", "large"),
		                              new Rule("", "/a", "out")), defaultChannel);
	}

	@Test
	void readsBackWhatItWrites() throws Exception {
		final Definition definition = definition("def");
		// A hash set containing the original must find the read copy, which needs equals and
		// hashCode to agree.
		final Set<Definition> known = new HashSet<>(Set.of(definition));
		final StringWriter written = new StringWriter();
		definition.writeJSONString(written);
		// Both serialisations must read back the same way.
		for (final String json : new String[] {definition.toJSONString(), written.toString()}) {
			final Definition read = Definition.valueOf(json);
			assertEquals(definition, read);
			assertEquals(definition.hashCode(), read.hashCode());
			assertEquals(true, known.contains(read));
		}
	}

	@Test
	void estimatesTheFootprintOfItsRulesAndDefault() throws Exception {
		assertEquals(27, new Definition(List.of(new Rule("", "/a", "out")), "def").estimateMemoryFootprintInBytes());
	}

	@Test
	void refusesWrongOrBrokenJson() throws Exception {
		final String json = definition("def").toJSONString();
		final String canonical = Definition.class.getCanonicalName();
		// A CLASS value naming another class is refused with DataBindingException.
		assertThrows(Data.DataBindingException.class,
		             () -> Definition.valueOf(json.replace('"' + canonical + '"', "\"java.lang.String\"")));
		// Dropping the CLASS key altogether is refused with the same exception.
		assertThrows(Data.DataBindingException.class,
		             () -> Definition.valueOf(json.replace("\"CLASS\":\"" + canonical + '"', "\"NO_CLASS\":1")));
		assertThrows(IllegalArgumentException.class, () -> Definition.valueOf(""));
		// An empty default channel is refused, the same as empty input.
		assertThrows(IllegalArgumentException.class, () -> Definition.valueOf(json.replace("\"def\"", "\"\"")));
		// The written XPath "/a" is expected in the stored form "\/child::a", with the slash
		// escaped by JSON. Swapping in the broken "/a[" makes reading fail with
		// XPathParseException.
		assertThrows(XPathParseException.class, () -> Definition.valueOf(json.replace("\\/child::a", "\\/a[")));
	}
}
