package net.melvanix;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import accountserver.AccountServer;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Starts the account server stand-in once on the port the settings name, and waits on the app. */
final class Server {

    static AccountServer accounts;

    static synchronized void start() throws IOException {
        if (accounts == null) {
            accounts = AccountServer.start(8765, Paths.get("stubs", "account-server", "data"));
        }
    }

    /** Runs the main looper until the condition holds, which the AsyncTasks' threads bring about. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static String read(String file) throws IOException {
        return Files.readString(context().getFileStreamPath(file).toPath());
    }
}
