/*
 * Shows a forum module's conversations as a paged list that loads more as it is scrolled.
 * ConversationLoadTask asks the forum manager for page pageIndex + 1 of pageSize rows and, on
 * success, advances pageIndex, adds the rows to ConversationAdapter and updates the footer, the
 * empty view and the progress bar. A reload, from the refresh item or after a new conversation is
 * sent, clears the adapter and resets pageIndex to -1 before starting a task. Scrolling to the
 * last row fetches the next page while hasMore holds, and a tap hands the chosen conversation to
 * the host activity through OnConversationSelectedListener.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.kpop.news.today212411.R;
import app.core.api.ForumApi;
import app.data.forum.ConversationPage;
import app.data.forum.ForumConversation;
import app.core.data.forum.ForumModule;
import app.core.helper.BackgroundTask;
import app.core.helper.MenuIconTinter;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorReporter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {

	/**
	 * Binds ForumConversation rows into the card layout chosen by theme; conversations is the same
	 * list handed to the base adapter, so the adapter's addAll and clear change it too.
	 */
	public class ConversationAdapter extends ArrayAdapter<ForumConversation> {

		public ApplicationContext appContext;
		public List<ForumConversation> conversations;
		public int itemLayout;
		public LayoutInflater inflater;

		public ConversationAdapter(Context context, int textViewResourceId, List<ForumConversation> objects, int itemLayout) {
			super(context, textViewResourceId, objects);

			appContext = (ApplicationContext) context.getApplicationContext();
			conversations = objects;
			this.itemLayout = itemLayout;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			try {
				ConversationViewHolder holder = null;
				// A row is inflated only when no recycled view is given; recycled rows carry their
				// holder in the tag, so the findViewById lookups run once per row view.
				if (view == null) {

					view = inflater.inflate(itemLayout, null, false);

					holder = new ConversationViewHolder();
					holder.authorView = (TextView) view.findViewById(R.id.conversationauthor);
					holder.timeView = (TextView) view.findViewById(R.id.conversationtime);
					holder.titleView = (TextView) view.findViewById(R.id.conversationtitle);
					holder.contentView = (TextView) view.findViewById(R.id.shortcontent);
					holder.avatarView = (SimpleDraweeView) view.findViewById(R.id.usericon);
					view.setTag(holder);
				} else {
					holder = (ConversationViewHolder) view.getTag();
				}

				ForumConversation conversation = conversations.get(position);

				// User Info
				String authorName = null;
				String imageUrl = null;

				// Author details come from the conversation's users map keyed by author id; each
				// entry is itself a map whose username arrives as bytes and is decoded with the
				// platform default charset.
				if (conversation.users != null) {
					String uid = conversation.authorId;
					if (conversation.users.containsKey(uid)) {
						HashMap<String, Object> userInfo = (HashMap<String, Object>) conversation.users.get(uid);
						if (userInfo.containsKey("icon_url")) {
							imageUrl = (String) userInfo.get("icon_url");
						}
						if (userInfo.containsKey("username")) {
							authorName = new String((byte[]) userInfo.get("username"));
						}
					}
				}
				// Set User Icon
				if (imageUrl != null && imageUrl.length() > 0) {
					// An icon URL that is missing or empty falls back to the theme's default
					// avatar. Passing the row's old controller lets Fresco reuse it when a
					// recycled row is bound again.
					Uri uri = Uri.parse(imageUrl);

					AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
					builder.setAutoPlayAnimations(true);
					builder.setOldController(holder.avatarView.getController());

					AbstractDraweeController controller = ((PipelineDraweeControllerBuilder) builder).build();
					holder.avatarView.setController(controller);

				} else {
					if (appContext.configManager.isDarkTheme()) {
						holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
					} else {
						holder.avatarView.setImageResource(R.drawable.default_avatar_light);
					}
				}
				// Set User Name
				if (authorName == null) {
					// With no username in the users map, the raw author id is shown instead.
					authorName = conversation.authorId;
				}
				holder.authorView.setText(authorName);

				// Post Time
				Date d = conversation.date;
				// A post from today shows only its time and an older one only its date, both in
				// the device's time zone; a missing date leaves the view visible but blank.
				if (d != null) {
					holder.timeView.setVisibility(View.VISIBLE);
					Date now = new Date();
					if (DateUtils.isSameDay(d, now)) {
						holder.timeView.setText(DateUtils.formatTime(appContext, d, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateUtils.formatDate(appContext, d, TimeZone.getDefault()));
					}
				} else {
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				if (appContext.configManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				// Set Title
				if (conversation.title != null && conversation.title.length() > 0) {
					// A missing or empty title hides the title view entirely instead of leaving a
					// blank line.
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(conversation.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}

			} catch (Exception ex) {
				// A binding error is logged and the row is returned as far as it was bound, so one
				// bad item does not stop the list from drawing.
				ErrorReporter.logException(ex);
			}

			return view;
		}
	}

	/**
	 * @summary ConversationViewHolder is view holder for a query result
	 */
	public class ConversationViewHolder {
		public TextView authorView;
		public TextView timeView;
		public TextView titleView;
		public TextView contentView;
		public SimpleDraweeView avatarView;
	}

	/**
	 * Fetches the page after pageIndex in doInBackground and applies it to the list in
	 * onPostExecute.
	 */
	public class ConversationLoadTask extends BackgroundTask<Void, Void, ForumApi.ApiResult<ConversationPage>> {

		@Override
		public ForumApi.ApiResult<ConversationPage> doInBackground(Void... params) {
			try {
				// With pageIndex at -1 the first request is for page 0, then 1, 2 and so on; an
				// exception returns null, which sends onPostExecute down its error branch.
				int nextPageIndex = pageIndex + 1;
				return appContext.forumManager.getConversations(moduleId, nextPageIndex, pageSize);
			} catch (Exception ex) {
				ErrorReporter.logException(ex);
				return null;
			}
		}

		@Override
		public void onPostExecute(ForumApi.ApiResult<ConversationPage> result) {
			// The fragment may have been detached while the request ran, and its views and
			// getString would then be unusable.
			if (!isAdded()) {
				return;
			}

			if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
				// pageIndex moves only on success, so a page that failed is requested again by the
				// next load.
				pageIndex = pageIndex + 1;
				// The first successful page builds the adapter around that page's own list,
				// choosing the dark or light card layout once; later pages are appended to it.
				if (conversationAdapter == null) {
					if (appContext.configManager.isDarkTheme() == true) {
						conversationAdapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
					} else {
						conversationAdapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(conversationAdapter);
				} else {
					conversationAdapter.addAll(result.data.conversations);

					// After the view is rebuilt the list may have no adapter yet, so it is
					// attached again here.
					if (listView.getAdapter() == null) {
						listView.setAdapter(conversationAdapter);
					}
				}

				// No more
				if (result.data.conversations.size() < pageSize) {
					// A short page ends paging: with pageSize 20, a page of 20 rows keeps hasMore
					// true, while a page of 7 sets it false and the loading footer is removed
					// below.
					hasMore = false;
				}
				// Remove footer
				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				// No Data
				if (conversationAdapter == null || conversationAdapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}
				// pageIndex is 0 only right after the first page of a load, so only then is the
				// list moved to its first row past the header.
				if (pageIndex == 0) {
					// Move to first for first page
					listView.setSelectionAfterHeaderView();
				}

				loading = false;
				hideProgressBar();

			} else {
				// On failure the empty view replaces a list with no rows, and the server's message
				// is shown if it gave one, else the standard error text. Rows already loaded stay, so
				// scrolling to the end tries the page again.
				if (conversationAdapter == null || conversationAdapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				String error;
				if (result != null && result.message != null && result.message.length() > 0)
					error = result.message;
				else
					error = getString(R.string.standard_error_message);

				Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			}

			hideProgressBar();
		}

		@Override
		public void onPreExecute() {
			// A load from page 0, the first or a reload, may page on again.
			if (pageIndex == -1) {
				hasMore = true;
				// A previous last page may have removed the footer, so it is added back only when
				// missing and never twice.
				if (listView.getFooterViewsCount() == 0) {
					listView.addFooterView(footerView, null, false);
				}
			}
			emptyView.setVisibility(View.GONE);
			showProgressBar();
		}

		@Override
		public void onProgressUpdate(Void... values) {

		}

	}

	/**
	 * Implemented by the host activity, which opens the chosen conversation; onAttach requires it.
	 */
	public interface OnConversationSelectedListener {

		void onConversationSelected(Long moduleId, String conversationId);
	}

	/**
	 * Key for the module id, used to read this fragment's arguments and as the extra passed to the
	 * sign-in and new-conversation activities.
	 */
	private static final String ARG_MODULE_ID = "ARG_MODULE_ID";

	public ApplicationContext appContext;
	public ListView listView;
	public TextView emptyView;
	public long moduleId;
	public ConversationLoadTask loadTask;
	public ConversationAdapter conversationAdapter;
	public ForumModule forum;
	public OnConversationSelectedListener listener;

	/**
	 * Index of the last page loaded; -1 means none yet, so the next task asks for page 0.
	 */
	public int pageIndex = -1;
	/**
	 * Rows requested per page; a page that returns fewer ends paging.
	 */
	public int pageSize = 20;
	/**
	 * Cleared once a page comes back short; while false, scrolling starts no loads and the footer
	 * is gone.
	 */
	public boolean hasMore = true;
	public boolean loading = false;
	/**
	 * Loading row shown after the last conversation while more pages may exist.
	 */
	public View footerView;

	public ForumConversationBoxFragment() {
		// Required empty public constructor
	}

	/**
	 * Method to get ActionBar Height
	 */
	public int getActionBarHeight() {
		// Resolves actionBarSize from the activity's theme and converts it to pixels, giving -1 if
		// it cannot be resolved; the TypedArray is recycled before returning.
		int actionBarHeight;
		TypedValue tv = new TypedValue();
		int[] abSzAttr = new int[] { com.just.agentweb.R.attr.actionBarSize };
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
		actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarHeight;
	}

	public final void hideProgressBar() {
		// Fades the bar out and leaves HideProgressListener to set it GONE when the fade ends;
		// with no view yet it does nothing.
		try {
			if (getView() != null) {
				ProgressBar progress = ((ProgressBar) getView().findViewById(R.id.progress));

				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				anim.setAnimationListener(new HideProgressListener(progress));
				progress.startAnimation(anim);
			}
		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}
	}

	public final void openConversation(int position) {
		// Click positions count the padding header as row 0, so position 1 is adapter item 0. The
		// conversation is stored in the shared forum state before the listener gets its id.
		ForumConversation conversation = conversationAdapter.getItem(position - 1);
		appContext.forumState.selectedConversation = conversation;

		listener.onConversationSelected(moduleId, conversation.id);
	}

	public final void showProgressBar() {
		try {
			// Shows the bar at once without animation; any failure to reach the view is only
			// logged.
			ProgressBar progress = ((ProgressBar) getView().findViewById(R.id.progress));
			progress.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the inflated layout is available here; the rest sets up the
		// list and then starts or reuses a load task.
		View v = getView();

		try {
			// The cast needs an AppCompatActivity host with a support action bar; otherwise the
			// catch logs it and the remaining setup is skipped.
			androidx.appcompat.app.ActionBar bar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setHomeButtonEnabled(true);

			Bundle bundle = getArguments();

			// The module id must be in the arguments under ARG_MODULE_ID; forum is looked up from
			// it and later decides whether posting needs sign-in.
			moduleId = bundle.getLong(ARG_MODULE_ID);
			forum = appContext.forumManager.getForumModule(moduleId);

			emptyView = (TextView) v.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.configManager.isDarkTheme() == true) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}
			listView = (ListView) v.findViewById(R.id.list);
			// The list stays hidden until a load result chooses between it and the empty view.
			listView.setVisibility(View.GONE);

			// Add Padding
			View paddingView1 = new View(getActivity());
			// A blank header of action bar height plus 2 dp keeps the first row below the action
			// bar; as a header it shifts click positions by one, which openConversation allows
			// for.
			AbsListView.LayoutParams param1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2));
			paddingView1.setLayoutParams(param1);
			paddingView1.setMinimumHeight(getActionBarHeight());
			paddingView1.setClickable(true);
			listView.addHeaderView(paddingView1);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					openConversation(position);

				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// The next page is fetched only when the last row, footer included, is on
					// screen, more pages may exist and no load is flagged. With 21 rows in total
					// and 9 visible from row 12, 12 + 9 equals 21 and a load begins.
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
						// A task still running blocks a second one, so each page is requested
						// once; this path needs an existing task, and the first load is started
						// below.
						if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
							loadTask = new ConversationLoadTask();
							loadTask.execute();
						}
					}

				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
			});

			// Add footer
			if (hasMore) {
				// The footer is added here before any adapter is set on this list.
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				footerView = inflater.inflate(R.layout.footer_loading, listView, false);
				// Not selectable, so a tap on the footer reaches no item click.
				listView.addFooterView(footerView, null, false);
			}

			// An existing task means the fragment's fields outlived its view: a finished one has
			// its rows bound again without fetching, while a running one binds them itself when it
			// ends. Only a first creation starts a load here.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
					if (conversationAdapter != null) {
						if (conversationAdapter.getCount() > 0) {
							listView.setAdapter(conversationAdapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(conversationAdapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						// With no adapter yet, the list is left empty and the empty view is shown.
						listView.setAdapter(conversationAdapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}

		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// New Conversation
		if (requestCode == 8 && resultCode == ForumNewConversationActivity.RESULT_SENT) {
			// Reload
			if (conversationAdapter != null) {
				// Clearing the adapter also empties its backing list; both views are hidden so
				// only the progress bar shows until the reload answers.
				conversationAdapter.clear();
				conversationAdapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			// Request code 8 matches the startActivityForResult call for a new conversation;
			// resetting pageIndex to -1 makes the next task fetch page 0 and restore hasMore and
			// the footer.
			pageIndex = -1;
			loadTask = new ConversationLoadTask();
			loadTask.execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// The host activity must implement OnConversationSelectedListener; any other host
			// fails here at attach time rather than on the first tap.
			listener = (OnConversationSelectedListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// appContext is set here, before onActivityCreated and the load task use it.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newItem = menu.findItem(R.id.menu_new_conversation);
			
			// White icons go on an action bar whose contrast colour is white.
			if (ColorUtils.getContrastColorFromHex(appContext.configManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, com.just.agentweb.R.color.white);
				newItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newItem, com.just.agentweb.R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
				newItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newItem, R.color.grey600);
			}

		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_refresh:
				// Refresh is ignored while a load runs, so two tasks never change pageIndex at
				// once.
				if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
					// Reload
					if (conversationAdapter != null) {
						conversationAdapter.clear();
						conversationAdapter.notifyDataSetChanged();
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}

					pageIndex = -1;
					loadTask = new ConversationLoadTask();
					loadTask.execute();
				}
				break;
			case R.id.menu_new_conversation:
				// Posting needs a signed-in module; otherwise the sign-in screen opens from the
				// application context and no result comes back to this fragment.
				if (!forum.isLoggedIn()) {
					Intent intent = new Intent(appContext, ForumSignInActivity.class);
					intent.putExtra(ARG_MODULE_ID, moduleId);
					appContext.startActivity(intent);
				} else {
					Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
					intent.putExtra(ARG_MODULE_ID, moduleId);
					// Request code 8 is the one onActivityResult checks to reload after a send.
					startActivityForResult(intent, 8);
				}
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Refresh stays enabled on every menu preparation; the handler itself skips it while a
		// load runs.
		menu.findItem(R.id.menu_refresh).setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Lets the fade-out finish before the bar is set GONE, so it does not vanish mid-animation.
	 */
	public class HideProgressListener implements Animation.AnimationListener {
		public ProgressBar	progressBar;

		public HideProgressListener (ProgressBar progressBar){
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

	}
}
