/*
 * The first instance starts a ZooKeeper server under the class lock, and every instance then
 * starts one broker that gives each new topic three partitions and keeps its data in fresh temp
 * directories. The public constructors name each chroot after the count of clusters made so far,
 * so brokers sharing the one ZooKeeper keep their metadata apart. main uses the fixed ports and no
 * chroot.
 */
package com.zoho.mqueue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import kafka.server.KafkaServerStartable;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * A Kafka cluster of one broker, in-process, on loopback. All clusters share one ZooKeeper, each
 * under its own chroot.
 */
public class LocalKafka {

	private static ServerCnxnFactory zookeeper;
	private static int clusters;
	public final String brokerUrl;
	public final String zookeeperUrl;

	public LocalKafka() throws Exception {
		this(freePort());
	}

	public LocalKafka(int brokerPort) throws Exception {
		this(0, brokerPort, "/cluster" + clusters);
	}

	private LocalKafka(int zookeeperPort, int brokerPort, String chroot) throws Exception {
		synchronized (LocalKafka.class) {
			if (zookeeper == null) {
				// Port 0 asks the OS for any free port, and zookeeperUrl reads the chosen one back
				// through getLocalPort.
				zookeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("localhost", zookeeperPort), 100);
				zookeeper.startup(new ZooKeeperServer(tempDir(), tempDir(), ZooKeeperServer.DEFAULT_TICK_TIME));
			}
			clusters++;
		}
		zookeeperUrl = "localhost:" + zookeeper.getLocalPort() + chroot;
		brokerUrl = "localhost:" + brokerPort;
		Properties props = new Properties();
		props.put("broker.id", "0");
		props.put("listeners", "PLAINTEXT://" + brokerUrl);
		props.put("log.dirs", tempDir().getPath());
		props.put("zookeeper.connect", zookeeperUrl);
		props.put("num.partitions", "3");
		KafkaServerStartable.fromProps(props).startup();
	}

	/**
	 * Binds port 0 to learn a free port and releases it on return, so something else could take it
	 * before the caller binds it.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static File tempDir() throws Exception {
		return Files.createTempDirectory("localkafka").toFile();
	}

	/** Starts ZooKeeper on localhost:2181 and a broker on localhost:9092, and waits. */
	public static void main(String[] args) throws Exception {
		new LocalKafka(2181, 9092, "");
		System.out.println("Kafka is up: broker localhost:9092, ZooKeeper localhost:2181");
		Thread.currentThread().join();
	}
}
