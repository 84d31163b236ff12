/*
 * Shared base for the forum screen tests. Before each test it starts a ForumServer on its fixed
 * port and takes the Robolectric application; after each test it stops the server. Helpers start
 * screens the way a user would, then wait: settle runs the main looper in 20 ms steps until a
 * condition holds, awaitBackground only sleeps, and settleList waits for the progress bar to go.
 * rows, tapRow, scrollToEnd and contextItem take adapter positions and allow for the list's header
 * and footer views.
 */
package app.forum;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.kpop.news.today212411.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumConversationBoxFragment;
import app.forum.browse.ForumTopicFragment;
import stubs.ForumServer;

/**
 * Runs the forum server stand-in for each test, starts the app's screens, lets their background
 * work and the main looper run, and reads what a list shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumScreens {
	protected ForumServer server;
	protected ApplicationContext app;
	protected MainActivity main;

	@Before
	public void startServer() throws Exception {
		server = new ForumServer(ForumServer.PORT);
		// The cast lets tests reach forumManager and the other shared objects directly.
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Launches MainActivity and waits for its forum list. */
	protected MainActivity launch() throws InterruptedException {
		// setup() runs the activity through create, start and resume and makes it visible, so its
		// first load is already under way when settleList waits.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settleList(main);
		return main;
	}

	/** Signs in through the sign-in screen, as a user would. */
	protected void signIn(String user) throws InterruptedException {
		// Module 1 is the forum module these tests use; the password is formed as the name plus
		// -pass.
		Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", 1L);
		ActivityController<ForumSignInActivity> controller = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup();
		ForumSignInActivity screen = controller.get();
		((EditText) screen.findViewById(R.id.user_name)).setText(user);
		((EditText) screen.findViewById(R.id.password)).setText(user + "-pass");
		screen.findViewById(R.id.send).performClick();
		// Finishing is the screen's success path; a refusal keeps it open, and settle then fails
		// after its ten seconds.
		settle(screen::isFinishing);
	}

	/** Runs the main looper until done holds, for ten seconds at most. */
	protected static void settle(BooleanSupplier done) throws InterruptedException {
		// The ten seconds come from 500 real sleeps of 20 ms. idleFor only moves the looper's
		// clock on by 20 ms each round and runs what falls due.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The condition is checked right after idling, so a result delivered in this round
			// counts at once.
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the screen did not settle");
	}

	/** Waits, without running the main looper, until done holds. */
	protected static void awaitBackground(BooleanSupplier done) throws InterruptedException {
		// Unlike settle, it returns quietly after 500 tries instead of failing, and posted
		// main-thread work stays queued.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for half a second, for work that should not come. */
	protected static void settle() throws InterruptedException {
		// No sleep between rounds, so background threads get no extra real time here.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Waits until the shown list's load is over: its progress bar is gone. */
	protected static void settleList(android.app.Activity activity) throws InterruptedException {
		settle(() -> {
			View progress = activity.findViewById(R.id.progress);
			// A progress view that is not found yet counts as not done, so the wait goes on until
			// the list's layout is in place.
			return progress != null && progress.getVisibility() != View.VISIBLE;
		});
	}

	/** The fragment shown in the frame, looked up through the nested fragment managers. */
	protected static <T extends Fragment> T shown(FragmentManager manager, Class<T> type) {
		for (Fragment fragment : manager.getFragments()) {
			// A matching fragment that is not visible is passed over, but its children are still
			// searched.
			if (type.isInstance(fragment) && fragment.isVisible()) {
				return type.cast(fragment);
			}
			// Only added fragments are searched into.
			T child = fragment.isAdded() ? shown(fragment.getChildFragmentManager(), type) : null;
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	protected <T extends Fragment> T shown(Class<T> type) {
		return shown(main.getSupportFragmentManager(), type);
	}

	/** The rows of the visible list of a fragment, as their shown texts joined by " | ". */
	protected static List<String> rows(Fragment fragment) {
		ListView list = fragment.getView().findViewById(R.id.list);
		// A hidden list reads as no rows, so a test can wait on a row count while the empty view
		// shows.
		if (list.getVisibility() != View.VISIBLE) {
			return new ArrayList<>();
		}
		// The list's adapter is the header and footer wrapper. Rows come from the wrapped adapter,
		// so headers and footers are left out and positions match tapRow's.
		Adapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			List<String> texts = new ArrayList<>();
			// Each row view is built fresh, with no view to reuse.
			collect(adapter.getView(i, null, list), texts);
			rows.add(String.join(" | ", texts));
		}
		return rows;
	}

	private static void collect(View view, List<String> texts) {
		// Hidden views and their children add no text.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews add nothing, so rows hold only the texts a user sees.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Taps the list row at an adapter position (the header row comes before it). */
	protected static void tapRow(Fragment fragment, int position) {
		ListView list = fragment.getView().findViewById(R.id.list);
		// Example: with one header view, adapter position 0 is list position 1.
		int listPosition = position + list.getHeaderViewsCount();
		// The row id comes from the list, so the listener gets the same id a real tap would give.
		list.performItemClick(null, listPosition, list.getItemIdAtPosition(listPosition));
	}

	/** Scrolls to the list's last row; the loading footer, which can't be selected, shows below it. */
	protected static void scrollToEnd(ListView list) {
		// Example: 20 rows under one header with one footer give a count of 22 and selection 20,
		// the last row.
		list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
	}

	/** A context menu item as long-pressing the list row at an adapter position gives it. */
	protected static RoboMenuItem contextItem(Fragment fragment, int itemId, int position) {
		ListView list = fragment.getView().findViewById(R.id.list);
		int listPosition = position + list.getHeaderViewsCount();
		// The menu info carries the list position, header included, as a long-press reports it;
		// the view is null and the id 0.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, listPosition, 0);
		return new RoboMenuItem(itemId) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	protected static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Launches MainActivity and opens its inbox section. */
	protected ForumConversationBoxFragment inbox() throws Exception {
		launch();
		// Clicking the section item runs the activity's menu handling; the test then waits for the
		// inbox fragment to appear before waiting for its load.
		shadowOf(main).clickMenuItem(R.id.section_inbox);
		settle(() -> shown(ForumConversationBoxFragment.class) != null);
		settleList(main);
		return shown(ForumConversationBoxFragment.class);
	}

	/** Music & Charts, then Comebacks at its own level, then its topics. */
	protected ForumTopicFragment openComebacks() throws Exception {
		launch();
		// Each tap goes one level deeper through row 0, and settleList lets each new level load
		// before the next tap.
		tapRow(shown(ForumBrowseFragment.class), 0);
		settleList(main);
		tapRow(shown(ForumBrowseFragment.class), 0);
		settleList(main);
		tapRow(shown(ForumBrowseFragment.class), 0);
		settleList(main);
		return shown(ForumTopicFragment.class);
	}
}
