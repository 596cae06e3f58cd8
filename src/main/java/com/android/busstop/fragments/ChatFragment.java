package com.android.busstop.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.android.busstop.activities.ChatActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The chat tab: the user's conversations (conversations/userId in the Firebase database), each with
 * the other side's name and the last message. A tap reopens that chat.
 */
public class ChatFragment extends SettingsBaseFragment {
    ListView listView;
    ArrayList<Map<String, String>> conversations = new ArrayList<>();
    private DatabaseReference conversationsReference;
    private ValueEventListener conversationsListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle("Chat");
        listView = new ListView(getActivity());
        final SimpleAdapter adapter = new SimpleAdapter(getActivity(), conversations, android.R.layout.simple_list_item_2,
                new String[]{"name", "lastMessage"}, new int[]{android.R.id.text1, android.R.id.text2});
        listView.setAdapter(adapter);
        String userId = getActivity().getApplicationContext().getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("userId", "");
        conversationsReference = FirebaseDatabase.getInstance().getReference().child("conversations").child(userId);
        conversationsListener = conversationsReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                conversations.clear();
                for (DataSnapshot conversation : dataSnapshot.getChildren()) {
                    Map<String, String> row = new HashMap<>();
                    row.put("receiver", conversation.getKey());
                    for (String key : new String[]{"name", "email", "userType", "ownName", "lastMessage"}) {
                        row.put(key, String.valueOf(conversation.child(key).getValue()));
                    }
                    conversations.add(row);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Map<String, String> row = conversations.get(position);
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("receiver", row.get("receiver"));
                intent.putExtra("receiverName", row.get("name"));
                intent.putExtra("email", row.get("email"));
                intent.putExtra("userType", row.get("userType"));
                intent.putExtra("senderName", row.get("ownName"));
                startActivity(intent);
            }
        });
        return listView;
    }

    @Override
    public void onDestroyView() {
        conversationsReference.removeEventListener(conversationsListener);
        super.onDestroyView();
    }
}
