// Stand-in for the specification model: a plain holder of what the caller puts in.
package org.ow2.dsrg.fm.tbplib.util;

import java.util.Arrays;
import java.util.List;

/**
 * An enumerated type: its values in order.
 */
public class Typedef {
	private final List<String> values;

	public Typedef(String... values) {
		this.values = Arrays.asList(values);
	}

	public List<String> getValues() {
		return values;
	}
}
