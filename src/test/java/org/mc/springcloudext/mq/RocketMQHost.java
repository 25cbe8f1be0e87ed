/*
 * Boots a name server, then a broker registered with it. The broker's store and the name server's
 * kv config both live under one fresh temp directory. start blocks until the name server holds
 * routes for TBW102, so callers can create topics and send as soon as it returns. main runs the
 * pair on ports 9876 and 10911.
 */
package org.mc.springcloudext.mq;

import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.common.BrokerConfig;
import com.alibaba.rocketmq.common.MQVersion;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.alibaba.rocketmq.remoting.netty.NettyServerConfig;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;

import java.nio.file.Files;

/** Starts the real RocketMQ 3.2.6 name server and broker in this JVM on 127.0.0.1, for the tests and the example. */
public class RocketMQHost {

	public static void start(int namesrvPort, int brokerPort) throws Exception {
		String store = Files.createTempDirectory("rocketmq").toString();
		// Keeps the RocketMQ client from loading its own logging configuration.
		System.setProperty("rocketmq.client.log.loadconfig", "false");
		System.setProperty(RemotingCommand.RemotingVersionKey, Integer.toString(MQVersion.CurrentVersion));
		NamesrvConfig namesrvConfig = new NamesrvConfig();
		namesrvConfig.setKvConfigPath(store + "/kvConfig.json");
		NettyServerConfig namesrvServer = new NettyServerConfig();
		namesrvServer.setListenPort(namesrvPort);
		NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvServer);
		namesrv.initialize();
		namesrv.start();
		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setBrokerIP1("127.0.0.1");
		brokerConfig.setBrokerIP2("127.0.0.1");
		brokerConfig.setNamesrvAddr("127.0.0.1:" + namesrvPort);
		NettyServerConfig brokerServer = new NettyServerConfig();
		brokerServer.setListenPort(brokerPort);
		MessageStoreConfig storeConfig = new MessageStoreConfig();
		storeConfig.setStorePathRootDir(store);
		storeConfig.setStorePathCommitLog(store + "/commitlog");
		// At 16 * 1024 * 1024 = 16,777,216 bytes per mapped commit-log file, the temp store stays
		// small.
		storeConfig.setMapedFileSizeCommitLog(16 * 1024 * 1024);
		// The HA port is one above the broker port, 20912 for the tests' 20911.
		storeConfig.setHaListenPort(brokerPort + 1);
		BrokerController broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), storeConfig);
		broker.initialize();
		broker.start();
		// Polled every 500 ms with no timeout, so start waits for as long as the broker takes to
		// register.
		while (namesrv.getRouteInfoManager().pickupTopicRouteData("TBW102") == null) {
			Thread.sleep(500);
		}
	}

	public static void main(String[] args) throws Exception {
		start(9876, 10911);
		System.out.println("RocketMQHost->ready: name server 127.0.0.1:9876, broker 127.0.0.1:10911");
	}
}
