/*
 * Shows the user's contacts as one list split by "Drivers" and "Passengers" header rows, lets the
 * user narrow it by name, and opens a chat with the tapped person. When a user id is stored in the
 * "myprefs" preferences, onCreateView and swipe-to-refresh start GetUsers, which sends that id and
 * the user type to the users-list endpoint and keeps the body in output. On status "1",
 * onPostExecute calls getAllUsers, which rebuilds contactsList and installs the adapter and click
 * listener. filterData swaps the adapter between contactsList and filteredArrayList, and isSearch
 * records which of the two is on screen so a tap reads the same list it sees.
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
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.busstop.R;
import com.android.busstop.activities.ChatActivity;
import com.bumptech.glide.Glide;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsFragment extends Fragment {
    ListView listView;
    SearchView searchView;
    /**
     * Raw response body, written by GetUsers.doInBackground on the worker thread and read
     * afterwards by onPostExecute and getAllUsers; each fetch overwrites it.
     */
    String output;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set only by getAllUsers over the full list. filterData builds its own local adapters, so
     * this field does not always match the adapter the ListView shows.
     */
    ContactsFragmentListAdapter contactsFragmentListAdapter;

    /**
     * Both are read from preferences before every fetch. userType is the stored int turned into
     * text, so it is "2" when nothing is stored.
     */
    String userId, userType;
    /**
     * Cleared and refilled in place by every filterData call that has a query. It holds only
     * non-header entries whose lowercased name contains the query.
     */
    ArrayList<ContactsListDAO> filteredArrayList = new ArrayList<>();
    /**
     * Full list, header rows included, in the order built by getAllUsers; that method replaces it
     * rather than editing it.
     */
    ArrayList<ContactsListDAO> contactsList = new ArrayList<>();
    /**
     * Tells the item click listener which list the adapter is showing. When true, clicks index
     * into filteredArrayList, otherwise into contactsList. It must change every time the adapter is
     * swapped, or a click will open the wrong person's chat.
     */
    boolean isSearch = false;

    private OnFragmentInteractionListener mListener;

    /**
     * The current user's name, taken from "userInfo" in the response and passed to ChatActivity as
     * "senderName"; it stays "" until a parse succeeds.
     */
    String senderName="";
    /**
     * Root reference of the default Firebase Realtime Database, obtained once per fragment
     * instance in onCreate.
     */
    private DatabaseReference mDatabase;

    public ContactsFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment; the parameters are not used.
     *
     * @return A new instance of fragment ContactsFragment.
     */
    public static ContactsFragment newInstance(String param1, String param2) {
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
        mDatabase = FirebaseDatabase.getInstance().getReference();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle("Contacts");
        // Removes any pending posts of MapFragment's static runnable from its static handler, so
        // that task stops while this screen is built.
        MapFragment.handler.removeCallbacks(MapFragment.runnable);
        View v = inflater.inflate(R.layout.fragment_contacts, container, false);
        listView=(ListView)v.findViewById(R.id.contact_listView);
        swipeRefreshLayout=(SwipeRefreshLayout)v.findViewById(R.id.contact_swipe_refresh);
        searchView=(SearchView) v.findViewById(R.id.contacts_searchView);
        // Keeps the query field expanded and typeable instead of collapsed behind the search icon.
        searchView.setIconifiedByDefault(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // The query is trimmed and lowercased because filterData compares it against
                // lowercased names with a case-sensitive contains. Returning false lets the
                // SearchView go on with its default submit handling.
                filterData(s.trim().toLowerCase());
                isSearch=!s.trim().isEmpty();

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                // Every keystroke filters again. For example, " Ann " becomes "ann" and matches
                // "Joanne", because the match is a substring test and not a prefix test.
                filterData(s.trim().toLowerCase());
                isSearch=true;

                // Clearing the text, or leaving only spaces, shows the full list again, which
                // filterData("") does above. The flag must match, or clicks would index the now-empty
                // filtered list.
                if (s.trim().isEmpty()){
                    isSearch=false;

                }
                return false;
            }
        });
        // Closing the search view restores the full list and the flag together. Returning false
        // keeps the SearchView's own close handling.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                filterData("");
                isSearch=false;
                return false;
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Preferences are read again on each pull, so a user id or type stored since the
                // view was created is used.
                SharedPreferences sharedpreferences = getActivity().getApplicationContext().getSharedPreferences("myprefs", Context.MODE_PRIVATE);
                userId = sharedpreferences.getString("userId", "");
                userType=String.valueOf(sharedpreferences.getInt("userType",2));

                if (!userId.isEmpty() || !userId.equals("")) {
                    // isSearch is reset by getAllUsers, where the new response replaces contactsList and
                    // the adapter; a failed refresh keeps the list and the flag as they are.
                    new GetUsers().execute(getResources().getString(R.string.server_name)+getResources().getString(R.string.api_users_list));
                }
            }
        });
        // First load when the view is created. With no stored user id no request is made, and the
        // list stays as it was.
        SharedPreferences sharedpreferences = getActivity().getApplicationContext().getSharedPreferences("myprefs", Context.MODE_PRIVATE);
        userType=String.valueOf(sharedpreferences.getInt("userType",2));
        userId = sharedpreferences.getString("userId", "");
        if (!userId.isEmpty() || !userId.equals("")) {
            new GetUsers().execute(getResources().getString(R.string.server_name)+getResources().getString(R.string.api_users_list));
        }

        return v;
    }
    /**
     * Shows either the full list or the matches for data. Null or empty data sets an adapter over
     * contactsList. Otherwise filteredArrayList is rebuilt and shown. For example, with [Drivers,
     * Bob, Passengers, Rob, Ann] and data "ob", the result is [Bob, Rob]. A new adapter is set on
     * every call, and the caller must set isSearch to match.
     */
    public void filterData(CharSequence data){
        filteredArrayList.clear();

        // TextUtils.isEmpty is true for both null and zero length, so a null query also shows the
        // full list.
        if(TextUtils.isEmpty(data)){
            ContactsFragmentListAdapter contactsFragmentListAdapter=new ContactsFragmentListAdapter(contactsList);
            listView.setAdapter(contactsFragmentListAdapter);

        }else if(!TextUtils.isEmpty(data)) {
            for(int i=0;i<contactsList.size();i++){
                ContactsListDAO contactsListDAO=contactsList.get(i);
                String name=contactsListDAO.getUsername();
                // Only the name is lowercased here. data is not, so callers pass it already
                // lowercased.
                name = name.toLowerCase();

                // Section headers are never part of the search results
                if(contactsList.get(i).getUsername().equals("Passengers") || contactsList.get(i).getUsername().equals("Drivers") ){

                }else if(name.contains(data)) {

                    filteredArrayList.add(contactsList.get(i));
                }
            }

            // This local adapter hides the field of the same name; contactsFragmentListAdapter
            // keeps pointing at the full-list adapter.
            ContactsFragmentListAdapter contactsFragmentListAdapter=new ContactsFragmentListAdapter(filteredArrayList);
            listView.setAdapter(contactsFragmentListAdapter);
        }


    }

    /**
     * Forwards the uri to the host only when the host implements OnFragmentInteractionListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Replaces the action bar content with a bold, centred 20sp title. The host must be an
     * AppCompatActivity with a support action bar, or the cast or the calls fail.
     */
    public void setTitle(String title){
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView textView=new TextView(getActivity());
        textView.setText(title);
        textView.setTextSize(20);
        textView.setTypeface(null, Typeface.BOLD);
        // MATCH_PARENT width lets the centre gravity place the text in the middle of the whole
        // bar, not just the middle of its own text width.
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources().getColor(R.color.black));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(textView);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is kept only if it implements the interface; otherwise mListener stays null and
        // onButtonPressed does nothing.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment cannot call into the activity it has left.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Fetches the contact list off the main thread. On success, the raw body is left in output
     * for onPostExecute and getAllUsers to parse.
     */
    public class GetUsers extends AsyncTask<String,Void,Boolean> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute once the activity is still present.
         */
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            progressDialog=ProgressDialog.show(getActivity(),"","Loading. Please wait...");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // A screen that was closed or recreated meanwhile has no activity left to show the answer.
            if (getActivity() == null) return;
            // Dismissed before parsing, so an exception below cannot leave the dialog showing.
            // The swipe spinner stops the same way, whatever the answer.
            progressDialog.dismiss();
            swipeRefreshLayout.setRefreshing(false);
            if(aBoolean){
                try {
                    JSONObject jsonObject = new JSONObject(output);
                    JSONObject response = jsonObject.getJSONObject("response");
                    String status = response.getString("status");
                    // Status "0" shows the server's message in an alert, and "1" rebuilds the
                    // list. Any other value leaves the screen as it was.
                    switch (status) {
                        case "0":AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                            builder.setMessage(response.getString("message"));
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();

                                }
                            });
                            builder.create().show();
                            break;
                        case "1":

                            getAllUsers();

                            break;

                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or lacks "response" or "status", ends here; the
                    // list on screen is untouched.
                    e.printStackTrace();
                    Log.e("error",e.getMessage());
                }
            }

            super.onPostExecute(aBoolean);
        }

        @Override
        protected Boolean doInBackground(String... uris) {
            // The user id and type go in the query string of a POST with no body. For example,
            // base + path becomes base + path + "?userID=<id>&userType=2" when no type is stored.
            try{
                Uri uri=Uri.parse(uris[0]).buildUpon().appendQueryParameter("userID",userId)
                        .appendQueryParameter("userType",userType).build();
                URL url=new URL(uri.toString());
                HttpURLConnection httpURLConnection=(HttpURLConnection)url.openConnection();
                httpURLConnection.setDoInput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.connect();
                // The reader's buffer is 8 characters, so the body is read in very small chunks.
                BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(),"UTF-8"),8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                // readLine drops line breaks, so the lines are joined without them. For JSON this
                // is harmless, since breaks between tokens are only whitespace.
                while ((line = bufferedReader.readLine()) != null)
                {
                    sb.append(line);
                }

                output=sb.toString();
                return true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.e("error2",e.getMessage());
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("error3",e.getMessage());
                return false;
            }
        }

    }
    /**
     * Parses the response saved in output by GetUsers into one flat list. The order is a
     * "Drivers" header, the entries from "routes", a "Passengers" header, then the entries from
     * "users". The headers are plain entries with only a username set. Any missing key throws
     * JSONException, and the list shown does not change.
     */
    public void getAllUsers(){
        ArrayList<ContactsListDAO> shown = contactsList;
        try {
            // A new list is made rather than clearing the old one. filterData and the click
            // listener read this field, so they see the new data from here on; a failed parse
            // puts back the list that the adapter on screen shows.
            contactsList=new ArrayList<>();
            JSONObject jsonObject = new JSONObject(output);
            JSONObject response = jsonObject.getJSONObject("response");
            // A header row is an entry with only a username. getView and the click listener
            // recognise it by that name.
            ContactsListDAO routeDivider = new ContactsListDAO();
            routeDivider.setUsername("Drivers");
            contactsList.add(routeDivider);
            JSONArray routesArray=response.getJSONArray("routes");
            // With 2 routes and 3 users, the list ends up as 7 rows: Drivers, the 2 routes,
            // Passengers, then the 3 users.
            for(int i=0;i<routesArray.length();i++){
                ContactsListDAO contactsListDAO=new ContactsListDAO();
                JSONObject contactObject=routesArray.getJSONObject(i);
                // getString throws JSONException when a key is absent, so one incomplete entry
                // stops the parse and restores the old list.
                contactsListDAO.setAvatar(contactObject.getString("avatar"));
                contactsListDAO.setUserID(contactObject.getString("userID"));
                contactsListDAO.setOnline(contactObject.getString("online"));
                contactsListDAO.setUsername(contactObject.getString("name"));
                contactsListDAO.setEmail(contactObject.getString("email"));
                contactsListDAO.setUserType(contactObject.getString("userType"));
                contactsList.add(contactsListDAO);
            }
            ContactsListDAO parentDivider = new ContactsListDAO();
            parentDivider.setUsername("Passengers");
            contactsList.add(parentDivider);
            JSONArray jsonArray=response.getJSONArray("users");
            for(int i=0;i<jsonArray.length();i++){
                ContactsListDAO contactsListDAO=new ContactsListDAO();
                JSONObject contactObject=jsonArray.getJSONObject(i);
                contactsListDAO.setAvatar(contactObject.getString("avatar"));
                contactsListDAO.setUserID(contactObject.getString("userID"));
                contactsListDAO.setOnline(contactObject.getString("online"));
                contactsListDAO.setUsername(contactObject.getString("name"));
                contactsListDAO.setEmail(contactObject.getString("email"));
                contactsListDAO.setUserType(contactObject.getString("userType"));
                contactsList.add(contactsListDAO);
            }
            // "userInfo" is read last. If it is missing, the whole new list is thrown away even
            // though every entry parsed.
            JSONObject userInfo=response.getJSONObject("userInfo");
            senderName=userInfo.getString("name");
            contactsFragmentListAdapter =new ContactsFragmentListAdapter(contactsList);

            listView.setAdapter(contactsFragmentListAdapter);
            // The adapter now shows the full list, even if the search field still holds text, so
            // clicks must index contactsList.
            isSearch = false;

            // Each successful parse sets a fresh listener. position indexes whichever list
            // isSearch names, and taps on header rows do nothing. For example, in [Drivers, Bob,
            // Passengers, Ann], position 3 opens a chat with Ann.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if(isSearch){
                        if(!filteredArrayList.get(position).getUsername().equals("Passengers") && !filteredArrayList.get(position).getUsername().equals("Drivers")){
                            // ChatActivity gets the receiver's id, name, email and type, plus this
                            // user's name.
                            Intent intent=new Intent(getActivity(),ChatActivity.class);
                            intent.putExtra("receiver",filteredArrayList.get(position).getUserID());
                            intent.putExtra("receiverName",filteredArrayList.get(position).getUsername());
                            intent.putExtra("email",filteredArrayList.get(position).getEmail());
                            intent.putExtra("userType",filteredArrayList.get(position).getUserType());
                            intent.putExtra("senderName",senderName);
                            startActivity(intent);
                        }

                    }else{
                        // Same as the branch above, but reads the full list.
                        if(!contactsList.get(position).getUsername().equals("Passengers") && !contactsList.get(position).getUsername().equals("Drivers")){
                            Intent intent=new Intent(getActivity(),ChatActivity.class);
                            intent.putExtra("receiver",contactsList.get(position).getUserID());
                            intent.putExtra("receiverName",contactsList.get(position).getUsername());
                            intent.putExtra("email",contactsList.get(position).getEmail());
                            intent.putExtra("userType",contactsList.get(position).getUserType());
                            intent.putExtra("senderName",senderName);
                            startActivity(intent);
                        }

                    }
                }
            });
        } catch (JSONException e) {
            // Puts back the list the on-screen adapter was built from, so filterData and clicks
            // stay in step with what is shown.
            contactsList = shown;
            e.printStackTrace();
        }
    }

    /**
     * One row of the list: either a contact with every field set from the response, or a header
     * row whose only set field is username and whose other fields are null.
     */
    public class ContactsListDAO {
        public String username;
        public String userID;
        public String avatar;
        /**
         * "0" hides the row's online marker in getView, and "1" leaves it as inflated.
         */
        public String online;
        public String email;
        public String userType;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getUserType() {
            return userType;
        }

        public void setUserType(String userType) {
            this.userType = userType;
        }

        public String getOnline() {
            return online;
        }

        public void setOnline(String online) {
            this.online = online;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }



        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getUserID() {
            return userID;
        }

        public void setUserID(String userID) {
            this.userID = userID;
        }
    }

    /**
     * Inner adapter that draws contacts and header rows from one list and uses the outer
     * fragment's activity for inflating and image loading.
     */
    class ContactsFragmentListAdapter extends BaseAdapter implements Filterable{
        public Context context;
        /**
         * Holds the list it was given, not a copy. filterData clears filteredArrayList before it
         * sets a new adapter over that list.
         */
        public ArrayList<ContactsListDAO> arrayList=new ArrayList<>();

        public ContactsFragmentListAdapter(ArrayList<ContactsListDAO> arrayList) {
            this.arrayList = arrayList;

        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return arrayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply its position.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // The recycled view argument is ignored, so every call inflates a new row.
            LayoutInflater inflater=getActivity().getLayoutInflater();
            View rowView = inflater.inflate(R.layout.contact_list_view_items,viewGroup,false);
            ContactsListDAO contactsListDAO=arrayList.get(i);
            // Headers are found by name, so an entry whose username equals "Passengers" or
            // "Drivers" is drawn as a header.
            if(contactsListDAO.getUsername().equals("Passengers")){
                rowView = inflater.inflate(R.layout.profile_list_header,viewGroup,false);
                TextView header = (TextView)rowView.findViewById(R.id.header);
                header.setText(contactsListDAO.getUsername());


            }else if(contactsListDAO.getUsername().equals("Drivers")){
                rowView = inflater.inflate(R.layout.profile_list_header,viewGroup,false);
                TextView header = (TextView)rowView.findViewById(R.id.header);
                header.setText(contactsListDAO.getUsername());


            }else{
                ImageView image = (ImageView)rowView.findViewById(R.id.contact_image);
                ImageView online=(ImageView)rowView.findViewById(R.id.online_image);
                TextView name=(TextView)rowView.findViewById(R.id.tw_name);
                String online_status=contactsListDAO.getOnline();
                // An empty avatar skips loading and leaves the image the layout declares; a null
                // avatar would throw here.
                if(!contactsListDAO.getAvatar().isEmpty() || !contactsListDAO.getAvatar().equals("")){
                    Glide.with(getActivity()).load(contactsListDAO.getAvatar())
                            .centerCrop()
                            .crossFade()
                            .into(image);
                }

                name.setText(contactsListDAO.getUsername());


                // Only "0" hides the marker. "1" and any other value leave it as inflated.
                switch (online_status){
                    case "0":
                        online.setVisibility(View.GONE);
                        break;
                    case "1":

                        break;
                }
            }
            return rowView;
        }


        @Override
        public Filter getFilter() {

            return null;
        }



    }
}
