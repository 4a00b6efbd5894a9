// Stand-in for the specification model: a plain holder of what the caller puts in.
package org.ow2.dsrg.fm.tbplib.ltsa;

/**
 * An edge to its target state; the data is one of the resolved edge kinds.
 */
public class Edge {
	private final State target;
	private final Object data;

	public Edge(State target, Object data) {
		this.target = target;
		this.data = data;
	}

	public State getTarget() {
		return target;
	}

	public Object getData() {
		return data;
	}
}
