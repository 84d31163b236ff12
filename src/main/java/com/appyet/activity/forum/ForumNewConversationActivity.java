/*
 * Starts a conversation by handing the module id, recipient, subject and message to the forum
 * manager; ForumComposeActivity does the checking and the result handling.
 */
package com.appyet.activity.forum;

import app.core.api.ForumApi;

/**
 * Starts a private conversation with a recipient.
 */
public class ForumNewConversationActivity extends ForumComposeActivity {
	@Override
	protected ForumApi.ActionResult post(String recipient, String subject, String message) throws Exception {
		return appContext.forumManager.newConversation(moduleId, recipient, subject, message);
	}
}
