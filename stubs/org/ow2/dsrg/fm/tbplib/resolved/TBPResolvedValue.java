// Stand-in for the specification model: a plain holder of what the caller puts in.
package org.ow2.dsrg.fm.tbplib.resolved;

import org.ow2.dsrg.fm.tbplib.resolved.events.TBPResolvedEmit;

/**
 * Either a constant or the result of a method call.
 */
public class TBPResolvedValue {
	private final ConstantRef reference;
	private final TBPResolvedEmit methodCall;

	public TBPResolvedValue(ConstantRef reference) {
		this.reference = reference;
		this.methodCall = null;
	}

	public TBPResolvedValue(TBPResolvedEmit methodCall) {
		this.reference = null;
		this.methodCall = methodCall;
	}

	public boolean isReference() {
		return reference != null;
	}

	public ConstantRef getReference() {
		return reference;
	}

	public boolean isMethodCall() {
		return methodCall != null;
	}

	public TBPResolvedEmit getMethodCall() {
		return methodCall;
	}
}
