/*
 * MainActivity asks this handler first for up and back; true means one child back-stack entry was
 * popped and the activity does nothing more.
 */
package app.menu;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * Lets a root fragment drive the activity's up button and back key: both pop the root's child
 * back stack, so a sub-forum or a topic list returns to the level it came from.
 */
public class FragmentMenuHandler {
	private final MainActivity activity;
	private final Fragment fragment;

	public FragmentMenuHandler(MainActivity activity, Fragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other item gives false, so MainActivity treats it as a section choice.
		return item.getItemId() == android.R.id.home && onBackPressed();
	}

	/**
	 * Pops one level; false when there is nothing to pop, so that back leaves as usual.
	 */
	public boolean onBackPressed() {
		// A detached fragment or a finishing activity gives false, so back falls through to the
		// activity instead of using the child manager.
		if (!fragment.isAdded() || activity.isFinishing()) {
			return false;
		}
		FragmentManager manager = fragment.getChildFragmentManager();
		if (manager.getBackStackEntryCount() == 0) {
			return false;
		}
		manager.popBackStack();
		return true;
	}
}
