/*
 * A commons-pool2 pool whose factory builds a byte-array KafkaProducer on demand, wraps it for
 * pool bookkeeping and closes it when the pool destroys it. No pool config is passed, so size
 * limits and validation keep GenericObjectPool's defaults.
 */
package com.zoho.mqueue.producer;

import java.util.Properties;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.ByteArraySerializer;

/**
 * A pool of Kafka producers for one broker URL. A producer that leaves the pool for good is closed.
 */
class ProducerPool extends GenericObjectPool<KafkaProducer<byte[], byte[]>> {

	ProducerPool(final String url) {
		super(new BasePooledObjectFactory<KafkaProducer<byte[], byte[]>>() {
			@Override
			public KafkaProducer<byte[], byte[]> create() {
				Properties props = new Properties();
				props.put("bootstrap.servers", url);
				// Only bootstrap.servers is set, so every other producer option keeps Kafka's
				// default; keys and values already arrive as bytes.
				return new KafkaProducer<>(props, new ByteArraySerializer(), new ByteArraySerializer());
			}

			@Override
			public PooledObject<KafkaProducer<byte[], byte[]>> wrap(KafkaProducer<byte[], byte[]> producer) {
				return new DefaultPooledObject<>(producer);
			}

			@Override
			public void destroyObject(PooledObject<KafkaProducer<byte[], byte[]>> pooled) {
				pooled.getObject().close();
			}
		});
	}
}
