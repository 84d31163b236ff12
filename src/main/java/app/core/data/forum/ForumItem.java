/*
 * Inherits every TopicInfo field and adds only type and forumName; MainActivity.openTopic reads
 * title and announcement from the cached row.
 */
package app.core.data.forum;

/**
 * A row of a topic list: a forum (subscribed forums) or a topic, with the topic's fields.
 */
public class ForumItem extends TopicInfo {
	/**
	 * The ordinal is the list's view type: ordinals stay below 2.
	 */
	public enum ItemType {
		Forum, Topic
	}

	public ItemType type;
	public String forumName;
}
