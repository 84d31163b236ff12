/*
 * Lets the pull start from any of several children. canChildScrollUp, which the layout asks before
 * taking a pull, answers false as soon as one listed child is shown and already at its top.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose refresh gesture starts only on the given children, when one of them
 * is shown and scrolled to its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
	private int[] swipeableChildren;

	public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeableChildren(int... ids) {
		swipeableChildren = ids;
	}

	@Override
	public boolean canChildScrollUp() {
		// With no ids set, the parent's own check on its target applies.
		if (swipeableChildren == null) {
			return super.canChildScrollUp();
		}
		for (int id : swipeableChildren) {
			View child = findViewById(id);
			// canScrollVertically(-1) tests scrolling toward the top; a missing or hidden child is
			// skipped.
			if (child != null && child.isShown() && !child.canScrollVertically(-1)) {
				return false;
			}
		}
		// When no listed child qualifies, for example both hidden, the pull is refused.
		return true;
	}
}
