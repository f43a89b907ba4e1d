package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/**
 * Stand-in for the cards library's card with a list (not served): init builds the header
 * (initCardHeader) and the rows (initChildren); getChildLayoutId is a row's layout and
 * setupChildView binds it.
 */
public abstract class CardWithList extends Card {
    /** A row. */
    public interface ListObject {
    }

    /** A row's click listener. */
    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    /** A row that can have a click listener. */
    public static class DefaultListObject implements ListObject {
        protected final Card parentCard;
        private OnItemClickListener listener;

        public DefaultListObject(Card parentCard) {
            this.parentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }

    protected List<ListObject> rows = new ArrayList<>();

    public CardWithList(Context context) {
        super(context);
    }

    /** Builds the card: header, rows, then the children's setup. */
    public void init() {
        header = initCardHeader();
        rows = initChildren();
        initCard();
    }

    public List<ListObject> getRows() {
        return rows;
    }

    public abstract CardHeader initCardHeader();

    public abstract List<ListObject> initChildren();

    public abstract void initCard();

    public abstract int getChildLayoutId();

    public abstract View setupChildView(int position, ListObject object, View view, ViewGroup parent);
}
