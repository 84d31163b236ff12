/*
 * Stands in for the forum's server, which cannot be had here: the forum mobile API over XML-RPC at
 * /mobiquo/mobiquo.php, serving the methods that the app's ForumApi calls and no others. The
 * forum lives in stubs/forum.json and, once loaded, in memory. Text travels as base64 (byte[]);
 * the session is a cookie that login sets. Tests and the start run it in-process; alone it runs
 * with `mvn -q test-compile exec:java` on port 8099, the port that res/raw/settings.json names.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ForumServer {
	public static final int PORT = 8099;

	/** The forum's data; tests may change it before the app asks, and read it under this object's lock while it serves. */
	public final JSONObject data;
	private final Map<String, String> sessions = new HashMap<>();
	private final HttpServer http;
	/** The user of the request being served (requests are served one at a time), null for a guest. */
	private String user;
	private String newSession;

	public ForumServer(int port) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/forum.json")), StandardCharsets.UTF_8));
		XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
		};
		rpc.setHandlerMapping(method -> request -> call(method, request));
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/mobiquo/mobiquo.php", exchange -> serve(rpc, exchange));
		http.start();
	}

	public static void main(String[] args) throws Exception {
		new ForumServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("Forum server stand-in on http://localhost:" + (args.length > 0 ? args[0] : PORT) + "/mobiquo/mobiquo.php");
	}

	public void stop() {
		http.stop(0);
	}

	private synchronized void serve(XmlRpcStreamServer rpc, HttpExchange exchange) throws IOException {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		user = cookie == null ? null : sessions.get(cookie.replaceFirst(".*sid=([^;]*).*", "$1"));
		newSession = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		try {
			rpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
				public InputStream newInputStream() {
					return in;
				}

				public OutputStream newOutputStream() {
					return out;
				}

				public void close() {
				}
			});
		} catch (XmlRpcException ex) {
			throw new IOException(ex);
		}
		if (newSession != null) {
			exchange.getResponseHeaders().add("Set-Cookie", "sid=" + newSession + "; Path=/");
		}
		exchange.getResponseHeaders().add("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, out.size());
		exchange.getResponseBody().write(out.toByteArray());
		exchange.close();
	}

	private Object call(String method, XmlRpcRequest request) throws XmlRpcException {
		try {
			return dispatch(method, request);
		} catch (JSONException ex) {
			throw new XmlRpcException(ex.getMessage(), ex);
		}
	}

	private Object dispatch(String method, XmlRpcRequest request) throws JSONException, XmlRpcException {
		switch (method) {
			case "get_config":
				return toMap(data.getJSONObject("config"));
			case "get_forum":
				return forumTree(null).toArray();
			case "login":
				return login(text(request, 0), text(request, 1));
			case "get_topic":
				return getTopic((String) request.getParameter(0), num(request, 1), num(request, 2), (String) request.getParameter(3));
			case "get_latest_topic":
				return topics(all(), num(request, 0), num(request, 1));
			case "search_topic":
				return search(text(request, 0).toLowerCase(), num(request, 1), num(request, 2));
		}
		if (user == null) {
			return refusal("Please sign in first.");
		}
		switch (method) {
			case "get_subscribed_topic":
				return topics(subscribedTopics(), num(request, 0), num(request, 1));
			case "get_subscribed_forum":
				return subscribedForums();
			case "get_unread_topic":
				return topics(unread(), num(request, 0), num(request, 1));
			case "get_participated_topic":
				return byUser(text(request, 0), (String) request.getParameter(4), 0, num(request, 1), num(request, 2));
			case "get_user_topic":
				return byUser(text(request, 0), (String) request.getParameter(1), 1, 0, Integer.MAX_VALUE - 1);
			case "get_user_reply_post":
				return byUser(text(request, 0), (String) request.getParameter(1), 2, 0, Integer.MAX_VALUE - 1);
			case "subscribe_topic":
			case "unsubscribe_topic":
				return subscribe((String) request.getParameter(0), method.equals("subscribe_topic"));
			case "get_conversations":
				return conversations(num(request, 0), num(request, 1));
			case "new_topic":
				return newTopic((String) request.getParameter(0), text(request, 1), text(request, 2));
			case "new_conversation":
				return newConversation((Object[]) request.getParameter(0), text(request, 1), text(request, 2));
		}
		throw new XmlRpcException("No such method: " + method);
	}

	private Map<String, Object> login(String name, String password) throws JSONException {
		JSONObject account = userNamed(name);
		if (account == null || !account.getString("password").equals(password)) {
			return refusal("Wrong user name or password.");
		}
		newSession = UUID.randomUUID().toString();
		sessions.put(newSession, name);
		Map<String, Object> result = success();
		result.put("user_id", account.getString("id"));
		result.put("username", bytes(name));
		return result;
	}

	/** The boards under parentId; null gives the top level: boards whose parent is no board. */
	private List<Map<String, Object>> forumTree(String parentId) throws JSONException {
		List<Map<String, Object>> list = new ArrayList<>();
		for (JSONObject forum : items("forums")) {
			String parent = forum.getString("parent");
			if (parentId == null ? forum(parent) == null : parent.equals(parentId)) {
				Map<String, Object> struct = forumStruct(forum);
				struct.put("child", forumTree(forum.getString("id")).toArray());
				list.add(struct);
			}
		}
		return list;
	}

	private Map<String, Object> forumStruct(JSONObject forum) throws JSONException {
		Map<String, Object> struct = new HashMap<>();
		struct.put("forum_id", forum.getString("id"));
		struct.put("parent_id", forum.getString("parent"));
		struct.put("forum_name", bytes(forum.getString("name")));
		struct.put("sub_only", forum.optBoolean("category"));
		struct.put("can_access", canAccess(forum.getString("id")));
		if (forum.has("url")) {
			struct.put("url", forum.getString("url"));
		}
		boolean newPost = false;
		for (JSONObject topic : unread()) {
			newPost |= topic.getString("forum").equals(forum.getString("id"));
		}
		struct.put("new_post", newPost);
		return struct;
	}

	private JSONObject forum(String id) throws JSONException {
		for (JSONObject forum : items("forums")) {
			if (forum.getString("id").equals(id)) {
				return forum;
			}
		}
		return null;
	}

	private boolean canAccess(String forumId) throws JSONException {
		JSONObject forum = forum(forumId);
		JSONArray members = forum == null ? null : forum.optJSONArray("members");
		return forum != null && (members == null || user != null && indexOf(members, user) >= 0);
	}

	private Map<String, Object> getTopic(String forumId, int start, int last, String mode) throws JSONException {
		if (!canAccess(forumId)) {
			return refusal("You may not read this forum.");
		}
		String type = mode.equals("TOP") ? "sticky" : mode.equals("ANN") ? "ann" : "";
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject topic : all()) {
			if (topic.getString("forum").equals(forumId) && topic.optString("type").equals(type)) {
				list.add(topic);
			}
		}
		return topics(list, start, last);
	}

	private Map<String, Object> search(String query, int start, int last) throws JSONException {
		if (user == null && !data.getJSONObject("config").getBoolean("guest_search")) {
			return refusal("Please sign in to search.");
		}
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject topic : all()) {
			if ((topic.getString("title") + topic.getJSONArray("posts")).toLowerCase().contains(query)) {
				list.add(topic);
			}
		}
		return topics(list, start, last);
	}

	/**
	 * Topics by a user: 0 where they posted, 1 that they started, 2 where they replied.
	 */
	private Map<String, Object> byUser(String name, String id, int kind, int start, int last) throws JSONException {
		JSONObject account = null;
		for (JSONObject candidate : items("users")) {
			if (candidate.getString("id").equals(id) || candidate.getString("name").equals(name)) {
				account = candidate;
			}
		}
		if (account == null) {
			return refusal("No such user.");
		}
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject topic : all()) {
			JSONArray posts = topic.getJSONArray("posts");
			for (int i = kind == 2 ? 1 : 0; i < (kind == 1 ? 1 : posts.length()); i++) {
				if (posts.getJSONArray(i).getString(0).equals(account.getString("name"))) {
					list.add(topic);
					break;
				}
			}
		}
		return topics(list, start, last);
	}

	private Map<String, Object> subscribe(String topicId, boolean on) throws JSONException {
		if (topic(topicId) == null) {
			return refusal("No such topic.");
		}
		JSONArray ids = userList("subscriptions", "topics");
		int index = indexOf(ids, topicId);
		if (on == (index >= 0)) {
			return refusal(on ? "You are subscribed to this topic already." : "You are not subscribed to this topic.");
		}
		if (on) {
			ids.put(topicId);
		} else {
			ids.remove(index);
		}
		return success();
	}

	private Map<String, Object> subscribedForums() throws JSONException {
		JSONArray subscribed = userList("subscriptions", "forums");
		List<Object> list = new ArrayList<>();
		for (JSONObject forum : items("forums")) {
			if (indexOf(subscribed, forum.getString("id")) >= 0) {
				list.add(forumStruct(forum));
			}
		}
		Map<String, Object> result = success();
		result.put("total_forums_num", list.size());
		result.put("forums", list.toArray());
		return result;
	}

	private Map<String, Object> conversations(int start, int last) throws JSONException {
		List<JSONObject> mine = new ArrayList<>();
		for (JSONObject conversation : items("conversations")) {
			if (conversation.getString("from").equals(user) || indexOf(conversation.getJSONArray("to"), user) >= 0) {
				mine.add(conversation);
			}
		}
		mine.sort(Comparator.comparing((JSONObject c) -> c.optString("time")).reversed());
		List<Object> list = new ArrayList<>();
		for (JSONObject conversation : page(mine, start, last)) {
			Map<String, Object> participants = new HashMap<>();
			JSONArray names = new JSONArray(conversation.getJSONArray("to").toString()).put(conversation.getString("from"));
			for (int i = 0; i < names.length(); i++) {
				Map<String, Object> person = new HashMap<>();
				person.put("username", bytes(names.getString(i)));
				person.put("icon_url", "");
				participants.put(userNamed(names.getString(i)).getString("id"), person);
			}
			Map<String, Object> struct = new HashMap<>();
			struct.put("conv_id", conversation.getString("id"));
			struct.put("conv_subject", bytes(conversation.getString("subject")));
			struct.put("msg_author_id", userNamed(conversation.getString("from")).getString("id"));
			struct.put("last_conv_time", Date.from(Instant.parse(conversation.getString("time"))));
			struct.put("participants", participants);
			list.add(struct);
		}
		Map<String, Object> result = success();
		result.put("conversation_count", mine.size());
		result.put("list", list.toArray());
		return result;
	}

	private Map<String, Object> newTopic(String forumId, String subject, String body) throws JSONException {
		JSONObject forum = forum(forumId);
		if (forum != null && !forum.optBoolean("category") && canAccess(forumId)) {
			String id = String.valueOf(1000 + data.getJSONArray("topics").length());
			data.getJSONArray("topics").put(new JSONObject().put("id", id).put("forum", forumId).put("title", subject)
					.put("posts", new JSONArray().put(new JSONArray().put(user).put(body).put(Instant.now().toString()))));
			Map<String, Object> result = success();
			result.put("topic_id", id);
			return result;
		}
		return refusal("You cannot post in this forum.");
	}

	private Map<String, Object> newConversation(Object[] recipients, String subject, String body) throws JSONException {
		JSONArray to = new JSONArray();
		for (Object recipient : recipients) {
			String name = new String((byte[]) recipient, StandardCharsets.UTF_8);
			if (userNamed(name) == null) {
				return refusal("No such user: " + name);
			}
			to.put(name);
		}
		String id = String.valueOf(1000 + data.getJSONArray("conversations").length());
		data.getJSONArray("conversations").put(new JSONObject().put("id", id).put("subject", subject).put("from", user)
				.put("to", to).put("body", body).put("time", Instant.now().toString()));
		Map<String, Object> result = success();
		result.put("conv_id", id);
		return result;
	}

	/** One page (start_num to last_num) of topics, newest reply first. */
	private Map<String, Object> topics(List<JSONObject> list, int start, int last) throws JSONException {
		list.sort(Comparator.comparing((JSONObject t) -> lastPost(t).optString(2)).reversed());
		List<JSONObject> unread = unread();
		JSONArray subscribed = user == null ? null : userList("subscriptions", "topics");
		List<Object> page = new ArrayList<>();
		for (JSONObject topic : page(list, start, last)) {
			JSONArray first = topic.getJSONArray("posts").getJSONArray(0);
			Map<String, Object> struct = new HashMap<>();
			struct.put("forum_id", topic.getString("forum"));
			struct.put("topic_id", topic.getString("id"));
			struct.put("topic_title", bytes(topic.getString("title")));
			struct.put("topic_author_name", bytes(first.getString(0)));
			struct.put("reply_number", topic.getJSONArray("posts").length() - 1);
			struct.put("view_number", topic.optInt("views"));
			struct.put("is_closed", topic.optBoolean("closed"));
			struct.put("can_reply", user != null && !topic.optBoolean("closed"));
			struct.put("new_post", unread.contains(topic));
			struct.put("is_subscribed", subscribed != null && indexOf(subscribed, topic.getString("id")) >= 0);
			struct.put("post_time", Date.from(Instant.parse(first.getString(2))));
			struct.put("last_reply_time", Date.from(Instant.parse(lastPost(topic).getString(2))));
			struct.put("short_content", bytes(first.getString(1)));
			page.add(struct);
		}
		Map<String, Object> result = success();
		result.put("total_topic_num", list.size());
		result.put("topics", page.toArray());
		return result;
	}

	/** Items start_num to last_num of the list. */
	private static List<JSONObject> page(List<JSONObject> list, int start, int last) {
		return list.subList(Math.min(start, list.size()), Math.min(last + 1, list.size()));
	}

	/** The topics this user may read. */
	private List<JSONObject> all() throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject topic : items("topics")) {
			if (canAccess(topic.getString("forum"))) {
				list.add(topic);
			}
		}
		return list;
	}

	private List<JSONObject> unread() throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		if (user != null) {
			JSONArray read = userList("read", null);
			for (JSONObject topic : all()) {
				if (indexOf(read, topic.getString("id")) < 0) {
					list.add(topic);
				}
			}
		}
		return list;
	}

	private List<JSONObject> subscribedTopics() throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		JSONArray subscribed = userList("subscriptions", "topics");
		for (JSONObject topic : all()) {
			if (indexOf(subscribed, topic.getString("id")) >= 0) {
				list.add(topic);
			}
		}
		return list;
	}

	private JSONObject topic(String id) throws JSONException {
		for (JSONObject topic : all()) {
			if (topic.getString("id").equals(id)) {
				return topic;
			}
		}
		return null;
	}

	private static JSONArray lastPost(JSONObject topic) {
		JSONArray posts = topic.optJSONArray("posts");
		return posts.optJSONArray(posts.length() - 1);
	}

	/** The signed-in user's list in data[section][user][kind], made when missing. */
	private JSONArray userList(String section, String kind) throws JSONException {
		JSONObject bySection = data.getJSONObject(section);
		if (kind == null) {
			if (!bySection.has(user)) {
				bySection.put(user, new JSONArray());
			}
			return bySection.getJSONArray(user);
		}
		if (!bySection.has(user)) {
			bySection.put(user, new JSONObject());
		}
		JSONObject lists = bySection.getJSONObject(user);
		if (!lists.has(kind)) {
			lists.put(kind, new JSONArray());
		}
		return lists.getJSONArray(kind);
	}

	private JSONObject userNamed(String name) throws JSONException {
		for (JSONObject account : items("users")) {
			if (account.getString("name").equals(name)) {
				return account;
			}
		}
		return null;
	}

	private List<JSONObject> items(String key) throws JSONException {
		JSONArray array = data.getJSONArray(key);
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private static int indexOf(JSONArray array, String value) {
		for (int i = 0; i < array.length(); i++) {
			if (array.optString(i).equals(value)) {
				return i;
			}
		}
		return -1;
	}

	private static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<>();
		for (java.util.Iterator<String> keys = object.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, object.get(key));
		}
		return map;
	}

	private static Map<String, Object> success() {
		Map<String, Object> result = new HashMap<>();
		result.put("result", true);
		return result;
	}

	private static Map<String, Object> refusal(String message) {
		Map<String, Object> result = new HashMap<>();
		result.put("result", false);
		result.put("result_text", bytes(message));
		return result;
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static String text(XmlRpcRequest request, int index) {
		return new String((byte[]) request.getParameter(index), StandardCharsets.UTF_8);
	}

	private static int num(XmlRpcRequest request, int index) {
		return (Integer) request.getParameter(index);
	}
}
