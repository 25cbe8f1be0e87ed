/*
 * Shared fixture: subclasses assign mq, which is destroyed after each test.
 */
package org.mc.springcloudext.mq;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;

public abstract class CloudMQTestBase {

	CloudMQ mq;
	List<String> handled = new ArrayList<>();

	@After
	public void destroy() {
		mq.destroy();
	}

	/**
	 * Records each body and answers result; the one list is cleared and reused on every call.
	 */
	List<String> pop(String queue, int batchSize, boolean result) {
		handled.clear();
		mq.popQueueMessage(queue, batchSize, body -> handled.add(body) && result);
		return handled;
	}
}
