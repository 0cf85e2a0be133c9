/*
 * Routes XML text packets with three ordered rules and the default channel "default". The tests
 * check that the first matching rule wins, that a schema name limits a rule to one message format
 * regardless of case, and that broken XML and non-XML input each get their own result. They also
 * check results under concurrent use and the set of channels the policy requires.
 */
package afrl.phoenix.vtd.services.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import afrl.phoenix.information.Information;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.TextMessage;
import afrl.phoenix.vtd.services.routing.XmlPredicateRoutingPolicy.Definition;
import afrl.phoenix.vtd.services.routing.XmlPredicateRoutingPolicy.Definition.Rule;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class XmlPredicateRoutingPolicyTest {

	private final XmlPredicateRoutingPolicy<TextMessage> policy;

	XmlPredicateRoutingPolicyTest() throws Exception {
		// Order matters: "/order[total > 100]" comes before "/order", so a large order never
		// reaches "orders".
		this.policy = new XmlPredicateRoutingPolicy<>(new Definition(List.of(
				new Rule("invoice-v1", "/invoice", "invoices"),
				new Rule("", "/order[total > 100]", "large"),
				new Rule("", "/order", "orders")), "default"));
	}

	private String route(final String xml, final String mime, final String format) {
		return this.policy.selectChannel(new InformationPacket<>(new Information<>(new TextMessage(xml), mime, format)));
	}

	@Test
	void firstMatchingRuleWins() {
		// 250 > 100, so the second rule matches first and "large" wins over "orders".
		assertEquals("large", route("<order><total>250</total></order>", "text/xml", "order-v1"));
	}

	@Test
	void ruleWithSchemaNameAppliesOnlyToThatFormat() {
		// The rule's schema "invoice-v1" matches the format "INVOICE-V1", so the schema check
		// ignores case; "application/xml" counts as XML.
		assertEquals("invoices", route("<invoice/>", "application/xml", "INVOICE-V1"));
		// With format "order-v1" the invoice rule is skipped, and neither order rule matches an
		// invoice, so the default applies.
		assertEquals("default", route("<invoice/>", "application/xml", "order-v1"));
	}

	@Test
	void noMatchOrBrokenXmlGivesDefaultAndNonXmlGivesNone() {
		assertEquals("default", route("<note/>", "text/xml", "order-v1"));
		// XML that does not parse gets the default channel, while a non-XML MIME type on the next
		// line gets "", not the default.
		assertEquals("default", route("<order><total>", "text/xml", "order-v1"));
		assertEquals("", route("<order/>", "text/plain", "order-v1"));
	}

	@Test
	void concurrentCallsEachRouteTheirOwnPacket() {
		// A failed assertion in the other thread surfaces when join is called below. Mixed results
		// between the two threads would show up as one of them getting the other's channel.
		final CompletableFuture<Void> other = CompletableFuture.runAsync(() -> {
			for (int i = 0; i < 20000; i++) {
				assertEquals("default", route("<note><total>250</total></note>", "text/xml", "order-v1"));
			}
		});
		for (int i = 0; i < 20000; i++) {
			assertEquals("large", route("<order><total>250</total></order>", "text/xml", "order-v1"));
		}
		other.join();
	}

	@Test
	void requiresEveryRulesChannelAndTheDefault() {
		// Every rule's channel plus the default, with no duplicates.
		assertEquals(Set.of("invoices", "large", "orders", "default"), this.policy.listOutputChannelIdsRequired());
	}
}
