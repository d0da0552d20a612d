/* Stand-in for the instrumentation agent's Kafka call: what a send, read or metadata fetch carried, and where. */
package com.zoho.instrument.common;

import java.util.Arrays;

/**
 * Adds Kafka details, set through setters, to the timed call; newInstance stores the brokers, only
 * rx has a getter, and toString prints every field.
 */
public class KafkaCall extends CommonCall {

	private String[] brokers;
	private String[] destination;
	private String topic;
	private Integer partition;
	private long offset;
	private int rx;
	private int tx;
	private int messageSize;
	private int keySize;
	private int valueSize;
	private String consumerGroupName;

	public static KafkaCall newInstance(String[] brokers) {
		KafkaCall call = new KafkaCall();
		call.brokers = brokers;
		return call;
	}

	public int getRx() {
		return rx;
	}

	public void setRx(int rx) {
		this.rx = rx;
	}

	public void setTx(int tx) {
		this.tx = tx;
	}

	public void setMessageSize(int messageSize) {
		this.messageSize = messageSize;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setPartition(Integer partition) {
		this.partition = partition;
	}

	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}

	public void setValueSize(int valueSize) {
		this.valueSize = valueSize;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public void setDestination(String[] destination) {
		this.destination = destination;
	}

	public void setConsumerGroupName(String consumerGroupName) {
		this.consumerGroupName = consumerGroupName;
	}

	@Override
	public String toString() {
		return super.toString() + " " + topic + "-" + partition + "@" + offset + " group " + consumerGroupName + " brokers " + Arrays.toString(brokers)
				+ " to " + Arrays.toString(destination) + " rx " + rx + " tx " + tx + " size " + messageSize + " key " + keySize + " value " + valueSize;
	}
}
