/*
 * Has a single constant, FeedArticleView, and no fields or methods.
 */
package app.core.common.enums;

/**
 * Screens reported to the analytics tracker.
 */
public enum AnalyticsEvent {
	FeedArticleView
}
