/*
 * Binds a list of FeedItem entries to row views, choosing for each position a header, an ad banner
 * or an item layout. The list is kept by reference. addItems and removeItem change it in place and
 * send the matching notify call, while setItems swaps the list and redraws everything. Binding
 * reads the app's play state and the item's download fields, so refreshItem redraws one row after
 * they change.
 */
package app.feed.list.adapter;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.ads.AdBanner;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.miui.updates.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * The article list's rows. Position 0 holds the header (a null entry), other null entries are ad
 * placeholders; both span the whole row. Items with a thumbnail use the layout with an image. An
 * item's view type is its layout resource, so lists that share a view pool never swap layouts.
 */
public class FeedItemRecyclerViewAdapter extends RecyclerView.Adapter<FeedItemRecyclerViewAdapter.ViewHolder> {
    /**
     * Neither value is a valid layout resource id, so both share the view-type space with the
     * layout ids returned for items.
     */
    public static final int VIEW_TYPE_PLACEHOLDER = -1;
    public static final int VIEW_TYPE_HEADER = 0;

    /** What the host screen decides about the rows' look. */
    public static class Config {
        /**
         * darkTheme picks both the text colour and the row background on each bind.
         */
        public final boolean darkTheme;

        public Config(boolean darkTheme) {
            this.darkTheme = darkTheme;
        }
    }

    private final ApplicationContext appContext;
    private List<FeedItem> items;
    private final Hashtable<Long, Feed> feeds;
    private final int itemLayoutResId;
    private final int itemLayoutWithImageResId;
    private final int spacing;
    private final boolean isGrid;
    private final boolean showSummary;
    private final Config config;
    private boolean active = true;

    public FeedItemRecyclerViewAdapter(ApplicationContext appContext, List<FeedItem> items, Module module,
                                       Hashtable<Long, Feed> feeds, Hashtable<Long, Module> modules, int itemLayoutResId,
                                       int itemLayoutWithImageResId, int spacing, boolean isGrid, boolean showSummary,
                                       String layoutName, Config config, int spanCount) {
        this.appContext = appContext;
        // Without items the list still has its header.
        this.items = items != null ? items : new ArrayList<FeedItem>(Collections.singletonList((FeedItem) null));
        this.feeds = feeds;
        this.itemLayoutResId = itemLayoutResId;
        // An image layout given as -1 falls back to the plain layout, so getItemViewType never
        // returns -1 for an item, which would be taken as the placeholder type.
        this.itemLayoutWithImageResId = itemLayoutWithImageResId == -1 ? itemLayoutResId : itemLayoutWithImageResId;
        this.spacing = spacing;
        this.isGrid = isGrid;
        this.showSummary = showSummary;
        this.config = config;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            // Example: items [null, a, null, b] give the types header, a's layout, placeholder and
            // b's layout.
            return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_PLACEHOLDER;
        }
        return item.getThumbnailLink() != null ? itemLayoutWithImageResId : itemLayoutResId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_HEADER) {
            return new ViewHolder(inflater.inflate(R.layout.feeditem_header, parent, false));
        }
        if (viewType == VIEW_TYPE_PLACEHOLDER) {
            // The banner is built in code rather than inflated, so it gets full-width RecyclerView
            // layout params here.
            AdBanner banner = new AdBanner(parent.getContext());
            banner.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ViewHolder(banner);
        }
        // viewType is the layout resource id from getItemViewType; the same spacing pads all four
        // sides.
        View view = inflater.inflate(viewType, parent, false);
        view.setPadding(spacing, spacing, spacing, spacing);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            return;
        }
        View view = holder.itemView;
        // Colours and background are set on every bind, so a recycled view never keeps the look of
        // its previous row.
        int textColor = appContext.getResources().getColor(config.darkTheme ? R.color.theme_dark_title : R.color.theme_light_title);
        view.setBackgroundResource(config.darkTheme ? R.color.card_background_dark : R.color.card_background_light);

        TextView title = view.findViewById(R.id.feeditem_title);
        title.setText(item.getTitle());
        title.setTextColor(textColor);
        title.setAlpha(item.getIsRead() ? 0.5f : 1f);

        // The entry in the feeds table for the item's feed id wins over the item's own feed
        // object, which is used when the table is null or lacks that id.
        Feed feed = item.getFeed() == null ? null : feeds == null ? null : feeds.get(item.getFeed().getFeedId());
        if (feed == null) {
            feed = item.getFeed();
        }
        ((TextView) view.findViewById(R.id.feeditem_feed)).setText(feed == null ? null : feed.getTitle());
        ((TextView) view.findViewById(R.id.feeditem_date)).setText(item.getPubDate() == 0 ? null
                : DateUtils.getRelativeTimeSpanString(item.getPubDate()));

        TextView summary = view.findViewById(R.id.feeditem_summary);
        // The summary shows only when summaries are on, the layout is not a grid and the item has
        // one; its text and colour are set even when it is hidden.
        summary.setVisibility(showSummary && !isGrid && item.getSummary() != null ? View.VISIBLE : View.GONE);
        summary.setText(item.getSummary());
        summary.setTextColor(textColor);

        SimpleDraweeView thumbnail = view.findViewById(R.id.feeditem_thumbnail);
        thumbnail.setVisibility(item.getThumbnailLink() != null ? View.VISIBLE : View.GONE);
        // Visibility follows the link even while inactive, so a paused list keeps the image space
        // but starts no load.
        if (item.getThumbnailLink() != null && active) {
            thumbnail.setImageURI(item.getThumbnailLink());
        }

        view.findViewById(R.id.feeditem_star).setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);

        // The playing flag and state are written back into the item on each bind, from the
        // app-wide playing id and play state.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingFeedItemId);
        item.playState = appContext.playState;
        ImageView playing = view.findViewById(R.id.feeditem_playing);
        playing.setVisibility(item.isPlaying ? View.VISIBLE : View.GONE);

        TextView progress = view.findViewById(R.id.feeditem_progress);
        // A completed download shows the downloaded text. Any other non-negative state shows the
        // percent, rounded and clamped at 0, so 42.6 gives 43%. A negative state hides the view.
        if (item.DownloadState == Download.STATE_COMPLETED) {
            progress.setText(R.string.downloaded);
        } else if (item.DownloadState >= 0) {
            progress.setText(Math.max(0, Math.round(item.PercentDownloaded)) + "%");
        }
        progress.setVisibility(item.DownloadState >= 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** The item at the position; null for the header, a placeholder or a position outside the list. */
    public FeedItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> newItems) {
        // start is the old size, so 10 rows plus 5 new ones are reported as inserted at positions
        // 10 to 14.
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void removeItem(FeedItem item) {
        // indexOf uses equals, so the first matching entry is removed; an item not in the list
        // changes nothing.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void refreshItem(FeedItem item) {
        // Rebinding the row makes it read the play and download state again.
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /** An inactive adapter, as while its list is paused, loads no images. */
    public void setActive(boolean active) {
        // Only later binds are affected; rows already bound are not redrawn.
        this.active = active;
    }
}
