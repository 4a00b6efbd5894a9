// Stand-in for the specification model: a plain holder of what the caller puts in.
package org.ow2.dsrg.fm.tbplib.resolved;

public class ConstantRef {
	private final String name;

	public ConstantRef(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
