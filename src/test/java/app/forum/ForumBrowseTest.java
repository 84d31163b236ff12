/*
 * Drives MainActivity's forum list against the data of the local ForumServer. It covers the top
 * level, opening levels, a leaf forum's topic paging with a failed and retried page, link forums,
 * refresh from the menu and by pulling, refreshes during a load, a failure after leaving, and
 * where a pull may start. Tests change server.data to shape what the app fetches; edits made while
 * a fetch may be running hold the server's lock.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.appyet.view.MultiSwipeRefreshLayout;
import com.kpop.news.today212411.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.core.data.forum.ForumModule;
import app.core.helper.BackgroundTask;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumTopicFragment;

/**
 * The board tree: levels, a leaf forum's topics and their paging, link forums and refresh.
 */
public class ForumBrowseTest extends ForumScreens {
	@Test
	public void topLevelListsTheCategories() throws Exception {
		launch();
		assertEquals("K-pop Talk", main.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Music & Charts", "Community"), rows(shown(ForumBrowseFragment.class)));
	}

	@Test
	public void topLevelIsTheMissingParentWhenNoBoardHasParentMinusOne() throws Exception {
		// Every parent -1 becomes 0, so no board is at -1, yet the same two categories must still
		// head the list.
		JSONArray forums = server.data.getJSONArray("forums");
		for (int i = 0; i < forums.length(); i++) {
			if (forums.getJSONObject(i).getString("parent").equals("-1")) {
				forums.getJSONObject(i).put("parent", "0");
			}
		}
		launch();
		assertEquals(Arrays.asList("Music & Charts", "Community"), rows(shown(ForumBrowseFragment.class)));
	}

	@Test
	public void categoryAndForumWithSubForumsOpenTheirOwnLevel() throws Exception {
		launch();
		// Each tap must title the toolbar with the tapped row's name and show that row's own
		// level.
		tapRow(shown(ForumBrowseFragment.class), 0);
		settleList(main);
		assertEquals("Music & Charts", main.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Comebacks", "Weekly charts", "Label website"), rows(shown(ForumBrowseFragment.class)));
		tapRow(shown(ForumBrowseFragment.class), 0);
		settleList(main);
		assertEquals("Comebacks", main.getSupportActionBar().getTitle().toString());
		// The opened forum's own name heads its level, ahead of its sub-forum.
		assertEquals(Arrays.asList("Comebacks", "Teasers"), rows(shown(ForumBrowseFragment.class)));
	}

	@Test
	public void leafForumListsAnnouncementsThenStickyThenPagesThroughTheRest() throws Exception {
		ForumTopicFragment topics = openComebacks();
		List<String> rows = rows(topics);
		// The first rows are the special topics in order, then ordinary topics; the asserts check
		// them by prefix because rows also carry other texts.
		assertEquals(23, rows.size());
		assertTrue(rows.get(0).startsWith("Read before posting"));
		assertTrue(rows.get(1).startsWith("Comeback calendar"));
		assertTrue(rows.get(2).startsWith("Tour dates megathread"));
		assertTrue(rows.get(3).startsWith("Comeback talk 20"));

		ListView list = topics.getView().findViewById(R.id.list);
		// A tap reaches onItemClick only on an enabled row; the loading footer is none.
		assertFalse(list.getAdapter().isEnabled(list.getCount() - 1));
		// A page that fails leaves the rows shown, and scrolling to the end asks for it again.
		JSONArray all;
		// Removing the topics under the server's lock makes the next page request fail without the
		// server reading the data half changed.
		synchronized (server) {
			all = (JSONArray) server.data.remove("topics");
		}
		scrollToEnd(list);
		// The generic error toast marks the failed page, and the 23 rows must survive it.
		settle(() -> app.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(23, rows(topics).size());
		synchronized (server) {
			server.data.put("topics", all);
		}
		scrollToEnd(list);
		// With the data back, the same scroll fetches the next page. 26 rows means it added the
		// last 3, after which the footer is gone and hasMore is false.
		settle(() -> rows(topics).size() == 26);
		assertEquals(0, list.getFooterViewsCount());
		assertFalse(topics.hasMore);

		// A refresh, by pulling or from the menu, pages through all of them again.
		topics.onRefresh();
		// Waiting for the refresh to finish before scrolling makes the scroll page the fresh list.
		settleList(main);
		scrollToEnd(list);
		settle(() -> rows(topics).size() == 26);
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		settleList(main);
		scrollToEnd(list);
		settle(() -> rows(topics).size() == 26);
	}

	@Test
	public void linkForumOpensItsUrl() throws Exception {
		launch();
		tapRow(shown(ForumBrowseFragment.class), 0);
		settleList(main);
		tapRow(shown(ForumBrowseFragment.class), 2);
		// A link forum starts an ACTION_VIEW intent for its url instead of opening a level.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost:8099/label", intent.getDataString());
	}

	@Test
	public void refreshFromTheMenuOrByPullingFetchesTheForumsAgain() throws Exception {
		launch();
		// The category is added after launch, so it can appear only through the menu refresh.
		server.data.getJSONArray("forums").put(new JSONObject().put("id", "3").put("parent", "-1").put("name", "News").put("category", true));
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		settle(() -> rows(shown(ForumBrowseFragment.class)).contains("News"));

		// A second category checks the pull path, onRefresh, the same way.
		server.data.getJSONArray("forums").put(new JSONObject().put("id", "4").put("parent", "-1").put("name", "Events").put("category", true));
		shown(ForumBrowseFragment.class).onRefresh();
		settle(() -> rows(shown(ForumBrowseFragment.class)).contains("Events"));
	}

	@Test
	public void refreshWhileALoadRunsLeavesTheListToThatLoad() throws Exception {
		launch();
		ForumBrowseFragment browse = shown(ForumBrowseFragment.class);
		ForumModule module = app.forumManager.getForumModule(1);
		browse.onRefresh();
		// The load has fetched the boards; it shows them when the main looper runs.
		awaitBackground(() -> module.forums != null);
		// This refresh arrives while the first load's result is still undelivered, and the list
		// must end with each category exactly once.
		browse.onRefresh();
		settleList(main);
		assertEquals(Arrays.asList("Music & Charts", "Community"), rows(browse));

		// The menu refresh goes through the same case.
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		awaitBackground(() -> module.forums != null);
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		settleList(main);
		assertEquals(Arrays.asList("Music & Charts", "Community"), rows(browse));
	}

	@Test
	public void aLoadThatFailsAfterTheUserLeftIsDropped() throws Exception {
		launch();
		ForumBrowseFragment browse = shown(ForumBrowseFragment.class);
		synchronized (server) {
			server.data.remove("forums");
		}
		// The refresh fails after the user has left for the inbox.
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		// The switch to the inbox takes the browse fragment off screen before the failure arrives.
		// The failed load must still reach FINISHED with no exception from handling it.
		shadowOf(main).clickMenuItem(R.id.section_inbox);
		// Runs the fragment change now, so the switch is complete before the looper delivers the
		// load's result.
		main.getSupportFragmentManager().executePendingTransactions();
		settle(() -> browse.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
	}

	@Test
	public void pullStartsOnlyOnTheListOrTheEmptyView() throws Exception {
		launch();
		View view = shown(ForumBrowseFragment.class).getView();
		MultiSwipeRefreshLayout layout = view.findViewById(R.id.swipe_container);
		// With the list shown and at its top, a pull may start.
		assertFalse(layout.canChildScrollUp());
		view.findViewById(R.id.list).setVisibility(View.GONE);
		view.findViewById(R.id.empty).setVisibility(View.GONE);
		// With both the list and the empty view gone, no listed child qualifies, so the pull is
		// refused.
		assertTrue(layout.canChildScrollUp());
	}
}
