/*
 * Sign-up variant of the sign-in form: it keeps that form's fields and credential storage but
 * swaps the label, calls signUp instead of login and reports code 7.
 */
package com.appyet.activity.forum;

import com.effortlessenglishpodcast.androidapp.R;

import app.core.data.forum.ForumUser;
import app.core.service.forum.ServiceResult;

/**
 * Signs up to the forum: the server creates the member and signs them in; the user name and password
 * are kept in preferences for the module. Finishes with result code 7.
 */
public class ForumSignUpActivity extends ForumSignInActivity {

    @Override
    public int getActionLabel() {
        // The inherited onCreate uses this label for both the title and the button.
        return R.string.sign_up;
    }

    @Override
    public ServiceResult<ForumUser> check(String userName, String password) {
        // This is the only step of send that differs; on success the inherited code stores the new
        // user name and password.
        return appContext.forumManager.signUp(userName, password);
    }

    @Override
    public int getSuccessCode() {
        // Differs from sign-in's 3, so the two forms report different codes.
        return 7;
    }
}
