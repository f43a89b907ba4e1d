package i.a.a.a.e;

import android.content.Context;

/**
 * Stand-in for the cards library's card (the library is not served), under the shrunk name the
 * app calls: a card with an optional header.
 */
public class a_2 {
    protected final Context context;
    protected d_2 header;

    public a_2(Context context) {
        this.context = context;
    }

    public d_2 getCardHeader() {
        return header;
    }

    /** The card's context. */
    public Context q() {
        return context;
    }
}
