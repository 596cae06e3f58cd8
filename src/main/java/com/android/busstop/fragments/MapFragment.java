/*
 * Loads the user's chosen bus routes, shows their stops and the bus position on a Google map, and
 * refreshes the arrivals on a timer. onCreateView reads the stored token and asks for the map.
 * onMapReady then reads the user id, requests the routes, fills the spinner and requests arrivals
 * for the first route. Spinner picks and the poll started in onResume repeat the arrival request
 * for routeId, and each arrival answer is handed to processFinish, which redraws the markers. The
 * shared fields routeId, dialog and selectlistid are written by these callbacks and read by the
 * next request or click, while isMap gates polling between onResume and onPause.
 */
package com.android.busstop.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.busstop.R;
import com.android.busstop.Utils.MyAsyncInterface.MyAsyncInterface;
import com.android.busstop.Utils.MyConnection.MyConnectionClass;
import com.android.busstop.activities.ChatActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends Fragment implements OnMapReadyCallback, MyAsyncInterface, GoogleMap.InfoWindowAdapter ,GoogleMap.OnInfoWindowClickListener {
    /**
     * Static, so it is shared by every instance: onResume overwrites it and onPause removes
     * whatever it holds at that moment.
     */
    public static Runnable runnable;
    /**
     * Static and created when the class loads, so all instances post their polls to this one
     * handler.
     */
    public static Handler handler = new Handler();
    /**
     * Backing list of the spinner; positions here match spinner positions and selectlistid indexes
     * into it.
     */
    ArrayList<SpinnerModel> arrayListSpinner = new ArrayList<>();
    /**
     * Progress dialog of the most recent request; each new request replaces it and the matching
     * answer handler dismisses it.
     */
    ProgressDialog dialog;
    Uri uri;
    /**
     * Route whose arrivals are requested. It is null before the routes answer arrives and "" when
     * the server reports no chosen routes; fetchData treats both as no route.
     */
    String routeId;
    Spinner routesSpinner;
    View view;
    /**
     * Poll interval in milliseconds. The first fetch happens 15000 ms after onResume, not
     * immediately.
     */
    int delay = 15000; //milliseconds
    /**
     * Read from preferences in onMapReady; "" when nothing is stored, and sent as userID on every
     * request.
     */
    String userId;
    SpinnerAdapter spinnerAdapter;
    private OnFragmentInteractionListener mListener;
    GoogleMap mMap;
    private String token;
    private SharedPreferences sharedpreferences;
    private String senderName;
    /**
     * Spinner position of the route in view; onInfoWindowClick reads the chat partner from this
     * index.
     */
    private int selectlistid = 0;

    /**
     * True from onResume until onPause; both fetchData and the poll runnable check it before doing
     * any work.
     */
    boolean isMap = true;

    public MapFragment() {
        // Required empty public constructor
    }

    /**
     * Neither parameter is stored, so the fragment always gets an empty arguments bundle.
     */
    public static MapFragment newInstance(String param1, String param2) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        sharedpreferences = getActivity().getApplicationContext().getSharedPreferences("myprefs", Context.MODE_PRIVATE);
        // "" when no token is stored; the value is sent as deviceToken on every request this
        // fragment makes.
        token = sharedpreferences.getString("token", "");
        view = inflater.inflate(R.layout.fragment_map, container, false);
        // The map lives in a child fragment of the inflated layout, and getMapAsync calls
        // onMapReady later, so route loading starts only once the map exists.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        // The cast inside setTitle requires the host to be an AppCompatActivity with a support
        // action bar.
        setTitle("Map");
        setHasOptionsMenu(true);
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Removes the child map fragment when the view goes; commitAllowingStateLoss lets the removal
     * run even after the activity has saved its state, where commit would throw.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.map);
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Replaces the action bar title with a centred, bold, 20-size black TextView shown as the
     * custom view.
     */
    public void setTitle(String title) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView textView = new TextView(getActivity());
        textView.setText(title);
        textView.setTextSize(20);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources().getColor(R.color.black));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(textView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement the interface leave mListener null, and onButtonPressed then
        // does nothing.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The whole setup sits in one try, so an exception at any step, such as a missing style
     * resource, logs its message and skips every later step, including the spinner listener.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            mMap = googleMap;
            mMap.clear();
            MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.style_json);
            googleMap.setMapStyle(style);
            mMap.setOnInfoWindowClickListener(this);
            SharedPreferences sharedpreferences = getActivity().getApplicationContext().getSharedPreferences("myprefs", Context.MODE_PRIVATE);
            userId = sharedpreferences.getString("userId", "");
            mMap.setInfoWindowAdapter(this);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            routesSpinner = (Spinner) view.findViewById(R.id.spinner);
            // The list is a field that outlives the view, so it is emptied before a repeated
            // onMapReady refills it; otherwise routes would appear twice.
            arrayListSpinner.clear();
            // The selected-routes request; like every request here it carries userID, deviceToken
            // and deviceType "0".
            Uri uri = Uri.parse(getResources().getString(R.string.server_name) + getResources().getString(R.string.api_getSelectedRoutes)).buildUpon()
                    .appendQueryParameter("userID", userId)
                    .appendQueryParameter("deviceToken", token)
                    .appendQueryParameter("deviceType", "0")
                    .build();

            dialog = new ProgressDialog(getActivity());
            dialog.show();
            // This anonymous callback handles only the routes answer; arrival answers go to the
            // fragment's own processFinish.
            new MyConnectionClass(new MyAsyncInterface() {
                @Override
                public void processFinish(String output) {
                    // A screen that was closed or recreated meanwhile has no activity left to show the answer.
                    if (getActivity() == null) return;
                    try {
                        dialog.dismiss();
                        // Expects {"response":{"status":...}}; a status other than "1" or "0" only
                        // dismisses the dialog.
                        JSONObject jsonObject = new JSONObject(output).getJSONObject("response");
                        switch (jsonObject.getString("status")) {
                            case "1":
                                JSONArray jsonArray = jsonObject.getJSONArray("routes");
                                // Each route becomes a SpinnerModel. routeId ends holding the last
                                // route's id, but a non-empty array overwrites it with the first
                                // route's id below.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jo = jsonArray.getJSONObject(i);
                                    SpinnerModel spinnerModel = new SpinnerModel();
                                    spinnerModel.setRouteId(jo.getString("routeID"));
                                    spinnerModel.setRouteName(jo.getString("routeName"));
                                    spinnerModel.setEmail(jo.getString("email"));
                                    spinnerModel.setAvatar(jo.getString("avatar"));
                                    routeId = jsonArray.getJSONObject(i).getString("routeID");

                                    arrayListSpinner.add(spinnerModel);
                                    // userInfo is read once per route, so senderName ends with
                                    // that value whenever at least one route exists.
                                    JSONObject userInfo = jsonObject.getJSONObject("userInfo");
                                    senderName = userInfo.getString("name");
                                }
                                // With an empty routes array no arrival request is made, and the
                                // spinner still gets an empty adapter.
                                if (jsonArray.length() > 0) {
                                    try {
                                        // Position 0 and the first route's id are stored together,
                                        // so a later info window click opens the chat for the
                                        // route whose arrivals were asked for.
                                        selectlistid = 0;
                                        Uri uri = Uri.parse(getResources().getString(R.string.server_name) + getResources().getString(R.string.api_busArrivalTime)).buildUpon()
                                                .appendQueryParameter("userID", userId)
                                                .appendQueryParameter("routeID", jsonArray.getJSONObject(0).getString("routeID"))
                                                .appendQueryParameter("deviceToken", token)
                                                .appendQueryParameter("deviceType", "0")
                                                .build();
                                        // This dialog is never shown; processFinish later
                                        // dismisses it like any other.
                                        dialog = new ProgressDialog(getActivity());
                                        routeId = jsonArray.getJSONObject(0).getString("routeID");
                                        // Passing the fragment as callback sends the arrival
                                        // answer to processFinish.
                                        new MyConnectionClass(MapFragment.this).execute(uri);

                                    } catch (Exception e) {
                                        Log.e("MapError", e.getMessage());
                                    }
                                }

                                // The adapter is set only after the loop so the spinner sees the
                                // full list.
                                spinnerAdapter = new SpinnerAdapter();
                                routesSpinner.setAdapter(spinnerAdapter);
                                break;
                            // Status "0" means no routes are chosen. An empty routeId makes
                            // fetchData show this prompt instead of requesting arrivals.
                            case "0":
                                routeId = "";
                                showDialog("Map", "Please select bus stops from \"My Profile\"");
                                break;

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).execute(uri);

            // Registered right after the routes request starts, before its answer arrives; each
            // pick requests arrivals for the route at that position.
            routesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    routeId = arrayListSpinner.get(position).getRouteId();

                    try {
                        Uri uri = Uri.parse(getResources().getString(R.string.server_name) + getResources().getString(R.string.api_busArrivalTime)).buildUpon()
                                .appendQueryParameter("userID", userId)
                                .appendQueryParameter("routeID", routeId)
                                .appendQueryParameter("deviceToken", token)
                                .appendQueryParameter("deviceType", "0")
                                .build();
                        dialog = new ProgressDialog(getActivity());
                        dialog.show();
                        new MyConnectionClass(MapFragment.this).execute(uri);
                        // The position is recorded only after the request has been started, so an
                        // exception while building the URI leaves selectlistid unchanged.
                        selectlistid = position;
                    } catch (Exception e) {
                        Log.e("MapError", e.getMessage());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch (Exception e) {
            Log.e("e", e.getMessage());
        }

    }

    /**
     * Handles each arrival answer, shaped as response.routeInfo with lat and long strings plus a
     * response.busStops array. A NullPointerException anywhere in the body, for example when no
     * map is set yet, ends the method without drawing.
     */
    @Override
    public void processFinish(String output) {
        // A screen that was closed or recreated meanwhile has no activity left to show the answer.
        if (getActivity() == null) return;
        try {
            dialog.dismiss();
            // Clearing first makes every answer replace the previous markers instead of stacking a
            // new set on top of them.
            mMap.clear();
            try {
                JSONObject jsonObjectResponse = new JSONObject(output).getJSONObject("response");
                JSONObject routeInfoObject = jsonObjectResponse.getJSONObject("routeInfo");
                // If either bus coordinate is "" the bus marker is skipped, but the stops are
                // still drawn.
                if (!(routeInfoObject.getString("lat").equals("")) && !(routeInfoObject.getString("long").equals(""))) {
                    LatLng busLatLng = new LatLng(Double.parseDouble(routeInfoObject.getString("lat")), Double.parseDouble(routeInfoObject.getString("long")));
                    mMap.addMarker(new MarkerOptions().position(busLatLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.bus_map_logo)));
                }
                JSONArray busArray = jsonObjectResponse.getJSONArray("busStops");
                for (int i = 0; i < busArray.length(); i++) {
                    JSONObject jo = busArray.getJSONObject(i);
                    // Stop coordinates arrive as strings and must parse as doubles.
                    LatLng latLng = new LatLng(Double.parseDouble(jo.getString("lat")), Double.parseDouble(jo.getString("long")));
                    // An arrived value of "1" gives the snippet "Arrived"; any other value gives
                    // the time plus " away", so a time of "5 min" shows "5 min away".
                    if (jo.getString("arrived").equals("1")) {
                        mMap.addMarker(new MarkerOptions().position(latLng)
                                .title(jo.getString("busStopName")).icon(BitmapDescriptorFactory.fromResource(R.mipmap.bus_stop)).snippet("Arrived"));
                        // Every stop animates the camera to itself at zoom 13, so the last stop in
                        // the array is the final target issued.
                        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(Double.parseDouble(jo.getString("lat")), Double.parseDouble(jo.getString("long")))).zoom(13).build();
                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    } else {
                        mMap.addMarker(new MarkerOptions().position(latLng)
                                .title(jo.getString("busStopName")).icon(BitmapDescriptorFactory.fromResource(R.mipmap.bus_stop)).snippet(jo.getString("time") + " away"));
                        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(Double.parseDouble(jo.getString("lat")), Double.parseDouble(jo.getString("long")))).zoom(13).build();
                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("busarrivalResponse", output);
        } catch (NullPointerException e) {

        }
    }

    /**
     * Stop markers always carry a snippet and get the custom layout with title and snippet. The
     * bus marker has none, so null is returned, the map falls back to getInfoContents, and since
     * that is also null the default window is used.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        View v = null;
        if (marker.getSnippet() != null) {
            v = getActivity().getLayoutInflater().inflate(R.layout.infowindow_layout, null, false);
            TextView tw_time = (TextView) v.findViewById(R.id.tw_time);
            TextView tw_routeName = (TextView) v.findViewById(R.id.tw_routeName);
            tw_routeName.setText(marker.getTitle());
            tw_time.setText(marker.getSnippet());
        }
        return v;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * Run by each poll. With routeId null or "" it shows the prompt dialog instead, once every
     * poll while the fragment stays resumed.
     */
    public void fetchData() {
        if (isMap) {
            if (routeId != null && !routeId.equals("")) {
                try {
                    Uri uri = Uri.parse(getResources().getString(R.string.server_name) + getResources().getString(R.string.api_busArrivalTime)).buildUpon()
                            .appendQueryParameter("userID", userId)
                            .appendQueryParameter("routeID", routeId)
                            .appendQueryParameter("deviceToken", token)
                            .appendQueryParameter("deviceType", "0")
                            .build();
                    // A poll can fire while an earlier request is still pending; its dialog goes
                    // before the field is replaced, so no dialog is left without a dismiss.
                    if (dialog != null) dialog.dismiss();
                    dialog = new ProgressDialog(getActivity());
                    dialog.show();
                    new MyConnectionClass(MapFragment.this).execute(uri);
                } catch (Exception e) {
                    Log.e("MapError", e.getMessage());
                }
            } else {
                showDialog("Map", "Please select bus stops from \"My Profile\"");
            }
        }
    }

    /**
     * Shows a titled message with one OK button that just closes it.
     */
    public void showDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // This local dialog shadows the progress dialog field, so showing the prompt leaves that
        // field untouched.
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResume() {
        // Set before posting, so the first run of the runnable passes its isMap check.
        isMap = true;
        // Keep a reference to the polling task so onPause can cancel it before its first run
        runnable = new Runnable() {
            @Override
            public void run() {
                // A run that starts after onPause finds isMap false and neither fetches nor posts
                // itself again, which ends the loop.
                if (isMap) {
                    fetchData();
                    // Re-storing this instance keeps the static field pointing at the callback
                    // that is actually pending, so handler.removeCallbacks in onPause cancels the next
                    // scheduled poll.
                    runnable = this;
                    handler.postDelayed(runnable, delay);
                }
            }
        };
        handler.postDelayed(runnable, delay);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Clearing isMap and removing the stored callback together stop both a pending poll and
        // any re-posting.
        isMap = false;
        handler.removeCallbacks(runnable);
        super.onPause();
    }

    /**
     * Whichever marker's window is clicked, the chat opens for the route at selectlistid rather
     * than for the clicked stop.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {

        Intent chatActivity = new Intent(getActivity(), ChatActivity.class);
        // The route id is sent as the receiver, and userType "1" is sent with every chat launch
        // from this screen.
        chatActivity.putExtra("receiver", arrayListSpinner.get(selectlistid).getRouteId());
        chatActivity.putExtra("receiverName", arrayListSpinner.get(selectlistid).getRouteName());
        chatActivity.putExtra("email", arrayListSpinner.get(selectlistid).email);
        chatActivity.putExtra("userType", "1");
        chatActivity.putExtra("senderName", senderName);
        startActivity(chatActivity);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Serves the spinner straight from arrayListSpinner, with the position as item id. getView
     * inflates a new row on each call and shows only the route name.
     */
    class SpinnerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return arrayListSpinner.size();
        }

        @Override
        public Object getItem(int position) {
            return arrayListSpinner.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.spinner_item, parent, false);
            TextView textView = (TextView) v.findViewById(R.id.tw_spinner);
            textView.setText(arrayListSpinner.get(position).getRouteName());
            return v;
        }
    }

    /**
     * Holds the four strings read for one route from the selected-routes answer.
     */
    class SpinnerModel {

        String routeId;
        String routeName;
        String avatar;
        String email;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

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
