// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.framework.logic;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;

/**
 * Logic that turns each packet into one packet.
 */
public interface OneToOnePacketLogic<I extends Message, O extends Message> extends ServiceLogic {

	InformationPacket<O> process(InformationPacket<I> packet);

	@Override
	OneToOnePacketLogic<I, O> getLogic() throws ServiceLogicConstructionException;
}
