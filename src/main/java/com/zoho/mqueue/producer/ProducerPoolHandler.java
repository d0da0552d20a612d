package com.zoho.mqueue.producer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One shared {@link ProducerPool} per broker URL.
 */
class ProducerPoolHandler {

	private static final Map<String, ProducerPool> pools = new ConcurrentHashMap<String, ProducerPool>(2);

	/** A null url means the topic's own cluster. */
	static ProducerPool getInstance(String topic, String url) {
		String poolUrl = (url == null) ? MQProducerConfig.getInstance().getKafkaURL(topic) : url;
		return pools.computeIfAbsent(poolUrl, ProducerPool::new);
	}
}
