package com.android.busstop;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.android.busstop.activities.LoginSignupActivity;
import com.android.busstop.activities.UserTypeActivity;
import com.android.busstop.activities.WelcomeScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserTypeActivityTest {

    @Test
    public void choosingAnAccountTypeStoresItAndOpensItsScreen() {
        UserTypeActivity activity = Robolectric.setupActivity(UserTypeActivity.class);
        assertEquals("Build 1.0", ((TextView) activity.findViewById(R.id.tw2)).getText().toString());

        activity.findViewById(R.id.btn_driver).performClick();
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", Context.MODE_PRIVATE).getInt("userType", 2));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginSignupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("sign_in", next.getStringExtra("screen"));

        activity.findViewById(R.id.btn_parent).performClick();
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", Context.MODE_PRIVATE).getInt("userType", 2));
        assertEquals(WelcomeScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
