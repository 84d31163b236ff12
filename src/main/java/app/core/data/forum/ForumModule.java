/*
 * Plain holder that ForumManager builds once per module id and fills over time: the board lists
 * from the forum calls, config from get_config, and session from loadSession or signIn. The flag
 * methods read config, so every flag is false until config is loaded and for any key whose value
 * is not Boolean TRUE.
 */
package app.core.data.forum;

import java.util.List;
import java.util.Map;

/**
 * A forum module: its server, its board tree, the server's config and the sign-in session.
 */
public class ForumModule {
	public long id;
	public String name;
	/** The forum's web address; the mobile API answers below it. */
	public String url;
	public List<ForumInfo> forums;
	public List<ForumInfo> subscribedForums;
	/** What get_config answered; null until it is loaded. */
	public Map<String, Object> config;
	/** The signed-in user's struct from login, empty for a guest; null until it is loaded. */
	public Map<String, Object> session;

	public ForumModule(long id, String name, String url) {
		this.id = id;
		this.name = name;
		this.url = url;
	}

	public boolean isLoggedIn() {
		return session != null && session.containsKey("user_id");
	}

	public boolean isGuestSearchAllowed() {
		return flag("guest_search");
	}

	public boolean isAccessRestricted() {
		return flag("restricted");
	}

	public boolean supportsNewPostFlag() {
		return flag("new_post_flag");
	}

	private boolean flag(String key) {
		return config != null && Boolean.TRUE.equals(config.get(key));
	}
}
