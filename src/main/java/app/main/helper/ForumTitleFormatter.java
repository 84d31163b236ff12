/*
 * Parses the name as HTML and keeps only its text, so tags are dropped as well as entities
 * decoded.
 */
package app.main.helper;

import android.content.Context;
import android.text.Html;

public class ForumTitleFormatter {
	/**
	 * A forum name as a title: HTML entities such as &amp;amp; are decoded.
	 */
	public static String format(Context context, String name) {
		return Html.fromHtml(name, Html.FROM_HTML_MODE_LEGACY).toString();
	}
}
