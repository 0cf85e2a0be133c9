// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.services.subscription;

import afrl.phoenix.core.Expression;

import java.util.Map;

/**
 * Handed in by the program that loads the broker logic.
 */
public interface SubscriptionRetrievalInterface {

	/**
	 * @return the current subscriptions, id to Expression
	 */
	Map<String, Expression> retrieveSubscriptions();
}
