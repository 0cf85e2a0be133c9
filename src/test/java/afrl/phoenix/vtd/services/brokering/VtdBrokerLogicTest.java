/*
 * Tests the XPath broker against a live LinkedHashMap of subscriptions that the logic reads
 * through a lambda on each process call. The tests check which subscription ids get recorded, that
 * wildcard and empty expressions skip the compiled-XPath cache, that the cache stays within its
 * bound of 2, and that non-XML input, broken XML and bad XPaths each fail in their own way. Each
 * test adds its subscriptions after the logic is built.
 */
package afrl.phoenix.vtd.services.brokering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import afrl.phoenix.channel.DiscardingMemoryChannel;
import afrl.phoenix.core.Expression;
import afrl.phoenix.framework.logic.OneToOnePacketLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.Information;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.information.messages.TextMessage;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class VtdBrokerLogicTest {

	private static final String ORDER = "<order><total>250</total></order>";

	/**
	 * Subscriptions added after construction still count, because the lambda hands the logic this
	 * same map on every call.
	 */
	private final Map<String, Expression> subscriptions = new LinkedHashMap<>();
	/**
	 * Capacity 10 is enough for every test here, so no error is dropped before it is polled.
	 */
	private final DiscardingMemoryChannel<String> errors = new DiscardingMemoryChannel<>(10);
	/**
	 * The 2 bounds the compiled-XPath cache, as cacheStaysWithinItsBoundAndCleanupEmptiesIt
	 * checks.
	 */
	private final VtdBrokerLogic<Message> logic = new VtdBrokerLogic<>(() -> this.subscriptions, 2, this.errors);

	private void subscribe(final String id, final String xpath) {
		this.subscriptions.put(id, new Expression(VtdBrokerLogic.EXPRESSION_TYPE, xpath));
	}

	private static InformationPacket<Message> packet(final Message message, final String mime) {
		return new InformationPacket<>(new Information<>(message, mime, "order"));
	}

	private Set<String> broker(final String xml) {
		return this.logic.process(packet(new TextMessage(xml), "text/xml")).getSubscriptionIds();
	}

	@Test
	void brokersToTheSubscriptionsWhoseXPathHolds() {
		// With a total of 250, "/order" and "total > 100" hold, "total < 100" fails and "/invoice"
		// finds no root match, so the result is {all, big}.
		subscribe("all", "/order");
		subscribe("big", "/order[total > 100]");
		subscribe("small", "/order[total < 100]");
		subscribe("other", "/invoice");
		assertEquals(Set.of("all", "big"), broker(ORDER));
	}

	@Test
	void wildcardsAndEmptyExpressionMatchWithoutCompiling() {
		subscribe("star", "*");
		subscribe("any", "//*");
		subscribe("empty", "");
		assertEquals(Set.of("star", "any", "empty"), broker(ORDER));
		// The three expressions all matched, yet none of them went into the cache.
		assertTrue(this.logic.cachedXPaths.isEmpty());
	}

	@Test
	void packetsThatAreNotXmlTextAreBrokeredToNone() {
		subscribe("all", "*");
		// A packet with a non-XML MIME type gets no subscribers even though "*" matches
		// everything.
		assertTrue(this.logic.process(packet(new TextMessage(ORDER), "text/plain")).getSubscriptionIds().isEmpty());
		// A Message that is not a TextMessage, here a lambda supplying bytes, also gets no
		// subscribers despite an XML MIME type.
		final Message bytes = () -> ORDER.getBytes(StandardCharsets.UTF_8);
		assertTrue(this.logic.process(packet(bytes, "text/xml")).getSubscriptionIds().isEmpty());
	}

	@Test
	void brokenXmlIsBrokeredToNoneAndReported() {
		subscribe("all", "*");
		assertTrue(broker("<order><total>").isEmpty());
		// Exactly one error line per broken document: the second poll finds the channel empty.
		assertNotNull(this.errors.poll());
		assertNull(this.errors.poll());
	}

	@Test
	void uncompilableXPathThrowsAndIsReported() {
		subscribe("bad", "/order[");
		assertThrows(ServiceLogic.ServiceLogicRuntimeException.class, () -> broker(ORDER));
		assertNotNull(this.errors.poll());
	}

	@Test
	void cacheStaysWithinItsBoundAndCleanupEmptiesIt() {
		// Each XPath is also its own subscription id, so the expected set names the XPaths that
		// match.
		for (final String xpath : new String[] {"/order", "/order/total", "/a", "/b", "/c"}) {
			subscribe(xpath, xpath);
		}
		assertEquals(Set.of("/order", "/order/total"), broker(ORDER));
		// Five distinct XPaths are evaluated, but the cache holds at most two of them afterwards.
		assertTrue(this.logic.cachedXPaths.size() <= 2);
		assertTrue(this.logic.cleanup());
		assertTrue(this.logic.cachedXPaths.isEmpty());
	}

	@Test
	void logicForAnotherWorkerBrokersAgainstTheSameSubscriptions() throws Exception {
		subscribe("big", "/order[total > 100]");
		// The worker is taken before "all" is added and still sees it, so workers share the
		// subscription supplier rather than a snapshot. Set.of ignores order, so the check does
		// not depend on map order.
		final OneToOnePacketLogic<Message, Message> worker = this.logic.getLogic();
		subscribe("all", "/order");
		assertEquals(Set.of("big", "all"), worker.process(packet(new TextMessage(ORDER), "text/xml")).getSubscriptionIds());
	}
}
