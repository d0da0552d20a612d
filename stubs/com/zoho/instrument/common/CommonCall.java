/* Stand-in for the instrumentation agent's call: its operation, duration and error. */
package com.zoho.instrument.common;

/**
 * Keeps the operation, start and end times in milliseconds, and the error; toString shows the
 * elapsed time.
 */
public class CommonCall {

	public enum OperationType { READ, WRITE, FETCH }

	private OperationType operationType;
	private long startTime;
	private long endTime;
	private Exception error;

	public void start(OperationType operationType) {
		this.operationType = operationType;
		this.startTime = System.currentTimeMillis();
	}

	public void end(Exception error) {
		this.endTime = System.currentTimeMillis();
		this.error = error;
	}

	@Override
	public String toString() {
		return operationType + " " + (endTime - startTime) + "ms" + (error == null ? "" : " " + error);
	}
}
