package org.ow2.dsrg.fm.tbpjava.checker;

import static org.junit.jupiter.api.Assertions.*;
import static org.ow2.dsrg.fm.tbpjava.checker.Specs.*;

import org.junit.jupiter.api.Test;
import org.ow2.dsrg.fm.tbplib.ltsa.LTSAComponentSpecification;
import org.ow2.dsrg.fm.tbplib.resolved.events.TBPResolvedEmit;
import org.ow2.dsrg.fm.tbplib.resolved.util.Binding;

class ThreadAutomatonsTest {
	private final LTSAComponentSpecification spec = spec();
	private final VariablesMapper varMap = new VariablesMapper(spec);
	private final StatesMapper statesMap = new StatesMapper(varMap);

	/** Provided p.m reacts with a call of r.n. */
	private ThreadAutomatons providedCall() {
		spec.getReactions().put(new Binding("p.m"), chain(new TBPResolvedEmit(RN)));
		return ThreadAutomatons.processEventProvidedCall(call("p.m"), spec, varMap, statesMap, null, 0);
	}

	@Test
	void providedCallWithAllowedRequiredCallConforms() {
		ThreadAutomatons provided = providedCall();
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
		assertSame(provided, provided.processEventRequiredCall(call("r.other"), 0));
		assertTrue(provided.getError());
		assertEquals("Implementation violates specification - no possible automaton move found", provided.getErrorString());
	}

	@Test
	void requiredReturnNotPairedWithTheCallIsAnError() {
		ThreadAutomatons called = providedCall().processEventRequiredCall(call("r.n"), 0);
		assertNull(called.processEventRequiredReturn(ret("r.other"), 0));
		assertTrue(called.getError());
		assertTrue(called.getErrorString().startsWith("Illegal required return - not asociated with call"));
	}
}
