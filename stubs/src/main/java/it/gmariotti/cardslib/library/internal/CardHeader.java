package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

/**
 * Stand-in for the card library's card header: a layout inflated when the card is shown, then
 * filled by setupInnerViewElements.
 */
public class CardHeader extends BaseCard {
    protected final int mInnerLayout;

    public CardHeader(Context context, int innerLayout) {
        super(context);
        mInnerLayout = innerLayout;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    /** Fills the inflated layout (view); subclasses bind their title and icons here. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
