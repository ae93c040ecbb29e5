/*
 * Runs ActivityLauncher under Robolectric against the local test server. With a saved session, the
 * launcher shows a progress bar, writes the notification history and the status list into app
 * files, and starts ActivityMain with the user, token and device ID extras. Without a session, it
 * starts ActivityLogin. The last test checks that the OPEN_NOTIFY and OPEN_STATUS actions resolve
 * to an activity that forwards to the launcher, and that the launcher then opens ActivityMain on
 * the matching tab.
 */
package net.melvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test. Server.start only creates a server when none is running, so a
        // test that stopped the server gets a fresh one here.
        Server.start();
    }

    @Test
    public void launcherRefreshesBothListsThenOpensMainWithTheSession() throws Exception {
        String token = Server.saveSession("alice", "secret123");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("net.melvanix");
        // Asks the package manager which activity answers the MAIN/LAUNCHER intent, which confirms
        // that the manifest makes ActivityLauncher the entry point.
        String launcherName = Server.context().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        assertEquals(ActivityLauncher.class.getName(), launcherName);

        ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(layout.getChildAt(0) instanceof ProgressBar);
        // The launcher's fetches run off the main thread, so await keeps idling the main looper
        // until the launcher finishes itself.
        Server.await(launcher::isFinishing);

        assertTrue(Server.read("notify_history_list.fdb").contains("Cash activation is down"));
        assertTrue(Server.read("status_list.fdb").contains("point-blank"));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertEquals("alice", next.getStringExtra("user"));
        assertEquals(token, next.getStringExtra("token"));
        // The device ID is the fixed value that saveSession writes into content.fdb.
        assertEquals("device", next.getStringExtra("deviceID"));
    }

    @Test
    public void launcherWithoutSessionOpensLogin() throws Exception {
        ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
        Server.await(launcher::isFinishing);

        // Even without a session, the history file is left holding an empty JSON array before the
        // user is sent to login.
        assertEquals("[]", Server.read("notify_history_list.fdb"));
        assertEquals(ActivityLogin.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationTapsOpenTheirTabThroughTheLauncher() throws Exception {
        Server.saveSession("alice", "secret123");
        // Each row holds the notification action, the fragment tag the main screen should show,
        // and the index of the bottom bar item that should be checked.
        String[][] taps = {{"OPEN_NOTIFY", "FRAGMENT_NOTIFICATIONS", "1"}, {"OPEN_STATUS", "FRAGMENT_STATUS", "2"}};
        for (String[] tap : taps) {
            Intent action = new Intent(tap[0]).setPackage("net.melvanix");
            String name = Server.context().getPackageManager().resolveActivity(action, 0).activityInfo.name;
            // Builds whichever activity the manifest resolves for the action, passes it the action
            // intent, and captures the intent it starts next.
            Intent launch = shadowOf(Robolectric.buildActivity(Class.forName(name).asSubclass(android.app.Activity.class), action).setup().get()).getNextStartedActivity();
            assertEquals(ActivityLauncher.class.getName(), launch.getComponent().getClassName());

            ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class, launch).setup().get();
            Server.await(launcher::isFinishing);
            // The launcher's next intent carries the chosen tab into ActivityMain.
            ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, shadowOf(launcher).getNextStartedActivity()).setup().get();

            assertEquals(tap[1], activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getTag());
            MenuItem item = ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(Integer.parseInt(tap[2]));
            assertTrue(item.isChecked());
        }
    }
}
