package com.zentetix.miacore.junctions;

/**
 * Thrown by a receptor that a component declares but does not handle.
 */
public class ReceptorNotImplementedException extends RuntimeException {
	public ReceptorNotImplementedException(String className, String methodName) {
		super("Receptor " + methodName + " of " + className + " is not implemented");
	}
}
