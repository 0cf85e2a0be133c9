package afrl.phoenix.vtd.services.brokering;

import afrl.phoenix.channel.DiscardingMemoryChannel;
import afrl.phoenix.core.Expression;
import afrl.phoenix.core.MetadataConstants;
import afrl.phoenix.framework.components.ErrorChannelLogger;
import afrl.phoenix.framework.logic.OneToOnePacketLogic;
import afrl.phoenix.framework.logic.ServiceLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.information.messages.TextMessage;
import afrl.phoenix.services.brokering.AbstractBrokerLogic;
import afrl.phoenix.services.subscription.SubscriptionRetrievalInterface;
import afrl.phoenix.util.MapUtils;

import com.ximpleware.AutoPilot;
import com.ximpleware.ParseException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathParseException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A broker Logic implementation which evaluates XPath Expressions against InformationPackets
 * containing XML messages.
 * Uses a bounded Map to cache compiled XPath expressions for faster future evaluations.
 *
 * @param <M> the Message type handled by this Logic
 */
public final class VtdBrokerLogic<M extends Message> extends AbstractBrokerLogic<M> {

	private static final Logger LOGGER = LoggerFactory.getLogger(VtdBrokerLogic.class);

	private final ErrorChannelLogger channelLogger;

	public static final String EXPRESSION_TYPE = "XPATH";

	public static final String STAR_PREDICATE = "*";
	public static final String SLASH_SLASH_STAR_PREDICATE = "//*";
	public static final String ANY = "*";

	/**
	 * One parser is reused for every packet. The navigator it produces is kept in xmlDocument
	 * between validatePacketForEvaluation and evaluate, so an instance can work on only one packet
	 * at a time.
	 */
	private final VTDGen vg = new VTDGen();

	private VTDNav xmlDocument = null;

	// Cache for Pre-compiled XPaths
	protected final Map<String, AutoPilot> cachedXPaths; // expression-to->xpath
	private final int maxXPathCacheSize;

	public VtdBrokerLogic(final SubscriptionRetrievalInterface subscriptions,
	                      final int maxXPathCacheSize) {
		this(subscriptions, maxXPathCacheSize, ErrorChannelLogger.NO_ERROR_CHANNEL);
	}

	public VtdBrokerLogic(final SubscriptionRetrievalInterface subscriptions,
	                      final int maxXPathCacheSize,
	                      final DiscardingMemoryChannel<String> errorChannel) {
		super(VtdBrokerLogic.class.getSimpleName(),
		      EXPRESSION_TYPE,
		      subscriptions);
		// Zero is accepted here; only negative sizes are rejected.
		if (maxXPathCacheSize < 0) {
			throw new IllegalArgumentException("Cannot configure XPath Cache Size to less than zero!");
		}
		this.maxXPathCacheSize = maxXPathCacheSize;
		this.cachedXPaths = new HashMap<>(this.maxXPathCacheSize);

		this.channelLogger = new ErrorChannelLogger(VtdBrokerLogic.class,errorChannel);
	}

	/**
	 * Determines whether or not the InformationPacket should be evaluated against predicates.
	 *
	 * @param packet The InformationPacket which will be tested. Will not be empty.
	 * @return boolean indicating success
	 */
	protected boolean validatePacketForEvaluation(final InformationPacket<M> packet) {

		if (packet.getInformation().getMessage() == null) {
			return false;
		}

		// Only text messages with an XML MIME type are parsed. Any other packet clears xmlDocument
		// and is not evaluated.
		final boolean valid = packet.getInformation().getMessage() instanceof TextMessage &&
		                      MetadataConstants.TextMediaTypes.isXML(packet.getInformation().getMIME());
		if (valid) {
			try {
				// The packet is parsed once here, so evaluate can run every subscription
				// expression against the same navigator. The document is parsed without namespace
				// awareness.
				this.vg.setDoc(packet.getInformation().getMessage().getBytes());
				this.vg.parse(false);
				this.xmlDocument = this.vg.getNav();
				// Clearing the generator readies it for the next document; the navigator already
				// taken still holds this one.
				this.vg.clear();

			} catch (ParseException e) {
				final String errorMessage = "XML message could not be parsed! \n" + e.getMessage() +
				                            "\n" + packet.getInformation().getMessage().toString();
				LOGGER.error(errorMessage);
				this.channelLogger.log(errorMessage);
				return false;
			}
		} else {
			this.xmlDocument = null;
		}

		return valid;
	}

	/**
	 * Determine if the Expression matches the Information contained in the InformationPacket. The
	 * InformationPacket has previously been tested by the validatePacketForEvaluation() method, so the
	 * Logic Implementation can assume it will contain all data required to evaluate the Expression.
	 *
	 * @param expression The Expression which will be tested
	 * @param packet     The InformationPacket which will be tested
	 * @return boolean indicating success
	 */
	public boolean evaluate(final Expression expression,
	                        final InformationPacket<M> packet) {

		final String xpathExpression = expression.getExpression();

		// Performance optimizations -- always true & can skip syntax parsing or Cache search.
		if (ANY.equals(xpathExpression) || SLASH_SLASH_STAR_PREDICATE.equals(xpathExpression) || xpathExpression.isEmpty()) {
			return true;
		}

		AutoPilot compiledXpath = this.cachedXPaths.get(xpathExpression);
		if (compiledXpath == null) {
			try {
				compiledXpath = new AutoPilot();
				compiledXpath.selectXPath(xpathExpression);

				// Cache the XPath expression for possible future use . . .
				if (this.cachedXPaths.size() + 1 > this.maxXPathCacheSize) {
					MapUtils.removeRandomMapEntry(this.cachedXPaths, this.maxXPathCacheSize);
				}
				this.cachedXPaths.put(xpathExpression, compiledXpath);

			} catch (XPathParseException e) {
				final String errorMessage = "XPath Predicate: " + xpathExpression + " could not be compiled! "
				                            + e.getMessage();
				LOGGER.error(errorMessage);
				this.channelLogger.log(errorMessage);
				// An expression that fails to compile is never cached, so each later evaluation of
				// it compiles it again and throws again.
				throw new ServiceLogic.ServiceLogicRuntimeException(e);
			}
		}
		compiledXpath.bind(this.xmlDocument);
		final boolean success = compiledXpath.evalXPathToBoolean();
		// The cached AutoPilot is reset so it can be bound to the next document.
		compiledXpath.resetXPath();

		return success;
	}


	/**
	 * The new instance shares the subscriptions, cache bound and error channel, but gets its own
	 * parser and parsed-document state.
	 */
	@Override
	public OneToOnePacketLogic<M,M> getLogic() throws ServiceLogic.ServiceLogicConstructionException {
		// the new Logic Object starts with its own empty XPath cache
		return new VtdBrokerLogic<>(super.getSubscriptions(),
		                            this.maxXPathCacheSize,
		                            this.channelLogger.getChannel());
	}

	@Override
	public boolean cleanup() {
		super.cleanup();
		// This drops the last parsed document and every compiled expression; the cache bound is
		// kept.
		this.xmlDocument = null;
		this.cachedXPaths.clear();
		return true;
	}
}
