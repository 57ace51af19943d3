package com.zentetix.miacore.junctions;

/**
 * A component whose signals can be linked to other components' receptors.
 */
public interface Junctionable {
	/**
	 * Builds the runtime signals and receptors from the class annotations of objectInstance.
	 */
	void makeJunctionable(Object objectInstance);

	/**
	 * Adds the signals and receptors known only at run time.
	 */
	void makeJunctionableAtRuntime(Object objectInstance);

	boolean shouldDisableJunctions();

	/**
	 * Delivers value to every receptor linked to the signal fired under this name.
	 */
	void fireSignal(String name, Object value);

	Signal.Runtime getSignalExplById(String id);

	Signal.Runtime getSignalExplByName(String name);

	Receptor.Runtime getReceptorExplById(String id);

	Receptor.Runtime getReceptorExplByName(String name);
}
