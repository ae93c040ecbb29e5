package net.melvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import accountserver.AccountServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The account server stand-in on the port the settings name, and what the tests wait on. */
final class Server {

    static AccountServer accounts;

    /** Also keeps animation frames to the test's clock: the token tab's countdown restarts itself for ever. */
    static synchronized void start() throws IOException {
        ShadowChoreographer.setPaused(true);
        if (accounts == null) {
            accounts = AccountServer.start(8765, Paths.get("stubs", "account-server", "data"));
        }
    }

    /** Takes the server away, so that the app gets no answer, until the next start. */
    static synchronized void stop() {
        accounts.stop();
        accounts = null;
    }

    /** Runs the main looper, 20 ms at a time, until the condition holds, which the AsyncTasks' threads bring about. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static String read(String file) throws IOException {
        return Files.readString(context().getFileStreamPath(file).toPath());
    }

    /** Signs in at the server as the app does and saves the session the way ActivityLogin does. */
    static String saveSession(String user, String password) throws Exception {
        String url = String.format("http://localhost:8765/app/auth/%s/%s/device/17/", user, new ActivityLogin().hashPassword(password));
        String token = new JSONObject(new HttpClient().fetchText(url)).getString("content");
        Files.writeString(context().getFileStreamPath("content.fdb").toPath(), user + "/" + token + "/device/");
        return token;
    }

    /** Starts the launcher with a saved session and the given tab, and opens the screen it opens next. */
    static ActivityMain launch(String fragment) throws Exception {
        saveSession("alice", "secret123");
        Intent intent = new Intent(context(), ActivityLauncher.class).putExtra("fragment", fragment);
        ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class, intent).setup().get();
        await(launcher::isFinishing);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityMain.class, next).setup().get();
    }

    /** The shown text view that holds this text, or null. */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
