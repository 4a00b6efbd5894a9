// Stand-in for the specification model: a plain holder of what the caller puts in.
package org.ow2.dsrg.fm.tbplib.parsed;

public class MethodCall {
	private final String fullname;

	public MethodCall(String fullname) {
		this.fullname = fullname;
	}

	public String getFullname() {
		return fullname;
	}
}
