package com.android.busstop.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.busstop.R;
import com.android.busstop.Utils.MyAsyncInterface.MyAsyncInterface;
import com.android.busstop.Utils.MyConnection.MyConnectionClass;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every route as a header with its stops below, the user's selected stops checked. Tapping a stop
 * selects or unselects it on the server and reloads the list.
 */
public class RoutesFragment extends SettingsBaseFragment {
    ListView listView;
    /** Route objects (header rows) and the bus stop objects of each, in list order. */
    ArrayList<JSONObject> rows = new ArrayList<>();
    String userId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle("Select Bus Stops");
        userId = getActivity().getApplicationContext().getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("userId", "");
        listView = new ListView(getActivity());
        listView.setAdapter(new RoutesAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (rows.get(position).has("busStopID")) {
                    request(Uri.parse(getResources().getString(R.string.server_name) + getResources().getString(R.string.api_select_bus_stop)).buildUpon()
                            .appendQueryParameter("userID", userId)
                            .appendQueryParameter("busStopID", rows.get(position).optString("busStopID"))
                            .build(), false);
                }
            }
        });
        loadRoutes();
        return listView;
    }

    public void loadRoutes() {
        request(Uri.parse(getResources().getString(R.string.server_name) + getResources().getString(R.string.api_get_routes)).buildUpon()
                .appendQueryParameter("userID", userId)
                .build(), true);
    }

    /** Sends uri; the routes answer refills the list, any other success reloads it. */
    void request(Uri uri, final boolean routesAnswer) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.show();
        new MyConnectionClass(new MyAsyncInterface() {
            @Override
            public void processFinish(String output) {
                dialog.dismiss();
                try {
                    JSONObject response = new JSONObject(output).getJSONObject("response");
                    if (!response.getString("status").equals("1") || !isAdded()) {
                        return;
                    }
                    if (!routesAnswer) {
                        loadRoutes();
                        return;
                    }
                    rows.clear();
                    JSONArray routes = response.getJSONArray("routes");
                    for (int i = 0; i < routes.length(); i++) {
                        rows.add(routes.getJSONObject(i));
                        JSONArray busStops = routes.getJSONObject(i).getJSONArray("busStops");
                        for (int j = 0; j < busStops.length(); j++) {
                            rows.add(busStops.getJSONObject(j));
                        }
                    }
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                } catch (JSONException e) {
                    Log.e("RoutesFragment", output);
                }
            }
        }).execute(uri);
    }

    class RoutesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int i) {
            return rows.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            JSONObject row = rows.get(i);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            if (!row.has("busStopID")) {
                View header = inflater.inflate(R.layout.profile_list_header, viewGroup, false);
                ((TextView) header.findViewById(R.id.header)).setText(row.optString("routeName"));
                return header;
            }
            CheckedTextView stop = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_checked, viewGroup, false);
            stop.setText(row.optString("busStopName"));
            stop.setChecked(row.optString("selected").equals("1"));
            return stop;
        }
    }
}
