/*
 * Runs AliyunCloudMQ against the in-process MnsServer stub, which is started once per class on an
 * OS-chosen port, with the access id and key fixed as system properties. The endpoint property is
 * set again before each test because one test points it at a closed port. Each test gets a fresh
 * AliyunCloudMQ, which the base class destroys afterwards. Queue results are read back through the
 * base pop helper, and topic delivery is caught by a throwaway local HttpServer.
 */
package org.mc.springcloudext.mq;

import static org.junit.Assert.*;

import com.aliyun.mns.client.CloudAccount;
import com.aliyun.mns.client.MNSClient;
import com.aliyun.mns.model.QueueMeta;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Base64;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mns.MnsServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mc.springcloudext.mq.impl.AliyunCloudMQ;

public class AliyunCloudMQTest extends CloudMQTestBase {

	static String endpoint;

	@BeforeClass
	public static void startMns() throws Exception {
		endpoint = "http://127.0.0.1:" + MnsServer.start(0).getAddress().getPort();
		System.setProperty("mc.mq.aliyun.aid", "id");
		System.setProperty("mc.mq.aliyun.akey", "key");
	}

	@Before
	public void create() {
		// Reset here because logsErrorsWhenServiceIsDown leaves it on a dead port.
		System.setProperty("mc.mq.aliyun.ep", endpoint);
		mq = new AliyunCloudMQ();
	}

	@Test
	public void sendsOneToQueueAndPopsIt() {
		mq.createQueue("one");
		mq.setMQtype(CloudMQFactory.MQType.queue);
		assertFalse(mq.send("one", "hello").isEmpty());
		assertEquals(Arrays.asList("hello"), pop("one", 1, true));
		// An empty queue is expected to hand the handler one null body.
		assertEquals(Arrays.asList((String) null), pop("one", 1, true));
	}

	@Test
	public void sendsBatchToQueueOnlyInQueueMode() {
		mq.createQueue("batch");
		// This batch is sent before queue mode is on, so only a, b and c should come back.
		mq.send("batch", Arrays.asList("skipped"));
		mq.setMQtype(CloudMQFactory.MQType.queue);
		mq.send("batch", Arrays.asList("a", "b", "c"));
		assertEquals(Arrays.asList("a", "b", "c"), pop("batch", 5, true));
		assertEquals(Arrays.asList((String) null), pop("batch", 5, true));
	}

	@Test
	public void publishesToSubscribedEndpoint() throws Exception {
		LinkedBlockingQueue<String> notes = new LinkedBlockingQueue<>();
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/", ex -> {
			// The \A delimiter makes next() read the whole request body as one token.
			notes.add(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		receiver.start();
		mq.createTopic("news");
		mq.subscribeTopic("news", null, "reader", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/notify");
		assertFalse(mq.send("news", "extra").isEmpty());
		String note = notes.poll(10, TimeUnit.SECONDS);
		receiver.stop(0);
		// Cuts out the Message element; the body comes through Base64-encoded, so it is decoded
		// before comparing.
		String message = note.replaceAll("(?s).*<Message>(.*)</Message>.*", "$1");
		assertEquals("extra", new String(Base64.getDecoder().decode(message), "UTF-8"));
	}

	@Test
	public void keepsMessageWhenHandlerReturnsFalse() throws Exception {
		// The queue is made through the MNS SDK directly so its visibility timeout is 1 s. Each
		// 1.5 s sleep below outlasts that timeout, which lets an undeleted message reappear.
		MNSClient client = new CloudAccount("id", "key", endpoint).getMNSClient();
		QueueMeta meta = new QueueMeta();
		meta.setQueueName("retry");
		meta.setVisibilityTimeout(1L);
		client.createQueue(meta);
		client.close();
		mq.setMQtype(CloudMQFactory.MQType.queue);
		mq.send("retry", "again");
		assertEquals(Arrays.asList("again"), pop("retry", 1, false));
		Thread.sleep(1500);
		assertEquals(Arrays.asList("again"), pop("retry", 1, true));
		Thread.sleep(1500);
		assertEquals(Arrays.asList((String) null), pop("retry", 1, true));
	}

	@Test
	public void logsErrorsWhenServiceIsDown() throws Exception {
		mq.destroy();
		// Binding port 0 finds a free port, which is closed at once so the new endpoint refuses
		// connections; the test passes as long as no call throws.
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("mc.mq.aliyun.ep", "http://127.0.0.1:" + free.getLocalPort());
		}
		mq = new AliyunCloudMQ();
		mq.createQueue("down");
		mq.createTopic("down");
		mq.subscribeTopic("down", null, "reader", "http://127.0.0.1:1/");
	}

	@Test(expected = Exception.class)
	public void destroyClosesClient() {
		mq.createTopic("closed");
		mq.destroy();
		// Expected to throw because destroy closed the client.
		mq.send("closed", "body");
	}
}
