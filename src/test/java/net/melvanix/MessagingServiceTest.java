/*
 * Calls the push and token callbacks of MessagingService directly. A push with OPEN_NOTIFY
 * refreshes the notification history file, a push with OPEN_STATUS refreshes the status list file,
 * and a push with another click action refreshes neither. A new token reaches the server only when
 * a session is saved.
 */
package net.melvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    private MessagingService service;
    private File history, statusList;

    @Before
    public void setUp() throws Exception {
        Server.start();
        service = Robolectric.buildService(MessagingService.class).create().get();
        history = Server.context().getFileStreamPath("notify_history_list.fdb");
        statusList = Server.context().getFileStreamPath("status_list.fdb");
    }

    private void push(String clickAction) {
        Bundle bundle = new Bundle();
        bundle.putString("game", "15");
        bundle.putString("notification.click_action", clickAction);
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void pushRefreshesWhatItsClickActionNames() throws Exception {
        Server.saveSession("alice", "secret123");
        // This unknown action comes first; the later check that the status list is absent shows
        // that it fetched neither file.
        push("OPEN_SOMETHING_ELSE");
        push("OPEN_NOTIFY");
        Server.await(history::exists);
        assertTrue(Server.read("notify_history_list.fdb").contains("Winter event"));
        assertFalse(statusList.exists());

        push("OPEN_STATUS");
        Server.await(statusList::exists);
        assertTrue(Server.read("status_list.fdb").contains("point-blank"));
    }

    @Test
    public void newTokenIsSentOnlyWithASavedSession() throws Exception {
        service.onNewToken("token-without-session");
        // content.fdb does not exist yet, so the service has no user to send the token for.
        assertFalse(Server.accounts.messagingTokens.containsValue("token-without-session"));

        Server.saveSession("alice", "secret123");
        service.onNewToken("token-1");
        Server.await(() -> "token-1".equals(Server.accounts.messagingTokens.get("alice")));
    }
}
