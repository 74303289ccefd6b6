/*
 * Base for the forum's list screens. onCreate sets up the list layout, takes the title from
 * getScreenTitle, then runs load() in a background task and shows the lines it returns. Subclasses
 * supply only the title and load(), and titles() turns a page of conversations into such lines.
 * The list's empty view does double duty: it shows the empty-list text on success and the server's
 * message or a standard error on failure.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.effortlessenglishpodcast.androidapp.R;

import java.util.ArrayList;
import java.util.List;

import app.core.common.AsyncTaskBase;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumConversation;
import app.core.service.forum.ServiceResult;

/**
 * A plain screen of the forum module in ARG_MODULE_ID: lists the lines load() reads in the
 * background, or the server's message when that fails.
 */
public abstract class ForumListActivity extends ForumActivity {
    /**
     * Both views are found in onCreate before the task starts, so onPostExecute can use them.
     */
    public ListView listView;
    public TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.layout.forum_activity_list);
        setTitle(getScreenTitle());
        listView = (ListView) findViewById(R.id.forum_list);
        emptyView = (TextView) findViewById(R.id.forum_empty);
        // With the empty view attached, the list shows emptyView until an adapter with rows is
        // set, so the texts set below appear in place of the list.
        listView.setEmptyView(emptyView);
        // load() runs in doInBackground, and only onPostExecute touches the views.
        new AsyncTaskBase<Void, Void, ServiceResult<List<String>>>() {
            @Override
            public ServiceResult<List<String>> doInBackground(Void... params) {
                return load();
            }

            @Override
            public void onPostExecute(ServiceResult<List<String>> result) {
                // On success the empty text becomes the empty-list string, so a result with no
                // rows reads as an empty list rather than as an error.
                if (result.success) {
                    emptyView.setText(R.string.empty_list);
                    listView.setAdapter(new ArrayAdapter<String>(ForumListActivity.this,
                            android.R.layout.simple_list_item_1, result.data));
                } else if (result.message != null && result.message.length() > 0) {
                    // A non-empty server message takes priority; a null or empty message falls
                    // through to the standard error text.
                    emptyView.setText(result.message);
                } else {
                    emptyView.setText(R.string.standard_error_message);
                }
            }
        }.execute();
    }

    public abstract CharSequence getScreenTitle();

    /** The lines to list; runs off the main thread. */
    public abstract ServiceResult<List<String>> load();

    /** The titles of a page of conversations. */
    public ServiceResult<List<String>> titles(ServiceResult<ConversationPage> page) {
        List<String> titles = new ArrayList<String>();
        // On failure the list stays empty, but the success flag and message are carried over so
        // onPostExecute still shows the error.
        if (page.success) {
            for (ForumConversation conversation : page.data.items) {
                titles.add(conversation.title);
            }
        }
        return new ServiceResult<List<String>>(page.success, titles, page.message);
    }
}
