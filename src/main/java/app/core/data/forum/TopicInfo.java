/*
 * ForumApi.toTopic fills the ids, title, author name, counts, times, short content, icon and a few
 * flags; sticky, likeCount and the other can* flags keep Java defaults unless other code sets
 * them.
 */
package app.core.data.forum;

import java.util.Date;

/**
 * A topic as the forum server lists it.
 */
public class TopicInfo {
	public String forumId;
	public String topicId;
	public String title;
	public boolean sticky;
	public boolean announcement;
	public boolean closed;
	public boolean deleted;
	public int replyCount;
	public int viewCount;
	public int likeCount;
	public boolean newPost;
	public String authorName;
	public String authorDisplayName;
	public String authorLogin;
	public Date lastReplyTime;
	public Date postTime;
	public String shortContent;
	public String avatarUrl;
	public boolean subscribed;
	public boolean canReply;
	public boolean canDelete;
	public boolean canClose;
	public boolean canStick;
	public boolean canMove;
	public boolean canRename;
	public boolean canApprove;
}
