/*
 * capture adds a new handler to the logger named after Request and returns it. Each record's raw
 * message, before parameter formatting, is queued for tests to poll. Each call adds another
 * handler.
 */
package com.zoho.mqueue;

import com.zoho.instrument.Request;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Collects the lines that completed instrumentation requests log. */
public class RequestLog extends Handler {

	public final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

	public static RequestLog capture() {
		RequestLog log = new RequestLog();
		Logger.getLogger(Request.class.getName()).addHandler(log);
		return log;
	}

	@Override
	public void publish(LogRecord record) {
		lines.add(record.getMessage());
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
