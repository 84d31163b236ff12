/*
 * Inflates forum_topic_root and, on first creation only, puts a ForumTopicFragment with this
 * fragment's arguments into its frame. On every resume it hands MainActivity a FragmentMenuHandler
 * for itself, so up and back pop this fragment's child stack before the activity leaves.
 */
package app.forum.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.kpop.news.today212411.R;

import app.menu.FragmentMenuHandler;

/**
 * Hosts a ForumTopicFragment (given this fragment's arguments) in forum_topic_root_frame. A forum
 * opened from its list goes into forum_topic_root_frame or forum_browse_root_frame, on this
 * fragment's back stack.
 */
public class ForumTopicRootFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_topic_root, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After recreation the child manager restores the tagged child, so the check keeps a
		// second copy from being added.
		if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
			ForumTopicFragment fragment = new ForumTopicFragment();
			fragment.setArguments(getArguments());
			getChildFragmentManager().beginTransaction()
					.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The host must be MainActivity; any other activity throws ClassCastException here.
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.setMenuHandler(new FragmentMenuHandler(mainActivity, this));
	}
}
