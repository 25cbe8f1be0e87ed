/*
 * Broker-neutral messaging contract: callers pick topic or queue mode with setMQtype, then send,
 * create destinations, subscribe or pull messages into a MessageHandler, and finally call destroy.
 */
package org.mc.springcloudext.mq;

import java.util.List;

public interface CloudMQ {

	public void setMQtype(Enum<CloudMQFactory.MQType> mqType);
	 
	public String send(String target,String body);

	public void send(String target,List<String> bodyArray);
	
	public void createTopic(String topicName);

	public void createQueue(String queueName);
	
	public void subscribeTopic(String topicName,String tag,String subscribeName,String endpoint);
	
	public void popQueueMessage(String queueName,int batchSize,MessageHandler handler);
	
	public void destroy();
}
