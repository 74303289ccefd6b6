/*
 * Profile screen that makes no server call: load() builds its two lines straight from the intent
 * extras.
 */
package com.appyet.activity.forum;

import com.effortlessenglishpodcast.androidapp.R;

import java.util.Arrays;
import java.util.List;

import app.core.service.forum.ServiceResult;

/** Shows the member in ARG_USER_NAME and ARG_USER_ID. */
public class ForumProfileActivity extends ForumListActivity {

    @Override
    public CharSequence getScreenTitle() {
        return getString(R.string.profile);
    }

    @Override
    public ServiceResult<List<String>> load() {
        // Always succeeds with two lines: the user name, then the id formatted through the
        // forum_user_id string.
        return new ServiceResult<List<String>>(true, Arrays.asList(getIntent().getStringExtra("ARG_USER_NAME"),
                getString(R.string.forum_user_id, getIntent().getStringExtra("ARG_USER_ID"))), null);
    }
}
