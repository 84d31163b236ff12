/*
 * Weights the channels by 0.299, 0.587 and 0.114 and compares the sum with half of full scale,
 * ignoring alpha: pure red gives 0.299, so the contrast colour is white.
 */
package app.core.util;

import android.graphics.Color;

public class ColorUtils {
	/**
	 * The colour that reads on the given background: white on dark colours, black on light ones.
	 */
	public static int getContrastColor(int color) {
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance < 0.5 ? Color.WHITE : Color.BLACK;
	}

	public static int getContrastColorFromHex(String hex) {
		return getContrastColor(Color.parseColor(hex));
	}
}
