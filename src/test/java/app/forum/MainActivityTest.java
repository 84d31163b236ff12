/*
 * Drives MainActivity, and the forum activities it starts, under Robolectric against the test
 * server. Started activities are checked through the intents that the shadows record. Where a test
 * needs the started screen, it builds that activity itself from the recorded intent. Compose tests
 * then hand the recorded request back with receiveResult, as happens after the activity finishes,
 * and wait for the new row to appear in the list that is still shown.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.kpop.news.today212411.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.core.common.enums.DisplayMode;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumConversationBoxFragment;
import app.forum.browse.ForumTopicFragment;

/**
 * The host: sections, back, selection, search, sign-in, new topics and conversations, the toolbar.
 */
public class MainActivityTest extends ForumScreens {
	@Test
	public void everySectionOpensFromTheMenu() throws Exception {
		launch();
		// sections[i] pairs with modes[i], so a section added to one array needs its mode at the
		// same index in the other.
		int[] sections = { R.id.section_subscribed, R.id.section_unread, R.id.section_timeline, R.id.section_participated,
				R.id.section_started_by_me, R.id.section_replied_by_me };
		DisplayMode[] modes = { DisplayMode.Subscribed, DisplayMode.Unread, DisplayMode.Timeline, DisplayMode.Participated,
				DisplayMode.StartedBy, DisplayMode.RepliedBy };
		for (int i = 0; i < sections.length; i++) {
			shadowOf(main).clickMenuItem(sections[i]);
			// The value is copied to a local because the lambda cannot capture the changing loop
			// index.
			DisplayMode mode = modes[i];
			// The mode is checked as well: from the second item on, the fragment already shown is
			// a topic fragment, so checking the type alone would pass before the click took
			// effect.
			settle(() -> shown(ForumTopicFragment.class) != null && shown(ForumTopicFragment.class).displayMode == mode);
		}
		shadowOf(main).clickMenuItem(R.id.section_inbox);
		settle(() -> shown(ForumConversationBoxFragment.class) != null);
		shadowOf(main).clickMenuItem(R.id.section_forums);
		settle(() -> shown(ForumBrowseFragment.class) != null);
	}

	@Test
	public void backReturnsToTheLevelAForumCameFrom() throws Exception {
		launch();
		// Tapping the first top-level row goes one level down, and back must restore the top
		// level's title and rows.
		tapRow(shown(ForumBrowseFragment.class), 0);
		settleList(main);
		main.onBackPressed();
		settleList(main);
		assertEquals("K-pop Talk", main.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Music & Charts", "Community"), rows(shown(ForumBrowseFragment.class)));
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aTopicOpensFromItsListAndFromSearchResults() throws Exception {
		ForumTopicFragment topics = openComebacks();
		tapRow(topics, 1);
		// Tapping a topic row starts an activity whose data is the topic's web link, here for row
		// 1.
		assertEquals("http://localhost:8099/viewtopic.php?f=10&t=101", shadowOf(main).getNextStartedActivity().getDataString());

		topics.onQueryTextSubmit("tour");
		// Submitting a query starts the search activity, which the test then builds from the
		// recorded intent so it can tap the first result.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
		ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
		settleList(search);
		tapRow(search.getSupportFragmentManager().findFragmentByTag("ForumTopicFragment"), 0);
		assertEquals("http://localhost:8099/viewtopic.php?f=10&t=102", shadowOf(search).getNextStartedActivity().getDataString());
	}

	@Test
	public void aTappedConversationIsShown() throws Exception {
		signIn("mina");
		tapRow(inbox(), 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		// The server builds participants as a map, so the two names may come in either order; (?s)
		// lets the trailing .* match across lines after the date.
		assertTrue(message, message.matches("(?s)(mina\nsora|sora\nmina)\n11/14/26 .*"));
	}

	@Test
	public void signedOutTheNewTopicAndConversationMenusLeadToSignIn() throws Exception {
		ForumTopicFragment topics = openComebacks();
		// Signed out, the menu item, the floating button and the inbox's menu item each lead to
		// the sign-in activity.
		shadowOf(main).clickMenuItem(R.id.menu_new_thread);
		assertEquals(ForumSignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		topics.getView().findViewById(R.id.float_action_button).performClick();
		assertEquals(ForumSignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		shadowOf(main).clickMenuItem(R.id.section_inbox);
		settle(() -> shown(ForumConversationBoxFragment.class) != null);
		shadowOf(main).clickMenuItem(R.id.menu_new_conversation);
		assertEquals(ForumSignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signedInANewTopicAppearsInItsForumAfterSending() throws Exception {
		signIn("mina");
		ForumTopicFragment topics = openComebacks();
		shadowOf(main).clickMenuItem(R.id.menu_new_thread);
		// The same request intent is used to build the compose activity and is later passed to
		// receiveResult, so the result answers the request the main activity made.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		ForumNewTopicActivity compose = Robolectric.buildActivity(ForumNewTopicActivity.class, request).setup().get();
		((EditText) compose.findViewById(R.id.subject)).setText("Album review");
		((EditText) compose.findViewById(R.id.message)).setText("It is great.");
		compose.findViewById(R.id.send).performClick();
		settle(compose::isFinishing);
		// The code 1 set by the compose activity is the one fed back below.
		assertEquals(1, shadowOf(compose).getResultCode());
		shadowOf(main).receiveResult(request, 1, null);
		// The size check comes first so that get(3) cannot throw while the list reloads. Each row
		// joins the subject, the message and the author with " | ".
		settle(() -> rows(topics).size() > 3 && rows(topics).get(3).startsWith("Album review | It is great. | mina"));
	}

	@Test
	public void signedInANewConversationAppearsInTheInboxAfterSending() throws Exception {
		signIn("mina");
		ForumConversationBoxFragment inbox = inbox();
		shadowOf(main).clickMenuItem(R.id.menu_new_conversation);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		ForumNewConversationActivity compose = Robolectric.buildActivity(ForumNewConversationActivity.class, request).setup().get();
		((EditText) compose.findViewById(R.id.recipient)).setText("taeo");
		((EditText) compose.findViewById(R.id.subject)).setText("Concert tickets");
		compose.findViewById(R.id.send).performClick();
		settle(compose::isFinishing);
		shadowOf(main).receiveResult(request, 1, null);
		// The server lists conversations newest first, so the one just sent is row 0.
		settle(() -> rows(inbox).size() > 0 && rows(inbox).get(0).startsWith("Concert tickets | mina"));
	}

	@Test
	public void emptyFieldsArePointedOutAndNothingIsSent() throws Exception {
		// This intent holds only the module id and serves both the sign-in activity and the
		// new-topic activity.
		Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", 1L);
		ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
		((EditText) signIn.findViewById(R.id.user_name)).setText("mina");
		signIn.findViewById(R.id.send).performClick();
		// With the password left empty, the field gets an error, the activity stays open and the
		// module is still signed out.
		settle();
		assertNotNull(((EditText) signIn.findViewById(R.id.password)).getError());
		assertFalse(signIn.isFinishing());
		assertFalse(app.forumManager.getForumModule(1).isLoggedIn());

		ForumNewTopicActivity compose = Robolectric.buildActivity(ForumNewTopicActivity.class, intent).setup().get();
		compose.findViewById(R.id.send).performClick();
		// Sending a topic without a subject marks the subject field with an error.
		assertNotNull(((EditText) compose.findViewById(R.id.subject)).getError());
	}

	@Test
	public void refusalsShowTheServersMessage() throws Exception {
		Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", 1L);
		ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
		((EditText) signIn.findViewById(R.id.user_name)).setText("mina");
		((EditText) signIn.findViewById(R.id.password)).setText("wrong");
		signIn.findViewById(R.id.send).performClick();
		// A wrong password brings the server's refusal text as a toast, and the sign-in activity
		// stays open.
		settle(() -> "Wrong user name or password.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(signIn.isFinishing());

		signIn("mina");
		ForumNewConversationActivity compose = Robolectric.buildActivity(ForumNewConversationActivity.class, intent).setup().get();
		((EditText) compose.findViewById(R.id.recipient)).setText("nobody");
		((EditText) compose.findViewById(R.id.subject)).setText("Hello");
		compose.findViewById(R.id.send).performClick();
		// The server checks each recipient and names the first unknown one in its refusal.
		settle(() -> "No such user: nobody".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(compose.isFinishing());
	}

	@Test
	public void theToolbarHidesOnScrollingUpAndShowsOnScrollingDown() throws Exception {
		launch();
		ForumBrowseFragment browse = shown(ForumBrowseFragment.class);
		browse.onUpOrCancelMotionEvent(ScrollState.UP);
		settle();
		assertFalse(main.isToolbarVisible());
		// A negative translation means the bar has moved up out of view.
		assertTrue(main.findViewById(R.id.app_bar).getTranslationY() < 0);
		browse.onUpOrCancelMotionEvent(ScrollState.DOWN);
		settle();
		assertTrue(main.isToolbarVisible());
		assertEquals(0f, main.findViewById(R.id.app_bar).getTranslationY(), 0f);
	}
}
