/*
 * Checks the topic list each navigation-menu section opens, the search results and a topic list's
 * long-press menu against the test server's data. Most tests go through section(), which may store
 * a sign-in, launches the main activity, opens the section and waits for its list. titles() keeps
 * only the text before each row's first " | ", so the expected lists hold titles in the server's
 * order: newest reply first.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.appyet.activity.forum.ForumSearchActivity;
import com.kpop.news.today212411.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.common.enums.DisplayMode;
import app.core.data.forum.ForumItem;
import app.forum.browse.ForumTopicFragment;

/**
 * The topic lists of each display mode, for the user whose sign-in is stored, and the context menu.
 */
public class ForumTopicsTest extends ForumScreens {
	/** Stores mina's sign-in, launches the app and opens a section from the menu. */
	private ForumTopicFragment section(int sectionId, boolean signedIn) throws Exception {
		// Without a stored sign-in the requests carry no session, which the started-by refusal
		// test needs in order to get the server's "Please sign in first."
		if (signedIn) {
			app.credentials.save(app.forumManager.getForumModule(1), "mina", "mina-pass");
		}
		launch();
		shadowOf(main).clickMenuItem(sectionId);
		// The click only starts the change of fragment; this waits for a topic fragment to be
		// shown, and settleList waits for its rows, before anything reads them.
		settle(() -> shown(ForumTopicFragment.class) != null);
		settleList(main);
		return shown(ForumTopicFragment.class);
	}

	private static List<String> titles(ForumTopicFragment fragment) {
		List<String> titles = new ArrayList<>();
		for (String row : rows(fragment)) {
			// split takes a regex, hence the escaped bar: a row "Album review | It is great. |
			// mina" gives "Album review".
			titles.add(row.split(" \\| ")[0]);
		}
		return titles;
	}

	@Test
	public void subscribedListsTheSubscribedForumsOnTopOfTheTopicsAndOpensThem() throws Exception {
		ForumTopicFragment fragment = section(R.id.section_subscribed, true);
		assertEquals(DisplayMode.Subscribed, fragment.displayMode);
		// The first two rows are the subscribed forums and the rest are subscribed topics, so
		// topic rows in this mode start at index 2.
		assertEquals(Arrays.asList("Weekly charts", "Fan meetings", "Chart week 49", "Comeback talk 3", "Comeback calendar"), titles(fragment));

		tapRow(fragment, 0);
		// Row 0 is a forum, and comparing with the old fragment waits for the tap to replace it
		// with that forum's Browse-mode list.
		settle(() -> shown(ForumTopicFragment.class) != fragment);
		settleList(main);
		assertEquals(DisplayMode.Browse, shown(ForumTopicFragment.class).displayMode);
		assertEquals(Arrays.asList("Chart week 49"), titles(shown(ForumTopicFragment.class)));
	}

	@Test
	public void unreadListsWhatTheUserHasNotRead() throws Exception {
		List<String> titles = titles(section(R.id.section_unread, true));
		assertEquals(20, titles.size());
		// The timeline test's first titles are Comeback talk 20 and 19, so an unread list that
		// starts at 18 means those two count as read for mina.
		assertEquals("Comeback talk 18", titles.get(0));
		assertTrue(titles.contains("Moderator notes"));
	}

	@Test
	public void timelineListsTheNewestTopicsTheUserMayRead() throws Exception {
		List<String> titles = titles(section(R.id.section_timeline, true));
		assertEquals(20, titles.size());
		assertEquals(Arrays.asList("Comeback talk 20", "Comeback talk 19"), titles.subList(0, 2));
		assertTrue(titles.contains("Moderator notes"));
	}

	@Test
	public void participatedListsTopicsTheUserPostedIn() throws Exception {
		// This list is the started-by and replied-by lists below, merged in the same order, so a
		// data change to either one changes this one too; Comeback talk 21 follows Comeback talk 1
		// because the order goes by reply time, not by number.
		assertEquals(Arrays.asList("Comeback talk 20", "Comeback talk 17", "Comeback talk 16", "Comeback talk 13", "Comeback talk 12",
				"Comeback talk 9", "Comeback talk 8", "Moderator notes", "Comeback talk 5", "Comeback talk 4", "Chart week 49",
				"Comeback talk 1", "Comeback talk 21", "Tour dates megathread", "Comeback calendar", "Read before posting"),
				titles(section(R.id.section_participated, true)));
	}

	@Test
	public void startedByListsTopicsTheUserStarted() throws Exception {
		assertEquals(Arrays.asList("Comeback talk 17", "Comeback talk 13", "Comeback talk 9", "Moderator notes", "Comeback talk 5",
				"Comeback talk 1", "Comeback talk 21", "Comeback calendar", "Read before posting"),
				titles(section(R.id.section_started_by_me, true)));
	}

	@Test
	public void repliedByListsTopicsTheUserRepliedTo() throws Exception {
		assertEquals(Arrays.asList("Comeback talk 20", "Comeback talk 16", "Comeback talk 12", "Comeback talk 8", "Comeback talk 4",
				"Chart week 49", "Tour dates megathread"), titles(section(R.id.section_replied_by_me, true)));
	}

	@Test
	public void startedByShowsTheServersMessageWhenItRefuses() throws Exception {
		ForumTopicFragment fragment = section(R.id.section_started_by_me, false);
		assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void searchListsTheMatchingTopics() throws Exception {
		// The server matches "tour" case-insensitively against titles and post text, and only this
		// topic holds it.
		Intent intent = new Intent(app, ForumSearchActivity.class).putExtra("ARG_MODULE_ID", 1L).putExtra("ARG_SEARCH_QUERY", "tour");
		ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
		settleList(search);
		ForumTopicFragment fragment = (ForumTopicFragment) search.getSupportFragmentManager().findFragmentByTag("ForumTopicFragment");
		assertEquals(Arrays.asList("Tour dates megathread"), titles(fragment));
	}

	@Test
	public void contextMenuSubscribesAndUnsubscribesTheLongPressedTopicOnTheServer() throws Exception {
		ForumTopicFragment fragment = section(R.id.section_timeline, true);
		// This is the server's live array, not a copy, so later checks see the ids the server adds
		// for mina and removes.
		JSONArray subscribed = server.data.getJSONObject("subscriptions").getJSONObject("mina").getJSONArray("topics");
		fragment.onContextItemSelected(contextItem(fragment, R.id.menu_toggle_subscribe, 0));
		settle(() -> subscribedOnServer(subscribed, "129"));

		ForumTopicFragment subscriptions = section(R.id.section_subscribed, true);
		// Topic 129 now has the newest reply among the subscribed topics, so it is the first topic
		// row after the two forum rows, at index 2.
		subscriptions.onContextItemSelected(contextItem(subscriptions, R.id.menu_toggle_subscribe, 2));
		settle(() -> !subscribedOnServer(subscribed, "129"));
	}

	@Test
	public void subscribingShowsTheServersRefusal() throws Exception {
		ForumTopicFragment fragment = section(R.id.section_timeline, true);
		// Removing the topic from the data while the app still lists it makes the server refuse
		// the subscribe with "No such topic."
		server.data.getJSONArray("topics").remove(indexOfTopic("129"));
		fragment.onContextItemSelected(contextItem(fragment, R.id.menu_toggle_subscribe, 0));
		settle(() -> "No such topic.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aRefusalThatComesAfterTheUserLeftIsDropped() throws Exception {
		ForumTopicFragment fragment = section(R.id.section_timeline, true);
		server.data.getJSONArray("topics").remove(indexOfTopic("129"));
		ForumItem item = fragment.adapter.getItem(0);
		fragment.onContextItemSelected(contextItem(fragment, R.id.menu_toggle_subscribe, 0));
		shadowOf(main).clickMenuItem(R.id.section_inbox);
		// Commits the section change now, so the topic fragment has left before the refusal is
		// handled.
		main.getSupportFragmentManager().executePendingTransactions();
		// The item is held from before leaving. Its flag must first show as subscribed and must
		// then be cleared once the refusal is handled.
		awaitBackground(() -> item.subscribed);
		settle(() -> !item.subscribed);
	}

	@Test
	public void theContextMenuIsTitledAndSharesTheLongPressedTopic() throws Exception {
		ForumTopicFragment fragment = section(R.id.section_timeline, true);
		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		fragment.onCreateContextMenu(menu, fragment.listView, contextItem(fragment, R.id.menu_share, 1).getMenuInfo());
		assertEquals("Comeback talk 19", menu.getHeaderTitle().toString());
		fragment.onContextItemSelected(contextItem(fragment, R.id.menu_share, 1));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Comeback talk 19", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Comeback talk 19\n\nhttp://localhost:8099/viewtopic.php?f=10&t=128", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Reads the server's subscriptions under its lock, as it changes them while serving. */
	private boolean subscribedOnServer(JSONArray subscribed, String topicId) {
		synchronized (server) {
			// Searching for the quoted id in the JSON text matches only the element "129", not for
			// example "1290".
			return subscribed.toString().contains("\"" + topicId + "\"");
		}
	}

	private int indexOfTopic(String id) throws Exception {
		JSONArray topics = server.data.getJSONArray("topics");
		for (int i = 0; i < topics.length(); i++) {
			if (topics.getJSONObject(i).getString("id").equals(id)) {
				return i;
			}
		}
		return -1;
	}
}
