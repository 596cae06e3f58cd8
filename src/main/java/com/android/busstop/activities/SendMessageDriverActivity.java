/*
 * Lets a driver pick a predefined message from a spinner and send it to the server. onCreate binds
 * the views and replaces the action bar title with a custom TextView. onStart reloads the stored
 * userId and token, mirrors the spinner choice into a preview text view and wires the send button.
 * Sending builds a URI with query parameters, runs it through MyConnectionClass and shows the
 * server's reply message in an alert.
 */
package com.android.busstop.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.busstop.R;
import com.android.busstop.Utils.MyAsyncInterface.MyAsyncInterface;
import com.android.busstop.Utils.MyConnection.MyConnectionClass;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageDriverActivity extends AppCompatActivity {
    Spinner message_spinner;
    TextView message_textview;
    Button btn_send;
    private ProgressDialog dialog;
    private String routeId;
    private String token;
    private String userId;
    boolean ok = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_message_driver);
        // setTitle calls setDisplayOptions(DISPLAY_SHOW_CUSTOM), which replaces every display
        // flag, so the up arrow has to be enabled again after it. The leading spaces push the text
        // to the right.
        setTitle("          Notify Passengers");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        message_spinner = (Spinner) findViewById(R.id.messageSpinner);
        message_textview = (TextView) findViewById(R.id.message);
        btn_send = (Button) findViewById(R.id.btnSend);
    }

    /**
     * A String overload of the inherited setTitle, so a string-literal argument selects this
     * version. It shows the title as a custom 20sp bold black TextView.
     */
    public void setTitle(String title) {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView textView = new TextView(this);
        textView.setText(title);
        textView.setTextSize(20);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        textView.setTextColor(getResources().getColor(R.color.black));

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(textView);
    }

    @Override
    protected void onStart() {


        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("myprefs", MODE_PRIVATE);
        // Reloaded on every start. An empty string is used when nothing is stored.
        userId = sharedpreferences.getString("userId", "");
        token = sharedpreferences.getString("token", "");

        // Seeds the preview before the listener exists, so the text is set even if no selection
        // event arrives.
        message_textview.setText(message_spinner.getSelectedItem().toString());
        // getChildAt(0) is the view showing the current choice. It is recolored blue and set to
        // size 14 on each selection, and the preview follows the chosen entry.
        message_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.parseColor("#007AFF"));
                ((TextView) adapterView.getChildAt(0)).setTextSize(14);

                message_textview.setText(message_spinner.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

        // Listeners are set again on every start, and each call replaces the previous one, so only
        // one send handler is active.
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The endpoint is server_name followed by api_send_message_driver. routeID carries
                // the stored userId and message carries the selected spinner text, both encoded by
                // appendQueryParameter.
                Uri uri = Uri.parse(getResources().getString(R.string.server_name) + getResources().getString(R.string.api_send_message_driver))
                        .buildUpon()
                        .appendQueryParameter("routeID", userId)
                        .appendQueryParameter("message", message_spinner.getSelectedItem().toString())
                        .build();

                // A local dialog, not the field, so each send dismisses its own progress dialog.
                final ProgressDialog dialog = new ProgressDialog(SendMessageDriverActivity.this);
                dialog.show();
                MyConnectionClass myConn = new MyConnectionClass(new MyAsyncInterface() {
                    @Override
                    public void processFinish(String output) {
                        Log.e("response", output);
                        // Dismissed before parsing, so the dialog closes even if the reply is not
                        // valid JSON.
                        dialog.dismiss();
                        try {
                            // Expects {"response":{"status":..,"message":..}}. Status "1" and "0"
                            // both show the server message, any other status shows nothing, and a
                            // parse error is only printed.
                            JSONObject jsonObject = new JSONObject(output);
                            JSONObject response_object = jsonObject.getJSONObject("response");
                            String response_status = response_object.getString("status");
                            switch (response_status) {
                                case "1":
                                    ok = true;
                                    showAlert(response_object.getString("message"), "");
                                    break;
                                case "0":
                                    ok = false;
                                    showAlert(response_object.getString("message"), "");
                                    break;
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                });
                myConn.execute(uri);
            }
        });
        super.onStart();
    }

    /**
     * The title argument is ignored, and only msg is shown, with an OK button that dismisses the
     * alert.
     */
    public void showAlert(String msg, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SendMessageDriverActivity.this);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow acts like the back button.
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
