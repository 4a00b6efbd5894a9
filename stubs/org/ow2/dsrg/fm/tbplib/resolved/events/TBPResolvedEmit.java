// Stand-in for the specification model: a plain holder of what the caller puts in.
package org.ow2.dsrg.fm.tbplib.resolved.events;

import org.ow2.dsrg.fm.tbplib.resolved.util.Binding;

/**
 * A call of the bound method.
 */
public class TBPResolvedEmit {
	private final Binding binding;

	public TBPResolvedEmit(Binding binding) {
		this.binding = binding;
	}

	public Binding getBinding() {
		return binding;
	}
}
