package com.android.busstop.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.android.busstop.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The conversation between the stored user and the extra "receiver". Messages are kept in the
 * Firebase database under messages/chatId (the two user ids, smaller first, joined by "_"); each
 * send also updates both users' entries under conversations, which the chats tab lists.
 */
public class ChatActivity extends AppCompatActivity {
    ListView listView;
    EditText et_message;
    Button btn_send;
    ArrayList<String> messages = new ArrayList<>();
    ArrayAdapter<String> adapter;
    String userId, receiver, receiverName, email, userType, senderName;
    private DatabaseReference mDatabase, messagesReference;
    private ValueEventListener messagesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        receiver = getIntent().getStringExtra("receiver");
        receiverName = getIntent().getStringExtra("receiverName");
        email = getIntent().getStringExtra("email");
        userType = getIntent().getStringExtra("userType");
        senderName = getIntent().getStringExtra("senderName");
        setTitle(receiverName);
        userId = getApplicationContext().getSharedPreferences("myprefs", MODE_PRIVATE).getString("userId", "");

        listView = (ListView) findViewById(R.id.chat_listView);
        et_message = (EditText) findViewById(R.id.chat_input);
        btn_send = (Button) findViewById(R.id.btn_send_chat);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, messages);
        listView.setAdapter(adapter);

        String chatId = userId.compareTo(receiver) < 0 ? userId + "_" + receiver : receiver + "_" + userId;
        mDatabase = FirebaseDatabase.getInstance().getReference();
        messagesReference = mDatabase.child("messages").child(chatId);
        messagesListener = messagesReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                messages.clear();
                for (DataSnapshot message : dataSnapshot.getChildren()) {
                    messages.add(message.child("senderName").getValue() + ": " + message.child("message").getValue());
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage(et_message.getText().toString().trim());
            }
        });
    }

    public void sendMessage(String text) {
        if (text.isEmpty()) {
            return;
        }
        Map<String, Object> message = new HashMap<>();
        message.put("sender", userId);
        message.put("senderName", senderName);
        message.put("message", text);
        messagesReference.push().setValue(message);

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("myprefs", MODE_PRIVATE);
        Map<String, Object> mine = new HashMap<>();
        mine.put("name", receiverName);
        mine.put("email", email);
        mine.put("userType", userType);
        mine.put("ownName", senderName);
        mine.put("lastMessage", text);
        mDatabase.child("conversations").child(userId).child(receiver).setValue(mine);

        Map<String, Object> theirs = new HashMap<>();
        theirs.put("name", senderName);
        theirs.put("email", preferences.getString("email", ""));
        theirs.put("userType", String.valueOf(preferences.getInt("userType", 0)));
        theirs.put("ownName", receiverName);
        theirs.put("lastMessage", text);
        mDatabase.child("conversations").child(receiver).child(userId).setValue(theirs);
        et_message.setText("");
    }

    @Override
    protected void onDestroy() {
        messagesReference.removeEventListener(messagesListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
