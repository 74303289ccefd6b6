package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.effortlessenglishpodcast.androidapp.R;

import app.forum.account.ForumConversationBoxFragment;

/**
 * Hosts the conversation box of the forum module in ARG_MODULE_ID and opens the conversation the user
 * taps (shows its title).
 */
public class ForumConversationActivity extends AppCompatActivity
        implements ForumConversationBoxFragment.ConversationSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_activity_host);
        setSupportActionBar((Toolbar) findViewById(R.id.forum_toolbar));
        setTitle(R.string.conversations);
        if (savedInstanceState == null) {
            Fragment fragment = new ForumConversationBoxFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_host_frame, fragment).commit();
        }
    }

    @Override
    public void onConversationSelected(Long moduleId, String cid) {
        ApplicationContext app = (ApplicationContext) getApplicationContext();
        Toast.makeText(this, app.forumState.currentConversation.title, Toast.LENGTH_LONG).show();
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
