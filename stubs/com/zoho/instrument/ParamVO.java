/* Stand-in for the instrumentation agent's metric key and value. */
package com.zoho.instrument;

public class ParamVO {

	public enum Scope { SERVICE }

	final String key;
	final long value;

	public ParamVO(String module, String name, String type, String param, long time, long value, Scope scope) {
		this.key = String.join("/", module, name, type, param);
		this.value = value;
	}
}
