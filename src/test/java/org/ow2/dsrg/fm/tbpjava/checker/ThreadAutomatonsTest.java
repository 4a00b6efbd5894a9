/*
 * Drives ThreadAutomatons through call and return events and checks the layers it returns, its
 * error flag and message, and the variable values mapped to positions reached over given edges.
 * Each test builds its own specification and mappers. A provided call or thread section creates
 * the first layer. A required call yields a new layer, and its matching return yields the earlier
 * one.
 */
package org.ow2.dsrg.fm.tbpjava.checker;

import static org.junit.jupiter.api.Assertions.*;
import static org.ow2.dsrg.fm.tbpjava.checker.Specs.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.ow2.dsrg.fm.tbplib.ltsa.Edge;
import org.ow2.dsrg.fm.tbplib.ltsa.LTSAAutomaton;
import org.ow2.dsrg.fm.tbplib.ltsa.LTSAComponentSpecification;
import org.ow2.dsrg.fm.tbplib.ltsa.State;
import org.ow2.dsrg.fm.tbplib.resolved.ConstantRef;
import org.ow2.dsrg.fm.tbplib.resolved.TBPResolvedAssignment;
import org.ow2.dsrg.fm.tbplib.resolved.TBPResolvedImperativeNull;
import org.ow2.dsrg.fm.tbplib.resolved.TBPResolvedValue;
import org.ow2.dsrg.fm.tbplib.resolved.events.TBPResolvedEmit;
import org.ow2.dsrg.fm.tbplib.resolved.util.Binding;

class ThreadAutomatonsTest {
	/**
	 * JUnit makes a new instance per test, so every test gets its own specification and mappers.
	 */
	private final LTSAComponentSpecification spec = spec();
	private final VariablesMapper varMap = new VariablesMapper(spec);
	private final StatesMapper statesMap = new StatesMapper(varMap);

	/** Provided p.m reacts with a call of r.n. */
	private ThreadAutomatons providedCall() {
		// The reaction emits RN itself, because Binding keys match only by identity.
		spec.getReactions().put(new Binding("p.m"), chain(new TBPResolvedEmit(RN)));
		return ThreadAutomatons.processEventProvidedCall(call("p.m"), spec, varMap, statesMap, null, 0);
	}

	/** A thread section of a thread whose automaton is a chain of the given edges. */
	private ThreadAutomatons threadSection(Object... data) {
		spec.getThreads().put("t", chain(data));
		// Creates a layer for thread t's section with no earlier layer, on thread 0.
		return ThreadAutomatons.createThreadAutomatonForThreadSection(spec, varMap, statesMap, null, 0, call("t"));
	}

	/** The value of x in every state mapped to the automaton state that took the thread's first edge. */
	private Set<String> xAfterFirstEdge() {
		return xAfter(spec.getThreads().get("t").getStart().getEdges().get(0));
	}

	/** The value of x in every state mapped to the automaton state that took the thread's edge. */
	private Set<String> xAfter(Edge edge) {
		LTSAAutomaton thread = spec.getThreads().get("t");
		// Rebuilds the key for the position reached over the edge. AutomatonState equality covers
		// automaton, state, binding, thread and edge, so only the null binding on thread 0 finds
		// the mappings.
		AutomatonState as = new AutomatonState(new AutomatonState(thread, thread.getStart(), null, 0), edge);
		Set<String> result = new HashSet<String>();
		for (int[] state : statesMap.DEBUG_getAssociatedMappings(as))
			result.add(varMap.stateArrayGetValue(state, "x"));
		return result;
	}

	@Test
	void providedCallWithAllowedRequiredCallConforms() {
		ThreadAutomatons provided = providedCall();
		// The required call gives a new layer for r.n's reaction. Its return gives back the
		// provided layer, and the provided return, ending the call, gives null.
		ThreadAutomatons called = provided.processEventRequiredCall(call("r.n"), 0);
		assertNotSame(provided, called);
		assertSame(provided, called.processEventRequiredReturn(ret("r.n"), 0));
		assertNull(provided.processEventProvidedReturn(ret("p.m"), 0));

		assertFalse(provided.getError());
		assertFalse(called.getError());
	}

	@Test
	void requiredCallTheReactionForbidsIsAnError() {
		ThreadAutomatons provided = providedCall();
		// A required call the reaction has no edge for gives back the same layer with its error
		// set.
		assertSame(provided, provided.processEventRequiredCall(call("r.other"), 0));
		assertTrue(provided.getError());
		assertEquals("Implementation violates specification - no possible automaton move found", provided.getErrorString());
	}

	@Test
	void providedCallWithNoReactionOrInsideAnOpenOneIsAnError() {
		// p.other has no reaction; then p.m is called again while its earlier call is still open
		// on thread 0.
		assertTrue(ThreadAutomatons.processEventProvidedCall(call("p.other"), spec, varMap, statesMap, null, 0).getError());

		ThreadAutomatons provided = providedCall();
		assertFalse(provided.getError());
		assertTrue(ThreadAutomatons.processEventProvidedCall(call("p.m"), spec, varMap, statesMap, provided, 0).getError());
	}

	@Test
	void requiredReturnNotPairedWithTheCallIsAnError() {
		ThreadAutomatons called = providedCall().processEventRequiredCall(call("r.n"), 0);
		// A return not matching the open call r.n gives null and sets the error on the called
		// layer.
		assertNull(called.processEventRequiredReturn(ret("r.other"), 0));
		assertTrue(called.getError());
		assertTrue(called.getErrorString().startsWith("Illegal required return - not asociated with call"));
	}

	@Test
	void threadSectionKeepsItsStatesAcrossParserRounds() {
		// The chain has two r.n edges, so a second r.n call after the first returns must still be
		// allowed, even though the thread arguments differ between steps.
		ThreadAutomatons section = threadSection(new TBPResolvedEmit(RN), new TBPResolvedEmit(RN));
		ThreadAutomatons called = section.processEventRequiredCall(call("r.n"), 1);
		ThreadAutomatons returned = called.processEventRequiredReturn(ret("r.n"), 2);
		assertEquals(Set.of("A"), xAfterFirstEdge());

		returned.processEventRequiredCall(call("r.n"), 2);
		assertFalse(returned.getError());
		assertFalse(called.getError());
	}

	@Test
	void requiredCallAssignedToVariableStoresReturnedValue() {
		// r.n's reaction returns B, so the assignment must leave x at B.
		threadSection(new TBPResolvedAssignment("x", new TBPResolvedValue(new TBPResolvedEmit(RN))))
			.processEventRequiredCall(call("r.n"), 0).processEventRequiredReturn(ret("r.n"), 0);
		assertEquals(Set.of("B"), xAfterFirstEdge());
	}

	@Test
	void plainRequiredCallLeavesVariables() {
		threadSection(new TBPResolvedEmit(RN))
			.processEventRequiredCall(call("r.n"), 0).processEventRequiredReturn(ret("r.n"), 0);
		assertEquals(Set.of("A"), xAfterFirstEdge());
	}

	@Test
	void endStateIsReachedOverNullEdgesOnly() {
		// After r.n only a null edge to fin remains, so the section counts as ended. A forbidden
		// call afterwards sets the error and ends that.
		ThreadAutomatons section = threadSection(new TBPResolvedEmit(RN), new TBPResolvedImperativeNull());
		assertFalse(section.isEndState());
		section.processEventRequiredCall(call("r.n"), 0).processEventRequiredReturn(ret("r.n"), 0);
		assertTrue(section.isEndState());

		section.processEventRequiredCall(call("r.other"), 0);
		assertTrue(section.getError());
		assertFalse(section.isEndState());
	}

	/**
	 * The timeout bounds the test in case the cycle of null edges between start and s1 is followed
	 * forever.
	 */
	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void cycleOfNullEdgesEndsAndEveryPathIsKept() {
		// start -NULL-> s1 and start -(x <- B)-> s1; s1 -r.n-> fin and s1 -NULL-> start.
		ThreadAutomatons section = threadSection(new TBPResolvedImperativeNull(), new TBPResolvedEmit(RN));
		State start = spec.getThreads().get("t").getStart();
		State s1 = start.getEdges().get(0).getTarget();
		// A second route to s1 sets x to B, and the null edge back to start closes the cycle.
		start.getEdges().add(new Edge(s1, new TBPResolvedAssignment("x", new TBPResolvedValue(new ConstantRef("B")))));
		s1.getEdges().add(new Edge(start, new TBPResolvedImperativeNull()));

		section.processEventRequiredCall(call("r.n"), 0).processEventRequiredReturn(ret("r.n"), 0);
		assertFalse(section.getError());
		// Positions after the r.n edge must keep both paths: x stays A over the null edge and
		// becomes B over the assignment.
		assertEquals(Set.of("A", "B"), xAfter(s1.getEdges().get(0)));
	}
}
