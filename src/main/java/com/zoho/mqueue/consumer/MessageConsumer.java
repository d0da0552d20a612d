package com.zoho.mqueue.consumer;

import com.zoho.mqueue.Configurator;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;

/**
 * <p>
 * Reads a topic in a group and hands each message to a {@link MessageListener}, one
 * {@link StreamProcessor} thread per stream.
 * You cannot create objects using new keyword. Use the {@link #getInstance} method to create and start one.
 */
public class MessageConsumer<K,V> {

	private static final Logger LOGGER = Logger.getLogger(MessageConsumer.class.getName());
	static Map<String, MessageConsumer> consumers = new ConcurrentHashMap<String, MessageConsumer>(2);
	private static final String CONSUMER_URL_PROP = "mqueue.consumer.url";
	private static final String CONSUMER_THREADS_PROP = "mqueue.consumer.threads";
	private static final String CONSUMER_AUTOCOMMIT_PROP = "mqueue.consumer.autocommit";
	private static final String CONSUMER_ENABLED_PROP = "mqueue.consumer.enabled";

	private final String group;
	private final String topic;
	private final MessageListener<K,V> listener;
	private final String[] consumerHosts;
	private final boolean autoCommit;
	private final ConsumerConnector connector;
	private final ExecutorService executor;

	/**
	 * Gives the started consumer of the group for the topic.
	 */
	public static <K,V> MessageConsumer<K,V> getInstance(String group, String topic, MessageListener<K,V> listener) {
		return consumers.computeIfAbsent(group + "-" + topic, k -> new MessageConsumer<>(group, topic, listener));
	}

	private MessageConsumer(String group, String topic, MessageListener<K,V> listener) {
		this.group = group;
		this.topic = topic;
		this.listener = listener;
		String url = Configurator.getProperty(CONSUMER_URL_PROP, topic, null);
		this.consumerHosts = Configurator.getHosts(url).split(",");
		this.autoCommit = Boolean.parseBoolean(Configurator.getProperty(CONSUMER_AUTOCOMMIT_PROP, topic, "true"));
		int threads = Integer.parseInt(Configurator.getProperty(CONSUMER_THREADS_PROP, topic, "1"));
		LOGGER.log(Level.INFO, "Starting consumer of group {0} for Topic {1} on {2} with {3} thread(s)", new Object[]{group, topic, url, threads});
		Properties props = new Properties();
		props.put("zookeeper.connect", url);
		props.put("group.id", group);
		props.put("auto.commit.enable", String.valueOf(autoCommit));
		// A new group reads what was sent before it started.
		props.put("auto.offset.reset", "smallest");
		connector = Consumer.createJavaConsumerConnector(new ConsumerConfig(props));
		List<KafkaStream<byte[], byte[]>> streams = connector.createMessageStreams(Collections.singletonMap(topic, threads)).get(topic);
		executor = Executors.newFixedThreadPool(threads);
		for (int i = 0; i < streams.size(); i++) {
			executor.execute(new StreamProcessor<K,V>(streams.get(i), i, this));
		}
	}

	/**
	 * Shuts the consumer down and ends its threads.
	 */
	public void stop() {
		LOGGER.log(Level.INFO, "Stopping consumer of group {0} for Topic {1}", new Object[]{group, topic});
		consumers.remove(group + "-" + topic);
		connector.shutdown();
		executor.shutdownNow();
	}

	void commitOffsets() {
		connector.commitOffsets();
	}

	/**
	 * Returns at once while the consumer is enabled, else waits until it is.
	 */
	void checkAndBlockConsumer() throws InterruptedException {
		while (!Boolean.parseBoolean(Configurator.getProperty(CONSUMER_ENABLED_PROP, topic, "true"))) {
			Thread.sleep(1000L);
		}
	}

	String[] getConsumerHosts() {
		return consumerHosts;
	}

	String getConsumerGroup() {
		return group;
	}

	String getTopic() {
		return topic;
	}

	boolean getAutoCommitConf() {
		return autoCommit;
	}

	MessageListener<K,V> getListener() {
		return listener;
	}
}
