package com.zoho.mqueue.consumer;

import com.zoho.mqueue.ObjectByteConverter;

import kafka.consumer.ConsumerIterator;
import kafka.message.MessageAndMetadata;

/**
 * A message read from Kafka, as handed to a {@link MessageListener}.
 */
public class ConsumerRecord<K,V> {

	private final MessageAndMetadata<byte[], byte[]> message;
	private final MessageConsumer<K,V> consumer;
	private final ConsumerIterator<byte[], byte[]> it;
	private boolean moveNext = false;

	ConsumerRecord(MessageAndMetadata<byte[], byte[]> message, MessageConsumer<K,V> consumer, ConsumerIterator<byte[], byte[]> it) {
		this.message = message;
		this.consumer = consumer;
		this.it = it;
	}

	public K getKey() throws Exception {
		return (K) ObjectByteConverter.toObject(message.key());
	}

	public V getValue() throws Exception {
		return (V) ObjectByteConverter.toObject(message.message());
	}

	public String getTopic() {
		return message.topic();
	}

	public int getPartition() {
		return message.partition();
	}

	public long getOffset() {
		return message.offset();
	}

	public boolean isMoveNext() {
		return moveNext;
	}

	public void setMoveNext(boolean moveNext) {
		this.moveNext = moveNext;
	}

	/**
	 * For a consumer without auto commit: moves past this message and commits the group's consumed
	 * offsets. Move-next stays unset, so the stream does not move a second time.
	 */
	public void commit() {
		it.next();
		consumer.commitOffsets();
	}
}
