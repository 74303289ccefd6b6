package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the card library's non-scrolling list: a vertical column of a card's rows.
 */
public class LinearListView extends LinearLayout {
    /**
     * Rows are added straight as child views (see CardWithList.createBodyView); the library's view
     * fills itself from an adapter.
     */
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
