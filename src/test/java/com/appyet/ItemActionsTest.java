/*
 * Robolectric tests of actions on feed items: sheet entries for star, read, played, delete with
 * undo and go to channel; list-wide delete all, mark all read and unsubscribe; toolbar menu
 * visibility; and the inert header row. Actions write to the database in the background, so each
 * check reloads the item with stored() and waitFor polls until the write lands. Sheet and row
 * helpers come from ListRowsTest, and confirmations are answered through the latest dialog.
 */
package com.appyet;

import static com.appyet.AppTestSupport.app;
import static com.appyet.AppTestSupport.list;
import static com.appyet.AppTestSupport.settle;
import static com.appyet.AppTestSupport.startMain;
import static com.appyet.AppTestSupport.waitFor;
import static com.appyet.FeedListTest.items;
import static com.appyet.FeedListTest.open;
import static com.appyet.ListRowsTest.position;
import static com.appyet.ListRowsTest.sheet;
import static com.appyet.ListRowsTest.tapSheetEntry;
import static com.appyet.ListRowsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.miui.updates.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.feed.list.FeedArticleListFragment;

@RunWith(RobolectricTestRunner.class)
public class ItemActionsTest {
    static FeedItem stored(FeedItem item) {
        // Reloads one item by passing it as a one-element list and taking the first result; the
        // item must still be in the table.
        return app().databaseHelper.reloadFeedItems(List.of(item)).get(0);
    }

    /**
     * Fails with every shown text in the message if the target is missing, then clicks it and
     * settles.
     */
    static void tapText(MainActivity activity, String text) {
        List<String> shown = texts(activity.getWindow().getDecorView());
        assertTrue(text + " in " + shown, shown.contains(text));
        ListRowsTest.clickText(activity.getWindow().getDecorView(), text);
        settle();
    }

    /**
     * Clicks the confirm button of the latest dialog, the one the delete-all and unsubscribe
     * confirmations show.
     */
    static void confirmSweetAlert() {
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        settle();
    }

    @Test
    public void starReadAndPlayedToggleFromTheSheet() {
        MainActivity activity = startMain().get();
        FeedArticleListFragment news = open(activity, "News");
        // Adapter position 1 is the first item row; position 0 is the header, which offers no
        // sheet.
        FeedItem item = news.adapter.getItem(1);
        sheet(news, 1);
        tapSheetEntry("Star / unstar");
        waitFor(() -> stored(item).getIsStar());
        sheet(news, 1);
        tapSheetEntry("Star / unstar");
        waitFor(() -> !stored(item).getIsStar());
        // The item is marked read both in the database and in memory; with MarkUnreadOnStar set,
        // starring must also clear read and show the row's star icon.
        app().databaseHelper.setFeedItemRead(item, true);
        item.setIsRead(true);
        app().getSharedPreferences("settings", 0).edit().putBoolean("MarkUnreadOnStar", true).commit();
        sheet(news, 1);
        tapSheetEntry("Star / unstar");
        waitFor(() -> stored(item).getIsStar() && !stored(item).getIsRead());
        assertTrue(AppTestSupport.shown(ListRowsTest.row(news, 1).findViewById(R.id.feeditem_star)));

        sheet(news, 1);
        tapSheetEntry("Read / unread");
        waitFor(() -> stored(item).getIsRead());
        // Marking one of 40 News items read leaves 39 unread, the count shown in the first drawer
        // row.
        assertEquals("News (39)", ((ListView) activity.findViewById(R.id.drawer_list)).getItemAtPosition(0));

        FeedArticleListFragment podcast = open(activity, "Podcast");
        FeedItem episode = podcast.adapter.getItem(1);
        sheet(podcast, 1);
        tapSheetEntry("Played / not played");
        // Marking played sets read and moves the position to the duration; toggling back clears
        // read and resets the position to 0.
        waitFor(() -> stored(episode).getIsRead() && episode.getEnclosureDuration().equals(stored(episode).getEnclosureCurrentPosition()));
        sheet(podcast, 1);
        tapSheetEntry("Played / not played");
        waitFor(() -> !stored(episode).getIsRead() && Integer.valueOf(0).equals(stored(episode).getEnclosureCurrentPosition()));
    }

    @Test
    public void playedWithoutADurationMovesThePositionToOneAndBack() {
        MainActivity activity = startMain().get();
        // With no duration, played stores position 1 instead, and toggling back resets it to 0.
        app().databaseHelper.getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureDuration = NULL");
        FeedArticleListFragment podcast = open(activity, "Podcast");
        FeedItem episode = podcast.adapter.getItem(1);
        podcast.togglePlayedAt(1);
        waitFor(() -> stored(episode).getIsRead() && Integer.valueOf(1).equals(stored(episode).getEnclosureCurrentPosition()));
        podcast.togglePlayedAt(1);
        waitFor(() -> !stored(episode).getIsRead() && Integer.valueOf(0).equals(stored(episode).getEnclosureCurrentPosition()));
    }

    @Test
    public void deletedItemLeavesTheListAndUndoBringsItBack() {
        MainActivity activity = startMain().get();
        FeedArticleListFragment news = open(activity, "News");
        FeedItem item = news.adapter.getItem(1);
        sheet(news, 1);
        tapSheetEntry("Delete");
        // Delete sets the flag and removes the item from the adapter; Undo clears the flag and
        // puts it back at position 1.
        waitFor(() -> stored(item).getIsDeleted() && !news.adapter.getItems().contains(item));
        tapText(activity, "Undo");
        waitFor(() -> !stored(item).getIsDeleted() && news.adapter.getItem(1) != null
                && item.getFeedItemId().equals(news.adapter.getItem(1).getFeedItemId()));
    }

    @Test
    public void deleteAllKeepsStarredAndProtectedItemsAndUndoRestoresThem() {
        MainActivity activity = startMain().get();
        FeedArticleListFragment all = list(activity);
        FeedItem starred = all.adapter.getItem(1);
        FeedItem read = all.adapter.getItem(3);
        app().databaseHelper.setFeedItemStar(starred.getFeedItemId(), true);
        app().databaseHelper.setFeedItemRead(read, true);

        // With true, only the one read item is deleted, reported as "1 deleted"; the starred one
        // stays.
        all.confirmDeleteAll(true);
        confirmSweetAlert();
        waitFor(() -> stored(read).getIsDeleted());
        assertTrue(texts(activity.getWindow().getDecorView()).contains("1 deleted"));

        // With false, starred and Science Notes items are kept: 49 of the remaining 55 go, leaving
        // 6.
        all.confirmDeleteAll(false);
        confirmSweetAlert();
        waitFor(() -> all.refreshTask == null && all.itemCount == 6);
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("49 deleted"));
        for (FeedItem left : items(all)) {
            assertTrue(left == null || left.getIsStar() || left.getFeed().getTitle().equals("Science Notes"));
        }
        // Undo restores only the last batch, refilling a page of 50, while the item deleted by the
        // earlier call stays deleted.
        tapText(activity, "Undo");
        waitFor(() -> all.refreshTask == null && all.itemCount == 50);
        assertTrue(stored(read).getIsDeleted());
    }

    static int unread() {
        // Unread rows in the whole table, capped at 100 by the query limit.
        return app().databaseHelper.getFeedItemsByMetadataQuery("IsRead = 0", 100, 0).size();
    }

    @Test
    public void markAllReadActsOnTheShownItemsTheModuleOrItsQuery() {
        MainActivity activity = startMain().get();
        // The all-articles list marks only its 50 shown items, so 6 of the 56 stay unread.
        list(activity).confirmMarkAllRead();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> unread() == 6);

        // With the confirmation turned off, Top Stories marks all of feeds 1 and 2 read at once.
        app().getSharedPreferences("settings", 0).edit().putBoolean("ConfirmMarkAllRead", false).commit();
        open(activity, "Top Stories").confirmMarkAllRead();
        waitFor(() -> app().databaseHelper.getUnreadCounts().get(1L) == 0 && app().databaseHelper.getUnreadCounts().get(2L) == 0);

        app().databaseHelper.getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 0");
        open(activity, "Unread").confirmMarkAllRead();
        waitFor(() -> unread() == 0);

        app().databaseHelper.getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 0");
        int before = unread();
        // Inside a News search, mark all read touches only the 4 matches.
        open(activity, "News").onQueryTextSubmit("energy");
        settle();
        list(activity).confirmMarkAllRead();
        waitFor(() -> unread() == before - 4);
    }

    @Test
    public void goToChannelOpensTheModuleOfTheItemsFeed() {
        MainActivity activity = startMain().get();
        FeedArticleListFragment top = open(activity, "Top Stories");
        // The row is found by title, since its position depends on the list's order.
        int blogRow = position(top, "Search done well");
        sheet(top, blogRow);
        tapSheetEntry("Go to channel");
        FeedArticleListFragment channel = list(activity);
        assertEquals(Long.valueOf(2), channel.moduleId);
        assertEquals("Tech Blog", items(channel).get(0).getFeed().getTitle());
    }

    @Test
    public void unsubscribeRemovesTheModuleAndGoesBack() {
        MainActivity activity = startMain().get();
        FeedArticleListFragment news = open(activity, "News");
        // Unsubscribing from News removes module 1 and its 40 items, leaving 16, and returns to
        // the all-articles list, whose moduleId is null.
        news.confirmUnsubscribe();
        confirmSweetAlert();
        waitFor(() -> app().databaseHelper.getModule(1L) == null);
        assertEquals(16, app().databaseHelper.getAllFeedItems(100, 0).size());
        assertNull(list(activity).moduleId);
    }

    static Menu menu(MainActivity activity) {
        // Invalidating and settling rebuilds the toolbar menu from the current state before it is
        // read.
        activity.invalidateOptionsMenu();
        settle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void menuEntriesFollowTheMetadataAndPreview() {
        MainActivity activity = startMain().get();
        open(activity, "News");
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.menu_hide_read).isVisible());
        assertFalse(menu.findItem(R.id.menu_show_read).isVisible());
        assertTrue(menu.findItem(R.id.menu_layout).isVisible());
        assertTrue(menu.findItem(R.id.menu_delete_all).isVisible());
        assertFalse(menu.findItem(R.id.menu_unsubscribe).isVisible());

        // The metadata flags are read when the menu is rebuilt, so each entry follows them without
        // restarting.
        app().metadata.MetadataSetting.IsAllowSwitchLayout = false;
        app().metadata.MetadataSetting.IsAllowDelete = false;
        app().metadata.MetadataSetting.IsAllowHideRead = false;
        menu = menu(activity);
        assertFalse(menu.findItem(R.id.menu_layout).isVisible());
        assertFalse(menu.findItem(R.id.menu_delete_all).isVisible());
        assertFalse(menu.findItem(R.id.menu_hide_read).isVisible());

        MainActivity preview = startMain(new Intent(app(), MainActivity.class).putExtra("DisplayType", "Preview")
                .putExtra("PreviewLink", app().resolveLink("feeds/news.rss"))).get();
        list(preview);
        menu = menu(preview);
        // A preview list offers neither sorting nor mark all read.
        assertFalse(menu.findItem(R.id.menu_sortby).isVisible());
        assertFalse(menu.findItem(R.id.menu_mark_all_read).isVisible());
    }

    @Test
    public void longPressOrTapOnTheHeaderChangesNothing() {
        MainActivity activity = startMain().get();
        FeedArticleListFragment news = open(activity, "News");
        // The header gives no sheet, and tapping it starts no activity.
        assertNull(sheet(news, 0));
        ListRowsTest.row(news, 0).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
