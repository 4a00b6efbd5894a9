/*
 * Shared test fixtures: a fresh specification on each call, a builder for chain automata, and call
 * and return events, always on thread 0.
 */
package org.ow2.dsrg.fm.tbpjava.checker;

import org.ow2.dsrg.fm.tbpjava.checker.ProtocolListener.EventItem;
import org.ow2.dsrg.fm.tbplib.ltsa.Edge;
import org.ow2.dsrg.fm.tbplib.ltsa.LTSAAutomaton;
import org.ow2.dsrg.fm.tbplib.ltsa.LTSAComponentSpecification;
import org.ow2.dsrg.fm.tbplib.ltsa.State;
import org.ow2.dsrg.fm.tbplib.resolved.ConstantRef;
import org.ow2.dsrg.fm.tbplib.resolved.TBPResolvedReturn;
import org.ow2.dsrg.fm.tbplib.resolved.TBPResolvedVardef;
import org.ow2.dsrg.fm.tbplib.resolved.util.Binding;
import org.ow2.dsrg.fm.tbplib.util.Typedef;

/**
 * Builds the specifications of the tests: variable x of type {A, B}, initially A, and the
 * reaction of r.n, which returns B.
 */
class Specs {
	/**
	 * The one Binding for r.n. Reactions are keyed by Binding, which has no equals, so emits must
	 * use this very object to match the reaction.
	 */
	static final Binding RN = new Binding("r.n");

	/**
	 * A new specification and Typedef are built on each call, so reactions or threads added by one
	 * test do not reach another.
	 */
	static LTSAComponentSpecification spec() {
		LTSAComponentSpecification spec = new LTSAComponentSpecification();
		Typedef type = new Typedef("A", "B");
		spec.getTypes().add(type);
		spec.getVardefs().put("x", new TBPResolvedVardef(type, "A"));
		spec.getReactions().put(RN, chain(new TBPResolvedReturn(new ConstantRef("B"))));
		return spec;
	}

	/** An automaton start -data[0]-> s1 -data[1]-> ... -> fin. */
	static LTSAAutomaton chain(Object... data) {
		// As in the replay example: each datum becomes one edge, and the last state becomes fin.
		State start = new State();
		State state = start;
		for (Object edgeData : data) {
			State target = new State();
			state.getEdges().add(new Edge(target, edgeData));
			state = target;
		}
		return new LTSAAutomaton(start, state);
	}

	static EventItem call(String fullName) {
		return new EventItem(EventItem.eventTypes.EVENT_CALL, fullName, 0);
	}

	static EventItem ret(String fullName) {
		return new EventItem(EventItem.eventTypes.EVENT_RETURN, fullName, 0);
	}
}
