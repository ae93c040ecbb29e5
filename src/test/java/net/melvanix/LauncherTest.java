package net.melvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() throws Exception {
        Server.start();
    }

    @Test
    public void launcherEntryStartsTheSplashAndOpensLoginWithoutSession() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("net.melvanix");
        ResolveInfo entry = Server.context().getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals(ActivityLauncher.class.getName(), entry.activityInfo.name);

        ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
        assertNotNull(launcher.findViewById(android.R.id.content));
        Server.await(() -> launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        assertEquals("[]", Server.read("notify_history_list.fdb"));
    }
}
