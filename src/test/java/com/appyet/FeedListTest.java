/*
 * Robolectric tests of the feed article list shown inside the main activity. They cover sync on
 * pull-to-refresh, per-module filtering and ordering, search with its saved suggestions, preview
 * of a feed link, paging, the sort and hide-read settings, and reload on resume. Each test starts
 * the activity through AppTestSupport and drives the list fragment's fields and callbacks
 * directly. It then polls with waitFor until background tasks settle the counts it checks. The
 * small static helpers here are also reused by the other test classes.
 */
package com.appyet;

import static com.appyet.AppTestSupport.app;
import static com.appyet.AppTestSupport.list;
import static com.appyet.AppTestSupport.settle;
import static com.appyet.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.appyet.manager.Settings;
import com.miui.updates.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.helper.BackgroundTask;
import app.feed.core.Constants;
import app.feed.list.FeedArticleListFragment;

@RunWith(RobolectricTestRunner.class)
public class FeedListTest {
    /**
     * Copies the adapter's items without its null entries, so index 0 of the result is the first
     * real item and positions in the result need not match adapter positions.
     */
    static List<FeedItem> items(FeedArticleListFragment list) {
        List<FeedItem> items = new ArrayList<>();
        for (FeedItem item : list.adapter.getItems()) {
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Distinct feed titles of the shown items; duplicates collapse, so the size tells how many
     * feeds a list draws from.
     */
    static Set<String> feedTitles(FeedArticleListFragment list) {
        Set<String> titles = new HashSet<>();
        for (FeedItem item : items(list)) {
            titles.add(item.getFeed().getTitle());
        }
        return titles;
    }

    /**
     * Returns the list fragment shown after switching module, so callers never keep using the
     * fragment the switch replaced.
     */
    static FeedArticleListFragment open(MainActivity activity, String module) {
        AppTestSupport.openModule(activity, module);
        return list(activity);
    }

    @Test
    public void pullToRefreshSyncsAFeedModuleAloneAndOtherListsAll() {
        MainActivity activity = AppTestSupport.startMain().get();
        FeedArticleListFragment all = list(activity);
        // Emptying the table first means every row counted later must have come from the sync, not
        // from stored data.
        app().databaseHelper.getWritableDatabase().delete("FeedItem", null, null);
        all.refreshItems();
        // Both conditions are needed: itemCount alone may still hold its old value while a reload
        // task is running.
        waitFor(() -> all.refreshTask == null && all.itemCount == 0);
        all.onRefresh();
        assertEquals(activity.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        // The list shows one page of 50 while the sync of every feed stored 56 items, as the next
        // line checks.
        waitFor(() -> all.itemCount == 50);
        assertEquals(56, app().databaseHelper.getAllFeedItems(100, 0).size());

        app().databaseHelper.getWritableDatabase().delete("FeedItem", null, null);
        // With the table empty again, News starts at zero rows until its own refresh runs.
        FeedArticleListFragment news = open(activity, "News");
        assertEquals(0, news.itemCount);
        news.onRefresh();
        // Settling lets any other sync finish, so the 40 stored rows show that only the News feed
        // was fetched.
        waitFor(() -> news.itemCount == 40);
        AppTestSupport.settle();
        assertEquals(40, app().databaseHelper.getAllFeedItems(100, 0).size());
    }

    @Test
    public void eachModuleListsItsOwnItemsNewestFirst() {
        MainActivity activity = AppTestSupport.startMain().get();
        FeedArticleListFragment all = list(activity);
        // The all-articles list mixes items from four different feeds.
        assertEquals(4, feedTitles(all).size());
        List<FeedItem> shown = items(all);
        // Publication dates may repeat, so neighbours are compared with >= rather than >.
        for (int i = 1; i < shown.size(); i++) {
            assertTrue(shown.get(i - 1).getPubDate() >= shown.get(i).getPubDate());
        }

        assertEquals(Set.of("Daily News"), feedTitles(open(activity, "News")));
        FeedArticleListFragment podcast = open(activity, "Podcast");
        assertEquals(Constants.DisplayType.Media, podcast.displayType);
        assertEquals(3, podcast.itemCount);
        assertEquals(Set.of("Daily News", "Tech Blog"), feedTitles(open(activity, "Top Stories")));

        // Marking one Science item read must drop exactly that item from Unread, which still fills
        // a page of 50, each row unread.
        FeedItem read = items(open(activity, "Science")).get(0);
        app().databaseHelper.setFeedItemRead(read, true);
        FeedArticleListFragment unread = open(activity, "Unread");
        assertEquals(50, unread.itemCount);
        for (FeedItem item : items(unread)) {
            assertFalse(item.getIsRead());
            assertNotEquals(read.getFeedItemId(), item.getFeedItemId());
        }
    }

    @Test
    public void searchSavesTheQueryAndListsTheMatchingItems() {
        MainActivity activity = AppTestSupport.startMain().get();
        FeedArticleListFragment all = list(activity);
        // Submitting a query swaps in a new Search fragment, which is why the list is fetched
        // again after settling.
        all.onQueryTextSubmit("energy");
        settle();
        FeedArticleListFragment search = list(activity);
        assertEquals(Constants.DisplayType.Search, search.displayType);
        assertEquals(4, search.itemCount);
        for (FeedItem item : items(search)) {
            assertTrue(item.getTitle().startsWith("Energy"));
        }
        // An empty selection argument asks the suggestion provider for all saved queries; one row
        // means "energy" was saved once.
        Cursor suggestions = activity.getContentResolver().query(Uri.parse("content://com.miui.updates.suggestion.provider/"
                + SearchManager.SUGGEST_URI_PATH_QUERY), null, null, new String[]{""}, null);
        assertEquals(1, suggestions.getCount());

        // Building the menu creates the fragment's searchView, which must exist before a
        // suggestions adapter can be set on it.
        ItemActionsTest.menu(activity);
        search.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1,
                suggestions, new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        // Picking saved suggestion 0 reruns the query and opens a further fragment, hence
        // assertNotSame with the same term and count.
        search.onSuggestionClick(0);
        settle();
        FeedArticleListFragment again = list(activity);
        assertNotSame(search, again);
        assertEquals("energy", again.searchTerm);
        assertEquals(4, again.itemCount);
    }

    /**
     * resolveLink turns the relative path into a full link; the "Preview" title becomes the feed
     * title that the Atom case checks.
     */
    static Intent previewIntent(String link) {
        return new Intent(app(), MainActivity.class).putExtra("DisplayType", "Preview")
                .putExtra("PreviewLink", app().resolveLink(link)).putExtra("PreviewTitle", "Preview");
    }

    static FeedArticleListFragment preview(String link) {
        return list(AppTestSupport.startMain(previewIntent(link)).get());
    }

    /**
     * Keeps order and duplicates, so comparing two results checks the rows and their order.
     */
    static List<String> titles(FeedArticleListFragment list) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items(list)) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void previewKeepsItsOwnRowsWhenShownAgain() {
        ActivityController<MainActivity> controller = AppTestSupport.startMain(previewIntent("feeds/blog.atom"));
        FeedArticleListFragment preview = list(controller.get());
        List<String> shown = titles(preview);
        // Pausing and resuming starts updateItemsTask; once it finishes, the preview must still
        // show the same titles in the same order.
        controller.pause().resume();
        BackgroundTask<?, ?, ?> update = preview.updateItemsTask;
        waitFor(() -> update.getStatus() == BackgroundTask.Status.FINISHED);
        assertEquals(shown, titles(preview));
    }

    @Test
    public void searchOfAllArticlesHasNoLayoutSwitchAndAModuleSearchKeepsIt() {
        MainActivity activity = AppTestSupport.startMain().get();
        list(activity).onQueryTextSubmit("energy");
        settle();
        // Waits for the new search fragment before the menu is rebuilt, so the check sees that
        // fragment's entries.
        list(activity);
        assertFalse(ItemActionsTest.menu(activity).findItem(R.id.menu_layout).isVisible());

        // A search started inside a module keeps the layout switch that the all-articles search
        // hides.
        open(activity, "News").onQueryTextSubmit("energy");
        settle();
        list(activity);
        assertTrue(ItemActionsTest.menu(activity).findItem(R.id.menu_layout).isVisible());
    }

    @Test
    public void aQueryFromTheSystemSearchDialogOpensTheSearchList() {
        ActivityController<MainActivity> controller = AppTestSupport.startMain();
        list(controller.get());
        // Delivers an ACTION_SEARCH intent to the running activity, the way the system search
        // dialog hands over a query.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "energy"));
        settle();
        FeedArticleListFragment search = list(controller.get());
        assertEquals(Constants.DisplayType.Search, search.displayType);
        assertEquals("energy", search.searchTerm);
        assertEquals(4, search.itemCount);
    }

    @Test
    public void previewReadsRssAtomOrRdfAndShowsEmptyForAnythingElse() {
        // RSS gives 40 rows, Atom 8 and RDF 5; the Atom feed takes its title from the intent's
        // PreviewTitle.
        assertEquals(40, preview("feeds/news.rss").itemCount);
        FeedArticleListFragment atom = preview("feeds/blog.atom");
        assertEquals(8, atom.itemCount);
        assertEquals("Preview", items(atom).get(0).getFeed().getTitle());
        assertEquals(5, preview("feeds/science.rdf").itemCount);

        // A link that is not a feed gives zero rows and shows the empty view.
        FeedArticleListFragment none = preview("articles/1");
        assertEquals(0, none.itemCount);
        assertEquals(View.VISIBLE, none.emptyView.getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilAShortOne() {
        FeedArticleListFragment all = list(AppTestSupport.startMain().get());
        assertEquals(50, all.itemCount);
        // Scrolling far past the end asks for the next page; allLoaded turns true after the short
        // second page, so 50 + 6 = 56 items.
        all.recyclerView.scrollBy(0, 100000);
        waitFor(() -> all.allLoaded);
        assertEquals(56, items(all).size());
    }

    @Test
    public void sortOrderAndHideReadChangeTheListAndAreKept() {
        MainActivity activity = AppTestSupport.startMain().get();
        FeedArticleListFragment news = open(activity, "News");
        news.showSortDialog();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 picks the second sort option; the choice replaces the fragment, so the list
        // is fetched again and polled until it fills.
        dialog.getListView().performItemClick(null, 1, 1);
        FeedArticleListFragment sorted = list(activity);
        waitFor(() -> sorted.adapter != null && sorted.adapter.getItemCount() > 1);
        assertEquals("Markets update 1", items(sorted).get(0).getTitle());

        // Marking the top row read and hiding read rows takes News from 40 to 39, and the next row
        // moves to the top.
        app().databaseHelper.setFeedItemRead(items(sorted).get(0), true);
        sorted.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hide_read));
        waitFor(() -> sorted.refreshTask == null && sorted.itemCount == 39);
        assertEquals("Weather update 2", items(sorted).get(0).getTitle());

        // A fresh Settings instance reads back what was stored, showing the sort order and the
        // hide-read flag were persisted.
        Settings kept = new Settings(app(), app().metadata);
        assertEquals(1, kept.getSortOrder());
        assertTrue(kept.isHideRead());
        // Showing read rows again restores all 40 and clears the stored flag.
        sorted.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_read));
        waitFor(() -> sorted.refreshTask == null && sorted.itemCount == 40);
        assertFalse(new Settings(app(), app().metadata).isHideRead());
    }

    @Test
    public void comingBackReloadsTheShownItemsState() {
        ActivityController<MainActivity> controller = AppTestSupport.startMain();
        FeedArticleListFragment all = list(controller.get());
        // The same item object is kept; starring it in the database while paused must change that
        // object on resume, with no list reopened.
        FeedItem first = items(all).get(0);
        controller.pause();
        app().databaseHelper.setFeedItemStar(first.getFeedItemId(), true);
        controller.resume();
        waitFor(() -> first.getIsStar());
    }
}
