/*
 * Scales red, green and blue alike and keeps alpha, truncating fractions: 200 with amount 0.25
 * becomes 150.
 */
package app.core.helper;

import android.graphics.Color;

public class ColorBlender {
	/**
	 * Darkens a colour by a share of its brightness: 0.2 keeps 80% of each channel.
	 */
	public static int darken(int color, double amount) {
		double keep = 1.0 - amount;
		return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep),
				(int) (Color.blue(color) * keep));
	}
}
