/*
 * Holds topic, partition and offset, all final. hashCode returns the hash given to the
 * constructor, and equals is not overridden, so two records are equal only when they are the same
 * object.
 */
package com.zoho.mqueue.producer;

/**
 * Where Kafka stored a sent message.
 */
public class ProducerRecord {

	private final int hash;
	private final int partition;
	private final long offset;
	private final String topic;

	ProducerRecord(int hash, int partition, long offset, String topic) {
		this.hash = hash;
		this.partition = partition;
		this.offset = offset;
		this.topic = topic;
	}

	public int getPartition() {
		return partition;
	}

	public long getOffset() {
		return offset;
	}

	public String getTopic() {
		return topic;
	}

	@Override
	public int hashCode() {
		return hash;
	}
}
