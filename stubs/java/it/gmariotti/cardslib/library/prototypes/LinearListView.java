package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

/** Stand-in for the cards library's row list (not served): a vertical LinearLayout. */
public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
