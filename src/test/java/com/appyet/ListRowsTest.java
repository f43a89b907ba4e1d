/*
 * Drives the article list fragment under Robolectric. Helpers scroll a row into view by adapter
 * position or find its position by title, collect every TextView text under a view, and long-press
 * or tap rows and bottom-sheet entries, with settle() called after each action. The tests combine
 * these helpers to check each layout's span count and row shape, that a chosen layout is saved per
 * module and reused by a new activity, opening an article, the long-press menu entries, hiding the
 * bars on scroll, the dark theme, and keeping the list position across rotation.
 */
package com.appyet;

import static com.appyet.AppTestSupport.app;
import static com.appyet.AppTestSupport.list;
import static com.appyet.AppTestSupport.settle;
import static com.appyet.AppTestSupport.startMain;
import static com.appyet.FeedListTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.miui.updates.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.feed.dialog.MenuBottomSheetDialog;
import app.feed.list.FeedArticleListFragment;
import app.feed.list.LayoutSelectDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class ListRowsTest {
    /**
     * Scrolls first because findViewHolderForAdapterPosition only finds holders that are laid out;
     * for a position with no bound holder it returns null and the chained itemView throws
     * NullPointerException.
     */
    static View row(FeedArticleListFragment list, int position) {
        list.recyclerView.scrollToPosition(position);
        settle();
        return list.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Linear search on the exact title; null items are skipped, and a title that is not found
     * fails the test with an AssertionError instead of returning -1.
     */
    static int position(FeedArticleListFragment list, String title) {
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            FeedItem item = list.adapter.getItem(i);
            if (item != null && item.getTitle().equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Collects depth-first in child order, so a view's texts come before those of its later
     * siblings; views that are neither a TextView nor a ViewGroup add nothing.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Long-presses the row and returns the entries of the bottom sheet, or null when none shows. */
    static List<String> sheet(FeedArticleListFragment list, int position) {
        // Recorded so that a dialog left over from an earlier step is not mistaken for one opened
        // by this long press.
        Dialog before = ShadowDialog.getLatestDialog();
        row(list, position).performLongClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null both when no new dialog appeared and when the new dialog is some other kind.
        if (dialog == before || !(dialog instanceof MenuBottomSheetDialog)) {
            return null;
        }
        // The entries are all texts under the sheet container in view order, so any title row the
        // sheet shows is included.
        return texts(dialog.findViewById(R.id.design_bottom_sheet));
    }

    /**
     * Works on whichever dialog was shown last, so it must follow sheet() with no other dialog
     * opened in between; otherwise findViewById gives null or the wrong sheet.
     */
    static void tapSheetEntry(String entry) {
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.design_bottom_sheet);
        clickText(sheet, entry);
        settle();
    }

    /**
     * The first TextView whose text matches, in depth-first order, gets the click. Because a row's
     * label often has no listener of its own, the click goes to the nearest ancestor that has one,
     * or to the topmost View ancestor when none has. A match whose click reaches no listener makes
     * performClick return false, so the search goes on to later views. The method returns false
     * only when no click was handled.
     */
    static boolean clickText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void eachLayoutShowsItsRowsAndSpanCount() {
        FeedArticleListFragment news = open(startMain().get(), "News");
        // Expected spans per layout name; a layout in LAYOUTS that is missing here makes spans.get
        // return null and the int unboxing below throw NullPointerException.
        Map<String, Integer> spans = Map.ofEntries(Map.entry("CARD", 1), Map.entry("LIST", 1), Map.entry("LIST_RICH", 1),
                Map.entry("GRID", 3), Map.entry("GRID_COMPACT", 3), Map.entry("TILE", 2), Map.entry("CARD_MAGAZINE", 1),
                Map.entry("CARD_MAGAZINE_X2", 2), Map.entry("CARD_MAGAZINE_X3", 3), Map.entry("CARD_MAGAZINE_FLAT", 1),
                Map.entry("CARD_MAGAZINE_FLAT_X2", 2), Map.entry("CARD_MAGAZINE_FLAT_X3", 3), Map.entry("CARD_FLAT", 1));
        for (String layout : LayoutSelectDialogFragment.LAYOUTS) {
            news.onLayoutSelected(layout);
            settle();
            GridLayoutManager manager = (GridLayoutManager) news.recyclerView.getLayoutManager();
            int span = spans.get(layout);
            assertEquals(layout, span, manager.getSpanCount());
            // Position 0 spans the full width, as the placeholder row found next does, while the
            // row after it takes one span.
            assertEquals(span, manager.getSpanSizeLookup().getSpanSize(0));
            // Finds the first null item among positions 1 to 29, which needs at least 30 items; +1
            // turns the sublist index back into an adapter index, e.g. a null at sublist index 9
            // is adapter position 10, and with no null, -1 becomes position 0.
            int placeholder = news.adapter.getItems().subList(1, 30).indexOf(null) + 1;
            assertEquals(span, manager.getSpanSizeLookup().getSpanSize(placeholder));
            assertEquals(1, manager.getSpanSizeLookup().getSpanSize(placeholder + 1));

            View withImage = row(news, position(news, "Culture update 37"));
            // && binds tighter than ||: LIST layouts and non-magazine CARD layouts are horizontal,
            // while magazine cards, GRID, GRID_COMPACT and TILE are vertical.
            boolean listRow = layout.startsWith("LIST") || layout.startsWith("CARD") && !layout.contains("MAGAZINE");
            assertEquals(layout, listRow ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL, ((LinearLayout) withImage).getOrientation());
            assertTrue(texts(withImage).containsAll(List.of("Culture update 37", "Daily News")));
            // One row with a thumbnail and one without, so both the shown and the hidden image
            // case are checked in every layout.
            assertTrue(AppTestSupport.shown(withImage.findViewById(R.id.feeditem_thumbnail)));
            assertFalse(AppTestSupport.shown(row(news, position(news, "Sports update 36")).findViewById(R.id.feeditem_thumbnail)));
        }
    }

    @Test
    public void switchLayoutSavesTheChoiceForTheModule() {
        MainActivity activity = startMain().get();
        FeedArticleListFragment news = open(activity, "News");
        news.showLayoutDialog();
        settle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(LayoutSelectDialogFragment.LAYOUTS.length, choices.getCount());
        // Before any choice, the first entry is the checked one.
        assertEquals(0, choices.getCheckedItemPosition());
        // Clicks the fourth choice; the span of 3 and the saved name GRID are what the asserts
        // below expect for it.
        choices.performItemClick(null, 3, 3);
        settle();
        assertEquals(3, ((GridLayoutManager) news.recyclerView.getLayoutManager()).getSpanCount());
        news.refreshItems();
        // The saved layout is read only after the refresh finishes, once refreshTask is back to
        // null.
        AppTestSupport.waitFor(() -> news.refreshTask == null);
        assertEquals("GRID", news.module.getLayout());

        // A new activity and a new fragment must pick up the saved layout instead of the first
        // one.
        FeedArticleListFragment again = open(startMain().get(), "News");
        assertEquals(3, ((GridLayoutManager) again.recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tappingARowOpensItsArticle() {
        MainActivity activity = startMain().get();
        FeedArticleListFragment news = open(activity, "News");
        row(news, 3).performClick();
        // The shadow records the started intent instead of launching anything, so it can be read
        // back here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(news.adapter.getItem(3).getLink(), intent.getDataString());
    }

    @Test
    public void longPressShowsTheItemMenuWithoutTheExcludedEntries() {
        FeedArticleListFragment news = open(startMain().get(), "News");
        // News gives exactly these three entries in this order; Top Stories only needs to contain
        // "Go to channel", which the News list leaves out.
        assertEquals(List.of("Star / unstar", "Read / unread", "Delete"), sheet(news, 1));

        FeedArticleListFragment top = open(startMain().get(), "Top Stories");
        assertTrue(sheet(top, 1).contains("Go to channel"));
    }

    /**
     * Wraps a programmatic scrollBy in a down event and a cancel event at the same point, so the
     * list sees a touch gesture around the scroll; a positive dy moves the content toward later
     * items.
     */
    static void swipe(FeedArticleListFragment list, int dy) {
        long now = SystemClock.uptimeMillis();
        list.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        list.recyclerView.scrollBy(0, dy);
        list.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 100, 300, 0));
    }

    @Test
    public void scrollingUpHidesTheBottomBarAndPlayerAndDownShowsThem() {
        MainActivity activity = startMain().get();
        FeedArticleListFragment all = list(activity);
        // Sets an item as playing, so the mini player's visibility can be checked together with
        // the bottom bar.
        app().playingFeedItemId = all.adapter.getItem(1).getFeedItemId();
        View player = activity.findViewById(R.id.mini_player);
        assertTrue(activity.isBottomBarVisible());
        swipe(all, 600);
        assertFalse(activity.isBottomBarVisible());
        assertFalse(AppTestSupport.shown(player));
        swipe(all, -300);
        assertTrue(activity.isBottomBarVisible());
        assertTrue(AppTestSupport.shown(player));
    }

    @Test
    public void darkThemeDarkensTheListAndRows() {
        // commit() writes synchronously, so the flag is stored before the activity starts.
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("DarkTheme", true).commit();
        FeedArticleListFragment all = list(startMain().get());
        // Relies on the fragment's root background being a ColorDrawable; any other drawable makes
        // the cast throw.
        assertEquals(app().getColor(R.color.main_background_dark), ((ColorDrawable) all.getView().getBackground()).getColor());
        TextView title = row(all, 1).findViewById(R.id.feeditem_title);
        assertEquals(app().getColor(R.color.theme_dark_title), title.getCurrentTextColor());
    }

    @Test
    public void rotationKeepsTheListAndItsPlace() {
        ActivityController<MainActivity> controller = startMain();
        FeedArticleListFragment all = list(controller.get());
        // Scrolls to row 20 so the kept position is not the top; the anchor is the first fully
        // visible item.
        row(all, 20);
        GridLayoutManager manager = (GridLayoutManager) all.recyclerView.getLayoutManager();
        FeedItem anchor = all.adapter.getItem(manager.findFirstCompletelyVisibleItemPosition());
        int count = all.adapter.getItemCount();

        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        settle();

        // The same fragment instance must survive the configuration change; a rebuilt fragment
        // fails this check.
        assertSame(all, list(controller.get()));
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, all.orientation);
        assertEquals(count, all.adapter.getItemCount());
        GridLayoutManager rotated = (GridLayoutManager) all.recyclerView.getLayoutManager();
        assertNotNull(rotated);
        // The first fully visible item after rotation must equal the one before it.
        assertEquals(anchor, all.adapter.getItem(rotated.findFirstCompletelyVisibleItemPosition()));
    }
}
