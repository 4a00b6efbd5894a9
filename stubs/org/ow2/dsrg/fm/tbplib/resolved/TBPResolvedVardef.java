// Stand-in for the specification model: a plain holder of what the caller puts in.
package org.ow2.dsrg.fm.tbplib.resolved;

import org.ow2.dsrg.fm.tbplib.util.Typedef;

public class TBPResolvedVardef {
	private final Typedef type;
	private final String initialValue;

	public TBPResolvedVardef(Typedef type, String initialValue) {
		this.type = type;
		this.initialValue = initialValue;
	}

	public Typedef getType() {
		return type;
	}

	public String getInitialValue() {
		return initialValue;
	}
}
