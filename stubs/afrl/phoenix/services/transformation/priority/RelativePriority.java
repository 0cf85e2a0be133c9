// Stand-in for the host framework's API, not part of the plug-ins: only what they call.
package afrl.phoenix.services.transformation.priority;

/**
 * Priority levels, lowest first.
 */
public enum RelativePriority {
	LOWEST, LOW, NORMAL, HIGH, HIGHEST
}
