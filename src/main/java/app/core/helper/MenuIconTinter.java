/*
 * Tints a mutated copy of the icon, so other holders of the same drawable keep their colour; an
 * item with no icon is skipped.
 */
package app.core.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

/**
 * Tints a menu item's icon with a colour resource.
 */
public class MenuIconTinter {
	public static void tint(Context context, MenuItem item, int colorRes) {
		Drawable icon = item.getIcon();
		if (icon != null) {
			icon = icon.mutate();
			icon.setTint(context.getResources().getColor(colorRes));
			item.setIcon(icon);
		}
	}
}
