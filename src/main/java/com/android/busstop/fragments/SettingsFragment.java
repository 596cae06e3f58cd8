/*
 * Builds the settings tab as a three-item list whose second item depends on the stored user type.
 * It saves the list in a static field so the static back handler can show it again. Picking My
 * Profile puts a driver or passenger profile fragment into profile_main on the back stack. Picking
 * the notify item starts the matching message screen. Logout stops the location service, forgets
 * the account and returns to user-type selection. The host activity passes back presses to
 * handleBackPressed, which pops profile screens before the activity handles the press.
 */
package com.android.busstop.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.busstop.R;
import com.android.busstop.activities.MainActivity;
import com.android.busstop.activities.SendMessageDriverActivity;
import com.android.busstop.activities.SendMessageParentActivity;
import com.android.busstop.activities.UserTypeActivity;

/**
 * The settings tab: My Profile, the notify screen of the user's type and Logout. A profile opens in
 * profile_main on the back stack and hides the list until the stack is popped again.
 */
public class SettingsFragment extends SettingsBaseFragment {
    /**
     * Holds the list from the latest onCreateView, and it stays null until the first one runs. It
     * is static so the static handleBackPressed can reach it without a fragment instance.
     */
    public static ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle("Settings");
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        listView = (ListView) v.findViewById(R.id.settings_listView);
        final SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("myprefs", Context.MODE_PRIVATE);
        // Only userType 1 counts as a driver. A missing key reads as 0 and gives the passenger
        // menu, like any other value.
        final boolean driver = preferences.getInt("userType", 0) == 1;
        // The item order must match the switch positions below: 0 for profile, 1 for notify, 2 for
        // logout.
        String[] items = driver
                ? new String[]{"My Profile", "Notify Passengers", "Logout"}
                : new String[]{"My Profile", "Notify Bus Driver", "Logout"};
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                switch (position) {
                    case 0:
                        Fragment profile = driver ? new DriverProfileFragment() : new ProfileFragment();
                        // The fragment goes on the back stack under the name "My Profile", so
                        // handleBackPressed can pop it and bring the list back.
                        getFragmentManager().beginTransaction().replace(R.id.profile_main, profile, "My Profile")
                                .addToBackStack("My Profile").commit();
                        break;
                    case 1:
                        startActivity(new Intent(getActivity(), driver ? SendMessageDriverActivity.class : SendMessageParentActivity.class));
                        break;
                    case 2:
                        // The service is stopped only when MainActivity still holds its intent.
                        // Clearing the field afterwards keeps a second logout from stopping it
                        // again.
                        if (MainActivity.locationServiceIntent != null) {
                            getActivity().stopService(MainActivity.locationServiceIntent);
                            MainActivity.locationServiceIntent = null;
                        }
                        // Only userId and email are removed, so userType and other stored keys
                        // survive logout. commit writes synchronously before the next screen reads
                        // the preferences.
                        preferences.edit().remove("userId").remove("email").commit();
                        startActivity(new Intent(getActivity(), UserTypeActivity.class));
                        // Finishing the host keeps Back on the user-type screen from returning
                        // into the signed-out session.
                        getActivity().finish();
                        break;
                }
            }
        });
        return v;
    }

    /**
     * Pops the settings back stack, showing the list again once it is empty. Returns false when
     * there was nothing to pop.
     */
    public static boolean handleBackPressed(FragmentManager fm) {
        // Returning false on an empty stack leaves the press to the caller's own back handling,
        // such as the main screen's press-again-to-close check.
        if (fm.getBackStackEntryCount() == 0) {
            return false;
        }
        // The immediate pop runs now, so the count read on the next line already reflects it. For
        // example, 1 entry becomes 0 and the list is shown.
        fm.popBackStackImmediate();
        // The null check covers a back press that arrives before any onCreateView has stored the
        // list.
        if (fm.getBackStackEntryCount() == 0 && listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
        return true;
    }
}
