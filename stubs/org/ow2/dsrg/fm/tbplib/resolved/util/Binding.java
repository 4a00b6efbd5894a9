// Stand-in for the specification model: a plain holder of what the caller puts in.
package org.ow2.dsrg.fm.tbplib.resolved.util;

/**
 * A method by its full name (interface.method). Compared by identity: a specification uses one
 * Binding object per method.
 */
public class Binding {
	private final String fullname;

	public Binding(String fullname) {
		this.fullname = fullname;
	}

	public String getFullname() {
		return fullname;
	}

	@Override
	public String toString() {
		return fullname;
	}
}
