/*
 * Posts a new topic into the forum named by ARG_FORUM_ID.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import app.core.api.ForumApi;

/**
 * Starts a topic in the forum ARG_FORUM_ID.
 */
public class ForumNewTopicActivity extends ForumComposeActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The field is hidden because post() ignores the recipient.
		recipient.setVisibility(View.GONE);
	}

	@Override
	protected ForumApi.ActionResult post(String recipient, String subject, String message) throws Exception {
		// The forum id is read from the intent at send time; a missing extra passes null.
		return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), subject, message);
	}
}
