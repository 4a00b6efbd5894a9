/*
 * Records which automaton state each thread is in for every explored array of variable values, and
 * keeps those records on a stack of layers that can be copied and discarded. Each layer holds two
 * indexes over the same data: one from a values array to a per-thread call stack of automaton
 * states, and one from an automaton state to every array where some thread has that state on top.
 * getMappings takes arrays out, cloneMappings can branch one, and each must then be put back once
 * through setMappings, setMappingsAsCall or setMappingsAsReturn. All public methods of the outer
 * class act on the top layer only. The integer keys stored inside the arrays come from one counter
 * shared by every layer.
 */
package org.ow2.dsrg.fm.tbpjava.checker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.ow2.dsrg.fm.tbplib.ltsa.State;

public class StatesMapper {

    /**
     * Source of fresh keys written into values arrays. It belongs to the outer object, so every
     * layer draws from the same sequence and no fresh key is handed out twice.
     */
    private int statesIDCounter = 0;
    /**
     * Only the top layer is read or changed by the public methods; lower layers keep the mappings
     * they had when newStackLayer copied them.
     */
    Stack<StatesStackLayer> stateLayerStack;
    /**
     * The layer constructor reads the initial values array from here, so this must be set before
     * the first layer is built.
     */
    VariablesMapper varMap;

    /**
     * One snapshot of the mappings. Java arrays hash and compare by identity, so the array-keyed
     * maps find only the very instance stored, not an equal copy; processingStates avoids this by
     * keying on the integer stored in the array.
     */
    class StatesStackLayer {
        private static final boolean DEBUG = false;
        private static final boolean DEBUG_INFO = false;
        /**
         * Headroom for the copy constructor's map capacities: a source with 100 entries gives a
         * capacity of 150, which at HashMap's default load factor of 0.75 holds 112 entries before
         * rehashing.
         */
        private static final double CONST_LIST_GROWING = 1.5;

        /**
         * Reverse index: each automaton state to the arrays where some thread has it as the top
         * frame; the removal paths drop an entry once its set is empty.
         */
        private Map<AutomatonState, Set<int[]>>  automatons2states;
        /**
         * Forward index of settled arrays: each array to its map from thread number to that
         * thread's call stack of automaton states.
         */
        private Map<int[], Map<Integer, ThreadStateStack>>  states2automatons;
        /**
         * Arrays taken out by getMappedStates or made by createStateCopy, keyed by their stored
         * integer, waiting to be settled back into both indexes by one of the setMapping methods.
         */
        private Map<Integer, Map<Integer, ThreadStateStack>> processingStates;

        /**
         * Set once in the first layer and shared by reference with every layer copied from it.
         */
        final int[] initialValues;

        /**
         * Builds the first layer: takes the initial array from varMap, stamps it with the current
         * counter value (0 on a fresh mapper, after which the counter is 1), then pairs it with
         * the initial automaton state.
         */
        public StatesStackLayer() {
            automatons2states = new HashMap<AutomatonState, Set<int[]>>();
            states2automatons = new HashMap<int[], Map<Integer, ThreadStateStack>>();
            processingStates = new HashMap<Integer, Map<Integer, ThreadStateStack>>();
            // Get the first key for the initial state (typically starts at 0)
            initialValues = varMap.getInitialState();
            VariablesMapper.setStateArrayNewKey(initialValues, statesIDCounter++);
            setInitialContent();
        }

        /**
         * Copies the arrays (keeping their stored keys) and each thread map, while the
         * ThreadStateStack objects are shared. The reverse index is rebuilt against the new
         * arrays, because the source's sets hold the source's instances, which would not match by
         * identity. The pending map starts empty.
         */
        public StatesStackLayer(StatesStackLayer source) {
            assert (source != null);
            automatons2states = new HashMap<AutomatonState, Set<int[]>>((int)(source.automatons2states.size() * CONST_LIST_GROWING));
            states2automatons = new HashMap<int[], Map<Integer, ThreadStateStack>>((int)(source.states2automatons.size() * CONST_LIST_GROWING));
            processingStates = new HashMap<Integer, Map<Integer, ThreadStateStack>>();
            initialValues = source.initialValues;

            for (int[] state : source.states2automatons.keySet()) {
                int[] newState = new int[state.length];
                System.arraycopy(state, 0, newState, 0, state.length);

                Map<Integer, ThreadStateStack> stateAssignedAutomatonStates  = new HashMap<Integer, ThreadStateStack>(source.states2automatons.get(state));
                states2automatons.put(newState, stateAssignedAutomatonStates);

                for (ThreadStateStack tss : stateAssignedAutomatonStates.values()) {
                    AutomatonState as = tss.getAutomatonState();
                    Set<int[]> asSet = automatons2states.get(as);
                    // The set is made on first use and stored back each time; adding the same
                    // array again leaves it unchanged.
                    if (asSet == null)
                        asSet = new HashSet<int[]>();
                    asSet.add(newState);
                    automatons2states.put(as, asSet);
                }
            }
        }

        /**
         * Pairs the initial array with a one-frame stack under thread key 0, built from a fresh
         * State, and registers the array in the reverse index under that same automaton state.
         */
        private void setInitialContent() {
            AutomatonState initialAS = new AutomatonState(null, new State(), null, 0);
            ThreadStateStack initialTss = new ThreadStateStack(initialAS, null);
            Map<Integer, ThreadStateStack> tssMap  = new HashMap<Integer, ThreadStateStack>();
            tssMap.put(0, initialTss);
            states2automatons.put(initialValues, tssMap);

            Set<int[]> varSet = new HashSet<int[]>();
            varSet.add(initialValues);
            automatons2states.put(initialAS, varSet);
        }

        /**
         * Pushes as onto its thread's stack in every settled array, so every array then has as on
         * top for that thread. The reverse entry for as is first set to all arrays; each array's
         * former top frame, if any, then loses the array, and its entry is dropped once empty. A
         * thread with no stack yet gets a one-frame stack.
         */
        public void setMappingsAllStatesAsCall(AutomatonState as) {
            automatons2states.put(as, new HashSet<int[]>(states2automatons.keySet()));

            for (int[] state : states2automatons.keySet()) {
                Map<Integer, ThreadStateStack> stateMappings = states2automatons.get(state);

                ThreadStateStack tss = stateMappings.remove(as.getThreadNum());
                ThreadStateStack newTss = new ThreadStateStack(as, tss);
                stateMappings.put(as.getThreadNum(), newTss);

                if (tss != null) {
                    Set<int []> oldMapping = automatons2states.get(tss.getAutomatonState());
                    oldMapping.remove(state);
                    if (oldMapping.isEmpty())
                        automatons2states.remove(tss.getAutomatonState());
                }
            }
        }

        /**
         * Pops threadNum's top frame in every settled array and moves the array from the popped
         * state's reverse set to the set of the new top. An array with no frame for that thread is
         * reported on standard error and skipped.
         */
        public void setMappingsAllStatesAsReturn(int threadNum) {
            for (int[] state : states2automatons.keySet()) {
                Map<Integer, ThreadStateStack> stateMappings = states2automatons.get(state);

                ThreadStateStack tss = stateMappings.remove(threadNum);
                if (tss == null) {
                    System.err.println("INTERNAL ERROR -  " + StatesStackLayer.class.getSimpleName()
                            + ".setMappingsAllStatesAsReturn - Non existing mapping");
                    continue;
                }

                ThreadStateStack prevTss = tss.getPrevious();
                // Leaves the thread out when the popped frame was the last one for the thread.
                if (prevTss != null)
                    stateMappings.put(threadNum, prevTss);

                // Relies on the reverse index holding this array under the popped frame's state,
                // which holds while both indexes are updated together.
                Set<int []> oldMapping = automatons2states.get(tss.getAutomatonState());
                oldMapping.remove(state);
                if (oldMapping.isEmpty())
                    automatons2states.remove(tss.getAutomatonState());

                if (prevTss != null) {
                    Set<int []> newMapping = automatons2states.get(prevTss.getAutomatonState());
                    if (newMapping == null){
                        newMapping = new HashSet<int[]>();
                        automatons2states.put(prevTss.getAutomatonState(), newMapping);
                    }
                    newMapping.add(state);
                }
            }
        }

        /**
         * Hands out every settled array where some thread has as on top: the reverse entry is
         * removed, and each array's thread map moves from the forward index into processingStates
         * under the array's key. Returns null when no array maps to as. Each returned array, or a
         * copy of it, must later be settled through setMapping, setMappingAsCall or
         * setMappingAsReturn.
         */
        public Set<int []> getMappedStates(AutomatonState as) {
            Set<int []> result = automatons2states.remove(as);
            if (result != null) {
                for (int[] state : result) {
                    // we remove the states associated to the current automaton from the state mapping:
                    // it avoids multiple processing
                    Map<Integer, ThreadStateStack> stateMappings = states2automatons.remove(state);
                    processingStates.put(VariablesMapper.getStateArrayKey(state), stateMappings);
                }
            }
            return result;
        }

        /**
         * Settles a pending array by replacing the thread's top frame with as while keeping the
         * frames below it. The array must be pending and the thread must have a frame; removing
         * the array from processingStates means it can be settled only once.
         */
        public void setMapping(AutomatonState as, int[] state) {
            assert (as != null);

            Map<Integer, ThreadStateStack> stateMappings = processingStates.remove(VariablesMapper.getStateArrayKey(state));
            assert (stateMappings != null);

            ThreadStateStack oldASrepresentant = stateMappings.get(as.getThreadNum());
            assert (oldASrepresentant != null);

            ThreadStateStack newASrepresentant = new ThreadStateStack(as, oldASrepresentant.getPrevious());
            // A return value set on the replaced frame is kept for the required return to read.
            if (oldASrepresentant.getReturnValueType() == ThreadStateStack.returnValues.RET_VAL_SET)
                newASrepresentant = new ThreadStateStack(newASrepresentant, oldASrepresentant.getReturnValue());
            stateMappings.put(as.getThreadNum(), newASrepresentant);

            createStateMapping(state, stateMappings);
        }

        /**
         * Settles a pending array by pushing as above the thread's current frame; if the thread
         * has no frame yet, the new stack has no previous frame.
         */
        public void setMappingAsCall(AutomatonState as, int[] state) {
            assert (as != null);

            Map<Integer, ThreadStateStack> stateMappings = processingStates.remove(VariablesMapper.getStateArrayKey(state));
            assert (stateMappings != null);

            ThreadStateStack oldASrepresentant = stateMappings.get(as.getThreadNum());

            ThreadStateStack newASrepresentant = new ThreadStateStack(as, oldASrepresentant);
            stateMappings.put(as.getThreadNum(), newASrepresentant);

            createStateMapping(state, stateMappings);
        }

        /**
         * Settles a pending array by popping the thread's top frame and returns the automaton
         * state now on top. When the popped frame was the last one, the thread is removed from the
         * map and null is returned.
         */
        public AutomatonState setMappingAsReturn(int threadNum, int[] state) {
            Map<Integer, ThreadStateStack> stateMappings = processingStates.remove(VariablesMapper.getStateArrayKey(state));
            assert (stateMappings != null);

            ThreadStateStack oldrepresentant = stateMappings.get(threadNum);
            assert (oldrepresentant != null);

            ThreadStateStack newRepresentant = oldrepresentant.getPrevious();
            if (newRepresentant != null)
                stateMappings.put(threadNum, newRepresentant);
            else
                stateMappings.remove(threadNum);

            createStateMapping(state, stateMappings);

            if (newRepresentant != null)
                return newRepresentant.getAutomatonState();
            
            System.err.println("//TODO remove - StatesMapper.StatesStackLayer.setMappingAsReturn - returning null");
            return null;
        }

        /**
         * Branches a pending array under a fresh key. For example, with the counter at 7 the copy
         * carries key 7, a copy of the source's thread map is stored under 7 in processingStates,
         * and the counter moves to 8. The source must be pending, and both arrays then need
         * settling separately.
         */
        public int[] createStateCopy(int[] state) {
            assert (state != null);

            // cloning and setting a new key to the state values
            int[] newState = new int[state.length];
            System.arraycopy(state, 0, newState, 0, state.length);
            VariablesMapper.setStateArrayNewKey(newState, statesIDCounter);

            Map<Integer, ThreadStateStack> stateMappings = processingStates.get(VariablesMapper.getStateArrayKey(state));
            Map<Integer, ThreadStateStack> newStateMappings = new HashMap<Integer, ThreadStateStack>(stateMappings);

            processingStates.put(statesIDCounter, newStateMappings);

            // Raised only after the array key and the processingStates key have both used the same
            // value.
            statesIDCounter++;
            return newState;
        }

        /**
         * Attaches value to the thread's top frame in whichever of the pending and settled maps
         * holds the array, storing a new ThreadStateStack built from the old one and the value.
         * The thread must have a frame in each map that holds the array.
         */
        public void setReturnValue(int threadNum, int[] state, String value){
            assert(state != null);
            int stateID = VariablesMapper.getStateArrayKey(state);
            Map<Integer, ThreadStateStack> processing = processingStates.get(stateID);
            Map<Integer, ThreadStateStack> saved = states2automatons.get(state);
            if (processing != null){
                ThreadStateStack tss = processing.get(threadNum);
                assert(tss != null);
                ThreadStateStack newTss = new ThreadStateStack(tss, value);
                processing.put(threadNum, newTss);
            }
            if (saved != null) {
                ThreadStateStack tss = saved.get(threadNum);
                assert(tss != null);
                ThreadStateStack newTss = new ThreadStateStack(tss, value);
                saved.put(threadNum, newTss);
            }                                
        }
        
        /**
         * Checks the settled map first, by array identity, and then the pending map, by stored
         * key.
         */
        public String getReturnValue(int threadNum, int[] state) {
            assert(state != null);
            
            Map<Integer, ThreadStateStack> saved = states2automatons.get(state);
            if (saved != null) {
                ThreadStateStack tss = saved.get(threadNum);
                 assert(tss != null);
                 return tss.getReturnValue();
            }
            int stateID = VariablesMapper.getStateArrayKey(state);
            Map<Integer, ThreadStateStack> processing = processingStates.get(stateID);
            if (processing != null) {
                ThreadStateStack tss = processing.get(threadNum);
                assert(tss != null);
                return tss.getReturnValue();
            }
            // should not be reached, one of the two maps is expected to hold the state
            assert(false);
            return null;
        }
        
        /**
         * Puts an array back as settled and adds it to the reverse set of each thread's top
         * automaton state, creating sets where needed.
         */
        private void createStateMapping(int[] state, Map<Integer, ThreadStateStack> stateMappings) {
            states2automatons.put(state, stateMappings);

            for (ThreadStateStack tss : stateMappings.values()) {
                AutomatonState updatedAS = tss.getAutomatonState();
                Set<int[]> updatedASSet = automatons2states.get(updatedAS);
                if (updatedASSet == null) {
                    updatedASSet = new HashSet<int[]>();
                }
                updatedASSet.add(state);
                automatons2states.put(updatedAS, updatedASSet);
            }
        }

        /**
         * Prints the reverse index, the forward index and the pending map of this layer to
         * standard output, with each section indented two deeper than its header.
         */
        public void DEBUG_toString(int indent) {
            StringBuffer sb = new StringBuffer();
            ThreadAutomatons.DEBUG_indetStringBuffer(sb, indent);
            sb.append(StatesMapper.class.getSimpleName() + ".. Debugging all mappings");
            sb.append(", hash=" + hashCode() + "\n");

            ThreadAutomatons.DEBUG_indetStringBuffer(sb, indent);
            sb.append("Automatons-->Variables\n");
            sb.append(DEBUG_printAutomatonStates(indent + 2));

            ThreadAutomatons.DEBUG_indetStringBuffer(sb, indent);
            sb.append("Variables-->Automatons\n");
            sb.append(DEBUG_printStateAutomatons(indent + 2));

            ThreadAutomatons.DEBUG_indetStringBuffer(sb, indent);
            sb.append("ProcessingStates\n");
            sb.append(DEBUG_printProcessingStates(indent + 2));
            System.out.println(sb);
        }

        /**
         * Lists each automaton state followed by the arrays in its reverse set, formatted through
         * varMap.
         */
        public StringBuffer DEBUG_printAutomatonStates(int indent) {
            StringBuffer sb = new StringBuffer();
            for (AutomatonState as : automatons2states.keySet()) {
                ThreadAutomatons.DEBUG_indetStringBuffer(sb, indent);
                sb.append(as);
                sb.append('\n');

                Set<int[]> vars = automatons2states.get(as);
                if (vars == null) {
                    ThreadAutomatons.DEBUG_indetStringBuffer(sb, indent + 2);
                    sb.append("[null]\n");
                } else {
                    for (int[] var : vars) {
                        ThreadAutomatons.DEBUG_indetStringBuffer(sb, indent + 2);
                        sb.append(varMap.DEBUG_stateArrayToString(var));
                        sb.append('\n');
                    }
                }
            }
            return sb;
        }

        /**
         * Lists each settled array followed by its thread-number-to-stack pairs.
         */
        public StringBuffer DEBUG_printStateAutomatons(int indent) {
            StringBuffer sb = new StringBuffer();
            for (int[] var : states2automatons.keySet()) {
                ThreadAutomatons.DEBUG_indetStringBuffer(sb, indent);
                sb.append(varMap.DEBUG_stateArrayToString(var));
                sb.append('\n');

                Map<Integer, ThreadStateStack> automatonStatesMap = states2automatons.get(var);
                if (automatonStatesMap == null) {
                    ThreadAutomatons.DEBUG_indetStringBuffer(sb, indent + 2);
                    sb.append("[null]\n");
                } else {
                    for (int threadNum : automatonStatesMap.keySet()) {
                        ThreadStateStack tss = automatonStatesMap.get(threadNum);
                        ThreadAutomatons.DEBUG_indetStringBuffer(sb, indent + 2);
                        sb.append(threadNum);
                        sb.append("-->");
                        sb.append(tss);
                        sb.append('\n');
                    }
                }
            }
            return sb;
        }

        /**
         * Lists each pending key followed by its thread-number-to-stack pairs.
         */
        public StringBuffer DEBUG_printProcessingStates(int indent) {
            StringBuffer sb = new StringBuffer();
            for (int stateID : this.processingStates.keySet()) {
                ThreadAutomatons.DEBUG_indetStringBuffer(sb, indent);
                sb.append("StateID=" + stateID);
                sb.append('\n');

                Map<Integer, ThreadStateStack> automatonStatesMap = processingStates.get(stateID);
                if (automatonStatesMap == null) {
                    ThreadAutomatons.DEBUG_indetStringBuffer(sb, indent + 2);
                    sb.append("[null]\n");
                } else {
                    for (int threadNum : automatonStatesMap.keySet()) {
                        ThreadStateStack tss = automatonStatesMap.get(threadNum);
                        ThreadAutomatons.DEBUG_indetStringBuffer(sb, indent + 2);
                        sb.append(threadNum);
                        sb.append("-->");
                        sb.append(tss);
                        sb.append('\n');
                    }
                }
            }
            return sb;
        }
    }    
    
    /**
     * varMap is stored before the first layer is built because the layer constructor reads it; the
     * mapper starts with exactly one layer.
     */
    public StatesMapper(VariablesMapper varMap) {
        assert (varMap != null);
        this.varMap = varMap;
        stateLayerStack = new Stack<StatesStackLayer>();
        StatesStackLayer initialLayer = new StatesStackLayer();
        stateLayerStack.add(initialLayer);
    }
    

    /**
     * Pushes a copy of the top layer, so later changes go to the copy and removeStackLayer
     * restores the earlier mappings. Arrays pending in the old top are not carried into the copy.
     */
    public void newStackLayer() {
        StatesStackLayer newTopLayerStackCopy = new StatesStackLayer(stateLayerStack.peek());
        stateLayerStack.push(newTopLayerStackCopy);
    }

    /**
     * Returns false only when no layer is left. After the last layer is popped, every other method
     * fails, because Stack.peek throws EmptyStackException on an empty stack.
     */
    public boolean removeStackLayer() {
        if (stateLayerStack.isEmpty()) {
            return false;
        }
        stateLayerStack.pop();
        return true;
    }
    
    /**
     * Stores the return value for the given thread and state in the top layer.
     */
    public void setReturnValue(int threadNum, int[] stateValue, String returnValue){
        stateLayerStack.peek().setReturnValue(threadNum, stateValue, returnValue);
    }
    
    /**
     * The array must be known to the top layer, either as settled or as pending.
     */
    public String getReturnValue(int threadNum, int[] stateValue){
        return stateLayerStack.peek().getReturnValue(threadNum, stateValue);
    }
    
    /**
     * Acts on every settled array of the top layer at once, without going through the pending map.
     */
    public void setMappingsAllStatesAsCall(AutomatonState as) {
        stateLayerStack.peek().setMappingsAllStatesAsCall(as);
    }
    
    public void setMappingsAllStatesAsReturn(int threadNum) {
        stateLayerStack.peek().setMappingsAllStatesAsReturn(threadNum);
    }
    

    public void setMappingsAsCall(AutomatonState as, int[] state) {
        stateLayerStack.peek().setMappingAsCall(as, state);
    }

    /**
     * Returns null when the thread's stack in that array became empty.
     */
    public AutomatonState setMappingsAsReturn(int threadNum, int[] state) {
        return stateLayerStack.peek().setMappingAsReturn(threadNum, state);
    }
    
    /**
     * Unlike DEBUG_getAssociatedMappings, this removes the arrays from the settled indexes until
     * they are settled again.
     */
    public Set<int []> getMappings(AutomatonState as) {
        assert(as != null);
        return stateLayerStack.peek().getMappedStates(as);
    }
    
    public void setMappings(AutomatonState as, int[] state) {
        stateLayerStack.peek().setMapping(as, state);
    }
        
    /**
     * Returns the clone, whose key differs from the key of state; both arrays must be settled
     * afterwards.
     */
    public int[] cloneMappings(int[] state) {
        return stateLayerStack.peek().createStateCopy(state);
    }
    
    /**
     * Returns the live reverse set of the top layer without removing anything, or null when no
     * array maps to as.
     */
    public Set<int []> DEBUG_getAssociatedMappings(AutomatonState as) {
        assert(as != null);
        return stateLayerStack.peek().automatons2states.get(as);
    }
           
}
