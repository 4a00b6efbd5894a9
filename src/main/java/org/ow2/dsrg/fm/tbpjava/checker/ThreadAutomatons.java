/*
 * Tracks, for one thread, which states of the specification's LTSA automata the traced run can be
 * in. The states are kept as a chain of layers linked through prev: a thread-section or
 * provided-call layer at the bottom, and one more layer for each required call that starts a
 * reaction. The process* methods take trace events. A call moves the current layer's automata over
 * matching edges, and a required call also pushes a layer that starts the called reactions. A
 * return walks the automata to a final state and hands back the layer below. Variable valuations
 * live in the shared StatesMapper, keyed by automaton state, and each move is a depth-first search
 * that uses the states' mark flags.
 */
package org.ow2.dsrg.fm.tbpjava.checker;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.ow2.dsrg.fm.tbpjava.checker.ProtocolListener.EventItem;
import org.ow2.dsrg.fm.tbplib.ltsa.Edge;
import org.ow2.dsrg.fm.tbplib.ltsa.LTSAAutomaton;
import org.ow2.dsrg.fm.tbplib.ltsa.LTSAComponentSpecification;
import org.ow2.dsrg.fm.tbplib.ltsa.State;
import org.ow2.dsrg.fm.tbplib.parsed.MethodCall;
import org.ow2.dsrg.fm.tbplib.resolved.ConstantRef;
import org.ow2.dsrg.fm.tbplib.resolved.TBPResolvedAssignment;
import org.ow2.dsrg.fm.tbplib.resolved.TBPResolvedImperativeNull;
import org.ow2.dsrg.fm.tbplib.resolved.TBPResolvedReturn;
import org.ow2.dsrg.fm.tbplib.resolved.TBPResolvedUndefinedEmit;
import org.ow2.dsrg.fm.tbplib.resolved.TBPResolvedValue;
import org.ow2.dsrg.fm.tbplib.resolved.events.TBPResolvedEmit;
import org.ow2.dsrg.fm.tbplib.resolved.util.Binding;

/**
 * Errors are not thrown: they set errorFlag and errorString, which callers read through getError
 * and getErrorString.
 */
public class ThreadAutomatons {
	private static final boolean DEBUG = false;	

	/**
	 * processEventProvidedCall opens PROVIDED_IFACE layers and
	 * createThreadAutomatonForThreadSection opens THREAD_SECTION layers; a layer pushed for a
	 * required call copies the type of the layer below it.
	 */
	enum automatonsType {
		PROVIDED_IFACE,
		THREAD_SECTION,
	}

	private LTSAComponentSpecification specification = null;
	private VariablesMapper varMap;
	private StatesMapper varStatesMap;
	private int threadNum;

	/**
	 * The provided call this layer serves; processEventProvidedReturn checks its return against
	 * it.
	 */
	private EventItem provItfsEvent;
	/**
	 * The outermost required call open in this layer; its return is checked against it.
	 */
	private EventItem reqItfsEvent;
	/**
	 * Open required calls counted in this layer; only the outermost one moves the automata, and
	 * nested ones are only counted.
	 */
	private int reqItfsCallDepth;

	private final ThreadAutomatons prev;
	private final automatonsType type;

	/**
	 * Parser round that made this layer; a layer from another round is cloned before a return
	 * changes it.
	 */
	private int eventParserRoundNum;

	/**
	 * Current automaton states; a move collects the states it reaches in tmpAutomStates and then
	 * swaps the two sets.
	 */
	private Set<AutomatonState> automStates;
	private Set<AutomatonState> tmpAutomStates;

	private boolean errorFlag;
	private String errorString;

	/**
	 * Starts with empty state sets, no open calls and no error.
	 */
	protected ThreadAutomatons(
		LTSAComponentSpecification specification,
		VariablesMapper varMap,
		StatesMapper varStatesMap,
		ThreadAutomatons prev,
		automatonsType type,
		int eventParserRoundNum,
		int threadNum) {
		provItfsEvent = null;
		reqItfsEvent = null;
		reqItfsCallDepth = 0;
		automStates = new HashSet<AutomatonState>();
		tmpAutomStates = new HashSet<AutomatonState>();
		errorFlag = false;

		this.specification = specification;
		this.varMap = varMap;
		this.varStatesMap = varStatesMap;
		this.prev = prev;
		this.type = type;
		this.eventParserRoundNum = eventParserRoundNum;
		this.threadNum = threadNum;
	}

	/**
	 * Builds an empty layer that shares prev's specification, mappers and thread number;
	 * automatonsRequiredCall uses it to push a layer for a call.
	 */
	protected ThreadAutomatons(ThreadAutomatons prev, automatonsType type, int eventParserRoundNum) {
		assert prev != null;
		
		this.specification = prev.specification;
		this.varMap = prev.varMap;
		this.varStatesMap = prev.varStatesMap;
		this.threadNum = prev.threadNum;

		this.provItfsEvent = null;
		this.reqItfsEvent = null;
		this.reqItfsCallDepth = 0;
		this.automStates = new HashSet<AutomatonState>();
		this.tmpAutomStates = new HashSet<AutomatonState>();
		this.errorFlag = false;

		this.prev = prev;
		this.type = type;

		this.eventParserRoundNum = eventParserRoundNum;
	}

	public int getEventParserRoundNum() {
		return this.eventParserRoundNum;
	}

	public ThreadAutomatons getPrevThreadAutomaton() {
		return this.prev;
	}
	
	public final boolean getError() {
		return this.errorFlag;
	}

	public final String getErrorString() {
		return this.errorString;
	}

	/**
	 * Only a bottom layer (prev null) gets states: one at the start of each thread automaton, all
	 * tagged with the event's thread and given call mappings. With prev set, the layer starts with
	 * no states.
	 */
	public static ThreadAutomatons createThreadAutomatonForThreadSection(
		LTSAComponentSpecification specification,
		VariablesMapper varMap,
		StatesMapper statesMap,
		ThreadAutomatons prev,
		int eventParserRoundNum,
		EventItem event) {
		ThreadAutomatons result = new ThreadAutomatons(specification, varMap, statesMap, prev,
			automatonsType.THREAD_SECTION, eventParserRoundNum, event.thread);

		if (prev == null) {
			Map<String,LTSAAutomaton> threadMap = specification.getThreads();
			for (String threadName : threadMap.keySet()) {
				LTSAAutomaton threadAutomaton = threadMap.get(threadName);
				AutomatonState threadStartAS = new AutomatonState(
					threadAutomaton, threadAutomaton.getStart(), null, event.thread);
				result.automStates.add(threadStartAS);
				statesMap.setMappingsAllStatesAsCall(threadStartAS);
			}
		}
		return result;
	}

	/**
	 * Opens a PROVIDED_IFACE layer on top of prev and starts the reaction automaton whose binding
	 * full name equals the event's. If no binding matches, the layer is returned with the error set.
	 */
	public static ThreadAutomatons processEventProvidedCall(
			EventItem event,
			LTSAComponentSpecification specification,
			VariablesMapper varMap,
			StatesMapper statesMap,
			ThreadAutomatons prev,
			int eventParserRoundNum) {
		ThreadAutomatons result = new ThreadAutomatons(specification, varMap, statesMap, prev,
				automatonsType.PROVIDED_IFACE, eventParserRoundNum, event.thread);
		// The clash is reported, but the layer is still built and started, with the error flag
		// set.
		if (prev != null && prev.provItfsEvent != null) {
			System.err.println("ERROR - " + ThreadAutomatons.class.getSimpleName()
					+ ".processEventProvidedCall - "
					+ "Still processing other provided call .. no other provided call permitted");
			result.errorString = "Still processing other provided call .. no other provided call permitted";
			result.errorFlag = true;
		}
		
		result.provItfsEvent = event;

		// findBinding gives null when no reaction's full name matches the event.
		Binding binding = findBinding(specification, event);
		LTSAAutomaton automaton = specification.getReactions().get(binding);
		if (automaton == null) {
			result.errorString = "Implementation violates specification - no reaction for provided call " + event.fullName;
			System.out.println(result.errorString);
			result.errorFlag = true;
			return result;
		}
		AutomatonState startState = new AutomatonState(automaton, automaton.getStart(), binding, event.thread);
		result.automStates.add(startState);
		result.varStatesMap.setMappingsAllStatesAsCall(startState);

		return result;
	}

	/**
	 * Only the call that raises the count from 0 to 1 moves the automata, and the returned layer
	 * may be a new one pushed on top. Example: call A, then call B inside A, gives counts 1 and 2,
	 * and B leaves the layer as it is.
	 */
	public ThreadAutomatons processEventRequiredCall(EventItem event, int currentEventParserRoundNum) {
		this.reqItfsCallDepth++;
		if (this.reqItfsCallDepth > 1) {
			return this;
		}
		this.reqItfsEvent = event;
		return automatonsRequiredCall(event, currentEventParserRoundNum);
	}

	/**
	 * A count above 1 means a nested call is closing, so it is only counted down. A count of 1
	 * means the outermost call pushed no layer. A count of 0 means this layer was pushed by a call
	 * stored in prev, so the automata move to a final state and the layer below is handed back.
	 */
	public ThreadAutomatons processEventRequiredReturn(EventItem event, int currentEventParserRoundNum) {
		if (this.reqItfsCallDepth < 0) {
			this.errorFlag = true;
			this.errorString = "Illegal required return - not paired with any call (more returns than calls)"; 
			return this;
		}
		if (this.reqItfsCallDepth > 1) {
			this.reqItfsCallDepth--;
			return this;
		}
		if (this.reqItfsCallDepth == 1) {
			if (!this.reqItfsEvent.isAssociatedEvent(event)) {
				this.errorFlag = true;
				this.errorString = "Illegal required return - not paired with stored call (different return than call)"; 			
			}
			this.reqItfsEvent = null;
			this.reqItfsCallDepth--;
			return this;
		}
		if (this.prev == null) {
			this.errorFlag = true;
			this.errorString = "Illegal required return - not associated call found (return on unknown call)"; 
			return this;
		}
		// On a mismatch, null is returned and the error stays on this layer.
		if (!this.prev.reqItfsEvent.isAssociatedEvent(event)) {
			this.errorFlag = true;
			this.errorString = "Illegal required return - not asociated with call (return=" + event + ", call=" + reqItfsEvent;
			return null;			
		}
		// result is prev or its clone; its count was raised by the call that pushed this layer, so
		// lowering it closes that call.
		ThreadAutomatons result = automatonsRequiredReturn(event, currentEventParserRoundNum);
		result.reqItfsCallDepth--;
		result.reqItfsEvent = null;
		return result;
	}

	/**
	 * Checks the return against the stored provided call, lets the automata reach a final state
	 * and returns the layer below; on a mismatch, null is returned and the error stays on this
	 * layer.
	 */
	public ThreadAutomatons processEventProvidedReturn(EventItem event, int currentEventParserRoundNum) {
		if (!this.provItfsEvent.isAssociatedEvent(event)) {
			this.errorFlag = true;
			this.errorString = "Illegal provided return - not asociated with call (return=" + event + ", call=" + provItfsEvent;
			return null;			
		}
		this.provItfsEvent = null;
		return automatonsProvidedReturn(event, currentEventParserRoundNum);
	}

	/**
	 * True when one of the automaton states is its automaton's final state or reaches it over
	 * null edges alone. Each state is visited once, even in cyclic automata.
	 */
	public boolean isEndState() {
		for (AutomatonState as : this.automStates) {
			Set<State> processedStates = new HashSet<State>();
			Stack<State> processingStack = new Stack<State>();

			processingStack.push(as.getState());
			processedStates.add(as.getState());

			while (!processingStack.isEmpty()) {
				State currentState = processingStack.pop();
				if (as.getAutomaton().getFin().equals(currentState)) {
					return true;
				}

				for (Edge e : currentState.getEdges()) {
					// add returns false for a state already seen, so each target is pushed at most
					// once.
					if (e.getData() instanceof TBPResolvedImperativeNull && processedStates.add(e.getTarget())) {
						processingStack.push(e.getTarget());
					}
				}
			}
		}
		return false;
	}

	/**
	 * Copies this layer for another parser round: the events, counters, error and state sets are
	 * copied, while prev, the mappers and the AutomatonState objects are shared.
	 */
	public ThreadAutomatons clone(int eventParserRoundNum) {
		ThreadAutomatons result = new ThreadAutomatons(specification, varMap, varStatesMap, prev, type,
				eventParserRoundNum, threadNum);

		result.provItfsEvent = this.provItfsEvent;
		result.reqItfsEvent = this.reqItfsEvent;
		result.reqItfsCallDepth = this.reqItfsCallDepth;

		result.errorFlag = this.errorFlag;
		result.errorString = this.errorString;

		result.automStates = new HashSet<AutomatonState>(this.automStates);
		result.tmpAutomStates = new HashSet<AutomatonState>(this.tmpAutomStates);		
		
		return result;
	}

	/**
	 * Checks every reaction binding; if several share the event's full name, the last one seen
	 * wins, and null means none matched.
	 */
	private static final Binding findBinding(LTSAComponentSpecification specification, EventItem event) {
		Binding result = null;
		final String searchedMethod = event.fullName;

		for (Binding binding : specification.getReactions().keySet()) {
			if (searchedMethod.equals(binding.getFullname())) {
				result = binding;
			}
		}
		return result;
	}

	/**
	 * Unmarks every state reachable from the start, so a move begins with no marks; a state is
	 * pushed only if it is neither visited nor already waiting on the stack.
	 */
	private static final void automatonMarkFlagClear(LTSAAutomaton automaton) {
		Set<State> processedStates = new HashSet<State>();
		Stack<State> processingStack = new Stack<State>();

		processingStack.push(automaton.getStart());

		while (!processingStack.isEmpty()) {
			State currentState = processingStack.pop();

			if (currentState.isMarked()) {
				currentState.Unmark();
			}
			processedStates.add(currentState);

			for (Edge e : currentState.getEdges()) {
				State targetState = e.getTarget();
				if (!processedStates.contains(targetState) &&
						!processingStack.contains(targetState)) {
					processingStack.push(targetState);
				}
			}
		}
	}

	/**
	 * One frame of the iterative search: the automaton state it started from, the state reached,
	 * the valuation carried along this path, and how many of the state's edges have been tried.
	 */
	private static class AutomatonProcessingState {
		public AutomatonState as;
		public State state;
		public Edge edge;
		public int processedEdges;
		public int[] variables;

		public AutomatonProcessingState(AutomatonState as, int[] variables, State state) {
			this.as = as;
			this.state = state;
			this.variables = variables;
			this.processedEdges = 0;
		}
	}	

	private static void saveNewAPSinStack(
			Stack<AutomatonProcessingState> stackAPS,
			AutomatonState sourceAS,
			int[] variables,
			State state) {
		AutomatonProcessingState newAPS = new AutomatonProcessingState(sourceAS, variables, state);
		stackAPS.push(newAPS);
	}

	/**
	 * The new state sits on the matched edge, so automatonsRequiredCall and
	 * automatonsRequiredReturn can read the called method and the assigned variable from it.
	 */
	private void saveNewAutomatonState(
			AutomatonState sourceAS,
			int[] variables,
			Edge edge) {
		AutomatonState newAS = new AutomatonState(sourceAS, edge);
		this.tmpAutomStates.add(newAS);
		// A copy is saved, so the valuation stays free to take the other paths of the move.
		varStatesMap.setMappings(newAS, varStatesMap.cloneMappings(variables));
	}

	/**
	 * Used for a final state that a return event reaches.
	 */
	private void saveNewAutomatonState(
			AutomatonState sourceAS,
			int[] variables,
			State state) {
		AutomatonState newAS = new AutomatonState(sourceAS, state);
		this.tmpAutomStates.add(newAS);
		// A copy is saved, so the valuation stays free to take the other paths of the move.
		varStatesMap.setMappings(newAS, varStatesMap.cloneMappings(variables));
	}

	/**
	 * Runs one step for the frame on top of the stack, trying one more edge of its state on each
	 * call. Edges that need no event push a frame for their target, and an edge that matches a
	 * call event records a new automaton state and ends that path. A frame is popped once all its
	 * edges have been tried.
	 */
	private void automatonProcessEdge(
			Stack<AutomatonProcessingState> stackAPS,
			EventItem event) {
		AutomatonProcessingState aps = stackAPS.peek();

		// A state is marked while a frame for it is on the stack, so a cycle is walked once.
		if (aps.processedEdges == 0) {
			if (aps.state.isMarked()) {
				stackAPS.pop();
				return;
			}
			aps.state.Mark();
		}

		// At the final state a call event cannot go further, while a return event records the
		// state as a result and still follows its edges.
		if (aps.as.getAutomaton().getFin().equals(aps.state)) {
			if (event.type == EventItem.eventTypes.EVENT_CALL) {
				stackAPS.pop();		
				return;					
			} else if (event.type == EventItem.eventTypes.EVENT_RETURN) {
				saveNewAutomatonState(aps.as, aps.variables, aps.state);
			}
		}

		List<Edge> edges = aps.state.getEdges();

		// All edges have been tried, so the mark is lifted and the state can be reached again
		// along another path.
		if (edges.size() <= aps.processedEdges) {
			stackAPS.pop();
			aps.state.Unmark();
			return;
		}

		Edge e = aps.state.getEdges().get(aps.processedEdges);
		aps.processedEdges++;

		State targetState = e.getTarget();
		Object edgeType = e.getData();

		// Null edges need no event, so the search goes on into the target with the same valuation.
		if (edgeType instanceof TBPResolvedImperativeNull) {
			saveNewAPSinStack(stackAPS, aps.as, aps.variables, targetState);
			return;
		}

		/* IMPORTANT NOTE: all required calls/returns were processed
		 * in automatonsRequiredCall() method and generated to
		 * multiple thread layers
		 */

		if (edgeType instanceof TBPResolvedAssignment) {
			TBPResolvedAssignment edgeAssigment = (TBPResolvedAssignment)edgeType;
			// The valuation is copied, so the assignment applies only to this path and its
			// descendants.
			int[] newVariables = varStatesMap.cloneMappings(stackAPS.peek().variables);

			TBPResolvedValue tbpValue = edgeAssigment.getValue();

			if (tbpValue.isReference()) {
				varMap.stateArraySetValue(
						newVariables,
						edgeAssigment.getIdf().getName(),
						tbpValue.getReference().getName());
				saveNewAPSinStack(stackAPS, aps.as, newVariables, targetState);
				return;
			} else {
				TBPResolvedEmit calledMethod = tbpValue.getMethodCall();
				Binding calledMethodBinding = calledMethod.getBinding();

				// A call-valued assignment is a required call: a matching call event stops the
				// search on this edge, and automatonsRequiredReturn later stores the result into
				// the variable.
				if (event.type == EventItem.eventTypes.EVENT_CALL) {
					if (calledMethodBinding.getFullname().equals(event.fullName)) {
						saveNewAutomatonState(aps.as, aps.variables, e);
						return;
					}
					return;
				} else if (event.type == EventItem.eventTypes.EVENT_RETURN) {
					return;
				}
			}
		}

		if (edgeType instanceof TBPResolvedEmit) {
			TBPResolvedEmit edgeEmit = (TBPResolvedEmit)edgeType;
			Binding calledMethodBinding = edgeEmit.getBinding();

			if (event.type == EventItem.eventTypes.EVENT_CALL) {
				if (calledMethodBinding.getFullname().equals(event.fullName)) {
					saveNewAutomatonState(aps.as, aps.variables, e);
					return;
				}
				return;
			} else if (event.type == EventItem.eventTypes.EVENT_RETURN) {
				return;
			}
		}

		// Matched like an emit, but automatonsRequiredCall starts no reaction for it, so the call
		// is handled inside this layer.
		if  (edgeType instanceof TBPResolvedUndefinedEmit) {
			TBPResolvedUndefinedEmit edgeUndefEmit = (TBPResolvedUndefinedEmit)edgeType;
			MethodCall calledMethod = edgeUndefEmit.getMethodCall();

			if (event.type == EventItem.eventTypes.EVENT_CALL) {
				if (calledMethod.getFullname().equals(event.fullName)) {
					saveNewAutomatonState(aps.as, aps.variables, e);
					return;
				}
				return;
			} else if (event.type == EventItem.eventTypes.EVENT_RETURN) {
				return;
			}
		}

		// Stores the edge's constant, or null when it has none, as the thread's return value in
		// this valuation, then goes on without using the event.
		if (edgeType instanceof TBPResolvedReturn) {
			TBPResolvedReturn edgeReturn = (TBPResolvedReturn)edgeType;

			ConstantRef retValRef = edgeReturn.getReturnValue();
			String retVal = null;
			if (retValRef != null) {
				retVal = retValRef.getName();
			}
			varStatesMap.setReturnValue(aps.as.getThreadNum(), aps.variables, retVal);
			saveNewAPSinStack(stackAPS, aps.as, aps.variables, targetState);
			return;
		}

		// Other edge data is only reported; the frame stays and tries its next edge.
		System.err.println("ThreadAutomatons:automatonProcessEdge - unknown edge type - e" + e.getClass().toString());
	}	

	/**
	 * Marks are cleared on each state's automaton, then a search runs from that state once for
	 * each valuation mapped to it. States with no valuations are dropped. The states reached
	 * replace automStates, and the old set becomes the next scratch set.
	 */
	private void automatonsMoveAutomatons(EventItem event) {
		Stack<AutomatonProcessingState> stackAPS = new Stack<AutomatonProcessingState>();
		this.tmpAutomStates.clear();

		for (AutomatonState as : this.automStates) {
			automatonMarkFlagClear(as.getAutomaton());

			Set<int[]> variableStates = this.varStatesMap.getMappings(as);
			if (variableStates == null) continue;

			for (int[] variables : variableStates) {
				stackAPS.clear();
				stackAPS.add(new
						AutomatonProcessingState(as, variables, as.getState()));

				while (!stackAPS.empty()) {
						automatonProcessEdge(stackAPS, event);
				}
			}
		}

		Set<AutomatonState> tmp = this.automStates;
		this.automStates = this.tmpAutomStates;
		this.tmpAutomStates = tmp;
	}

	/**
	 * If nothing moves, the error is set and this layer is kept. Otherwise each state stopped on
	 * an emit or call-valued assignment starts the called reaction in one shared new layer. If
	 * only undefined emits matched, this layer is returned.
	 */
	private ThreadAutomatons automatonsRequiredCall(EventItem event, int currentEventParserRoundNum) {
		this.automatonsMoveAutomatons(event);
		if (this.automStates.isEmpty()) {
			this.errorFlag = true;
			this.errorString = "Implementation violates specification - no possible automaton move found";
			System.out.println(this.errorString);
			return this;
		}

		ThreadAutomatons newLayer = new ThreadAutomatons(this, this.type, currentEventParserRoundNum);
		boolean wasStateAdded = false;

		for (AutomatonState as : this.automStates) {
			Edge e = as.getEdge();
			Object edgeType = e.getData();
			if (edgeType instanceof TBPResolvedAssignment) {
				TBPResolvedAssignment edgeAssigment = (TBPResolvedAssignment)edgeType;
				assert edgeAssigment.getValue().isMethodCall();
				Binding calledMethod = edgeAssigment.getValue().getMethodCall().getBinding();
				this.automatonsRequiredCallProcessCall(as, calledMethod, newLayer);
				wasStateAdded = true;
			} else if (edgeType instanceof TBPResolvedEmit) {
				TBPResolvedEmit edgeEmit = (TBPResolvedEmit)edgeType;
				Binding calledMethod = edgeEmit.getBinding();
				this.automatonsRequiredCallProcessCall(as, calledMethod, newLayer);
				wasStateAdded = true;
			}
		}

		if (wasStateAdded) {
			return newLayer;
		} else {
			return this;
		}
	}

	/**
	 * Puts the called reaction's start state into targetLayer with a call mapping for each
	 * valuation of the calling state; a binding with no reaction sets the error on this layer
	 * instead.
	 */
	private void automatonsRequiredCallProcessCall(
			AutomatonState callingState,
			Binding calledMethod,
			ThreadAutomatons targetLayer) {
		LTSAAutomaton calledAutomaton = this.specification.getReactions().get(calledMethod);
		if (calledAutomaton == null) {
			this.errorString = "INTERNAL ERROR - Calling undefined automaton " + calledMethod;
			System.out.println(this.errorString);
			this.errorFlag = true;
			return;
		}

		AutomatonState newAS = new AutomatonState(calledAutomaton, calledAutomaton.getStart(), calledMethod, callingState.getThreadNum());
		targetLayer.automStates.add(newAS);
		Set<int[]> variablesSet =	this.varStatesMap.getMappings(callingState);
		for (int[] variables : variablesSet) {
			this.varStatesMap.setMappingsAsCall(newAS, variables);
		}
	}

	/**
	 * After the move, only final states and their successors remain. The thread's mappings are
	 * switched back as for a return, and the layer below is returned, cloned if it comes from
	 * another round, or null for a bottom layer.
	 */
	private ThreadAutomatons automatonsProvidedReturn(EventItem event, int currentEventParserRoundNum) {
		automatonsMoveAutomatons(event);

		ThreadAutomatons resultLayer = prev;
		if (resultLayer != null &&
				(resultLayer.getEventParserRoundNum() != currentEventParserRoundNum)) {
			resultLayer = resultLayer.clone(currentEventParserRoundNum);
		}
		this.varStatesMap.setMappingsAllStatesAsReturn(event.thread);

		return resultLayer;
	}

	/**
	 * For each valuation of a reached state, the return value is read before setMappingsAsReturn
	 * gives back the calling state. If the caller stopped on an assignment, the value goes into
	 * that assignment's variable.
	 */
	private ThreadAutomatons automatonsRequiredReturn(EventItem event, int currentEventParserRoundNum) {
		this.automatonsMoveAutomatons(event);

		if (this.automStates.isEmpty()) {
			this.errorFlag = true;
			this.errorString = "Implementation violates specification - no possible automaton move found";
			System.out.println(this.errorString);
			return this;
		}

		ThreadAutomatons resultLayer = prev;
		if (resultLayer != null &&
				(resultLayer.getEventParserRoundNum() != currentEventParserRoundNum)) {
			resultLayer = resultLayer.clone(currentEventParserRoundNum);
		}

		for (AutomatonState as : this.automStates) {
			Set<int[]> variablesSet = this.varStatesMap.getMappings(as);

			for (int[] variables : variablesSet) {
				String retVal = varStatesMap.getReturnValue(event.thread, variables);
				AutomatonState callerAS =
				this.varStatesMap.setMappingsAsReturn(event.thread, variables);
				if (callerAS == null) {
					this.errorFlag = true;
					this.errorString = "Implementation violates specification - required without caller found";
					System.out.println("INTERNAL ERROR - " + ThreadAutomatons.class.getSimpleName() + ".automatonsRequiredReturn - "
						+ this.errorString);
					continue;
				}
				
				Edge e = callerAS.getEdge();
				assert e != null;
				Object edgeType = e.getData();
				if (edgeType instanceof TBPResolvedAssignment) {
					TBPResolvedAssignment edgeAssigment = (TBPResolvedAssignment)edgeType;
					assert edgeAssigment.getValue().isMethodCall();
					// A null retVal (a return with no value) is refused and leaves the variable as it was.
					varMap.stateArraySetValue(variables, edgeAssigment.getIdf().getName(), retVal);
				}
			
			}
		}

		return resultLayer;
	}

	/**
	 * Debug dump of the layer's fields, followed by each state with its valuations.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append(ThreadAutomatons.class.getSimpleName());
		sb.append("\n"); 
		
		sb.append("  Internal state: myHash=" + hashCode());
		sb.append(", threadNum=" + this.threadNum);
		sb.append(", type=" + this.type);
		sb.append("\n");

		sb.append("    errorFlag=" + this.errorFlag);
		sb.append(", errorString=" + this.errorString);		
		sb.append("\n");

		sb.append("    eventParserRoundNum=" + this.eventParserRoundNum);
		sb.append(", prev=" + (prev != null ? prev.hashCode() : "null"));
		sb.append("\n");

		sb.append("    provItfsEvent=" + this.provItfsEvent);
		sb.append(", reqItfsEvent=" + this.reqItfsEvent);
		sb.append(", reqItfsCallDepth=" + this.reqItfsCallDepth);
		sb.append("\n");

		sb.append("  Dumping states:\n");
		sb.append(DEBUG_StatesToString(4, this.automStates, this.varStatesMap, this.varMap));

		return sb.toString();
	}

	/**
	 * Lists each state on its own line, with its valuations indented two more spaces; a state with
	 * no mappings is listed alone.
	 */
	public static String DEBUG_StatesToString(
			int indent, 
			Set<AutomatonState> states, 
			StatesMapper varStatesMap,
			VariablesMapper varMap) {
		StringBuffer sb = new StringBuffer();

		for (AutomatonState as : states) {
			DEBUG_indetStringBuffer(sb, indent);
			sb.append(as);
			sb.append("\n");

			Set<int[]> variableStates = varStatesMap.DEBUG_getAssociatedMappings(as);
			if (variableStates != null) {
				for (int[] state : variableStates) {
					DEBUG_indetStringBuffer(sb, indent+2);
					sb.append(varMap.DEBUG_stateArrayToString(state));
					sb.append('\n');
				}
			}			
		}

		return sb.toString();
	}

	/**
	 * Appends indent spaces, creating a buffer when sb is null; an indent of 0 or less adds
	 * nothing.
	 */
	public static StringBuffer DEBUG_indetStringBuffer(StringBuffer sb, int indent) {
		if (sb == null)
			sb = new StringBuffer();

		for (int i = 0 ; i < indent; i++)
			sb.append(' ');

		return sb;
	}
}
