/*
 * Embeds a ForumBrowseFragment as a child of this fragment and hands it the module id received in
 * the "ModuleId" argument. onCreateView stores that id before onActivityCreated posts a task that
 * builds the child only when no child with the tag "ForumBrowseFragment" exists yet, so a restored
 * child is kept rather than doubled. onResume then registers this fragment as the active one with
 * the hosting MainActivity.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.main.ActiveFragmentInfo;
import app.core.util.ErrorLogger;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.effortlessenglishpodcast.androidapp.R;

public class ForumBrowseRootFragment extends Fragment {

	public ApplicationContext appContext;
	public long moduleId;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// Posting with zero delay runs the child transaction after the current lifecycle
			// callback returns; the isAdded check then drops it if this fragment was removed in
			// the meantime.
			new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					if (isAdded() == false) {
						return;
					}
					// Look up the browse fragment by its tag
					Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
					if (fragment == null) {
						// Create it
						fragment = new ForumBrowseFragment();

						// Attach Arguments
						Bundle args = new Bundle();
						// moduleId was set in onCreateView, which runs before onActivityCreated,
						// so it already holds the argument value here.
						args.putLong("ModuleId", moduleId);
						fragment.setArguments(args);

						// This allows us to persist fragment when orientation changes
						fragment.setRetainInstance(true);

						final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
						// Put it into the root frame
						transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						transaction.commit();
					}
				}

			}, 0);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext)getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		moduleId = getArguments().getLong("ModuleId");

		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			this.setMenuVisibility(true);

			// Notify Parent Activity
			MainActivity activity =  (MainActivity)getActivity();
			// The cast throws if the host is not a MainActivity; the exception is caught and
			// logged like any other here.
			activity.setActiveFragment(new ActiveFragmentInfo(activity, this));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

}
