/*
 * Shows forum search results. onCreate titles the screen with the query and, on a first start
 * only, puts a ForumTopicFragment into main_frame with the module id, the query and the search
 * display mode. Taps on topics come back through onForumSelected, which opens the topic through
 * MainActivity.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.kpop.news.today212411.R;

import app.core.common.enums.DisplayMode;
import app.forum.browse.ForumTopicFragment;

/**
 * Search results: ForumTopicFragment in Search mode for ARG_SEARCH_QUERY.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener {
	private ApplicationContext appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum_search);
		appContext = (ApplicationContext) getApplicationContext();
		MainActivity.setUpToolbar(this);
		String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
		setTitle(query);
		// After a restore the fragment manager brings back the earlier fragment with its state, so
		// a new one is made only on a first start.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			// A missing module id is passed on as 0.
			args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
			args.putString("ARG_SEARCH_QUERY", query);
			args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
			ForumTopicFragment fragment = new ForumTopicFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fragment, "ForumTopicFragment").commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow just closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onForumSelected(Long moduleId, String forumId, String topicId) {
		MainActivity.openTopic(appContext, moduleId, forumId, topicId);
	}
}
