/*
 * Shows one level of a forum tree for a module as a tappable list. A background load fetches the
 * module's forums when none are held, then keeps only those whose parent id matches the current
 * level. A tap opens a link, pushes another browse level, or opens a topic list; each new screen
 * goes on the parent fragment's child back stack. The refresh menu item and swipe-to-refresh clear
 * the cached data and run the load again. The fragment's arguments must hold ModuleId, and may
 * hold ForumId, before onActivityCreated reads them; scrolling hides or shows the toolbar, and
 * submitting a search opens a separate search screen.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.kpop.news.today212411.R;

import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumModule;
import app.core.helper.BackgroundTask;
import app.main.helper.ForumTitleFormatter;
import app.core.helper.MenuIconTinter;
import app.core.common.enums.DisplayMode;
import app.core.util.ColorUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorReporter;

/**
 * Serves as its own listener for search query and close events, swipe refresh, and list scroll
 * callbacks, so all of them act on the same fields.
 */
public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks
{
    public MainActivity mainActivity;
    public View headerView;
    /**
     * Created with the fragment and used only to post the delayed stop of the swipe-refresh
     * spinner.
     */
    public final Handler handler = new Handler();

    public ObservableListView listView;
    public ForumBrowseAdapter adapter;
    public LoadForumTask loadTask;
    /**
     * Id of the level being listed; "-1" means the top level. onPostExecute may replace it with
     * the id of a parent that is missing from the list.
     */
    public String forumId;
    /**
     * Backs the adapter. Each load clears it and refills it in place rather than creating a new
     * list, after the first load.
     */
    public List<ForumInfo> filteredItems;
    public TextView emptyView;
    public long moduleId;
    public Module module;
    public ForumModule forumModule;
    public ApplicationContext app;
    /**
     * Index into the adapter of the last tapped row, which is the list position minus one because
     * of the header row.
     */
    public int position;
    /**
     * Null at the top level. Otherwise it is the forum this level was opened for; it supplies the
     * title and is listed first when it is not a category.
     */
    public ForumInfo selectedForum;
    public SearchView searchView;
    /**
     * Stays null until onCreateOptionsMenu runs; the app bar search click listener set in onResume
     * expands it.
     */
    public MenuItem searchMenuItem = null;
    public MultiSwipeRefreshLayout swipeRefresh;

    /**
     * Caches one row's title and icon views; each row view stores it as its tag, so a recycled row
     * skips the view lookups.
     */
    public class ViewHolder {
        public TextView title;
        public ImageView icon;
    }

    /**
     * Starts at the top level. onActivityCreated sets these fields again from the arguments.
     */
    public ForumBrowseFragment()
    {
        // Required empty public constructor
        this.forumId = "-1";
        selectedForum = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try
        {
            ForumSelectionListener forumSelectionListener = (ForumSelectionListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never called for this fragment.
        this.setHasOptionsMenu(true);

        // mainActivity is needed by the scroll callbacks to hide or show the toolbar; app gives
        // access to the module, forum, config and settings managers.
        mainActivity = (MainActivity) getActivity();
        app = (ApplicationContext) getActivity().getApplicationContext();
    }

    public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.forum_browse, null);
    }

    /**
     * Any exception, including a missing arguments bundle, is logged, and the setup after it is
     * skipped.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle args = getArguments();
            moduleId = args.getLong("ModuleId");
            module =  app.moduleManager.getModule(moduleId);
            forumModule =  app.forumManager.getForumModule(moduleId);
            // When ForumId is absent the fragment lists the top level.
            if (args.containsKey("ForumId")) {
                String id = args.getString("ForumId");
                forumId = id;
                selectedForum =  app.forumManager.getForum(moduleId, id);
            } else {
                forumId = "-1";
                selectedForum = null;
            }

            View view = getView();
            listView = (ObservableListView) view.findViewById(R.id.list);

            //padding that go below status bar and info bar
            headerView = new View(getActivity());
            // The header is as tall as the action bar plus 54 dp, so the first row starts below
            // the toolbar. For example, a 112 px action bar with 54 dp at density 2 (108 px) gives
            // a 220 px header.
            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(app, 54)));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            // This header row takes list position 0, so every data row sits one position after its
            // adapter index.
            listView.addHeaderView(headerView);
            // The list stays hidden until a load result decides between the list and the empty
            // view.
            listView.setVisibility(View.GONE);
            listView.setScrollViewCallbacks(this);

            emptyView = (TextView)view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (app.configManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            }
            else{
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                    // Maps a list position to an adapter index; for example, tapping position 3
                    // selects item 2.
                    position = pos - 1;
                    openItem(pos - 1);
                }
            });


            // Fields outlive the view, so when the view is rebuilt after a finished load, the
            // earlier adapter is attached again without reloading. While a load is still running,
            // nothing is done here, and its onPostExecute fills the list.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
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
                loadTask = new LoadForumTask();
                loadTask.execute();
            }

            setUserVisibleHint(true);
        }
        catch (Exception ex)
        {
            ErrorReporter.logException(ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The swipe container can start a refresh from either the list or the empty view, so a
        // pull still works when the list is hidden.
        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        int startMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int endMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner starts at startMargin plus the action bar height plus 50 dp and ends at that
        // height plus endMargin, so it appears below the toolbar and the header.
        int actionBarHeight = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50F);
        swipeRefresh.setProgressViewOffset(false, startMargin + actionBarHeight, actionBarHeight + endMargin);

        if (app.configManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        }
        else{
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Search stays visible only if the module allows guest search or the user is logged in. The
     * search view is wired up only in that case, and both icons are tinted to contrast with the
     * action bar colour.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try
        {
            final MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            // This item is kept in a field because the app bar search view set up in onResume
            // expands it.
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (app.settings.getSearchBarStyle() == 1)
            {
                searchMenuItem.setVisible(true);
            }
            if (!forumModule.isGuestSearchAllowed() && !forumModule.isLoggedIn())
            {
                searchMenuItem.setVisible(false);
            }
            else
            {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
            }
            // A white contrast colour selects white icons. Any other selects grey600 icons.
            if (ColorUtils.getContrastColorFromHex(app.configManager.getThemeConfig().ActionBarBgColor) == Color.WHITE)
            {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(app, refreshMenuItem, com.just.agentweb.R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(app, searchMenuItem, com.just.agentweb.R.color.white);
            }
            else
            {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(app, refreshMenuItem, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(app, searchMenuItem, R.color.grey600);
            }
        }
        catch (Exception ex)
        {
            ErrorReporter.logException(ex);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        if (item.getItemId() == R.id.menu_refresh)
        {
            // A new load starts only when none is running, so two loads never write the same list
            // at once. Cache, stored data and the in-memory list are all cleared, so the new load
            // fetches everything again; a running load keeps them and fills the list itself.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
            {
                app.forumManager.clearCache(moduleId);
                app.forumManager.clearData(moduleId);
                forumModule.forums = null;
                loadTask = new LoadForumTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The title is set again on every resume because levels share the same action bar. The
     * separate app bar search field appears only when the search bar style is 2, and tapping it
     * expands the search menu item.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        try {
            setMenuVisibility(true);
            updateTitle();

            TextView search = (TextView) getActivity().findViewById(R.id.app_bar_search);
            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();
                }
            });
            if (app.settings.getSearchBarStyle() == 2)
            {
                search.setVisibility(View.VISIBLE);
            }
            else
            {
                search.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Does nothing if the view is already gone. Otherwise it fades the progress bar out and leaves
     * hiding it to the listener.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                animation.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(animation);
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex);
        }
    }

    /**
     * A view animation does not change the view's own visibility, so the bar is set to GONE when
     * the fade ends; otherwise it would show again.
     */
    public class HideProgressListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * If the view is absent, the null access throws, and the exception is logged instead of
     * stopping the load.
     */
    public final void showProgressBar() {
        try {
            final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorReporter.logException(ex);
        }
    }

    /**
     * selectedForumId is the id of the level currently shown. A category, or a forum that has at
     * least one child, opens a new browse level, unless it is the level already shown. For
     * example, a forum with id 7 that has children is listed first on its own level; tapping it
     * there matches 7 to 7 and opens its topics instead.
     */
    public void openForum(Long moduleId, String forumId, String selectedForumId)
    {
        ForumModule forumModule = app.forumManager.getForumModule(moduleId);

        ForumInfo selectedForum =  app.forumManager.getForum(moduleId, forumId);

        // An id the forum manager does not know opens nothing.
        if (selectedForum == null) return;

        boolean containsForum = false;
        // Categories always browse, so only non-categories are scanned for a child whose parentId
        // equals this forum's id.
        if (!selectedForum.isCategory)
        {
            for (ForumInfo forumInfo : forumModule.forums)
            {
                if (forumInfo.parentId.equals(forumId))
                {
                    containsForum = true;
                    break;
                }
            }
        }

        if ((selectedForum.isCategory || containsForum) && !TextUtils.equals(selectedForumId, forumId))
        {
            ForumBrowseFragment newFragment = new ForumBrowseFragment();
            Bundle args = new Bundle();
            args.putString("ForumId", forumId);
            args.putLong("ModuleId", moduleId);
            newFragment.setArguments(args);
            // The new screen goes into the parent fragment's frame and onto its back stack, so
            // Back returns to this level. A parent fragment is required.
            FragmentManager manager = this.getParentFragment().getChildFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, newFragment, "ForumBrowseFragment");
            transaction.addToBackStack("ForumBrowseFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commitAllowingStateLoss();
        }
        else
        {
            // Forums without children, and the level's own forum, open their topic list in browse
            // mode.
            ForumTopicFragment newFragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            args.putString("ARG_FORUM_ID", forumId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            newFragment.setArguments(args);
            FragmentManager manager = this.getParentFragment().getChildFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, newFragment, "ForumTopicFragment");
            transaction.addToBackStack("ForumTopicFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * A row with a valid URL opens that link through the app. Any other row goes through
     * openForum, which is given the current level's id.
     */
    public final void openItem(int position) {
        ForumInfo item = adapter.getItem(position);
        try {
            if (item.url != null && item.url.length() > 0 && URLUtil.isValidUrl(item.url)) {
                app.openUrl(item.url);
            }
            else
            {
                openForum(moduleId, item.id, forumId);
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex);
        }
    }

    /**
     * The title shows the module name at the top level and the forum name on deeper levels. It is
     * coloured across its whole length with the contrast colour of the action bar background.
     */
    public void updateTitle() {
        try {
            SpannableString s;
            if (selectedForum == null)
                s = new SpannableString(ForumTitleFormatter.format(app, module.getName()));
            else
                s = new SpannableString(ForumTitleFormatter.format(app, selectedForum.name));

            s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(app.configManager.getThemeConfig().ActionBarBgColor))), 0, s.length(), android.text.Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s);
        } catch (Exception ex) {
            // Only exceptions that carry a message are reported
            if (ex.getMessage() != null) {
                ErrorReporter.logException(ex);
            }
        }
    }

    /**
     * Keeps a reference to the list it is given; onPostExecute passes filteredItems, so the rows
     * show whatever that list holds.
     */
    public class ForumBrowseAdapter extends ArrayAdapter<ForumInfo>
    {
        public List<ForumInfo> items;
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public int layoutId;

        public ForumBrowseAdapter(Context context, int resource, List<ForumInfo> items, int layoutId) {
            super(context, resource, items);
            this.appContext = (ApplicationContext)context.getApplicationContext();
            this.items = items;
            this.layoutId = layoutId;
            this.inflater= (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Inflates a row only when no recycled view is given, then sets the title and tints the
         * title and icon.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            try {
                if (convertView == null) {
                    convertView = inflater.inflate(layoutId, null, false);

                    holder = new ViewHolder();
                    holder.icon = (ImageView) convertView.findViewById(com.just.agentweb.R.id.icon);
                    holder.title = (TextView) convertView.findViewById(com.just.agentweb.R.id.title);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final ForumInfo item = items.get(position);

                holder.title.setText(item.name);

                if(appContext.configManager.isDarkTheme()) {
                    // A row is dimmed with the footer colour only when the module restricts
                    // access, the user is logged in, and the forum is not accessible to them;
                    // every other row uses the title colour.
                    if (forumModule.isAccessRestricted() && forumModule.isLoggedIn() && !item.isAccessible) {
                        holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                    }
                    else {
                        holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                    }
                }
                else{
                    if (forumModule.isAccessRestricted() && forumModule.isLoggedIn() && !item.isAccessible) {
                        holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                    }
                    else{
                        holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            } catch (Exception ex) {
                ErrorReporter.logException(ex);
            }
            return convertView;
        }
    }

    /**
     * Declares nothing; onAttach uses it only to check the host activity's type.
     */
    public interface ForumSelectionListener
    {
    }

    /**
     * Reads the action bar size from the activity's theme in pixels, giving -1 if it does not
     * resolve, and recycles the array after use.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] attribute = new int[] { com.just.agentweb.R.attr.actionBarSize };
        TypedArray array = getActivity().obtainStyledAttributes(tv.data, attribute);
        int actionBarHeight = array.getDimensionPixelSize(0, -1);
        array.recycle();
        return actionBarHeight;
    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Scrolling up hides the toolbar and scrolling down shows it. The visibility checks mean each
     * change is made, and reported to the UI controller, only once.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                app.uiController.onToolbarHidden();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                app.uiController.onToolbarShown();
            }
        }
    }

    /**
     * Passes the module id and the query to the search screen, then collapses the search action
     * view. Returning true marks the submit as handled.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        Intent intent = new Intent(app, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", s);
        app.startActivity(intent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    /**
     * Ties the search view to the host activity's searchable configuration when the search service
     * is available, and routes submit and close events to this fragment.
     */
    public final void setupSearchView() {
        try
        {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null)
            {
                SearchableInfo info = searchManager.getSearchableInfo(this.getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        }
        catch (Exception ex)
        {
            ErrorReporter.logException(ex);
        }

    }

    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * The swipe spinner is stopped after one second whether or not a load starts; the progress bar
     * shows the load itself.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // clear and reload
        try
        {
            // This clears and reloads only if an earlier load exists and has finished. While one
            // is running, the swipe leaves its data alone and the running load fills the list.
            if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                app.forumManager.clearCache(moduleId);
                app.forumManager.clearData(moduleId);
                forumModule.forums = null;
                loadTask = new LoadForumTask();
                loadTask.execute();
            }
        }
        catch (Exception ex)
        {
            ErrorReporter.logException(ex);
        }
    }

    @Override
    public void onScrollChanged(int i, boolean b, boolean b1) {

    }

    /**
     * Runs onPreExecute and onPostExecute around a background fetch; onPostExecute builds this
     * level's list from the module's forums.
     */
    public class LoadForumTask extends BackgroundTask<Void, Void, Boolean>
    {
        @Override
        public void onPreExecute() {
            // Clears any earlier empty-state message and shows the progress bar before the fetch
            // starts.
            emptyView.setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        public Boolean doInBackground(Void... params) {

            try
            {
                // Fetches only when no forums are held. Refresh sets forums to null beforehand to
                // force this path.
                if (forumModule.forums ==  null || forumModule.forums.size() ==0)
                {
                    app.forumManager.prepareModule(moduleId);
                    // The module config and the shared icons are loaded only once, when the config
                    // is missing and no icons are set yet.
                    if (forumModule.config == null)
                    {
                        if (!app.forumManager.hasIcons())
                        {
                            String icon = app.iconProvider.getIcon(forumModule);
                            String letterIcon = app.iconProvider.getLetterIcon(forumModule);
                            app.forumManager.setIcons(icon, letterIcon);
                        }
                        app.forumManager.loadModuleConfig(moduleId);
                    }
                    app.forumManager.loadForums(moduleId);
                }

            }
            catch (Exception ex)
            {
                // Any failure is logged and reported as false, and onPostExecute then shows the
                // error state.
                ErrorReporter.logException(ex);
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The fragment may have been detached while the load ran; then there is nothing to show.
            if (!isAdded()) {
                return;
            }
            // A false or null result shows the empty view and an error toast instead of the list.
            if (result == null || !result) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();

            } else {
                try {
                    if (filteredItems == null)
                    {
                        filteredItems = new ArrayList<ForumInfo>();
                    }
                    else
                    {
                        filteredItems.clear();
                    }
                    // The level's own non-category forum is listed first, so its topics can be
                    // reached; openForum sends a tap on it to the topic list.
                    if (selectedForum != null && !selectedForum.isCategory)
                    {
                        filteredItems.add(selectedForum);
                    }
                    for (ForumInfo item : forumModule.forums)
                    {
                        if (item.parentId.equals(forumId))
                        {
                            filteredItems.add(item);
                        }
                    }
                    // This fallback runs only at the top level, when forums exist but none has
                    // parent "-1". It takes the first forum whose parent is not in the list and
                    // shows that parent's children. For example, with A (id 10, parent "1") and B
                    // (id 11, parent 10), "1" is missing, so forumId becomes "1" and A is listed.
                    if (forumId.equals("-1") && forumModule.forums.size() > 0 && filteredItems.size() == 0)
                    {
                        for (ForumInfo i : forumModule.forums)
                        {
                            // Check whether this forum's parent is missing from the list
                            boolean isRoot = true;
                            for (ForumInfo j : forumModule.forums)
                            {
                                if (i.parentId.equals(j.id))
                                {
                                    isRoot = false;
                                    break;
                                }
                            }

                            if (isRoot)
                            {
                                // Use the missing parent as the root and list its children
                                forumId = i.parentId;
                                for (ForumInfo item : forumModule.forums)
                                {
                                    if (item.parentId.equals(forumId))
                                    {
                                        filteredItems.add(item);
                                    }
                                }
                                // Stops at the first such root, so only one missing parent's
                                // children are listed.
                                break;
                            }
                        }
                    }

                    // A new adapter is built on each load over the same list and replaces the one
                    // on the list view.
                    adapter = new ForumBrowseAdapter(app, R.layout.forum_browse, filteredItems, R.layout.forum_browse_item);
                    listView.setAdapter(adapter);

                    // An empty level shows the empty view instead of a blank list.
                    if (adapter == null || adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    // A failure while building the list shows the same error state as a failed
                    // load.
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
            // Runs for every outcome once the fragment is still added, so the progress bar never
            // stays visible after a load.
            fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }
}
