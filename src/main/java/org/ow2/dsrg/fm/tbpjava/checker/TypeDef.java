package org.ow2.dsrg.fm.tbpjava.checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ow2.dsrg.fm.tbplib.util.Typedef;

/**
 * The checker's view of one enumerated type: its values numbered 0, 1, 2 ... in order.
 */
public class TypeDef {
	public static class TypeEntryRecord {
		public int value;
		/**
		 * This value's part of the state array's XOR hash; fixed per value name, so equal states
		 * hash alike.
		 */
		public int xorValue;
	}

	private Map<String, TypeEntryRecord> name2record;
	private List<String> names;	// index is the value number

	public TypeDef(Typedef type) {
		name2record = new HashMap<String, TypeEntryRecord>();
		names = new ArrayList<String>(type.getValues());

		for( int i = 0; i < names.size(); i++ ) {
			TypeEntryRecord ter = new TypeEntryRecord();
			ter.value = i;
			ter.xorValue = names.get(i).hashCode();
			name2record.put(names.get(i), ter);
		}
	}

	/**
	 * Returns <code>null</code> for a name the type lacks.
	 */
	public TypeEntryRecord getValueRecord(String name) {
		return name2record.get(name);
	}

	public int getXorValue(int value) {
		return name2record.get(names.get(value)).xorValue;
	}

	/**
	 * Returns <code>null</code> for a number the type lacks.
	 */
	public String getEnumName(int value) {
		if( value < 0 || value >= names.size() )
			return null;
		return names.get(value);
	}
}
