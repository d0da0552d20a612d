package com.zoho.mqueue.producer;

/**
 * Told when an asynchronous send completes: the record, or null and the error.
 */
public interface Callback {

	void onCompletion(ProducerRecord record, Exception e);
}
