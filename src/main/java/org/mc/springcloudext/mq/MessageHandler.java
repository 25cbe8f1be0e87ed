/*
 * Receives each pulled message body; returning true accepts it, and null means a pull found
 * nothing.
 */
package org.mc.springcloudext.mq;

public interface MessageHandler {

	public boolean handle(String msgBody);
}
