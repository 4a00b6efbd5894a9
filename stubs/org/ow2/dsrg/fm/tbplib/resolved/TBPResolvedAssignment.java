// Stand-in for the specification model: a plain holder of what the caller puts in.
package org.ow2.dsrg.fm.tbplib.resolved;

/**
 * Assigns the value to the variable named by idf.
 */
public class TBPResolvedAssignment {
	private final Idf idf;
	private final TBPResolvedValue value;

	public static class Idf {
		private final String name;

		public Idf(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public TBPResolvedAssignment(String variableName, TBPResolvedValue value) {
		this.idf = new Idf(variableName);
		this.value = value;
	}

	public Idf getIdf() {
		return idf;
	}

	public TBPResolvedValue getValue() {
		return value;
	}
}
