/*
 * Inbox screen on the list base: titled with the messages string, it lists the titles of the
 * conversations the forum manager returns for the module.
 */
package com.appyet.activity.forum;

import com.effortlessenglishpodcast.androidapp.R;

import java.util.List;

import app.core.service.forum.ServiceResult;

/** The signed-in member's inbox: the titles of the newest forum conversations. */
public class ForumMessageActivity extends ForumListActivity {

    @Override
    public CharSequence getScreenTitle() {
        return getString(R.string.messages);
    }

    @Override
    public ServiceResult<List<String>> load() {
        // Asks for the first page, starting at 0 with 20 conversations, and lets titles() turn it
        // into list lines.
        return titles(appContext.forumManager.getConversations(moduleId, 0, 20));
    }
}
