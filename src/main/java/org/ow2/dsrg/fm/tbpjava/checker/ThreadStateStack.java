/*
 * Immutable node of a per-thread chain of automaton states. Each node links to the node below it
 * and may carry a return value, and setting that value produces a new node.
 */
package org.ow2.dsrg.fm.tbpjava.checker;

final class ThreadStateStack {
	private final AutomatonState as;
	private final ThreadStateStack previous;
	private final String returnValue;
	private final returnValues returnValueType;

	
	public static enum returnValues { 
		RET_VAL_SET,
		RET_VAL_NOT_SET
	};
	
	/**
	 * A previous node from a different thread is dropped, so a chain never crosses threads; the
	 * new node has no return value.
	 */
	public ThreadStateStack(AutomatonState as, ThreadStateStack previous) {
		this.as = as;
		if (previous == null || as.getThreadNum() != previous.as.getThreadNum()) {
			this.previous = null;
		} else {
			this.previous = previous;
		}
		this.returnValue = null;
		this.returnValueType = returnValues.RET_VAL_NOT_SET;
	}

	/**
	 * Copies a node with the return value set; RET_VAL_SET tells a null value that was set apart
	 * from one that was never set.
	 */
	public ThreadStateStack(ThreadStateStack source, String retVal) {
		this.as = source.as;
		this.previous = source.previous;
		this.returnValue = retVal;
		this.returnValueType = returnValues.RET_VAL_SET;
	}
	
	public final AutomatonState getAutomatonState() {
		return this.as;
	}

	public final String getReturnValue() {
		return this.returnValue;
	}

	public final ThreadStateStack getPrevious() {
		return this.previous;
	}
	
	public final returnValues getReturnValueType() {
		return this.returnValueType; 
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("as=");
		sb.append(this.as.toString());
		sb.append(", hash=");
		sb.append(this.hashCode());		
		sb.append(", prevHash=");
		sb.append(this.previous == null ? "null" : this.previous.hashCode());
		sb.append(", retVal=");
		sb.append(this.returnValue);
		sb.append(", retValType=");
		sb.append(this.returnValueType);
		
		return sb.toString();
	}
}
