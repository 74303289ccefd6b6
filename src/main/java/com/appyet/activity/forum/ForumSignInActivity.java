/*
 * Sign-in form: send asks check() to verify the user name and password and, only when that
 * succeeds, stores both in preferences keyed by the module's forum. Subclasses change the label,
 * the check and the success code, and the rest of the flow is shared.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;

import com.effortlessenglishpodcast.androidapp.R;

import app.core.data.forum.ForumStatistics;
import app.core.data.forum.ForumUser;
import app.core.service.forum.ServiceResult;

/**
 * Signs in to the forum: the server checks the user name and password, which are then kept in
 * preferences for the module. Finishes with result code 3.
 */
public class ForumSignInActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActionLabel sets both the title and the button, so a subclass that overrides it
        // relabels both.
        setTitle(getActionLabel());
        submitButton.setText(getActionLabel());
        firstField.setHint(R.string.forum_user_name);
        secondField.setHint(R.string.forum_password);
        // Masks the second field's input as a password.
        secondField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    public int getActionLabel() {
        return R.string.sign_in;
    }

    @Override
    public ServiceResult<?> send(String userName, String password) {
        // The forum is looked up before the check and is used only as the key for the stored
        // credentials.
        ForumStatistics forum = appContext.forumManager.getForum(moduleId);
        ServiceResult<ForumUser> result = check(userName, password);
        // A failed check stores nothing and still returns the result, message included.
        if (result.success) {
            appContext.preferences.setForumUserName(forum, userName);
            appContext.preferences.setForumPassword(forum, password);
        }
        return result;
    }

    /**
     * The overridable step that contacts the server; sign-in calls login, which takes no module
     * id.
     */
    public ServiceResult<ForumUser> check(String userName, String password) {
        return appContext.forumManager.login(userName, password);
    }

    @Override
    public int getSuccessCode() {
        // Sign-up overrides this with 7, so the two forms report different codes.
        return 3;
    }
}
