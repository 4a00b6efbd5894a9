// Stand-in for the specification model: a plain holder of what the caller puts in.
package org.ow2.dsrg.fm.tbplib.ltsa;

import java.util.ArrayList;
import java.util.List;

/**
 * An automaton state with its outgoing edges, filled by the caller.
 */
public class State {
	private final List<Edge> edges = new ArrayList<Edge>();
	private boolean marked = false;

	public List<Edge> getEdges() {
		return edges;
	}

	public boolean isMarked() {
		return marked;
	}

	public void Mark() {
		marked = true;
	}

	public void Unmark() {
		marked = false;
	}
}
