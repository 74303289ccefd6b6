package app.core.main;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/**
 * The fragment an activity currently shows.
 */
public class ActiveFragmentInfo {
    public final Activity activity;
    public final Fragment fragment;

    public ActiveFragmentInfo(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }
}
