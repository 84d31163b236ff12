/*
 * Filled by ForumApi.toForum; isAccessible starts true, so a board counts as open unless the
 * server says otherwise.
 */
package app.core.data.forum;

/**
 * One board of the forum tree, flattened: parentId is "-1" at the top level.
 */
public class ForumInfo {
	public String id;
	public String parentId;
	public String name;
	public String url;
	public boolean isCategory;
	public boolean isAccessible = true;
	public boolean newPost;
}
