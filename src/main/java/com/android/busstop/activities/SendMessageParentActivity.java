/*
 * Lets a passenger pick one of their selected routes and a predefined message, then send that
 * message to the server for the route's driver. onStart clears the route list, fetches the user's
 * routes through MyConnectionClass and fills a custom SpinnerAdapter backed by arrayListSpinner.
 * The routes spinner listener keeps routeId in step with the chosen route. The send button reads
 * routeId and the message spinner at click time, so whatever they hold when it is tapped is what
 * gets sent. The server's reply message is shown in an alert.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.busstop.R;
import com.android.busstop.Utils.MyAsyncInterface.MyAsyncInterface;
import com.android.busstop.Utils.MyConnection.MyConnectionClass;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageParentActivity extends AppCompatActivity {
    Spinner message_spinner, routesSpinner;
    /**
     * The list behind both SpinnerAdapter and the routes listener. Spinner position i is index i
     * here.
     */
    ArrayList<SpinnerModel> arrayListSpinner = new ArrayList<>();
    TextView message_textview;
    Button btn_send;
    private ProgressDialog dialog;
    private String routeId;
    private String token;
    private String userId;
    SpinnerAdapter spinnerAdapter;
    boolean ok = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_message_parent);
        // setTitle calls setDisplayOptions(DISPLAY_SHOW_CUSTOM), which replaces every display
        // flag, so the up arrow is enabled again afterwards. The leading spaces push the text to
        // the right.
        setTitle("          Notify Bus Driver");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        message_spinner = (Spinner) findViewById(R.id.messageSpinner);
        routesSpinner = (Spinner) findViewById(R.id.routeSpinner);
        message_textview = (TextView) findViewById(R.id.message);
        btn_send = (Button) findViewById(R.id.btnSend);
    }

    /**
     * A String overload of the inherited setTitle that shows the title as a custom 20sp bold black
     * TextView.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        // Cleared on every start so the refill below does not duplicate routes from an earlier
        // visit. Notifying the existing adapter drops the old rows right away.
        arrayListSpinner.clear();
        if (spinnerAdapter != null) spinnerAdapter.notifyDataSetChanged();

        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("myprefs", MODE_PRIVATE);
        userId = sharedpreferences.getString("userId", "");
        token = sharedpreferences.getString("token", "");

        // Requests the user's selected routes, identified by userID, deviceToken and deviceType
        // "0".
        Uri uri = Uri.parse(getResources().getString(R.string.server_name) + getResources().getString(R.string.api_getSelectedRoutes)).buildUpon()
                .appendQueryParameter("userID", userId)
                .appendQueryParameter("deviceToken", token)
                .appendQueryParameter("deviceType", "0")
                .build();

        // Kept in the field so the callback can dismiss it. It is dismissed before parsing, so it
        // closes even if the reply is not valid JSON.
        dialog = new ProgressDialog(SendMessageParentActivity.this);
        dialog.show();

        MyConnectionClass myConn = new MyConnectionClass(new MyAsyncInterface() {
            @Override
            public void processFinish(String output) {
                try {
                    dialog.dismiss();
                    JSONObject jsonObject = new JSONObject(output);

                    JSONObject responseobj = jsonObject.getJSONObject("response");
                    String status = responseobj.getString("status");

                    switch (status) {
                        case "1": {
                            // Each route adds one SpinnerModel. routeId is overwritten on every
                            // pass, so routes with IDs "7" then "9" leave routeId "9" until the
                            // spinner reports a selection.
                            JSONArray jsonArray = responseobj.getJSONArray("routes");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jo = jsonArray.getJSONObject(i);
                                SpinnerModel model = new SpinnerModel();
                                model.setRouteId(jo.getString("routeID"));
                                model.setRouteName(jo.getString("routeName"));
                                routeId = jo.getString("routeID");
                                arrayListSpinner.add(model);
                            }

                            // A new adapter is set after each successful load, so the spinner
                            // rebuilds from the refilled list.
                            spinnerAdapter = new SpinnerAdapter();
                            routesSpinner.setAdapter(spinnerAdapter);
                            break;
                        }
                        case "0": {
                            // With status "0", routeId becomes empty and a later send posts an
                            // empty routeID. Any other status leaves routeId unchanged.
                            routeId = "";
                            break;
                        }
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        myConn.execute(uri);
        // Registered right after the request starts, before the routes arrive. Index i reads
        // straight from arrayListSpinner because the adapter serves that same list.
        routesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                routeId = arrayListSpinner.get(i).getRouteId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Seeds the preview before the listener exists, so the text is set even if no selection
        // event arrives.
        message_textview.setText(message_spinner.getSelectedItem().toString());
        // The selected view (child 0) is recolored blue and set to size 14, and the preview
        // follows the chosen message.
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

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The endpoint is server_name followed by api_send_message_parent, with the stored
                // userId, the current routeId and the selected message text.
                Uri uri = Uri.parse(getResources().getString(R.string.server_name) + getResources().getString(R.string.api_send_message_parent))
                        .buildUpon()
                        .appendQueryParameter("userID", userId)
                        .appendQueryParameter("routeID", routeId)
                        .appendQueryParameter("message", message_spinner.getSelectedItem().toString())
                        .build();

                // A local dialog, separate from the field used by the routes request, so each send
                // dismisses its own dialog.
                final ProgressDialog dialog = new ProgressDialog(SendMessageParentActivity.this);
                dialog.show();
                MyConnectionClass myConn = new MyConnectionClass(new MyAsyncInterface() {
                    @Override
                    public void processFinish(String output) {
                        Log.e("response", output);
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
     * The title argument is ignored, and only msg is shown, with an OK dismiss button.
     */
    public void showAlert(String msg, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SendMessageParentActivity.this);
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

    /**
     * Serves arrayListSpinner to the routes spinner, and the item id is simply the position.
     */
    class SpinnerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return arrayListSpinner.size();
        }

        @Override
        public Object getItem(int i) {
            return arrayListSpinner.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Inflates a fresh spinner_item row on every call without reusing the passed-in view.
            // BaseAdapter's default getDropDownView calls getView, so drop-down rows get the same
            // blue 14sp style.
            View itemView = getLayoutInflater().inflate(R.layout.spinner_item, viewGroup, false);

            TextView textView = (TextView) itemView.findViewById(R.id.tw_spinner);
            textView.setTextSize(14);
            textView.setTextColor(Color.parseColor("#007AFF"));
            textView.setText(arrayListSpinner.get(i).getRouteName());
            return itemView;
        }
    }

    /**
     * Holds one route's ID and display name, taken from the routes reply.
     */
    class SpinnerModel {
        String routeId;
        String routeName;

        public String getRouteId() {
            return routeId;
        }

        public void setRouteId(String routeId) {
            this.routeId = routeId;
        }

        public String getRouteName() {
            return routeName;
        }

        public void setRouteName(String routeName) {
            this.routeName = routeName;
        }
    }
}
