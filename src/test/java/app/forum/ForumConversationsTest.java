/*
 * Checks the inbox list against the local ForumServer. A signed-in user pages through
 * conversations shown as subject, sender and date, and a refresh brings a new one to the top. A
 * guest gets the server's own refusal text, with the empty view shown.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.kpop.news.today212411.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.forum.browse.ForumConversationBoxFragment;

/**
 * The conversation box: pages of the user's conversations, refresh, and a guest's refusal.
 */
public class ForumConversationsTest extends ForumScreens {
	@Test
	public void pagesThroughTheUsersConversationsWithNamesAndTimes() throws Exception {
		// Signing in through the real sign-in screen stores the session for module 1 that the
		// inbox then uses.
		signIn("mina");
		ForumConversationBoxFragment fragment = inbox();
		List<String> rows = rows(fragment);
		assertEquals(20, rows.size());
		// Row text is subject, sender and date joined by " | "; the pattern only asks for three
		// numbers split by slashes as the date.
		assertTrue(rows.get(0), rows.get(0).matches("Chat 14 \\| sora \\| \\d+/\\d+/\\d+"));

		ListView list = fragment.getView().findViewById(R.id.list);
		// A tap reaches onItemClick only on an enabled row; the loading footer is none.
		assertFalse(list.getAdapter().isEnabled(list.getCount() - 1));
		scrollToEnd(list);
		// One scroll to the end loads the next page: 23 rows is 3 more after the first 20, and
		// then no footer is left.
		settle(() -> rows(fragment).size() == 23);
		assertEquals(0, list.getFooterViewsCount());

		// After a refresh the pages come again.
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		settleList(main);
		scrollToEnd(list);
		settle(() -> rows(fragment).size() == 23);
	}

	@Test
	public void refreshReloadsTheConversations() throws Exception {
		signIn("mina");
		ForumConversationBoxFragment fragment = inbox();
		JSONArray conversations = server.data.getJSONArray("conversations");
		// The added conversation must show as the first row once the refresh is done.
		conversations.put(new JSONObject().put("id", "400").put("subject", "Fresh news").put("from", "sora")
				.put("to", new JSONArray().put("mina")).put("time", "2026-11-30T12:00:00Z"));
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		settle(() -> rows(fragment).size() > 0 && rows(fragment).get(0).startsWith("Fresh news | sora"));
	}

	@Test
	public void aGuestSeesTheServersMessage() throws Exception {
		// No signIn here, so the inbox loads as a guest.
		ForumConversationBoxFragment fragment = inbox();
		settle(() -> "Please sign in first.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.empty).getVisibility());
	}
}
