/*
 * Reads a properties file into a subscription map and a value-to-priority map, then builds one
 * routing policy, one broker logic and one XPath priority assessor from them. Each message file
 * after the first argument is wrapped in a packet and goes through the assessor, the policy and
 * the broker in that order, so the printed priority is the assessed one. The broker's error
 * channel is filled during that loop and drained only after every file is done. Cleanup of the
 * broker and the assessor comes last.
 */
package afrl.phoenix.vtd.example;

import afrl.phoenix.channel.DiscardingMemoryChannel;
import afrl.phoenix.core.Expression;
import afrl.phoenix.framework.logic.OneToOnePacketLogic;
import afrl.phoenix.information.Information;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.TextMessage;
import afrl.phoenix.services.transformation.priority.PriorityAssessor;
import afrl.phoenix.services.transformation.priority.PriorityRange;
import afrl.phoenix.services.transformation.priority.RelativePriority;
import afrl.phoenix.vtd.services.brokering.VtdBrokerLogic;
import afrl.phoenix.vtd.services.routing.XmlPredicateRoutingPolicy;
import afrl.phoenix.vtd.services.transformation.priority.assessors.XPathAssessor;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Does the host framework's part for the three plug-ins: builds them from a properties file and
 * runs each message file through the assessor, the routing policy and the broker logic.
 * Arguments: the properties file, then one or more message files.
 */
public final class VtdExample {

	/**
	 * Prefix of the keys that define subscriptions; "subscription.big" yields the subscription id
	 * "big" with the property value as its XPath.
	 */
	private static final String SUBSCRIPTION = "subscription.";
	/**
	 * Prefix of the keys that map an XPath result value to a level; "priority.value.rush=HIGHEST"
	 * maps "rush" to HIGHEST.
	 */
	private static final String PRIORITY_VALUE = "priority.value.";

	private VtdExample() {
	}

	public static void main(final String[] args) throws Exception {
		// Needs the properties file and at least one message file; with fewer arguments it exits
		// with status 2 before reading anything.
		if (args.length < 2) {
			System.err.println("Usage: VtdExample <properties file> <message file>...");
			System.exit(2);
		}
		final Properties settings = new Properties();
		// Loading through a UTF-8 Reader keeps non-ASCII characters in subscription XPaths, which
		// loading from a byte stream would read as ISO-8859-1.
		try (Reader in = Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)) {
			settings.load(in);
		}
		// A TreeMap, so the broker stub walks subscriptions in key order and the printed
		// subscriber ids, kept in a LinkedHashSet, come out sorted.
		final Map<String, Expression> subscriptions = new TreeMap<>();
		final Map<String, RelativePriority> priorities = new HashMap<>();
		for (final String key : settings.stringPropertyNames()) {
			if (key.startsWith(SUBSCRIPTION)) {
				subscriptions.put(key.substring(SUBSCRIPTION.length()),
				                  new Expression(VtdBrokerLogic.EXPRESSION_TYPE, settings.getProperty(key)));
			} else if (key.startsWith(PRIORITY_VALUE)) {
				// RelativePriority.valueOf throws IllegalArgumentException for a name that is not
				// one of the five levels, which stops the program before any file is read.
				priorities.put(key.substring(PRIORITY_VALUE.length()), RelativePriority.valueOf(settings.getProperty(key)));
			}
		}

		// The routing.policy property names a file whose text is the JSON form of a Definition, as
		// DefinitionJsonTest writes and reads it.
		final XmlPredicateRoutingPolicy<TextMessage> policy = new XmlPredicateRoutingPolicy<>(
				XmlPredicateRoutingPolicy.Definition.valueOf(Files.readString(Path.of(settings.getProperty("routing.policy")))));
		// Holds at most 100 error lines and drops the oldest when full, so after many failures
		// only the last 100 are printed.
		final DiscardingMemoryChannel<String> errors = new DiscardingMemoryChannel<>(100);
		// The lambda returns the same live map on every call. The 16 sits where the broker test
		// passes 2 and checks that the compiled-XPath cache never grows past it.
		final OneToOnePacketLogic<TextMessage, TextMessage> broker =
				new VtdBrokerLogic<TextMessage>(() -> subscriptions, 16, errors).getLogic();
		// The copy is the instance that gets used, and its range is set on the next line before
		// the first assessment.
		final PriorityAssessor<TextMessage> assessor = new XPathAssessor<TextMessage>(
				settings.getProperty("priority.xpath"), priorities,
				RelativePriority.valueOf(settings.getProperty("priority.default"))).copy();
		// With the range 0 to 10, the level at ordinal o maps to 10*o/4 in integer arithmetic:
		// LOWEST 0, LOW 2, NORMAL 5, HIGH 7, HIGHEST 10.
		assessor.setPriorityRange(new PriorityRange(0, 10));

		System.out.println(policy);
		System.out.println(assessor.getPolicyReport());
		System.out.println("channels: " + policy.listOutputChannelIdsRequired());

		for (int i = 1; i < args.length; i++) {
			final Path file = Path.of(args[i]);
			final String name = file.getFileName().toString();
			// Only a ".xml" file name gives an XML MIME type; with "text/plain" the policy returns
			// "" and the broker records no subscribers. Every packet gets the message.format
			// property as its format, which rules with a schema name are checked against.
			final InformationPacket<TextMessage> packet = new InformationPacket<>(new Information<>(
					new TextMessage(Files.readString(file)), name.endsWith(".xml") ? "text/xml" : "text/plain",
					settings.getProperty("message.format")));
			// Assessing first means the priority printed after brokering is the assessed value.
			assessor.assessAndAnnotate(packet);
			final String channel = policy.selectChannel(packet);
			final String line = name + ": channel=" + channel;
			try {
				// An XPath that does not compile makes process throw ServiceLogicRuntimeException,
				// which the catch below reports; broken XML instead yields no subscribers and an
				// error line.
				final InformationPacket<TextMessage> brokered = broker.process(packet);
				System.out.println(line + " subscribers=" + brokered.getSubscriptionIds() + " priority=" + brokered.getPriority());
			} catch (RuntimeException e) {
				System.out.println(line + " priority=" + packet.getPriority() + " brokering failed: " + e.getMessage());
			}
		}

		// Drains the channel until poll returns null, which happens once it is empty.
		for (String error = errors.poll(); error != null; error = errors.poll()) {
			System.out.println("error: " + error);
		}
		// The broker's cleanup is the step that empties its compiled-XPath cache, as the broker
		// test checks.
		broker.cleanup();
		assessor.cleanup();
	}
}
