/* Stand-in for the configuration service: settings are Java system properties. */
package com.zoho.conf;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Configuration {

	private static final List<Map.Entry<List<Pattern>, ConfigurationListener>> LISTENERS = new CopyOnWriteArrayList<>();

	public static String getString(String key) {
		return System.getProperty(key);
	}

	public static boolean getBoolean(String key, String defaultValue) {
		return Boolean.parseBoolean(System.getProperty(key, defaultValue));
	}

	/** Each pattern is a regular expression matched against whole keys. */
	public static void registerKeyPatterns(Set<String> patterns, ConfigurationListener listener) {
		List<Pattern> compiled = patterns.stream().map(Pattern::compile).collect(Collectors.toList());
		LISTENERS.add(new AbstractMap.SimpleImmutableEntry<>(compiled, listener));
	}

	/** Stands for the real configuration's reload: sets the key and tells the listeners whose patterns match it. */
	public static void setValue(String key, String value) {
		System.setProperty(key, value);
		for (Map.Entry<List<Pattern>, ConfigurationListener> entry : LISTENERS) {
			if (entry.getKey().stream().anyMatch(p -> p.matcher(key).matches())) {
				entry.getValue().valueChanged(key, value);
			}
		}
	}
}
