/*
 * Robolectric tests of the passenger and driver map tabs and of LocationUpdateService, run against
 * the test backend. Bus positions are set with direct backend calls, and the map fragment's view
 * tree is then read back. markerRows returns the group holding one row per marker. texts reads
 * each row's label, which holds the marker title and any extra lines separated by "\n". The tests
 * cover marker content, polling only while the map tab is shown, the empty-stops prompt, a late
 * routes answer after destroy, and a GPS fix reaching the backend.
 */
package com.android.busstop;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.busstop.activities.ChatActivity;
import com.android.busstop.activities.MainActivity;
import com.android.busstop.service.LocationUpdateService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.android.busstop.TestBackend.call;
import static com.android.busstop.TestBackend.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The passenger's map, the driver's map and the driver's location sharing. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.backend();
    }

    @Test
    public void passengerMapShowsBusAndStopAndOpensDriverChat() throws Exception {
        // The extra arguments are the passenger's chosen stops. Without them the map asks for
        // stops, as a later test shows.
        TestBackend.passenger("Mia", "101", "202");
        // Route 2's bus is placed before the activity starts, so the first load already sees it.
        call("api/updateLocation", "routeID", "2", "lat", "52.3700", "long", "4.8880");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        settle();
        ViewGroup rows = markerRows(activity, "map");
        // The list goes into the failure message. Before a route is picked, the last marker is the
        // School Gate stop.
        assertTrue(texts(rows).toString(), texts(rows).get(texts(rows).size() - 1).startsWith("School Gate\n"));

        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        settle();
        List<String> texts = texts(rows);
        // Picking spinner entry 1 leaves two markers: the bus, then the Market Square stop.
        assertEquals(2, texts.size());
        // The bus label formats each coordinate with five decimals. For example, 52.3700 becomes
        // 52.37000, giving "(52.37000, 4.88800)".
        assertEquals("(52.37000, 4.88800)", texts.get(0));
        assertEquals("Market Square\n3 min away\n(52.36000, 4.88200)", texts.get(1));

        rows.getChildAt(1).performClick();
        // Clicking a marker row puts its info window into the map's second child group, where the
        // ETA text appears.
        View infoWindow = ((ViewGroup) ((ViewGroup) rows.getParent()).getChildAt(1)).getChildAt(0);
        assertEquals("3 min away", ((TextView) infoWindow.findViewById(R.id.tw_time)).getText().toString());
        // Clicking the info window opens a chat with route 2's driver, named after the route.
        infoWindow.performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2", chat.getStringExtra("receiver"));
        assertEquals("South Route", chat.getStringExtra("receiverName"));
        assertEquals("Mia Test", chat.getStringExtra("senderName"));
    }

    @Test
    public void mapPollsEvery15SecondsUntilAnotherTabIsChosen() throws Exception {
        TestBackend.passenger("Pia", "201");
        call("api/updateLocation", "routeID", "2", "lat", "52.3500", "long", "4.8700");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        settle();
        ViewGroup rows = markerRows(activity, "map");
        assertEquals("(52.35000, 4.87000)", texts(rows).get(0));

        // Pausing and resuming restarts the map's polling from the resumed state.
        controller.pause().resume();
        call("api/updateLocation", "routeID", "2", "lat", "52.3600", "long", "4.8800");
        // Advancing 15 seconds runs one poll, which picks up the bus position changed just before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("(52.36000, 4.88000)", texts(rows).get(0));

        ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("contact");
        // Leaving the map tab must stop polling.
        settle();
        call("api/updateLocation", "routeID", "2", "lat", "52.3650", "long", "4.8850");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Thirty seconds later the marker still shows the old position, so no poll ran.
        assertEquals("(52.36000, 4.88000)", texts(rows).get(0));
    }

    @Test
    public void passengerWithoutStopsIsAskedToSelectSome() throws Exception {
        TestBackend.passenger("Noa");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        settle();
        // A passenger with no stops gets this prompt and an empty marker list.
        assertEquals("Please select bus stops from \"My Profile\"", AccountTest.dialogMessage());
        assertEquals(0, markerRows(activity, "map").getChildCount());
    }

    @Test
    public void routesAnswerAfterTheMapIsDestroyedIsDropped() throws Exception {
        TestBackend.passenger("Lev");
        // hold keeps backend answers back until release, so the routes answer arrives only after
        // the activity is gone.
        TestBackend.hold();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        controller.pause().stop().destroy();
        TestBackend.release();
        // The latest dialog is still the loading dialog, so the late answer opened no new dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void driverMapShowsOwnRouteStops() {
        // Driver id 1 owns the route whose stops are checked below.
        TestBackend.signedIn(1, "1", "north.driver@busstop.test");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        settle();
        String all = texts(markerRows(activity, "driver_map")).toString();
        for (String stop : new String[]{"School Gate", "Library Corner", "North Park"}) {
            // Each stop name is followed by "\n", which separates the title from the lines after
            // it.
            assertTrue(all, all.contains(stop + "\n"));
        }
    }

    @Test
    public void locationFixReachesBackendUntilServiceStops() throws Exception {
        TestBackend.signedIn(1, "1", "north.driver@busstop.test");
        // With the permission granted, requestLocationUpdates does not throw and the listener is
        // registered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // create runs only onCreate, which is where the listener is registered.
        ServiceController<LocationUpdateService> service = Robolectric.buildService(LocationUpdateService.class).create();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.3755);
        fix.setLongitude(4.8931);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // settle lets the upload request started by the fix finish before the backend is queried.
        settle();

        String passenger = TestBackend.passenger("Ola", "103");
        // The route id is "1" because the service sends the driver's user id as routeID.
        JSONObject routeInfo = call("api/busArrivalTime", "userID", passenger, "routeID", "1").getJSONObject("routeInfo");
        assertEquals("52.3755", routeInfo.getString("lat"));
        assertEquals("4.8931", routeInfo.getString("long"));

        service.destroy();
        // After destroy, no listener is left, so later fixes would not be uploaded.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    /** The rows of the map stand-in in the given tab's map fragment. */
    static ViewGroup markerRows(MainActivity activity, String tab) {
        // The tab tag names the fragment, and the map fragment is nested inside it as a child
        // fragment at R.id.map.
        Fragment map = activity.getSupportFragmentManager().findFragmentByTag(tab);
        ViewGroup mapView = (ViewGroup) map.getChildFragmentManager().findFragmentById(R.id.map).getView();
        return (ViewGroup) mapView.getChildAt(0);
    }

    static List<String> texts(ViewGroup rows) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row's second child is the TextView holding the marker label.
            texts.add(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return texts;
    }
}
