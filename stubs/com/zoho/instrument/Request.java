/* Stand-in for the instrumentation agent's request: collects the calls made under it and logs them when it completes. */
package com.zoho.instrument;

import com.zoho.instrument.common.CommonCall;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Request {

	private static final Logger LOGGER = Logger.getLogger(Request.class.getName());
	private final List<CommonCall> calls = new CopyOnWriteArrayList<>();
	private String url;
	private int requestType;

	public void setURL(String url) {
		this.url = url;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public void addCall(CommonCall call) {
		calls.add(call);
	}

	public void complete() {
		complete(null);
	}

	public void complete(Exception error) {
		LOGGER.log(Level.INFO, "Request " + url + " type " + requestType + " calls " + calls + " error " + error);
	}
}
