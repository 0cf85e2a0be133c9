// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.framework.logic;

/**
 * A service's logic. Each worker runs its own instance, made by getLogic().
 */
public interface ServiceLogic {

	boolean cleanup();

	ServiceLogic getLogic() throws ServiceLogicConstructionException;

	class ServiceLogicRuntimeException extends RuntimeException {

		public ServiceLogicRuntimeException(final Throwable cause) {
			super(cause);
		}
	}

	class ServiceLogicConstructionException extends Exception {
	}
}
