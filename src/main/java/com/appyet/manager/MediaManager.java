package com.appyet.manager;

import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

/** Pauses, resumes and deletes an item's download, and shows or hides the player. */
public class MediaManager {
    private static final int STOP_REASON_PAUSED = 1;

    private final ApplicationContext appContext;
    private View playerView;

    public MediaManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The mini player that showPlayer and hidePlayer show and hide. */
    public void setPlayerView(View playerView) {
        this.playerView = playerView;
    }

    public void pauseDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(item.getFeedItemId().toString(), STOP_REASON_PAUSED);
    }

    public void resumeDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(item.getFeedItemId().toString(), Download.STOP_REASON_NONE);
    }

    public void deleteDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getDownloadManager().removeDownload(item.getFeedItemId().toString());
    }

    /** Shows the player while an item plays. */
    public void showPlayer() {
        if (playerView != null && appContext.playingFeedItemId != null) {
            playerView.setVisibility(View.VISIBLE);
        }
    }

    public void hidePlayer() {
        if (playerView != null) {
            playerView.setVisibility(View.GONE);
        }
    }
}
