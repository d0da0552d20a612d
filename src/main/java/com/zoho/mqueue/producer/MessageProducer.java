/*
 * MessageProducer keeps one producer per topic in a shared static map, and each producer wraps a
 * KafkaSender built for that topic. Each send overload first rejects a null payload, then passes
 * the call to the sender, using null for any key, partition or callback it does not take. The
 * constructor sets the sender's active status from configuration and registers the producer for
 * changes to the URL and enabled keys. valueChanged later uses those changes to toggle the status
 * or to switch the sender's broker URL, and onChange does a similar switch when called directly.
 */
package com.zoho.mqueue.producer;

import com.zoho.conf.Configuration;
import com.zoho.conf.ConfigurationListener;
import com.zoho.mqueue.Configurator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Holds the {@link KafkaSender} for a topic.
 * You cannot create objects using new keyword. Use the {@link #getInstance} method to create object.
 * 
 *
 */

public class MessageProducer<K,V> implements Sender<K,V>,ConfigurationListener{
	
	private KafkaSender<K,V> sender ;
	private String topic;
	private static final Logger LOGGER = Logger.getLogger(MessageProducer.class.getName());
	/**
	 * Maps each topic to its single producer; every instance shares it, and getInstance is the
	 * only place that adds entries.
	 */
	static Map<String, MessageProducer> producers = new ConcurrentHashMap<String, MessageProducer>(2);
	private static final String PRODUCER_URL_PROPERTY_PATTERN = "mqueue.producer.url.*";
	private static final String PRODUCER_ENABLED_PROP = "mqueue.producer.enabled";
	private static final String PRODUCER_ENABLED_PROP_PATTERN = "mqueue.producer.enabled.*";
	private static final String ALLOW_DATA_LOSS = "mqueue.allow.dataloss";
	
	/**
	 * To create instance of {@link MessageProducer} Class
	 * @param topicId
	 * @return MessageProducer object.
	 * @throws Exception
	 */
	public static <K,V> MessageProducer<K, V> getInstance(String topicId) throws Exception {
		// computeIfAbsent builds a producer only when the topic has no entry, so repeated calls
		// for the same topic get the same object. If the constructor throws, the exception reaches
		// the caller and no entry is stored.
		producers.computeIfAbsent(topicId, k -> new MessageProducer<>(topicId) );
		return producers.get(topicId) ;
	}
	
	private MessageProducer(String topicId) {
		try {
			LOGGER.info("getInstance(): First time MessageProducer getInstance was invoked for Topic - "+topicId);
			// While computeIfAbsent is running, the key is not yet in the map, so the normal path
			// passes this check. It only fails when a second producer is built for a topic that is
			// already registered.
			if(producers.containsKey(topicId)) {
				throw new Exception("Object can't be created using reflection");
			}
			this.topic = topicId;
			sender = new KafkaSender<K, V>(topic);
			//Initializing Producer - Default to be at active, if the property is not set
			sender.setProducerStatus(Boolean.parseBoolean(Configurator.getProperty(PRODUCER_ENABLED_PROP, topicId,"true")));
			
			// Both patterns end in a wildcard, so this producer is notified of URL and enabled
			// changes for any topic and must filter them in valueChanged.
			Set<String> keys = new HashSet<>(Arrays.asList(PRODUCER_URL_PROPERTY_PATTERN, PRODUCER_ENABLED_PROP_PATTERN));
			Configuration.registerKeyPatterns(keys,this);
		}
		catch (Exception e) {
			// Only the message is carried into the RuntimeException; the original cause and its
			// stack trace are lost.
			throw new RuntimeException(e.getMessage());
		}
		
	}

	@Override
	public ProducerRecord send(V payload) throws Exception {
		validateMessage(payload);
		return sender.sendToKafka(null, payload, null);
	}


	@Override
	public ProducerRecord send(K key, V payload) throws Exception {
		validateMessage(payload);
		return sender.sendToKafka(key, payload, null);
	}

	@Override
	public ProducerRecord send(K key, V payload, Integer partition) throws Exception {
		validateMessage(payload);
		return sender.sendToKafka(key, payload, partition);
	}

	@Override
	public void sendAsync(V payload, Callback callback) throws Exception {
		validateMessage(payload);
		sender.sendToKafka(null, payload, callback, null);
	}

	@Override
	public void sendAsync(K key, V payload, Callback callback) throws Exception {
		validateMessage(payload);
		sender.sendToKafka(key, payload, callback, null);
	}

	@Override
	public void sendAsync(K key, V payload, Integer partition, Callback callback) throws Exception {
		validateMessage(payload);
		sender.sendToKafka(key, payload, callback, partition);
	}
	
	private void validateMessage(V payload) throws Exception {
		String msg="Message can not be null";
		if(payload == null) {
			LOGGER.log(Level.SEVERE,msg);
			throw new Exception(msg);
		}
	}
	
	/**
	 * <p>Returns the producer's topic 
	 * @return
	 */
	public String getTopic() {
		return topic;
	}
	
	/**
	 * Get partition count of the topic.
	 * @return
	 */
	public  int getPartitionCount() {
		// Returns -1 as a marker for a missing sender instead of asking it for a count.
		return sender == null ? -1: sender.getPartitionCount();
	}
	/**
	 * To get the status of the producer (Active/Inactive)
	 */
	public  boolean getStatus() {
			return sender.getProducerStatus();
	}
	
	/**
	 * To set the producer status - Switch between active/inactive
	 * @param status
	 */
	void setStatus(boolean status) {
		sender.setProducerStatus(status);
	}
	@Override
	public Object clone() throws CloneNotSupportedException{
		throw new CloneNotSupportedException();
	}
	
	/**
	 * The given value is first resolved through MQProducerConfig into a broker URL before the
	 * switch. Any failure is logged and not passed to the caller.
	 */
	void onChange(String brokerURL, boolean isReady, boolean checkMirrorLag){
		try {
			brokerURL = MQProducerConfig.getInstance().getBrokerURLForHost(brokerURL);
			sender.checkAndSwitchProducer(brokerURL, isReady, checkMirrorLag);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while switching producer: ", e);
		}
	}

	@Override
	public void valueChanged(String key, String reloadedValue) {
		LOGGER.log(Level.INFO,"Producer for Topic {0} detected change for key {1} : ''{2}''",new Object[]{topic,key,reloadedValue});
		// A topic-specific key takes precedence: for topic "orders",
		// "mqueue.producer.enabled.orders" always applies. The generic "mqueue.producer.enabled"
		// is used only while that topic-specific key has no value.
		if((PRODUCER_ENABLED_PROP_PATTERN.replace("*", topic).equals(key))){
			sender.setProducerStatus(Boolean.parseBoolean(reloadedValue));
			return;
		}else if(PRODUCER_ENABLED_PROP.equals(key) && Configuration.getString(PRODUCER_ENABLED_PROP_PATTERN.replace("*", topic)) == null) {
			sender.setProducerStatus(Boolean.parseBoolean(reloadedValue));
			return;
		}
		// The following steps apply only to URL keys, since enabled keys returned above. The
		// enabled status is read again, defaulting to true, so the switch respects the current
		// status.
		boolean producerEnabled = Boolean.parseBoolean(Configurator.getProperty(PRODUCER_ENABLED_PROP, topic, "true"));
		boolean checkMirrorLag = checkMirrorLag();
		LOGGER.log(Level.INFO,"Producer for Topic {0}, Producer enabled?  {1}, check Mirror lag? {2}",new Object[]{topic, producerEnabled, checkMirrorLag});
 		try {
 			// Uses the same precedence as the enabled keys: the topic's own URL wins, and the
 			// generic URL applies only when the topic has none.
 			if (PRODUCER_URL_PROPERTY_PATTERN.replace("*", topic).equals(key)) {
 				sender.checkAndSwitchProducer(reloadedValue,producerEnabled,checkMirrorLag);
			} else if("mqueue.producer.url".equals(key) && Configurator.getString(PRODUCER_URL_PROPERTY_PATTERN.replace("*", topic)) == null){
				sender.checkAndSwitchProducer(reloadedValue,producerEnabled,checkMirrorLag);
			}
 		} catch (Exception e) {
			// A failed switch is logged at INFO and not thrown, so the sender keeps whatever state
			// the switch left.
			LOGGER.log(Level.INFO, "Failed to switch Producers for Topic " + topic, e);
		}
	}
	
	/*
	 * should logically avoid dataloss due to mirror lag 
	 * True if due to mirror lag dataloss should be avoided. 
	 */
	private boolean checkMirrorLag() {
		// With reflow enabled, mirror lag is never checked. Otherwise the result is true only when
		// "mqueue.allow.dataloss" is set to false, because its default of "true" gives false.
		if(Configurator.reflowEnabled(topic)) {
			return false;
		}
		return !Configurator.getBoolean(ALLOW_DATA_LOSS, "true");
	}
	
}
