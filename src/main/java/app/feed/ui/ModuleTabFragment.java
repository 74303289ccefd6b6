package app.feed.ui;

import androidx.fragment.app.Fragment;

/**
 * Parent fragment of a module's tabbed lists.
 */
public class ModuleTabFragment extends Fragment {
}
