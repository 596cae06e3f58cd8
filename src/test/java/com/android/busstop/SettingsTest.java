package com.android.busstop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.busstop.activities.DistanceNotificationActivity;
import com.android.busstop.activities.FullImageActivity;
import com.android.busstop.activities.MainActivity;
import com.android.busstop.activities.SendMessageParentActivity;
import com.android.busstop.activities.UserTypeActivity;
import com.android.busstop.fragments.SettingsFragment;
import com.android.busstop.service.LocationUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

import static com.android.busstop.AccountTest.dialogMessage;
import static com.android.busstop.TestBackend.call;
import static com.android.busstop.TestBackend.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, profiles, password, bus stops, distance, picture and logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestBackend.backend();
    }

    void openSettings() {
        activity = Robolectric.setupActivity(MainActivity.class);
        settle();
        ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("settings");
        settle();
    }

    /** Opens the settings tab and taps the row at position. */
    void openSettingsRow(int position) {
        openSettings();
        SettingsFragment.listView.performItemClick(null, position, position);
        settle();
    }

    ListView profileList() {
        return (ListView) activity.findViewById(R.id.profile_listView);
    }

    /** The position of the profile row whose label is name. */
    int profileRow(String name) {
        ListView list = profileList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (int id : new int[]{R.id.name, R.id.tw_password}) {
                TextView label = (TextView) row.findViewById(id);
                if (label != null && label.getText().toString().equals(name)) {
                    return i;
                }
            }
        }
        throw new AssertionError("no row " + name);
    }

    EditText field(String name) {
        return (EditText) profileList().getAdapter().getView(profileRow(name), null, profileList()).findViewById(R.id.value);
    }

    void clickProfileRow(String name) {
        int position = profileRow(name);
        profileList().performItemClick(null, position, position);
        settle();
    }

    String value(String name) {
        return field(name).getText().toString();
    }

    @Test
    public void myProfileHidesListAndBackShowsIt() throws Exception {
        TestBackend.passenger("Sia");
        openSettingsRow(0);
        assertEquals(View.GONE, SettingsFragment.listView.getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.profile_main).isVisible());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, SettingsFragment.listView.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void profileLoadsSavesAndRequiresFirstName() throws Exception {
        TestBackend.passenger("Tom");
        openSettingsRow(0);
        assertEquals("Tom", value("First Name"));
        field("City").setText("Delft");
        shadowOf(activity).clickMenuItem(R.id.save);
        settle();
        assertEquals("Profile updated", dialogMessage());

        activity.onBackPressed();
        SettingsFragment.listView.performItemClick(null, 0, 0);
        settle();
        assertEquals("Delft", value("City"));
        field("First Name").setText("");
        shadowOf(activity).clickMenuItem(R.id.save);
        settle();
        assertEquals("Please enter First Name!", dialogMessage());
        field("First Name").setText("Tom");
        field("Distance Notification").setText("2.5");
        shadowOf(activity).clickMenuItem(R.id.save);
        settle();
        assertEquals("Please enter distance notification!", dialogMessage());
        field("Distance Notification").setText("3");
        TestBackend.down();
        shadowOf(activity).clickMenuItem(R.id.save);
        settle();
        assertEquals("server error", dialogMessage());
    }

    @Test
    public void changePasswordChecksInputAndLetsNewPasswordSignIn() throws Exception {
        TestBackend.passenger("Uma");
        String email = RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("email", "");
        openSettingsRow(0);
        clickProfileRow("Change Password");
        AccountTest.type(activity, R.id.old_password, "secret");
        AccountTest.type(activity, R.id.new_password, "better");
        AccountTest.type(activity, R.id.confirm_password, "bettr");
        activity.findViewById(R.id.btn_change_password).performClick();
        settle();
        assertEquals("New password and confirmation do not match!", dialogMessage());
        AccountTest.type(activity, R.id.confirm_password, "better");
        activity.findViewById(R.id.btn_change_password).performClick();
        settle();
        assertEquals("Password changed", dialogMessage());
        assertEquals("1", call("api/login", "email", email, "password", "better", "userType", "0").getString("status"));
    }

    @Test
    public void selectedStopsRouteReachesSendMessageScreen() throws Exception {
        TestBackend.passenger("Vic");
        openSettingsRow(0);
        clickProfileRow("Select Bus Stops");
        Fragment routes = activity.getSupportFragmentManager().findFragmentById(R.id.profile_main);
        ListView list = (ListView) routes.getView();
        int marketSquare = 6;
        assertEquals("Market Square", ((TextView) list.getAdapter().getView(marketSquare, null, list)).getText().toString());
        list.performItemClick(null, marketSquare, marketSquare);
        settle();
        assertTrue(((CheckedTextView) list.getAdapter().getView(marketSquare, null, list)).isChecked());

        SendMessageParentActivity send = Robolectric.setupActivity(SendMessageParentActivity.class);
        settle();
        Spinner routeSpinner = (Spinner) send.findViewById(R.id.routeSpinner);
        assertEquals(1, routeSpinner.getAdapter().getCount());
        View route = routeSpinner.getAdapter().getView(0, null, routeSpinner);
        assertEquals("South Route", ((TextView) route.findViewById(R.id.tw_spinner)).getText().toString());
    }

    @Test
    public void distanceAndPictureAreSavedAndRefetched() throws Exception {
        String userId = TestBackend.passenger("Wes");
        openSettingsRow(0);
        clickProfileRow("Distance Notification");
        Intent distanceIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals("1", distanceIntent.getStringExtra("distance"));
        DistanceNotificationActivity distance = Robolectric.buildActivity(DistanceNotificationActivity.class, distanceIntent).setup().get();
        AccountTest.type(distance, R.id.distance, "4");
        shadowOf(distance).clickMenuItem(R.id.save);
        settle();
        assertTrue(distance.isFinishing());
        TestBackend.hold();
        shadowOf(activity).receiveResult(distanceIntent, Activity.RESULT_OK, null);
        profileList().layout(0, 0, 480, profileList().getHeight() + 1);
        TestBackend.release();
        assertEquals("4", value("Distance Notification"));

        activity.findViewById(R.id.profile_image).performClick();
        Intent pictureIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullImageActivity.class.getName(), pictureIntent.getComponent().getClassName());
        FullImageActivity picture = Robolectric.buildActivity(FullImageActivity.class, pictureIntent).setup().get();
        picture.findViewById(R.id.btn_change_image).performClick();
        Intent pick = shadowOf(picture).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri image = Uri.parse("content://media/picked/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(picture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        settle();
        assertTrue(picture.isFinishing());
        shadowOf(activity).receiveResult(pictureIntent, Activity.RESULT_OK, null);
        settle();
        String avatar = TestBackend.backend().user(userId).avatar;
        assertTrue(avatar.startsWith("http://localhost:8089/avatars/"));
        activity.findViewById(R.id.profile_image).performClick();
        assertEquals(avatar, shadowOf(activity).getNextStartedActivity().getStringExtra("avatar"));
    }

    @Test
    public void driverProfileShowsRouteAndStops() {
        TestBackend.signedIn(1, "2", "south.driver@busstop.test");
        openSettingsRow(0);
        assertEquals("South Route", ((TextView) activity.findViewById(R.id.tw_routeName)).getText().toString());
        ListView stops = (ListView) activity.findViewById(R.id.driver_profile_listView);
        assertEquals(3, stops.getAdapter().getCount());
        assertEquals("River Bridge", stops.getAdapter().getItem(2));
    }

    @Test
    public void profilesLeftBeforeTheirAnswerStayClosed() throws Exception {
        TestBackend.signedIn(1, "2", "south.driver@busstop.test");
        openSettings();
        TestBackend.hold();
        SettingsFragment.listView.performItemClick(null, 0, 0);
        settle();
        activity.onBackPressed();
        TestBackend.release();
        assertEquals(View.VISIBLE, SettingsFragment.listView.getVisibility());

        TestBackend.passenger("Yan");
        openSettingsRow(0);
        field("City").setText("Ghent");
        TestBackend.hold();
        shadowOf(activity).clickMenuItem(R.id.save);
        activity.onBackPressed();
        TestBackend.release();
        assertEquals(View.VISIBLE, SettingsFragment.listView.getVisibility());

        SettingsFragment.listView.performItemClick(null, 0, 0);
        settle();
        clickProfileRow("Change Password");
        for (int id : new int[]{R.id.old_password, R.id.new_password, R.id.confirm_password}) {
            AccountTest.type(activity, id, "secret");
        }
        TestBackend.hold();
        activity.findViewById(R.id.btn_change_password).performClick();
        activity.onBackPressed();
        TestBackend.release();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.profile_main).isVisible());
    }

    @Test
    public void logoutStopsSharingClearsSessionAndOpensUserType() {
        TestBackend.signedIn(1, "1", "north.driver@busstop.test");
        openSettingsRow(2);
        assertEquals(LocationUpdateService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(UserTypeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", Context.MODE_PRIVATE).contains("userId"));
        assertTrue(activity.isFinishing());
    }
}
