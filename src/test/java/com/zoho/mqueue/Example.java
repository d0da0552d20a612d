/*
 * Registers the listener first, then sends args[1] asynchronously with no key and each later
 * argument synchronously with key i-1, so args[2] gets key 1. At least two arguments are needed,
 * because args[1] is read unconditionally. A latch sized args.length-1 counts one receipt per
 * message; main waits on it, stops the consumer and exits, which also ends the consumer's threads.
 */
package com.zoho.mqueue;

import com.zoho.mqueue.consumer.MessageConsumer;
import com.zoho.mqueue.producer.MessageProducer;
import com.zoho.mqueue.producer.ProducerRecord;

import java.util.concurrent.CountDownLatch;

/**
 * Sends the messages given on the command line to a topic and prints them as a consumer receives
 * them. Arguments: topic message...; settings: mqueue.producer.url and mqueue.consumer.url.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String topic = args[0];
		CountDownLatch received = new CountDownLatch(args.length - 1);
		MessageConsumer<Integer, String> consumer = MessageConsumer.getInstance("example", topic, record -> {
			System.out.println("received: partition " + record.getPartition() + ", offset " + record.getOffset()
					+ ", key " + record.getKey() + ", value " + record.getValue());
			// Lets the stream advance; a repeat delivery would count the latch down twice for one
			// message.
			record.setMoveNext(true);
			received.countDown();
		});
		MessageProducer<Integer, String> producer = MessageProducer.getInstance(topic);
		producer.sendAsync(args[1], (record, e) -> System.out.println(record == null ? "send failed: " + e : "sent async: " + describe(record)));
		for (int i = 2; i < args.length; i++) {
			System.out.println("sent: " + describe(producer.send(i - 1, args[i])));
		}
		received.await();
		consumer.stop();
		System.exit(0);
	}

	private static String describe(ProducerRecord record) {
		return "topic " + record.getTopic() + ", partition " + record.getPartition() + ", offset " + record.getOffset();
	}
}
