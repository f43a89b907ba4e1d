/*
 * As each row view attaches to the RecyclerView, it gets a click handler and a long-click handler
 * that forward the row's adapter position to the listeners set here. The helper stores itself in
 * the RecyclerView's tag, so repeated addTo calls configure one helper and add only one attach
 * listener. The handlers read the listener fields at click time, so listeners can be set or
 * swapped at any point.
 */
package app.feed.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.updates.R;

/** Click and long-click listeners for the rows of a RecyclerView, by adapter position. */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View view);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View view);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    private ItemClickSupport(final RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // addTo looks up this tag; without it each call would register another attach listener.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A row that is being removed or not yet laid out has NO_POSITION, and its
                        // click is dropped.
                        int position = recyclerView.getChildAdapterPosition(v);
                        if (clickListener != null && position != RecyclerView.NO_POSITION) {
                            clickListener.onItemClicked(recyclerView, position, v);
                        }
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int position = recyclerView.getChildAdapterPosition(v);
                        // With no long-click listener or no position, false is returned and the
                        // long press is not consumed.
                        return longClickListener != null && position != RecyclerView.NO_POSITION
                                && longClickListener.onItemLongClicked(recyclerView, position, v);
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }
}
