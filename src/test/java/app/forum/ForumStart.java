/*
 * Prints what the launched app shows first: the action bar's title, then each row of the
 * forum-browse list, or the empty view's text when the list view is not visible.
 */
package app.forum;

import android.view.View;

import com.kpop.news.today212411.R;

import org.junit.Test;

import app.forum.browse.ForumBrowseFragment;

/**
 * The app's start here: runs the forum server stand-in, launches MainActivity under Robolectric,
 * lets it load and prints the forum screen. Run it with `mvn -q test -Dtest=ForumStart`.
 */
public class ForumStart extends ForumScreens {
	@Test
	public void start() throws Exception {
		launch();
		System.out.println("== " + main.getSupportActionBar().getTitle());
		if (main.findViewById(R.id.list).getVisibility() == View.VISIBLE) {
			for (String row : rows(shown(ForumBrowseFragment.class))) {
				System.out.println("  " + row);
			}
		} else {
			System.out.println("  " + text(main, R.id.empty));
		}
	}
}
