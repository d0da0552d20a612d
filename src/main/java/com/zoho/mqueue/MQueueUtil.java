package com.zoho.mqueue;

import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;
import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.KafkaCall;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

public class MQueueUtil {

	private static final Logger LOGGER = Logger.getLogger(MQueueUtil.class.getName());
	// Whether the instrumentation classes on the class path have these members.
	public static final boolean is_NEW_KAFKA_CALL_CLASS = hasMethod(KafkaCall.class, "setMessageSize", int.class);
	public static final boolean is_GROUP_NAME_PRESENT = hasMethod(KafkaCall.class, "setConsumerGroupName", String.class);
	public static final boolean is_DEV_VIEW_AVAILABLE = hasMethod(Request.class, "setRequestType", int.class);
	public static final int mqCONSUMER_REQUEST_VALUE = 2;
	private static final long MIN_WAIT_MS = 1000L;
	private static final long MAX_WAIT_MS = 60000L;

	private static boolean hasMethod(Class<?> type, String name, Class<?> parameter) {
		try {
			type.getMethod(name, parameter);
			return true;
		} catch (NoSuchMethodException e) {
			LOGGER.log(Level.INFO, "{0} has no {1}", new Object[]{type.getName(), name});
			return false;
		}
	}

	public static void kcallStart(KafkaCall kcall, CommonCall.OperationType type) {
		kcall.start(type);
	}

	public static void kcallEnd(KafkaCall kcall, Exception ex) {
		kcall.end(ex);
		Request request = InstrumentManager.getCurrentRequest();
		if (request != null) {
			request.addCall(kcall);
		}
	}

	/** Sleeps without throwing: an interrupt ends the sleep and stays set on the thread. */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The log-end offset of the topic's partition on the cluster at url. */
	public static long fetchLogSize(String topic, int partition, String url) {
		Properties props = new Properties();
		props.put("bootstrap.servers", url);
		TopicPartition topicPartition = new TopicPartition(topic, partition);
		try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
			return consumer.endOffsets(Collections.singletonList(topicPartition)).get(topicPartition);
		}
	}

	/**
	 * The next wait for the mirror lag: 1 s at first; while the lag falls, the time the rest needs at
	 * the pace seen; else twice the last wait. Always between 1 s and 60 s.
	 */
	public static long getWaitingTimeMS(long oldLag, long totalLag, long sleepMs) {
		long waitMs;
		if (sleepMs == 0L) {
			waitMs = MIN_WAIT_MS;
		} else if (totalLag < oldLag) {
			waitMs = sleepMs * totalLag / (oldLag - totalLag);
		} else {
			waitMs = sleepMs * 2;
		}
		return Math.max(MIN_WAIT_MS, Math.min(MAX_WAIT_MS, waitMs));
	}

	/** True when both name the same set of host:port entries. */
	public static boolean isSameCluster(String hosts, String otherHosts) {
		return hostSet(hosts).equals(hostSet(otherHosts));
	}

	private static Set<String> hostSet(String hosts) {
		return new HashSet<>(Arrays.asList(Configurator.getHosts(hosts).split(",")));
	}
}
