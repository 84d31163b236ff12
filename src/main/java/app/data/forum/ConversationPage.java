/*
 * Filled by ForumApi.getConversations only when the server accepts the request.
 */
package app.data.forum;

import java.util.List;

/**
 * One page of a user's conversations.
 */
public class ConversationPage {
	public List<ForumConversation> conversations;
}
