/*
 * Shows and edits the signed-in user's profile as a list of typed rows loaded from a server.
 * FetchProfileData posts the stored userId and userType, fills arrayList with header, editable,
 * button and bus-stop rows, and on success attaches a ProfileAdapter, which points the shared
 * arrList field at that same list. Typing in a row writes the text back into its row object and
 * sets changeData. The save menu item, or the keyboard Done action on the distance row, calls
 * updateProfile, which checks the fields and starts ProfileEdit to post them. The static profile
 * flag and static menu carry the save item's visibility across lifecycle callbacks and the two
 * screens opened from the list.
 */
package com.android.busstop.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.busstop.R;
import com.android.busstop.activities.DistanceNotificationActivity;
import com.android.busstop.activities.FullImageActivity;
import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class ProfileFragment extends SettingsBaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static, and assigned from the current view in each onCreateView, so they always refer to the
     * most recently inflated layout.
     */
    static LinearLayout profileImageLinearLayout;
    static LinearLayout linearLayoutProfileListView;
    /**
     * Decides whether the options menu and its save item are shown. onCreate resets it to true,
     * and it is set to false just before the bus-stop or password screen replaces this one.
     */
    static boolean profile = true;
    /**
     * arrayList is filled by FetchProfileData. arrList is assigned in the ProfileAdapter
     * constructor, which receives arrayList in onPostExecute, so after a successful fetch both
     * names refer to one list and an index means the same row in either.
     */
    ArrayList<ProfileDAO> arrayList, arrList;
    SharedPreferences sharedpreferences;
    ProgressDialog progressDialog;
    ListView listView;
    ProfileAdapter adapter;
    /**
     * fname through distance are set by updateProfile and read by ProfileEdit on its worker
     * thread. msg is written by both tasks in the background and shown in their onPostExecute. str
     * keeps the last raw response body.
     */
    String userId, str, fname, lname, mobile, country, city, distance, msg;
    /**
     * Avatar image URL from the last successful fetch. Empty means Glide loads nothing, and the
     * value is passed as-is to FullImageActivity.
     */
    String avatar = "";
    /**
     * Only the adapter's TextWatcher sets this to true, so arrList has been assigned by the time
     * updateProfile reads it. ProfileEdit clears it after every save attempt, whether it succeeded
     * or failed, unless the screen has closed meanwhile.
     */
    boolean changeData = false;
    Uri builtUri;
    ImageView profileImage;
    HttpURLConnection conn;
    URL url;
    /**
     * Static and null until onCreateOptionsMenu first runs, which is why every caller that touches
     * it catches NullPointerException.
     */
    public static Menu menu;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Stores both parameters in the arguments bundle, and onCreate reads them back into mParam1
     * and mParam2.
     */
    public static ProfileFragment newInstance(String param1, String param2) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // A new instance must show the save item even if an earlier one cleared this static flag
        // before navigating away.
        profile = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // setTitle casts the host to AppCompatActivity and uses its support action bar, so the
        // host must be one and must have that bar.
        setTitle("Edit Profile");
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        listView = (ListView) v.findViewById(R.id.profile_listView);
        arrayList = new ArrayList<>();
        profileImage = (ImageView) v.findViewById(R.id.profile_image);
        profileImageLinearLayout = (LinearLayout) v.findViewById(R.id.profileImageLinearLayout);
        linearLayoutProfileListView = (LinearLayout) v.findViewById(R.id.LinearLayoutListViewProfile);
        sharedpreferences=getActivity().getApplicationContext().getSharedPreferences("myprefs", Context.MODE_PRIVATE);
        userId=sharedpreferences.getString("userId","");

        // The profile is fetched only when a user id has been stored; otherwise the list stays
        // empty and no adapter is attached.
        if (!userId.isEmpty() || !userId.equals(""))
        {
            new FetchProfileData().execute(getResources().getString(R.string.server_name) + getResources().getString(R.string.api_get_profile));
        }


        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        // setTitle replaces all action bar display options with the custom-view flag, which clears
        // home-as-up, so the up arrow is turned back on here after it.
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Hides the list held in SettingsFragment's static field while this screen is shown.
        SettingsFragment.listView.setVisibility(View.GONE);

        if (profile) setHasOptionsMenu(true);
        else setHasOptionsMenu(false);
        return v;
    }

    /**
     * Shows a modal AlertDialog with one OK button.
     */
    public void showAlert(String msg) {
        // getActivity must be non-null here, which is why both tasks return early from
        // onPostExecute when the fragment has no activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Stacks three EditTexts vertically in a LinearLayout used as the dialog's view. The OK button
     * only dismisses the dialog.
     */
    public void showPasswordChangeAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Password Change");
        builder.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        LinearLayout passwordLayout = new LinearLayout(getActivity());
        passwordLayout.setOrientation(LinearLayout.VERTICAL);


        final EditText oldPassword = new EditText(getActivity());
        oldPassword.setHint("Old Password");
        passwordLayout.addView(oldPassword);

        final EditText newPassword = new EditText(getActivity());
        newPassword.setHint("New Password");
        passwordLayout.addView(newPassword);

        final EditText confirmPassword = new EditText(getActivity());
        confirmPassword.setHint("Confirm Password");
        passwordLayout.addView(confirmPassword);

        builder.setView(passwordLayout);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onButtonPressed(Uri uri) {
        // When the host does not implement OnFragmentInteractionListener, onAttach leaves
        // mListener null and this call does nothing.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    @Override
    public void setTitle(String title) {
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        appCompatActivity.getSupportActionBar().setHomeButtonEnabled(true);
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView textView = new TextView(getActivity());
        textView.setText(title);
        textView.setTextSize(20);
        textView.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources().getColor(R.color.black));

        // Passing a single flag sets all display options at once, so only the custom view remains
        // and the home-as-up flag set above is cleared. Callers such as onCreateView set it again
        // afterwards.
        appCompatActivity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        appCompatActivity.getSupportActionBar().setCustomView(textView);

    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mListener is set only when the host implements the interface.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to an activity it has left.
        mListener = null;
    }

    /**
     * Implemented by a hosting activity that wants to receive interactions
     * from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is stored statically so onPause, onStart and the list's click handler can show
        // or hide the save item later. When profile is false, save is both disabled and hidden.
        inflater.inflate(R.menu.profile_menu, menu);
        MenuItem menuItem =  menu.findItem(R.id.save);
        ProfileFragment.menu = menu;
        if (!profile) {
            menuItem.setEnabled(false);
            menuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save and home are handled here and return true. Any other item goes to the superclass.
        int id = item.getItemId();

        switch (id) {
            case R.id.save:
                updateProfile();
                break;
            case android.R.id.home:
                // Up is turned into a back key-down event dispatched to the activity, rather than
                // navigating directly.
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Collects the editable (type 1) rows by their display name. These names must match the labels
     * FetchProfileData assigns. First name, last name and distance must be non-empty, distance a
     * whole number, and the first failed check returns without sending anything. Phone, country
     * and city may be empty.
     */
    public void updateProfile() {
        // When no row has been edited since the last save attempt, nothing is checked or sent and
        // no message is shown.
        if (changeData) {
            // changeData can only be true after a successful fetch built the adapter, and that
            // fetch always adds all six editable rows. So every field that ProfileEdit sends has
            // been assigned by the time this loop finishes.
            for (int i = 0; i < arrList.size(); i++) {
                if (arrList.get(i).getType() == 1) {
                    switch (arrList.get(i).getName()) {
                        case "First Name":
                            fname = arrList.get(i).getValue();
                            // A value made only of spaces is not empty and passes this check.
                            if (fname.equals("")) {
                                showAlert("Please enter First Name!");
                                return;
                            }
                            break;
                        case "Last Name":
                            lname = arrList.get(i).getValue();
                            if (lname.equals("")) {
                                showAlert("Please enter Last Name!");
                                return;
                            }
                            break;
                        case "Phone Number":
                            mobile = arrList.get(i).getValue();
                            break;
                        case "Country":
                            country = arrList.get(i).getValue();
                            break;
                        case "City":
                            city = arrList.get(i).getValue();

                            break;
                        case "Distance Notification":
                            // Read from arrayList at the same index, which is the same row because
                            // arrList and arrayList are one list. A " KM" suffix is stripped, so
                            // "15 KM" becomes "15" and passes, while "12.5" or "abc" fails the
                            // parse below.
                            distance = arrayList.get(i).getValue().replace(" KM", "");
                            if (distance.equals("")) {
                                showAlert("Please enter distance notification!");
                                return;
                            }
                            // ProfileEdit sends it as a whole number, so anything else is refused here.
                            try {
                                Integer.parseInt(distance);
                            } catch (NumberFormatException e) {
                                showAlert("Please enter distance notification!");
                                return;
                            }
                            break;
                    }
                }
            }
            // The request starts only after every editable row passed its checks, and changeData
            // stays true until ProfileEdit finishes.
            new ProfileEdit().execute(getResources().getString(R.string.server_name) + getResources().getString(R.string.api_update_profile));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for any request code and result, so after returning from either activity started
        // here the rows are reloaded from the server and replace any unsaved edits.
        new FetchProfileData().execute(getResources().getString(R.string.server_name) + getResources().getString(R.string.api_get_profile));
        // Restores the options menu that onPause turned off while the other activity was in front.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        try {
            // menu may still be null if no options menu was ever created. The NullPointerException
            // is caught so pausing always reaches super.onPause.
            menu.findItem(R.id.save).setVisible(false);
            setHasOptionsMenu(false);
        } catch (NullPointerException exception) {
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        try {
            // Reverses onPause. The catch also covers a null support action bar, in which case the
            // rest of this block is skipped.
            menu.findItem(R.id.save).setVisible(true);
            setHasOptionsMenu(true);
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException exception) {

        }
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onResume() {

        // Rereads the stored id on every resume, so a later fetch or save uses the id currently
        // saved in preferences.
        sharedpreferences = getActivity().getApplicationContext().getSharedPreferences("myprefs", Context.MODE_PRIVATE);
        userId = sharedpreferences.getString("userId", "");

        if (userId.isEmpty() && !userId.equals("")) {

        }

        // The options menu is turned on at each resume. The save item stays hidden if
        // onCreateOptionsMenu finds profile false.
        setHasOptionsMenu(true);
        super.onResume();
    }

    /**
     * One list row. The name doubles as the key that updateProfile and the click handler match on,
     * so it must stay equal to the labels used there. Header and password rows get no value and
     * keep null.
     */
    class ProfileDAO {
        int type;// 0 header, 1 editable item, 2 password button, 3 bus stop selection
        String name;
        String value;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Renders arrList with a layout chosen by each row's type. Building one also repoints the
     * fragment's arrList at the list it is given.
     */
    class ProfileAdapter extends BaseAdapter {
        Context context;
        View v;

        public ProfileAdapter(Context context, ArrayList<ProfileDAO> arrlist) {
            this.context = context;
            arrList = arrlist;
        }

        @Override
        public int getCount() {
            return arrList.size();
        }

        @Override
        public Object getItem(int i) {
            return arrList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the position as the id, so ids are not stable across a refetch.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            // Inflates a fresh view on every call and ignores the recycled view, so each
            // TextWatcher below is attached to exactly one new EditText and never piles up on
            // reused ones. The field v keeps only the last view built.
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (getItemViewType(position) == 0) { //for header layout
                v = layoutInflater.inflate(R.layout.profile_list_header, viewGroup, false);
                TextView header = (TextView) v.findViewById(R.id.header);
                header.setText(arrList.get(position).getName());

            } else if (getItemViewType(position) == 1) { //for item layout

                v = layoutInflater.inflate(R.layout.profile_list_item, viewGroup, false);
                TextView name = (TextView) v.findViewById(R.id.name);
                name.setText(arrList.get(position).getName());
                final EditText value = (EditText) v.findViewById(R.id.value);

                // Only the distance row gets a Done action, which the editor listener below turns
                // into a save.
                if (arrList.get(position).getName().equals("Distance Notification")) {
                    value.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
                // Same row as arrList at this position, since both names refer to one list. Adds a
                // km icon at the end of the field.
                if (arrayList.get(position).getName().equals("Distance Notification")) {
                    value.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.km, 0);
                }

                // The text is set before the watcher is added, so filling in the loaded value does
                // not mark the row as changed.
                value.setText(arrList.get(position).getValue());
                if ("Phone Number".equals(arrList.get(position).getName())) {
                    value.setInputType(InputType.TYPE_CLASS_PHONE);
                    value.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                }
                value.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                        // Writes each change back to the row at this position, so the rows always
                        // hold the on-screen text. changeData becomes true even if the text is
                        // typed back to its original value.
                        ProfileDAO profileDAO = arrList.get(position);
                        profileDAO.setValue(s.toString());
                        changeData = true;
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });

                value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        // Done is checked whichever row sent it, but only the distance row sets it
                        // as its action. Returning false leaves the event unconsumed, so default
                        // editor handling still runs.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            updateProfile();
                        }
                        return false;
                    }
                });
            } else if (getItemViewType(position) == 2) {
                v = layoutInflater.inflate(R.layout.profile_list_button, viewGroup, false);
                TextView password = (TextView) v.findViewById(R.id.tw_password);
                password.setText(arrList.get(position).getName());
            } else if (getItemViewType(position) == 3) {
                v = layoutInflater.inflate(R.layout.select_bus_stop, viewGroup, false);
                TextView name = (TextView) v.findViewById(R.id.name);
                TextView value = (TextView) v.findViewById(R.id.value);
                name.setText(arrList.get(position).getName());
                value.setText(arrList.get(position).getValue());
            }
            return v;
        }

        @Override
        public int getItemViewType(int position) {
            // The row's type code selects which layout getView inflates.
            return arrList.get(position).getType();
        }
    }

    /**
     * Sends the edited fields as query parameters of a POST with no body. Status "1" means success
     * and "0" means failure; both carry a server message in msg. On any other status or an
     * exception it returns false, and msg reports "server error".
     */
    public class ProfileEdit extends AsyncTask<String, Void, Boolean> {

        /**
         * A separate dialog from the fragment's field of the same name, created in the
         * constructor, so the task must be constructed while the fragment is attached.
         */
        ProgressDialog progressDialog;

        public ProfileEdit() {
            this.progressDialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            // updateProfile has checked that distance parses as an int. The round trip normalizes
            // the value, so "05" is sent as "5".
            Uri uri = Uri.parse(strings[0]).buildUpon()
                    .appendQueryParameter("firstName", fname)
                    .appendQueryParameter("lastName", lname)
                    .appendQueryParameter("mobile", mobile)
                    .appendQueryParameter("country", country)
                    .appendQueryParameter("city", city)
                    .appendQueryParameter("distance", Integer.toString(Integer.parseInt(distance)))
                    .appendQueryParameter("userID", userId)
                    .build();

            // The built URI carries every field as a query parameter; the POST itself writes no
            // body.
            try {
                url = new URL(uri.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            InputStream is = null;
            try {
                // Waits up to 15 seconds to connect and 10 seconds for each read.
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setDoInput(true);
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setReadTimeout(10000);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.connect();
                is = httpURLConnection.getInputStream();

                try {
                    // Lines are joined without separators, which is enough to parse the JSON
                    // object.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    str = sb.toString();
                    JSONObject jsonObject = new JSONObject(str);
                    JSONObject response_object = jsonObject.getJSONObject("response");

                    // For a body such as {"response":{"status":"0","message":"..."}} the server's
                    // message is kept and false is returned. A status other than "1" or "0", a
                    // parse error or an IO error falls through to the "server error" message
                    // below.
                    switch (response_object.getString("status")) {
                        case "1":

                            msg = response_object.getString("message");
                            return true;

                        case "0":
                            msg = response_object.getString("message");
                            return false;
                    }
                } catch (Exception e) {
                    Log.e("connect error1", e.getLocalizedMessage());
                } finally {
                    if (is != null)
                        is.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            msg = "server error";
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // A screen that was closed or recreated meanwhile has no activity left to show the answer.
            if (getActivity() == null) return;
            // Success and failure are reported the same way, through one alert showing msg; the
            // returned Boolean does not change what is shown.
            showAlert(msg);
            progressDialog.dismiss();
            changeData = false;
            super.onPostExecute(aBoolean);
        }
    }

    /**
     * Loads the profile and rebuilds the rows. Each run creates a new dialog in the fragment's
     * progressDialog field.
     */
    class FetchProfileData extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.show();
            // Clearing on the UI thread before the request means a refetch replaces the rows
            // instead of appending duplicates. The list is detached first, as doInBackground
            // refills the rows off the UI thread; onPostExecute attaches a new adapter.
            listView.setAdapter(null);
            arrayList.clear();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // userType defaults to 0 when it was never stored.
            SharedPreferences preferences= getActivity().getApplicationContext().getSharedPreferences("myprefs", Context.MODE_PRIVATE);
            int userType=preferences.getInt("userType",0);

            Uri uri = Uri.parse(strings[0]).buildUpon()
                    .appendQueryParameter("userType", String.valueOf(userType))
                    .appendQueryParameter("userID", userId)
                    .build();
            // The built URI is also kept in the builtUri field.
            builtUri = uri;
            try {
                conn = (HttpURLConnection) new URL(builtUri.toString()).openConnection();

                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);

                conn.connect();

                InputStream is = conn.getInputStream();

                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    str = sb.toString();
                    Log.e("login response", str);
                    JSONObject jsonObject = new JSONObject(str);
                    JSONObject response_object = jsonObject.getJSONObject("response");

                    switch (response_object.getString("status")) {
                        case "1":

                            // Rows are added in a fixed order: 0 Information, 1 First Name, 2 Last
                            // Name, 3 Phone Number, 4 Location, 5 Country, 6 City, 7 Account
                            // Settings, 8 Change Password, 9 Select Bus Stops, 10 Distance
                            // Notification, for eleven rows in all.
                            ProfileDAO profileDAOinformation = new ProfileDAO();
                            profileDAOinformation.setName("Information");
                            profileDAOinformation.setType(0);
                            arrayList.add(profileDAOinformation);

                            ProfileDAO profileDAOfirstName = new ProfileDAO();
                            profileDAOfirstName.setName("First Name");
                            // getString throws if a key is missing. The catch below then reports
                            // "server error", and the rows added so far stay in arrayList but no
                            // adapter is attached.
                            profileDAOfirstName.setValue(response_object.getString("firstName"));
                            profileDAOfirstName.setType(1);
                            arrayList.add(profileDAOfirstName);

                            ProfileDAO profileDAOlastName = new ProfileDAO();
                            profileDAOlastName.setName("Last Name");
                            profileDAOlastName.setValue(response_object.getString("lastName"));
                            profileDAOlastName.setType(1);
                            arrayList.add(profileDAOlastName);

                            ProfileDAO profileDAOmobile = new ProfileDAO();
                            profileDAOmobile.setName("Phone Number");
                            profileDAOmobile.setValue(response_object.getString("mobile"));
                            profileDAOmobile.setType(1);
                            arrayList.add(profileDAOmobile);

                            ProfileDAO profileDAOlocation = new ProfileDAO();
                            profileDAOlocation.setType(0);
                            profileDAOlocation.setName("Location");
                            arrayList.add(profileDAOlocation);

                            ProfileDAO profileDAOCountry = new ProfileDAO();
                            profileDAOCountry.setName("Country");
                            profileDAOCountry.setValue(response_object.getString("country"));
                            profileDAOCountry.setType(1);
                            arrayList.add(profileDAOCountry);

                            ProfileDAO profileDAOCity = new ProfileDAO();
                            profileDAOCity.setType(1);
                            profileDAOCity.setName("City");
                            profileDAOCity.setValue(response_object.getString("city"));
                            arrayList.add(profileDAOCity);

                            ProfileDAO profileDAOpassheader = new ProfileDAO();
                            profileDAOpassheader.setType(0);
                            profileDAOpassheader.setName("Account Settings");
                            arrayList.add(profileDAOpassheader);

                            ProfileDAO profileDAOpassword = new ProfileDAO();
                            profileDAOpassword.setType(2);
                            profileDAOpassword.setName("Change Password");
                            arrayList.add(profileDAOpassword);

                            // The avatar is read in the middle of the rows, so a missing avatar
                            // key also fails the whole fetch.
                            avatar = response_object.getString("avatar");

                            ProfileDAO profileDAOSelectBusStop = new ProfileDAO();
                            profileDAOSelectBusStop.setType(3);
                            profileDAOSelectBusStop.setName("Select Bus Stops");
                            profileDAOSelectBusStop.setValue("");
                            arrayList.add(profileDAOSelectBusStop);

                            ProfileDAO profileDAODistanceNotification = new ProfileDAO();
                            profileDAODistanceNotification.setType(1);
                            profileDAODistanceNotification.setName("Distance Notification");
                            profileDAODistanceNotification.setValue(response_object.getString("distance"));
                            arrayList.add(profileDAODistanceNotification);

                            return true;


                        // On status "0", the server's message is shown by onPostExecute.
                        case "0":
                            msg = response_object.getString("message");
                            return false;

                    }
                } catch (Exception e) {
                    Log.e("connect error1", e.getLocalizedMessage());
                    msg = "server error";
                    return false;
                } finally {
                    if (is != null)
                        is.close();
                }

            } catch (IOException e) {
                Log.e("connect error2", e.getLocalizedMessage());
                msg = "server error";
                return false;
            }
            // Reached when the status is neither "1" nor "0".
            msg = "server error";
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // A screen that was closed or recreated meanwhile has no activity left to show the answer.
            if (getActivity() == null) return;
            progressDialog.dismiss();
            if (aBoolean) {
                // A new adapter is built only on success. After a failure the list stays empty.
                adapter = new ProfileAdapter(getActivity(), arrayList);
                adapter.notifyDataSetChanged();
                listView.setAdapter(adapter);
                // Opens the full image with the current avatar URL. Coming back from it triggers
                // onActivityResult, which reloads the profile.
                profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent=new Intent(getActivity(),FullImageActivity.class);
                        intent.putExtra("avatar",avatar);
                        startActivityForResult(intent,111);
                    }
                });
                // Loads the avatar only when a non-empty URL came back, cropping it to fill the
                // view and fading it in.
                if (!avatar.isEmpty() && !avatar.equals("")) {
                    Glide.with(getActivity()).load(avatar).centerCrop().crossFade().into(profileImage);
                }

                // Rows are matched by their display name. Header, editable and other rows not
                // named here do nothing when clicked.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                        if (arrayList.get(position).getName().equals("Select Bus Stops")) {
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            // Both screens replace the profile_main container and are added to the
                            // back stack under the same name, so back returns to this screen.
                            fragmentTransaction.replace(R.id.profile_main, new RoutesFragment(), "Edit Profile");
                            fragmentTransaction.addToBackStack("Edit Profile");
                            // Cleared before the commit, so a menu rebuilt while the other screen
                            // is shown keeps save hidden. The currently shown save item is also
                            // hidden directly.
                            profile = false;
                            try {
                                menu.findItem(R.id.save).setVisible(false);
                            } catch (NullPointerException exception) {

                            }
                            fragmentTransaction.commit();
                        } else if (arrayList.get(position).getName().equals("Change Password")) {
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.profile_main, new ChangePasswordFragment(), "Edit Profile");
                            fragmentTransaction.addToBackStack("Edit Profile");
                            profile = false;
                            try {
                                menu.findItem(R.id.save).setVisible(false);
                            } catch (NullPointerException exception) {

                            }
                            fragmentTransaction.commit();
                        } else if (arrayList.get(position).getName().equals("Distance Notification")) {
                            Intent intent=new Intent(getActivity(),DistanceNotificationActivity.class);
                            // Passes the row's current value, including any text typed but not yet
                            // saved.
                            intent.putExtra("distance",arrayList.get(position).getValue());
                            startActivityForResult(intent,12343);

                        }
                    }
                });
            } else {
                // msg holds either the server's message for status "0" or "server error".
                showAlert(msg);
            }
        }
    }
}
