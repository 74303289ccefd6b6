/*
 * Base class for the list screens. Subclasses call inflateList from onCreateView to get the
 * screen_list layout with a vertical list, optional pull-to-refresh and optional row taps. The
 * layout is inflated without attaching it to the container, which leaves attachment to the
 * fragment framework.
 */
package app.feed.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.effortlessenglishpodcast.androidapp.R;

/** A screen showing one list in the screen_list layout. */
abstract class ListScreen extends Fragment {
    /**
     * Inflates screen_list with the adapter in a top-to-bottom list. Pulling down goes to refresh, or
     * is off when refresh is null; a tap on a row goes to click when given.
     */
    protected View inflateList(LayoutInflater inflater, ViewGroup container, SwipeRefreshLayout.OnRefreshListener refresh,
                               RecyclerView.Adapter<?> adapter, RecyclerClickBinder.OnItemClickListener click) {
        View view = inflater.inflate(R.layout.screen_list, container, false);
        SwipeRefreshLayout refreshLayout = view.findViewById(R.id.screen_list_refresh);
        if (refresh != null) {
            refreshLayout.setOnRefreshListener(refresh);
        } else {
            // Disabling the refresh layout turns off the pull gesture for screens that have
            // nothing to reload.
            refreshLayout.setEnabled(false);
        }
        RecyclerView list = view.findViewById(R.id.screen_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        if (click != null) {
            // attach reuses a binder already on this list, so calling this again replaces the tap
            // listener instead of adding a second one.
            RecyclerClickBinder.attach(list).setOnItemClickListener(click);
        }
        return view;
    }
}
