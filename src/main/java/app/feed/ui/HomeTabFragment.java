package app.feed.ui;

import androidx.fragment.app.Fragment;

/**
 * Parent fragment of the home tab's lists; a list inside it leaves the title to the tab.
 */
public class HomeTabFragment extends Fragment {
}
