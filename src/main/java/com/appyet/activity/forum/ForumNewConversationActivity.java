/*
 * Form screen that relabels the base form for a new conversation: the first field is the title and
 * the second the body, and send passes both to the forum manager for the module.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.effortlessenglishpodcast.androidapp.R;

import app.core.service.forum.ServiceResult;

/** Starts a conversation on the forum server from a title and a message. Finishes with result code 1. */
public class ForumNewConversationActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.new_conversation);
        submitButton.setText(R.string.forum_send);
        firstField.setHint(R.string.forum_title);
        secondField.setHint(R.string.forum_body);
    }

    @Override
    public ServiceResult<?> send(String title, String body) {
        // Receives the two field texts in order and hands the manager's result back unchanged.
        return appContext.forumManager.newConversation(moduleId, title, body);
    }

    @Override
    public int getSuccessCode() {
        // The code reported on success; the sign-in and sign-up forms use 3 and 7, so the three
        // forms report different codes.
        return 1;
    }
}
