package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.effortlessenglishpodcast.androidapp.R;

import app.core.common.AsyncTaskBase;
import app.core.service.forum.ServiceResult;

/**
 * A plain form of the forum module in ARG_MODULE_ID: two fields and a button that sends them to the
 * forum server. Success finishes the screen with getSuccessCode(); a failure shows the server's
 * message.
 */
public abstract class ForumFormActivity extends ForumActivity {
    public EditText firstField;
    public EditText secondField;
    public Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.layout.forum_activity_form);
        firstField = (EditText) findViewById(R.id.forum_first_field);
        secondField = (EditText) findViewById(R.id.forum_second_field);
        submitButton = (Button) findViewById(R.id.forum_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(firstField.getText().toString(), secondField.getText().toString());
            }
        });
    }

    public void submit(final String first, final String second) {
        submitButton.setEnabled(false);
        new AsyncTaskBase<Void, Void, ServiceResult<?>>() {
            @Override
            public ServiceResult<?> doInBackground(Void... params) {
                return send(first, second);
            }

            @Override
            public void onPostExecute(ServiceResult<?> result) {
                submitButton.setEnabled(true);
                if (result.success) {
                    setResult(getSuccessCode());
                    finish();
                } else {
                    String message = result.message != null && result.message.length() > 0
                            ? result.message : getString(R.string.standard_error_message);
                    Toast.makeText(ForumFormActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /** Sends the two fields to the server; runs off the main thread. */
    public abstract ServiceResult<?> send(String first, String second);

    public abstract int getSuccessCode();
}
