/*
 * Robolectric tests of the contacts tab, a chat screen and the chats tab, run against the test
 * backend. The contacts test checks the list layout with section headers, the case-insensitive
 * search, opening a chat, a failing refresh, and clearing the search. The messaging test sends as
 * one passenger through ChatActivity. It then signs in as the receiver and checks that the chats
 * tab lists the conversation, and that reopening it shows the messages in order.
 */
package com.android.busstop;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.busstop.activities.ChatActivity;
import com.android.busstop.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static com.android.busstop.TestBackend.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts, a chat and the chats tab. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.backend();
    }

    @Test
    public void contactsListSearchAndOpenChat() throws Exception {
        // The nanoTime suffix makes this name unique, so the search below can match exactly one
        // contact.
        String other = "Quill" + System.nanoTime();
        String otherId = TestBackend.passenger(other);
        // The later passenger call leaves Rita as the signed-in user. She becomes the chat sender
        // and is left out of her own contact list.
        TestBackend.passenger("Rita");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        settle();
        ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("contact");
        settle();

        ListView list = (ListView) activity.findViewById(R.id.contact_listView);
        // Section headers are list entries too. "Drivers" is at 0, two driver entries follow, and
        // "Passengers" is at 3.
        List<String> names = names(list);
        assertEquals("Drivers", names.get(0));
        assertEquals("Nora Hill", names.get(1));
        assertEquals("Passengers", names.get(3));
        assertTrue(names.contains(other + " Test"));
        assertTrue(!names.contains("Rita Test"));

        SearchView search = (SearchView) activity.findViewById(R.id.contacts_searchView);
        // The first 12 characters are "Quill" plus 7 digits. Upper-casing them checks that the
        // search ignores case.
        search.setQuery(other.substring(0, 12).toUpperCase(), false);
        assertEquals(1, list.getAdapter().getCount());
        // After filtering, position 0 holds that one passenger, not a header.
        list.performItemClick(null, 0, 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(otherId, chat.getStringExtra("receiver"));
        assertEquals("Rita Test", chat.getStringExtra("senderName"));

        // Changing the stored id to "gone" makes the refresh fail, so the error dialog appears.
        RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", Context.MODE_PRIVATE).edit().putString("userId", "gone").commit();
        // The support library keeps the refresh listener in the private field mListener. Calling
        // it through reflection runs a refresh without simulating a swipe.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(activity.findViewById(R.id.contact_swipe_refresh))).onRefresh();
        settle();
        assertEquals("Unknown user", AccountTest.dialogMessage());
        // After the failed refresh, the filtered list is still in place, so item 0 still opens the
        // same passenger.
        list.performItemClick(null, 0, 0);
        assertEquals(otherId, shadowOf(activity).getNextStartedActivity().getStringExtra("receiver"));

        // An empty query brings back the full list exactly as first loaded.
        search.setQuery("", false);
        assertEquals(names, names(list));
        // Position 0 is the "Drivers" header, so clicking it starts nothing.
        list.performItemClick(null, 0, 0);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // A blank query of spaces acts like an empty one. Position 1 is then the first driver,
        // Nora Hill.
        search.setQuery("  ", false);
        assertEquals(names, names(list));
        list.performItemClick(null, 1, 1);
        assertEquals("Nora Hill", shadowOf(activity).getNextStartedActivity().getStringExtra("receiverName"));
    }

    @Test
    public void messagesReachTheOtherSidesChatTab() throws Exception {
        String bob = TestBackend.passenger("Bob");
        String ann = TestBackend.passenger("Ann");
        // These extras open the chat as Ann writing to Bob. The ids come from the backend, while
        // the names and email are given here.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent()
                .putExtra("receiver", bob).putExtra("receiverName", "Bob Test").putExtra("email", "bob@test")
                .putExtra("userType", "0").putExtra("senderName", "Ann Test")).setup().get();
        // The blank " " is not sent, so only two messages appear.
        for (String message : new String[]{"Hello", " ", "See you"}) {
            AccountTest.type(chat, R.id.chat_input, message);
            chat.findViewById(R.id.btn_send_chat).performClick();
        }
        assertEquals(2, ((ListView) chat.findViewById(R.id.chat_listView)).getAdapter().getCount());

        // This switches the session to Bob as a passenger, so the chat tab shows his side of the
        // conversation.
        TestBackend.signedIn(0, bob, "bob@test");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        settle();
        ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("chat");
        settle();
        // The chat fragment's root view is the ListView itself.
        ListView conversations = (ListView) activity.getSupportFragmentManager().findFragmentByTag("chat").getView();
        // Two messages make one conversation. Its row shows the other side's name and the latest
        // text.
        assertEquals(1, conversations.getAdapter().getCount());
        android.view.View row = conversations.getAdapter().getView(0, null, conversations);
        assertEquals("Ann Test", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("See you", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        conversations.performItemClick(row, 0, 0);
        Intent reopen = shadowOf(activity).getNextStartedActivity();
        // Reopening from Bob's side swaps the roles: Ann becomes the receiver and Bob the sender.
        assertEquals(ann, reopen.getStringExtra("receiver"));
        assertEquals("Bob Test", reopen.getStringExtra("senderName"));
        ChatActivity bobsChat = Robolectric.buildActivity(ChatActivity.class, reopen).setup().get();
        ListAdapter messages = ((ListView) bobsChat.findViewById(R.id.chat_listView)).getAdapter();
        // Messages are shown as "name: text" in the order they were sent.
        assertEquals("Ann Test: Hello", messages.getItem(0));
        assertEquals("Ann Test: See you", messages.getItem(1));
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is cast to ContactsListDAO, so this helper works only with the contacts
            // list adapter.
            names.add(((com.android.busstop.fragments.ContactsFragment.ContactsListDAO) list.getAdapter().getItem(i)).getUsername());
        }
        return names;
    }
}
