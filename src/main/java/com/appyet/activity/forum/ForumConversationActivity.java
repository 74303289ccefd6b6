package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.effortlessenglishpodcast.androidapp.R;

import app.forum.account.ForumConversationBoxFragment;

/**
 * Hosts the conversation box of the forum module in ARG_MODULE_ID and opens the conversation the user
 * taps (lists its posts).
 */
public class ForumConversationActivity extends ForumActivity
        implements ForumConversationBoxFragment.ConversationSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host(savedInstanceState, R.string.conversations, new ForumConversationBoxFragment());
    }

    @Override
    public void onConversationSelected(Long moduleId, String cid) {
        Intent intent = new Intent(this, ForumPostsActivity.class);
        intent.putExtra("ARG_MODULE_ID", (long) moduleId);
        intent.putExtra("ARG_CONVERSATION_ID", cid);
        intent.putExtra("ARG_TITLE", appContext.forumState.currentConversation.title);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The box starts the new-conversation screen from this activity: its result is handed on.
        Fragment box = getSupportFragmentManager().findFragmentById(R.id.forum_host_frame);
        if (box != null) {
            box.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
