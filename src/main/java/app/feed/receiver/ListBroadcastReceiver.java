/*
 * Forwards every intent it receives, unchanged, to the single listener given at construction;
 * which intents arrive depends only on how it is registered.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ListBroadcastReceiver extends BroadcastReceiver {
    private final BroadcastListener listener;

    public ListBroadcastReceiver(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onBroadcastReceived(intent);
    }
}
