package org.ow2.dsrg.fm.tbpjava.checker;

import java.util.Objects;

import org.ow2.dsrg.fm.tbplib.ltsa.Edge;
import org.ow2.dsrg.fm.tbplib.ltsa.LTSAAutomaton;
import org.ow2.dsrg.fm.tbplib.ltsa.State;
import org.ow2.dsrg.fm.tbplib.resolved.util.Binding;

/**
 * One position of one thread in one automaton. Immutable, and equal to any other that holds the
 * same automaton, state, binding, thread and edge, so it can serve as a map key.
 */
public final class AutomatonState {
	private final LTSAAutomaton automaton;
	private final State state;
	private final Binding binding;
	private final int threadNum;
	/**
	 * The edge taken to reach state, or null when the state was not reached over an edge.
	 */
	private final Edge edge;

	public AutomatonState(LTSAAutomaton automaton, State state, Binding binding, int threadNum) {
		this.automaton = automaton;
		this.state = state;
		this.binding = binding;
		this.threadNum = threadNum;
		this.edge = null;
	}

	/**
	 * The source's position moved over the edge: the next move starts at the edge's target.
	 */
	public AutomatonState(AutomatonState source, Edge edge) {
		this.automaton = source.automaton;
		this.state = edge.getTarget();
		this.binding = source.binding;
		this.threadNum = source.threadNum;
		this.edge = edge;
	}

	public AutomatonState(AutomatonState source, State state) {
		this.automaton = source.automaton;
		this.state = state;
		this.binding = source.binding;
		this.threadNum = source.threadNum;
		this.edge = null;
	}

	public LTSAAutomaton getAutomaton() {
		return this.automaton;
	}

	public State getState() {
		return this.state;
	}

	public Edge getEdge() {
		return this.edge;
	}

	public int getThreadNum() {
		return this.threadNum;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AutomatonState))
			return false;
		AutomatonState other = (AutomatonState)obj;
		return Objects.equals(this.automaton, other.automaton) && Objects.equals(this.state, other.state)
			&& Objects.equals(this.binding, other.binding) && this.threadNum == other.threadNum
			&& Objects.equals(this.edge, other.edge);
	}

	@Override
	public int hashCode() {
		return Objects.hash(automaton, state, binding, threadNum, edge);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("AutomatonState[binding=");
		sb.append(this.binding);
		sb.append(", thread=");
		sb.append(this.threadNum);
		sb.append(", state=");
		sb.append(this.state);
		sb.append(", edge=");
		sb.append(this.edge == null ? "null" : this.edge.getData());
		sb.append("]");

		return sb.toString();
	}
}
