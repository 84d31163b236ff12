/*
 * MainActivity maps its list sections to these constants and passes one in ARG_DISPLAY_MODE.
 */
package app.core.common.enums;

/**
 * What a topic list shows.
 */
public enum DisplayMode {
	Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
