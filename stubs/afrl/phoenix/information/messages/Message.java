// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.information.messages;

public interface Message {

	byte[] getBytes();
}
