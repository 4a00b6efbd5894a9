// Stand-in for the specification model: a plain holder of what the caller puts in.
package org.ow2.dsrg.fm.tbplib.resolved;

import org.ow2.dsrg.fm.tbplib.parsed.MethodCall;

public class TBPResolvedUndefinedEmit {
	private final MethodCall methodCall;

	public TBPResolvedUndefinedEmit(MethodCall methodCall) {
		this.methodCall = methodCall;
	}

	public MethodCall getMethodCall() {
		return methodCall;
	}
}
