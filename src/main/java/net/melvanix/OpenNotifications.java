/*
 * Forwards to ActivityLauncher with "fragment" set to "FRAGMENT_NOTIFICATIONS", a value
 * ActivityMain.onCreate maps to its notifications tab, finishing itself so it shows nothing.
 */
package net.melvanix;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class OpenNotifications extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        Intent intent = new Intent(getApplicationContext(), ActivityLauncher.class);
        intent.putExtra("fragment", "FRAGMENT_NOTIFICATIONS");
        finish();
        startActivity(intent);
    }
}
