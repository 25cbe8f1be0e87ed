/*
 * Declares MQType, the topic or queue mode passed to CloudMQ.setMQtype.
 */
package org.mc.springcloudext.mq;

public class CloudMQFactory {

	public enum MQType { topic, queue }
}
