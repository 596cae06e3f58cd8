/*
 * Robolectric tests that drive the account screens against a test backend. They cover the welcome
 * buttons, sign-up and sign-in validation, the tabs MainActivity builds for passengers and
 * drivers, the driver's location service starting, and the press-back-twice exit. Each test reads
 * the app's "myprefs" file to check what a sign-in stored. The tests call settle after actions
 * that reach the backend so their answers arrive before any assertion. The type and dialogMessage
 * helpers are shared with the other test classes.
 */
package com.android.busstop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.android.busstop.activities.LoginSignupActivity;
import com.android.busstop.activities.MainActivity;
import com.android.busstop.activities.WelcomeScreenActivity;
import com.android.busstop.service.LocationUpdateService;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.android.busstop.TestBackend.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Welcome, sign up, sign in and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * This is the same preferences file the app uses, so the tests can both set up the user type
     * and check the stored session.
     */
    SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        // This runs before every test, so each one starts from the test backend's initial state.
        TestBackend.backend();
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", Context.MODE_PRIVATE);
    }

    @Test
    public void welcomeOpensSignInAndSignUp() {
        // setupActivity runs create, start and resume, so the buttons are live before they are
        // clicked.
        WelcomeScreenActivity activity = Robolectric.setupActivity(WelcomeScreenActivity.class);
        activity.findViewById(R.id.btn_sign_in).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginSignupActivity.class.getName(), signIn.getComponent().getClassName());
        // The "screen" extra tells LoginSignupActivity which form to show: sign_in here and
        // sign_up below.
        assertEquals("sign_in", signIn.getStringExtra("screen"));
        activity.findViewById(R.id.btn_sign_up).performClick();
        assertEquals("sign_up", shadowOf(activity).getNextStartedActivity().getStringExtra("screen"));
    }

    @Test
    public void passengerSignsUpAndGetsPassengerTabs() {
        preferences.edit().putInt("userType", 0).commit();
        LoginSignupActivity form = Robolectric.buildActivity(LoginSignupActivity.class,
                new Intent().putExtra("screen", "sign_up")).setup().get();
        // nanoTime makes the address new on each run, so sign-up never meets an existing account
        // with the same email.
        String email = "new" + System.nanoTime() + "@test";
        type(form, R.id.first_name, "Nina");
        type(form, R.id.email, email);
        type(form, R.id.password, "pw");
        // The last name is still empty, so this first submit must fail validation.
        form.findViewById(R.id.btn_submit).performClick();
        settle();
        // A failed validation shows a dialog, starts nothing and stores no userId.
        assertEquals("Please fill in all fields!", dialogMessage());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals("", preferences.getString("userId", ""));

        // Only the last name is filled now. The other fields keep their earlier text, so the
        // second submit is complete.
        type(form, R.id.last_name, "Park");
        form.findViewById(R.id.btn_submit).performClick();
        settle();
        Intent main = shadowOf(form).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The form finishes after a successful sign-up, so Back from the main screen does not
        // return to it.
        assertTrue(form.isFinishing());
        assertEquals(email, preferences.getString("email", ""));
        assertFalse(preferences.getString("userId", "").isEmpty());

        // The main screen is built from the exact intent the form started, so any extras it
        // carries are used too.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        settle();
        FragmentTabHost tabHost = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
        // A passenger gets map, contact, chat and settings tabs, and no driver_map tab.
        for (String tab : new String[]{"map", "contact", "chat", "settings"}) {
            assertNotNull(tab, shadowOf(tabHost).getSpecByTag(tab));
        }
        assertNull(shadowOf(tabHost).getSpecByTag("driver_map"));
        // No Firebase account existed, so MainActivity's sign-in fell back to creating one.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, email).isSuccessful());
    }

    @Test
    public void driverSignsInAndSharesLocation() {
        // Removing userId makes the later check for "2" prove that the sign-in stored it, not an
        // earlier test.
        preferences.edit().putInt("userType", 1).remove("userId").commit();
        LoginSignupActivity form = Robolectric.buildActivity(LoginSignupActivity.class,
                new Intent().putExtra("screen", "sign_in")).setup().get();
        type(form, R.id.email, "south.driver@busstop.test");
        type(form, R.id.password, "wrong");
        form.findViewById(R.id.btn_submit).performClick();
        settle();
        // A wrong password gives this dialog and keeps the user on the form.
        assertEquals("Wrong email or password", dialogMessage());
        assertNull(shadowOf(form).getNextStartedActivity());

        type(form, R.id.password, "south123");
        form.findViewById(R.id.btn_submit).performClick();
        settle();
        // "2" is the id the test backend holds for this driver account.
        assertEquals("2", preferences.getString("userId", ""));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        settle();
        FragmentTabHost tabHost = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
        // A driver gets driver_map in place of the passenger's map tab.
        assertNotNull(shadowOf(tabHost).getSpecByTag("driver_map"));
        assertNull(shadowOf(tabHost).getSpecByTag("map"));
        // Building a driver's main screen starts the location upload service.
        assertEquals(LocationUpdateService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backTwiceClosesMainScreen() throws Exception {
        TestBackend.passenger("Bea");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        settle();
        // The first press only shows a toast and the activity stays open. A second press then
        // finishes it.
        activity.onBackPressed();
        assertEquals("Press back again to close BusStop", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Sets the field text directly, without key events. Later calls overwrite earlier text.
     */
    static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String dialogMessage() {
        // Reads the most recent dialog of any kind. The cast fails if the latest dialog is not an
        // AlertDialog, such as a progress dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
