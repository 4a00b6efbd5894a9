/*
 * Checks StatesMapper's stack of layers, return values stored per thread and state array, and the
 * dropping of a thread whose last frame returns.
 */
package org.ow2.dsrg.fm.tbpjava.checker;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.ow2.dsrg.fm.tbplib.ltsa.LTSAAutomaton;

class StatesMapperTest {
	private final StatesMapper statesMap = new StatesMapper(new VariablesMapper(Specs.spec()));
	/**
	 * An automaton with no edges, whose start state is also its fin.
	 */
	private final LTSAAutomaton automaton = Specs.chain();
	private final AutomatonState as = new AutomatonState(automaton, automaton.getStart(), null, 0);

	@Test
	void poppedLayerRestoresMappings() {
		// The layer is pushed before mapping, so popping it must leave as no mapping at all.
		statesMap.newStackLayer();
		statesMap.setMappingsAllStatesAsCall(as);
		assertEquals(1, statesMap.DEBUG_getAssociatedMappings(as).size());

		assertTrue(statesMap.removeStackLayer());
		assertNull(statesMap.DEBUG_getAssociatedMappings(as));
	}

	@Test
	void returnValueIsReadBack() {
		statesMap.setMappingsAllStatesAsCall(as);
		// The single state array mapped to as is the one that carries the return value.
		int[] state = statesMap.DEBUG_getAssociatedMappings(as).iterator().next();

		statesMap.setReturnValue(0, state, "B");
		assertEquals("B", statesMap.getReturnValue(0, state));
	}

	@Test
	void returnFromThreadsLastFrameLeavesTheThreadOut() {
		AutomatonState thread1 = new AutomatonState(automaton, automaton.getStart(), null, 1);
		statesMap.setMappingsAllStatesAsCall(thread1);
		int[] state = statesMap.getMappings(thread1).iterator().next();
		// Thread 1 has only the one frame, so returning from it gives null.
		assertNull(statesMap.setMappingsAsReturn(1, state));

		statesMap.setMappingsAllStatesAsCall(thread1);
		statesMap.setMappingsAllStatesAsReturn(1);
		statesMap.newStackLayer();
		assertNull(statesMap.DEBUG_getAssociatedMappings(thread1));
	}
}
