/*
 * Shows one forum module's topics as a paged, swipe-refreshable list whose source is chosen by the
 * display mode in the fragment arguments: a forum's topics, subscribed, participated, unread,
 * latest, started-by, replied-by or search results. Each load runs in LoadTopicsTask, which
 * fetches page page + 1 in the background and then turns the results into ForumItem rows appended
 * to TopicAdapter. The fields page, hasMore, loading and loadTask are shared by the fragment, the
 * scroll listener and that task, and together they decide when the next page may be requested.
 * Swipe refresh, the refresh menu item and a sent new topic all clear the adapter and reset page
 * to -1 before loading again. Row taps open a topic through the host's OnForumSelectedListener or
 * push a child forum screen, and the context menu toggles a subscription through SubscribeTask or
 * shares a link.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.kpop.news.today212411.R;

import app.core.api.ForumApi;
import app.core.common.enums.AnalyticsEvent;
import app.core.common.enums.DisplayMode;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicInfo;
import app.core.helper.BackgroundTask;
import app.core.helper.ColorBlender;
import app.core.helper.MenuIconTinter;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorReporter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Hosts the list and is itself the search, close, swipe-refresh and scroll-callback listener, so
 * each of those widgets calls back into the methods below. The public fields hold the state that
 * the lifecycle methods, the inner tasks and the adapter read and change, mostly through the
 * static accessors at the end of the class.
 */
public class ForumTopicFragment extends Fragment implements
		SearchView.OnQueryTextListener, SearchView.OnCloseListener,
		SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
	
	/**
	 * Set in onCreate only when the host is MainActivity and null otherwise, which turns off the
	 * toolbar hiding in onUpOrCancelMotionEvent.
	 */
	public MainActivity mainActivity;
	public ApplicationContext appContext;
	/**
	 * The host activity, cast in onAttach; openTopicAt reports topic taps through it.
	 */
	public OnForumSelectedListener callback;
	public TextView emptyView;
	/**
	 * Bound to the looper of the thread that creates the fragment; onRefresh uses it to stop the
	 * swipe spinner one second later.
	 */
	public final Handler handler = new Handler();
	/**
	 * The most recent page load. The scroll listener starts a new one only when this is non-null
	 * and FINISHED; onRefresh and the refresh menu item also accept null.
	 */
	public LoadTopicsTask loadTask;
	public ObservableListView listView;
	public SearchView searchView;
	public TopicAdapter adapter;
	/**
	 * Read from ARG_MODULE_ID and passed to the forum manager queries and to each launched
	 * sign-in, new-topic and search screen.
	 */
	public long moduleId;
	public MultiSwipeRefreshLayout swipeLayout;
	/**
	 * Chooses which forum manager query LoadTopicsTask runs; Browse mode also enables the
	 * new-topic menu item and the floating button.
	 */
	public DisplayMode displayMode;
	public MenuItem searchMenuItem = null;
	public String userName;
	public String userId;
	/**
	 * True while another page may exist. LoadTopicsTask sets it true on a load from page -1 and
	 * false when a page comes back shorter than pageSize or the mode has no paging.
	 */
	public boolean hasMore = true;
	/**
	 * True from onPreExecute to onPostExecute of LoadTopicsTask; the scroll listener starts no
	 * page while it is set.
	 */
	public boolean loading = false;
	/**
	 * Index of the last page loaded, -1 before any. The next load asks for page + 1, so a reset to
	 * -1 fetches page 0 again.
	 */
	public int page = -1;
	/**
	 * Rows asked for per page. A page with fewer rows than this ends paging; with 20, a page of 13
	 * topics sets hasMore false.
	 */
	public int pageSize = 20;
	public String searchQuery;
	public FloatingActionButton floatButton;
	public ForumModule module;
	public String forumId;
	/**
	 * 1 when the spacer header was added to the list, else 0. List positions count the header and
	 * adapter positions do not, so the code subtracts or adds this value to convert between them.
	 */
	public int headerCount;
	/**
	 * Spacer view added in onActivityCreated so the first row starts below the action bar.
	 */
	public View headerView;
	/**
	 * Loading row at the end of the list, kept here so LoadTopicsTask can remove it when paging
	 * ends and add it back on a reload.
	 */
	public View footerView;
	/**
	 * Whether the floating new-topic button may show; set in onCreateOptionsMenu from the display
	 * mode and read on scroll, so scrolling only brings the button back in Browse mode.
	 */
	public boolean fabVisible = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent; the child views are looked up later in onViewCreated and
		// onActivityCreated.
		View view = inflater.inflate(R.layout.forum_topic_card, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		swipeLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
				android.R.color.holo_orange_light, android.R.color.holo_green_light);
		int startMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int endMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		// The spinner is moved down by the action bar height plus 50 dp, and both its start and
		// end positions get this same shift on top of their dimension margins.
		int offset = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);
		swipeLayout.setProgressViewOffset(false, startMargin + offset, offset + endMargin);
		// Lets the pull gesture start from either the list or the empty text, whichever is shown.
		swipeLayout.setSwipeableChildren(R.id.list, R.id.empty);
		if (appContext.configManager.isDarkTheme()) {
			swipeLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		} else {
			swipeLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The whole setup runs in one try, so an exception part way through is logged and the
		// remaining setup, including the first load, does not run.
		try {
			Bundle extras = getArguments();
			// getArguments must be non-null here. ARG_FORUM_ID is read only when present, so
			// forumId stays null otherwise.
			moduleId = extras.getLong("ARG_MODULE_ID");
            userName = extras.getString("ARG_USER_NAME");
            userId = extras.getString("ARG_USER_ID");
            searchQuery = extras.getString("ARG_SEARCH_QUERY");
            // Marks this module active before fetching its ForumModule, which the menus, the
            // adapter and the load task all read.
            appContext.moduleManager.setActiveModule(moduleId);
            module = appContext.forumManager.getForumModule(moduleId);
            displayMode = (DisplayMode) extras.getSerializable("ARG_DISPLAY_MODE");
            if (extras.containsKey("ARG_FORUM_ID")) {
                forumId = extras.getString("ARG_FORUM_ID");
            }
            
			View view = getView();
			emptyView = (TextView) view.findViewById(R.id.empty);
			listView = (ObservableListView) view.findViewById(R.id.list);
			
			headerCount = 0;
	        // Only these two hosts get the spacer header; in MainActivity it is 50 dp taller,
	        // giving action bar height plus 54 dp there and plus 4 dp in ForumSearchActivity.
	        if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
	            headerCount = 1;
	        	int searchTop = 0;
	        	if (getActivity() instanceof MainActivity) {
	        		searchTop = 50;
	        	}
	            // Add header
	            headerView = new View(getActivity());
	            headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, searchTop + 4)));
	            headerView.setMinimumHeight(getActionBarHeight());
	            headerView.setClickable(true);

	            listView.addHeaderView(headerView);
	        }

            // Routes up and down motion events of the list to onUpOrCancelMotionEvent.
            listView.setScrollViewCallbacks(this);
            
			floatButton = (FloatingActionButton) view.findViewById(R.id.float_action_button);

	        // The theme color string is parsed here; an unparsable value is logged and the button
	        // keeps its default colors. The pressed color is the same color darkened by 0.2.
	        try {
	        	floatButton.setColorNormal(Color.parseColor(appContext.configManager.getThemeConfig().FloatActionButtonBgColor));
	        	floatButton.setColorPressed(ColorBlender.darken(Color.parseColor(appContext.configManager.getThemeConfig().FloatActionButtonBgColor), 0.2));
	        } catch (Exception ex) {
	      	  ErrorReporter.logException(ex);
	        }
	        
	        // fabVisible only becomes true in onCreateOptionsMenu, so before the menu has been
	        // built the button starts hidden.
	        if (fabVisible)
	        {
	        	floatButton.setVisibility(View.VISIBLE);
	        	floatButton.show(false);
	        }
	        else
	        {
	        	floatButton.setVisibility(View.GONE);
	        	floatButton.hide(false);
	        }
			
			floatButton.setOnClickListener(new View.OnClickListener() {
	              @Override
	              public void onClick(View v) {
	            	  // Guests are sent to sign in; signed-in users open the new-topic screen with
	            	  // request code 4, whose result onActivityResult handles.
	            	  if (!getModule(ForumTopicFragment.this).isLoggedIn())
	            	  {
	            		    Intent intent = new Intent(appContext, ForumSignInActivity.class);
	                        intent.putExtra("ARG_MODULE_ID", moduleId);
	                        appContext.startActivity(intent);
	            	  }
	            	  else
	            	  {
	            		  	Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
	                        intent.putExtra("ARG_MODULE_ID", moduleId);
	                        intent.putExtra("ARG_FORUM_ID", getForumId(ForumTopicFragment.this));
	                        startActivityForResult(intent, 4);
	            	  }
	              }
	          });

            // ListView
	        listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			// Offers the menu built in onCreateContextMenu on a long press of a row.
			registerForContextMenu(listView);
			
			if (appContext.configManager.isDarkTheme()) {
		        //set dark
	        	emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
	        } else {
	        	emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
	        }
		
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                	// position is a list position that includes the header, so the header count is
                	// subtracted to get the adapter position that openForumAt and openTopicAt
                	// expect.
                	ForumItem item = (ForumItem) parent.getItemAtPosition(position);
                    if (item.type == ForumItem.ItemType.Forum) {
                		openForum(ForumTopicFragment.this, position - getHeaderCount(ForumTopicFragment.this));
                	} else {
                        openTopic(ForumTopicFragment.this, position - getHeaderCount(ForumTopicFragment.this));
                	}
                }
            });
            
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                public void onScroll(AbsListView view, int firstVisibleItem,
                        int visibleItemCount, int totalItemCount) {

                    // The end-of-list check runs only while paging may continue and the list has
                    // rows.
                    if (hasMore(ForumTopicFragment.this) && visibleItemCount > 0 && totalItemCount > 0) {
                        // Check if bottom has been reached
                        if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoading(ForumTopicFragment.this) && getLoadTask(ForumTopicFragment.this) != null
                    			&& getLoadTask(ForumTopicFragment.this).getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            // totalItemCount counts the header and footer too. Example: header, 20
                            // rows and footer make 22; with first 14 and 8 visible, 14 + 8 = 22
                            // and the next page is requested. A running or null task blocks this,
                            // so scrolling starts one load at a time.
                            setLoadTask(ForumTopicFragment.this, new LoadTopicsTask());
                            getLoadTask(ForumTopicFragment.this).execute();
                        }
                    }
                }
            });
			
            // The footer is added only while more pages may exist; onPostExecute removes it once
            // paging ends. It is not selectable, so a tap on it reaches no item click.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }
            
			// A FINISHED task means a load already ran on this instance, so the kept adapter is
			// attached to the new list view without fetching. A task still running is left alone,
			// as its onPostExecute fills the list.
			if (loadTask != null) {
		    	  if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
		        	  //Already Loaded
		        	  if (adapter != null) {
		        		  if (adapter.getCount() > 0) {
		        			  listView.setAdapter(adapter);
		        			  listView.setVisibility(View.VISIBLE);
		        			  emptyView.setVisibility(View.GONE);
		        		  } else {
		        			  listView.setAdapter(adapter);
		        			  listView.setVisibility(View.GONE);
		        			  emptyView.setVisibility(View.VISIBLE);
		        		  }
		        	  } else {
		        		  listView.setAdapter(adapter);
		        		  listView.setVisibility(View.GONE);
	        			  emptyView.setVisibility(View.VISIBLE);
		        	  }
		          }
		      } else {
		    	  // First creation: page is -1, so this loads page 0.
		    	  loadTask = new LoadTopicsTask();
		    	 loadTask.execute();
		      }
		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		} 
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 4 is the request code used by both new-topic launches. A sent topic from that screen
		// clears the list and reloads it from page 0.
		if (requestCode == 4 && resultCode == ForumNewTopicActivity.RESULT_SENT) {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			page = -1;
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement OnForumSelectedListener; otherwise a ClassCastException
			// naming the host is thrown and attaching fails.
			callback = (OnForumSelectedListener) activity;
		} catch (ClassCastException ex) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}
	
	/**
	 * Resolves the theme's actionBarSize attribute in pixels; -1 comes back when the attribute has
	 * no value. The typed array is recycled after the one read.
	 */
	public int getActionBarHeight() {
	    TypedValue tv = new TypedValue();
	    int[] attrs = {com.just.agentweb.R.attr.actionBarSize};
	    TypedArray array = getActivity().obtainStyledAttributes(tv.data, attrs);
	    int actionBarHeight = array.getDimensionPixelSize(0, -1);
	    array.recycle();
	    return actionBarHeight;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item events are passed to each fragment in turn, so a fragment that is not the
		// visible one returns false and lets the event go on.
		if (!getUserVisibleHint())
		    return false;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
		        .getMenuInfo();
		
		try {
		  // info.position is a list position; the header count is subtracted to reach the adapter
		  // item.
		  if (item.getItemId() == R.id.menu_toggle_subscribe) {
			  toggleSubscription(info.position - headerCount);
			  return true;
		  }
		  if (item.getItemId() == R.id.menu_share) {
			  shareTopic(info.position - headerCount); 
			  return true;
		  }
		  if (item.getItemId() == R.id.menu_jump_to_original_post) {
			  return true;
		  }
		  if (item.getItemId() == R.id.menu_jump_to_first_unread) {
			  return true;
		  }
		  if (item.getItemId() == R.id.menu_jump_to_most_recent) {
			  return true;
		  }
		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (getActivity() instanceof MainActivity) {
			mainActivity = ((MainActivity) getActivity());
		}
		appContext = ((ApplicationContext) getActivity()
				.getApplicationContext());
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The long-pressed list position is turned into an adapter position to read the title
			// for the menu header.
			ForumItem item = adapter.getItem(info.position - headerCount);
			if (item.title != null) {
				menu.setHeaderTitle(item.title);
			}
			getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu,
					menu);
			
			MenuItem menuToggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
          // The subscribe toggle is offered only to signed-in users.
          if (!module.isLoggedIn()) {
        	  menuToggleSubscribe.setVisible(false);
          }
		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_topic_option_menu, menu);

		try {
			searchMenuItem = menu.findItem(R.id.menu_search);

			// The login and host checks below set the search item's visibility again in every
			// case.
			if (appContext.settings.getSearchBarStyle() == 1) {
				searchMenuItem.setVisible(true);
			}

			// Search is hidden for guests when the module forbids guest search; otherwise only
			// MainActivity shows it and wires its SearchView to this fragment.
			if (!module.isLoggedIn()
					&& !module.isGuestSearchAllowed()) {
				searchMenuItem.setVisible(false);

			} else {
				searchMenuItem.setVisible(true);
				if (getActivity() instanceof MainActivity) {
					searchView = (SearchView) searchMenuItem.getActionView();
					setupSearchView();
					searchMenuItem.setVisible(true);
				} else {
					searchMenuItem.setVisible(false);
				}

			}

			MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
			MenuItem menuNewThread = menu.findItem(R.id.menu_new_thread);
			
			// Browse mode alone offers new topics, both from this menu item and from the floating
			// button.
			menuNewThread.setVisible(displayMode == DisplayMode.Browse);
			fabVisible = displayMode == DisplayMode.Browse;
			if (fabVisible) {
				floatButton.show(false);
			} else {
				floatButton.hide(false);
			}
			
			// Set Icon Color based on Theme
			if (ColorUtils.getContrastColorFromHex(appContext.configManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
				menuRefresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, menuRefresh, com.just.agentweb.R.color.white);

				menuNewThread.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, menuNewThread, com.just.agentweb.R.color.white);

				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
			} else {
				menuRefresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, menuRefresh, R.color.grey600);

                menuNewThread.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, menuNewThread, R.color.grey600);

				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
			}
			
			// Hidden in the options menu; subscription is toggled from the row context menu
			// instead.
			MenuItem menuToggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
			menuToggleSubscribe.setVisible(false);

		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}
	}
	
	/**
	 * Configures the search item's action view: collapsed to an icon by default, hint text,
	 * searchable info for the host activity when the search service exists, and this fragment as
	 * query and close listener.
	 */
	public final void setupSearchView() {
		try {
				searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
				searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
				searchView.setIconifiedByDefault(true);
				searchView.setQueryHint(getString(R.string.search));
			
			SearchManager searchManager = (SearchManager) appContext
					.getSystemService(Context.SEARCH_SERVICE);
			if (null != searchManager)
				searchView.setSearchableInfo(searchManager
						.getSearchableInfo(getActivity().getComponentName()));
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);

		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// A submitted query opens ForumSearchActivity for this module rather than filtering this
		// list; the expanded search item is then collapsed.
		Intent myIntent = new Intent(appContext, ForumSearchActivity.class);
        myIntent.putExtra("ARG_MODULE_ID", moduleId);
        myIntent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(myIntent);

		if (null != searchMenuItem) {
			if (searchMenuItem.isActionViewExpanded()) {
				searchMenuItem.collapseActionView();
			}
		}
		
		// true marks the submit as handled, so the SearchView does not launch its own search.
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_new_thread) {
			
			// Same flow as the floating button, except the forum id is read from the field
			// directly.
			if (!module.isLoggedIn())
  	  		{
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
	            intent.putExtra("ARG_MODULE_ID", moduleId);
	            appContext.startActivity(intent);
  	  		}
			else
			{
			    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
	            intent.putExtra("ARG_MODULE_ID", moduleId);
	            intent.putExtra("ARG_FORUM_ID", forumId);
	            startActivityForResult(intent, 4);
			}
			
		} else if (itemId == R.id.menu_refresh) {
			// Ignored while a load is running; otherwise the list is emptied and refetched from
			// page 0. Subscribed mode clears the module's subscription cache first.
			if (loadTask == null
					|| loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
				//Remove Cached List
				if (displayMode == DisplayMode.Subscribed) {
				    appContext.forumManager.clearSubscriptionCache(moduleId);
				}
				
				//Reset Adapter
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
		        }
				page = -1;
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The refresh item is enabled each time the menu is prepared.
		menu.findItem(R.id.menu_refresh).setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The screen is reported under the FeedArticleView analytics event on each resume.
		appContext.analytics.trackScreen(AnalyticsEvent.FeedArticleView);

		// When the host has an app_bar_search view, tapping it expands the search item, and the
		// view is shown only for search bar style 2.
		if (getActivity().findViewById(R.id.app_bar_search) != null) {
			final TextView focusSearch = (TextView) getActivity().findViewById(
					R.id.app_bar_search);
			focusSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchMenuItem.expandActionView();
				}
			});

			if (appContext.settings.getSearchBarStyle() == 2) {
				focusSearch.setVisibility(View.VISIBLE);
			} else {
				focusSearch.setVisibility(View.GONE);
			}
		}
		// Makes this fragment's menu items show again on resume.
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
	public boolean onClose() {
		return false;
	}

	@Override
	public void onRefresh() {
		// The swipe spinner is hidden after one second whether or not a load started; the progress
		// bar and footer show the load itself.
		handler.postDelayed(new Runnable() {
		      @Override
		      public void run() {
		    	  getSwipeLayout(ForumTopicFragment.this).setRefreshing(false);
		      }
		  }, 1000L);
		
		// Same guard and reset as the refresh menu item.
		if (loadTask == null
				|| loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {

			//Remove Cached List
			if (displayMode == DisplayMode.Subscribed) {
			    appContext.forumManager.clearSubscriptionCache(moduleId);
			}
			
			//Reset Adapter
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
	        }
			page = -1;
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}
	
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		
		// Floating Button
	    if (scrollState == ScrollState.UP) {
	    	if (fabVisible) {
    	    	if (!floatButton.isHidden()) {
    	    		floatButton.hide(true);
    	      }
	    	}
	      } else if (scrollState == ScrollState.DOWN) {
	    	  if (fabVisible) {
	    		  if (floatButton.isHidden()) {
	    			  floatButton.show(true);
	    		  }
	    	  }
	      }
			
	    // In MainActivity the toolbar follows the same direction, and uiController is told of each
	    // change.
	    if (mainActivity != null) {
	    	if (scrollState == ScrollState.UP) {
				  if (mainActivity.isToolbarVisible()) {
					  mainActivity.hideToolbar(null);
					  appContext.uiController.onToolbarHidden();
				  }
			  } else if (scrollState == ScrollState.DOWN) {
				  if (!mainActivity.isToolbarVisible()) {
					  mainActivity.showToolbar(null);
					  appContext.uiController.onToolbarShown();
				  }
			  }
		}
	}

	@Override
	public void onDownMotionEvent() {
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}
	
	/**
	 * Fades the progress bar out, and ProgressHider sets it GONE when the fade ends; nothing
	 * happens once the fragment's view is gone.
	 */
	public final void hideProgressIndicator() {
		try {
			if (getView() != null) {
				final ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
				Animation animation = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_out_fast);
				animation.setAnimationListener(new ProgressHider(progress));
				progress.startAnimation(animation);
			}
		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}
	}
	
	/**
	 * Hides the given progress bar at the end of the fade-out, so it stays visible for the length
	 * of the fade.
	 */
	public class ProgressHider implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public ProgressHider(ProgressBar progressBar) {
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
	
	/**
	 * Toggles one topic's subscription on the server. position is an adapter position; the item is
	 * read in onPreExecute, and its subscribed flag is the state the three steps share.
	 */
	public class SubscribeTask extends BackgroundTask<Void, Void, ForumApi.ActionResult> {
		public ForumItem item;
		public int position;

		public SubscribeTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// The progress bar shows for the request and is hidden again in onPostExecute.
			showProgress(ForumTopicFragment.this);

			try {
				item = getAdapter(ForumTopicFragment.this).getItem(position);
				// Missing items and forum rows cancel the task, so only topic rows reach the
				// server.
				if (item == null || item.type != ForumItem.ItemType.Topic) {
					cancel(false);
					return;
				}
			} catch (Exception ex) {
				ErrorReporter.logException(ex);
			}
		}

		@Override
		public ForumApi.ActionResult doInBackground(Void... params) {
			try {
				// The flag is flipped before the request is sent. On a failed result onPostExecute
				// flips it back and shows the error.
				if (item.subscribed) {
					item.subscribed = false;
					return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);    
				} else {
					item.subscribed = true;
					return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
				}
			} catch (Exception ex) {
				ErrorReporter.logException(ex);
			}
			// A thrown exception returns null, which onPostExecute treats as a failure.
			return null;

		}

		@Override
		public void onPostExecute(ForumApi.ActionResult result) {
			hideProgress(ForumTopicFragment.this);

			// A null or unsuccessful result restores the row's state and, while the fragment is
			// still shown, the server message when there is one, otherwise the standard error text.
			if (result == null || !result.success) {
				item.subscribed = !item.subscribed;
				// Redraws the row whose icon toggleSubscription had already changed, now back in
				// its old state.
				getAdapter(ForumTopicFragment.this).notifyDataSetChanged();
				if (isAdded() == false) {
					return;
				}
				if (result != null && !TextUtils.isEmpty(result.message)) {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Loads one page for the current display mode. onPreExecute and onPostExecute run on the UI
	 * thread and change the fragment's paging state; doInBackground only fills the fields below,
	 * which onPostExecute turns into rows.
	 */
	public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
		/**
		 * Sticky topics, fetched only on page 0 in Browse mode.
		 */
		public List<TopicInfo> topics;
		/**
		 * Announcements, fetched under the same condition as the sticky topics.
		 */
		public List<TopicInfo> announcements;
		/**
		 * Regular topics of the requested page; on page 0 onPostExecute inserts the sticky and
		 * announcement topics at its front.
		 */
		public List<TopicInfo> topicList;
		/**
		 * Subscribed forums, fetched only on page 0 of Subscribed mode and shown above the topics.
		 */
		public List<ForumInfo> forums;
		/**
		 * Server message from a StartedBy or RepliedBy result, shown as a toast when that call
		 * fails.
		 */
		public String message;
		/**
		 * Turns false only when a StartedBy or RepliedBy call reports failure.
		 */
		public boolean succeeded = true;

		public LoadTopicsTask() {
		}

		@Override
		public void onPreExecute() {
			setLoading(ForumTopicFragment.this, true);
			// A load from page 0, the first or a reload, may page on again.
			if (getPage(ForumTopicFragment.this) == -1) {
				setHasMore(ForumTopicFragment.this, true);
				// An earlier load may have removed the footer when paging ended, so it is added
				// back once on a reload.
				if (getListView(ForumTopicFragment.this).getFooterViewsCount() == 0) {
					getListView(ForumTopicFragment.this).addFooterView(getFooterView(ForumTopicFragment.this), null, false);
				}
			}
			// The full-screen progress bar shows only while there are no rows yet; later pages
			// rely on the footer.
			if (getAdapter(ForumTopicFragment.this) == null || getAdapter(ForumTopicFragment.this).getCount() == 0) {
				showProgress(ForumTopicFragment.this);
			}
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// page -1 gives 0 on the first load. page is not advanced here; onPostExecute does
				// it after a successful load.
				int loadPage = getPage(ForumTopicFragment.this) + 1;
				// Module config and session are loaded the first time a load finds them missing.
				// With no session, stored credentials sign in first when the manager is not
				// already signed in.
				if (getModule(ForumTopicFragment.this).config == null) {
					appContext.forumManager.loadModuleConfig(moduleId);
				}
				if (getModule(ForumTopicFragment.this).session == null) {
					if (!appContext.forumManager.isSignedIn()) {
						String username = appContext.credentials.getUserName(getModule(ForumTopicFragment.this));
						String password = appContext.credentials.getPassword(getModule(ForumTopicFragment.this));
						appContext.forumManager.signIn(username, password);
					}
					appContext.forumManager.loadSession(moduleId);
				}
				// Browse mode makes three requests on page 0, for sticky ("TOP"), announcement
				// ("ANN") and regular topics with an empty type, and only the regular request on
				// later pages.
				if (getDisplayMode(ForumTopicFragment.this) == DisplayMode.Browse) {
					
					// Load 
					if (loadPage == 0) {
						//Top
						topics = appContext.forumManager.getTopics(moduleId, getForumId(ForumTopicFragment.this), loadPage, getPageSize(ForumTopicFragment.this), "TOP");
						//Announcements
						announcements = appContext.forumManager.getTopics(moduleId, getForumId(ForumTopicFragment.this), loadPage, getPageSize(ForumTopicFragment.this), "ANN");	
					}
					
					//Normal
					topicList = appContext.forumManager.getTopics(moduleId, getForumId(ForumTopicFragment.this), loadPage, getPageSize(ForumTopicFragment.this), "");		
				} else if (getDisplayMode(ForumTopicFragment.this) == DisplayMode.Subscribed) {
					// Subscribed topics are paged; on page 0 the subscribed forums are synced and
					// read as well.
					topicList = appContext.forumManager.getSubscribedTopics(moduleId, loadPage, getPageSize(ForumTopicFragment.this));
					
					if (loadPage == 0) {
						appContext.forumManager.syncSubscribedForums(moduleId);
						forums = appContext.forumManager.getSubscribedForums(moduleId);
					}
				} else if (getDisplayMode(ForumTopicFragment.this) == DisplayMode.Participated) {
					topicList = appContext.forumManager.getParticipatedTopics(moduleId, loadPage, getPageSize(ForumTopicFragment.this), getUserName(ForumTopicFragment.this), getUserId(ForumTopicFragment.this));	
				} else if (getDisplayMode(ForumTopicFragment.this) == DisplayMode.Unread) {
					topicList = appContext.forumManager.getUnreadTopics(moduleId, loadPage, getPageSize(ForumTopicFragment.this));	
				} else if (getDisplayMode(ForumTopicFragment.this) == DisplayMode.Timeline) {
					topicList = appContext.forumManager.getLatestTopics(moduleId, loadPage, getPageSize(ForumTopicFragment.this));	
				} else if (getDisplayMode(ForumTopicFragment.this) == DisplayMode.StartedBy) {
					// These two modes take no page index and return one result carrying success
					// and message, so paging is switched off right after.
					ForumApi.ApiResult result = appContext.forumManager.getTopicsStartedBy(moduleId, getUserName(ForumTopicFragment.this), getUserId(ForumTopicFragment.this));	
					if (result != null) {
						topicList = (List<TopicInfo>) result.data;
						succeeded = result.success;
						message = result.message;
					}    
					setHasMore(ForumTopicFragment.this, false);
				} else if (getDisplayMode(ForumTopicFragment.this) == DisplayMode.RepliedBy) {
					ForumApi.ApiResult result = appContext.forumManager.getTopicsRepliedBy(moduleId, getUserName(ForumTopicFragment.this), getUserId(ForumTopicFragment.this));	
					if (result != null) {
						topicList = (List<TopicInfo>) result.data;
						succeeded = result.success;
						message = result.message;
					}    
					setHasMore(ForumTopicFragment.this, false);
				} else if (getDisplayMode(ForumTopicFragment.this) == DisplayMode.Search) {
					// Search mode pages through results for the query from ARG_SEARCH_QUERY. A
					// mode matching none of the branches leaves topicList null, which
					// onPostExecute shows as an empty list.
					topicList = appContext.forumManager.searchTopics(moduleId, loadPage, getPageSize(ForumTopicFragment.this), getSearchQuery(ForumTopicFragment.this));	
				}

			} catch (Exception ex) {
				ErrorReporter.logException(ex);
				// Any exception ends the load with FALSE, which onPostExecute turns into the
				// standard error toast.
				return Boolean.FALSE;
			}

			return Boolean.TRUE;
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPostExecute(Boolean result) {
			try {
				// The load is over whatever its outcome, so scrolling may start the next one.
				setLoading(ForumTopicFragment.this, false);
				// A detached fragment gets no UI changes, and page is not advanced, so the results
				// are dropped.
				if (isAdded() == false) {
					return;
				}

				// After a failed StartedBy or RepliedBy call, any server message is shown and the
				// current list is shown or hidden as it stands. The page is not advanced.
				if (!succeeded) {
					if (!TextUtils.isEmpty(message)) {
						Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
					}
					
					if (getAdapter(ForumTopicFragment.this) != null && getAdapter(ForumTopicFragment.this).getCount() > 0) {
						getEmptyView(ForumTopicFragment.this).setVisibility(View.GONE);
						getListView(ForumTopicFragment.this).setVisibility(View.VISIBLE);
					} else {
						getEmptyView(ForumTopicFragment.this).setVisibility(View.VISIBLE);
						getListView(ForumTopicFragment.this).setVisibility(View.GONE);
					}
					
					hideProgress(ForumTopicFragment.this);
					return;
				}

				// Reached only with succeeded true. When neither topics nor forums came back, the
				// empty text shows and the page counter stays as it was.
				if (result != null && result) {
					// Load Success

					if (topicList == null && forums == null) {
						// Nothing loaded
						getListView(ForumTopicFragment.this).setVisibility(View.GONE);
						getEmptyView(ForumTopicFragment.this).setVisibility(View.VISIBLE);
						hideProgress(ForumTopicFragment.this);
						return;
					}

					// Advance page
					nextPage(ForumTopicFragment.this);
					
					// Add Top & Announcements (Only from first page)
					if (getPage(ForumTopicFragment.this) == 0) {
						// Add Top
						if (topics != null && topics.size() > 0) {
							// After nextPage, page 0 means this was the first page. Each sticky
							// topic is flagged and inserted at index 0, so their order reverses:
							// top topics A, B end up as B, A ahead of the regular ones. Deleted
							// ones are skipped.
							for (TopicInfo topic : topics) {
								if (topic.deleted)
								  continue;
								
								topic.sticky = true;
								topicList.add(0, topic);
							}
						}
						
						// Add Announcements
						if (announcements != null && announcements.size() > 0) {
							// Announcements are inserted after the sticky topics in the same way,
							// so they end up above them, also in reverse order.
							for (TopicInfo topic : announcements) {
								if (topic.deleted)
									  continue;
								topic.announcement = true;
								topicList.add(0, topic);
							}
						}
					}
					
					// Rows are built fresh for this page: forums first, then each topic, with the
					// TopicInfo fields copied onto a ForumItem.
					List<ForumItem> forumItems = new ArrayList<>();
					
					// Add Subscribed Forum Items to Top
					if (forums != null && forums.size() > 0) {
						// Forum rows carry only id, name and the new-post flag; getView draws them
						// with the forum row layout.
						for (ForumInfo forum : forums) {
							ForumItem item = new ForumItem();
							item.type = ForumItem.ItemType.Forum;
							item.forumId = forum.id;
							item.forumName = forum.name;
							item.newPost = forum.newPost;
							forumItems.add(item);
						}
					}

					// Add Topic Items
					for (TopicInfo topic : topicList) {
						ForumItem item = new ForumItem();
						item.type = ForumItem.ItemType.Topic;
						item.forumId = topic.forumId;
						item.topicId = topic.topicId;
						item.title = topic.title;
						item.sticky = topic.sticky;
						item.announcement = topic.announcement;
						item.closed = topic.closed;
						item.deleted = topic.deleted;
						item.replyCount = topic.replyCount;
						item.newPost = topic.newPost;
						item.viewCount = topic.viewCount;
						item.authorName = topic.authorName;
						item.authorDisplayName = topic.authorDisplayName;
						item.authorLogin = topic.authorLogin;
						item.likeCount = topic.likeCount;
						item.lastReplyTime = topic.lastReplyTime;
						item.postTime = topic.postTime;
						item.shortContent = topic.shortContent;
						item.avatarUrl = topic.avatarUrl;
						item.subscribed = topic.subscribed;
						item.canReply = topic.canReply;
						item.canDelete = topic.canDelete;
						item.canClose = topic.canClose;
						item.canStick = topic.canStick;
						item.canMove = topic.canMove;
						item.canRename = topic.canRename;
						item.canApprove = topic.canApprove;
						forumItems.add(item);
					}

					// The first successful load creates the adapter with the row layout for the
					// theme; later pages are appended. A kept adapter is attached to a rebuilt
					// list that has none yet.
					if (getAdapter(ForumTopicFragment.this) == null) {
						if (appContext.configManager.isDarkTheme()) {
							setAdapter(ForumTopicFragment.this, new TopicAdapter(appContext, R.layout.forum_topic,
									forumItems, R.layout.forum_topic_item_card_dark));
						} else {
							setAdapter(ForumTopicFragment.this, new TopicAdapter(appContext, R.layout.forum_topic,
									forumItems, R.layout.forum_topic_item_card_light));
						}
						
						getListView(ForumTopicFragment.this).setAdapter(getAdapter(ForumTopicFragment.this));
					} else {
						getAdapter(ForumTopicFragment.this).addAll(forumItems);
						if (getListView(ForumTopicFragment.this).getAdapter() == null) {
							getListView(ForumTopicFragment.this).setAdapter(getAdapter(ForumTopicFragment.this));
						}
					}

					// On page 0 of Browse this size includes the inserted sticky and announcement
					// topics. Example with pageSize 20: 18 regular plus 2 sticky make 20, so
					// hasMore stays true.
					if (topicList.size() < getPageSize(ForumTopicFragment.this)) {
						// No more to load
						setHasMore(ForumTopicFragment.this, false);
					}

					// With paging over the loading row is removed; a reload from page -1 adds it
					// back in onPreExecute.
					if (!hasMore(ForumTopicFragment.this)) {
						getListView(ForumTopicFragment.this).removeFooterView(getFooterView(ForumTopicFragment.this));
					}

					if (getAdapter(ForumTopicFragment.this) == null || getAdapter(ForumTopicFragment.this).getCount() == 0) {
						getListView(ForumTopicFragment.this).setVisibility(View.GONE);
						getEmptyView(ForumTopicFragment.this).setVisibility(View.VISIBLE);
					} else {
						getListView(ForumTopicFragment.this).setVisibility(View.VISIBLE);
						getEmptyView(ForumTopicFragment.this).setVisibility(View.GONE);
					}
					
					// Only after the first page does the list move to the first row below the
					// header, so appended pages keep the scroll position.
					if (getPage(ForumTopicFragment.this) == 0) {
						getListView(ForumTopicFragment.this).setSelectionAfterHeaderView();
					}

					hideProgress(ForumTopicFragment.this);
				} else {
					// doInBackground returned FALSE after an exception; the page counter is left
					// as it was.
					Toast.makeText(getActivity(),
							getString(R.string.standard_error_message), Toast.LENGTH_LONG)
							.show();
					// Rows already loaded stay shown, so scrolling to the end tries the page again.
					if (getAdapter(ForumTopicFragment.this) == null || getAdapter(ForumTopicFragment.this).getCount() == 0) {
						getListView(ForumTopicFragment.this).setVisibility(View.GONE);
						getEmptyView(ForumTopicFragment.this).setVisibility(View.VISIBLE);
					}
					hideProgress(ForumTopicFragment.this);
				}

			} catch (Exception ex) {
				ErrorReporter.logException(ex);
			} 
		}
	}
	
	/**
     * Adapter for forum and topic rows.
     */
    public class TopicAdapter extends ArrayAdapter<ForumItem> {

    	/**
    	 * The cast requires the application object to be an ApplicationContext; getView reads the
    	 * theme setting from it.
    	 */
    	public ApplicationContext appContext;
    	/**
    	 * Topic row layout chosen for the theme when the adapter was created; forum rows choose
    	 * their own layout in getView.
    	 */
    	public int layoutResId;
    	public LayoutInflater inflater;

        public TopicAdapter(Context context, int textViewResourceId,
        		List<ForumItem> objects, int layoutResId) {
            // textViewResourceId goes to ArrayAdapter, while getView below inflates its own
            // layouts.
            super(context, textViewResourceId, objects);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getViewTypeCount() {
        	// Two view types, so the list only recycles a row into a row of the same kind, forum
        	// or topic.
        	return 2;
        }
        
        @Override
        public int getItemViewType(int position) {
        	// The type is the ItemType ordinal, which must stay below getViewTypeCount. It reads
        	// through the fragment's adapter field, which holds this adapter once set.
        	return getAdapter(ForumTopicFragment.this).getItem(position).type.ordinal();
        }

        /* (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Forum rows: the view is reused through its ViewHolder tag, the name is set, and
        	// title and icon are dimmed to the footer color when the module supports new-post
        	// flags, the user is signed in and the forum has no new posts.
        	if (this.getItemViewType(position) == ForumItem.ItemType.Forum.ordinal()) {
        		try {
					ViewHolder holder;
					if (convertView == null) {
						if (appContext.configManager.isDarkTheme()) {
							convertView = inflater.inflate(R.layout.forum_browse_item_card_dark,
									null, false);
						} else {
							convertView = inflater.inflate(R.layout.forum_browse_item_card_light,
									null, false);
						}
						holder = new ViewHolder();
						holder.icon = (ImageView) convertView.findViewById(com.just.agentweb.R.id.icon);
						holder.title = (TextView) convertView.findViewById(com.just.agentweb.R.id.title);
						
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					
					ForumItem item = getAdapter(ForumTopicFragment.this).getItem(position);
					holder.title.setText(item.forumName);
					
					  if (appContext.configManager.isDarkTheme()) {
					   if (getModule(ForumTopicFragment.this).supportsNewPostFlag() && getModule(ForumTopicFragment.this).isLoggedIn() && item.newPost == false) {
					    holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					    holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
					   } else {
						holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
					   }
					  } else {
					   if (getModule(ForumTopicFragment.this).supportsNewPostFlag() && getModule(ForumTopicFragment.this).isLoggedIn() && item.newPost == false) {
					    holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					    holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
					   } else {
					    holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					    holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
					   }
					  }
				} catch (Exception ex) {
					ErrorReporter.logException(ex);
				}

        	} else {
        		// Topic rows: a new view is inflated from layoutResId and its child views cached
        		// in a ViewHolder; a recycled view of the same type brings its holder back through
        		// the tag.
        		try {
					ViewHolder holder;
					if (convertView == null) {
						convertView = inflater.inflate(layoutResId,
								null, false);
						holder = new ViewHolder();
						holder.topicTitle = (TextView) convertView.findViewById(R.id.topictitle);
						holder.replyCount = (TextView) convertView.findViewById(R.id.reply_num);
						holder.replyIcon = (ImageView) convertView.findViewById(R.id.reply_icon);
						holder.breaker = (ImageView) convertView.findViewById(R.id.breaker);
						holder.likeCount = (TextView) convertView.findViewById(R.id.like_num);
						holder.likeIcon = (ImageView) convertView.findViewById(R.id.like_icon);
						holder.breaker3 = (ImageView) convertView.findViewById(R.id.breaker3);
						holder.viewCount = (TextView) convertView.findViewById(R.id.view_num);
						holder.viewIcon = (ImageView) convertView.findViewById(R.id.view_icon);
						holder.breaker2 = (ImageView) convertView.findViewById(R.id.breaker2);
						holder.subscribeIcon = (ImageView) convertView.findViewById(R.id.subscribe_icon);
						holder.topicAuthor = (TextView) convertView.findViewById(R.id.topicauthor);
						holder.shortContent = (TextView) convertView.findViewById(R.id.shortcontent);
						holder.topicTime = (TextView) convertView.findViewById(R.id.topictime);
						holder.userIcon = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
						holder.stickyIcon = (ImageView) convertView.findViewById(R.id.topic_sticky);
						holder.annIcon = (ImageView) convertView.findViewById(R.id.topic_ann);
						holder.closeIcon = (ImageView) convertView.findViewById(R.id.close);
						holder.forumTitleLayout = (RelativeLayout) convertView.findViewById(R.id.forumtitle_lay);
						holder.forumTitle = (TextView) convertView.findViewById(R.id.forumtitle);
						
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					
					ForumItem item = getAdapter(ForumTopicFragment.this).getItem(position);
					
					 if (appContext.configManager.isDarkTheme()) {
						  // Titles of read topics are dimmed like forum rows: footer color when
						  // new-post flags are supported, the user is signed in and newPost is
						  // false, otherwise the title color.
						  if (getModule(ForumTopicFragment.this).supportsNewPostFlag() && getModule(ForumTopicFragment.this).isLoggedIn() && item.newPost == false) {
							   holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
							   } else {
								holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						  }
						 } else {
						  if (getModule(ForumTopicFragment.this).supportsNewPostFlag() && getModule(ForumTopicFragment.this).isLoggedIn() && item.newPost == false) {
							   holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
							  } else {
							   holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
							  }
						 	}
				
					// Strike-through is set or cleared as a bit in the paint flags, so a recycled
					// view does not keep it from a deleted topic.
					if (item.deleted) {
						holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
					}
					
					holder.topicTitle.setText(item.title);
					
					if (appContext.configManager.isDarkTheme()) {
						holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					} else {
						holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					}
					
					// The author falls back from authorName to authorDisplayName to authorLogin,
					// and to empty text when all three are null.
					String authorName = item.authorName;
					if (authorName == null) {
						authorName = item.authorDisplayName;
					}
					if (authorName == null) {
						authorName = item.authorLogin;
					}
					
					if (authorName == null) {
						holder.topicAuthor.setText("");
					} else {
						holder.topicAuthor.setText(authorName);
					}
					
					// Counts of zero or less hide both the number and its icon; likes also hide
					// their separator breaker3.
					if (item.viewCount > 0) {
						holder.viewCount.setText(String.valueOf(item.viewCount));
						holder.viewCount.setVisibility(View.VISIBLE);
						holder.viewIcon.setVisibility(View.VISIBLE);
					} else {
						holder.viewCount.setVisibility(View.GONE);
						holder.viewIcon.setVisibility(View.GONE);
					}
					
					if (item.replyCount > 0) {
						holder.replyCount.setText(String.valueOf(item.replyCount));
						holder.replyCount.setVisibility(View.VISIBLE);
						holder.replyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.replyCount.setVisibility(View.GONE);
						holder.replyIcon.setVisibility(View.GONE);
					}
					
					if (item.likeCount > 0) {
						holder.likeCount.setText(String.valueOf(item.likeCount));
						holder.likeCount.setVisibility(View.VISIBLE);
						holder.likeIcon.setVisibility(View.VISIBLE);
						holder.breaker3.setVisibility(View.VISIBLE);
					} else {
						holder.likeCount.setVisibility(View.GONE);
						holder.likeIcon.setVisibility(View.GONE);
						holder.breaker3.setVisibility(View.GONE);
					}
					
					// The time shown is the last reply, or the post time when there is no reply
					// time. Same-day dates show a time and older ones a date, both in the device
					// time zone; with neither date the view stays visible with empty text.
					Date itemDate = item.lastReplyTime;
					if (itemDate == null) {
						itemDate = item.postTime;
					}
					if (itemDate != null) {
						holder.topicTime.setVisibility(View.VISIBLE);
						if ((DateUtils.isSameDay(itemDate, new Date())))
						{
							holder.topicTime.setText(DateUtils.formatTime(appContext, itemDate, TimeZone.getDefault()));
						}
						else
						{
							holder.topicTime.setText(DateUtils.formatDate(appContext, itemDate, TimeZone.getDefault()));
						}
						
					} else {
						holder.topicTime.setVisibility(View.VISIBLE);
						holder.topicTime.setText("");
					}
					
					if (item.shortContent != null && item.shortContent.length() > 0) {
						holder.shortContent.setText(item.shortContent);
						holder.shortContent.setVisibility(View.VISIBLE);
					} else {
						holder.shortContent.setVisibility(View.GONE);
					}
					
					// A non-empty avatar URL is loaded into the image view; otherwise the theme's
					// default avatar is shown.
					if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
						Uri uri = Uri.parse(item.avatarUrl);
						holder.userIcon.setImageURI(uri);
					} else {
						if (appContext.configManager.isDarkTheme()) {
							holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.userIcon.setImageResource(R.drawable.default_avatar_light);
						}
					}
					
					if (item.closed) {
						holder.closeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.closeIcon.setVisibility(View.GONE);
					}
			
					if (item.sticky) {
						holder.stickyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.stickyIcon.setVisibility(View.GONE);
					}
					
					if (item.announcement) {
						holder.annIcon.setVisibility(View.VISIBLE);
					} else {
						holder.annIcon.setVisibility(View.GONE);
					}
						
					// Check Breaker
					holder.breaker.setVisibility(View.GONE);
					holder.breaker2.setVisibility(View.GONE);
					int counts = 0;
					if (holder.replyCount.getVisibility() == View.VISIBLE)
					{
						counts += 1;
					}
					
					if (holder.viewCount.getVisibility() == View.VISIBLE)
					{
						counts += 1;
					}
					
					if (holder.topicTime.getVisibility() == View.VISIBLE)
					{
						counts += 1;
					}
					
					if (counts == 3)
					{
						holder.breaker.setVisibility(View.VISIBLE);
						holder.breaker2.setVisibility(View.VISIBLE);
					}	
					else if (counts == 2)
					{
						if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE)
						{
							holder.breaker.setVisibility(View.VISIBLE);
							holder.breaker2.setVisibility(View.GONE);
						}
						else
						{
							holder.breaker.setVisibility(View.GONE);
							holder.breaker2.setVisibility(View.VISIBLE);
						}
					}
					
					// Subscription marker
					if (item.subscribed) {
						holder.subscribeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.subscribeIcon.setVisibility(View.GONE);
					}
									
				} catch (Exception ex) {
					ErrorReporter.logException(ex);
				}
        	}
			return convertView;
        }
    }
    
    /**
     * Cached child views of one row. Forum rows fill only title and icon; topic rows fill the
     * rest.
     */
    public class ViewHolder {
		public TextView topicTitle;
		public TextView topicAuthor;
		public TextView replyCount;
		public ImageView replyIcon;
		public ImageView breaker;
		public TextView likeCount;
		public ImageView likeIcon;
		public ImageView breaker3;
		public TextView viewCount;
		public ImageView viewIcon;
		public ImageView breaker2;
		public ImageView subscribeIcon;
		public SimpleDraweeView userIcon;
		public TextView shortContent;
		public TextView topicTime;
		public ImageView stickyIcon;
		public ImageView annIcon;
		public ImageView closeIcon;
		public RelativeLayout forumTitleLayout;
		public TextView forumTitle;
		public TextView title;
		public ImageView icon;
	}
	 
	/**
	 * position is an adapter position; the tapped forum row's forum is opened with "-1" as
	 * rootForumId.
	 */
	public final void openForumAt(int position) {
		try {
			ForumItem item = adapter.getItem(position);
			openChildForum(moduleId, item.forumId, "-1");
		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		} 
	}
	
	/**
	 * Opens a forum as a topic list when it is not a category and no forum of the module names it
	 * as parent, or when forumId is the rootForumId string passed in; otherwise as a
	 * ForumBrowseFragment. A forum the manager cannot find opens nothing.
	 */
	public void openChildForum(Long pModuleId, String forumId, String rootForumId) {
		try {
	          ForumModule forumModule = appContext.forumManager.getForumModule(pModuleId);
	          // Get Forum Info
	          ForumInfo forumInfo = appContext.forumManager.getForum(pModuleId, forumId);
	          if (forumInfo == null) {
	              return;
	          }
	          
	          boolean opensBrowse = false;
	          // Check whether the forum has child forums
	          if (forumInfo.isCategory) {
	              opensBrowse = true;
	          } else {
	              // Each forum's parentId must be non-null here; finding one child is enough to
	              // choose the browse screen.
	              for (ForumInfo inner : forumModule.forums) {
	                  if (inner.parentId.equals(forumId)) {
	                	  opensBrowse = true;
	                      break;
	                  }
	              }
	          }
	          
	          if (opensBrowse == false || rootForumId == forumId) {
	              // Topic Fragment
	             ForumTopicFragment topicFragment = new ForumTopicFragment();

	             Bundle args = new Bundle();
	             args.putString("ARG_FORUM_ID", forumId);
	             args.putLong("ARG_MODULE_ID", pModuleId);
	             args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
	             topicFragment.setArguments(args);

	             // getParentFragment must be non-null, so this fragment has to be nested. The new
	             // screen goes on the back stack, and commitAllowingStateLoss lets the commit go
	             // through even after state has been saved.
	             FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();

	             // Replace whatever is in the fragment_container view with this
	             // fragment,
	             // and add the transaction to the back stack so the user can
	             // navigate back
	             transaction.replace(R.id.forum_topic_root_frame, topicFragment, "ForumTopicFragment");
	             transaction.addToBackStack("ForumTopicFragment");
	             transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

	             // Commit the transaction
	             transaction.commitAllowingStateLoss();
	         } else {
	             // Forum Fragment
	             ForumBrowseFragment browseFragment = new ForumBrowseFragment();

	             Bundle args = new Bundle();
	             // The browse screen takes its own argument keys, ForumId and ModuleId, not the
	             // ARG_ keys used for the topic list.
	             args.putString("ForumId", forumId);
	             args.putLong("ModuleId", pModuleId);
	             browseFragment.setArguments(args);

	             FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();

	             // Replace whatever is in the fragment_container view with this
	             // fragment,
	             // and add the transaction to the back stack so the user can
	             // navigate back
	             transaction.replace(R.id.forum_browse_root_frame, browseFragment, "ForumBrowseFragment");
	             transaction.addToBackStack("ForumBrowseFragment");
	             transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

	             // Commit the transaction
	             transaction.commitAllowingStateLoss();
	         }
		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}
		
	}

	/**
	 * Implemented by the host activity; receives the module, forum and topic ids of a tapped topic
	 * row.
	 */
	public interface OnForumSelectedListener {
		void onForumSelected(Long moduleId, String forumId,
				String topicId);
	}

	/**
	 * position is an adapter position; missing items and forum rows are ignored, and topics go to
	 * the host through callback.
	 */
	public final void openTopicAt(int position) {
		try {
			ForumItem item = adapter.getItem(position);
			if (item == null) {
				return;
			}
			if (item.type != ForumItem.ItemType.Topic) {
				return;
			}

			// Keep the selected item in the shared cache
			appContext.cache.forumItem = item;
			callback.onForumSelected(moduleId, item.forumId, item.topicId);
		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}
	}
	
	/**
	 * Shares a topic as plain text: the subject is the title, and the text is the title, a blank
	 * line and the URL that ForumApi builds for the module. Errors as well as exceptions are
	 * caught and logged.
	 */
	public final void shareTopic(int position) {
		try {
			//Get topic
			ForumItem item = adapter.getItem(position);
			if (item == null) {
				 return;
			}
			if (item.type != ForumItem.ItemType.Topic) {
				 return;
			}
			
			String topicUrl = ForumApi.getTopicUrl(module, item.topicId, item.title, item.forumId, item.announcement);
			Intent sharingIntent = new Intent();
			sharingIntent.setAction(Intent.ACTION_SEND);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + topicUrl);
			sharingIntent.setType("text/plain");
			startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
		} catch (Exception ex) {
			ErrorReporter.logException(ex);
			} catch (Error ex) {
				ErrorReporter.logError(ex);
			}
	}

	/**
	 * Shows the progress bar at once; a missing view is logged.
	 */
	public final void showProgressIndicator()
	{
		try {
			((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
    	} catch (Exception ex) {
    		ErrorReporter.logException(ex);
    	}
	}
	
	/**
	 * The subscribe icon of an on-screen row changes at once, before SubscribeTask sends the
	 * request. position is an adapter position; the row's list position counts the header.
	 */
	public final void toggleSubscription(int position)
	{
		try {
			ForumItem item = adapter.getItem(position);
			if (item.subscribed) {
				View childView = getChildViewAt(position + headerCount);
	    		 ImageView subscribeImageView = (ImageView) childView.findViewById(R.id.subscribe_icon);
	    			subscribeImageView.setVisibility(View.GONE);
	        } else {
	        	View childView = getChildViewAt(position + headerCount);
	   		 ImageView subscribeImageView = (ImageView) childView.findViewById(R.id.subscribe_icon);
	   			subscribeImageView.setVisibility(View.VISIBLE);
	        }
			// SubscribeTask reads the same item by this position and flips its flag to match the
			// icon just changed.
			new SubscribeTask(position).execute();

    	} catch (Exception ex) {
    		ErrorReporter.logException(ex);
    		} catch (Error ex) {
				ErrorReporter.logError(ex);
			}
	}
	
	/**
	 * Maps a list position to the child view on screen. Children are indexed from the first
	 * visible position, so position 12 with first visible 9 is child 3; off-screen positions give
	 * null.
	 */
	public final View getChildViewAt(int position) {
        View childView = null;
        try {
	        int firstPosition = listView.getFirstVisiblePosition();
	        int lastPosition = listView.getLastVisiblePosition();
	
	        if ((position >= firstPosition) && (position <= lastPosition)) {
	        	childView = listView.getChildAt(position - firstPosition);
	        }
	        
	        return childView;
    } catch (Exception ex) {
		ErrorReporter.logException(ex);
	}
	
	return null;
    }

	/**
	 * Static accessors through which the inner tasks, the adapter and the listeners read and write
	 * this fragment's fields.
	 */
	public static DisplayMode getDisplayMode(ForumTopicFragment fragment) {
		return fragment.displayMode;
	}

	public static int getPageSize(ForumTopicFragment fragment) {
		return fragment.pageSize;
	}

	public static String getUserName(ForumTopicFragment fragment) {
		return fragment.userName;
	}

	public static String getUserId(ForumTopicFragment fragment) {
		return fragment.userId;
	}

	public static String getSearchQuery(ForumTopicFragment fragment) {
		return fragment.searchQuery;
	}

	public static TextView getEmptyView(ForumTopicFragment fragment) {
		return fragment.emptyView;
	}

	public static int getHeaderCount(ForumTopicFragment fragment) {
		return fragment.headerCount;
	}

	public static ObservableListView getListView(ForumTopicFragment fragment) {
		return fragment.listView;
	}

    public static View getFooterView(ForumTopicFragment fragment) {
        return fragment.footerView;
    }

	/**
	 * Both take adapter positions; the list click listener subtracts the header count before
	 * calling them.
	 */
	public static void openForum(ForumTopicFragment fragment, int position) {
		fragment.openForumAt(position);
	}

	public static void openTopic(ForumTopicFragment fragment, int position) {
		fragment.openTopicAt(position);
	}

	public static boolean hasMore(ForumTopicFragment fragment) {
		return fragment.hasMore;
	}

	/**
	 * Returns the value it stored, as the other setters below do.
	 */
	public static boolean setHasMore(ForumTopicFragment fragment, boolean flag) {
		fragment.hasMore = flag;
		return flag;
	}

	public static boolean isLoading(ForumTopicFragment fragment) {
		return fragment.loading;
	}

	public static boolean setLoading(ForumTopicFragment fragment, boolean flag) {
		fragment.loading = flag;
		return flag;
	}

	public static LoadTopicsTask getLoadTask(ForumTopicFragment fragment) {
		return fragment.loadTask;
	}

	public static LoadTopicsTask setLoadTask(ForumTopicFragment fragment, LoadTopicsTask pLoadTask) {
		fragment.loadTask = pLoadTask;
		return pLoadTask;
	}

	public static MultiSwipeRefreshLayout getSwipeLayout(ForumTopicFragment fragment) {
		return fragment.swipeLayout;
	}

	public static ForumModule getModule(ForumTopicFragment fragment) {
		return fragment.module;
	}

	public static String getForumId(ForumTopicFragment fragment) {
        return fragment.forumId;
    }

	public static void hideProgress(ForumTopicFragment fragment) {
		fragment.hideProgressIndicator();
	}

	public static void showProgress(ForumTopicFragment fragment) {
		fragment.showProgressIndicator();
	}

	public static TopicAdapter getAdapter(ForumTopicFragment fragment) {
		return fragment.adapter;
	}

	public static TopicAdapter setAdapter(ForumTopicFragment fragment, TopicAdapter pAdapter) {
		fragment.adapter = pAdapter;
		return pAdapter;
	}

	public static int getPage(ForumTopicFragment fragment) {
		return fragment.page;
	}

	/**
	 * Post-increment: the page before the step is returned, so a page of -1 gives back -1 and
	 * leaves page at 0.
	 */
	public static int nextPage(ForumTopicFragment fragment) {
		return fragment.page++;
	}
}
