/*
 * Implements the messaging contract over Aliyun MNS through one MNSClient built at construction
 * from JVM system properties. The mqType field, topic by default, routes the single send either to
 * a queue put or to a Base64 topic publish, and batch sending works only in queue mode. Pulls hand
 * each body to a MessageHandler and delete only the messages it accepts. Create and subscribe
 * calls log failures instead of throwing. destroy closes the client that the send, create,
 * subscribe and pop methods all use.
 */
package org.mc.springcloudext.mq.impl;

import com.aliyun.mns.client.CloudAccount;
import com.aliyun.mns.client.CloudQueue;
import com.aliyun.mns.client.CloudTopic;
import com.aliyun.mns.client.MNSClient;
import com.aliyun.mns.common.ClientException;
import com.aliyun.mns.common.ServiceException;
import com.aliyun.mns.model.Base64TopicMessage;
import com.aliyun.mns.model.Message;
import com.aliyun.mns.model.QueueMeta;
import com.aliyun.mns.model.SubscriptionMeta;
import com.aliyun.mns.model.TopicMessage;
import com.aliyun.mns.model.TopicMeta;

import java.util.ArrayList;
import java.util.List;

import org.mc.springcloudext.mq.CloudMQ;
import org.mc.springcloudext.mq.CloudMQFactory;
import org.mc.springcloudext.mq.MessageHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliyunCloudMQ implements CloudMQ{

	final static Logger log = LoggerFactory.getLogger(AliyunCloudMQ.class);
	
	private MNSClient client;
	/**
	 * Compared by name() in both send methods, so only a constant named queue selects the queue
	 * path; anything else, including this default, publishes to a topic.
	 */
	private Enum<CloudMQFactory.MQType> mqType = CloudMQFactory.MQType.topic;
	
	public AliyunCloudMQ(){
		init();
	}
	
	/**
	 * Account id, key and endpoint come from system properties, so they must be set before
	 * construction; the client built here serves every later call.
	 */
	private void init() {
		log.info("AliyunCloudMQ->start init."); 
		String mqaccessid = System.getProperty("mc.mq.aliyun.aid");
		String mqaccesskey = System.getProperty("mc.mq.aliyun.akey");
		String mqaccessep = System.getProperty("mc.mq.aliyun.ep");
		CloudAccount account = new CloudAccount(mqaccessid,mqaccesskey,mqaccessep);
		client = account.getMNSClient();
		log.info("AliyunCloudMQ->end init."); 
	}

	@Override
	public String send(String target,String body)  {
		log.info("AliyunCloudMQ->send message,target:"+target+",body:"+body);
		String messageid = "";
		if(mqType.name().equals(CloudMQFactory.MQType.queue.name())){
			messageid = sendByQueue(target,body);
		}else{
			messageid = sendByTopic(target,body);
		}
		log.info("AliyunCloudMQ->send message completely");
		return messageid;
	}
	
	@Override
	public void send(String target,List<String> bodyArray){
		log.info("AliyunCloudMQ->send batch message,target:"+target+",body:"+(bodyArray == null ? 0: bodyArray.size()));
		// Name comparison as in the single send: only queue mode can batch.
		if(mqType.name().equals(CloudMQFactory.MQType.queue.name())){
			sendByQueue(target,bodyArray);
		}else{
			// In topic mode the list is logged and dropped, and nothing is sent.
			log.error("so far we cann't support batch message for topic. :(");
		}
		log.info("AliyunCloudMQ->send batch message completely"); 
	}

	/**
	 * Puts one message on the named queue and returns the id the service assigned; service and
	 * network errors reach the caller as unchecked exceptions, since no throws clause is declared.
	 */
	private String sendByQueue(String target,String body)  {
		CloudQueue queue = client.getQueueRef(target);
		Message message = new Message();
		message.setMessageBody(body);
		Message putMsg = queue.putMessage(message);
		log.info("AliyunCloudMQ->send queue message result:" + putMsg.toString());
		return putMsg.getMessageId();
	}
	
	/**
	 * Builds one Message per body in list order and sends them in a single batch put; a null list
	 * throws from the loop.
	 */
	private List<Message> sendByQueue(String target,List<String> bodyArray){
		 
		CloudQueue queue = client.getQueueRef(target);
		List<Message> msgArray = new ArrayList<Message>();
		for(String b:bodyArray){
			Message message = new Message();
			message.setMessageBody(b);
			message.setRequestId("requestid");
			message.setMessageId("messageid");
			msgArray.add(message);
		}
		List<Message> putMsg = queue.batchPutMessage(msgArray);
		log.info("AliyunCloudMQ->send queue message result:" + (putMsg == null ? 0 : putMsg.size()));
		return putMsg; 
	}
	
	/**
	 * Publishes one Base64-wrapped message; msg is then replaced by the service's reply, and the
	 * id is read from that reply.
	 */
	private String sendByTopic(String target,String body) {
		CloudTopic topic = client.getTopicRef(target);
		TopicMessage msg = new Base64TopicMessage();
		msg.setMessageBody(body);
		//如果要支持非UTF-8字符，则msg Message必须为base64编码。
		msg = topic.publishMessage(msg);
		log.info("AliyunCloudMQ->send topic message result:" + msg.toString());
		return msg.getMessageId();
	}
	 

	/**
	 * Both send methods read this mode on every call, so it can be switched between sends.
	 */
	@Override
	public void setMQtype(Enum<CloudMQFactory.MQType> mqType) {
		this.mqType = mqType;
	}

	@Override
	public void destroy() {
		client.close();
	}

	@Override
	public void createTopic(String topicName) {
		TopicMeta meta = new TopicMeta();
		meta.setTopicName(topicName);
		try{
			CloudTopic topic = client.createTopic(meta);
			log.info("AliyunCloudMQ create topic url->"+topic.getTopicURL());
		}catch(Exception e){
			e.printStackTrace();
			log.error("AliyunCloudMQ create topic error, "+e.getMessage());
		}
	}

	@Override
	public void createQueue(String queueName) {
		QueueMeta meta = new  QueueMeta();
		meta.setQueueName(queueName);
		// Pops on this queue long-poll for up to 15 seconds, and its maximum message size is 2048
		// bytes.
		meta.setPollingWaitSeconds(15);
		meta.setMaxMessageSize(2048l);
		try{
			// The catches below differ only in the hints they log; none rethrows, so the method
			// always returns normally.
			client.createQueue(meta);
	    }
	    catch (ClientException ce)
	    {
	        ce.printStackTrace();
	        log.error("AliyunCloudMQ Something wrong with the network connection between client and MNS service." +
	                "Please check your network and DNS availablity.");
	        ce.printStackTrace();
	    }
	    catch (ServiceException ex)
	    {   
	    	ex.printStackTrace();
	    	log.error("AliyunCloudMQ MNS exception requestId:" + ex.getRequestId(), ex);
	        if (ex.getErrorCode() != null)
	        {   if (ex.getErrorCode().equals("QueueNotExist"))
	            {
	            	log.error("AliyunCloudMQ Queue is not exist.Please create before use");
	            } else if (ex.getErrorCode().equals("TimeExpired"))
	            {
	                log.error("AliyunCloudMQ The request is time expired. Please check your local machine timeclock");
	            }
	        }

	    }
	    catch (Exception e)
	    {
	    	log.error("AliyunCloudMQ->Unknown exception happened!");
	    	e.printStackTrace();
	    }

	} 

	@Override
	public void popQueueMessage(String queueName,int batchSize,MessageHandler handler) { 
		log.info("AliyunCloudMQ->popQueueMessage:"+queueName+",batch size:"+batchSize);
		CloudQueue queue = client.getQueueRef(queueName);
		List<Message> messages = null;
		// Size 1 uses the single pop and wraps a found message in a list, so after both branches
		// messages is either null or a list.
		if(batchSize ==1){
			Message message = queue.popMessage();
			if(message != null){
				messages = new ArrayList<>();
				messages.add(message);
			}
		}else{
			messages = queue.batchPopMessage(batchSize);
		}
		if (messages != null){
			List<String> messageBody = new ArrayList<>();
			List<String> receipts =  new ArrayList<>();
			for(int i = 0;i<messages.size();i++){
				Message popMsg = messages.get(i);
		        //处理消息
		    	log.info("-----------AliyunCloudMQ index:"+i);
		    	log.info("AliyunCloudMQ->message handle: " + popMsg.getReceiptHandle());
				log.info("AliyunCloudMQ->message body: " + popMsg.getMessageBodyAsString());
				log.info("AliyunCloudMQ->message id: " + popMsg.getMessageId());
				log.info("AliyunCloudMQ->message dequeue count:" + popMsg.getDequeueCount());
				// The body is passed as a string; only a true result deletes the message by its
				// receipt handle, so a rejected message is left in the queue for a later pop.
				boolean handled = handler.handle(popMsg.getMessageBodyAsString());
				//删除消息
				if(handled){
					queue.deleteMessage(popMsg.getReceiptHandle());
				}
				messageBody.add(popMsg.getMessageBody());
			}
			//批量异步删除
			queue.asyncBatchDeleteMessage(receipts,null);
		}

		else{
			// Nothing was popped: the handler is called once with null, so implementations must
			// accept a null body.
			handler.handle(null);
			log.warn("AliyunCloudMQ->message not exist in TestQueue.\n"); 
		}
	}

	@Override
	public void subscribeTopic(String topicName, String tag,
			String subscribeName, String endpoint) {
		log.info("AliyunCloudMQ->subscribe topicName:"+topicName+",tag:"+tag+",subscribeName:"+subscribeName+",endpoint:"+endpoint);
		CloudTopic topic = client.getTopicRef(topicName);
        try {
            // Registers a push subscription: MNS delivers the topic's messages to endpoint in XML
            // form, filtered by tag; any error is logged and the method returns normally.
            SubscriptionMeta subMeta = new SubscriptionMeta();
            subMeta.setSubscriptionName(subscribeName);
            subMeta.setEndpoint(endpoint);
            subMeta.setNotifyContentFormat(SubscriptionMeta.NotifyContentFormat.XML);
            subMeta.setFilterTag(tag); // 如果要对消息过滤，请设置FilterTag
            String subUrl = topic.subscribe(subMeta);
            log.info("AliyunCloudMQ->subscribeTopic: "+subUrl);
        } catch (Exception e) {
            log.error("AliyunCloudMQ->subscribeTopic", e);
        }
	}
}
