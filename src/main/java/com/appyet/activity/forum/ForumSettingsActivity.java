package com.appyet.activity.forum;

import com.effortlessenglishpodcast.androidapp.R;

import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.ForumStatistics;
import app.core.service.forum.ServiceResult;
import app.core.util.ErrorLogger;

/** Lists what the forum's configuration turns on and off. */
public class ForumSettingsActivity extends ForumListActivity {

    @Override
    public CharSequence getScreenTitle() {
        return getString(R.string.forum_settings);
    }

    @Override
    public ServiceResult<List<String>> load() {
        ForumStatistics forum = appContext.forumManager.getForum(moduleId);
        try {
            if (forum.config == null) {
                appContext.forumManager.loadConfig(moduleId);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return new ServiceResult<List<String>>(false, null, ex.getMessage());
        }
        List<String> lines = new ArrayList<String>();
        lines.add(line(R.string.sign_up, forum.isSignUpEnabled()));
        lines.add(line(R.string.messages, forum.isMessageEnabled()));
        lines.add(line(R.string.conversations, forum.isConversationEnabled()));
        lines.add(line(R.string.people, forum.isPeopleEnabled()));
        lines.add(line(R.string.statistics, forum.isStatisticsEnabled()));
        lines.add(line(R.string.forum_guest_search, forum.isGuestSearchEnabled()));
        return new ServiceResult<List<String>>(true, lines, null);
    }

    public String line(int label, boolean on) {
        return getString(R.string.forum_setting, getString(label), getString(on ? R.string.forum_on : R.string.forum_off));
    }
}
