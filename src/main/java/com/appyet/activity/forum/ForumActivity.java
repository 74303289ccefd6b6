package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.effortlessenglishpodcast.androidapp.R;

/** A screen of the forum module in ARG_MODULE_ID, with the forum toolbar as its action bar. */
public abstract class ForumActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    /** Shows the layout, whose toolbar becomes the action bar, and reads the app and ARG_MODULE_ID. */
    public void setUp(int layout) {
        setContentView(layout);
        setSupportActionBar((Toolbar) findViewById(R.id.forum_toolbar));
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
    }

    /** Shows the host layout under the title; when first created, its frame gets the fragment with the intent's extras. */
    public void host(Bundle savedInstanceState, int title, Fragment fragment) {
        setUp(R.layout.forum_activity_host);
        setTitle(title);
        if (savedInstanceState == null) {
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_host_frame, fragment).commit();
        }
    }
}
