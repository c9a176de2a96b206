/*
 * A fixed slot source: each getValues call builds a new list of the nine strings "1" to "9", and
 * getObservable returns null, so callers get no change notices.
 */
package com.baidu.android.slot;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

final class NumberSlotSource implements SlotSource {

	private String name;

	public NumberSlotSource(String name) {
		super();
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	public final List<String> getValues() {
		final List<String> result = new ArrayList<String>();
		for (int i = 1; i <= 9; i++) {
			result.add("" + i);
		}
		return result;
	}

	public final Observable getObservable() {
		return null;
	}
}
