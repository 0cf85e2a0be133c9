// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.framework.managers.output;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

import java.util.Set;

/**
 * Picks the output channel of each packet.
 */
public interface RoutingPolicy<O extends Message> {

	String selectChannel(InformationPacket<O> info);

	Set<String> listOutputChannelIdsRequired();
}
