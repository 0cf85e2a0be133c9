// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.services.transformation.priority;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.List;

/**
 * Sets the priority of each packet.
 */
public interface PriorityAssessor<M extends Message> {

	void assessAndAnnotate(InformationPacket<M> information);

	void setPolicies(List<PrioritizationPolicy<M>> policies);

	String getPolicyReport();

	void setPriorityRange(PriorityRange range);

	boolean cleanup();

	PriorityAssessor<M> copy();
}
