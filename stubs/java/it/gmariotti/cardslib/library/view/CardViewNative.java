package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import i.a.a.a.e.a_2;
import i.a.a.a.e.d_2;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/** Stand-in for the cards library's card view (not served): draws the header and the rows, and dispatches row clicks. */
public class CardViewNative extends LinearLayout {
    private a_2 card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public a_2 getCard() {
        return card;
    }

    public void setCard(a_2 card) {
        this.card = card;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        d_2 header = card.getCardHeader();
        if (header != null) {
            View headerView = inflater.inflate(header.layoutRes, this, false);
            addView(headerView);
            header.m(this, headerView);
        }
        if (card instanceof i.a.a.a.f.a_2) {
            final i.a.a.a.f.a_2 listCard = (i.a.a.a.f.a_2) card;
            final LinearListView listView = new LinearListView(getContext());
            List<i.a.a.a.f.a_2.d_2> rows = listCard.getRows();
            for (int i = 0; i < rows.size(); i++) {
                final int position = i;
                final i.a.a.a.f.a_2.d_2 row = rows.get(i);
                final View rowView = listCard.V(i, row, inflater.inflate(listCard.E(), listView, false), listView);
                if (row instanceof i.a.a.a.f.a_2.b_2 && ((i.a.a.a.f.a_2.b_2) row).getOnItemClickListener() != null) {
                    rowView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((i.a.a.a.f.a_2.b_2) row).getOnItemClickListener().a(listView, rowView, position, row);
                        }
                    });
                }
                listView.addView(rowView);
            }
            addView(listView);
        }
    }

    /** Replaces the card shown. */
    public void m(a_2 card) {
        setCard(card);
    }
}
