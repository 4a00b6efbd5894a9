package org.ow2.dsrg.fm.tbpjava.checker;

/**
 * Holds the events that the checker replays against the protocol automata.
 */
public class ProtocolListener {

	/**
	 * One call or return event of a thread.
	 */
	public static class EventItem {
		public static enum eventTypes {
			EVENT_CALL,
			EVENT_RETURN
		};

		public eventTypes type;
		public String fullName;	// interface.method
		public int thread;

		public EventItem(eventTypes type, String fullName, int thread) {
			this.type = type;
			this.fullName = fullName;
			this.thread = thread;
		}

		/**
		 * True when the two are a call and its return: same thread and method, different types.
		 */
		public boolean isAssociatedEvent(EventItem other) {
			return this.thread == other.thread
				&& this.fullName.equals(other.fullName) && this.type != other.type;
		}

		@Override
		public String toString() {
			return this.type + " " + this.fullName + " (thread " + this.thread + ")";
		}
	}
}
