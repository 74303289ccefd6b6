/*
 * Search screen: the query from the intent serves both as the title and as the term sent to the
 * forum manager.
 */
package com.appyet.activity.forum;

import java.util.List;

import app.core.service.forum.ServiceResult;

/** Lists the forum conversations the server finds for ARG_SEARCH_QUERY. */
public class ForumSearchActivity extends ForumListActivity {

    @Override
    public CharSequence getScreenTitle() {
        return getIntent().getStringExtra("ARG_SEARCH_QUERY");
    }

    @Override
    public ServiceResult<List<String>> load() {
        // The search returns a conversation page, so titles() turns it into lines.
        return titles(appContext.forumManager.search(moduleId, getIntent().getStringExtra("ARG_SEARCH_QUERY")));
    }
}
