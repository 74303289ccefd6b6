/*
 * A card holds at most one header, and addCardHeader replaces any earlier one. createBodyView
 * always returns null unless a subclass overrides it, so a plain card has only its header.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

/**
 * Stand-in for the card library's card: an optional header and a body view built when the card
 * is shown.
 */
public class Card extends BaseCard {
    protected CardHeader mCardHeader;

    public Card(Context context) {
        super(context);
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    public void addCardHeader(CardHeader header) {
        mCardHeader = header;
    }

    /** The view shown under the header; a plain card has none. */
    public View createBodyView(ViewGroup parent) {
        return null;
    }
}
