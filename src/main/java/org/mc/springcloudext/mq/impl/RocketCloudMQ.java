package org.mc.springcloudext.mq.impl;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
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
		if(mqType.name().equals(CloudMQFactory.MQType.queue.name())){
			messageid = sendByQueue(target,body);
		}else{
			messageid = sendByTopic(target,body);
		}
		return messageid;

	}

	@Override
	public void send(String target, List<String> bodyArray) {
		
	}

	@Override
	public void createTopic(String topicName) {
		
	}

	@Override
	public void createQueue(String queueName) {
		
	}

	@Override
	public void subscribeTopic(String topicName, String tag,
			String subscribeName, String endpoint) {
		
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
			MessageHandler handle) {
		
	}

	@Override
	public void destroy() { 
		log.info("RocketCloudMQ->rocketmq producer stop....");
		producer.shutdown();
		
	}

	private String sendByTopic(String target,String body){

		Message msg = new Message(target,"",body.getBytes());
		SendResult sendResult = null;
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
		log.info("RocketCloudMQ->send message result:" + sendResult.toString());
		return  sendResult.getMsgId() ;
	}
	
	private String sendByQueue(String target,String body){
		return "pending";
	}
}
