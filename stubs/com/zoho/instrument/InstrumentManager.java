/* Stand-in for the instrumentation agent: keeps the current Request of each thread. */
package com.zoho.instrument;

public class InstrumentManager {

	private static final ThreadLocal<Request> CURRENT = new ThreadLocal<>();

	public static void startInstrumentation() {
		CURRENT.set(new Request());
	}

	public static Request getCurrentRequest() {
		return CURRENT.get();
	}

	public static void finishInstrumentation() {
		CURRENT.remove();
	}
}
