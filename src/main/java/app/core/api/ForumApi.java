/*
 * Wraps an XML-RPC client so that each public method names one remote method, sends its arguments
 * and turns the reply into the app's own objects. Every request gets a fresh HTTP transport from
 * the factory set in the constructor. That transport sends the stored cookie and, on close, keeps
 * the first part of any Set-Cookie header, so the cookie field is state shared by all calls on
 * this instance. Replies pass through apiResult, which reads result and result_text, and through
 * the forum and topic converters, which decode byte-array members with text.
 */
package app.core.api;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.apache.xmlrpc.client.XmlRpcTransportFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicInfo;
import app.data.forum.ConversationPage;
import app.data.forum.ForumConversation;

/**
 * The forum's mobile API over XML-RPC (mobiquo/mobiquo.php below the forum's address). Text
 * travels as base64, which arrives as byte[]; structs arrive as HashMap. The session cookie that
 * login sets is sent with every later call.
 */
public class ForumApi {
	/**
	 * success is true only when the reply's result member is Boolean TRUE; message is result_text
	 * decoded, or null when the reply has none.
	 */
	public static class ActionResult {
		public boolean success;
		public String message;
	}

	/**
	 * Every builder in this class fills data only on success, so data is null whenever success is
	 * false.
	 */
	public static class ApiResult<T> extends ActionResult {
		public T data;
	}

	private final XmlRpcClient client = new XmlRpcClient();
	/**
	 * Holds only the name=value part of the last Set-Cookie the server sent: "sid=abc; path=/" is
	 * kept as "sid=abc". It stays null until a reply sets one and is then sent as the Cookie
	 * header on every later request.
	 */
	private String cookie;

	public ForumApi(String forumUrl) throws MalformedURLException {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		// A malformed forum address fails here in the constructor, not on the first call.
		config.setServerURL(new URL(forumUrl + "/mobiquo/mobiquo.php"));
		client.setConfig(config);
		// The anonymous transport reads and writes the outer cookie field, which is how the
		// session that login starts reaches every later call.
		client.setTransportFactory(new XmlRpcTransportFactory() {
			@Override
			public XmlRpcTransport getTransport() {
				return new XmlRpcSunHttpTransport(client) {
					@Override
					protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
						super.initHttpHeaders(request);
						if (cookie != null) {
							setRequestHeader("Cookie", cookie);
						}
					}

					@Override
					protected void close() throws XmlRpcClientException {
						// The response headers are read before super.close; only the first
						// Set-Cookie field the connection reports is looked at.
						String setCookie = getURLConnection().getHeaderField("Set-Cookie");
						if (setCookie != null) {
							// Attributes after the first semicolon are dropped; a header with no
							// semicolon is kept whole.
							cookie = setCookie.split(";")[0];
						}
						super.close();
					}
				};
			}
		});
	}

	/**
	 * The topic's page on the forum's web site.
	 */
	public static String getTopicUrl(ForumModule module, String topicId, String title, String forumId, boolean announcement) {
		// Only module.url, forumId and topicId form the address: a module url of base, forum 3 and
		// topic 42 give base/viewtopic.php?f=3&t=42.
		return module.url + "/viewtopic.php?f=" + forumId + "&t=" + topicId;
	}

	public Map<String, Object> getConfig() throws XmlRpcException {
		return call("get_config");
	}

	/**
	 * The board tree as a flat list; each board's parentId names its parent, "-1" at the top.
	 */
	public List<ForumInfo> getForums() throws XmlRpcException {
		List<ForumInfo> forums = new ArrayList<>();
		// get_forum answers with an array of top-level structs rather than a struct, so this call
		// bypasses call.
		for (Object forum : (Object[]) client.execute("get_forum", new Object[0])) {
			// Depth-first, so each board is followed at once by its whole subtree and a parent
			// always comes before its children in the list.
			addForum(forums, (Map<String, Object>) forum);
		}
		return forums;
	}

	public List<TopicInfo> getTopics(String forumId, int start, int last, String mode) throws XmlRpcException {
		// start and last are inclusive item indexes, as ForumManager computes them; mode is passed
		// on unchanged.
		return topics(call("get_topic", forumId, start, last, mode));
	}

	public List<TopicInfo> getSubscribedTopics(int start, int last) throws XmlRpcException {
		return topics(call("get_subscribed_topic", start, last));
	}

	public List<ForumInfo> getSubscribedForums() throws XmlRpcException {
		Map<String, Object> result = call("get_subscribed_forum");
		// A refused reply gives null rather than an empty list, so syncSubscribedForums leaves its
		// cache empty and asks again on the next sync.
		if (!apiResult(result).success) {
			return null;
		}
		List<ForumInfo> forums = new ArrayList<>();
		for (Object forum : (Object[]) result.get("forums")) {
			forums.add(toForum((Map<String, Object>) forum));
		}
		return forums;
	}

	public List<TopicInfo> getParticipatedTopics(int start, int last, String userName, String userId) throws XmlRpcException {
		// The user name goes as UTF-8 bytes and the id as a string; an empty string fills the
		// fourth position.
		return topics(call("get_participated_topic", bytes(userName), start, last, "", String.valueOf(userId)));
	}

	public List<TopicInfo> getUnreadTopics(int start, int last) throws XmlRpcException {
		return topics(call("get_unread_topic", start, last));
	}

	public List<TopicInfo> getLatestTopics(int start, int last) throws XmlRpcException {
		return topics(call("get_latest_topic", start, last));
	}

	public ApiResult<List<TopicInfo>> getUserTopics(String userName, String userId) throws XmlRpcException {
		// Unlike the paged listings, this returns the whole ApiResult, so the caller also sees the
		// server's message when it refuses.
		return topicResult(call("get_user_topic", bytes(userName), String.valueOf(userId)));
	}

	public ApiResult<List<TopicInfo>> getUserReplyPosts(String userName, String userId) throws XmlRpcException {
		return topicResult(call("get_user_reply_post", bytes(userName), String.valueOf(userId)));
	}

	public List<TopicInfo> searchTopics(String query, int start, int last) throws XmlRpcException {
		return topics(call("search_topic", bytes(query), start, last));
	}

	public ActionResult subscribeTopic(String topicId) throws XmlRpcException {
		return apiResult(call("subscribe_topic", topicId));
	}

	public ActionResult unsubscribeTopic(String topicId) throws XmlRpcException {
		return apiResult(call("unsubscribe_topic", topicId));
	}

	/**
	 * Signs in; on success data is the user's struct (user_id, username) and the session cookie
	 * goes with every later call.
	 */
	public ApiResult<Map<String, Object>> login(String userName, String password) throws XmlRpcException {
		// Both credentials go as UTF-8 bytes; ForumManager.signIn never passes null here.
		Map<String, Object> result = call("login", bytes(userName), bytes(password));
		ApiResult<Map<String, Object>> apiResult = apiResult(result);
		if (apiResult.success) {
			// The new map keeps only the two members used elsewhere; user_id is copied as the
			// server typed it, while username is decoded from bytes.
			apiResult.data = new HashMap<>();
			apiResult.data.put("user_id", result.get("user_id"));
			apiResult.data.put("username", text(result.get("username")));
		}
		return apiResult;
	}

	public ApiResult<ConversationPage> getConversations(int start, int last) throws XmlRpcException {
		Map<String, Object> result = call("get_conversations", start, last);
		ApiResult<ConversationPage> apiResult = apiResult(result);
		if (apiResult.success) {
			apiResult.data = new ConversationPage();
			apiResult.data.conversations = new ArrayList<>();
			for (Object item : (Object[]) result.get("list")) {
				Map<String, Object> struct = (Map<String, Object>) item;
				ForumConversation conversation = new ForumConversation();
				conversation.id = (String) struct.get("conv_id");
				conversation.title = text(struct.get("conv_subject"));
				conversation.authorId = (String) struct.get("msg_author_id");
				conversation.date = (Date) struct.get("last_conv_time");
				// Copying the participants struct gives users the declared HashMap type, whatever
				// Map class the parser produced; its keys are the participant ids.
				conversation.users = new HashMap<>((Map<String, Object>) struct.get("participants"));
				apiResult.data.conversations.add(conversation);
			}
		}
		return apiResult;
	}

	public ActionResult newTopic(String forumId, String subject, String body) throws XmlRpcException {
		return apiResult(call("new_topic", forumId, bytes(subject), bytes(body)));
	}

	public ActionResult newConversation(String recipient, String subject, String body) throws XmlRpcException {
		// Recipients travel as an array, so the single name is wrapped in an Object[] holding its
		// bytes.
		return apiResult(call("new_conversation", new Object[] { bytes(recipient) }, bytes(subject), bytes(body)));
	}

	private Map<String, Object> call(String method, Object... params) throws XmlRpcException {
		// Every method but getForums expects a struct reply; any other reply type throws
		// ClassCastException.
		return (Map<String, Object>) client.execute(method, params);
	}

	/**
	 * Recursion goes as deep as the tree; a board with no child member ends its branch.
	 */
	private static void addForum(List<ForumInfo> forums, Map<String, Object> struct) {
		forums.add(toForum(struct));
		Object[] children = (Object[]) struct.get("child");
		if (children != null) {
			for (Object child : children) {
				addForum(forums, (Map<String, Object>) child);
			}
		}
	}

	private static ForumInfo toForum(Map<String, Object> struct) {
		ForumInfo forum = new ForumInfo();
		forum.id = (String) struct.get("forum_id");
		forum.parentId = (String) struct.get("parent_id");
		forum.name = text(struct.get("forum_name"));
		forum.url = (String) struct.get("url");
		// A missing flag reads as false, except can_access, which reads as true unless the server
		// sends FALSE, matching ForumInfo's default.
		forum.isCategory = Boolean.TRUE.equals(struct.get("sub_only"));
		forum.isAccessible = !Boolean.FALSE.equals(struct.get("can_access"));
		forum.newPost = Boolean.TRUE.equals(struct.get("new_post"));
		return forum;
	}

	/**
	 * The topics of a listing, or null when the server refused it.
	 */
	private static List<TopicInfo> topics(Map<String, Object> result) {
		return topicResult(result).data;
	}

	private static ApiResult<List<TopicInfo>> topicResult(Map<String, Object> result) {
		ApiResult<List<TopicInfo>> apiResult = apiResult(result);
		if (apiResult.success) {
			apiResult.data = new ArrayList<>();
			for (Object item : (Object[]) result.get("topics")) {
				apiResult.data.add(toTopic((Map<String, Object>) item));
			}
		}
		return apiResult;
	}

	private static TopicInfo toTopic(Map<String, Object> struct) {
		TopicInfo topic = new TopicInfo();
		topic.forumId = (String) struct.get("forum_id");
		topic.topicId = (String) struct.get("topic_id");
		topic.title = text(struct.get("topic_title"));
		topic.authorName = text(struct.get("topic_author_name"));
		// Unboxing into the int fields throws NullPointerException when reply_number or
		// view_number is missing.
		topic.replyCount = (Integer) struct.get("reply_number");
		topic.viewCount = (Integer) struct.get("view_number");
		topic.newPost = Boolean.TRUE.equals(struct.get("new_post"));
		topic.subscribed = Boolean.TRUE.equals(struct.get("is_subscribed"));
		topic.closed = Boolean.TRUE.equals(struct.get("is_closed"));
		topic.canReply = Boolean.TRUE.equals(struct.get("can_reply"));
		topic.postTime = (Date) struct.get("post_time");
		topic.lastReplyTime = (Date) struct.get("last_reply_time");
		topic.shortContent = text(struct.get("short_content"));
		topic.avatarUrl = (String) struct.get("icon_url");
		return topic;
	}

	private static <T> ApiResult<T> apiResult(Map<String, Object> result) {
		ApiResult<T> apiResult = new ApiResult<>();
		// Anything but Boolean TRUE counts as failure, including a missing member or the string
		// "true".
		apiResult.success = Boolean.TRUE.equals(result.get("result"));
		apiResult.message = text(result.get("result_text"));
		return apiResult;
	}

	private static byte[] bytes(String text) {
		// null becomes an empty array rather than failing, so absent text is sent as an empty
		// base64 value.
		return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
	}

	private static String text(Object value) {
		// byte[] is decoded as UTF-8, a String passes through, null gives null, and any other type
		// throws ClassCastException.
		return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value;
	}
}
