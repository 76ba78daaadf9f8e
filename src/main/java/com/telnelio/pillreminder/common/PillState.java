package com.telnelio.pillreminder.common;

/**
 * Three fixed instances compared by reference. Their text is the form written into the history
 * records.
 */
public class PillState {

	public static final PillState NORMAL = new PillState("normal");
	public static final PillState TAKEN = new PillState("taken");
	public static final PillState MISSED = new PillState("missed");

	private final String state;

	private PillState(String state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return state;
	}
}
