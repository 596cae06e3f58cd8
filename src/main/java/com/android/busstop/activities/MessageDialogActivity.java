/*
 * Shows a dialog-style screen whose message and title come from the "msg" and "title" intent
 * extras, with a close button that finishes it.
 */
package com.android.busstop.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.busstop.R;

public class MessageDialogActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_dialog);

        TextView message = (TextView) findViewById(R.id.messageText);
        TextView title = (TextView) findViewById(R.id.messageTitle);
        Button btncancel = (Button) findViewById(R.id.btnClose);
        try {
            Intent intent = getIntent();
            // A missing extras bundle or key throws NullPointerException, which is caught and
            // leaves the layout text. The message is set first, so a missing title still leaves
            // the message shown.
            message.setText(intent.getExtras().get("msg").toString());
            title.setText(intent.getExtras().get("title").toString());
        } catch (NullPointerException nullPointerException) {

        }
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
