package com.zoho.mqueue.consumer;

/**
 * Takes each message that a {@link MessageConsumer} reads. A message whose listener does not set
 * move-next (or commit it) is handed over again.
 */
public interface MessageListener<K,V> {

	void processMessage(ConsumerRecord<K,V> record) throws Exception;
}
