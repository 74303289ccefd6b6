package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/**
 * Stand-in for the card library's card with a list: init() takes the header and the row objects
 * from the subclass; when shown, each row is the child layout filled by setupChildView, and a
 * tap on a row calls that row's click listener.
 */
public abstract class CardWithList extends Card {
    protected List<ListObject> mChildren = new ArrayList<>();

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        addCardHeader(initCardHeader());
        List<ListObject> children = initChildren();
        mChildren = children != null ? children : new ArrayList<ListObject>();
        initCard();
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract int getChildLayoutId();

    public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

    @Override
    public View createBodyView(ViewGroup parent) {
        final LinearListView list = new LinearListView(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < mChildren.size(); i++) {
            final int position = i;
            final ListObject object = mChildren.get(i);
            View row = setupChildView(i, object, inflater.inflate(getChildLayoutId(), list, false), list);
            // Only DefaultListObject rows get a click listener in this stub; in the library,
            // ListObject itself declares the listener getter, so any row type can carry one.
            if (object instanceof DefaultListObject && ((DefaultListObject) object).mOnItemClickListener != null) {
                final OnItemClickListener listener = ((DefaultListObject) object).mOnItemClickListener;
                row.setOnClickListener(v -> listener.onItemClick(list, v, position, object));
            }
            list.addView(row);
        }
        return list;
    }

    /** A row of the list. */
    public interface ListObject {
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    /** A row belonging to a card, with an optional click listener. */
    public class DefaultListObject implements ListObject {
        protected final Card mParentCard;
        protected OnItemClickListener mOnItemClickListener;

        public DefaultListObject(Card parentCard) {
            mParentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
        }
    }
}
