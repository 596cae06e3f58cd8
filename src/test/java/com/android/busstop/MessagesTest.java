package com.android.busstop;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.busstop.activities.LoginSignupActivity;
import com.android.busstop.activities.MainActivity;
import com.android.busstop.activities.MessageDialogActivity;
import com.android.busstop.activities.SendMessageDriverActivity;
import com.android.busstop.activities.SendMessageParentActivity;
import com.android.busstop.service.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.android.busstop.AccountTest.dialogMessage;
import static com.android.busstop.TestBackend.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notify passengers, notify the bus driver and received pushes. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.backend();
    }

    @Test
    public void driverNotifiesPassengersOfRoute() throws Exception {
        String passenger = TestBackend.passenger("Xan", "203");
        TestBackend.signedIn(1, "2", "south.driver@busstop.test");
        SendMessageDriverActivity activity = Robolectric.setupActivity(SendMessageDriverActivity.class);
        String message = ((Spinner) activity.findViewById(R.id.messageSpinner)).getSelectedItem().toString();
        activity.findViewById(R.id.btnSend).performClick();
        settle();
        assertTrue(dialogMessage(), dialogMessage().startsWith("Message sent to "));
        assertEquals("South Route: " + message, TestBackend.backend().user(passenger).messages.get(0));
    }

    @Test
    public void passengerNotifiesDriverOfSelectedRoute() throws Exception {
        TestBackend.passenger("Yara", "101");
        SendMessageParentActivity activity = Robolectric.setupActivity(SendMessageParentActivity.class);
        settle();
        Spinner messages = (Spinner) activity.findViewById(R.id.messageSpinner);
        messages.setSelection(1);
        activity.findViewById(R.id.btnSend).performClick();
        settle();
        assertEquals("Message sent to the driver", dialogMessage());
        List<String> driverMessages = TestBackend.backend().user("1").messages;
        assertEquals("Yara Test: " + messages.getItemAtPosition(1), driverMessages.get(driverMessages.size() - 1));
    }

    @Test
    public void pushTokenIsSentAndMessagesShowAsDialogOrNotification() throws Exception {
        String passenger = TestBackend.passenger("Zoe");
        String email = RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", Context.MODE_PRIVATE).getString("email", "");
        MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onNewToken("token-" + passenger);
        LoginSignupActivity signIn = Robolectric.buildActivity(LoginSignupActivity.class,
                new Intent().putExtra("screen", "sign_in")).setup().get();
        AccountTest.type(signIn, R.id.email, email);
        AccountTest.type(signIn, R.id.password, "secret");
        signIn.findViewById(R.id.btn_submit).performClick();
        settle();
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        assertEquals("token-" + passenger, TestBackend.backend().user(passenger).deviceToken);

        Map<String, String> data = new HashMap<>();
        data.put("title", "Bus");
        data.put("msg", "Running late");
        MainActivity.isOpen = true;
        service.onMessageReceived(new RemoteMessage(data));
        Intent dialog = shadowOf(service).getNextStartedActivity();
        assertEquals(MessageDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue((dialog.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        MessageDialogActivity shown = Robolectric.buildActivity(MessageDialogActivity.class, dialog).setup().get();
        assertEquals("Bus", ((TextView) shown.findViewById(R.id.messageTitle)).getText().toString());
        assertEquals("Running late", ((TextView) shown.findViewById(R.id.messageText)).getText().toString());
        shown.findViewById(R.id.btnClose).performClick();
        assertTrue(shown.isFinishing());

        MainActivity.isOpen = false;
        service.onMessageReceived(new RemoteMessage(data));
        assertNull(shadowOf(service).getNextStartedActivity());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MessageDialogActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Running late", tap.getStringExtra("msg"));
    }
}
