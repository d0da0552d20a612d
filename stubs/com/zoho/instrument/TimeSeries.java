/* Stand-in for the instrumentation agent's time series: keeps the maximum value seen per key. */
package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeSeries {

	public static final Map<String, Long> MAXIMA = new ConcurrentHashMap<>();

	public static void max(ParamVO pvo) {
		MAXIMA.merge(pvo.key, pvo.value, Math::max);
	}
}
