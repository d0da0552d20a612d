package com.zoho.mqueue.producer;

/**
 * Sends messages of one topic, synchronously or with a {@link Callback}.
 */
public interface Sender<K,V> {

	ProducerRecord send(V payload) throws Exception;

	ProducerRecord send(K key, V payload) throws Exception;

	ProducerRecord send(K key, V payload, Integer partition) throws Exception;

	void sendAsync(V payload, Callback callback) throws Exception;

	void sendAsync(K key, V payload, Callback callback) throws Exception;

	void sendAsync(K key, V payload, Integer partition, Callback callback) throws Exception;
}
