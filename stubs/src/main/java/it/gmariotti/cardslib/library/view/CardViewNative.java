package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/**
 * Stand-in for the card library's card view (used in layouts): shows a card as its header's
 * inflated layout above the card's body.
 */
public class CardViewNative extends FrameLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        CardHeader header = card.getCardHeader();
        if (header != null) {
            View headerView = LayoutInflater.from(getContext()).inflate(header.getInnerLayout(), column, false);
            column.addView(headerView);
            header.setupInnerViewElements(column, headerView);
        }
        View body = card.createBodyView(column);
        if (body != null) {
            column.addView(body);
        }
        addView(column);
    }

    /** Shows another card in place of the current one. */
    public void replaceCard(Card card) {
        // Just forwards to setCard, which rebuilds everything anyway; the library's version first
        // compares the cards' inner layouts to decide whether to replace them.
        setCard(card);
    }
}
