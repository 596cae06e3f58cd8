/*
 * Lets the user choose driver or parent and saves that choice as userType in "myprefs", 1 for
 * driver and 0 for parent. It then opens the matching next screen and shows the app's version
 * name.
 */
package com.android.busstop.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.busstop.R;

public class UserTypeActivity extends AppCompatActivity {
    Button btn_driver, btn_parent;

    TextView buildNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_type);

        btn_driver = (Button) findViewById(R.id.btn_driver);
        btn_parent = (Button) findViewById(R.id.btn_parent);

        btn_driver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //saving user type
                SharedPreferences preferences = getApplicationContext().getSharedPreferences("myprefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                //0 for parent and 1 for driver
                editor.putInt("userType", 1);
                // commit writes synchronously, so the new userType is stored before the next
                // activity starts. MainActivity turns 1 into the driver map tab and the location
                // service.
                editor.commit();
                // Drivers go to LoginSignupActivity with a "screen" extra of "sign_in", while
                // parents go to WelcomeScreenActivity.
                Intent loginActivity = new Intent(UserTypeActivity.this, LoginSignupActivity.class);
                loginActivity.putExtra("screen", "sign_in");
                startActivity(loginActivity);
            }
        });

        btn_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //saving user type
                SharedPreferences preferences = getApplicationContext().getSharedPreferences("myprefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                //0 for parent and 1 for driver
                editor.putInt("userType", 0);
                // A stored 0 makes MainActivity show the passenger map tab.
                editor.commit();
                Intent welcomeActivity = new Intent(UserTypeActivity.this, WelcomeScreenActivity.class);
                startActivity(welcomeActivity);
            }
        });

        buildNumber = (TextView) findViewById(R.id.tw2);
        String versionName;
        try {

            // If the package lookup fails, the exception is only printed and the text view keeps
            // its layout text.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            buildNumber.setText("Build " + versionName);

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }
    }
}
