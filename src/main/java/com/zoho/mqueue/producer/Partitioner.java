package com.zoho.mqueue.producer;

/**
 * Chooses the partition of a keyed message. The class set in mqueue.producer.partitioner must
 * declare this method itself and have a no-arg constructor.
 */
public interface Partitioner {

	int partition(Object key, int partitions);
}
