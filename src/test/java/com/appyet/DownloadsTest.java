/*
 * Drives podcast downloads through the list's bottom sheet against the stub server: download,
 * pause, resume and delete. Each step checks the DownloadTracker's state and the row's progress
 * text. Further tests check that the Downloads module lists exactly the finished item, that no
 * download entries show when the metadata forbids them, and that the mini player follows
 * MediaManager's show and hide.
 */
package com.appyet;

import static com.appyet.AppTestSupport.app;
import static com.appyet.AppTestSupport.startMain;
import static com.appyet.AppTestSupport.waitFor;
import static com.appyet.FeedListTest.items;
import static com.appyet.FeedListTest.open;
import static com.appyet.ListRowsTest.row;
import static com.appyet.ListRowsTest.sheet;
import static com.appyet.ListRowsTest.tapSheetEntry;
import static com.appyet.ListRowsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.miui.updates.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import app.feed.list.FeedArticleListFragment;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /** Connects the network, which the DownloadManager's requirements wait for. */
    static void connectNetwork() {
        // The shadow gets a connected Wi-Fi network that carries the validated capability.
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Network network = manager.getActiveNetwork();
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        // Callbacks registered before this call are told about the network by hand, so listeners
        // that are already waiting see it too.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }

    static int state(FeedItem item) {
        // Looked up by the item's media URL; -1 means no download exists, which the delete step
        // waits for.
        Download download = tracker().getDownload(item.getMediaUrl());
        return download == null ? -1 : download.state;
    }

    static String progress(FeedArticleListFragment list) {
        // Row 1 is the second item, the one every test here acts on. An empty string means the
        // progress view is hidden.
        TextView progress = row(list, 1).findViewById(R.id.feeditem_progress);
        return AppTestSupport.shown(progress) ? progress.getText().toString() : "";
    }

    static DownloadTracker tracker() {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }

    @Test
    public void downloadShowsProgressAndCanBePausedResumedAndDeleted() {
        // The network is connected before the activity starts, so the download's requirements are
        // met from the outset.
        connectNetwork();
        MainActivity activity = startMain().get();
        FeedArticleListFragment podcast = open(activity, "Podcast");
        FeedItem episode = podcast.adapter.getItem(1);
        sheet(podcast, 1);
        tapSheetEntry("Download");
        // The "Downloading:" text is checked straight after the tap, before waiting on the
        // download state.
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Downloading: " + episode.getTitle()));
        waitFor(() -> state(episode) == Download.STATE_DOWNLOADING);

        List<String> entries = sheet(podcast, 1);
        // While downloading, only Pause is offered: neither Resume nor another Download.
        assertTrue(entries.contains("Pause download") && !entries.contains("Resume download") && !entries.contains("Download"));
        tapSheetEntry("Pause download");
        waitFor(() -> state(episode) == Download.STATE_STOPPED);
        // A stopped download's row shows a percentage.
        waitFor(() -> progress(podcast).endsWith("%"));

        entries = sheet(podcast, 1);
        assertTrue(entries.contains("Resume download") && !entries.contains("Pause download"));
        tapSheetEntry("Resume download");
        // Resuming runs the download to completion, after which the row reads Downloaded.
        waitFor(() -> state(episode) == Download.STATE_COMPLETED);
        waitFor(() -> progress(podcast).equals("Downloaded"));

        entries = sheet(podcast, 1);
        // A finished download offers Delete and neither Pause nor Resume.
        assertTrue(entries.contains("Delete download") && !entries.contains("Resume download") && !entries.contains("Pause download"));
        tapSheetEntry("Delete download");
        // Deleting removes the download from the tracker entirely instead of leaving it stopped.
        waitFor(() -> state(episode) == -1);
    }

    @Test
    public void downloadModuleListsExactlyTheDownloadedItems() {
        connectNetwork();
        MainActivity activity = startMain().get();
        FeedArticleListFragment podcast = open(activity, "Podcast");
        FeedItem episode = podcast.adapter.getItem(1);
        // Starts the download directly, without going through the sheet.
        podcast.downloadMediaAt(1);
        waitFor(() -> state(episode) == Download.STATE_COMPLETED);
        List<FeedItem> downloads = items(open(activity, "Downloads"));
        // Checking both the count of one and the matching id shows that only the downloaded item
        // is listed, not every podcast item.
        assertEquals(1, downloads.size());
        assertEquals(episode.getFeedItemId(), downloads.get(0).getFeedItemId());
    }

    @Test
    public void noDownloadEntriesWhenPodcastDownloadIsNotAllowed() {
        MainActivity activity = startMain().get();
        // Changed on the shared metadata after startup, so the sheet opened afterwards must
        // already respect it.
        app().metadata.MetadataSetting.IsAllowPodcastDownload = false;
        List<String> entries = sheet(open(activity, "Podcast"), 1);
        assertFalse(entries.contains("Download"));
        // An unrelated entry is still present, which shows that the sheet itself did open.
        assertTrue(entries.contains("Played / not played"));
    }

    @Test
    public void miniPlayerShowsWhileAnItemPlays() {
        MainActivity activity = startMain().get();
        FeedArticleListFragment podcast = open(activity, "Podcast");
        assertFalse(activity.isMiniPlayerActive());
        // playingFeedItemId is set first because showPlayer only shows the view while it is
        // non-null.
        app().playingFeedItemId = podcast.adapter.getItem(1).getFeedItemId();
        activity.updateMiniPlayer(podcast.adapter.getItem(1), false);
        assertTrue(AppTestSupport.shown(activity.findViewById(R.id.mini_player)));
        app().mediaManager.hidePlayer();
        assertFalse(AppTestSupport.shown(activity.findViewById(R.id.mini_player)));
        // Showing works again because the playing id is still set.
        app().mediaManager.showPlayer();
        assertTrue(AppTestSupport.shown(activity.findViewById(R.id.mini_player)));
        // The row's playing marker may only appear after later main-thread work, hence the
        // waitFor.
        waitFor(() -> AppTestSupport.shown(row(podcast, 1).findViewById(R.id.feeditem_playing)));
    }
}
