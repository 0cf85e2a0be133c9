// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.services.brokering;

import afrl.phoenix.core.Expression;
import afrl.phoenix.framework.logic.OneToOnePacketLogic;
import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.services.subscription.SubscriptionRetrievalInterface;

import java.util.Map;

/**
 * Brokers each packet to the subscriptions whose expression, of this logic's type, it matches.
 */
public abstract class AbstractBrokerLogic<M extends Message> implements OneToOnePacketLogic<M, M> {

	private final String expressionType;
	private final SubscriptionRetrievalInterface subscriptions;

	/**
	 * @param name the logic's name, which this stand-in does not use
	 */
	protected AbstractBrokerLogic(final String name,
	                              final String expressionType,
	                              final SubscriptionRetrievalInterface subscriptions) {
		this.expressionType = expressionType;
		this.subscriptions = subscriptions;
	}

	public SubscriptionRetrievalInterface getSubscriptions() {
		return this.subscriptions;
	}

	protected abstract boolean validatePacketForEvaluation(InformationPacket<M> packet);

	public abstract boolean evaluate(Expression expression, InformationPacket<M> packet);

	/**
	 * Validates the packet once, then records on it the id of every subscription of this logic's
	 * expression type whose expression it matches.
	 */
	@Override
	public InformationPacket<M> process(final InformationPacket<M> packet) {
		if (this.validatePacketForEvaluation(packet)) {
			for (final Map.Entry<String, Expression> subscription : this.subscriptions.retrieveSubscriptions().entrySet()) {
				final Expression expression = subscription.getValue();
				if (this.expressionType.equals(expression.getType()) && this.evaluate(expression, packet)) {
					packet.addSubscriptionId(subscription.getKey());
				}
			}
		}
		return packet;
	}

	@Override
	public boolean cleanup() {
		return true;
	}
}
