package com.android.busstop.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.android.busstop.R;
import com.android.busstop.Utils.MyAsyncInterface.MyAsyncInterface;
import com.android.busstop.Utils.MyConnection.MyConnectionClass;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the distance (extra "distance") at which the passenger wants to be told the bus is near.
 * Save sends it; on success the screen closes and ProfileFragment refetches.
 */
public class DistanceNotificationActivity extends AppCompatActivity {
    EditText et_distance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distance_notification);
        setTitle("Distance Notification");
        et_distance = (EditText) findViewById(R.id.distance);
        et_distance.setText(getIntent().getStringExtra("distance"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            saveDistance();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void saveDistance() {
        String distance = et_distance.getText().toString().trim();
        if (distance.isEmpty()) {
            showAlert("Please enter distance notification!");
            return;
        }
        Uri uri = Uri.parse(getResources().getString(R.string.server_name) + getResources().getString(R.string.api_update_distance)).buildUpon()
                .appendQueryParameter("userID", getApplicationContext().getSharedPreferences("myprefs", MODE_PRIVATE).getString("userId", ""))
                .appendQueryParameter("distance", distance)
                .build();
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.show();
        new MyConnectionClass(new MyAsyncInterface() {
            @Override
            public void processFinish(String output) {
                dialog.dismiss();
                try {
                    JSONObject response = new JSONObject(output).getJSONObject("response");
                    switch (response.getString("status")) {
                        case "1":
                            setResult(RESULT_OK);
                            finish();
                            break;
                        case "0":
                            showAlert(response.getString("message"));
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("DistanceNotification", output);
                }
            }
        }).execute(uri);
    }

    public void showAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }
}
