/*
 * Builds a small specification in memory, then replays a trace of call and return events for
 * thread 0 against it, printing the current layer of thread automata after each event. Events on
 * names starting with "p." are handled as provided calls and returns, and all others as required
 * calls and returns. A provided call creates a new layer from the specification and the two shared
 * mappers. The other three event kinds are passed to the current layer, which returns the layer
 * that follows. The replay stops at the first event whose handling layer reports an error.
 */
import org.ow2.dsrg.fm.tbpjava.checker.ProtocolListener.EventItem;
import org.ow2.dsrg.fm.tbpjava.checker.StatesMapper;
import org.ow2.dsrg.fm.tbpjava.checker.ThreadAutomatons;
import org.ow2.dsrg.fm.tbpjava.checker.VariablesMapper;
import org.ow2.dsrg.fm.tbplib.ltsa.Edge;
import org.ow2.dsrg.fm.tbplib.ltsa.LTSAAutomaton;
import org.ow2.dsrg.fm.tbplib.ltsa.LTSAComponentSpecification;
import org.ow2.dsrg.fm.tbplib.ltsa.State;
import org.ow2.dsrg.fm.tbplib.resolved.ConstantRef;
import org.ow2.dsrg.fm.tbplib.resolved.TBPResolvedAssignment;
import org.ow2.dsrg.fm.tbplib.resolved.TBPResolvedReturn;
import org.ow2.dsrg.fm.tbplib.resolved.TBPResolvedValue;
import org.ow2.dsrg.fm.tbplib.resolved.TBPResolvedVardef;
import org.ow2.dsrg.fm.tbplib.resolved.events.TBPResolvedEmit;
import org.ow2.dsrg.fm.tbplib.resolved.util.Binding;
import org.ow2.dsrg.fm.tbplib.util.Typedef;

/**
 * Replays call and return events of thread 0 against a small component specification:
 * variable mode of type {IDLE, BUSY, DONE}, initially IDLE;
 * provided p.run reacts with  mode <- BUSY; mode <- r.work
 * required r.work reacts with  return DONE
 * Events are given as call:NAME or return:NAME; names on interface p are provided methods.
 */
public class ReplayTrace {
	public static void main(String[] args) {
		// With no arguments the default trace follows p.run's reaction exactly: p.run is called,
		// makes and finishes the required call r.work, then returns.
		if (args.length == 0)
			args = new String[] { "call:p.run", "call:r.work", "return:r.work", "return:p.run" };

		Typedef mode = new Typedef("IDLE", "BUSY", "DONE");
		// Reactions are keyed by Binding, which has no equals of its own, so the work object
		// itself must serve as both the reaction key and the emitted call.
		Binding run = new Binding("p.run");
		Binding work = new Binding("r.work");
		LTSAComponentSpecification spec = new LTSAComponentSpecification();
		spec.getTypes().add(mode);
		spec.getVardefs().put("mode", new TBPResolvedVardef(mode, "IDLE"));
		// The second edge assigns to mode whatever r.work returns, so after the trace mode should
		// hold DONE.
		spec.getReactions().put(run, chain(
			new TBPResolvedAssignment("mode", new TBPResolvedValue(new ConstantRef("BUSY"))),
			new TBPResolvedAssignment("mode", new TBPResolvedValue(new TBPResolvedEmit(work)))));
		spec.getReactions().put(work, chain(new TBPResolvedReturn(new ConstantRef("DONE"))));

		// Both mappers are built once and shared by every layer the loop creates.
		VariablesMapper varMap = new VariablesMapper(spec);
		StatesMapper statesMap = new StatesMapper(varMap);
		// The trace must begin with a provided call, because the other three branches call methods
		// on layer.
		ThreadAutomatons layer = null;

		for (String arg : args) {
			// With limit 2, "call:p.run" splits into "call" and "p.run". Any prefix other than
			// "call" is taken as a return, and an argument without a colon fails on parts[1].
			String[] parts = arg.split(":", 2);
			EventItem event = new EventItem(parts[0].equals("call") ? EventItem.eventTypes.EVENT_CALL
				: EventItem.eventTypes.EVENT_RETURN, parts[1], 0);
			boolean provided = event.fullName.startsWith("p.");
			// current is the layer that handles this event. For a provided call it becomes the new
			// layer, and otherwise it is the layer from before the event.
			ThreadAutomatons current = layer;

			if (provided && event.type == EventItem.eventTypes.EVENT_CALL)
				current = layer = ThreadAutomatons.processEventProvidedCall(event, spec, varMap, statesMap, layer, 0);
			else if (provided)
				layer = layer.processEventProvidedReturn(event, 0);
			else if (event.type == EventItem.eventTypes.EVENT_CALL)
				layer = layer.processEventRequiredCall(event, 0);
			else
				layer = layer.processEventRequiredReturn(event, 0);

			System.out.println("after " + event + ":");
			System.out.println(layer == null ? "  no layer: the provided call is over" : layer);
			// The error is read from current rather than layer, because after a provided return
			// layer can be null.
			if (current.getError()) {
				System.out.println("Trace violates the specification: " + current.getErrorString());
				return;
			}
		}
		System.out.println("Trace conforms to the specification.");
	}

	/** An automaton start -data[0]-> s1 -data[1]-> ... -> fin. */
	static LTSAAutomaton chain(Object... data) {
		// Each datum becomes one edge from the previous state to a new one. For example, chain(a,
		// b) gives start -a-> s1 -b-> s2 with s2 as fin; with no data, start is also fin.
		State start = new State();
		State state = start;
		for (Object edgeData : data) {
			State target = new State();
			state.getEdges().add(new Edge(target, edgeData));
			state = target;
		}
		return new LTSAAutomaton(start, state);
	}
}
