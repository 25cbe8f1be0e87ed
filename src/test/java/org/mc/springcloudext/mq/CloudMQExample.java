/*
 * Sends the first body alone and the rest as one batch in queue mode, then pops the queue twice
 * with a printer handler. After that it subscribes the endpoint to the topic and publishes the
 * first body in topic mode.
 */
package org.mc.springcloudext.mq;

import java.util.Arrays;
import java.util.List;

import org.mc.springcloudext.mq.impl.AliyunCloudMQ;
import org.mc.springcloudext.mq.impl.RocketCloudMQ;

/** Runs each job of a CloudMQ: CloudMQExample aliyun|rocket QUEUE TOPIC ENDPOINT BODY... */
public class CloudMQExample {

	public static void main(String[] args) throws Exception {
		// Any first argument other than rocket selects Aliyun.
		CloudMQ mq = args[0].equals("rocket") ? new RocketCloudMQ() : new AliyunCloudMQ();
		String queue = args[1], topic = args[2];
		// Needs at least one body, or bodies.get(0) fails.
		List<String> bodies = Arrays.asList(args).subList(4, args.length);
		MessageHandler printer = body -> {
			System.out.println(body == null ? "CloudMQExample->queue " + queue + " is empty" : "CloudMQExample->popped: " + body);
			return true;
		};
		mq.createQueue(queue);
		mq.setMQtype(CloudMQFactory.MQType.queue);
		System.out.println("CloudMQExample->sent to queue, id: " + mq.send(queue, bodies.get(0)));
		mq.send(queue, bodies.subList(1, bodies.size()));
		mq.popQueueMessage(queue, bodies.size(), printer);
		mq.popQueueMessage(queue, bodies.size(), printer);
		mq.createTopic(topic);
		mq.subscribeTopic(topic, null, "CloudMQExample", args[3]);
		mq.setMQtype(CloudMQFactory.MQType.topic);
		System.out.println("CloudMQExample->published to topic, id: " + mq.send(topic, bodies.get(0)));
		if (mq instanceof RocketCloudMQ) {
			// Waits 5 s, and only for Rocket, before destroy; System.exit then ends any threads
			// still running.
			Thread.sleep(5000);
		}
		mq.destroy();
		System.exit(0);
	}
}
