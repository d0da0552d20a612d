/*
 * Runs one Kafka stream on its own thread, passing each message to the receiver's listener and
 * recording metrics around it. For each message it peeks without consuming, fills a KafkaCall with
 * size, topic, partition and offset details, and reports consumer lag. It then calls the listener
 * and advances the iterator only if the record asks to move on. Request instrumentation is
 * optional and is read from configuration on every message. The loop ends when the iterator has no
 * next message, when the thread is interrupted, or when an exception escapes.
 */
package com.zoho.mqueue.consumer;

import com.zoho.conf.Configuration;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ParamVO;
import com.zoho.instrument.Request;
import com.zoho.instrument.TimeSeries;
import com.zoho.instrument.common.CommonCall;
import com.zoho.instrument.common.KafkaCall;
import com.zoho.mqueue.MQueueUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;
import kafka.message.MessageAndMetadata;

import org.apache.kafka.common.record.Record;

class StreamProcessor<K,V> implements Runnable
{
	MessageConsumer<K,V> receiver = null;
	private static final Logger LOGGER = Logger.getLogger(StreamProcessor.class.getName());
	private final int streamId;
	private final ConsumerIterator<byte[], byte[]> it;
	private final boolean autoCommitEnabled;
	private boolean isConsumerInstrumentationEnabled = false;
	private static final String MI_MQ_MODULE_NAME = "Kafka";

	StreamProcessor( KafkaStream<byte[], byte[]> stream, int streamId, MessageConsumer<K,V> receiver)
	{
		this.it = stream.iterator();
		this.receiver = receiver;
		this.streamId = streamId;
		// Captured once, at construction. It only decides whether the interrupt flag is also
		// checked before a message is handled.
		this.autoCommitEnabled = receiver.getAutoCommitConf();
	}

	public void run()
	{
		try
		{
			String broker[] = receiver.getConsumerHosts();
			LOGGER.log(Level.INFO, "Inside run, stream Id: {0}, group: {1}, topic: {2}", new Object[]{streamId, receiver.getConsumerGroup(), receiver.getTopic()});
			it.clearCurrentChunk();

			while(it.hasNext())
			{
				// With auto-commit off, an interrupt seen here returns before the next message is
				// peeked or handed to the listener.
				if (!autoCommitEnabled) {
					if (Thread.currentThread().isInterrupted()) {
						LOGGER.log(Level.SEVERE, "Consumer thread was interrupted.");
						return;
					}
				}
				Request req = null;
				// Read on every message, so changing the setting takes effect without a restart;
				// each processor keeps its own copy for the finally block below.
				isConsumerInstrumentationEnabled = Configuration.getBoolean("mqueue.consumer.instrumentation.enabled", "false");
				if (isConsumerInstrumentationEnabled) {
					InstrumentManager.startInstrumentation();
					req = InstrumentManager.getCurrentRequest();
				}
				KafkaCall kcall = KafkaCall.newInstance(broker);
				Exception ex = null;
				// Called before kcallStart, so any time spent blocked here is not counted in the
				// read call.
				receiver.checkAndBlockConsumer();
				try {
					MQueueUtil.kcallStart(kcall, CommonCall.OperationType.READ);
					// Peek leaves the message as the iterator's current head. Only the later
					// it.next() moves past it.
					MessageAndMetadata<byte[], byte[]> message = it.peek();
					kcall.setRx(Record.recordSize(message.key(), message.message()));
					LOGGER.fine("Record size " + kcall.getRx());
					ConsumerRecord<K, V> metadata = new ConsumerRecord<K, V>(message,receiver,it);
					if (req != null) {
						req.setURL(receiver.getConsumerGroup() + "-" + receiver.getTopic() + "-" + metadata.getPartition());
						if (MQueueUtil.is_DEV_VIEW_AVAILABLE) {
							req.setRequestType(MQueueUtil.mqCONSUMER_REQUEST_VALUE);
						}
					}
					if (MQueueUtil.is_NEW_KAFKA_CALL_CLASS) {
						kcall.setMessageSize(Record.recordSize(message.key(), message.message()));
						kcall.setTopic(receiver.getTopic());
						kcall.setPartition(metadata.getPartition());
						int keySize = message.key() == null ? 0 : message.key().length;
						kcall.setKeySize(keySize);
						int valueSize = message.message() == null ? 0 : message.message().length;
						kcall.setValueSize(valueSize);
						kcall.setOffset(metadata.getOffset());
						if (MQueueUtil.is_GROUP_NAME_PRESENT) {
							kcall.setConsumerGroupName(receiver.getConsumerGroup());
						}
					}
					long consumedTime = System.currentTimeMillis();
					// Lag is wall-clock time minus the message timestamp. For example, a message
					// stamped 1000 ms and consumed at 1250 ms gives 250. The value is reported
					// twice through TimeSeries.max, once keyed by group and once keyed by topic.
					long timeDiff = consumedTime - message.timestamp();
					ParamVO groupLag = new ParamVO(MI_MQ_MODULE_NAME, receiver.getConsumerGroup(), "consumer", "lag", consumedTime, timeDiff, ParamVO.Scope.SERVICE);
					TimeSeries.max(groupLag);
					ParamVO topicLag = new ParamVO(MI_MQ_MODULE_NAME, receiver.getTopic(), "consumerlag", receiver.getConsumerGroup(), consumedTime, timeDiff, ParamVO.Scope.SERVICE);
					TimeSeries.max(topicLag);
					// Ends the call before the listener runs, so the call covers only the read and
					// not the processing.
					MQueueUtil.kcallEnd(kcall, ex);

					receiver.getListener().processMessage(metadata);
					// If the listener does not set move-next, the iterator stays put and the next
					// pass peeks the same message again.
					if(metadata.isMoveNext())
					{
						it.next();
					}
					if (req != null) {
						req.complete();
					}
					if(Thread.currentThread().isInterrupted()) {
						LOGGER.log(Level.SEVERE, "Consumer thread was interrupted.");
						return;
					}
					LOGGER.log(Level.FINE,"Processed::" + metadata.getOffset() + " ,Group:" + receiver.getConsumerGroup() + "Partition: " + metadata.getPartition());
				}
				catch(Exception e) {
					ex = e;
					if (req != null) {
						// The request is completed with the error, and the exception is rethrown
						// so the outer handler logs it and the thread stops.
						req.complete(e);
					}
					throw e;
				}
				finally {
					// Uses the flag read in this pass, so every started instrumentation is
					// finished on normal exit, on return and on exception.
					if (isConsumerInstrumentationEnabled) {
						InstrumentManager.finishInstrumentation();
					}
				}
			}
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt status so code above run can still see it.
			Thread.currentThread().interrupt();
			LOGGER.log(Level.INFO, "run() has been interrupted...");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while message processing", e);
		}
		catch (Throwable t)
		{
			LOGGER.log(Level.SEVERE, "Consumer thread execution stopped for {0} due to {1}", new Object[]{receiver.getTopic(), t.toString()});
			// Rethrown after logging so that errors are not swallowed by the thread.
			throw t;
		}
	}
}
