/*
 * Keeps a running scroll offset and direction from onScrolled. It also marks touch down, up and
 * cancel, so callbacks learn whether a scroll came from a drag and whether it is the first scroll
 * of that gesture. The touch flags are only updated while callbacks are set.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that tells its callbacks how it scrolls and which way a touch moved it. */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    private ScrollState scrollState = ScrollState.STOP;
    /**
     * Sum of every dy passed to onScrolled; for example, scrolling by 30 and then by -10 leaves
     * 20.
     */
    private int scrollY;
    private boolean dragging;
    private boolean firstScroll;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        scrollY += dy;
        if (dy != 0) {
            // A dy of 0 keeps the previous direction; a positive dy, content moving towards its
            // end, gives UP.
            scrollState = dy > 0 ? ScrollState.UP : ScrollState.DOWN;
        }
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        }
        // Cleared after the first callback, so only the first scroll after a touch down is
        // reported as first.
        firstScroll = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (callbacks != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragging = true;
                    firstScroll = true;
                    // Each gesture starts with no direction, so an up event with no scroll between
                    // reports STOP.
                    scrollState = ScrollState.STOP;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    callbacks.onUpOrCancelMotionEvent(scrollState);
                    break;
                default:
                    break;
            }
        }
        // The event is always passed on, so the list scrolls whether or not callbacks are set.
        return super.dispatchTouchEvent(event);
    }
}
