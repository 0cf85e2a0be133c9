// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.services.transformation.priority;

import afrl.phoenix.information.messages.Message;

public interface PrioritizationPolicy<M extends Message> {
}
