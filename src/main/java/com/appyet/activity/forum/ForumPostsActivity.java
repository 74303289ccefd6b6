/*
 * Posts screen: the conversation id and title come from the intent, and load() formats each post
 * of that conversation as one list line.
 */
package com.appyet.activity.forum;

import com.effortlessenglishpodcast.androidapp.R;

import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.ForumPost;
import app.core.service.forum.ServiceResult;

/** Lists the posts of the conversation in ARG_CONVERSATION_ID (titled ARG_TITLE), oldest first: author and text. */
public class ForumPostsActivity extends ForumListActivity {

    @Override
    public CharSequence getScreenTitle() {
        // getStringExtra returns null when ARG_TITLE is absent, and the title is then null.
        return getIntent().getStringExtra("ARG_TITLE");
    }

    @Override
    public ServiceResult<List<String>> load() {
        // The conversation id is read from the intent on the background thread each time load()
        // runs.
        ServiceResult<List<ForumPost>> posts = appContext.forumManager.getPosts(moduleId,
                getIntent().getStringExtra("ARG_CONVERSATION_ID"));
        List<String> lines = new ArrayList<String>();
        if (posts.success) {
            for (ForumPost post : posts.data) {
                // Each line is the forum_post string filled with the author's user name and then
                // the post body, in the order the manager returns the posts.
                lines.add(getString(R.string.forum_post, post.author.userName, post.body));
            }
        }
        return new ServiceResult<List<String>>(posts.success, lines, posts.message);
    }
}
