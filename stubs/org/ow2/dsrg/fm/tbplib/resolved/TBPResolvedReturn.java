// Stand-in for the specification model: a plain holder of what the caller puts in.
package org.ow2.dsrg.fm.tbplib.resolved;

public class TBPResolvedReturn {
	private final ConstantRef returnValue;

	/**
	 * returnValue is null when the return carries no value.
	 */
	public TBPResolvedReturn(ConstantRef returnValue) {
		this.returnValue = returnValue;
	}

	public ConstantRef getReturnValue() {
		return returnValue;
	}
}
