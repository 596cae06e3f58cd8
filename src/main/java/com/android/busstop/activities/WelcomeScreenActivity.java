package com.android.busstop.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.android.busstop.R;

/**
 * The passenger's first screen: Sign In or Sign Up, both on LoginSignupActivity.
 */
public class WelcomeScreenActivity extends AppCompatActivity {
    Button btn_sign_in, btn_sign_up;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_screen);

        btn_sign_in = (Button) findViewById(R.id.btn_sign_in);
        btn_sign_up = (Button) findViewById(R.id.btn_sign_up);

        btn_sign_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent loginActivity = new Intent(WelcomeScreenActivity.this, LoginSignupActivity.class);
                loginActivity.putExtra("screen", "sign_in");
                startActivity(loginActivity);
            }
        });

        btn_sign_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signupActivity = new Intent(WelcomeScreenActivity.this, LoginSignupActivity.class);
                signupActivity.putExtra("screen", "sign_up");
                startActivity(signupActivity);
            }
        });
    }
}
