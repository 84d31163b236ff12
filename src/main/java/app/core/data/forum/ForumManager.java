/*
 * Keeps one ForumModule and one ForumApi per module id, each built on first use and kept for this
 * manager's lifetime, so a module's cookie session and cached lists last between screens. Each
 * data method gets the module's ForumApi through api, turns the page number into inclusive item
 * indexes and returns the API's answer unchanged. The cached forums, subscribedForums and config
 * live on the ForumModule: the load and sync methods fill them, the clear methods drop them, and
 * the getters only read them. getForumModule and api are synchronized, so one id never gets two
 * objects.
 */
package app.core.data.forum;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.api.ForumApi;
import app.data.forum.ConversationPage;

/**
 * The forum modules and their data, fetched from each module's server through ForumApi. Page n of
 * size s asks the server for items n*s to n*s+s-1. signIn and isSignedIn act on the active module.
 */
public class ForumManager {
	private final ApplicationContext app;
	/**
	 * Keyed by module id; this class never removes an entry.
	 */
	private final Map<Long, ForumModule> modules = new HashMap<>();
	private final Map<Long, ForumApi> apis = new HashMap<>();
	/**
	 * Only stored and checked here: hasIcons is true once both icon and letterIcon are non-null.
	 */
	private String icon;
	private String letterIcon;

	public ForumManager(ApplicationContext app) {
		this.app = app;
	}

	public synchronized ForumModule getForumModule(long moduleId) {
		ForumModule module = modules.get(moduleId);
		if (module == null) {
			// The module manager must know the id; a null from getModule throws
			// NullPointerException here.
			Module source = app.moduleManager.getModule(moduleId);
			module = new ForumModule(moduleId, source.getName(), source.url);
			modules.put(moduleId, module);
		}
		return module;
	}

	private synchronized ForumApi api(long moduleId) throws MalformedURLException {
		ForumApi api = apis.get(moduleId);
		if (api == null) {
			// Re-enters getForumModule while holding the same monitor; Java locks are reentrant,
			// so this does not deadlock. A malformed url throws before anything is cached, so the
			// next call tries again.
			api = new ForumApi(getForumModule(moduleId).url);
			apis.put(moduleId, api);
		}
		return api;
	}

	public void prepareModule(long moduleId) throws MalformedURLException {
		// Builds the ForumApi ahead of time, so a malformed address shows up here rather than on
		// the first request.
		api(moduleId);
	}

	public boolean hasIcons() {
		return icon != null && letterIcon != null;
	}

	public void setIcons(String icon, String letterIcon) {
		this.icon = icon;
		this.letterIcon = letterIcon;
	}

	public void loadModuleConfig(long moduleId) throws Exception {
		// On an XmlRpcException the assignment never happens and the old config stays.
		getForumModule(moduleId).config = api(moduleId).getConfig();
	}

	public void loadForums(long moduleId) throws Exception {
		getForumModule(moduleId).forums = api(moduleId).getForums();
	}

	public ForumInfo getForum(long moduleId, String forumId) {
		List<ForumInfo> forums = getForumModule(moduleId).forums;
		if (forums != null) {
			for (ForumInfo forum : forums) {
				// Linear search over the flattened tree; gives null both when the boards are not
				// loaded and when no board matches.
				if (forum.id.equals(forumId)) {
					return forum;
				}
			}
		}
		return null;
	}

	/** Drops the boards and subscribed forums kept in memory. */
	public void clearCache(long moduleId) {
		ForumModule module = getForumModule(moduleId);
		module.forums = null;
		module.subscribedForums = null;
	}

	/** Drops the server's config, so that the next load asks for it again. */
	public void clearData(long moduleId) {
		getForumModule(moduleId).config = null;
	}

	/** Starts the module's session: a guest's, unless a sign-in gave it the user's. */
	public void loadSession(long moduleId) {
		ForumModule module = getForumModule(moduleId);
		// An existing session is kept, so a signed-in user stays signed in; the new empty map has
		// no user_id, so isLoggedIn is false.
		if (module.session == null) {
			module.session = new HashMap<>();
		}
	}

	public boolean isSignedIn() {
		return getForumModule(app.moduleManager.activeModuleId).isLoggedIn();
	}

	/**
	 * Signs in to the active module; no user name or password sends nothing and gives null.
	 */
	public ForumApi.ApiResult<Map<String, Object>> signIn(String userName, String password) throws Exception {
		if (userName == null || password == null) {
			return null;
		}
		// The active id is read once, so the login and the stored session concern the same module
		// even if the active module changes during the call.
		long moduleId = app.moduleManager.activeModuleId;
		ForumApi.ApiResult<Map<String, Object>> result = api(moduleId).login(userName, password);
		if (result.success) {
			// A failed sign-in leaves the earlier session as it was.
			getForumModule(moduleId).session = result.data;
		}
		return result;
	}

	public List<TopicInfo> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
		// Page 2 of size 20 asks for items 40 to 59.
		return api(moduleId).getTopics(forumId, page * pageSize, page * pageSize + pageSize - 1, mode);
	}

	public List<TopicInfo> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
		return api(moduleId).getSubscribedTopics(page * pageSize, page * pageSize + pageSize - 1);
	}

	public void clearSubscriptionCache(long moduleId) {
		getForumModule(moduleId).subscribedForums = null;
	}

	public void syncSubscribedForums(long moduleId) throws Exception {
		ForumModule module = getForumModule(moduleId);
		// Fetches only when nothing is cached; a refused reply stores null, so the next call asks
		// again.
		if (module.subscribedForums == null) {
			module.subscribedForums = api(moduleId).getSubscribedForums();
		}
	}

	public List<ForumInfo> getSubscribedForums(long moduleId) {
		return getForumModule(moduleId).subscribedForums;
	}

	public List<TopicInfo> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
		return api(moduleId).getParticipatedTopics(page * pageSize, page * pageSize + pageSize - 1, userName, userId);
	}

	public List<TopicInfo> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
		return api(moduleId).getUnreadTopics(page * pageSize, page * pageSize + pageSize - 1);
	}

	public List<TopicInfo> getLatestTopics(long moduleId, int page, int pageSize) throws Exception {
		return api(moduleId).getLatestTopics(page * pageSize, page * pageSize + pageSize - 1);
	}

	public ForumApi.ApiResult<List<TopicInfo>> getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
		// Not paged: every topic the server returns comes back in one result.
		return api(moduleId).getUserTopics(userName, userId);
	}

	public ForumApi.ApiResult<List<TopicInfo>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
		return api(moduleId).getUserReplyPosts(userName, userId);
	}

	public List<TopicInfo> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
		return api(moduleId).searchTopics(query, page * pageSize, page * pageSize + pageSize - 1);
	}

	public ForumApi.ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
		return api(moduleId).subscribeTopic(topicId);
	}

	public ForumApi.ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
		return api(moduleId).unsubscribeTopic(topicId);
	}

	public ForumApi.ApiResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws Exception {
		return api(moduleId).getConversations(page * pageSize, page * pageSize + pageSize - 1);
	}

	public ForumApi.ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
		return api(moduleId).newTopic(forumId, subject, body);
	}

	public ForumApi.ActionResult newConversation(long moduleId, String recipient, String subject, String body) throws Exception {
		return api(moduleId).newConversation(recipient, subject, body);
	}
}
