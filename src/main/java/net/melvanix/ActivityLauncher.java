/*
 * Start screen that waits for two StorageActivity background tasks, notifications and status list,
 * to report through TaskListener before routing the user. onCreate saves the optional fragment
 * extra and starts both tasks with this activity as listener. Each onTaskFinished call adds a name
 * to tasks. Once two names have arrived, openNextScreen reads stored content and opens
 * ActivityLogin when it is empty, or ActivityMain with the stored session otherwise.
 */
package net.melvanix;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ActivityLauncher extends androidx.appcompat.app.AppCompatActivity implements TaskListener {
    protected String token;
    protected String deviceId;
    private String fragment;
    /**
     * Names reported by finished tasks; only the count is used.
     */
    List<String> tasks = new ArrayList<>();

    private void openNextScreen() {
        String content = StorageActivity.readContent(this);

        if (content == null) {
            content = "";
        }

        Intent intent;

        // A null read was turned into "" above, so a missing session and an empty one both lead to
        // login.
        if (content.equals("")) {
            intent = new Intent(getApplicationContext(), ActivityLogin.class);
        } else {
            // Content must have at least three "/"-separated parts, matching ActivityLogin's
            // "email/token/deviceId/". Trailing empty parts are dropped, so "a/t/d/" gives
            // ["a","t","d"].
            String[] settings = content.split("/");
            String userName = settings[0];

            token = settings[1];
            deviceId = settings[2];

            intent = new Intent(getApplicationContext(), ActivityMain.class);
            intent.putExtra("user", userName);
            intent.putExtra("token", token);
            intent.putExtra("deviceID", deviceId);
            intent.putExtra("fragment", fragment);
        }

        finish();
        startActivity(intent);
    }

    @Override
    public void onTaskFinished(String task) {
        tasks.add(task);

        Log.e("tasks size", String.valueOf(tasks.size()));

        // Entries are counted, not deduplicated, so the same task reporting twice would also open
        // the next screen.
        if (tasks.size() >= 2) {
            openNextScreen();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragment = getIntent().getStringExtra("fragment");
        setContentView(R.layout.activity_launcher);

        StorageActivity.NotificationsTask notificationsTask;
        notificationsTask = new StorageActivity.NotificationsTask(this);
        notificationsTask.execute((Void) null);

        StorageActivity.StatusListTask statusListTask;
        statusListTask = new StorageActivity.StatusListTask(this);
        statusListTask.execute((Void) null);
    }
}
