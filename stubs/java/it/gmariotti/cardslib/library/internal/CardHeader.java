package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Stand-in for the cards library's card header: its layout and title; setupInnerViewElements binds the inflated layout. */
public class CardHeader {
    protected final Context context;
    public final int layoutRes;
    public String mTitle;

    public CardHeader(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Binds the header's view. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
