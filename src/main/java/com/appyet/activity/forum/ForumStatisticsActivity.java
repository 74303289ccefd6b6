/*
 * Statistics screen: after the forum base setup, it hosts a ForumStatisticsFragment under the
 * statistics title.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.effortlessenglishpodcast.androidapp.R;

import app.forum.account.ForumStatisticsFragment;

/** Hosts the statistics of the forum module in ARG_MODULE_ID. */
public class ForumStatisticsActivity extends ForumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host(savedInstanceState, R.string.statistics, new ForumStatisticsFragment());
    }
}
