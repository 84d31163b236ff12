/*
 * Signs a user in to one forum module. signIn() checks both fields, makes the module active, then
 * signs in and loads the module's session on a BackgroundTask. Back on the main thread, a
 * successful result saves the name and password for the module and finishes. A null or refused
 * result shows a toast through ForumComposeActivity's helpers.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.kpop.news.today212411.R;

import java.util.Map;

import app.core.api.ForumApi;
import app.core.helper.BackgroundTask;
import app.core.util.ErrorReporter;

/**
 * Signs in to the forum module ARG_MODULE_ID; a good sign-in is stored and starts the module's
 * session, a refused one shows the server's message.
 */
public class ForumSignInActivity extends AppCompatActivity {
	private ApplicationContext appContext;
	private long moduleId;
	private EditText userName;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_sign_in);
		appContext = (ApplicationContext) getApplicationContext();
		moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		userName = findViewById(R.id.user_name);
		password = findViewById(R.id.password);
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
	}

	public void signIn() {
		final String name = userName.getText().toString().trim();
		// The password is not trimmed, so leading or trailing spaces are part of it.
		final String secret = password.getText().toString();
		// The non-short-circuit | runs both checks, so two empty fields get their errors at once;
		// || would stop after the user name.
		if (ForumComposeActivity.isMissing(this, userName, name) | ForumComposeActivity.isMissing(this, password, secret)) {
			return;
		}
		// The active module is set before the background call, since forumManager.signIn is given
		// no module id.
		appContext.moduleManager.setActiveModule(moduleId);
		new BackgroundTask<Void, Void, ForumApi.ApiResult<Map<String, Object>>>() {
			@Override
			public ForumApi.ApiResult<Map<String, Object>> doInBackground(Void... params) {
				try {
					ForumApi.ApiResult<Map<String, Object>> result = appContext.forumManager.signIn(name, secret);
					// The session is loaded whenever signIn returns, before its result is checked.
					appContext.forumManager.loadSession(moduleId);
					return result;
				} catch (Exception ex) {
					ErrorReporter.logException(ex);
					return null;
				}
			}

			@Override
			public void onPostExecute(ForumApi.ApiResult<Map<String, Object>> result) {
				if (result != null && result.success) {
					// Credentials are stored only after success, keyed by the module's id.
					appContext.credentials.save(appContext.forumManager.getForumModule(moduleId), name, secret);
					finish();
				} else {
					ForumComposeActivity.showRefusal(ForumSignInActivity.this, result == null ? null : result.message);
				}
			}
		}.execute();
	}
}
