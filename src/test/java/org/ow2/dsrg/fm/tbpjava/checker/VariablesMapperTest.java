/*
 * Checks VariablesMapper's state arrays: initial values, value updates with their hash slot,
 * refusal of unknown names or values, and equality that ignores the state id.
 */
package org.ow2.dsrg.fm.tbpjava.checker;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VariablesMapperTest {
	private final VariablesMapper varMap = new VariablesMapper(Specs.spec());

	@Test
	void initialStateHoldsInitialValues() {
		assertEquals("A", varMap.stateArrayGetValue(varMap.getInitialState(), "x"));
	}

	@Test
	void setValueKeepsHashInStepAndRefusesUnknowns() {
		// Cloned, so the test's edits never reach the array getInitialState returns.
		int[] initial = varMap.getInitialState().clone();
		int[] state = initial.clone();

		assertTrue(varMap.stateArraySetValue(state, "x", "B"));
		assertEquals("B", varMap.stateArrayGetValue(state, "x"));
		// Changing a value changes the hash slot, and setting it back must restore the whole
		// array, hash included.
		assertNotEquals(initial[VariablesMapper.STATE_ARRAY_OFSET_HASH_CODE], state[VariablesMapper.STATE_ARRAY_OFSET_HASH_CODE]);
		assertTrue(varMap.stateArraySetValue(state, "x", "A"));
		assertArrayEquals(initial, state);

		// An unknown variable or an unknown value returns false and leaves the array as it was.
		assertFalse(varMap.stateArraySetValue(state, "y", "A"));
		assertFalse(varMap.stateArraySetValue(state, "x", "C"));
		assertArrayEquals(initial, state);
		assertNull(varMap.stateArrayGetValue(state, "y"));
	}

	@Test
	void stateEqualsIgnoresStateIdAndComparesValues() {
		int[] state = varMap.getInitialState().clone();
		// 42 is an arbitrary id, and stateEquals must ignore it while still comparing the values.
		VariablesMapper.setStateArrayNewKey(state, 42);
		assertTrue(VariablesMapper.stateEquals(varMap.getInitialState(), state));

		varMap.stateArraySetValue(state, "x", "B");
		assertFalse(VariablesMapper.stateEquals(varMap.getInitialState(), state));
	}
}
