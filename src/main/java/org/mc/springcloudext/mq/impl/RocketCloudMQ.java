/*
 * Implements the messaging contract on RocketMQ with one producer started in the constructor,
 * using system properties for group, instance and name server. Topic and queue modes both reach
 * the same synchronous send with up to three attempts, and creating a queue creates a topic.
 * Subscribing starts a push consumer that only logs what it receives. popQueueMessage starts a
 * short-lived pull consumer in the producer group, hands bodies to the handler and stores the
 * advanced offsets. destroy stops only the producer.
 */
package org.mc.springcloudext.mq.impl;

import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.consumer.PullStatus;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;

import java.util.List;

import org.mc.springcloudext.mq.CloudMQ;
import org.mc.springcloudext.mq.CloudMQFactory;
import org.mc.springcloudext.mq.MessageHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketCloudMQ implements CloudMQ{
	
	final static Logger log = LoggerFactory.getLogger(RocketCloudMQ.class);
	
	private DefaultMQProducer producer;
	private String producerGroup;
	private String instanceName;
	private String namesrvAddr;
	
	private Enum<CloudMQFactory.MQType> mqType = CloudMQFactory.MQType.topic;
	
	/**
	 * A failed producer start is logged and not rethrown, so construction still completes.
	 */
	public RocketCloudMQ(){
		log.info("RocketCloudMQ->rocketmq producer start....");
		producerGroup = System.getProperty("mc.mq.rocket.group");
		instanceName = System.getProperty("mc.mq.rocket.instance");
		namesrvAddr = System.getProperty("mc.mq.rocket.nameser");
		producer = new DefaultMQProducer(producerGroup);
		producer.setNamesrvAddr(namesrvAddr);
		producer.setInstanceName(instanceName);
		try{
			producer.start();
		}catch(MQClientException e){
			log.error("RocketCloudMQ",e);
		}
	}

	@Override
	public void setMQtype(Enum<CloudMQFactory.MQType> mqType) {
		this.mqType = mqType;
	}

	@Override
	public String send(String target, String body)  {
		log.info("RocketCloudMQ->send message,target:"+target+",body:"+body);
		String messageid = "";
		// Both branches end in the same producer send, so mqType changes only which private method
		// is called.
		if(mqType.name().equals(CloudMQFactory.MQType.queue.name())){
			messageid = sendByQueue(target,body);
		}else{
			messageid = sendByTopic(target,body);
		}
		return messageid;

	}

	@Override
	public void send(String target, List<String> bodyArray) {
		// Each body is sent separately in list order with its own retries; a null list throws at
		// this log line.
		log.info("RocketCloudMQ->send batch message,target:"+target+",body:"+bodyArray.size());
		for(String body:bodyArray){
			send(target,body);
		}
	}

	@Override
	public void createTopic(String topicName) {
		log.info("RocketCloudMQ->create topic:"+topicName);
		try{
			// Uses the producer's create-topic key and default queue count; failures are only
			// logged.
			producer.createTopic(producer.getCreateTopicKey(), topicName, producer.getDefaultTopicQueueNums());
		}catch(MQClientException e){
			log.error("createTopic", e);
		}
	}

	@Override
	public void createQueue(String queueName) {
		// Queues are modelled as topics here.
		createTopic(queueName);
	}

	@Override
	public void subscribeTopic(String topicName, String tag,
			String subscribeName, String endpoint) {
		
		// The subscription name becomes the consumer group, and a new group starts from the first
		// offset; the consumer is not kept in a field, so destroy does not stop it.
		DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(subscribeName);
		consumer.setNamesrvAddr(namesrvAddr);
		consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
		try{
			consumer.subscribe(topicName, tag);
			consumer.registerMessageListener(new MessageListenerConcurrently() {
				
				@Override
				public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
						ConsumeConcurrentlyContext context) {
					for(MessageExt msg:msgs){
						log.info("consumer->"+new String(msg.getBody()));
					}
					// Every batch is reported consumed once it has been logged.
					return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
					
				}
	        });
			consumer.start();
	        
		}catch(MQClientException e){
			log.error("subscribeTopic", e);
		}
        log.info("RocketCloudMQ->consumer start...");
        
	}

	@Override
	public void popQueueMessage(String queueName, int batchSize,
			MessageHandler handler) {
		log.info("RocketCloudMQ->popQueueMessage:"+queueName+",batch size:"+batchSize);
		// A fresh pull consumer in the producer's group is started and shut down on each call; the
		// offsets it stores carry over to later calls.
		DefaultMQPullConsumer consumer = new DefaultMQPullConsumer(producerGroup);
		consumer.setNamesrvAddr(namesrvAddr);
		consumer.setInstanceName(instanceName);
		int count = 0;
		try{
			consumer.start();
			// Walks the topic's queues until batchSize messages are counted; with batchSize 5 and
			// 3 found in the first queue, the next queue is asked for at most 2.
			for(MessageQueue mq:consumer.fetchSubscribeMessageQueues(queueName)){
				if(count >= batchSize){
					break;
				}
				// The stored offset can be negative when none exists yet, so it is clamped to 0.
				long offset = Math.max(consumer.fetchConsumeOffset(mq, true), 0);
				PullResult result = consumer.pull(mq, "*", offset, batchSize - count);
				if(result.getPullStatus() == PullStatus.FOUND){
					for(MessageExt msg:result.getMsgFoundList()){
						// count rises before the handler runs, so a rejected message still counts
						// toward batchSize; on false the loop stops with offset still pointing at
						// that message, so it is pulled again next call.
						count++;
						if(!handler.handle(new String(msg.getBody()))){
							break;
						}
						offset = msg.getQueueOffset() + 1;
					}
					// Commits the offset and persists it at once, because the consumer is shut
					// down before this method returns.
					consumer.updateConsumeOffset(mq, offset);
					consumer.getDefaultMQPullConsumerImpl().getOffsetStore().persist(mq);
				}
			}
		}catch(Exception e){
			log.error("popQueueMessage", e);
		}
		// Reached after exceptions too, since the catch does not rethrow.
		consumer.shutdown();
		// count stays 0 only when no message was found, and the handler then gets a single null.
		if(count == 0){
			handler.handle(null);
			log.warn("RocketCloudMQ->message not exist in "+queueName);
		}
	}

	@Override
	public void destroy() { 
		log.info("RocketCloudMQ->rocketmq producer stop....");
		producer.shutdown();
		
	}

	private String sendByTopic(String target,String body){

		// Body bytes use the platform default charset, matching the new String decoding on the
		// consumer side.
		Message msg = new Message(target,"",body.getBytes());
		SendResult sendResult = null;
		// Up to three synchronous attempts; a throwing attempt keeps the earlier result, so the id
		// returned comes from the last result received even if its status was not SEND_OK, and is
		// null only if every attempt threw.
		for(int i=0;i<3;i++){
			try{
			sendResult = producer.send(msg);//send方法为同步发送，在收到服务端的应答消息后，会返回此次发送结果
			}catch(Exception e){
				log.error("send",e); 
			}
			if(sendResult != null && sendResult.getSendStatus() == SendStatus.SEND_OK){
				break;
			}
			log.warn("send failed,retry");
			
		}
		log.info("RocketCloudMQ->send message result:" + sendResult);
		return sendResult == null ? null : sendResult.getMsgId();
	}
	
	private String sendByQueue(String target,String body){
		return sendByTopic(target,body);
	}
}
