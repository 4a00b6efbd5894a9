// Stand-in for the specification model: a plain holder of what the caller puts in.
package org.ow2.dsrg.fm.tbplib.ltsa;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ow2.dsrg.fm.tbplib.resolved.TBPResolvedVardef;
import org.ow2.dsrg.fm.tbplib.resolved.util.Binding;
import org.ow2.dsrg.fm.tbplib.util.Typedef;

/**
 * A component's variables, types, thread automata and reaction automata, filled by the caller.
 */
public class LTSAComponentSpecification {
	private final Map<String, TBPResolvedVardef> vardefs = new LinkedHashMap<String, TBPResolvedVardef>();
	private final List<Typedef> types = new ArrayList<Typedef>();
	private final Map<String, LTSAAutomaton> threads = new LinkedHashMap<String, LTSAAutomaton>();
	private final Map<Binding, LTSAAutomaton> reactions = new LinkedHashMap<Binding, LTSAAutomaton>();

	public Map<String, TBPResolvedVardef> getVardefs() {
		return vardefs;
	}

	public List<Typedef> getTypes() {
		return types;
	}

	public Map<String, LTSAAutomaton> getThreads() {
		return threads;
	}

	public Map<Binding, LTSAAutomaton> getReactions() {
		return reactions;
	}
}
