package it.gmariotti.cardslib.library.internal.base;

import android.content.Context;

/**
 * Stand-in for the card library (not served by Maven Central): what cards and card headers
 * share, their context and title.
 */
public abstract class BaseCard {
    protected final Context mContext;
    protected String mTitle;

    protected BaseCard(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
