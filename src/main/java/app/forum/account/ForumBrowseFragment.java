package app.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.effortlessenglishpodcast.androidapp.R;

/**
 * The forum module's browse screen: shows the forum's account screen for the "ModuleId" it is given.
 */
public class ForumBrowseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(R.id.forum_browse_frame);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A retained account screen is kept, so recreation never adds a second one.
        if (getChildFragmentManager().findFragmentByTag("ForumAccountFragment") == null) {
            Fragment account = new ForumAccountFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getArguments().getLong("ModuleId"));
            account.setArguments(args);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.forum_browse_frame, account, "ForumAccountFragment").commit();
        }
    }
}
