package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/**
 * Stand-in for the cards library's card (the library is not served): a card with an optional
 * header.
 */
public class Card {
    protected final Context context;
    protected CardHeader header;

    public Card(Context context) {
        this.context = context;
    }

    public CardHeader getCardHeader() {
        return header;
    }

    public Context getContext() {
        return context;
    }
}
