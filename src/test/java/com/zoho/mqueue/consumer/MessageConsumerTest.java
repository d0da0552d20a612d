/*
 * Runs MessageConsumer against one in-process cluster shared by all tests, each test on its own
 * topic and group so offsets and settings stay apart. Settings are given as topic-qualified system
 * properties before the consumer is created. The tests cover redelivery until move-next, resuming
 * from committed offsets, pausing through the enabled flag, and the instrumentation a read
 * produces.
 */
package com.zoho.mqueue.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zoho.instrument.TimeSeries;
import com.zoho.mqueue.LocalKafka;
import com.zoho.mqueue.RequestLog;
import com.zoho.mqueue.producer.MessageProducer;
import com.zoho.mqueue.producer.ProducerRecord;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessageConsumerTest {

	private static LocalKafka cluster;

	@BeforeClass
	public static void startCluster() throws Exception {
		cluster = new LocalKafka();
	}

	private static MessageProducer<Integer, String> producer(String topic) throws Exception {
		System.setProperty("mqueue.producer.url." + topic, cluster.brokerUrl);
		return MessageProducer.getInstance(topic);
	}

	private static MessageConsumer<Integer, String> consumer(String topic, MessageListener<Integer, String> listener) {
		// The consumer passes this URL as zookeeper.connect, so it gets the ZooKeeper address with
		// its chroot, not the broker.
		System.setProperty("mqueue.consumer.url." + topic, cluster.zookeeperUrl);
		return MessageConsumer.getInstance(topic + "-group", topic, listener);
	}

	@Test
	public void listenerGetsEveryMessageAgainUntilItMovesOn() throws Exception {
		String topic = "consumed";
		MessageProducer<Integer, String> producer = producer(topic);
		ProducerRecord[] sent = new ProducerRecord[3];
		for (int i = 0; i < sent.length; i++) {
			// The returned records give the partition and offset each message must be seen with.
			sent[i] = producer.send(i, "m" + i);
		}
		// Set before the consumer exists, because MessageConsumer reads its thread count once, in
		// its constructor.
		System.setProperty("mqueue.consumer.threads." + topic, "2");
		List<String> seen = new CopyOnWriteArrayList<>();
		// Each message is expected twice: once left without move-next, then once accepted.
		CountDownLatch done = new CountDownLatch(2 * sent.length);
		MessageConsumer<Integer, String> consumer = consumer(topic, record -> {
			String line = record.getKey() + " " + record.getValue() + " " + record.getTopic() + " " + record.getPartition() + " " + record.getOffset();
			// On first sight the line is new, so move-next stays false and the message comes back;
			// on the second sight it matches a seen line and the stream moves on.
			record.setMoveNext(seen.contains(line));
			seen.add(line);
			done.countDown();
		});
		assertTrue(done.await(60, TimeUnit.SECONDS));
		consumer.stop();
		for (int i = 0; i < sent.length; i++) {
			// Rebuilt from the send results, so it checks that the partition and offset match what
			// the producer reported.
			String line = i + " m" + i + " " + topic + " " + sent[i].getPartition() + " " + sent[i].getOffset();
			// Exactly two: one would mean no redelivery, and more would mean the accept did not
			// advance.
			assertEquals(line, 2, Collections.frequency(seen, line));
		}
	}

	@Test
	public void restartedConsumerResumesAfterTheLastCommit() throws Exception {
		String topic = "committed";
		MessageProducer<Integer, String> producer = producer(topic);
		for (int i = 0; i < 5; i++) {
			// All five go to partition 0, so their offsets form one ordered run for the commit
			// check.
			producer.send(i, "m" + i, 0);
		}
		// With auto commit off, only the explicit commit calls below store offsets for the group.
		System.setProperty("mqueue.consumer.autocommit." + topic, "false");
		CountDownLatch done = new CountDownLatch(5);
		MessageConsumer<Integer, String> consumer = consumer(topic, record -> {
			// Keys 0 to 2 are committed one by one; keys 3 and 4 are passed over without a commit.
			if (record.getKey() < 3) {
				record.commit();
			} else {
				record.setMoveNext(true);
			}
			done.countDown();
		});
		assertTrue(done.await(60, TimeUnit.SECONDS));
		consumer.stop();

		BlockingQueue<Integer> keys = new LinkedBlockingQueue<>();
		// Same topic and group: stop removed the old entry from the registry, so getInstance
		// builds a fresh consumer.
		MessageConsumer<Integer, String> restarted = consumer(topic, record -> {
			keys.add(record.getKey());
			record.setMoveNext(true);
		});
		// The group resumes at the offset after the last commit, so the first key it gets is 3.
		assertEquals(Integer.valueOf(3), keys.poll(60, TimeUnit.SECONDS));
		restarted.stop();
	}

	@Test
	public void disabledConsumerTakesNothingUntilEnabled() throws Exception {
		String topic = "paused";
		producer(topic).send("m");
		// Set before the consumer starts; checkAndBlockConsumer rereads this flag every second
		// while it is false.
		System.setProperty("mqueue.consumer.enabled." + topic, "false");
		BlockingQueue<String> values = new LinkedBlockingQueue<>();
		MessageConsumer<Integer, String> consumer = consumer(topic, record -> {
			values.add(record.getValue());
			record.setMoveNext(true);
		});
		// Eight quiet seconds show the disabled state; the message must not arrive yet.
		assertNull(values.poll(8, TimeUnit.SECONDS));
		System.setProperty("mqueue.consumer.enabled." + topic, "true");
		// Once the flag flips, the wait ends within about a second and the stored message is
		// delivered.
		assertEquals("m", values.poll(30, TimeUnit.SECONDS));
		consumer.stop();
	}

	@Test
	public void eachReadIsARequestAndTheLagIsKept() throws Exception {
		String topic = "instrumented";
		ProducerRecord sent = producer(topic).send("m");
		RequestLog log = RequestLog.capture();
		// Set only around consumer creation and cleared in finally, so the tests after this one
		// run without it.
		System.setProperty("mqueue.consumer.instrumentation.enabled", "true");
		MessageConsumer<Integer, String> consumer;
		String request;
		try {
			consumer = consumer(topic, record -> record.setMoveNext(true));
			request = log.lines.poll(60, TimeUnit.SECONDS);
		} finally {
			System.clearProperty("mqueue.consumer.instrumentation.enabled");
		}
		consumer.stop();
		// The request name joins group, topic and partition; type 2 matches
		// MQueueUtil.mqCONSUMER_REQUEST_VALUE, and the first call is a READ.
		assertTrue(request, request.startsWith("Request instrumented-group-instrumented-" + sent.getPartition() + " type 2 calls [READ"));
		// The lag is kept under two names: one for the group and one for the topic and group.
		assertTrue(TimeSeries.MAXIMA.containsKey("Kafka/instrumented-group/consumer/lag"));
		assertTrue(TimeSeries.MAXIMA.containsKey("Kafka/instrumented/consumerlag/instrumented-group"));
	}
}
