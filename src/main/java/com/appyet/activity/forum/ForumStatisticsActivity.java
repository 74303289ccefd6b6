package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.effortlessenglishpodcast.androidapp.R;

import app.forum.account.ForumStatisticsFragment;

/** Hosts the statistics of the forum module in ARG_MODULE_ID. */
public class ForumStatisticsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_activity_host);
        setSupportActionBar((Toolbar) findViewById(R.id.forum_toolbar));
        setTitle(R.string.statistics);
        if (savedInstanceState == null) {
            Fragment fragment = new ForumStatisticsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_host_frame, fragment).commit();
        }
    }
}
