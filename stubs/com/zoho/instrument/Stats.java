/* Stand-in for the instrumentation agent's counters: keeps a count per name. */
package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public class Stats {

	public static final Map<String, LongAdder> COUNTS = new ConcurrentHashMap<>();

	public static void increment(String name, long time, int count) {
		COUNTS.computeIfAbsent(name, k -> new LongAdder()).add(count);
	}
}
