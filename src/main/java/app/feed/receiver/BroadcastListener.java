/*
 * Receives each intent that a ListBroadcastReceiver is given.
 */
package app.feed.receiver;

import android.content.Intent;

public interface BroadcastListener {
    void onBroadcastReceived(Intent intent);
}
