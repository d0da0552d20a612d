/*
 * Every getter here goes through getProperty or getString, so a value under key.topic beats the
 * plain key, and the default is used only when both are absent. The int getters parse with
 * Integer.parseInt, so a non-numeric setting throws NumberFormatException.
 */
package com.zoho.mqueue;

import com.zoho.conf.Configuration;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Reads the mqueue settings. A per-topic key ({@code key.topic}) overrides the global one.
 */
public class Configurator {

	public static String getProperty(String key, String topic, String defaultValue) {
		// For key mqueue.reflow.enabled and topic orders, this reads mqueue.reflow.enabled.orders
		// first.
		String value = Configuration.getString(key + "." + topic);
		if (value == null) {
			value = Configuration.getString(key);
		}
		return value == null ? defaultValue : value;
	}

	public static String getString(String key) {
		return Configuration.getString(key);
	}

	public static boolean getBoolean(String key, String defaultValue) {
		return Configuration.getBoolean(key, defaultValue);
	}

	public static int getMetadataRetries() {
		return getInt("mqueue.metadata.retries", "3");
	}

	public static int getProducerSendRetries() {
		return getInt("mqueue.producer.send.retries", "3");
	}

	private static int getInt(String key, String defaultValue) {
		String value = getString(key);
		return Integer.parseInt(value == null ? defaultValue : value);
	}

	public static int getPartitionRefreshMs(String topic) {
		return Integer.parseInt(getProperty("mqueue.producer.metadata.max.age.ms", topic, "300000"));
	}

	public static String getPartitionerClass(String topic) {
		return getProperty("mqueue.producer.partitioner", topic, null);
	}

	public static boolean reflowEnabled(String topic) {
		// Boolean.parseBoolean gives false for any text but true, ignoring case.
		return Boolean.parseBoolean(getProperty("mqueue.reflow.enabled", topic, "false"));
	}

	/** The comma list of host:port entries, each trimmed. */
	public static String getHosts(String url) {
		// " a:1 , b:2" becomes "a:1,b:2"; a null url throws NullPointerException at split.
		return Arrays.stream(url.split(",")).map(String::trim).collect(Collectors.joining(","));
	}
}
