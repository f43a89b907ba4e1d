/*
 * Shows a paged, pull-to-refresh list of feed articles for one display type taken from the
 * fragment arguments: a module, feed group, feed query, search, all articles, downloads, media, or
 * a parsed preview of a feed link. Background tasks load rows, insert null ad placeholders and a
 * leading null header row, and hand them to an adapter whose item layout and grid span count
 * setupRecyclerView derives from the module's layout string and the screen width. onResume
 * registers a download receiver and a bottom-sheet callback and starts a one-second poll of the
 * visible rows' download and playback state; onPause undoes these. Taps go to the host's
 * OnArticleListener, and long presses open a bottom-sheet menu whose entries start toggle, delete,
 * download and channel tasks.
 */
package app.feed.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.miui.updates.R;

import app.feed.common.ColorUtils;
import app.feed.common.Logger;
import app.feed.core.Constants;
import app.feed.dialog.MenuBottomSheetDialog;
import app.feed.dialog.NavigationCallbacks;
import app.feed.helper.LocaleHelper;
import app.feed.json.FeedGroup;
import app.feed.list.adapter.FeedItemRecyclerViewAdapter;
import app.feed.parser.AtomParser;
import app.feed.parser.ParseResult;
import app.feed.parser.RdfParser;
import app.feed.parser.RssParser;
import app.feed.receiver.BroadcastListener;
import app.feed.receiver.ListBroadcastReceiver;
import app.core.helper.BackgroundTask;
import app.feed.util.DisplayUtils;
import app.core.helper.MenuTinter;
import app.feed.util.ResourceUtils;

import com.flipboard.bottomsheet.commons.MenuSheetView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The host activity must be a MainActivity, because onCreate casts to it, and must implement
 * OnArticleListener, or onAttach throws. The fragment is its own listener for search, swipe
 * refresh, scroll motion, navigation and layout selection, so each of those callbacks below is
 * reached only through the views and dialogs it registers itself with.
 */
public class FeedArticleListFragment extends Fragment implements BroadcastListener, SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks, NavigationCallbacks, LayoutSelectDialogFragment.OnLayoutSelectedListener {
    /**
     * Fixed page length for LoadMoreTask and the lower bound of pageSize. A load-more call asks
     * for 50 rows at offset pageSize + (displayIndex - 1) * 50; with pageSize 50 the first call
     * reads offset 50 and the second reads offset 100.
     */
    private static final long PAGE_SIZE = 50;
    /**
     * Parsed once when the class loads and exposed as a public constant.
     */
    public static final Uri pixelUri = Uri.parse("assets://html/pixel.webp");
    /**
     * Layout manager scroll state captured by onPause, onSaveInstanceState, onViewStateRestored,
     * onConfigurationChanged and onResume. setupRecyclerView applies it to the next layout manager
     * it creates and then sets it to null, so each saved state is restored at most once.
     */
    public Parcelable listState;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    public com.appyet.data.Module module;
    /**
     * Id of the first completely visible item, recorded in onConfigurationChanged. scrollToAnchor
     * looks for a row with this id and always clears it afterwards, so it only affects the next
     * layout pass that asks for it.
     */
    public Long scrollAnchorId;
    /**
     * Set in onActivityCreated from the "DisplayType" argument, or All when there is none.
     * RefreshTask, LoadMoreTask and DeleteListTask switch on it to choose their query, and the
     * menu and context-menu code hide entries for Preview.
     */
    public Constants.DisplayType displayType;
    public String searchTerm;
    public TextView appBarSearch;
    public AppBarLayout appBarLayout;
    public EndlessScrollListener endlessScrollListener;
    /**
     * Row count the first page loads. RefreshTask and setupScrollListener set it to the adapter's
     * current row count, placeholders and header included, when that exceeds PAGE_SIZE, so a
     * refresh after scrolling keeps what is already shown: with 130 rows in the adapter the
     * refresh reads 130 rows at offset 0 and the next load-more starts at offset 130.
     */
    public long pageSize;
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    /**
     * Handle for the running UpdateItemsTask; updateItems starts a new one only when this is null
     * or finished, and the task sets it back to null when done.
     */
    public UpdateItemsTask updateItemsTask;
    public ApplicationContext appContext;
    public SearchView searchView;
    public FeedItemRecyclerViewAdapter adapter;
    public TextView emptyView;
    public ListBroadcastReceiver downloadReceiver;
    public ObservableRecyclerView recyclerView;
    /**
     * Handle for the running RefreshTask; refreshItems refuses to start a second one while this
     * one is pending or running.
     */
    public RefreshTask refreshTask;
    public OnArticleListener listener;
    /**
     * Feeds keyed by feed id, filled by RefreshTask on its background thread, also published as
     * appContext.feedCache.feeds and handed to every adapter built in setupRecyclerView.
     * GotoChannelTask reads it to find an item's module.
     */
    public Hashtable<Long, Feed> feeds;
    /**
     * Modules keyed by module id, refreshed by RefreshTask, which also resolves the current module
     * from it through moduleId.
     */
    public Hashtable<Long, com.appyet.data.Module> modules;
    /**
     * Minimum row height in pixels, computed in onCreate from 150 dp on tablets and 130 dp
     * otherwise; at density 2.0 a phone gets 260 px.
     */
    public int itemMinHeight;
    public MultiSwipeRefreshLayout swipeRefresh;
    public MainActivity mainActivity;
    /**
     * Extra margin in the column-count width thresholds. onCreate sets it from 0 dp, so the
     * two-column threshold is 640 + 0 + 20 = 660 dp.
     */
    public int gridSpacingLarge;
    public int gridSpacing;
    /**
     * Handler() with no arguments binds to the looper of the thread that creates the fragment;
     * onRefresh uses it to clear the swipe spinner one second later.
     */
    public final Handler uiHandler = new Handler();
    public Long moduleId = null;
    public MenuItem searchMenuItem = null;
    /**
     * Both scroll flags are written to and read back from the saved instance state so they survive
     * recreation.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Count of outstanding showRefreshing calls. The spinner only appears if the count is still
     * above zero 500 ms after a call, and stopRefreshing sets it straight back to zero, so a task
     * that finishes within half a second never shows the spinner.
     */
    public int refreshCount = 0;
    public int itemCount = 0;
    /**
     * Orientation seen at the last layout; -1 until onActivityCreated reads the configuration.
     * onResume and onConfigurationChanged compare it with the current value to detect a rotation
     * and rebuild the layout manager.
     */
    public int orientation = -1;
    public LoadMoreTask loadMoreTask = null;
    /**
     * Read from the "HideTabStrip" argument in onActivityCreated, true by default; when true the
     * activity's tab strip is hidden.
     */
    public boolean tabStripHidden = true;
    /**
     * Number of load-more pages fetched since the last refresh. RefreshTask resets it to 0 and
     * LoadMoreTask increments it before computing its offset; it is also passed to
     * OnArticleListener with the list.
     */
    public int displayIndex = 0;
    /**
     * Set once a page comes back short or empty; while true LoadMoreTask skips its query.
     * RefreshTask sets it back to false.
     */
    public boolean allLoaded = true;
    /**
     * Set by onPause so the next onResume runs UpdateItemsTask and picks up state changed while
     * the list was hidden.
     */
    public boolean paused = false;
    /**
     * onResume posts the first state poll here, and onPause clears every callback and message on
     * this handler.
     */
    public Handler delayHandler = new Handler();
    /**
     * Each run calls updateVisibleItemStates, which posts this runnable again one second later on
     * the fragment's view, so the poll keeps going while the view exists.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // periodically sync download and playback state of the visible items
            updateVisibleItemStates();
        }
    };

    /**
     * Added to the activity's bottom sheet in onResume and removed in onPause. Reloads the list
     * whenever the sheet settles hidden or collapsed; other states and sliding do nothing, and any
     * exception is logged rather than thrown into the sheet's callback.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View view, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    refreshItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    refreshItems();
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public void onSlide(View view, float v) {
        }
    };

    /**
     * Posted by stopRefreshing 500 ms after the count is cleared, so it also hides a spinner that
     * a pending showRefreshing runnable turned on in between.
     */
    private void refreshSwipeIfNeeded() {
        if (swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
    }

    /**
     * Tap handler registered through ItemClickSupport; the parent and the row view are not needed,
     * only the adapter position.
     */
    private void onItemClick(RecyclerView parent, int position, View view) {
        openArticleAt(position);
    }

    /**
     * Returning true consumes the long press, so no plain tap is reported for the same gesture.
     */
    private boolean onItemLongClick(RecyclerView parent, int position, View view) {
        showContextMenuAt(position);
        return true;
    }

    /**
     * Called from onCreateOptionsMenu once searchView is known. The searchable configuration comes
     * from the hosting activity's component; if the search service is unavailable the view is left
     * without one. The fragment then receives query submits, closes and suggestion clicks.
     */
    public final void setupSearchView() {
        // Explicit locale alignment, required for correctly displaying RTL hints
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);

        if (searchManager != null) {
            final SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Each call raises refreshCount and checks it again after 500 ms. Example: a task calls this,
     * finishes after 200 ms and calls stopRefreshing, so the count is 0 when the check runs and
     * the spinner never shows.
     */
    public final void showRefreshing() {
        refreshCount++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshCount > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500L);
    }

    /**
     * The chosen index becomes the sort-order setting. Nulling the adapter and detaching it from
     * the recycler view makes RefreshTask.onPostExecute take its setupRecyclerView(true, ...)
     * path, building a new adapter from the list loaded in the new order.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] sortarticleby_entries = getResources().getTextArray(R.array.sortarticleby_entries);

            new MaterialAlertDialogBuilder(getActivity()).setSingleChoiceItems(sortarticleby_entries, appContext.settings.getSortOrder(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    appContext.settings.setSortOrder(which);
                    adapter = null;
                    recyclerView.setAdapter(null);
                    refreshItems();
                    dialog.dismiss();
                }
            }).show();

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Reached from onRefresh only when the current module's type is "Feed"; asks the feed manager
     * to sync just that module, passing true as the second argument.
     */
    public final void refreshSingleFeed() {
        appContext.feedManager.syncModule(moduleId, true);
    }

    /**
     * The task reads the item on the UI thread in onPreExecute and writes the new state in the
     * background; start errors are logged.
     */
    public final void togglePlayedAt(int position) {
        try {
            new MarkPlayedTask(position).execute();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Same pattern as togglePlayedAt: MarkReadTask flips the read flag and refreshes the row and
     * unread counts afterwards.
     */
    public final void toggleFeedItemReadAt(int position) {
        try {
            new MarkReadTask(position).execute();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Same pattern as togglePlayedAt: MarkStarTask flips the star and may also mark the item
     * unread.
     */
    public final void toggleFeedItemStarAt(int position) {
        try {
            new MarkStarTask(position).execute();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Paired with registerDownloadReceiver: onResume registers a fresh receiver and onPause
     * removes it through this method.
     */
    public final void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * On confirmation UnsubscribeTask removes the module with id moduleId and pops the back stack
     * once it finishes; cancel or a tap outside only closes the dialog.
     */
    public final void confirmUnsubscribe() {
        try {
            final SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new UnsubscribeTask().execute();
                    sweetAlertDialog.dismiss();
                }
            });
            dialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * For each visible row with a non-negative id, copies the download tracker's state and
     * percentage into the item and asks the adapter to rebind it with the item as payload when
     * either changed. Items with an enclosure but no tracked download get state -1 unless they
     * already hold -1 or -2. Rows are also rebound when their isPlaying flag disagrees with
     * appContext.playingFeedItemId, or when the playing row's playState differs from the app's.
     * The method then reschedules itself one second later, even after a logged exception.
     */
    public final void updateVisibleItemStates() {
        try {
            DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            // Every layout manager setupRecyclerView installs is a GridLayoutManager, so this cast
            // holds; the manager is null only between a reset and the next setupRecyclerView.
            LinearLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            int firstPosition = layoutManager.findFirstVisibleItemPosition();
            int lastPosition = layoutManager.findLastVisibleItemPosition();
            for (int position = firstPosition; position <= lastPosition; position++) {
                FeedItem item = adapter.getItem(position);
                // Null rows are the header and ad placeholders, so they are skipped; preview items
                // are numbered from 0 and pass this check.
                if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0L) {
                    if (item.getEnclosureLink() != null && exoDownloadTracker != null) {
                        Download download = exoDownloadTracker.getDownload(item.getMediaUrl());
                        if (download != null) {
                            if (item.DownloadState != download.state
                                    || item.PercentDownloaded != download.getPercentDownloaded()) {
                                item.DownloadState = download.state;
                                item.PercentDownloaded = download.getPercentDownloaded();
                                adapter.notifyItemChanged(position, item);
                                Logger.debug("mAdapter: " + position);
                            }
                        } else {
                            int state = item.DownloadState;
                            if (state != -2 && state != -1) {
                                item.DownloadState = -1;
                                adapter.notifyItemChanged(position, item);
                                Logger.debug("mAdapter: " + position);
                            }
                        }
                    }
                    // A rebind is needed when the row's flag says playing but another item (or
                    // none) is playing, or the reverse.
                    if (!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)
                            || item.isPlaying && !item.getFeedItemId().equals(appContext.playingFeedItemId)) {
                        adapter.notifyItemChanged(position, item);
                        Logger.debug("mAdapter: " + position);
                    }
                    if (item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)
                            && item.playState != appContext.playState) {
                        adapter.notifyItemChanged(position, item);
                        Logger.debug("mAdapter: " + position);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
        // The next poll goes onto the view's message queue; once the view is gone no further poll
        // is posted.
        if (getView() != null) {
            getView().postDelayed(refreshRunnable, 1000L);
        }
    }

    /**
     * Builds a new EndlessScrollListener over the current grid layout manager whenever there is
     * one; its onLoadMore starts a LoadMoreTask only when none exists or the last one is pending
     * or finished, so a second scroll past the end while a page is loading does nothing. When a
     * listener already existed, pageSize is also recomputed from the adapter. All previous scroll
     * listeners are then cleared so repeated calls never stack listeners.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (endlessScrollListener == null) {
                endlessScrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.Status.PENDING
                                || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                endlessScrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.Status.PENDING
                                || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };

                if (adapter != null && adapter.getItemCount() > PAGE_SIZE)
                    pageSize = adapter.getItemCount();
                else
                    pageSize = PAGE_SIZE;
            }
        }

        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(endlessScrollListener);
    }

    /**
     * Each removal shrinks the count, so always removing index 0 empties the list of decorations.
     */
    public final void removeItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * layoutChange builds a new adapter from itemList; orientationChange forces a new layout
     * manager even if one is installed; addTop scrolls to scrollAnchorId once the new manager is
     * set. Each layout family sets the background, picks item layouts and a span count, and
     * returns. When a manager already exists and orientationChange is false, only the background
     * and possibly the adapter change and the span count stays as before.
     */
    public final void setupRecyclerView(boolean layoutChange, List<FeedItem> itemList, boolean addTop, boolean orientationChange) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        // Screen width in dp: a 1080 px screen at density 2.625 is about 411 dp.
        float dpWidth = outMetrics.widthPixels / density;

        FragmentActivity activity = getActivity();
        // The count is 1 below the first threshold and 2 at or above it; with gridSpacingLarge 0
        // the thresholds are 660 dp and 980 dp, so a 411 dp phone gets 1 column and an 800 dp
        // tablet gets 2.
        int columns = 1;
        if (activity != null) {
            if (dpWidth >= 640 + (2 * gridSpacingLarge) + 20) {
                columns = 2;
            }
            if (dpWidth >= 960 + (2 * gridSpacingLarge) + 20) {
                columns = 2;
            }
        }

        // Check if there is a module
        if (module != null) {

            // Fall back to the default layout
            if (TextUtils.isEmpty(module.getLayout())) {
                // Writes the default into the shared module object, so later calls and
                // insertAdPlaceholders see the same layout string.
                module.setLayout(appContext.settings.getDefaultLayout());
            }

            // Grid family. Span count is 3 per column, or 2 per column for TILE; a 2-column GRID
            // gets 6 spans, fitting six ordinary items per row.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int itemSize = 3 * columns;
                int itemLayoutResId;

                if (module.getLayout().equals("GRID_COMPACT")) {
                    itemLayoutResId = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    itemSize = 2 * columns;
                    itemLayoutResId = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    itemLayoutResId = R.layout.feeditem_grid_item_classic_simple;
                }

                if (layoutChange) {
                    // The final argument is the span count plus one, 7 for a 6-span grid.
                    adapter = new FeedItemRecyclerViewAdapter(appContext, itemList, module, feeds, modules, itemLayoutResId, -1, DisplayUtils.dpToPx(appContext, 6.0F), true, false, module.getLayout(), mainActivity.getAdapterConfig(), itemSize + 1);
                    adapter.setHasStableIds(false);
                }

                // A new manager is built only when none is installed or on a forced rebuild such
                // as rotation or a layout switch.
                if (recyclerView.getLayoutManager() == null || orientationChange) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, itemSize);
                    final int spanSize = itemSize;
                    // View types -2, -1 and 0 span the full row and every other type takes one
                    // span. Before an adapter exists every position takes one span.
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return spanSize;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // The saved state is applied before the manager is attached, and cleared so it
                    // is never applied twice.
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    // The scroll listener is built after the manager is attached because
                    // setupScrollListener binds to the recycler view's current manager.
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getTopOffset();
                    setupItemClickListeners();
                    if (addTop) {
                        // Scrolls one grid row above the anchor: with 6 spans and the anchor at
                        // position 20 the list scrolls to position 14.
                        scrollToAnchor(itemSize);
                    }
                }

                return;
            }

            // List family: span count equals the column count, and LIST_RICH only swaps in a
            // different item layout.
            if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                int itemLayoutResId = R.layout.feeditem_list_item_classic_rich;
                if (module.getLayout().equals("LIST_RICH")) {
                    itemLayoutResId = R.layout.feeditem_list_item_classic_rich_ex;
                }

                if (layoutChange) {
                    adapter = new FeedItemRecyclerViewAdapter(appContext, itemList, module, feeds, modules, itemLayoutResId, R.layout.feeditem_list_item_classic_rich_3thumb, DisplayUtils.dpToPx(appContext, 4.0F), false, true, module.getLayout(), mainActivity.getAdapterConfig(), columns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || orientationChange) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    final int spanSize = columns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return spanSize;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getTopOffset();
                    setupItemClickListeners();

                    if (addTop) {
                        // Offset 0 puts the anchor row itself at the scroll target.
                        scrollToAnchor(0);
                    }
                }

                return;
            }

            // Card magazine family: the base count is the column count, doubled for the X2
            // variants and tripled for X3, so a 2-column CARD_MAGAZINE_X3 screen gets 6 spans.
            if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                int itemLayoutResId;
                int itemLayoutWithImageResId;
                int itemSize;

                // The FLAT variants use the flat card layouts, and the X3 variants switch to the
                // x3 item layouts; base and X2 share one layout.
                if (module.getLayout().contains("FLAT")) {
                    itemLayoutResId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    itemLayoutWithImageResId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    itemSize = columns;
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        itemSize = 2 * columns;
                        itemLayoutResId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        itemLayoutWithImageResId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        itemSize = 3 * columns;
                        itemLayoutResId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        itemLayoutWithImageResId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    }
                } else {
                    itemLayoutResId = R.layout.feeditem_list_item_classic_mg_card_light;
                    itemLayoutWithImageResId = R.layout.feeditem_list_item_classic_mg_card_light;
                    itemSize = columns;
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        itemSize = 2 * columns;
                        itemLayoutResId = R.layout.feeditem_list_item_classic_mg_card_light;
                        itemLayoutWithImageResId = R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        itemSize = 3 * columns;
                        itemLayoutResId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        itemLayoutWithImageResId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    }
                }

                if (layoutChange) {
                    adapter = new FeedItemRecyclerViewAdapter(appContext, itemList, module, feeds, modules, itemLayoutResId, itemLayoutWithImageResId, DisplayUtils.dpToPx(appContext, 4.0F), false, false, module.getLayout(), mainActivity.getAdapterConfig(), itemSize + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || orientationChange) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, itemSize);
                    final int spanSize = itemSize;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return spanSize;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getTopOffset();
                    setupItemClickListeners();

                    if (addTop) {
                        // Offset 1 places the anchor one position below the scroll target.
                        scrollToAnchor(1);
                    }
                }

                return;
            }

            // CARD_FLAT keeps one span per column, with separate layouts for plain items and items
            // shown with thumbnails.
            if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int itemLayoutResId = R.layout.feeditem_list_item_classic_nice_flat_stroke;
                int itemLayoutWithImageResId = R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb;

                if (layoutChange) {
                    adapter = new FeedItemRecyclerViewAdapter(appContext, itemList, module, feeds, modules, itemLayoutResId, itemLayoutWithImageResId, DisplayUtils.dpToPx(appContext, 4.0F), false, false, module.getLayout(), mainActivity.getAdapterConfig(), columns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || orientationChange) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    final int spanSize = columns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            switch (adapter.getItemViewType(position)) {
                                case -2:
                                case -1:
                                case 0:
                                    return spanSize;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);
                    setupScrollListener();
                    removeItemDecorations();
                    getTopOffset();
                    setupItemClickListeners();

                    if (addTop) {
                        scrollToAnchor(1);
                    }
                }

                return;
            }
        }

        // Reached when there is no module, such as the all-articles or search list, or when the
        // layout string matches none of the families above. The adapter then gets "LIST" as its
        // layout name if module is null.
        if (appContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }

        if (layoutChange) {
            adapter = new FeedItemRecyclerViewAdapter(appContext, itemList, module, feeds, modules, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DisplayUtils.dpToPx(appContext, 4.0F), false, true, (module != null) ? module.getLayout() : "LIST", mainActivity.getAdapterConfig(), columns + 1);
            adapter.setHasStableIds(false);
        }

        if (recyclerView.getLayoutManager() == null || orientationChange) {
            GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
            final int spanSize = columns;
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter == null) {
                        return 1;
                    }
                    switch (adapter.getItemViewType(position)) {
                        case -2:
                        case -1:
                        case 0:
                            return spanSize;
                        default:
                            return 1;
                    }
                }
            });

            if (listState != null) {
                layoutManager.onRestoreInstanceState(listState);
                listState = null;
            }

            recyclerView.setLayoutManager(layoutManager);
            setupScrollListener();
            removeItemDecorations();
            getTopOffset();
            setupItemClickListeners();

            if (addTop) {
                scrollToAnchor(1);
            }
        }
    }

    /**
     * readOnly true deletes only read items; false deletes every item of the current list. Starred
     * items and items of feeds whose metadata disallows deletion are skipped either way (see
     * DeleteListTask).
     */
    public void confirmDeleteAll(final boolean readOnly) {
        try {
            final SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new DeleteListTask(null, true, readOnly).execute();
                    sweetAlertDialog.dismiss();
                }
            });
            dialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * The in-memory deleted flag is set before the task runs, so a second request for the same
     * item while the first is pending does nothing.
     */
    public void deleteItemAt(int position) {
        FeedItem item = getFeedItemAt(position);
        if (item == null)
            return;

        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);
            new DeleteItemTask(item, true).execute();
        }
    }

    /**
     * Starts an ExoPlayer download only when the tracker has no entry yet for the item's media
     * URL. The feed item id is used as the download id, which getDownloadIds later parses back
     * into a Long. A six-second snackbar confirms the start and the bottom bar is refreshed.
     */
    public void downloadMediaAt(int itemPosition) {
        final FeedItem item = getFeedItemAt(itemPosition);

        if (item == null)
            return;

        if (ExoDownLoadManger.getSingle() == null)
            return;

        DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        // Only download if not downloaded yet
        if (exoDownloadTracker.getDownload(item.getMediaUrl()) == null) {
            exoDownloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));

            Snackbar downloadSnackBar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6 * 1000);
            appContext.themeManager.applySnackbarStyle(downloadSnackBar);
            downloadSnackBar.show();

            mainActivity.updateBottomBar();
        }
    }

    /**
     * Returns the height in pixels above the list: 56 dp in portrait and 48 dp in landscape, or
     * 102 dp and 94 dp when the fragment is nested in another fragment. onResume adds it to the
     * swipe spinner margins.
     */
    public int getTopOffset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DisplayUtils.dpToPx(appContext, 94.0F);
            }
            return DisplayUtils.dpToPx(appContext, 48.0F);
        }
        if (getParentFragment() != null) {
            return DisplayUtils.dpToPx(appContext, 102.0F);
        }
        return DisplayUtils.dpToPx(appContext, 56.0F);
    }

    /**
     * The adapter must exist; callers wrap this in try/catch or check the item for null.
     */
    public final FeedItem getFeedItemAt(int position) {
        return adapter.getItem(position);
    }

    /**
     * Collects the request id of every download the tracker knows; each id was set from a feed
     * item id in downloadMediaAt. A non-numeric id makes Long.valueOf throw NumberFormatException,
     * which the calling tasks catch and log.
     */
    public final List<Long> getDownloadIds() {
        ArrayList<Long> playlistIds = new ArrayList<>();

        for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
            Download download = entry.getValue();
            if (download != null) {
                DownloadRequest request = download.request;
                if (request != null)
                    playlistIds.add(Long.valueOf(request.id));
            }
        }

        return playlistIds;
    }

    /**
     * Stores the query in recent suggestions under the authority "<package>.suggestion.provider",
     * then replaces the main content frame with a new instance of this fragment in Search mode, on
     * the back stack so back returns here. Returning true tells SearchView the submit was handled,
     * so it does not launch its own search intent.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES)
                .saveRecentQuery(query, null);

        // Open the search result list
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        final Fragment newFragment = new FeedArticleListFragment();
        final Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        // These keys are read back in onActivityCreated of the new fragment. The all-articles list
        // has no module id to pass on.
        if (moduleId != null)
            args.putLong("ModuleId", moduleId);
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        newFragment.setArguments(args);
        newFragment.setRetainInstance(true);

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.main_content_frame, newFragment, "ContentFrameFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();

        return true;
    }

    /**
     * Delegates to the activity, which decides what reselecting the current navigation entry does.
     */
    @Override
    public void onReselect() {
        mainActivity.handleReselect();
    }

    /**
     * The suggestions adapter hands back a Cursor already positioned at the row; the suggestion
     * text is read from its SUGGEST_COLUMN_TEXT_1 column.
     */
    public final String getCursorString(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * The task maps the item to its feed's module in the background and opens that module.
     */
    public final void gotoChannelAt(int position) {
        new GotoChannelTask(position).execute();
    }

    /**
     * setQuery with submit true triggers onQueryTextSubmit, so a picked suggestion opens the same
     * search list as typing it.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String suggestion = getCursorString(position);
        searchView.setQuery(suggestion, true);
        return true;
    }

    /**
     * Resets the counter to zero instead of decrementing it: with two tasks running (count 2), the
     * first to finish hides the spinner even though the second is still working.
     */
    public final void stopRefreshing() {
        refreshCount = 0;
        swipeRefresh.postDelayed(this::refreshSwipeIfNeeded, 500L);
    }

    /**
     * The spinner is cleared after one second whatever happens. The visible list is reloaded from
     * local data, then, except in Preview, a Feed module syncs only itself; any other list starts
     * a full sync when the sync status is 0, and otherwise only shows the toast.
     */
    @Override
    public void onRefresh() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000L);

        refreshItems();

        if (displayType != Constants.DisplayType.Preview) {
            boolean forceRefresh = false;
            if (module != null && module.getType().equals("Feed"))
                forceRefresh = true;

            if (forceRefresh) {
                refreshSingleFeed();
            } else {
                if (appContext.getSyncStatus() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.feedManager.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs after onCreate has set appContext and mainActivity. Finds the views, reads the
     * arguments and restores the scroll flags. A retained instance that still has its adapter
     * rebuilds the recycler view around it instead of reloading from the database.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            final View view = getView();

            appBarLayout = getActivity().findViewById(R.id.appBarLayout);

            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);

            tabFrame = getActivity().findViewById(R.id.home_tab_frame);

            emptyView = view.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme())
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            else
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));

            recyclerView = view.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // The view pool is shared through the application object, so rows can be reused across
            // list fragments.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                    android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light);
            // Lets the pull gesture start from the list, the empty container or the empty text.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            // Read display type from arguments
            final Bundle arguments = getArguments();
            // Without a DisplayType argument the fragment shows all items. "Feed" maps to the
            // Module display type. ModuleId stays null when the key is missing (a search of all
            // articles), so no module-only entry shows.
            if (arguments != null && arguments.containsKey("DisplayType")) {
                String type = arguments.getString("DisplayType");
                // Read before the type is mapped, so every display type gets moduleId when the
                // argument carries one.
                moduleId = arguments.containsKey("ModuleId") ? arguments.getLong("ModuleId") : null;

                // A DisplayType value not listed here leaves displayType unchanged.
                if (type.equals("Module"))
                    displayType = Constants.DisplayType.Module;
                else if (type.equals("Search")) {
                    displayType = Constants.DisplayType.Search;
                    searchTerm = arguments.getString("SearchTerm");
                } else if (type.equals("FeedQuery"))
                    displayType = Constants.DisplayType.FeedQuery;
                else if (type.equals("Feed"))
                    displayType = Constants.DisplayType.Module;
                else if (type.equals("FeedGroup"))
                    displayType = Constants.DisplayType.FeedGroup;
                else if (type.equals("Preview")) {
                    displayType = Constants.DisplayType.Preview;
                    previewLink = arguments.getString("PreviewLink");
                    previewTitle = arguments.getString("PreviewTitle");
                    previewImages = arguments.getStringArrayList("PreviewImages");
                } else if (type.equals("Download")) {
                    displayType = Constants.DisplayType.Download;
                } else if (type.equals("Media")) {
                    displayType = Constants.DisplayType.Media;
                }
            } else {
                displayType = Constants.DisplayType.All;
            }

            if (arguments != null && arguments.containsKey("HideTabStrip")) {
                tabStripHidden = arguments.getBoolean("HideTabStrip");
            } else {
                tabStripHidden = true;
            }

            // hide tab
            if (tabStripHidden)
                mainActivity.setTabStripVisibility(View.GONE);

            // A list nested in HomeTabFragment leaves the app bar to its parent.
            if (!(getParentFragment() instanceof HomeTabFragment)) {
                mainActivity.resetAppBar();
            }

            // Only present when the fragment is recreated from saved state; otherwise the field
            // initialisers stay.
            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }

            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }

            appContext.tracker.trackScreen("FeedArticleList");

            // Recorded here so onResume can tell whether a rotation happened while the fragment
            // was stopped.
            orientation = getActivity().getResources().getConfiguration().orientation;

            // No adapter means first creation, so the list is loaded; otherwise the kept adapter
            // is reattached and the layout rebuilt for the current screen.
            if (adapter == null)
                refreshItems();
            else {
                setupRecyclerView(false, null, false, false);

                // An empty adapter shows the empty text instead of the list.
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            paused = false;
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * The activity is cast rather than the context argument; if it does not implement
     * OnArticleListener a ClassCastException naming the context is thrown.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement the callback interface
        try {
            listener = (OnArticleListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnArticleListener");
        }
    }

    /**
     * Reapplies the locale, remembers the first fully visible item as the scroll anchor, and on
     * rotation saves the scroll state and removes the layout manager so setupRecyclerView builds
     * one with the new column count. Without ads the item list is kept as it is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            LocaleHelper.applyLocale(getActivity());

            LinearLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();

            if (manager != null && adapter != null) {
                FeedItem item = adapter.getItem(
                        manager.findFirstCompletelyVisibleItemPosition());

                // Remember the first visible item
                if (item != null)
                    scrollAnchorId = item.getFeedItemId();
            }

            // Check for screen rotate
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }

                recyclerView.setLayoutManager(null);

                // insertAdPlaceholders with remove true strips every null, the header included,
                // and lays placeholders out again for the new width, so the header null is
                // re-added at index 0 afterwards.
                if (adapter != null && adapter.getItems() != null && !appContext.adFree) {
                    insertAdPlaceholders(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }
            }

            setupRecyclerView(false, null, false, false);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Handles the classic context menu; positions go through mapPosition before use. Unknown
     * items, and any exception, fall back to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = mapPosition(menuInfo.position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleFeedItemStarAt(position);
                return true;
            }
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleFeedItemReadAt(position);
                return true;
            }
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayedAt(position);
                return true;
            }
            if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItemAt(position);
                return true;
            }
            return super.onContextItemSelected(item);
        } catch (Exception ex) {
            Logger.error(ex);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Requires the host activity to be MainActivity and its application to be ApplicationContext.
     * Resets the paging state so the first RefreshTask starts from page zero, and loads settings
     * before any menu or list code reads them.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        displayIndex = 0;
        allLoaded = false;
        scrollAnchorId = null;

        setHasOptionsMenu(true);

        appContext.settings.load();

        // Converted from dp with the display metrics: 130 dp at density 3.0 gives 390 px.
        itemMinHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130, appContext.getResources().getDisplayMetrics());
        gridSpacingLarge = DisplayUtils.dpToPx(appContext, 0.0F);
        gridSpacing = DisplayUtils.dpToPx(appContext, 2.0F);
    }

    /**
     * The delete entry follows the feed's metadata IsAllowDelete flag and stays visible when the
     * feed has no metadata entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            final FeedItem feedItem = getFeedItemAt(mapPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position));

            if (feedItem == null)
                return;

            if (feedItem.getTitle() != null)
                menu.setHeaderTitle(feedItem.getTitle());

            final MetadataModuleFeed mtfeed = appContext.feedCache.metadataFeeds.get(feedItem.getFeed().getFeedId());

            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);
            MenuItem item = menu.findItem(R.id.feeditem_context_menu_delete);
            if (mtfeed != null)
                item.setVisible(mtfeed.IsAllowDelete);
            else
                item.setVisible(true);

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * The search item is shown here only for search mode 1; mode 2 uses the app bar search field
     * instead (see onResume). The icon is tinted white when the theme's action bar background
     * parses to pure white and grey600 otherwise.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.uiSettings.getSearchMode() == 1)
                searchMenuItem.setVisible(true);

            searchView = (SearchView) searchMenuItem.getActionView();

            setupSearchView();

            if (ColorUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; onActivityCreated later looks up the list, empty view and
        // swipe container inside it.
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Detaching the adapter drops the recycler view's reference to it; the view pool itself is
     * shared through the application.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Clears the application-wide memory cache before the default handling.
     */
    @Override
    public void onLowMemory() {
        appContext.clearMemoryCache();
        super.onLowMemory();
    }

    /**
     * Every handled action still falls through to the superclass and its result is returned.
     * Changing the hide-read setting reloads the list with the new filter.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_hide_read:
                appContext.settings.setHideRead(true);
                refreshItems();
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                refreshItems();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes onResume: the adapter is made inactive, the download receiver unregistered, the
     * search view collapsed, the scroll state saved, the poll handler cleared and the bottom-sheet
     * callback removed. The paused flag makes the next onResume reload item state. The cast
     * requires the activity's bottom sheet behaviour to be a BottomSheetBehaviorEx.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null)
            adapter.setActive(false);

        unregisterDownloadReceiver();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        paused = true;

        delayHandler.removeCallbacksAndMessages(null);

        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame))).removeBottomSheetCallback(bottomSheetCallback);
    }

    /**
     * Preview hides the read, search, mark-all-read, delete, sort and unsubscribe entries.
     * Otherwise exactly one of show-read and hide-read is visible, opposite to the current
     * setting, and the metadata flags can still hide them, the delete entries and the layout
     * entry. Unsubscribe is always hidden here, and the layout entry needs a module id.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showReadItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeItem = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItem markAllReadItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllItem = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllReadItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortByItem = menu.findItem(R.id.menu_sortby);
        MenuItem layoutItem = menu.findItem(R.id.menu_layout);
        if (displayType == Constants.DisplayType.Preview) {
            showReadItem.setVisible(false);
            hideReadItem.setVisible(false);
            searchItem.setVisible(false);
            markAllReadItem.setVisible(false);
            deleteAllItem.setVisible(false);
            deleteAllReadItem.setVisible(false);
            sortByItem.setVisible(false);
            unsubscribeItem.setVisible(false);
        } else {
            showReadItem.setEnabled(true);
            hideReadItem.setEnabled(true);
            if (appContext.settings.isHideRead()) {
                showReadItem.setVisible(true);
                hideReadItem.setVisible(false);
            } else {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(true);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(false);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAllItem.setVisible(false);
                deleteAllReadItem.setVisible(false);
            }
            unsubscribeItem.setVisible(false);
            layoutItem.setVisible(moduleId != null);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layoutItem.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Re-registers what onPause removed, sets the search field and title, and rebuilds the layout
     * if the orientation changed since the last layout. A list coming back from pause reloads item
     * state with UpdateItemsTask rather than a full refresh. The first state poll runs after one
     * second.
     */
    @Override
    public void onResume() {
        super.onResume();
        mainActivity.setCurrentFragment(this);

        if (adapter != null)
            adapter.setActive(true);

        if (appContext.settings.isHideRead())
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();

        setMenuVisibility(true);

        appBarLayout.setExpanded(true);

        if (mainActivity.isMiniPlayerActive()) {
            mainActivity.updateMiniPlayer(null, false);
        }

        appBarSearch = getActivity().findViewById(R.id.app_bar_search);

        // The app bar search field is offered only for standalone, non-preview lists and only in
        // search mode 2; tapping it expands the search action view.
        if (!(getParentFragment() instanceof HomeTabFragment) && displayType != Constants.DisplayType.Preview) {
            if (appBarSearch != null) {
                appBarSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (appContext.uiSettings.getSearchMode() == 2)
                    appBarSearch.setVisibility(View.VISIBLE);
                else
                    appBarSearch.setVisibility(View.GONE);
            }
        } else {
            appBarSearch.setVisibility(View.GONE);
        }

        registerDownloadReceiver();

        appContext.screenManager.setCurrentScreen(Constants.Screen.FeedArticleView);

        // check for screen rotate
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            setupRecyclerView(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        if (paused) {
            updateItems();
            paused = false;
        }

        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame))).addBottomSheetCallback(bottomSheetCallback);

        delayHandler.postDelayed(refreshRunnable, 1000L);

        // Both spinner margins are shifted down by the app bar height: with a start margin of 0 px
        // and a 56 dp offset at density 3.0, the spinner starts at 168 px.
        int swipeRefreshProgressCircleStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeRefreshProgressCircleEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int topOffset = getTopOffset();

        swipeRefresh.setProgressViewOffset(false, swipeRefreshProgressCircleStart + topOffset, topOffset + swipeRefreshProgressCircleEnd);

        if (!appContext.adFree)
            mainActivity.updateBottomBar();
    }

    /**
     * The scroll flags and the layout manager state are saved; onViewStateRestored reads the list
     * state back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Scrolling up hides the bottom bar and the media player, scrolling down shows both again;
     * each is only toggled when its visibility actually changes.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isBottomBarVisible()) {
                mainActivity.hideBottomBar(null);
                appContext.mediaManager.hidePlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isBottomBarVisible()) {
                mainActivity.showBottomBar(null);
                appContext.mediaManager.showPlayer();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Only stores the state; setupRecyclerView applies it when it next builds a layout manager.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null)
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
    }

    /**
     * Without the confirmation setting the task runs at once. The same click listener serves both
     * buttons, and only the positive button starts it.
     */
    public void confirmMarkAllRead() {
        try {
            final DialogInterface.OnClickListener listenerClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        // The negative button does nothing but close the dialog.
                        case DialogInterface.BUTTON_POSITIVE:
                            new MarkAllReadTask().execute();
                            break;
                    }
                }
            };

            if (appContext.settings.isConfirmMarkAllRead()) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), listenerClick)
                        .setNegativeButton(getString(R.string.cancel), listenerClick)
                        .show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Switches the module's layout and rebuilds the list from the adapter's current items. With
     * ads, placeholders are removed and laid out again for the new layout, and the header null is
     * put back at index 0; an ad-free list keeps its header untouched. Both adapter and layout
     * manager are detached so setupRecyclerView builds new ones.
     */
    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);

        // rebuild the list and the recycler view with the new layout
        List<FeedItem> itemList = adapter.getItems();
        if (!appContext.adFree) {
            insertAdPlaceholders(itemList, true, false);
            itemList.add(0, null);
        }

        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);

        setupRecyclerView(true, itemList, false, true);

        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Searches the adapter for the anchor id and scrolls numOfColumn positions before it. The loop
     * does not stop at a match, so if the id occurs twice the later row decides the position. The
     * anchor is cleared in every case, so a failed lookup is not retried later.
     */
    public final void scrollToAnchor(int numOfColumn) {
        try {
            if (scrollAnchorId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem feedItem = adapter.getItem(i);

                    if (feedItem != null && feedItem.getFeedItemId().equals(scrollAnchorId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - numOfColumn);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        } finally {
            scrollAnchorId = null;
        }
    }

    /**
     * Called for the download broadcast registered in registerDownloadReceiver; the list is only
     * reloaded while the fragment is visible.
     */
    @Override
    public void onBroadcastReceived(Intent intent) {
        try {
            if (isVisible()) {
                refreshItems();
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * The full adapter list, nulls included, is passed together with the paging state and the
     * tapped position.
     */
    public final void openArticleAt(int itemPosition) {
        listener.onArticleSelected(adapter.getItems(), module, displayType, searchTerm,
                displayIndex, allLoaded, itemPosition, moduleId);
    }

    /**
     * Shows no menu for lists without a module, for Preview, or when the row holds no item. Builds
     * an exclusion list from the feed's delete permission, the module type, the item's enclosure
     * and download state, and the podcast download setting, then shows a fully expanded bottom
     * sheet with the remaining entries.
     */
    public final void showContextMenuAt(final int itemPosition) {
        if (module == null) return;

        if (displayType == Constants.DisplayType.Preview) return;

        final FeedItem feedItem = getFeedItemAt(mapPosition(itemPosition));
        if (feedItem == null) return;

        final MetadataModuleFeed mtfeed = appContext.feedCache.metadataFeeds.get(feedItem.getFeed().getFeedId());

        int theme = appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark
                : R.style.BottomSheetDialogLight;

        final MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(getActivity(), theme);
        MenuSheetView menuSheetView = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The sheet is closed before any action runs. A played toggle and a pause fall
                // through to the final return true.
                if (dialog.isShowing())
                    dialog.dismiss();
                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleFeedItemStarAt(itemPosition);
                    return true;
                }
                if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleFeedItemReadAt(itemPosition);
                    return true;
                }
                if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    gotoChannelAt(itemPosition);
                    return true;
                }
                if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayedAt(itemPosition);
                } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItemAt(itemPosition);
                    return true;
                } else if (item.getItemId() == R.id.menu_media_download) {
                    downloadMediaAt(itemPosition);
                    return true;
                } else if (item.getItemId() == R.id.menu_delete) {
                    appContext.mediaManager.deleteDownload(feedItem);
                    adapter.refreshItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_resume) {
                    appContext.mediaManager.resumeDownload(feedItem);
                    adapter.refreshItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_pause) {
                    appContext.mediaManager.pauseDownload(feedItem);
                    adapter.refreshItem(feedItem);
                }

                return true;
            }
        }, appContext.themeManager.isDarkTheme());

        final List<Integer> excludedList = new ArrayList<>();
        // Delete is hidden when the feed's metadata or the global setting forbids it; an item
        // whose feed has no metadata keeps the entry.
        if (mtfeed != null && (!mtfeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete)) {
            excludedList.add(R.id.feeditem_context_menu_delete);
        }

        // Going to the channel only makes sense in aggregate lists, so it stays only for FeedQuery
        // and FeedGroup modules.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            excludedList.add(R.id.feeditem_context_menu_goto_channel);
        }

        // Media download entries
        if (feedItem.getEnclosureLink() != null) {
            // Without the download manager singleton no menu is shown at all for items with an
            // enclosure.
            if (ExoDownLoadManger.getSingle() == null)
                return;

            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());

            if (download == null) {
                excludedList.add(R.id.menu_resume);
                excludedList.add(R.id.menu_pause);
                excludedList.add(R.id.menu_delete);
            } else {
                // Already downloaded or downloading: hide the download entry and pick by state
                excludedList.add(R.id.menu_media_download);
                // Downloading hides resume; failed, stopped or queued hide pause; completed hides
                // both; any other state keeps both next to delete.
                if (download.state == Download.STATE_DOWNLOADING)
                    excludedList.add(R.id.menu_resume);
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED)
                    excludedList.add(R.id.menu_pause);
                if (download.state == Download.STATE_COMPLETED) {
                    excludedList.add(R.id.menu_resume);
                    excludedList.add(R.id.menu_pause);
                }
            }
        } else {
            excludedList.add(R.id.menu_resume);
            excludedList.add(R.id.menu_pause);
            excludedList.add(R.id.menu_delete);
            excludedList.add(R.id.menu_media_download);
            excludedList.add(R.id.feeditem_context_menu_toggle_played);
        }

        // Stays true for items without an enclosure and for items whose media already has a
        // download, so menu_download remains only for an enclosure not downloaded yet.
        boolean downloadEnable = true;
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null)
                return;
            downloadEnable = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl()) != null;
        }

        if (downloadEnable)
            excludedList.add(R.id.menu_download);

        // Turning podcast downloads off hides every download-related entry regardless of state.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            excludedList.add(R.id.menu_resume);
            excludedList.add(R.id.menu_pause);
            excludedList.add(R.id.menu_delete);
            excludedList.add(R.id.menu_media_download);
        }

        menuSheetView.inflateMenu(R.menu.feeditem_context_menu, excludedList);

        if (appContext.themeManager.isDarkTheme()) {
            menuSheetView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuSheetView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // Open the sheet fully expanded
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog sheetDialog = (BottomSheetDialog) dialogInterface;

                BottomSheetBehavior behavior = BottomSheetBehavior.from(sheetDialog.findViewById(R.id.design_bottom_sheet));

                // Skipping the collapsed state makes a swipe down dismiss the sheet instead of
                // stopping half-way.
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.setContentView(menuSheetView);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * The dialog gets the module and this fragment as callback, so a choice arrives in
     * onLayoutSelected.
     */
    public final void showLayoutDialog() {
        LayoutSelectDialogFragment layoutFragment = LayoutSelectDialogFragment.newInstance();
        layoutFragment.moduleId = moduleId;
        layoutFragment.module = module;
        layoutFragment.callback = this;

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        layoutFragment.show(fragmentManager, "layoutSelectDialogFragment");
        layoutFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * With remove true every null is stripped first, the header included. Placeholders go at
     * firstPosition and then every n+1 positions, and the loop bound is re-read after each insert.
     * LIST with one column and 25 items: n 10, firstPosition 1, nulls land at 1, 12 and 23, ten
     * items apart.
     */
    public final void insertAdPlaceholders(List<FeedItem> itemList, boolean remove, boolean addTop) {
        if (remove) {
            Iterator<FeedItem> iter = itemList.iterator();
            while (iter.hasNext()) {
                FeedItem item = iter.next();
                if (item == null) {
                    iter.remove();
                }
            }
        }

        // interval between placeholders
        int n = 10;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        // Same width and column rule as setupRecyclerView; firstPosition starts equal to the
        // column count.
        float dpWidth = outMetrics.widthPixels / density;

        FragmentActivity activity = getActivity();
        int columns = 1;
        int firstPosition;
        if (activity != null) {
            if (dpWidth >= 640 + (2 * gridSpacingLarge) + 20) {
                columns = 2;
                firstPosition = 2;
            } else {
                firstPosition = 1;
            }
            if (dpWidth >= 960 + (2 * gridSpacingLarge) + 20) {
                columns = 2;
                firstPosition = 2;
            }
        } else {
            firstPosition = 1;
        }

        // Check if there is a module
        if (module != null) {

            // Fall back to the default layout
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }

            // Grid layouts place the first placeholder after one full row: GRID with one column
            // gives firstPosition 3 and n 15. TILE uses 2 per column, so n 10 and firstPosition 2.
            // Card magazine X2 and X3 multiply the columns and set n to five rows; every card
            // magazine layout places the first placeholder after one row.
            if (!module.getLayout().equals("GRID") && !module.getLayout().equals("GRID_COMPACT") && !module.getLayout().equals("TILE")) {
                if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") ||
                        module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                    if (module.getLayout().contains("FLAT")) {
                        if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                            columns *= 2;
                            n = 5 * columns;
                        } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                            columns *= 3;
                            n = 5 * columns;
                        }
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columns *= 2;
                        n = 5 * columns;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columns *= 3;
                        n = 5 * columns;
                    }
                    firstPosition = columns;
                }
            } else {
                firstPosition = 3 * columns;
                n = 5 * firstPosition;
                if (module.getLayout().equals("TILE")) {
                    columns *= 2;
                    n = 5 * columns;
                    firstPosition = columns;
                }
            }
        }

        // Continues the pattern for a load-more page using the adapter's current size. Example: 50
        // LIST items plus 5 placeholders and the header make 56 rows, so the offset is (56 - 1 -
        // 2) % 11 = 9 and the first insert goes to page index 1, adapter position 57, eleven after
        // the last placeholder at 46.
        if (addTop && !remove) {
            // continue the placeholder pattern of the items already in the adapter
            int adjusterOffset = (adapter.getItems().size() - firstPosition - 2) % (n + 1);
            if (itemList != null) {
                for (int i = n - adjusterOffset; i <= itemList.size(); i += n + 1) {
                    itemList.add(i, null);
                }
            }
        } else if (itemList != null) {
            for (int i = firstPosition; i <= itemList.size(); i += n + 1) {
                itemList.add(i, null);
            }
        }
    }

    /**
     * A call while a refresh is pending or running is dropped, not queued.
     */
    public void refreshItems() {
        try {
            if (refreshTask == null || refreshTask.getStatus() == BackgroundTask.Status.FINISHED) {
                refreshTask = new RefreshTask();
                refreshTask.execute();
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Like refreshItems, at most one UpdateItemsTask is in progress.
     */
    public void updateItems() {
        try {
            if (updateItemsTask == null || updateItemsTask.getStatus() == BackgroundTask.Status.FINISHED) {
                updateItemsTask = new UpdateItemsTask();
                updateItemsTask.execute();
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * The title is only set when the app bar search field exists. A search term wins over a
     * preview title, which wins over the module's localised name; with none of them the title is
     * left as it is. Exceptions without a message are not logged.
     */
    public void updateTitle() {
        try {
            if (appBarSearch != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String name = ResourceUtils.getLocalizedName(appContext, module.getName());
                    mainActivity.setToolbarTitle(name);
                }
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null)
                Logger.error(ex);
        }
    }

    /**
     * A new receiver is created on each call and filters on the application's download broadcast
     * action; the fragment is passed to it as its BroadcastListener.
     */
    public final void registerDownloadReceiver() {
        // listen for list update broadcasts
        downloadReceiver = new ListBroadcastReceiver(this);
        IntentFilter downloadFilter = new IntentFilter(appContext.downloadBroadcastAction);
        getActivity().registerReceiver(downloadReceiver, downloadFilter);
    }

    /**
     * Taps open the article and long presses open the bottom-sheet menu.
     */
    public final void setupItemClickListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(this::onItemClick);
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(this::onItemLongClick);
    }

    /**
     * Returning false leaves suggestion selection to SearchView's default handling.
     */
    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Typing does nothing until the query is submitted.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Positions pass through unchanged; both context-menu paths go through this method.
     */
    public final int mapPosition(int position) {
        return position;
    }

    /**
     * Returning false lets SearchView clear and collapse itself as usual.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Back presses are never consumed here.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    // Loads the next page of items
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        /**
         * The page read in the background; stays null when everything is loaded or the display
         * type has no query, which onPostExecute treats as the end of the list.
         */
        public List<FeedItem> feedItemList;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The counter rises before the check, even when no query runs. Offsets continue
                // from the refreshed rows: with pageSize 130 the first load-more reads 50 rows at
                // offset 130 and the second at offset 180.
                displayIndex++;

                if (adapter != null && !allLoaded) {
                    switch (displayType) {
                        case Media:
                        case Module:
                            feedItemList = appContext.databaseHelper.getFeedItemsByModule(moduleId, PAGE_SIZE, pageSize + (displayIndex - 1) * PAGE_SIZE);
                            break;
                        case FeedGroup:
                            // The feed group is parsed from the module's JSON with Gson and
                            // queried only when it lists at least one feed id.
                            FeedGroup feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                            if (feedGroup != null) {
                                List<Long> list = feedGroup.feedIds;
                                if (list != null && list.size() > 0) {
                                    feedItemList = appContext.databaseHelper.getFeedItemsByFeedGroup(feedGroup, PAGE_SIZE, pageSize + (displayIndex - 1) * PAGE_SIZE);
                                }
                            }
                            break;
                        case All:
                            feedItemList = appContext.databaseHelper.getAllFeedItems(PAGE_SIZE, pageSize + (displayIndex - 1) * PAGE_SIZE);
                            break;
                        case Search:
                            feedItemList = appContext.databaseHelper.searchFeedItems(searchTerm, PAGE_SIZE, pageSize + (displayIndex - 1) * PAGE_SIZE);
                            break;
                        case FeedQuery:
                            feedItemList = appContext.feedCache.getFeedItems(module, PAGE_SIZE, pageSize + (displayIndex - 1) * PAGE_SIZE);
                            break;
                        case Download:
                            // Only items that have an enclosure, are not deleted and whose id is
                            // among the download tracker's request ids.
                            feedItemList = appContext.databaseHelper.getFeedItemsByQuery("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), PAGE_SIZE, pageSize + (displayIndex - 1) * PAGE_SIZE);
                            break;
                        default:
                            break;
                    }
                }

                // Placeholders are inserted in continuation mode so the pattern stays evenly
                // spaced across pages.
                if (!appContext.adFree) {
                    insertAdPlaceholders(feedItemList, false, true);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded())
                    return;

                // The size compared includes inserted placeholders: 45 items plus 4 placeholders
                // give 49 rows, under 50, so that page is the last.
                if (feedItemList != null && feedItemList.size() != 0) {
                    adapter.addItems(feedItemList);

                    itemCount = adapter.getItemCount();

                    if (feedItemList.size() < PAGE_SIZE) {
                        allLoaded = true;
                    }
                } else {
                    allLoaded = true;
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    // Toggle starred state
    public class MarkStarTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Read on the UI thread in onPreExecute, changed in the background and rebound in
         * onPostExecute.
         */
        public FeedItem item;
        public int itemPosition;

        public MarkStarTask(int position) {
            itemPosition = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();

            try {
                item = getFeedItemAt(itemPosition);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item == null) {
                    return null;
                }

                // Starring can also mark the item unread when the setting asks for it; unstarring
                // leaves the read flag alone.
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.databaseHelper.setFeedItemStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.databaseHelper.setFeedItemStar(item.getFeedItemId(), true);

                    // Mark unread
                    if (appContext.settings.isMarkUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.databaseHelper.setFeedItemRead(item, false);
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded())
                return;

            // No result from doInBackground is needed: the item object itself carries the new
            // state to the adapter.
            stopRefreshing();
            adapter.refreshItem(item);
        }
    }

    // Toggle read state
    public class MarkReadTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int itemPosition;

        public MarkReadTask(int position) {
            itemPosition = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();

            try {
                item = getFeedItemAt(itemPosition);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Flips the read flag both in memory and in the database.
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.databaseHelper.setFeedItemRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.databaseHelper.setFeedItemRead(item, true);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded())
                return;

            stopRefreshing();
            adapter.refreshItem(item);
            // The unread counters in the activity change whenever a read flag does.
            mainActivity.refreshUnreadCounts();
        }
    }

    // Toggle played state
    public class MarkPlayedTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int itemPosition;

        public MarkPlayedTask(int position) {
            itemPosition = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();

            try {
                item = getFeedItemAt(itemPosition);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Played to the end, duration 300 and position 300: reset to 0 and mark unread.
                // Duration 300, position 120: set position to 300 and mark read. Duration unknown,
                // position 45: reset to 0 and mark unread. Duration unknown and no position: set
                // position to 1 and mark read. Durations and positions are compared with equals,
                // so equal boxed values match.
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    // Played to the end: mark unread and unplayed
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.databaseHelper.setFeedItemRead(item, false);
                    }

                    item.setEnclosureCurrentPosition(0);
                    appContext.databaseHelper.setEnclosureCurrentPosition(item.getFeedItemId(), 0);
                } else {
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        // Duration known: mark as played to the end
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());

                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.databaseHelper.setFeedItemRead(item, true);
                        }
                    } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                        // Partly played: reset position and mark unread
                        item.setEnclosureCurrentPosition(0);

                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            appContext.databaseHelper.setFeedItemRead(item, false);
                        }
                    } else {
                        // Not played and duration unknown: mark as played
                        item.setEnclosureCurrentPosition(1);

                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.databaseHelper.setFeedItemRead(item, true);
                        }
                    }

                    // Every branch of the else path stores the new position once here.
                    appContext.databaseHelper.setEnclosureCurrentPosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded())
                return;

            stopRefreshing();
            adapter.refreshItem(item);
            mainActivity.refreshUnreadCounts();
        }
    }

    // Reloads modules, feeds and the first pages of items
    public class RefreshTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Holds the first page, placeholders and leading null header, built in the background and
         * handed to the adapter in onPostExecute.
         */
        public List<FeedItem> feedItemList;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Paging restarts from page zero, and the endless listener is reset so its own
            // counters match.
            emptyView.setVisibility(View.GONE);
            showRefreshing();

            displayIndex = 0;
            allLoaded = false;

            if (endlessScrollListener != null) {
                endlessScrollListener.reset();
            }

            // Keeps the refresh as long as the current list: with 130 rows shown, the refresh
            // reads 130.
            if (adapter != null && adapter.getItemCount() > PAGE_SIZE) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = PAGE_SIZE;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Handle module
                List<com.appyet.data.Module> modulesList = appContext.databaseHelper.getModules();
                // Modules are put by id, replacing old entries; the table is only emptied when the
                // query returns null.
                if (modules == null) {
                    modules = new Hashtable<>();
                }
                if (modulesList != null) {
                    for (com.appyet.data.Module item : modulesList) {
                        modules.put(item.getModuleId(), item);
                    }
                } else {
                    modules.clear();
                }

                if (moduleId != null) {
                    module = modules.get(moduleId);
                } else {
                    module = null;
                }

                // Handle feed
                List<Feed> feedList = appContext.databaseHelper.getFeeds();
                // The shared feed cache is updated for other screens and for the metadata lookups
                // in the delete and menu code.
                appContext.feedCache.feedList = feedList;

                if (feeds == null) {
                    feeds = new Hashtable<>();
                }

                if (appContext.feedCache.metadataFeeds == null) {
                    appContext.feedCache.metadataFeeds = new Hashtable<>();
                } else {
                    appContext.feedCache.metadataFeeds.clear();
                }

                if (feedList != null) {
                    for (Feed feed : feedList) {
                        feeds.put(feed.getFeedId(), feed);

                        // Each feed takes the first metadata entry with the same Guid; feeds
                        // without one have no entry, which the delete checks treat as allowed.
                        for (MetadataModuleFeed mtfeed : appContext.metadata.MetadataModuleFeeds) {
                            if (mtfeed.Guid.equals(feed.getGuid())) {
                                appContext.feedCache.metadataFeeds.put(feed.getFeedId(), mtfeed);
                                break;
                            }
                        }
                    }
                } else {
                    feeds.clear();
                }

                appContext.feedCache.feeds = feeds;

                switch (displayType) {
                    case Media:
                    case Module:
                        // displayIndex was reset to 0 in onPreExecute, so the limit is pageSize
                        // rows from offset 0.
                        feedItemList = appContext.databaseHelper.getFeedItemsByModule(moduleId, (displayIndex + 1) * pageSize, 0L);
                        break;
                    case FeedGroup:
                        FeedGroup feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                        if (feedGroup != null) {
                            List<Long> list = feedGroup.feedIds;
                            if (list != null && list.size() > 0) {
                                feedItemList = appContext.databaseHelper.getFeedItemsByFeedGroup(feedGroup, (displayIndex + 1) * pageSize, 0L);
                            }
                        }
                        break;
                    case All:
                        feedItemList = appContext.databaseHelper.getAllFeedItems(pageSize * (displayIndex + 1), 0L);
                        break;
                    case Search:
                        feedItemList = appContext.databaseHelper.searchFeedItems(searchTerm, (displayIndex + 1) * pageSize, 0L);
                        break;
                    case FeedQuery:
                        feedItemList = appContext.feedCache.getFeedItems(module, (displayIndex + 1) * pageSize, 0L);
                        break;
                    case Download:
                        feedItemList = appContext.databaseHelper.getFeedItemsByQuery("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), (displayIndex + 1) * pageSize, 0L);
                        break;
                    // The parsers are tried in the order RSS, Atom, RDF, each only when the
                    // previous one returned null or Failed. A NoChange status, or no usable
                    // result, ends the background step early, skipping the placeholder and header
                    // steps.
                    case Preview:
                        Feed previewFeed = new Feed();
                        previewFeed.setLink(previewLink);
                        try {
                            // Try RSS, then Atom, then RDF
                            ParseResult result = new RssParser(appContext).parse(previewFeed);
                            if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                result = new AtomParser(appContext).parse(previewFeed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            if (result == null || result.getStatus() == ParseResult.Status.Failed) {
                                result = new RdfParser(appContext).parse(previewFeed);
                                if (result != null && result.getStatus() == ParseResult.Status.Success) {
                                    result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }
                            if (result != null && result.getStatus() != ParseResult.Status.Failed && result.getFeed() != null
                                    && result.getFeed().getFeedItems() != null) {
                                if (result.getStatus() == ParseResult.Status.NoChange) {
                                    return null;
                                }

                                feedItemList = result.getFeed().getFeedItems();

                                // A preview gets an empty module and a feed with id -1 built from
                                // the preview arguments. That feed is added to the shared feed
                                // cache, and the items are numbered from 0 so each has an id.
                                module = new com.appyet.data.Module();

                                Feed dummyFeed = new Feed();
                                dummyFeed.setFeedId(-1L);
                                dummyFeed.setLink(previewLink);
                                dummyFeed.setTitle(previewTitle);
                                if (previewImages != null && previewImages.size() > 0) {
                                    dummyFeed.setImageLink(previewImages.get(0));
                                }

                                appContext.feedCache.feeds.put(dummyFeed.getFeedId(), dummyFeed);

                                long previewItemId = 0L;

                                for (FeedItem feedItem : feedItemList) {
                                    feedItem.setFeed(dummyFeed);
                                    feedItem.setFeedItemId(previewItemId);
                                    appContext.feedManager.processFeedItem(dummyFeed, feedItem);
                                    previewItemId += 1L;
                                }

                                appContext.feedManager.processFeedItems(feedItemList, false);
                                break;
                            }
                            return null;
                        } catch (Exception ex) {
                            Logger.error(ex);
                            break;
                        }
                    default:
                        break;
                }

                // A missing result becomes an empty list so the steps below run on every path that
                // reaches here.
                if (feedItemList == null) {
                    feedItemList = new ArrayList<>();
                }

                itemCount = feedItemList.size();
                if (feedItemList != null) {
                    for (int i = 0; i < feedItemList.size(); i++) {
                        feedItemList.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (!appContext.adFree) {
                    insertAdPlaceholders(feedItemList, false, false);
                }
                // Every loaded list starts with a null row; that is why onPostExecute treats a
                // count of 1 as empty.
                feedItemList.add(0, null);

            } catch (Exception ex) {
                Logger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded())
                    return;

                stopRefreshing();

                if (!(getParentFragment() instanceof HomeTabFragment)) {
                    updateTitle();
                }

                // An attached adapter is reused; after a sort change or on first load the adapter
                // is missing or detached, so a new one is built.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(feedItemList);
                } else {
                    setupRecyclerView(true, feedItemList, false, false);
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }
            // A task that returned early above stays assigned but finished, and refreshItems also
            // accepts a finished task.
            refreshTask = null;
        }
    }

    // Mark all read
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules are marked read as a whole by moduleId.
                // FeedQuery modules run the SQL of their matching metadata module. Any other list,
                // the all-articles list without a module and a search list opened from a module
                // included, marks just the items currently in the adapter.
                final com.appyet.data.Module module = displayType == Constants.DisplayType.Search ? null : FeedArticleListFragment.this.module;
                if (module == null || !module.getType().equals("Feed") && !module.getType().equals("Media")
                        && !module.getType().equals("FeedGroup")) {
                    if (module != null && module.getType().equals("FeedQuery")) {
                        for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                            for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                                // The metadata module is matched by Guid and its SQL is run once;
                                // if no metadata entry matches, nothing is marked read.
                                if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                    appContext.databaseHelper.markReadByQuery(sql.Query);
                                    return null;
                                }
                            }
                        }
                    } else {
                        List<FeedItem> list = adapter.getItems();
                        appContext.databaseHelper.markFeedItemsRead(list);
                    }
                } else {
                    appContext.databaseHelper.markModuleRead(moduleId);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded())
                return;

            // The list is reloaded to show the new read state and the unread counters are
            // refreshed.
            refreshItems();
            stopRefreshing();
            mainActivity.refreshUnreadCounts();
        }
    }

    // Delete item
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        /**
         * isDelete true marks the item deleted; false restores it, which is how undo works.
         */
        public FeedItem item;
        public final boolean isDelete;

        public DeleteItemTask(FeedItem item, boolean isDelete) {
            this.item = item;
            this.isDelete = isDelete;
        }

        /**
         * Undo runs a restore task for the same item from the snackbar action.
         */
        private void undo(View view) {
            new DeleteItemTask(item, false).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Check service access
                MetadataModuleFeed mtfeed = appContext.feedCache.metadataFeeds.get(item.getFeed().getFeedId());
                // The database is only changed when the feed has no metadata entry or its metadata
                // allows deletion.
                if (mtfeed == null || mtfeed.IsAllowDelete) {
                    appContext.databaseHelper.setFeedItemDeleted(item, isDelete);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded())
                return;

            // Deletion removes the row at once and offers a six-second undo; a restore reloads the
            // whole list after 500 ms instead.
            if (isDelete) {
                adapter.removeItem(item);
                List<FeedItem> feedItems = adapter.getItems();
                if (appContext.feedCache != null && feedItems != null) {
                    feedItems.remove(item);
                }

                Snackbar deletedSnackBar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6 * 1000);
                appContext.themeManager.applySnackbarStyle(deletedSnackBar);
                deletedSnackBar.setAction(R.string.undo, this::undo);
                deletedSnackBar.show();

                mainActivity.updateBottomBar();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshItems();
                    }
                }, 500L);
            }

            stopRefreshing();
            mainActivity.refreshUnreadCounts();
        }
    }

    // Delete all (or all read) items
    public class DeleteListTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Items fetched for the current list before filtering, used only when no list was passed
         * in.
         */
        public List<FeedItem> listItem;
        public int totalItems = 0;
        public final boolean isDeleteItem;
        public List<FeedItem> feedItemList;
        public boolean readItem;
        public boolean isMarked;

        /**
         * A null list means collect matching items in the background (delete-all); a given list is
         * used as it is, which is how undo restores exactly the items just deleted.
         */
        public DeleteListTask(List<FeedItem> itemList, boolean isDeleteItem, boolean readItem) {
            this.isDeleteItem = isDeleteItem;

            if (itemList == null) {
                this.feedItemList = new ArrayList<>();
                this.readItem = readItem;
                isMarked = false;
            } else {
                this.feedItemList = itemList;
                this.readItem = readItem;
                isMarked = true;
            }
        }

        /**
         * Passes the collected list with isDeleteItem false, restoring those items and no others.
         */
        private void undo(View view) {
            new DeleteListTask(feedItemList, false, readItem).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshing();
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (!isMarked) {
                    switch (displayType) {
                        case Media:
                        case Module:
                            // The whole list is read with a limit of 50000 rows, not a page.
                            listItem = appContext.databaseHelper.getFeedItemsByModule(moduleId, 50000L, 0L);
                            break;
                        case FeedGroup:
                            FeedGroup feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                            if (feedGroup != null) {
                                List<Long> list = feedGroup.feedIds;
                                if (list != null && list.size() > 0) {
                                    listItem = appContext.databaseHelper.getFeedItemsByFeedGroup(feedGroup, 50000L, 0L);
                                }
                            }
                            break;
                        case All:
                            listItem = appContext.databaseHelper.getAllFeedItems(50000L, 0L);
                            break;
                        case Search:
                            listItem = appContext.databaseHelper.searchFeedItems(searchTerm, 50000L, 0L);
                            break;
                        case FeedQuery:
                            listItem = appContext.feedCache.getFeedItems(module, 50000L, 0L);
                            break;
                        case Download:
                            listItem = appContext.databaseHelper.getFeedItemsByQuery("EnclosureLink is not null AND IsDeleted = 0", getDownloadIds(), 50000L, 0L);
                            break;
                        default:
                            break;
                    }

                    for (FeedItem item : listItem) {
                        // Read as (readItem and unread) or starred: in delete-read mode unread
                        // items and starred items are kept, in delete-all mode only starred items
                        // are kept. Items of feeds whose metadata disallows deletion are kept as
                        // well.
                        if (readItem && !item.getIsRead() || item.getIsStar())
                            continue;
                        MetadataModuleFeed mtfeed = appContext.feedCache.metadataFeeds.get(item.getFeed().getFeedId());
                        if (mtfeed != null && !mtfeed.IsAllowDelete) {
                            continue;
                        }
                        feedItemList.add(item);
                    }
                }

                if (feedItemList != null) {
                    // The returned count is what the snackbar reports as deleted.
                    totalItems = appContext.databaseHelper.setFeedItemsDeleted(feedItemList, isDeleteItem);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded())
                    return;

                if (isDeleteItem) {
                    refreshItems();
                    stopRefreshing();
                    mainActivity.refreshUnreadCounts();

                    Snackbar deletedSnackBar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), totalItems + " " + getResources().getString(R.string.deleted), 6 * 1000);
                    appContext.themeManager.applySnackbarStyle(deletedSnackBar);
                    deletedSnackBar.setAction(R.string.undo, this::undo);
                    deletedSnackBar.show();

                    mainActivity.updateBottomBar();
                } else
                    refreshItems();
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    /**
     * Implemented by the host activity, as onAttach checks. Receives the adapter's list, nulls
     * included, with the paging state, so the receiver can page further with the same display
     * type, search term and module id.
     */
    public interface OnArticleListener {
        void onArticleSelected(List<FeedItem> feedItemList, com.appyet.data.Module module, Constants.DisplayType displayType, String searchTerm, int displayIndex, boolean allLoaded, int itemPos, Long moduleId);
    }

    // Go to the channel of an item
    public class GotoChannelTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Resolved in the background from the item's feed, via the feeds table, to the module that
         * owns it; null when any link is missing, in which case nothing is opened.
         */
        public com.appyet.data.Module channelModule;
        public final int itemPosition;

        public GotoChannelTask(int position) {
            itemPosition = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshing();
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem item = adapter.getItem(itemPosition);
                if (item != null && item.getFeed() != null) {
                    Feed feed = feeds.get(item.getFeed().getFeedId());
                    if (feed != null) {
                        channelModule = appContext.databaseHelper.getModule(feed.getModuleId());
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded())
                    return;

                if (channelModule != null) {
                    mainActivity.openModule(channelModule.getType(), channelModule.getModuleId(), channelModule.getGuid(), true, true);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    // Refresh the state of the loaded items
    public class UpdateItemsTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Fresh copies of the adapter's items read back from the database in one call.
         */
        public List<FeedItem> feedItemList;
        public Hashtable<Long, FeedItem> itemHash;
        public boolean hasChange;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                feedItemList = appContext.databaseHelper.reloadFeedItems(adapter.getItems());

                itemHash = new Hashtable<>();
                for (FeedItem item : feedItemList) {
                    itemHash.put(item.getFeedItemId(), item);
                }

                // Items are matched by id; non-null items with a non-negative id that differ get
                // the new values applied in place, and hasChange records whether any did.
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);

                    if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                        FeedItem newItem = itemHash.get(item.getFeedItemId());
                        if (newItem != null && !newItem.compare(item, appContext)) {
                            item.applyChange(newItem);
                            hasChange = true;
                        }
                    }
                }

            } catch (Exception ex) {
                Logger.error(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded())
                    return;

                stopRefreshing();
                if (!(getParentFragment() instanceof HomeTabFragment)) {
                    updateTitle();
                }

                // The adapter is notified only when something changed.
                if (adapter != null && recyclerView.getAdapter() != null && hasChange) {
                    adapter.notifyDataSetChanged();
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // With a layout manager already installed this call only resets the background for
                // the current theme.
                setupRecyclerView(false, null, false, false);

            } catch (Exception ex) {
                Logger.error(ex);
            }
            updateItemsTask = null;
        }
    }

    // Unsubscribe
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Removes the module with id moduleId in the background, then runs the database clean-up,
         * then pops the back stack if the fragment is still added; no spinner is shown.
         */
        public UnsubscribeTask() {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.databaseHelper.unsubscribeModule(moduleId, false);
            appContext.databaseHelper.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded())
                return;

            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }
}
