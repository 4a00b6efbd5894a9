package org.ow2.dsrg.fm.tbpjava.checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ow2.dsrg.fm.tbplib.ltsa.LTSAComponentSpecification;
import org.ow2.dsrg.fm.tbplib.resolved.TBPResolvedVardef;
import org.ow2.dsrg.fm.tbplib.util.Typedef;

/**
 * Maps a component's variables onto int state arrays. Each array holds the mapper ID, an XOR hash
 * and a state ID in slots 0 to 2, followed by one slot per variable.
 */
public class VariablesMapper {
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_CONSTRUCTOR =  false;
	private static final boolean DEBUG_SET_VALUE = false;

	private static Integer variableMapperIDsCounter = 0;
	
	public static final int STATE_ARRAY_OFSET_MAPPER_ID = 0;
	public static final int STATE_ARRAY_OFSET_HASH_CODE = 1;
	public static final int STATE_ARRAY_OFSET_STATE_ID = 2;
	public static final int STATE_ARRAY_OFSET_VARIABLE_START = 3;

	private int variableMapperID;

	private Map<Typedef, TypeDef> type2CheckerType;
	private Map<String, VariableRecord> variables;
	private List<String> variablesIndexes;	// index in the column in the state array matrix

	private int stateArraySize;
	private final int[] initialArray;

	private class VariableRecord {
		public int variableIndex;
		public TypeDef variableType;
	}

	public VariablesMapper(LTSAComponentSpecification component) {
		assert component != null;

		synchronized(VariablesMapper.class) {
			variableMapperID = variableMapperIDsCounter;
			variableMapperIDsCounter++;
		}

		Map<String, TBPResolvedVardef> varDefs = component.getVardefs();

		int variablesCount = varDefs.size();
		// Three header slots plus one per variable. For example, 2 variables give size 5, with the
		// variables at indexes 3 and 4.
		stateArraySize = variablesCount + STATE_ARRAY_OFSET_VARIABLE_START;

		type2CheckerType = new HashMap<Typedef, TypeDef>(variablesCount + variablesCount / 2);


		for( Typedef type : component.getTypes() )
			type2CheckerType.put(type, new TypeDef(type));

		variables = new HashMap<String, VariableRecord>(variablesCount + variablesCount / 2);
		variablesIndexes = new ArrayList<String>(variablesCount + STATE_ARRAY_OFSET_VARIABLE_START);
		
		int firstEmptyArrayIndex = STATE_ARRAY_OFSET_VARIABLE_START;

		// initialize variablesIndexes so the three "markers" are not assigned to variable names
		for( int i = 0; i < STATE_ARRAY_OFSET_VARIABLE_START; i++)
			variablesIndexes.add(null);

		// put all the variables in the HashMap
		for( String variableName : varDefs.keySet()) {
			VariableRecord newVarRecord = new VariableRecord();
			newVarRecord.variableIndex = firstEmptyArrayIndex;
			Typedef type = varDefs.get(variableName).getType();
			newVarRecord.variableType = type2CheckerType.get(type);

			variables.put(variableName, newVarRecord);
			variablesIndexes.add(variableName);
			firstEmptyArrayIndex++;
		}

		// Each variable received exactly one slot after the header.
		assert firstEmptyArrayIndex == stateArraySize;

		// create the initial state array with all the variable values set to zero
		initialArray = stateArrayInitalize();

		// now must set the initial variable values in the initial state array
		for( String varName : varDefs.keySet() ) {
			String varInitialValue = varDefs.get(varName).getInitialValue();

			stateArrayInitializeSetValue(initialArray, varName, varInitialValue);
		}
	}

	/**
	 * Sets the first element of the array to ID of this VariableMapper object<br>
	 * Sets all the variable values to <code>0</code>.
	 */
	private int[] stateArrayInitalize() {
		int[] result = new int[stateArraySize];

		// mark that we're using this array
		result[STATE_ARRAY_OFSET_MAPPER_ID] = variableMapperID;
		// all the rest of elements are already set as zeroes because that's the default array content
		return result;
	}

	private void stateArrayInitializeSetValue(int[] stateArray, String varName, String varInitialValue) {
		VariableRecord vr = variables.get(varName);
		assert vr != null;
		
		TypeDef.TypeEntryRecord ter = vr.variableType.getValueRecord(varInitialValue);
		assert ter != null;

		stateArray[vr.variableIndex] = ter.value;
		// The hash slot starts at zero, so after setup it is the XOR of every initial value's
		// xorValue.
		stateArray[STATE_ARRAY_OFSET_HASH_CODE]  ^= ter.xorValue;
	}

	/**
	 * Returns false for an unknown variable or value and leaves the array untouched.
	 */
	public boolean stateArraySetValue(final int[] stateArray, String varName, String varValue) {
		assert stateArray[STATE_ARRAY_OFSET_MAPPER_ID] == variableMapperID;

		VariableRecord vr = variables.get(varName);
		if( vr == null )
			return false;

		TypeDef.TypeEntryRecord ter = vr.variableType.getValueRecord(varValue);

		if( ter == null )
			return false;

		// remove the old value's contribution from the hash before adding the new one
		int usedXOR = vr.variableType.getXorValue(stateArray[vr.variableIndex]);

		// usedXOR was read from the old value before this overwrite. XOR-ing it out and the new
		// xorValue in keeps the hash equal to the XOR of all current values.
		stateArray[vr.variableIndex] = ter.value;
		stateArray[STATE_ARRAY_OFSET_HASH_CODE]  ^= usedXOR;
		stateArray[STATE_ARRAY_OFSET_HASH_CODE]  ^= ter.xorValue;

		return true;
	}

	/**
	 * If variable is not found in the mapper hash table, returns <code>null</code>
	 */
	public String stateArrayGetValue(final int[] stateArray, String varName ) {
		assert stateArray[STATE_ARRAY_OFSET_MAPPER_ID] == variableMapperID;

		VariableRecord vr = variables.get(varName);
		if( vr == null )
			return null;
		
		return vr.variableType.getEnumName(stateArray[vr.variableIndex]);
	}

	public static boolean stateEquals(int[] state1, int[] state2) {
		// Compares the cheap header slots first. The state ID slot is never compared, so arrays
		// differing only in state ID count as equal.
		if( state1[STATE_ARRAY_OFSET_HASH_CODE] != state2[STATE_ARRAY_OFSET_HASH_CODE] )
			return false;

		if( state1[STATE_ARRAY_OFSET_MAPPER_ID] != state2[STATE_ARRAY_OFSET_MAPPER_ID] )
			return false;

		if( state1 == state2 )
			return true;

		boolean result = true;

		// Equal mapper IDs imply equal lengths, so state1.length bounds both arrays.
		for( int i = STATE_ARRAY_OFSET_VARIABLE_START; i < state1.length; i++) {
			result &= state1[i] == state2[i];
		}

		return result;
	}

	public int[] getInitialState() {
		// Returns the array itself, not a copy. Writing to it changes the initial state.
		return initialArray;
	}

	public static final int getStateArrayKey(final int[] stateArray) {
		return stateArray[STATE_ARRAY_OFSET_STATE_ID];
	}

	public static final void setStateArrayNewKey(int[] stateArray, final int newID) {
		stateArray[STATE_ARRAY_OFSET_STATE_ID] = newID;
	}

	/**
	 * Generates the description of the given state and returns it
	 * without any caching.
	 */
	public String DEBUG_stateArrayToString(final int[] state) {
		if( state == null )
			return "[null]";

		if( state[STATE_ARRAY_OFSET_MAPPER_ID] != variableMapperID )
			return "[invalid state owner]";

		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append("hash=" + state[STATE_ARRAY_OFSET_HASH_CODE]);
		sb.append(", stateID=" + state[STATE_ARRAY_OFSET_STATE_ID]);

		for( String varName : variablesIndexes ) {
			// The null entries are the three header slots.
			if( varName == null )
				continue;

			sb.append(", ");
			sb.append(varName);
			sb.append('=');
			String value = stateArrayGetValue(state, varName);

			if( value == null )
				value = "!!INVALID!!";

			sb.append(value);
		}

		sb.append("]");

		return sb.toString();
	}
}
