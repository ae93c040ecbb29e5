/*
 * Handles push messages and token refreshes: a message's click action picks which StorageActivity
 * tasks to start, and a new token is sent with the stored credentials to the account endpoint.
 * Finished tasks report back through onTaskFinished, which only logs the result.
 */
package net.melvanix;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

public class MessagingService extends FirebaseMessagingService implements TaskListener {

    @Override
    @SuppressLint("WrongThread")
    public void onMessageReceived(RemoteMessage remoteMessage) {

        StorageActivity.readContent(this);

        super.onMessageReceived(remoteMessage);
        Log.e("onMessageReceived", String.valueOf(remoteMessage.getData()));

        // requireNonNull throws when getNotification() returns null, before any task starts.
        String action = Objects.requireNonNull(remoteMessage.getNotification()).getClickAction();

        // OPEN_NOTIFY starts only the notifications task; OPEN_STATUS starts it and the status
        // list task. Any other action, or none, starts nothing.
        if(Objects.equals(action, "OPEN_NOTIFY") || Objects.equals(action, "OPEN_STATUS")) {
            new StorageActivity.NotificationsTask(this).execute((Void) null);
        }

        if(Objects.equals(action, "OPEN_STATUS")) {
            new StorageActivity.StatusListTask(this).execute((Void) null);
        }
    }

    @Override
    public void onTaskFinished(String result) {
        Log.e("onTaskComplete", result);
    }

    @Override
    @SuppressLint("WrongThread")
    public void onNewToken(String token) {

        super.onNewToken(token);
        Log.e("onNewToken", "Refreshed token: " + token);

        String content = StorageActivity.readContent(this);

        // With no stored content no request is made, so the new token is not sent.
        if (!content.equals("")) {
            // Content has the form "user/token". For example, "a/b/c" gives username "a" and
            // session token "b". Content without "/" throws ArrayIndexOutOfBoundsException.
            String[] credentials = content.split("/");
            String username = credentials[0];
            String sessionToken = credentials[1];

            String endpoint = getResources().getString(R.string.my_account_url);
            new StorageActivity.NotifyTokenTask(endpoint, username, sessionToken, token).execute((Void) null);
        }

    }
}
