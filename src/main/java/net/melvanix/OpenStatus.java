/*
 * Forwards to ActivityLauncher with "fragment" set to "FRAGMENT_STATUS", a value
 * ActivityMain.onCreate maps to its status tab, finishing itself so it shows nothing.
 */
package net.melvanix;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class OpenStatus extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        Intent intent = new Intent(getApplicationContext(), ActivityLauncher.class);
        intent.putExtra("fragment", "FRAGMENT_STATUS");
        finish();
        startActivity(intent);
    }
}
