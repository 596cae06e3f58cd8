/*
 * Hosts the main tabbed screen and keeps a Firebase email session for the stored user. onCreate
 * and onStart both read the email from the "myprefs" preferences and call signInUser, which falls
 * back to signUpUser when sign-in fails. onCreate then builds the tabs from the stored userType. A
 * value of 1 adds the driver map tab and starts the location service, and 0 adds the passenger map
 * tab. Contact, chat and settings tabs follow for everyone. The static isOpen flag and
 * locationServiceIntent expose the visible state and the service intent to other classes.
 */
package com.android.busstop.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.Toast;

import com.android.busstop.R;
import com.android.busstop.fragments.ChatFragment;
import com.android.busstop.fragments.ContactsFragment;
import com.android.busstop.fragments.DriverMapFragment;
import com.android.busstop.fragments.MapFragment;
import com.android.busstop.fragments.SettingsFragment;
import com.android.busstop.service.LocationUpdateService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so the intent that started LocationUpdateService can be reached outside this
     * activity. It is only assigned in the driver branch of onCreate.
     */
    public static Intent locationServiceIntent;
    /**
     * True from onCreate or onResume until onPause, so it tells whether this activity is in the
     * foreground.
     */
    public static boolean isOpen = false;
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;
    private FragmentTabHost mTabHost;
    /**
     * Back-press state: 0 means the next unhandled back press only shows the exit hint, and 1
     * means it finishes the activity.
     */
    int exit = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isOpen = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("myprefs", MODE_PRIVATE);
        String email = preferences.getString("email", "");
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // The sign-in completes asynchronously and is started before the tabs are built, so tab
        // fragments can start before authentication finishes.
        signInUser(email, email);
        //Setting up Tabs
        try {
            mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
            // setup must run before any addTab. Tab contents go into android.R.id.tabcontent
            // through the support fragment manager.
            mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

            // The default 2 matches neither case below, so a user with no stored type gets only
            // the contact, chat and settings tabs.
            int userType = preferences.getInt("userType", 2);

            switch (userType) {
                case 1:
                    //Driver

                    //Map Tab
                    mTabHost.addTab(mTabHost.newTabSpec("driver_map").setIndicator("", getResources().getDrawable(R.drawable.map_tab_icon)),
                            DriverMapFragment.class, null);
                    //Start location updates
                    locationServiceIntent = new Intent(MainActivity.this, LocationUpdateService.class);
                    // Drivers start location updates once per onCreate, so a recreated activity
                    // calls startService again with a new intent.
                    startService(locationServiceIntent);
                    break;
                case 0:
                    //Passenger
                    //Map Tab
                    mTabHost.addTab(mTabHost.newTabSpec("map").setIndicator("", getResources().getDrawable(R.drawable.map_tab_icon)),
                            MapFragment.class, null);
                    break;
            }


            //Contact Tab
            mTabHost.addTab(mTabHost.newTabSpec("contact").setIndicator("",
                            getResources().getDrawable(R.drawable.contact_tab_icon)),
                    ContactsFragment.class, null);

            //Chat Tab
            mTabHost.addTab(mTabHost.newTabSpec("chat").setIndicator("",
                            getResources().getDrawable(R.drawable.chat_tab_icon)),
                    ChatFragment.class, null);


            //Settings Tab
            mTabHost.addTab(mTabHost.newTabSpec("settings").setIndicator("",
                            getResources().getDrawable(R.drawable.settings_tab_icon)),
                    SettingsFragment.class, null);

            // Switching to any tab other than "map" or "driver_map" removes MapFragment's queued
            // runnable from its handler, so that work stops while another tab is shown. Any
            // exception here is swallowed, so the tab switch itself is never interrupted.
            mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String s) {
                    Log.e("tagfragment", s);
                    try {

                        switch (s) {
                            case "map":
                            case "driver_map":
                                break;
                            default:
                                MapFragment.handler.removeCallbacks(MapFragment.runnable);
                                break;

                        }
                    } catch (Exception e) {

                    }
                }
            });

        } catch (Exception e) {
            // A failure while building tabs is only logged. The activity stays open with whatever
            // tabs were added before the exception.
            Log.e("mainactivity", e.getLocalizedMessage());
        }
    }

    @Override
    public void onBackPressed() {

        // SettingsFragment gets the first chance to consume the press, and the two-step exit
        // applies only when it returns false. The first unhandled press shows the toast and sets
        // exit to 1; the next one calls finish(). exit is never set back to 0.
        if (!SettingsFragment.handleBackPressed(getSupportFragmentManager())) {
            if (exit == 0) {
                Toast.makeText(this, "Press back again to close BusStop", Toast.LENGTH_LONG).show();
            }
            if (exit == 1) {
                finish();
            }
            exit = 1;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Only the first key-down of a back press goes to onBackPressed and counts as consumed.
        // Auto-repeat events (repeat count above 0) and all other keys get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    /**
     * On failure the callback calls signUpUser with the email for both arguments, so an unknown
     * account is created. The listener is bound to this activity.
     */
    public void signInUser(final String email, final String password) {
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.e("sign in ", "signInWithEmail:onComplete:" + task.isSuccessful());
                        if (task.isSuccessful()) {
                            Log.e("sign in ", "signInWithEmail:success", task.getException());

                        } else {
                            Log.e("sign in ", "signInWithEmail:failed", task.getException());
                            signUpUser(email, email);
                        }
                    }
                });
    }


    /**
     * Both outcomes are only logged, so a failed sign-up leaves the user signed out with nothing
     * shown on screen.
     */
    public void signUpUser(String email, String password) {
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.e("sign up", "createUserWithEmail:onComplete:" + task.isSuccessful());
                        if (task.isSuccessful()) {

                            Log.e("sign in ", "signUpWithEmail:success", task.getException());
                        } else {
                            Log.e("sign in ", "signUpWithEmail:failed", task.getException());
                        }
                    }
                });
    }


    @Override
    protected void onPause() {
        isOpen = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isOpen = true;
        super.onResume();
    }

    @Override
    protected void onStart() {

        // Repeats the sign-in on every start, including a return from the background.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("myprefs", MODE_PRIVATE);
        String email = preferences.getString("email", "");
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        signInUser(email, email);

        super.onStart();
    }
}
