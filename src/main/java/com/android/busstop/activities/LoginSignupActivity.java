package com.android.busstop.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.busstop.R;
import com.android.busstop.Utils.MyAsyncInterface.MyAsyncInterface;
import com.android.busstop.Utils.MyConnection.MyConnectionClass;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign in (extra "screen" = "sign_in") or sign up ("sign_up", with first and last name) for the
 * user type stored by UserTypeActivity. On success the user id and email are stored and
 * MainActivity starts.
 */
public class LoginSignupActivity extends AppCompatActivity {
    EditText et_first_name, et_last_name, et_email, et_password;
    Button btn_submit;
    boolean signUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_signup);
        signUp = "sign_up".equals(getIntent().getStringExtra("screen"));
        setTitle(signUp ? "Sign Up" : "Sign In");

        et_first_name = (EditText) findViewById(R.id.first_name);
        et_last_name = (EditText) findViewById(R.id.last_name);
        et_email = (EditText) findViewById(R.id.email);
        et_password = (EditText) findViewById(R.id.password);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setText(signUp ? "Sign Up" : "Sign In");
        if (!signUp) {
            et_first_name.setVisibility(View.GONE);
            et_last_name.setVisibility(View.GONE);
        }

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    public void submit() {
        final String email = et_email.getText().toString().trim();
        String password = et_password.getText().toString();
        String firstName = et_first_name.getText().toString().trim();
        String lastName = et_last_name.getText().toString().trim();
        if (email.isEmpty() || password.isEmpty() || (signUp && (firstName.isEmpty() || lastName.isEmpty()))) {
            showAlert("Please fill in all fields!");
            return;
        }

        final SharedPreferences preferences = getApplicationContext().getSharedPreferences("myprefs", MODE_PRIVATE);
        Uri.Builder builder = Uri.parse(getResources().getString(R.string.server_name)
                + getResources().getString(signUp ? R.string.api_signup : R.string.api_login)).buildUpon();
        if (signUp) {
            builder.appendQueryParameter("firstName", firstName)
                    .appendQueryParameter("lastName", lastName);
        }
        Uri uri = builder.appendQueryParameter("email", email)
                .appendQueryParameter("password", password)
                .appendQueryParameter("userType", String.valueOf(preferences.getInt("userType", 0)))
                .appendQueryParameter("deviceToken", preferences.getString("token", ""))
                .build();

        final ProgressDialog dialog = new ProgressDialog(LoginSignupActivity.this);
        dialog.show();
        new MyConnectionClass(new MyAsyncInterface() {
            @Override
            public void processFinish(String output) {
                dialog.dismiss();
                try {
                    JSONObject response = new JSONObject(output).getJSONObject("response");
                    switch (response.getString("status")) {
                        case "1":
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("userId", response.getString("userID"));
                            editor.putString("email", email);
                            editor.commit();
                            startActivity(new Intent(LoginSignupActivity.this, MainActivity.class));
                            finish();
                            break;
                        case "0":
                            showAlert(response.getString("message"));
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("LoginSignupActivity", output);
                }
            }
        }).execute(uri);
    }

    public void showAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginSignupActivity.this);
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
