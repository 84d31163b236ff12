/*
 * Reads res/raw/settings.json once, in the constructor, into a JSONObject that stays public for
 * other readers such as ModuleManager. It also copies the two required theme colors into a
 * ThemeConfig. A missing file or color key makes construction fail with IllegalStateException;
 * other keys are read on demand with defaults.
 */
package com.appyet.context;

import android.content.Context;

import com.kpop.news.today212411.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's settings, read from res/raw/settings.json: theme, search bar style and modules.
 */
public class ConfigManager {
	public static class ThemeConfig {
		public String ActionBarBgColor;
		public String FloatActionButtonBgColor;
	}

	public final JSONObject json;
	private final ThemeConfig themeConfig = new ThemeConfig();

	public ConfigManager(Context context) {
		try (InputStream in = context.getResources().openRawResource(R.raw.settings);
				Scanner scanner = new Scanner(in, "UTF-8")) {
			// The \A delimiter matches only at the start of the input, so next() returns the whole
			// file as one token.
			json = new JSONObject(scanner.useDelimiter("\\A").next());
			themeConfig.ActionBarBgColor = json.getString("ActionBarBgColor");
			themeConfig.FloatActionButtonBgColor = json.getString("FloatActionButtonBgColor");
		} catch (java.io.IOException | JSONException ex) {
			throw new IllegalStateException("res/raw/settings.json is unreadable", ex);
		}
	}

	public boolean isDarkTheme() {
		// A Theme other than exactly "dark", or no Theme key, counts as not dark.
		return "dark".equals(json.optString("Theme"));
	}

	public ThemeConfig getThemeConfig() {
		return themeConfig;
	}

	/** 1: a search icon in the action bar, 2: a search text bar under the action bar. */
	public int getSearchBarStyle() {
		// Without the key the style is 1.
		return json.optInt("SearchBarStyle", 1);
	}
}
