/* Stand-in for the configuration service's listener: told when a key that matches its patterns changes. */
package com.zoho.conf;

public interface ConfigurationListener {

	void valueChanged(String key, String reloadedValue);
}
