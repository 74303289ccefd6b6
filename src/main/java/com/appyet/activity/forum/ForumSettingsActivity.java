/*
 * Settings screen that lists nothing: load() always succeeds with no rows, so the base shows the
 * empty-list text under the settings title.
 */
package com.appyet.activity.forum;

import com.effortlessenglishpodcast.androidapp.R;

import java.util.ArrayList;
import java.util.List;

import app.core.service.forum.ServiceResult;

/** The forum's settings screen: no account row opens it, so it stays the plainest, with nothing to list. */
public class ForumSettingsActivity extends ForumListActivity {

    @Override
    public CharSequence getScreenTitle() {
        return getString(R.string.forum_settings);
    }

    @Override
    public ServiceResult<List<String>> load() {
        // Success with an empty list and no message keeps the error texts from showing.
        return new ServiceResult<List<String>>(true, new ArrayList<String>(), null);
    }
}
