/*
 * Runs RocketCloudMQ against a name server and broker that RocketMQHost starts in this JVM on
 * ports 19876 and 20911. The group, instance and name-server address are passed as system
 * properties. Each test builds a fresh RocketCloudMQ, which the base class destroys afterwards.
 * The topic test checks delivery by capturing RocketCloudMQ's log output.
 */
package org.mc.springcloudext.mq;

import static org.junit.Assert.*;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mc.springcloudext.mq.impl.RocketCloudMQ;
import org.slf4j.LoggerFactory;

public class RocketCloudMQTest extends CloudMQTestBase {

	@BeforeClass
	public static void startRocketMQ() throws Exception {
		RocketMQHost.start(19876, 20911);
		System.setProperty("mc.mq.rocket.group", "TestGroup");
		System.setProperty("mc.mq.rocket.instance", "TestInstance");
		System.setProperty("mc.mq.rocket.nameser", "127.0.0.1:19876");
	}

	@Before
	public void create() {
		mq = new RocketCloudMQ();
	}

	@Test
	public void subscriberReceivesTopicMessage() throws Exception {
		LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
		// Collects each formatted log line from RocketCloudMQ's logger so the consumer->hello line
		// can be awaited.
		AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
			protected void append(ILoggingEvent event) {
				lines.add(event.getFormattedMessage());
			}
		};
		appender.start();
		((Logger) LoggerFactory.getLogger(RocketCloudMQ.class)).addAppender(appender);
		mq.createTopic("RocketTopic");
		// A separate pull consumer checks that createTopic left routable queues on the name server
		// before anything is sent.
		DefaultMQPullConsumer routes = new DefaultMQPullConsumer("RouteGroup");
		routes.setNamesrvAddr("127.0.0.1:19876");
		routes.start();
		assertFalse(routes.fetchSubscribeMessageQueues("RocketTopic").isEmpty());
		routes.shutdown();
		assertFalse(mq.send("RocketTopic", "hello").isEmpty());
		mq.subscribeTopic("RocketTopic", null, "RocketSubscriber", null);
		String line;
		// Skips other log lines; 60 s with no new line ends the loop with null and fails the
		// assert.
		do {
			line = lines.poll(60, TimeUnit.SECONDS);
		} while (line != null && !line.equals("consumer->hello"));
		assertEquals("consumer->hello", line);
	}

	@Test
	public void popsEachQueueMessageOnce() {
		mq.createQueue("RocketQueue");
		mq.setMQtype(CloudMQFactory.MQType.queue);
		assertFalse(mq.send("RocketQueue", "one").isEmpty());
		mq.send("RocketQueue", Arrays.asList("three", "two"));
		// Copied because the next pop clears the shared handled list.
		List<String> all = new ArrayList<>(pop("RocketQueue", 2, true));
		assertEquals(2, all.size());
		all.addAll(pop("RocketQueue", 10, true));
		// Sorted so the check does not depend on the order in which messages come back.
		Collections.sort(all);
		assertEquals(Arrays.asList("one", "three", "two"), all);
		assertEquals(Arrays.asList((String) null), pop("RocketQueue", 10, true));
	}

	@Test
	public void keepsMessageWhenHandlerReturnsFalse() {
		mq.createQueue("RocketRetry");
		mq.setMQtype(CloudMQFactory.MQType.queue);
		mq.send("RocketRetry", "again");
		assertEquals(Arrays.asList("again"), pop("RocketRetry", 1, false));
		// Unlike the Aliyun test there is no wait here: the kept message is expected on the very
		// next pop.
		assertEquals(Arrays.asList("again"), pop("RocketRetry", 1, true));
		assertEquals(Arrays.asList((String) null), pop("RocketRetry", 1, true));
	}

	@Test
	public void destroyStopsProducer() {
		mq.destroy();
		// After destroy, send is expected to return null rather than throw.
		assertNull(mq.send("RocketTopic", "closed"));
	}
}
