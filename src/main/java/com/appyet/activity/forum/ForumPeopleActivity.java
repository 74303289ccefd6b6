/*
 * Members screen: load() fetches the module's members from the forum manager in the background and
 * lists their user names.
 */
package com.appyet.activity.forum;

import com.effortlessenglishpodcast.androidapp.R;

import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.ForumUser;
import app.core.service.forum.ServiceResult;

/** Lists the forum's members. */
public class ForumPeopleActivity extends ForumListActivity {

    @Override
    public CharSequence getScreenTitle() {
        return getString(R.string.people);
    }

    @Override
    public ServiceResult<List<String>> load() {
        ServiceResult<List<ForumUser>> people = appContext.forumManager.getPeople(moduleId);
        List<String> names = new ArrayList<String>();
        // A failed fetch yields an empty name list, while the success flag and message pass
        // through so the base shows the error instead.
        if (people.success) {
            for (ForumUser user : people.data) {
                names.add(user.userName);
            }
        }
        return new ServiceResult<List<String>>(people.success, names, people.message);
    }
}
