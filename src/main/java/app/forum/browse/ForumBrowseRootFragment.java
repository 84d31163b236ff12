/*
 * Hosts one child ForumBrowseFragment in the forum_browse_root frame and hands it this fragment's
 * module id. onCreateView reads the id, onActivityCreated adds the child through a posted
 * runnable, and onResume gives the activity's menu handling to this fragment.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.kpop.news.today212411.R;
import app.menu.FragmentMenuHandler;
import app.core.util.ErrorReporter;

public class ForumBrowseRootFragment extends Fragment {
	public long moduleId;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try {
			Handler handler = new Handler();
			Runnable r = new Runnable() {
			    public void run() {
			    	// The runnable runs on a later loop pass, when the fragment may already be
			    	// detached.
			    	if (!isAdded()) {
						return;
					}

					// The tag check keeps a re-created fragment from stacking a second child over
					// the one its child manager restored.
					Fragment f = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
					if (f == null) {
						Fragment fragment = new ForumBrowseFragment();
						Bundle bundle = new Bundle();
						bundle.putLong("ModuleId", moduleId);
						fragment.setArguments(bundle);
						fragment.setRetainInstance(true);
						FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
						transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						transaction.commit();
					}
			    }
			};
			handler.postDelayed(r, 0);

		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments must carry "ModuleId"; it is read here so the posted runnable can copy it
		// to the child.
		moduleId = getArguments().getLong("ModuleId");

		View view = inflater.inflate(R.layout.forum_browse_root, container, false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {

			setMenuVisibility(true);

			// The cast fails unless the host is a MainActivity; the catch then only logs.
			MainActivity mainActivity = ((MainActivity) getActivity());

			mainActivity.setMenuHandler(new FragmentMenuHandler(mainActivity, this));
		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}
	}
}
