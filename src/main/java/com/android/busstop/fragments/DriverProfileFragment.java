/*
 * Shows the bus stops of a route and the route's name. onCreateView hides SettingsFragment's list,
 * puts a custom layout in the action bar, and asks the bus-stops endpoint for the stored user id
 * sent as routeID through MyConnectionClass. The callback fills arrayList with each stop's
 * busStopName, shows them in a simple list, and sets the route name from "routeInfo". The Up
 * button is turned into a Back key event for the host activity.
 */
package com.android.busstop.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.busstop.R;
import com.android.busstop.Utils.MyAsyncInterface.MyAsyncInterface;
import com.android.busstop.Utils.MyConnection.MyConnectionClass;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverProfileFragment extends SettingsBaseFragment {

    /**
     * Shown just before the request and dismissed in the response callback if the activity still
     * exists.
     */
    ProgressDialog progressDialog;
    private OnFragmentInteractionListener mListener;

    ListView profileListView;
    TextView routeName;
    /**
     * Stop names in response order. It is cleared at each response, so recreating the view does
     * not append the same stops twice.
     */
    ArrayList<String> arrayList = new ArrayList<>();
    public DriverProfileFragment() {

    }

    public static DriverProfileFragment newInstance(String param1, String param2) {
        DriverProfileFragment fragment = new DriverProfileFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed so onOptionsItemSelected receives the Up button press.
        setHasOptionsMenu(true);
        // Hides the list held in SettingsFragment's static field so it does not show while this
        // screen is open.
        SettingsFragment.listView.setVisibility(View.GONE);


        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(R.layout.driver_profile_title);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences sharedpreferences = getActivity().getApplicationContext().getSharedPreferences("myprefs", Context.MODE_PRIVATE);
        String userid=sharedpreferences.getString("userId","");
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.fragment_driver_profile, container, false);
        routeName=(TextView)v.findViewById(R.id.tw_routeName);
        profileListView=(ListView)v.findViewById(R.id.driver_profile_listView);

        // The stored user id is sent as routeID. For example, base + path becomes base + path +
        // "?routeID=<id>"; with no stored id it is sent empty.
        final Uri uri = Uri.parse(getResources().getString(R.string.server_name) + getResources().getString(R.string.api_get_BusStops))
                .buildUpon()
                .appendQueryParameter("routeID", userid)
                .build();

        // A dialog with no message, shown before the request starts.
        progressDialog=new ProgressDialog(getActivity());
        progressDialog.show();
        // processFinish receives the response text, which is parsed in the same way as the other
        // endpoints: a "response" object with a "status".
        new MyConnectionClass(new MyAsyncInterface() {
            @Override
            public void processFinish(String output) {
                // A screen that was closed or recreated meanwhile has no activity left to show the answer.
                if (getActivity() == null) return;
                arrayList.clear();

                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(output);
                    JSONObject response = jsonObject.getJSONObject("response");
                    String status = response.getString("status");
                    // Status "1" fills the list. "0" and any other status leave arrayList cleared
                    // and the views unchanged.
                    switch (status) {
                        case "1":
                            JSONArray busStopsArray = response.getJSONArray("busStops");
                            for (int i = 0; i < busStopsArray.length(); i++) {
                                JSONObject busStopsObject = busStopsArray.getJSONObject(i);
                                arrayList.add(busStopsObject.getString("busStopName"));
                            }

                            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, arrayList);
                            profileListView.setAdapter(arrayAdapter);
                            // "routeInfo" is read after the adapter is set, so if it is missing
                            // the stops still show and only the route name stays blank.
                            String routename = response.getJSONObject("routeInfo").getString("routeName");
                            routeName.setText(routename);
                            break;
                        case "0":

                            break;

                    }
                } catch (JSONException e) {
                    // Log.e is given the exception message.
                    Log.e("JSON ERROR", e.getMessage());

                    e.printStackTrace();


                }
            }
        }).execute(uri);


        return v;
    }

    /**
     * Forwards the uri to the host only when the host implements OnFragmentInteractionListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Sends only a Back key-down event to the activity instead of handling navigation
                // here. Returning true marks the item as handled.
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
