/*
 * One shared instance caches each topic's broker URL, with the hosts trimmed by
 * Configurator.getHosts. getKafkaURL reads the setting only when no entry is cached;
 * loadClusterUrl always rereads it and replaces the entry.
 */
package com.zoho.mqueue.producer;

import com.zoho.mqueue.Configurator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each topic's cluster URL from mqueue.producer.url[.topic].
 */
class MQProducerConfig {

	private static final MQProducerConfig INSTANCE = new MQProducerConfig();
	private static final String PRODUCER_URL_PROP = "mqueue.producer.url";
	private final Map<String, String> urls = new ConcurrentHashMap<String, String>(2);

	static MQProducerConfig getInstance() {
		return INSTANCE;
	}

	String getKafkaURL(String topic) {
		// A missing setting yields null, which computeIfAbsent does not store, so the next call
		// reads the setting again.
		return urls.computeIfAbsent(topic, this::readClusterUrl);
	}

	void loadClusterUrl(String topic) {
		// A null result removes the topic's entry instead of storing null.
		urls.compute(topic, (key, old) -> readClusterUrl(key));
	}

	String getBrokerURLForHost(String hosts) {
		return Configurator.getHosts(hosts);
	}

	private String readClusterUrl(String topic) {
		String url = Configurator.getProperty(PRODUCER_URL_PROP, topic, null);
		return url == null ? null : getBrokerURLForHost(url);
	}
}
