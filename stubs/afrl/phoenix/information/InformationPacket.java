// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.information;

import afrl.phoenix.information.messages.Message;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Information in transit, with its priority and the ids of the subscriptions it was brokered to.
 */
public class InformationPacket<M extends Message> {

	private final Information<M> information;
	private final Set<String> subscriptionIds = new LinkedHashSet<>();
	private int priority;

	public InformationPacket(final Information<M> information) {
		this.information = information;
	}

	public Information<M> getInformation() {
		return this.information;
	}

	public int getPriority() {
		return this.priority;
	}

	public void setPriority(final int priority) {
		this.priority = priority;
	}

	public void addSubscriptionId(final String id) {
		this.subscriptionIds.add(id);
	}

	public Set<String> getSubscriptionIds() {
		return Collections.unmodifiableSet(this.subscriptionIds);
	}
}
