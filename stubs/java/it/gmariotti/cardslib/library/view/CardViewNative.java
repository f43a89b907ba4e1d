package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/** Stand-in for the cards library's card view (not served): draws the header and the rows, and dispatches row clicks. */
public class CardViewNative extends LinearLayout {
    private Card card;

    /**
     * A vertical LinearLayout here, unlike the cards library, where CardViewNative is a CardView,
     * so no card corners or elevation are drawn.
     */
    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardHeader header = card.getCardHeader();
        if (header != null) {
            View headerView = inflater.inflate(header.layoutRes, this, false);
            addView(headerView);
            header.setupInnerViewElements(this, headerView);
        }
        if (card instanceof CardWithList) {
            final CardWithList listCard = (CardWithList) card;
            final LinearListView listView = new LinearListView(getContext());
            List<CardWithList.ListObject> rows = listCard.getRows();
            for (int i = 0; i < rows.size(); i++) {
                final int position = i;
                final CardWithList.ListObject row = rows.get(i);
                final View rowView = listCard.setupChildView(i, row, inflater.inflate(listCard.getChildLayoutId(), listView, false), listView);
                if (row instanceof CardWithList.DefaultListObject && ((CardWithList.DefaultListObject) row).getOnItemClickListener() != null) {
                    rowView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((CardWithList.DefaultListObject) row).getOnItemClickListener().onItemClick(listView, rowView, position, row);
                        }
                    });
                }
                listView.addView(rowView);
            }
            addView(listView);
        }
    }

    /** Replaces the card shown. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
