/*
 * Sends messages to one Kafka topic through a shared pool of producers, turning keys and values
 * into byte arrays, choosing a partition, and recording a KafkaCall for each send or metadata
 * fetch. The constructor loads settings and an optional partitioner, then initSender gets the
 * pool, splits the broker list and fetches the partition count. Sends go either synchronously,
 * retrying timeouts with fresh producers, or asynchronously with a callback; after a send the
 * partition count is refreshed once partitionRefreshMs has passed, under a tryLock so a busy lock
 * skips the refresh. The isReady flag gates every send: checkAndBlockProducer waits while it is
 * false, and a SwitchEvent thread clears it while rebuilding the pool against other brokers, then
 * restores it.
 */
package com.zoho.mqueue.producer;

import com.zoho.instrument.ParamVO;
import com.zoho.instrument.Stats;
import com.zoho.instrument.TimeSeries;
import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.KafkaCall;
import com.zoho.mqueue.Configurator;
import com.zoho.mqueue.MQueueUtil;
import com.zoho.mqueue.ObjectByteConverter;
import com.zoho.mqueue.exception.MetadataFetchException;
import com.zoho.mqueue.exception.PartitionerClassCastException;
import com.zoho.mqueue.exception.ProducerNotReadyException;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.record.Record;
import org.apache.kafka.common.record.Records;

class KafkaSender<K, V> {

	/**
	 * Volatile because a SwitchEvent thread replaces the pool while sending threads read it.
	 */
	private volatile ProducerPool producerPool = null;
	private String topic;
	private static final Logger LOGGER = Logger.getLogger(KafkaSender.class.getName());
	/**
	 * Stays null when no partitioner class is configured, and getPartitionId then returns null so
	 * Kafka picks the partition.
	 */
	private Object partitionClassObj = null;
	private Class partitionerClass = null;
	/**
	 * Count handed to the partitioner; set from metadata by updateTopicPartition and zeroed by a
	 * SwitchEvent until the rebuild succeeds.
	 */
	private volatile int partitions = 1;
	private volatile String[] brokers;
	/**
	 * Null until the first initSender; a SwitchEvent sets it before calling initSender, so that
	 * call keeps the switched URL instead of reloading the configured one.
	 */
	private volatile String producerUrl = null;
	private int retries = 3;
	/**
	 * Minimum age in milliseconds of the partition count before a send triggers a refresh.
	 */
	private int partitionRefreshMs;
	private long lastMetadataRefreshTime;
	private volatile boolean isReady = true;
	/**
	 * Most recent switch; each newer switch flags the previous one as interrupted.
	 */
	private SwitchEvent switchEvent = null;
	private Lock metadataUpdatorLock = new ReentrantLock();

	/**
	 * Throws PartitionerClassCastException if the configured class does not implement Partitioner;
	 * newInstance needs a public no-argument constructor; a failed metadata fetch surfaces as
	 * MetadataFetchException from initSender.
	 */
	KafkaSender(String topic) throws Exception {
		this.topic = topic;
		this.retries = Configurator.getMetadataRetries();
		this.partitionRefreshMs = Configurator.getPartitionRefreshMs(topic);
		String pclassName = Configurator.getPartitionerClass(topic);
		if (pclassName != null) {
			partitionerClass = Class.forName(pclassName);
			if (!Partitioner.class.isAssignableFrom(partitionerClass)) {
				throw new PartitionerClassCastException(
						"Class:: " + partitionerClass + " must have to implemented an interface - com.zoho.mqueue.producer.Partitioner");
			}
			partitionClassObj = partitionerClass.newInstance();
		}
		LOGGER.log(Level.INFO, "KafkaSender for Topic -" + topic + " going to initialise with MetadatMaxAge: " + partitionRefreshMs
				+ ", MetadataMaxRerties: " + retries);
		initSender();
	}

	boolean getProducerStatus() {
		return isReady;
	}

	void setProducerStatus(boolean isReady) {
		this.isReady = isReady;
	}

	/**
	 * On the first call producerUrl is still null when the pool is requested; a non-null URL is
	 * kept, which is how a switch keeps its new brokers.
	 */
	private void initSender() throws Exception {
		this.producerPool = ProducerPoolHandler.getInstance(topic, producerUrl);
		this.producerUrl = (this.producerUrl == null) ? MQProducerConfig.getInstance().getKafkaURL(topic) : this.producerUrl;
		this.brokers = producerUrl.split(",");
		this.fetchMetadata();
	}

	/**
	 * Returns the leader host of the partition the record was written to, or null when metadata,
	 * that partition or its leader is missing.
	 */
	private String checkAndGetHost(KafkaProducer<byte[], byte[]> sender, RecordMetadata rm) {
		List<PartitionInfo> partitionInfoList = sender.partitionsFor(topic);
		if (partitionInfoList == null || partitionInfoList.isEmpty()) {
			return null;
		}
		// The list is not ordered by partition, so the sent record's partition is looked up.
		PartitionInfo partitionInfo = partitionInfoList.stream().filter(p -> p.partition() == rm.partition()).findFirst().orElse(null);
		if (partitionInfo == null) {
			return null;
		}
		Node leader = partitionInfo.leader();
		if (leader == null) {
			return null;
		}
		return leader.host();
	}

	/**
	 * Uses the leader of the first partition in the list, whichever partition the record goes to.
	 */
	private void setLeaderDestination(KafkaProducer<byte[], byte[]> sender, KafkaCall kcall) {
		// The leader is null while the partition has none.
		Node leader = sender.partitionsFor(topic).get(0).leader();
		if (leader != null) {
			kcall.setDestination(new String[]{leader.host()});
		}
	}

	/**
	 * Retries only when the send future fails with a TimeoutException; with sendMaxRetries 3,
	 * failures leave retry at 1, 2, 3 after attempts one to three, then 3 < 3 fails and retry
	 * becomes 4, so four attempts run and the log reports 3 retries. Other exceptions leave the
	 * loop on their first occurrence.
	 */
	ProducerRecord sendToKafka(K key, V message, Integer partition) throws Exception {
		ProducerRecord metadata = null;
		KafkaProducer<byte[], byte[]> sender = null;
		KafkaCall kcall = KafkaCall.newInstance(brokers);
		int sendMaxRetries = Configurator.getProducerSendRetries();
		int retry = 0;
		Exception ex = null;
		try {
			MQueueUtil.kcallStart(kcall, CommonCall.OperationType.WRITE);
			checkAndBlockProducer();
			boolean needToRetry;
			do {
				needToRetry = false;
				try {
					LOGGER.log(Level.FINE, "Idle Pool Object:: " + producerPool.getNumIdle() + ", Active Pool Object:: " + producerPool.getNumActive());
					org.apache.kafka.clients.producer.ProducerRecord<byte[], byte[]> producerRecord = getProducerRecord(key, message, partition, kcall);
					sender = producerPool.borrowObject();
					RecordMetadata rm = sender.send(producerRecord).get();
					// The returned ProducerRecord is this package's type, built from the Kafka
					// metadata's hash, partition, offset and topic.
					metadata = new ProducerRecord(rm.hashCode(), rm.partition(), rm.offset(), rm.topic());
					// A non-null ex means an earlier attempt timed out; clearing it keeps the
					// check after the loop from throwing on a later success.
					if (ex != null) {
						LOGGER.log(Level.INFO, "Succeed after " + retry + " retries........");
						Stats.increment("SendAfterRetriesCount", System.currentTimeMillis(), 1);
						ex = null;
					}
					if (MQueueUtil.is_NEW_KAFKA_CALL_CLASS) {
						kcall.setOffset(rm.offset());
						String host = checkAndGetHost(sender, rm);
						if (host == null || host.isEmpty()) {
							LOGGER.log(Level.FINE, "This request for topic {0} to partition {1} cannot be instrumented as metadata fetch returned null",
									new Object[]{rm.topic(), rm.partition()});
						} else {
							kcall.setDestination(new String[]{host});
						}
					}
				} catch (ExecutionException e) {
					if (MQueueUtil.is_NEW_KAFKA_CALL_CLASS) {
						setLeaderDestination(sender, kcall);
					}
					ex = e;
					// Only send timeouts are retried, with a fresh producer from the pool
					needToRetry = (e.getCause() instanceof TimeoutException);
					if (needToRetry) {
						LOGGER.log(Level.FINE, "Retry Required:: " + needToRetry);
						// The timed-out producer is discarded rather than returned, and sender is
						// nulled so the finally block does not also return it.
						producerPool.invalidateObject(sender);
						sender = null;
					}
				} finally {
					if (sender != null) {
						// Flushing may also refresh the partition count, before the producer goes
						// back to the pool.
						doFlush(sender);
						producerPool.returnObject(sender);
					}
				}
			} while (needToRetry && retry++ < sendMaxRetries);

			// Still set only when the last attempt failed, either by a non-timeout error or after
			// the retries ran out.
			if (ex != null) {
				LOGGER.log(Level.INFO, "MQFailed to send after " + (retry - 1) + " retries........");
				throw ex;
			}
			Stats.increment(this.topic + "MessageSent", System.currentTimeMillis(), 1);
		} catch (Exception e) {
			ex = e;
			Stats.increment("MessageFailed-" + this.topic, System.currentTimeMillis(), 1);
			LOGGER.log(Level.SEVERE, "Exception occurred while sending message to Topic {0}, Exception: {1} ", new Object[]{topic, e});
			throw e;
		} finally {
			// Receives null on success, so the call is closed in every case.
			MQueueUtil.kcallEnd(kcall, ex);
		}
		return metadata;
	}

	/**
	 * Returns as soon as the record is handed to the producer; the producer goes back to the pool
	 * at once without a flush, and the result arrives later through the callback.
	 */
	void sendToKafka(K key, V message, final Callback callback, Integer partition) throws Exception {
		KafkaProducer<byte[], byte[]> sender = null;
		final KafkaCall kcall = KafkaCall.newInstance(brokers);
		Exception ex = null;
		try {
			MQueueUtil.kcallStart(kcall, CommonCall.OperationType.WRITE);
			checkAndBlockProducer();
			org.apache.kafka.clients.producer.ProducerRecord<byte[], byte[]> producerRecord = getProducerRecord(key, message, partition, kcall);
			sender = producerPool.borrowObject();

			if (MQueueUtil.is_NEW_KAFKA_CALL_CLASS) {
				setLeaderDestination(sender, kcall);
			}
			sender.send(producerRecord, new org.apache.kafka.clients.producer.Callback() {
				// Runs on the producer's callback thread; resp stays null when Kafka gives no
				// metadata, and the caller's callback still gets the exception.
				public void onCompletion(RecordMetadata rm, Exception e) {
					ProducerRecord resp = null;
					if (rm != null) {
						resp = new ProducerRecord(rm.hashCode(), rm.partition(), rm.offset(), rm.topic());
						// Goes through fetchMetadata, which borrows its own producer, because the
						// producer used for this send has already been returned.
						updatePartitionForAsyncProducer();
						if (MQueueUtil.is_NEW_KAFKA_CALL_CLASS) {
							kcall.setOffset(rm.offset());
							TimeSeries.max(new ParamVO("MQueue", KafkaSender.this.topic + "$#" + rm.partition(), "Producer", "Stats", System.currentTimeMillis(), rm.offset(), ParamVO.Scope.SERVICE));
						}
					}
					// Counted for failed sends as well as successful ones.
					Stats.increment(KafkaSender.this.topic + "SentRequest", System.currentTimeMillis(), 1);
					if (callback != null) {
						callback.onCompletion(resp, e);
					}
				}
			});
		} catch (Exception e) {
			ex = e;
			Stats.increment(this.topic + "SendFailedRequest", System.currentTimeMillis(), 1);
			LOGGER.log(Level.SEVERE, "Exception occurred while sending message to Topic {0}, Exception: {1}", new Object[]{topic, e});
			throw e;
		} finally {
			MQueueUtil.kcallEnd(kcall, ex);
			if (sender != null) {
				producerPool.returnObject(sender);
			}
		}
	}

	/**
	 * With neither key nor partition, Kafka chooses the partition; an explicit partition wins over
	 * the partitioner; a key without a partition uses getPartitionId, which may still return null;
	 * a partition without a key sends a null key.
	 */
	private org.apache.kafka.clients.producer.ProducerRecord<byte[], byte[]> getProducerRecord(K key, V message, Integer partition, KafkaCall kcall) throws Exception {
		byte[] serializedKey = null;
		byte[] serializedMessage = ObjectByteConverter.toByteArray(message);
		Integer partitionId = partition;
		org.apache.kafka.clients.producer.ProducerRecord<byte[], byte[]> record;
		if (key == null && partitionId == null) {
			record = new org.apache.kafka.clients.producer.ProducerRecord<>(topic, serializedMessage);
		} else {
			if (key != null) {
				serializedKey = ObjectByteConverter.toByteArray(key);
				if (partitionId == null) {
					partitionId = getPartitionId(key);
				}
			}
			record = new org.apache.kafka.clients.producer.ProducerRecord<>(topic, partitionId, serializedKey, serializedMessage);
		}
		// The reported transmit size adds the log's offset and size fields to the record size.
		int size = Records.LOG_OVERHEAD + Record.recordSize(serializedKey, serializedMessage);
		kcall.setTx(size);
		if (MQueueUtil.is_NEW_KAFKA_CALL_CLASS) {
			kcall.setMessageSize(size);
			kcall.setTopic(topic);
			kcall.setPartition(partitionId);
			// Null key or value counts as size 0 in the instrumentation.
			int keySize = (serializedKey == null) ? 0 : serializedKey.length;
			kcall.setKeySize(keySize);
			int valueSize = (serializedMessage == null) ? 0 : serializedMessage.length;
			kcall.setValueSize(valueSize);
		}
		return record;
	}

	/**
	 * getDeclaredMethod looks up partition(Object, int) on the configured class itself on every
	 * call, so an inherited method is not found; the result is cast to Integer.
	 */
	private Integer getPartitionId(K key) throws Exception {
		if (partitionClassObj == null) {
			LOGGER.log(Level.FINE, "Partitioner class is not set so default partioning will be done");
			return null;
		}
		LOGGER.log(Level.FINE, "Applying partitioning for the key:: " + key);
		Method method = partitionerClass.getDeclaredMethod("partition", Object.class, int.class);
		return (Integer) method.invoke(partitionClassObj, key, partitions);
	}

	/**
	 * Stops at the first success; ex is reset at the start of each attempt, so it is non-null
	 * after the loop only when every attempt failed. With retries of 0 the loop never runs,
	 * nothing is thrown and the count is unchanged.
	 */
	void fetchMetadata() throws Exception {
		KafkaProducer<byte[], byte[]> sender = null;
		KafkaCall kcall = KafkaCall.newInstance(brokers);
		Exception ex = null;
		int i = 0;
		LOGGER.log(Level.INFO, "Fetching partition details for the topic {0}", topic);
		for (; i < retries; i++) {
			try {
				ex = null;
				sender = null;
				MQueueUtil.kcallStart(kcall, CommonCall.OperationType.FETCH);
				sender = producerPool.borrowObject();
				updateTopicPartition(sender);
				break;
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception occurred while fetching metadata, attempt : {0}", i);
				ex = e;
				Stats.increment(topic + "MetadataRefreshFailed", System.currentTimeMillis(), 1);
			} finally {
				MQueueUtil.kcallEnd(kcall, ex);
				if (sender != null) {
					producerPool.returnObject(sender);
				}
			}
		}
		if (ex != null) {
			// Here i equals retries, the number of failed attempts.
			throw new MetadataFetchException("Failed to refresh meta-data for Topic: - " + topic + ", after " + i + " retries. Exception : " + ex);
		}
	}

	int getPartitionCount() {
		return partitions;
	}

	/**
	 * Polls once a second at most retries times; with retries 3, a sender waits up to about 3
	 * seconds and throws only if the flag is still false after the last sleep.
	 */
	private void checkAndBlockProducer() throws ProducerNotReadyException {
		int tries = 0;
		if (isReady) {
			return;
		}
		for (; !isReady && tries < retries; tries++) {
			MQueueUtil.sleep(1000L);
		}
		if (tries == retries && !isReady) {
			throw new ProducerNotReadyException("Failed after " + tries + " retries, Cluster is not ready for producer");
		}
	}

	/**
	 * Nothing happens when the old and new hosts form the same cluster; otherwise each switch runs
	 * on its own thread named after the topic.
	 */
	void checkAndSwitchProducer(String brokerHosts, boolean readyStatus, boolean checkMirrorLag) throws Exception {
		String oldBrokerHosts = Configurator.getHosts(producerUrl);
		if (MQueueUtil.isSameCluster(oldBrokerHosts, brokerHosts)) {
			LOGGER.log(Level.WARNING, "Producer switch is not triggered since old URL {0} and new URL {1} are same.", new String[]{oldBrokerHosts, brokerHosts});
			return;
		}
		// A newer switch marks the running one as interrupted. The rebuild retries and the
		// mirror-lag wait check that flag.
		if (switchEvent != null) {
			switchEvent.interrupt();
		}
		switchEvent = new SwitchEvent(brokerHosts, readyStatus, checkMirrorLag);
		Thread eventThread = new Thread(switchEvent, this.topic + "ProducerSwitch");
		eventThread.start();
	}

	/**
	 * tryLock does not wait: if another thread is refreshing, this refresh is skipped.
	 */
	private void lockAndUpdateTopicPartition(KafkaProducer<byte[], byte[]> producerObj) throws Exception {
		if (metadataUpdatorLock.tryLock()) {
			try {
				updateTopicPartition(producerObj);
			} finally {
				metadataUpdatorLock.unlock();
			}
		}
	}

	/**
	 * Partition count is the size of the list Kafka returns; the refresh time is stamped only
	 * after a successful fetch.
	 */
	private void updateTopicPartition(KafkaProducer<byte[], byte[]> producerObj) throws Exception {
		List<PartitionInfo> info = producerObj.partitionsFor(topic);
		this.partitions = info.size();
		lastMetadataRefreshTime = System.currentTimeMillis();
		LOGGER.log(Level.INFO, "Topic - {0} has {1} partition(s).", new Object[]{topic, this.partitions});
	}

	/**
	 * Errors from the refresh or the flush are only logged, so a send that already succeeded is
	 * not turned into a failure.
	 */
	void doFlush(KafkaProducer<byte[], byte[]> producerObj) {
		try {
			if (System.currentTimeMillis() - lastMetadataRefreshTime >= partitionRefreshMs) {
				lockAndUpdateTopicPartition(producerObj);
			}
			producerObj.flush();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Producer flush failed", e.getMessage());
		}
	}

	private void updatePartitionForAsyncProducer() {
		if (System.currentTimeMillis() - lastMetadataRefreshTime >= partitionRefreshMs) {
			if (metadataUpdatorLock.tryLock()) {
				try {
					fetchMetadata();
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Failed to update topic partition count for Topic - " + topic);
				} finally {
					metadataUpdatorLock.unlock();
				}
			}
		}
	}

	class SwitchEvent implements Runnable {

		String brokerHosts;
		boolean readyStatus;
		boolean checkMirrorLag;
		volatile boolean interrupted = false;

		SwitchEvent(String brokerHosts, boolean readyStatus, boolean checkMirrorLag) {
			this.brokerHosts = brokerHosts;
			this.readyStatus = readyStatus;
			this.checkMirrorLag = checkMirrorLag;
		}

		public void run() {
			try {
				isReady = readyStatus;
				String oldUrl = producerUrl;
				String oldBrokerHosts = Configurator.getHosts(producerUrl);
				LOGGER.log(Level.INFO, "Switch triggered for Producer of Topic {0}", new Object[]{topic});
				LOGGER.log(Level.INFO, "Status? {0}, old brokers: {1}, new brokers: {2}, check Mirror lag? {3}",
						new Object[]{isReady, oldBrokerHosts, brokerHosts, checkMirrorLag});
				// Resolved before the rebuild so that initSender builds the pool against the new
				// brokers.
				producerUrl = MQProducerConfig.getInstance().getBrokerURLForHost(brokerHosts);
				// Cleared before partitions is zeroed, so that sends calling checkAndBlockProducer
				// wait during the rebuild and no partitioner is handed a count of 0.
				isReady = false;
				partitions = 0;
				LOGGER.log(Level.INFO, "Switched-off Producer of Topic {0}", new Object[]{topic});
				// A failed rebuild is tried again until it succeeds or a newer switch replaces this one.
				do {
					MQueueUtil.sleep(1000L);
					try {
						initSender();
						break;
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Exception occurred while switching producer of Topic: {0}, Exception: {1}", new Object[]{topic, e});
					}
				} while (!interrupted);
				// Partitions is non-zero only if a rebuild's metadata fetch succeeded; if the
				// switch was interrupted before that, isReady stays false and the newer switch
				// restores it.
				if (partitions != 0) {
					if (checkMirrorLag) {
						checkForMirrorLag(oldUrl);
						if (interrupted) {
							LOGGER.log(Level.INFO, "Switch event has been interrupted so exiting for Topic -" + topic);
							return;
						}
					}
					// Cluster URLs are reloaded before sends resume with the requested status.
					MQProducerConfig.getInstance().loadClusterUrl(topic);
					isReady = readyStatus;
					LOGGER.log(Level.INFO, "Switched-on Producer of Topic {0}", new Object[]{topic});
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while switching producer of Topic: {0}, Exception: {1}", new Object[]{topic, e});
			}
			LOGGER.log(Level.INFO, "Switching completed for Producer of Topic: {0}", new Object[]{topic});
		}

		/**
		 * Sums, per partition, the old cluster's log size minus the new one's, and waits until the
		 * sum is zero or the switch is interrupted. With 2 partitions, sources 100 and 50 and
		 * destinations 90 and 50 give a lag of 10, so it sleeps for a time getWaitingTimeMS
		 * derives from the previous lag, this lag and the previous wait. Any non-zero sum,
		 * negative too, keeps it waiting; a failed check sleeps one second and tries again.
		 */
		void checkForMirrorLag(String oldUrl) {
			LOGGER.log(Level.INFO, "Checking Mirror lag for Topic {0}, between old brokers: {1} and new brokers: {2}",
					new Object[]{topic, oldUrl, producerUrl});
			boolean mirrorLag = true;
			long sleepMs = 0L;
			long oldLag = 0L;
			while (mirrorLag && !interrupted) {
				long totalLag = 0L;
				try {
					for (int i = 0; i < partitions; i++) {
						long sourceOffset = MQueueUtil.fetchLogSize(topic, i, oldUrl);
						long destOffset = MQueueUtil.fetchLogSize(topic, i, producerUrl);

						totalLag += sourceOffset - destOffset;
					}
					if (totalLag != 0L) {
						sleepMs = MQueueUtil.getWaitingTimeMS(oldLag, totalLag, sleepMs);
						LOGGER.log(Level.INFO, "Mirror lag for Topic - {0}, is: {1}, waiting for {2} Sec.",
								new Object[]{topic, totalLag, sleepMs / 1000L});
						MQueueUtil.sleep(sleepMs);
						oldLag = totalLag;
					} else {
						mirrorLag = false;
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception occurred while checking mirror lag of Topic:: " + topic + " : " + e.getMessage());
					MQueueUtil.sleep(1000L);
				}
			}
		}

		/**
		 * Only sets the flag; the running thread is not interrupted and notices the flag at its
		 * next loop check.
		 */
		void interrupt() {
			interrupted = true;
		}
	}
}
