// Stand-in for the specification model: a plain holder of what the caller puts in.
package org.ow2.dsrg.fm.tbplib.ltsa;

public class LTSAAutomaton {
	private final State start;
	private final State fin;

	public LTSAAutomaton(State start, State fin) {
		this.start = start;
		this.fin = fin;
	}

	public State getStart() {
		return start;
	}

	public State getFin() {
		return fin;
	}
}
