/*
 * Sets up the themed toolbar, then shows the forums section of the first module the module manager
 * lists; that module id serves every section afterwards. Menu choices go through showSection,
 * which builds the section's fragment and arguments, clears the menu handler, shows the toolbar
 * again and replaces main_frame. Root fragments install a FragmentMenuHandler on resume, which
 * gets the first chance at up and back. The listener callbacks read their data from shared state
 * on the application context, cache.forumItem and forumState.selectedConversation, not from their
 * arguments.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.kpop.news.today212411.R;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TimeZone;

import app.core.api.ForumApi;
import app.core.common.enums.DisplayMode;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.data.forum.ForumConversation;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumBrowseRootFragment;
import app.forum.browse.ForumConversationBoxFragment;
import app.forum.browse.ForumTopicFragment;
import app.forum.browse.ForumTopicRootFragment;
import app.menu.FragmentMenuHandler;

/**
 * The app's screen: a toolbar over the content frame, and a menu of the forum module's sections.
 */
public class MainActivity extends AppCompatActivity implements ForumBrowseFragment.ForumSelectionListener,
		ForumTopicFragment.OnForumSelectedListener, ForumConversationBoxFragment.OnConversationSelectedListener {
	private ApplicationContext appContext;
	private View appBar;
	/**
	 * Null after a section change until the new root fragment resumes and sets one; while null, up
	 * and back get the default handling.
	 */
	private FragmentMenuHandler menuHandler;
	private long moduleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		appContext = (ApplicationContext) getApplicationContext();
		appBar = findViewById(R.id.app_bar);
		setUpToolbar(this);
		// Always the first module in the list; an empty list throws here.
		moduleId = appContext.moduleManager.modules.get(0).id;
		// On recreation the fragment manager restores the shown section, so only a first start
		// adds one.
		if (savedInstanceState == null) {
			showSection(R.id.section_forums, null);
		}
	}

	/**
	 * Makes the screen's toolbar its action bar, in the theme's colour, with an up button.
	 */
	public static void setUpToolbar(AppCompatActivity activity) {
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// The theme colour must parse with Color.parseColor, which throws IllegalArgumentException
		// otherwise; the title is black or white by the bar's luminance.
		int barColor = Color.parseColor(appContext.configManager.getThemeConfig().ActionBarBgColor);
		toolbar.setBackgroundColor(barColor);
		toolbar.setTitleTextColor(ColorUtils.getContrastColor(barColor));
		activity.setSupportActionBar(toolbar);
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_sections, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (menuHandler != null && menuHandler.onOptionsItemSelected(item)) {
			return true;
		}
		// Up with nothing to pop reaches showSection, which returns false for android.R.id.home,
		// so the default handling gets it.
		return showSection(item.getItemId(), item.getTitle()) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (menuHandler == null || !menuHandler.onBackPressed()) {
			super.onBackPressed();
		}
	}

	/**
	 * Shows a section of the forum module under its menu title; false for an id that is no section.
	 */
	public boolean showSection(int sectionId, CharSequence title) {
		Fragment fragment;
		Bundle args = new Bundle();
		if (sectionId == R.id.section_forums) {
			fragment = new ForumBrowseRootFragment();
			// The forums root reads ModuleId, the other sections ARG_MODULE_ID; this section keeps
			// the toolbar's current title.
			args.putLong("ModuleId", moduleId);
		} else if (sectionId == R.id.section_inbox) {
			fragment = new ForumConversationBoxFragment();
			args.putLong("ARG_MODULE_ID", moduleId);
			getSupportActionBar().setTitle(title);
		} else {
			DisplayMode mode = sectionId == R.id.section_subscribed ? DisplayMode.Subscribed
					: sectionId == R.id.section_unread ? DisplayMode.Unread
					: sectionId == R.id.section_timeline ? DisplayMode.Timeline
					: sectionId == R.id.section_participated ? DisplayMode.Participated
					: sectionId == R.id.section_started_by_me ? DisplayMode.StartedBy
					: sectionId == R.id.section_replied_by_me ? DisplayMode.RepliedBy : null;
			// An id that maps to no mode returns false before the screen is touched.
			if (mode == null) {
				return false;
			}
			fragment = new ForumTopicRootFragment();
			args.putLong("ARG_MODULE_ID", moduleId);
			args.putSerializable("ARG_DISPLAY_MODE", mode);
			if (mode == DisplayMode.Participated || mode == DisplayMode.StartedBy || mode == DisplayMode.RepliedBy) {
				ForumModule module = appContext.forumManager.getForumModule(moduleId);
				// A signed-in user's own name and id come from the session; a guest gets only the
				// name the credential store holds for the module, and no id.
				if (module.isLoggedIn()) {
					args.putString("ARG_USER_NAME", (String) module.session.get("username"));
					args.putString("ARG_USER_ID", (String) module.session.get("user_id"));
				} else {
					args.putString("ARG_USER_NAME", appContext.credentials.getUserName(module));
				}
			}
			getSupportActionBar().setTitle(title);
		}
		fragment.setArguments(args);
		// Cleared before the swap so the old root's handler cannot pop the new section's stack;
		// the new root sets its own on resume.
		menuHandler = null;
		// Every section starts with the toolbar shown, and uiController is told so.
		showToolbar(null);
		appContext.uiController.onToolbarShown();
		getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fragment).commit();
		return true;
	}

	public void setMenuHandler(FragmentMenuHandler menuHandler) {
		this.menuHandler = menuHandler;
	}

	/** The state the lists give uiController after they hide or show the toolbar. */
	public boolean isToolbarVisible() {
		return appContext.uiController.toolbarVisible;
	}

	public void hideToolbar(Animator.AnimatorListener listener) {
		// Moves the bar up by its own height, fully off screen; setListener replaces any earlier
		// listener, and null clears it.
		appBar.animate().translationY(-appBar.getHeight()).setListener(listener);
	}

	public void showToolbar(Animator.AnimatorListener listener) {
		appBar.animate().translationY(0).setListener(listener);
	}

	@Override
	public void onForumSelected(Long moduleId, String forumId, String topicId) {
		openTopic(appContext, moduleId, forumId, topicId);
	}

	/**
	 * Opens a tapped topic's page; the tapped row is in appContext.cache.forumItem.
	 */
	public static void openTopic(ApplicationContext appContext, Long moduleId, String forumId, String topicId) {
		ForumItem item = appContext.cache.forumItem;
		// Title and announcement come from the cached row, which must be the tapped topic; a null
		// cache entry throws NullPointerException.
		appContext.openUrl(ForumApi.getTopicUrl(appContext.forumManager.getForumModule(moduleId), topicId, item.title, forumId, item.announcement));
	}

	@Override
	public void onConversationSelected(Long moduleId, String conversationId) {
		ForumConversation conversation = appContext.forumState.selectedConversation;
		StringBuilder text = new StringBuilder();
		// Each username arrives as bytes and is decoded as UTF-8, one line per participant; the
		// date and time follow in the device zone when the conversation has a date.
		for (Object user : conversation.users.values()) {
			text.append(new String((byte[]) ((Map<String, Object>) user).get("username"), StandardCharsets.UTF_8)).append('\n');
		}
		if (conversation.date != null) {
			text.append(DateUtils.formatDate(this, conversation.date, TimeZone.getDefault())).append(' ')
					.append(DateUtils.formatTime(this, conversation.date, TimeZone.getDefault()));
		}
		new AlertDialog.Builder(this).setTitle(conversation.title).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}
}
