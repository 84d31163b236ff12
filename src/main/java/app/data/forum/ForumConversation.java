/*
 * Filled by ForumApi.getConversations; date is the last conversation time, and MainActivity
 * decodes each participant's username for its dialog.
 */
package app.data.forum;

import java.util.Date;
import java.util.HashMap;

/**
 * A private conversation. users maps each participant's id to the server's user struct
 * ("username" as bytes, "icon_url").
 */
public class ForumConversation {
	public String id;
	public String title;
	public String authorId;
	public Date date;
	public HashMap<String, Object> users;
}
