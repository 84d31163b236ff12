/*
 * Base screen for writing a forum post. onCreate binds the fields and the send button, and sets
 * moduleId and recipient, which subclasses read. send() checks the subject, runs the subclass's
 * post() on a BackgroundTask and handles its ActionResult on the main thread. The static helpers
 * isMissing and showRefusal are also used by ForumSignInActivity.
 */
package com.appyet.activity.forum;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.kpop.news.today212411.R;

import app.core.api.ForumApi;
import app.core.helper.BackgroundTask;
import app.core.util.ErrorReporter;

/**
 * Writes a post to the forum of ARG_MODULE_ID: sending posts it and finishes with result 1, so
 * that the list that started this screen reloads; a refusal shows the server's message.
 */
public abstract class ForumComposeActivity extends AppCompatActivity {
	/**
	 * Set only after the server reports success, so a caller started for a result can tell a sent
	 * post from a cancelled screen.
	 */
	public static final int RESULT_SENT = 1;

	protected ApplicationContext appContext;
	protected long moduleId;
	protected EditText recipient;
	private EditText subject;
	private EditText message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_compose);
		appContext = (ApplicationContext) getApplicationContext();
		// A missing extra gives module id 0.
		moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		recipient = findViewById(R.id.recipient);
		subject = findViewById(R.id.subject);
		message = findViewById(R.id.message);
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	/** Posts the text; runs off the main thread. */
	protected abstract ForumApi.ActionResult post(String recipient, String subject, String message) throws Exception;

	/** Points out an empty field. */
	static boolean isMissing(Context context, EditText field, String text) {
		// The same emptiness test both marks the field and answers, so a caller can flag the field
		// and stop in one call.
		if (text.isEmpty()) {
			field.setError(context.getString(R.string.required));
		}
		return text.isEmpty();
	}

	/** Shows the server's message, or the standard error when it gave none. */
	static void showRefusal(Context context, String message) {
		// A null or empty message falls back to the generic error string, so a failure with no
		// server text still tells the user something.
		Toast.makeText(context, !TextUtils.isEmpty(message) ? message : context.getString(R.string.standard_error_message),
				Toast.LENGTH_LONG).show();
	}

	public void send() {
		// Recipient and subject are trimmed, so a subject of only spaces counts as missing; the
		// body is kept as typed and may be empty.
		final String to = recipient.getText().toString().trim();
		final String title = subject.getText().toString().trim();
		final String body = message.getText().toString();
		if (isMissing(this, subject, title)) {
			return;
		}
		// The values are captured in final locals first, so edits made while the task runs do not
		// change what is posted.
		new BackgroundTask<Void, Void, ForumApi.ActionResult>() {
			@Override
			public ForumApi.ActionResult doInBackground(Void... params) {
				try {
					return post(to, title, body);
				} catch (Exception ex) {
					ErrorReporter.logException(ex);
					return null;
				}
			}

			@Override
			public void onPostExecute(ForumApi.ActionResult result) {
				if (result != null && result.success) {
					setResult(RESULT_SENT);
					finish();
				} else {
					showRefusal(ForumComposeActivity.this, result == null ? null : result.message);
				}
			}
		}.execute();
	}
}
