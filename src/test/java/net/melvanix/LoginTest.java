/*
 * Drives the login and confirmation screens under Robolectric against the local server. login
 * fills in the user and password fields and clicks submit. The tests then check the local
 * validation errors, the server's refusal shown in a dialog, the no-network dialog when the server
 * is stopped, and, on success, the session saved in content.fdb and the start of ActivityConfirm.
 * confirm saves a session, opens ActivityConfirm with fixed extras, and submits either the code
 * the server issued or a given code.
 */
package net.melvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        Server.start();
    }

    private static ActivityLogin login(String user, String password) {
        ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) activity.findViewById(R.id.user)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // Returns straight after the click; any request runs in the background, so callers must
        // await whatever they check.
        activity.findViewById(R.id.submitButton).performClick();
        return activity;
    }

    private static String dialogMessage() throws InterruptedException {
        // Polls until Robolectric has tracked a dialog, then reads the dialog's standard message
        // view.
        Server.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void goodLoginSavesTheSessionAndOpensConfirm() throws Exception {
        ActivityLogin activity = login("alice", "secret123");
        Server.await(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityConfirm.class.getName(), next.getComponent().getClassName());
        String token = next.getStringExtra("token");
        // The session file holds the user, token and device ID, each followed by a slash. The
        // expected string is built from the extras that ActivityConfirm received, so the test
        // needs no prior knowledge of the token.
        assertEquals(String.format("alice/%s/%s/", token, next.getStringExtra("deviceID")), Server.read("content.fdb"));
        // A successful sign-in makes the server issue a confirmation code for the user.
        assertNotNull(Server.accounts.confirmationCodes.get("alice"));
    }

    @Test
    public void invalidFieldsAreRefusedWithoutSending() {
        // Each case gives the user, the password, the field that should carry the error, and the
        // error text: an empty name, a 17-letter name, and a 4-character password.
        String[][] cases = {{"", "secret123", "user", "This field is required"},
                {"abcdefghijklmnopq", "secret123", "user", "This user name is too long"},
                {"bruno", "abcd", "password", "This password is too short"}};
        for (String[] input : cases) {
            ActivityLogin activity = login(input[0], input[1]);
            EditText field = activity.findViewById(input[2].equals("user") ? R.id.user : R.id.password);
            assertEquals(input[3], String.valueOf(field.getError()));
            // No confirmation code for this user means that no sign-in succeeded for it.
            assertNull(Server.accounts.confirmationCodes.get("bruno"));
            // When validation fails, the progress view stays hidden.
            assertFalse(activity.findViewById(R.id.progressView).isShown());
        }
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        ActivityLogin activity = login("alice", "wrong-password");
        assertEquals("Wrong user or password", dialogMessage());
        // A refused sign-in leaves the login screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noAnswerShowsNoNetwork() throws Exception {
        // With the server stopped, the request gets no answer, and the screen reports this with
        // the no_network string.
        Server.stop();
        login("alice", "secret123");
        assertEquals(Server.context().getString(R.string.no_network), dialogMessage());
    }

    private static ActivityConfirm confirm(String code) throws Exception {
        Server.saveSession("alice", "secret123");
        Intent intent = new Intent(Server.context(), ActivityConfirm.class)
                .putExtra("user", "alice").putExtra("token", "session").putExtra("deviceID", "device");
        // Once the screen is open, a null code means the field gets the code the server issued
        // during the sign-in in saveSession.
        ActivityConfirm activity = Robolectric.buildActivity(ActivityConfirm.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.code)).setText(code == null ? Server.accounts.confirmationCodes.get("alice") : code);
        activity.findViewById(R.id.submitButton).performClick();
        return activity;
    }

    @Test
    public void rightCodeOpensMainWithTheSession() throws Exception {
        ActivityConfirm activity = confirm(null);
        Server.await(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertEquals("alice", next.getStringExtra("user"));
        // The token and device extras are the fixed values that confirm put on its intent, passed
        // on unchanged.
        assertEquals("session", next.getStringExtra("token"));
        assertEquals("device", next.getStringExtra("deviceID"));
    }

    @Test
    public void wrongEmptyOrUnansweredCodeIsRefusedOnTheField() throws Exception {
        EditText field = confirm("").findViewById(R.id.code);
        // An empty code is refused on the field before any request is made, so the error is there
        // right after the click.
        assertEquals("This field is required", String.valueOf(field.getError()));

        ActivityConfirm activity = confirm("000000x");
        EditText code = activity.findViewById(R.id.code);
        // A wrong code needs the server's answer, so the test waits for the field error to appear.
        Server.await(() -> code.getError() != null);
        assertEquals("Wrong code", code.getError().toString());
        assertFalse(activity.isFinishing());
        assertTrue(code.isShown());

        Server.stop();
        // Resubmitting the same wrong code with the server stopped puts the no_network text on the
        // code field rather than in a dialog.
        activity.findViewById(R.id.submitButton).performClick();
        String noNetwork = activity.getString(R.string.no_network);
        // If the text never appears, await fails the test after 20 seconds.
        Server.await(() -> noNetwork.equals(String.valueOf(code.getError())));
    }
}
