// Stand-in for Aliyun MNS, for tests and local runs: only the HTTP calls that AliyunCloudMQ makes through aliyun-sdk-mns.
// Any access id and key are accepted; the signature is not checked. Start: java stubs/mns/MnsServer.java PORT
package mns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MnsServer {

	static class Msg { String id, body, handle; long visibleAt; int dequeueCount; }
	/**
	 * Messages stay until deleted and nothing expires, whereas MNS drops them after the queue's
	 * retention period.
	 */
	static class Queue { long visibility = 30; List<Msg> msgs = new ArrayList<>(); }

	final Map<String, Queue> queues = new HashMap<>();
	final Map<String, Map<String, String[]>> topics = new HashMap<>();

	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		MnsServer mns = new MnsServer();
		server.createContext("/", ex -> {
			try {
				mns.handle(ex);
			} catch (Exception e) {
				System.err.println("MnsServer->" + e);
				ex.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
		System.out.println("MnsServer->listening on http://127.0.0.1:" + args[0]);
	}

	synchronized void handle(HttpExchange ex) throws Exception {
		String method = ex.getRequestMethod(), query = ex.getRequestURI().getRawQuery(), uri = ex.getRequestURI().getPath();
		String[] path = uri.substring(1).split("/");
		Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
		String body = in.hasNext() ? in.next() : "", name = path[1];
		long now = System.currentTimeMillis();
		if (method.equals("PUT")) {
			if (path[0].equals("queues")) {
				Queue q = queues.computeIfAbsent(name, k -> new Queue());
				String vt = tag(body, "VisibilityTimeout");
				if (vt != null) q.visibility = Long.parseLong(vt);
			} else if (path.length == 2) topics.putIfAbsent(name, new LinkedHashMap<>());
			else if (topics.containsKey(name)) topics.get(name).put(path[3], new String[] { tag(body, "Endpoint"), tag(body, "FilterTag") });
			else { error(ex, "TopicNotExist"); return; }
			ex.getResponseHeaders().add("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + uri);
			reply(ex, 201, "");
			return;
		}
		if (path[0].equals("topics")) {
			Map<String, String[]> subs = topics.get(name);
			if (subs == null) { error(ex, "TopicNotExist"); return; }
			String text = tag(body, "MessageBody"), msgTag = tag(body, "MessageTag"), id = newId(), md5 = md5(text);
			for (Map.Entry<String, String[]> sub : subs.entrySet()) {
				String filter = sub.getValue()[1], endpoint = sub.getValue()[0];
				if (filter == null || filter.isEmpty() || filter.equals(msgTag)) {
					String note = "<Notification xmlns=\"http://mns.aliyuncs.com/doc/v1/\"><TopicName>" + name + "</TopicName><SubscriptionName>"
							+ sub.getKey() + "</SubscriptionName><MessageId>" + id + "</MessageId><MessageMD5>" + md5 + "</MessageMD5><Message>"
							+ text + "</Message><PublishTime>" + now + "</PublishTime></Notification>";
					// One attempt per subscriber; a failed notify is only printed, whereas MNS
					// retries under the subscription's notify strategy.
					new Thread(() -> notify(endpoint, note)).start();
				}
			}
			reply(ex, 201, "<Message><MessageId>" + id + "</MessageId><MessageBodyMD5>" + md5 + "</MessageBodyMD5></Message>");
			return;
		}
		Queue q = queues.get(name);
		if (q == null) { error(ex, "QueueNotExist"); return; }
		StringBuilder out = new StringBuilder();
		if (method.equals("POST")) {
			// Only MessageBody is read, so DelaySeconds and Priority have no effect, whereas MNS
			// keeps a delayed message hidden until its delay ends.
			for (String text : tags(body, "MessageBody")) {
				Msg m = new Msg();
				m.id = newId();
				m.body = text;
				q.msgs.add(m);
				out.append("<Message><MessageId>" + m.id + "</MessageId><MessageBodyMD5>" + md5(text) + "</MessageBodyMD5></Message>");
			}
			reply(ex, 201, body.contains("<Messages") ? "<Messages>" + out + "</Messages>" : out.toString());
		} else if (method.equals("GET")) {
			String batch = query == null ? null : query.replaceAll(".*numOfMessages=(\\d+).*", "$1");
			// Any waitseconds parameter is ignored: an empty queue answers MessageNotExist at
			// once, whereas MNS long-polls for up to that many seconds.
			int count = batch == null ? 1 : Integer.parseInt(batch);
			for (Msg m : q.msgs) {
				if (count == 0 || m.visibleAt > now) continue;
				count--;
				m.visibleAt = now + q.visibility * 1000;
				m.handle = newId();
				out.append("<Message><MessageId>" + m.id + "</MessageId><ReceiptHandle>" + m.handle + "</ReceiptHandle><MessageBodyMD5>" + md5(m.body)
						+ "</MessageBodyMD5><MessageBody>" + m.body + "</MessageBody><DequeueCount>" + ++m.dequeueCount + "</DequeueCount></Message>");
			}
			if (out.length() == 0) error(ex, "MessageNotExist");
			else reply(ex, 200, batch != null ? "<Messages>" + out + "</Messages>" : out.toString());
		} else {
			List<String> handles = query == null ? tags(body, "ReceiptHandle") : Arrays.asList(query.replaceAll(".*ReceiptHandle=", ""));
			if (!q.msgs.removeIf(m -> handles.contains(m.handle)) && query != null) error(ex, "ReceiptHandleError");
			else reply(ex, 204, "");
		}
	}

	static void notify(String endpoint, String note) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(endpoint).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
			c.getOutputStream().write(note.getBytes("UTF-8"));
			c.getResponseCode();
		} catch (Exception e) {
			System.err.println("MnsServer->notify " + endpoint + " failed: " + e);
		}
	}

	static void error(HttpExchange ex, String code) throws Exception {
		reply(ex, 404, "<Error xmlns=\"http://mns.aliyuncs.com/doc/v1\"><Code>" + code + "</Code><Message>" + code + "</Message><RequestId>"
				+ newId() + "</RequestId><HostId>127.0.0.1</HostId></Error>");
	}

	static void reply(HttpExchange ex, int status, String xml) throws Exception {
		byte[] bytes = xml.getBytes("UTF-8");
		ex.getResponseHeaders().add("Content-Type", "text/xml;charset=UTF-8");
		ex.getResponseHeaders().add("x-mns-request-id", newId());
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	static List<String> tags(String xml, String tag) {
		List<String> found = new ArrayList<>();
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
		while (m.find()) found.add(m.group(1));
		return found;
	}

	static String tag(String xml, String tag) {
		List<String> found = tags(xml, tag);
		return found.isEmpty() ? null : found.get(0);
	}

	static String md5(String text) throws Exception {
		return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
	}

	static String newId() {
		return UUID.randomUUID().toString();
	}
}
