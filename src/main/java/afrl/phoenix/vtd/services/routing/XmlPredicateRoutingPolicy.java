/*
 * Picks an output channel name for a packet by parsing its XML text message with a per-thread
 * VTD-XML parser and testing each rule's compiled XPath predicate in list order; the first
 * matching rule's channel wins, otherwise the definition's default channel is used. A packet that
 * is not an XML text message gets an empty string. Definition holds the ordered rules and the
 * default channel, precomputes its hash and size estimate, and converts to and from JSON through
 * toJSONString and valueOf. Each Rule compiles its predicate when it is built, and that one
 * compiled AutoPilot is shared by every caller of selectChannel.
 */
package afrl.phoenix.vtd.services.routing;

import afrl.phoenix.core.Data;
import afrl.phoenix.core.MetadataConstants;
import afrl.phoenix.framework.managers.output.RoutingPolicy;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.information.messages.TextMessage;
import afrl.phoenix.util.OrderedJSONContainerFactory;

import com.ximpleware.AutoPilot;
import com.ximpleware.ParseException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathParseException;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.msgpack.core.MessagePacker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Maps XPath predicates to OutputChannel names. Only InformationPackets containing XML messages
 * will be tested against the predicates. Searches the Rule list for the proper channel name, and
 * selects the first match found. Otherwise returns the default channel name.
 * </p>
 *
 * @param <O> the Message type routed by this policy
 */
public final class XmlPredicateRoutingPolicy<O extends Message> implements RoutingPolicy<O> {

	private static final Logger LOGGER = LoggerFactory.getLogger(XmlPredicateRoutingPolicy.class);
	/**
	 * Each thread gets its own VTDGen, created lazily on its first get(), because setDoc and parse
	 * keep per-document state in the generator, and concurrent selectChannel calls must not
	 * overwrite each other's document.
	 */
	private final ThreadLocal<VTDGen> vg = new ThreadLocal<VTDGen>() {
		// Override initialValue() to define instance-specific initial value
		@Override
		protected VTDGen initialValue() {
			return new VTDGen();
		}
	};
	private final Definition policyDefinition;
	/**
	 * Built once in the constructor from the definition's JSON, so toString returns it without
	 * re-serializing the rules.
	 */
	private final String policyReport;

	public XmlPredicateRoutingPolicy(final Definition policyDefinition) {
		super();
		Objects.requireNonNull(policyDefinition, "XmlPredicateRoutingPolicy cannot be initialized with NULL Definition!");
		this.policyDefinition = policyDefinition;
		this.policyReport = "RoutingPolicy: " + this.getClass() + '\n'
							+   "Rules map XPath predicates to OutputChannel IDs.\n"
							+   "Only InformationPackets containing XML messages will be tested against the predicates.\n"
							+   "Searches the Rule list for the proper channel name, and selects the first match found.\n"
							+   "Otherwise returns the default channel name.\n"
							+   this.policyDefinition.toJSONString() + '\n';
	}


	/**
	 * Returns an empty string when validatePacketForEvaluation rejects the packet. Returns the
	 * default channel when parsing fails or no rule matches. Example: rules (schema "", p1, "A")
	 * and (schema "S", p2, "B"), with a packet of format "s" where p1 is false and p2 is true: the
	 * first rule is tested and fails, the second passes the case-insensitive schema check and
	 * matches, so the result is "B".
	 */
	public String selectChannel(final InformationPacket<O> info) {
		String channelId = "";

		if (this.validatePacketForEvaluation(info)) {

			final VTDNav xmlDocument = this.parse(info);
			if (xmlDocument != null) {
				final Iterator<Definition.Rule> ruleIterator = this.policyDefinition.listRules().iterator();
				// The search stops at the first rule that sets a non-empty channel. A matching
				// rule whose channel name is empty leaves channelId empty, so later rules are
				// still tried.
				while (channelId.isEmpty() && ruleIterator.hasNext()) {
					final Definition.Rule rule = ruleIterator.next();
					// An empty schemaName applies the rule to every message format. Otherwise the
					// packet's format must equal it, ignoring case.
					if (rule.schemaName.isEmpty() || info.getInformation().getMessageFormat().equalsIgnoreCase(rule.schemaName)) {
						// The compiled predicate is shared by all threads, so it is bound, evaluated
						// and reset under its own lock.
						synchronized (rule.getCompiledXpathPredicate()) {
							rule.getCompiledXpathPredicate().bind(xmlDocument);
							if (rule.getCompiledXpathPredicate().evalXPathToBoolean()) {
								channelId = rule.getChannelName();
							}
							// Resetting after each evaluation leaves the shared predicate ready
							// for the next bind, by this thread or another.
							rule.getCompiledXpathPredicate().resetXPath();
						}
					}
				}
			}
			// Also reached when parse returned null, so an unparsable XML message still goes to
			// the default channel.
			if (channelId.isEmpty()) {
				channelId = this.policyDefinition.getDefaultChannel();
			}
		}

		return channelId;
	}

	/**
	 * Determines whether or not the InformationPacket should be evaluated against rules predicates.
	 *
	 * @param packet The InformationPacket which will be tested. Will not be empty.
	 * @return boolean indicating success
	 */
	protected boolean validatePacketForEvaluation(final InformationPacket<O> packet) {

		// A packet without a message is rejected before its type or MIME is inspected.
		if (packet.getInformation().getMessage() == null) {
			return false;
		}

		// Both the message class and the MIME type must indicate XML text. A TextMessage with a
		// non-XML MIME type is not tested.
		return packet.getInformation().getMessage() instanceof TextMessage &&
			   MetadataConstants.TextMediaTypes.isXML(packet.getInformation().getMIME());
	}

	/**
	 * Returns null when the bytes are not well-formed XML. The error is only logged, and
	 * selectChannel then falls back to the default channel.
	 */
	protected VTDNav parse(final InformationPacket<O> packet) {

		VTDNav xmlDocument = null;

		try {
			final VTDGen docParser = this.vg.get();
			docParser.setDoc(packet.getInformation().getMessage().getBytes());
			docParser.parse(false);
			xmlDocument = docParser.getNav();
			// The navigator has already been taken from the generator, and clearing prepares this
			// thread's generator for the next setDoc.
			docParser.clear();

		} catch (ParseException e) {
			final String errorMessage = "XML message could not be parsed! \n" + e.getMessage() +
										"\n" + packet.getInformation().getMessage().toString();
			LOGGER.error(errorMessage);
		}

		return xmlDocument;
	}

	public Set<String> listOutputChannelIdsRequired() {
		// Every rule's channel plus the default channel, with duplicates collapsed by the set.
		return this.policyDefinition.listChannels();
	}

	@Override
	public String toString() {
		return this.policyReport;
	}

	/**
	 * Ordered list of Rules plus a default channel name.
	 */
	public static final class Definition implements Data {

		/**
		 * JSON field names used by getJsonFieldMap and read back by valueOf.
		 */
		public static final String CLASS = "CLASS";
		public static final String RULES = "RULES";
		public static final String DEFAULT_CHANNEL = "DEFAULT_CHANNEL";

		private final Set<String> channelNames;
		private final String defaultChannelName;
		private final List<Definition.Rule> rules;


		/**
		 * Both values are computed once in the constructor, which is possible because every field
		 * they depend on is final.
		 */
		private final int sizeInBytes;
		private final int hashcode;
		/**
		 * Counts the two int fields hashcode and sizeInBytes, at 4 bytes each.
		 */
		private static final int HASHCODE_AND_SIZEINBYTES_FIELD_SIZE = 8;

		/**
		 * Rejects a null rule list, any null rule, and a null or empty default channel. Example
		 * size: one rule with schema "S", predicate "/a" and channel "B" has a rule size of
		 * 1+2+1+8 = 12. Adding the channel length 1 gives 13, and the default "D" adds 1+8, for a
		 * total of 22.
		 */
		public Definition(final List<Definition.Rule> rules,
		                  final String defaultChannelName) {
			super();
			this.channelNames = new HashSet<>();
			// A one-element array is used because the lambda below can only capture effectively
			// final locals, yet the total must be updated for each rule.
			final int[] sizeOfTheRules = {0};
			this.rules = new ArrayList<>();
			Objects.requireNonNull(rules, "Definition cannot be initialized with NULL Rule List!");
			rules.forEach((rule) -> {
				Objects.requireNonNull(rule, "Definition cannot be initialized with NULL Rule!");
				this.channelNames.add(rule.getChannelName());
				sizeOfTheRules[0] += rule.estimateMemoryFootprintInBytes() + rule.getChannelName().length();
			});
			// The rule references are copied into this Definition's own list, so later changes to
			// the caller's list do not alter the routing order.
			this.rules.addAll(rules);

			Objects.requireNonNull(defaultChannelName, "Definition cannot be initialized with NULL Default Channel Name!");
			// An empty default could not be told apart from the empty string that selectChannel
			// returns for packets that are not XML.
			if (defaultChannelName.isEmpty()) {
				throw new IllegalArgumentException("Definition cannot be initialized with Empty Default Channel Name!");
			}
			this.defaultChannelName = defaultChannelName;
			this.channelNames.add(this.defaultChannelName);

			// Hashes the same three fields that equals compares, keeping hashCode consistent with
			// equals.
			this.hashcode = Objects.hash(this.channelNames, this.defaultChannelName, this.rules);
			this.sizeInBytes = sizeOfTheRules[0] + defaultChannelName.length() +
								HASHCODE_AND_SIZEINBYTES_FIELD_SIZE;
		}


		/**
		 * Read-only view in the evaluation order used by selectChannel.
		 */
		public List<Definition.Rule> listRules(){
			return Collections.unmodifiableList(this.rules);
		}

		public Set<String> listChannels(){
			return Collections.unmodifiableSet(this.channelNames);
		}


		public String getDefaultChannel() {
			return this.defaultChannelName;
		}

		public void writeJSONString(final Writer out) throws IOException {
			JSONValue.writeJSONString(this.getJsonFieldMap(), out);
		}

		public String toJSONString() {
			return JSONValue.toJSONString(this.getJsonFieldMap());
		}

		private Map<String, Object> getJsonFieldMap() {
			// LinkedHashMap keeps the JSON keys in insertion order: CLASS, RULES, then
			// DEFAULT_CHANNEL.
			final Map map = new LinkedHashMap();
			map.put(CLASS, this.getClass().getCanonicalName());
			map.put(RULES, this.rules);
			map.put(DEFAULT_CHANNEL, this.defaultChannelName);
			return map;
		}

		public int estimateMemoryFootprintInBytes() {
			return this.sizeInBytes;
		}

		public byte[] getBytes() {
			// Encodes with the platform default charset, so the bytes can differ between JVMs with
			// different defaults.
			return this.toJSONString().getBytes(Charset.defaultCharset());
		}

		/**
		 * A null string throws NullPointerException, an empty one IllegalArgumentException, and
		 * malformed JSON the json-simple ParseException. A valid string is parsed into ordered
		 * containers and handed to the map overload.
		 */
		@SuppressWarnings({"unchecked"})
		public static Definition valueOf(final String jsonXmlPredicateRoutingPolicyDefinition)
				throws XPathParseException, org.json.simple.parser.ParseException {
			Objects.requireNonNull(jsonXmlPredicateRoutingPolicyDefinition, "Cannot parse a NULL JSON String into a XmlPredicateRoutingPolicy.Definition!");
			if (jsonXmlPredicateRoutingPolicyDefinition.isEmpty()) {
				throw new IllegalArgumentException("Cannot parse an Empty JSON String into a XmlPredicateRoutingPolicy.Definition!");
			}

			final JSONParser parser = new JSONParser();
			final Map<String, Object> map = (Map<String, Object>) parser.parse(jsonXmlPredicateRoutingPolicyDefinition, new OrderedJSONContainerFactory());
			return valueOf(map);
		}

		/**
		 * The CLASS entry must name exactly this class. Each rule map is decoded by Rule.valueOf,
		 * which compiles its predicate, so a single invalid XPath makes the whole definition fail
		 * with XPathParseException.
		 */
		@SuppressWarnings({"unchecked"})
		public static Definition valueOf(final Map<String, Object> map)
				throws XPathParseException {
			Objects.requireNonNull(map, "Cannot parse a NULL JSON field Map into a XmlPredicateRoutingPolicy.Definition!");
			if (map.isEmpty()) {
				throw new IllegalArgumentException("Cannot parse an Empty JSON field Mapinto a XmlPredicateRoutingPolicy.Definition!");
			}

			final Object className = map.get(CLASS);
			// A missing CLASS entry is null, which also fails this check and raises
			// DataBindingException.
			if (!Definition.class.getCanonicalName().equals(className)) {
				throw new Data.DataBindingException(Definition.class.getCanonicalName() + " class cannot decode a message for class " + className + "!", new ClassCastException());
			}

			final List<Map<String, Object>> rulesObj = (List<Map<String, Object>>) map.get(RULES);
			final String channelName = (String) map.get(DEFAULT_CHANNEL);
			final List<Definition.Rule> rules = new ArrayList<>(rulesObj.size());
			for (final Map<String, Object> rule : rulesObj) {
				rules.add(Definition.Rule.valueOf(rule));
			}

			return new Definition(rules, channelName);
		}

		@Override
		public int hashCode() {
			return this.hashcode;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == null) {
				return false;
			}
			// Requires the exact same runtime class, not just any Data implementation.
			if (this.getClass() != obj.getClass()) {
				return false;
			}
			final Definition other = (Definition) obj;

			return Objects.equals(this.channelNames, other.channelNames) &&
				   Objects.equals(this.defaultChannelName, other.defaultChannelName) &&
				   Objects.equals(this.rules, other.rules);
		}

		public void writeMsgPack(final MessagePacker packer) {
			// Always throws: this type supports only JSON encoding.
			throw new UnsupportedOperationException("writeMsgPack not supported for XmlPredicateRoutingPolicy Definition!");
		}

		/**
		 * Maps a compiled XPath predicate, optionally restricted to a schema name, to a channel name.
		 */
		public static final class Rule implements Data {

			public static final String CLASS = "CLASS";
			public static final String SCHEMA_NAME = "SCHEMA_NAME";
			public static final String XPATH_PREDICATE = "XPATH_PREDICATE";
			public static final String CHANNEL_NAME = "CHANNEL_NAME";

			private final String schemaName;
			private final String predicate;
			/**
			 * Compiled once and then shared by all threads. selectChannel serializes its use by
			 * synchronizing on this object.
			 */
			private final AutoPilot compiledPredicate;
			private final String channelName;

			private final int sizeInBytes;
			private final int hashcode;
			private static final int HASHCODE_AND_SIZEINBYTES_FIELD_SIZE = 8;

			/**
			 * Fields are checked in order: schemaName, xpathPredicate, then channelName. A null
			 * schemaName therefore throws before any compilation happens. Compiling in the
			 * constructor means a syntactically invalid predicate throws XPathParseException, and
			 * no Rule is ever created for it.
			 */
			public Rule(final String schemaName,
			            final String xpathPredicate,
			            final String channelName)
					throws XPathParseException {
				super();

				Objects.requireNonNull(schemaName, "Rule must refer to a non-NULL schemaName!");
				this.schemaName = schemaName;

				Objects.requireNonNull(xpathPredicate, "Rule must refer to a non-NULL xpathPredicate!");
				this.compiledPredicate = new AutoPilot();
				this.compiledPredicate.selectXPath(xpathPredicate);
				this.predicate = xpathPredicate;

				Objects.requireNonNull(channelName, "Rule must refer to a non-NULL channelName!");
				this.channelName = channelName;

				// Hashes the compiled expression string rather than the raw predicate, matching
				// equals. Example size: schema "", predicate "/a/b" and channel "X" give 0+4+1+8 =
				// 13.
				this.hashcode = Objects.hash(this.schemaName, this.compiledPredicate.getExprString(), this.channelName);
				this.sizeInBytes = schemaName.length() + xpathPredicate.length() + channelName.length()
							+ HASHCODE_AND_SIZEINBYTES_FIELD_SIZE;

			}

			public String getSchemaName() {
				return this.schemaName;
			}

			public AutoPilot getCompiledXpathPredicate() {
				return this.compiledPredicate;
			}

			public String getXpathPredicate() {
				return this.predicate;
			}

			public String getChannelName() {
				return this.channelName;
			}

			public void writeJSONString(final Writer out) throws IOException {
				JSONValue.writeJSONString(this.getJsonFieldMap(), out);
			}

			public String toJSONString() {
				return JSONValue.toJSONString(this.getJsonFieldMap());
			}

			private Map<String, Object> getJsonFieldMap() {
				final Map map = new LinkedHashMap();
				map.put(CLASS, this.getClass().getCanonicalName());
				map.put(SCHEMA_NAME, this.schemaName);
				// Serializes the compiled expression string, while getXpathPredicate returns the
				// raw input. Decoding with valueOf compiles this serialized string again.
				map.put(XPATH_PREDICATE, this.compiledPredicate.getExprString());
				map.put(CHANNEL_NAME, this.channelName);
				return map;
			}

			public int estimateMemoryFootprintInBytes() {
				return this.sizeInBytes;
			}

			public byte[] getBytes() {
				return this.toJSONString().getBytes(Charset.defaultCharset());
			}

			/**
			 * Same null, empty and malformed-JSON handling as Definition.valueOf(String), after
			 * which the map overload is applied.
			 */
			@SuppressWarnings({"unchecked"})
			public static Rule valueOf(final String jsonXmlPredicateRoutingPolicyDefinitionRule)
					throws org.json.simple.parser.ParseException, XPathParseException {
				Objects.requireNonNull(jsonXmlPredicateRoutingPolicyDefinitionRule, "Cannot parse a NULL JSON String into a XmlPredicateRoutingPolicy.Definition.Rule!");
				if (jsonXmlPredicateRoutingPolicyDefinitionRule.isEmpty()) {
					throw new IllegalArgumentException("Cannot parse an Empty JSON String into a XmlPredicateRoutingPolicy.Definition.Rule!");
				}

				final JSONParser parser = new JSONParser();
				final Map<String, Object> map = (Map<String, Object>) parser.parse(jsonXmlPredicateRoutingPolicyDefinitionRule, new OrderedJSONContainerFactory());
				return valueOf(map);
			}

			public static Rule valueOf(final Map<String, Object> map)
					throws XPathParseException {
				Objects.requireNonNull(map, "Cannot parse a NULL JSON field Map into a XmlPredicateRoutingPolicy.Definition.Rule!");
				if (map.isEmpty()) {
					throw new IllegalArgumentException("Cannot parse an Empty JSON field Mapinto a XmlPredicateRoutingPolicy.Definition.Rule!");
				}

				final Object className = map.get(CLASS);
				if (!Rule.class.getCanonicalName().equals(className)) {
					throw new Data.DataBindingException(Rule.class.getCanonicalName() + " class cannot decode a message for class " + className + "!", new ClassCastException());
				}

				// Missing keys yield null here, and the constructor then rejects them with its
				// NullPointerException messages.
				final String schemaName = (String) map.get(SCHEMA_NAME);
				final String xpathPredicate = (String) map.get(XPATH_PREDICATE);
				final String channelName = (String) map.get(CHANNEL_NAME);

				return new Rule(schemaName, xpathPredicate, channelName);
			}

			@Override
			public int hashCode() {
				return this.hashcode;
			}

			@Override
			public boolean equals(final Object obj) {
				if (obj == null) {
					return false;
				}
				if (this.getClass() != obj.getClass()) {
					return false;
				}
				final Definition.Rule other = (Definition.Rule) obj;

				// Two rules are equal when their schema, compiled expression string and channel
				// all match, whatever AutoPilot instances they hold.
				return Objects.equals(this.schemaName, other.schemaName) &&
					   Objects.equals(this.compiledPredicate.getExprString(), other.compiledPredicate.getExprString()) &&
					   Objects.equals(this.channelName, other.channelName);
			}

			public void writeMsgPack(final MessagePacker packer) {
				// Always throws, just like the Definition's version.
				throw new UnsupportedOperationException("writeMsgPack not supported for XmlPredicateRoutingPolicy Rule!");
			}
		}
	}
}
