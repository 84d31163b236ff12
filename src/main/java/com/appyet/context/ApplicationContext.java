/*
 * Holds the app-wide objects that screens reach by casting getApplicationContext(). onCreate
 * builds them in order: the settings come first, because ModuleManager reads its module list from
 * them. It also starts every activity in a new task and opens URLs with ACTION_VIEW. Small nested
 * holders share state between screens: the last tapped topic row, the selected conversation,
 * toolbar visibility and stored sign-ins.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;

import app.core.common.enums.AnalyticsEvent;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumManager;
import app.core.data.forum.ForumModule;
import app.data.forum.ForumConversation;

/**
 * The app: its settings, modules, forum manager and the small services the screens share.
 */
public class ApplicationContext extends Application {
	public ConfigManager configManager;
	/** The same settings file as configManager, read for the search bar style. */
	public ConfigManager settings;
	public ModuleManager moduleManager;
	public ForumManager forumManager;
	public IconProvider iconProvider;
	public UiController uiController;
	public Analytics analytics;
	public Credentials credentials;
	public final Cache cache = new Cache();
	public final ForumState forumState = new ForumState();

	@Override
	public void onCreate() {
		super.onCreate();
		// Fresco has to be initialized before any of its image views is inflated.
		Fresco.initialize(this);
		configManager = new ConfigManager(this);
		settings = configManager;
		moduleManager = new ModuleManager(configManager);
		forumManager = new ForumManager(this);
		iconProvider = new IconProvider();
		uiController = new UiController();
		analytics = new Analytics();
		credentials = new Credentials(this);
	}

	/**
	 * Screens are started from this non-activity context, so they open in a new task.
	 */
	@Override
	public void startActivity(Intent intent) {
		// The flag is added to the caller's Intent object itself, so it is still set after the
		// call.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		super.startActivity(intent);
	}

	public void openUrl(String url) {
		// Goes through the startActivity above, so the viewer opens in a new task.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static class Cache {
		/** The topic row that was tapped last. */
		public ForumItem forumItem;
	}

	public static class ForumState {
		public ForumConversation selectedConversation;
	}

	/** Whether the toolbar is shown, as the scrolling lists report it. */
	public static class UiController {
		/**
		 * Starts true, so the toolbar counts as shown until a list reports it hidden.
		 */
		public boolean toolbarVisible = true;

		public void onToolbarHidden() {
			toolbarVisible = false;
		}

		public void onToolbarShown() {
			toolbarVisible = true;
		}
	}

	/** Stands in for an analytics service: it logs the screens shown. */
	public static class Analytics {
		public void trackScreen(AnalyticsEvent event) {
			Log.i("Analytics", "screen " + event);
		}
	}

	public static class IconProvider {
		public String getIcon(ForumModule module) {
			// Example: a url ending in a slash gives a double slash before favicon.ico.
			return module.url + "/favicon.ico";
		}

		public String getLetterIcon(ForumModule module) {
			// Takes the first character upper-cased; an empty name makes substring throw.
			return module.name.substring(0, 1).toUpperCase();
		}
	}

	/** The stored sign-in of each module. */
	public static class Credentials {
		private final SharedPreferences preferences;

		Credentials(Context context) {
			// All modules share one preferences file; each key carries the module id.
			preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
		}

		public String getUserName(ForumModule module) {
			// Returns null when nothing was saved for this module.
			return preferences.getString("user_" + module.id, null);
		}

		public String getPassword(ForumModule module) {
			return preferences.getString("password_" + module.id, null);
		}

		public void save(ForumModule module, String userName, String password) {
			// apply() writes to disk in the background, but reads made right after already see the
			// new values.
			preferences.edit().putString("user_" + module.id, userName).putString("password_" + module.id, password).apply();
		}
	}
}
