/*
 * Runs MessageProducer against two in-process clusters: first is the normal target, and second is
 * where a topic gets moved. Each test uses its own topic and sets its URL and options as
 * topic-qualified properties before getInstance. The later tests change settings at run time
 * through Configuration.setValue and then poll getStatus until the producer reacts. The bounds in
 * those loops set how long a switch may take.
 */
package com.zoho.mqueue.producer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zoho.conf.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Stats;
import com.zoho.mqueue.LocalKafka;
import com.zoho.mqueue.MQueueUtil;
import com.zoho.mqueue.RequestLog;
import com.zoho.mqueue.exception.ProducerNotReadyException;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessageProducerTest {

	private static LocalKafka first;
	private static LocalKafka second;

	public static class KeyPartitioner implements Partitioner {
		/**
		 * Key modulo partition count: key 5 on three partitions gives partition 2, which the keyed
		 * send asserts.
		 */
		public int partition(Object key, int partitions) {
			return (Integer) key % partitions;
		}
	}

	@BeforeClass
	public static void startClusters() throws Exception {
		first = new LocalKafka();
		second = new LocalKafka();
	}

	private static MessageProducer<Integer, String> producer(String topic, String url) throws Exception {
		System.setProperty("mqueue.producer.url." + topic, url);
		return MessageProducer.getInstance(topic);
	}

	@Test
	public void oneProducerPerTopicAndNoneForABadSetting() throws Exception {
		// getInstance on the same topic must return the very instance the helper built.
		assertSame(producer("single", first.brokerUrl), MessageProducer.getInstance("single"));
		// String is not a Partitioner, so building this topic's producer must fail with a message
		// that names Partitioner.
		System.setProperty("mqueue.producer.partitioner.badpartitioner", String.class.getName());
		Exception notPartitioner = assertThrows(RuntimeException.class, () -> producer("badpartitioner", first.brokerUrl));
		assertTrue(notPartitioner.getMessage().contains("Partitioner"));
		// One metadata retry, as the expected message states, keeps the failure against the empty
		// port short.
		System.setProperty("mqueue.metadata.retries", "1");
		try {
			// freePort gives a port with no broker behind it, so metadata can never be fetched.
			Exception unreachable = assertThrows(RuntimeException.class, () -> producer("unreachable", "localhost:" + LocalKafka.freePort()));
			assertTrue(unreachable.getMessage().startsWith("Failed to refresh meta-data for Topic: - unreachable, after 1 retries"));
		} finally {
			// Cleared even on failure, so other tests get the default of 3 retries.
			System.clearProperty("mqueue.metadata.retries");
		}
	}

	@Test
	public void sendGivesWhereKafkaStoredTheMessage() throws Exception {
		String topic = "sync";
		// Set before the producer exists so that keyed sends go through KeyPartitioner.
		System.setProperty("mqueue.producer.partitioner." + topic, KeyPartitioner.class.getName());
		RequestLog log = RequestLog.capture();
		// Opens a request on this thread; kcallEnd adds each call to it, and completing it logs
		// the line captured above.
		InstrumentManager.startInstrumentation();
		MessageProducer<Integer, String> producer = producer(topic, first.brokerUrl);
		ProducerRecord plain = producer.send("a");
		ProducerRecord keyed = producer.send(5, "b");
		// An explicit partition wins over the partitioner: key 5 would map to 2, but 0 is used.
		ProducerRecord placed = producer.send(5, "c", 0);
		InstrumentManager.getCurrentRequest().complete();
		InstrumentManager.finishInstrumentation();

		// Three comes from LocalKafka's num.partitions for the topic created on first use.
		assertEquals(3, producer.getPartitionCount());
		assertEquals(topic, plain.getTopic());
		// fetchLogSize is the next offset to be written, so every stored message's offset is below
		// it.
		assertTrue(plain.getOffset() < MQueueUtil.fetchLogSize(topic, plain.getPartition(), first.brokerUrl));
		assertEquals(2, keyed.getPartition());
		assertEquals(0, placed.getPartition());
		// The last message written to partition 0 sits at log end minus one.
		assertEquals(MQueueUtil.fetchLogSize(topic, 0, first.brokerUrl) - 1, placed.getOffset());
		assertEquals(3, Stats.COUNTS.get(topic + "MessageSent").sum());
		String request = log.lines.poll();
		// The logged request shows a metadata FETCH and the keyed send as topic-partition@offset.
		assertTrue(request, request.contains("FETCH") && request.contains("sync-2@" + keyed.getOffset()));
		assertEquals("Message can not be null", assertThrows(Exception.class, () -> producer.send(null)).getMessage());
	}

	@Test
	public void sendAsyncHandsTheRecordToTheCallback() throws Exception {
		MessageProducer<Integer, String> producer = producer("async", first.brokerUrl);
		List<ProducerRecord> records = new CopyOnWriteArrayList<>();
		CountDownLatch done = new CountDownLatch(3);
		Callback callback = (record, e) -> {
			records.add(record);
			done.countDown();
		};
		producer.sendAsync("a", callback);
		producer.sendAsync(1, "b", callback);
		// Only this send is pinned to partition 2; the others may land anywhere, so the check uses
		// anyMatch.
		producer.sendAsync(1, "c", 2, callback);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		records.forEach(record -> assertEquals("async", record.getTopic()));
		assertTrue(records.stream().anyMatch(record -> record.getPartition() == 2));
	}

	@Test
	public void disabledProducerRefusesSends() throws Exception {
		MessageProducer<Integer, String> producer = producer("disabled", first.brokerUrl);
		// Disabling takes effect at run time, and the next send throws ProducerNotReadyException.
		Configuration.setValue("mqueue.producer.enabled.disabled", "false");
		assertThrows(ProducerNotReadyException.class, () -> producer.send("a"));
		// The URL changes while the topic is off; the loop waits up to 60 × 500 ms = 30 s for the
		// cached URL to follow.
		Configuration.setValue("mqueue.producer.url.disabled", second.brokerUrl);
		for (int wait = 0; wait < 60 && !second.brokerUrl.equals(MQProducerConfig.getInstance().getKafkaURL("disabled")); wait++) {
			Thread.sleep(500);
		}
		// A further half second lets the producer finish reacting before its status is read.
		Thread.sleep(500);
		assertFalse("a switch keeps the topic off", producer.getStatus());
		Configuration.setValue("mqueue.producer.enabled.disabled", "true");
		assertNotNull(producer.send("b"));
	}

	@Test
	public void urlChangeMovesSendsOnceTheMirrorCaughtUp() throws Exception {
		String topic = "switched";
		MessageProducer<Integer, String> producer = producer(topic, first.brokerUrl);
		// Two messages go to partition 0 of first, at offsets 0 and 1.
		producer.send(1, "a", 0);
		producer.send(2, "b", 0);
		// Only spaces are added, so the host set is unchanged, isSameCluster holds and the
		// producer stays ready.
		Configuration.setValue("mqueue.producer.url." + topic, " " + first.brokerUrl + " ");
		Thread.sleep(300);
		assertTrue("the same cluster switches nothing", producer.getStatus());

		// With data loss disallowed, the switch has to wait until second's log catches up with
		// first's.
		System.setProperty("mqueue.allow.dataloss", "false");
		try {
			Configuration.setValue("mqueue.producer.url." + topic, second.brokerUrl);
			// Three seconds later second still has none of the topic's messages, so the producer
			// is held back.
			Thread.sleep(3000);
			assertFalse("waits for the mirror", producer.getStatus());
			Properties props = new Properties();
			props.put("bootstrap.servers", second.brokerUrl);
			try (KafkaProducer<byte[], byte[]> mirror = new KafkaProducer<>(props, new ByteArraySerializer(), new ByteArraySerializer())) {
				for (int i = 0; i < 2; i++) {
					// Two one-byte records bring second's partition 0 to log size 2, equal to
					// first's.
					mirror.send(new org.apache.kafka.clients.producer.ProducerRecord<>(topic, 0, null, new byte[1])).get();
				}
			}
			// Polls each second, for up to 60 s, until the producer finds the lag gone and is
			// ready again.
			for (int wait = 0; wait < 60 && !producer.getStatus(); wait++) {
				Thread.sleep(1000);
			}
		} finally {
			System.clearProperty("mqueue.allow.dataloss");
		}
		// The next send lands on second at offset 2, right after the two mirrored records.
		assertEquals(2, producer.send(3, "c", 0).getOffset());
		assertEquals(3, MQueueUtil.fetchLogSize(topic, 0, second.brokerUrl));
		// first keeps only its two original messages.
		assertEquals(2, MQueueUtil.fetchLogSize(topic, 0, first.brokerUrl));
	}

	@Test
	public void switchToAClusterThatIsDownEndsOnceItIsUp() throws Exception {
		String topic = "late";
		// Only the producer's creation runs with one metadata retry.
		System.setProperty("mqueue.metadata.retries", "1");
		MessageProducer<Integer, String> producer;
		try {
			producer = producer(topic, first.brokerUrl);
		} finally {
			System.clearProperty("mqueue.metadata.retries");
		}
		// No broker listens on this port until one is started there later.
		int port = LocalKafka.freePort();
		Configuration.setValue("mqueue.producer.url." + topic, "localhost:" + port);
		// The first rebuild fails once Kafka's 60 s metadata wait has passed.
		Thread.sleep(65000);
		// Only now does a broker start on that port, as a new cluster on the shared ZooKeeper.
		new LocalKafka(port);
		for (int wait = 0; wait < 60 && !producer.getStatus(); wait++) {
			Thread.sleep(1000);
		}
		// The topic is new on this cluster, so the first message on partition 0 gets offset 0.
		assertEquals(0, producer.send(1, "a", 0).getOffset());
		assertEquals(1, MQueueUtil.fetchLogSize(topic, 0, "localhost:" + port));
	}
}
