/*
 * Signs the user in: checks the fields locally, hashes the password, sends the credentials to an
 * auth endpoint, and on success saves a session file and opens ActivityConfirm. attemptLogin
 * returns at once while loginTask is non-null. LoginTask captures the device id and base URL when
 * built on the main thread, fetches and parses JSON off it, and returns the object or null.
 * onPostExecute reads status and content. Failures go through showErrorDialog, which reads the
 * shared errorMessage. A layout listener hides the logo views while the keyboard covers much of
 * the screen.
 */
package net.melvanix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Non-null while a request runs; attemptLogin ignores further taps or Done presses until
     * onPostExecute or onCancelled clears it.
     */
    private LoginTask loginTask = null;

    private EditText emailField;
    private EditText passwordField;
    private View formView;
    private View progressView;

    /**
     * Must be set before showErrorDialog runs, because the dialog reads it when the dialog is
     * built.
     */
    private String errorMessage;

    /**
     * Same form/spinner swap as on the confirm screen: visibility is set before each fade and
     * again when it ends.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            formView.setVisibility(show ? View.GONE : View.VISIBLE);

            formView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);

            progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show and hide the relevant UI components.

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Needs more than four characters: "abcd" fails and "abcde" passes.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    /**
     * Only the length is checked: any text of up to 16 characters passes.
     */
    private boolean isEmailValid(String email) {
        return email.length() <= 16;
    }

    private void attemptLogin() {
        if (loginTask != null) {
            return;
        }

        // Clears errors from the previous attempt so only the current problems are shown.
        emailField.setError(null);
        passwordField.setError(null);

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        View focusView = null;
        boolean cancel = false;

        // An empty password skips this check and goes on to be hashed as an empty string.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // The email is checked after the password, so when both fail, focusView is overwritten and
        // focus goes to the email field.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!isEmailValid(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            // Hashing runs on the main thread, and the task only ever receives the hex digest,
            // never the typed password.
            String hashedPassword = hashPassword(password);
            loginTask = new LoginTask(email, hashedPassword);
            loginTask.execute((Void) null);
        }
    }

    public void setKeyboardVisible(boolean visible) {
        findViewById(R.id.logoView).setVisibility(visible ? View.GONE : View.VISIBLE);
        findViewById(R.id.ongameView).setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns the MD5 of the input's default-charset bytes as 32 lowercase hex digits.
     * BigInteger(1, …) reads the digest as positive, and toString(16) drops leading zeros. The
     * loop puts them back: a digest starting with byte 0x0f yields 31 digits, so total is 1 and
     * one '0' is prepended.
     */
    public String hashPassword(String input) {
        MessageDigest md = null;
        try {
            // If MD5 is unavailable, the stack trace is printed and md stays null, so
            // requireNonNull below throws NullPointerException.
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        Objects.requireNonNull(md).update(input.getBytes());

        String hashedPassword = new BigInteger(1, Objects.requireNonNull(md).digest()).toString(16);

        StringBuilder md5 = new StringBuilder();
        int total = 32 - hashedPassword.length();

        // pad to 32 positions
        for (; total > 0; total--) {
            md5.append('0');
        }

        md5.append(hashedPassword);

        return md5.toString();
    }

    public void showErrorDialog() {
        final androidx.appcompat.app.AlertDialog.Builder builder;
        // ContextThemeWrapper applies the MyDialog style; the close button's handler does nothing
        // beyond the default dismiss.
        builder = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialog));

        builder.setMessage(errorMessage);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // close
            }
        });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailField = findViewById(R.id.user);
        passwordField = findViewById(R.id.password);

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Handles the keyboard's Done action and the Enter key, which arrives as IME_NULL.
                // Returning true consumes the event.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        View loginButton = findViewById(R.id.submitButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        formView = findViewById(R.id.userLoginForm);
        progressView = findViewById(R.id.progressView);

        // Hide the logo views while the keyboard is open
        final boolean[] isKeyboardShowing = {false};
        // Uses the same rule as the confirm screen: more than 15% of the root height hidden below
        // the visible frame counts as an open keyboard. The one-element flag makes it react only
        // when the state changes.
        formView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                formView.getWindowVisibleDisplayFrame(r);
                int screenHeight = formView.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.15) {
                    if (!isKeyboardShowing[0]) {
                        isKeyboardShowing[0] = true;
                        setKeyboardVisible(true);
                    }
                } else {
                    if (isKeyboardShowing[0]) {
                        isKeyboardShowing[0] = false;
                        setKeyboardVisible(false);
                    }
                }
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    public class LoginTask extends AsyncTask<Void, Void, JSONObject> {
        private final String email;
        private final String password;
        private final String accountUrl;
        private final String deviceId;

        /**
         * Built on the main thread in attemptLogin, so the device id and base URL are read before
         * doInBackground starts.
         */
        LoginTask(String email, String password) {
            this.email = email;
            this.password = password;

            deviceId = getDeviceId();
            accountUrl = getString(R.string.my_account_url);
        }

        @SuppressLint("HardwareIds")
        private String getDeviceId() {
            return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            HttpClient client = new HttpClient();
            String platform = "17";
            // Produces base/auth/<email>/<32-hex hash>/<android id>/17/, with the email inserted
            // as typed.
            String url = String.format("%s/%s/%s/%s/%s/%s/", accountUrl, "auth", email, password, deviceId, platform);

            String response = client.fetchText(url);
            JSONObject json = null;

            // A null or unparseable response returns null, which onPostExecute treats as a network
            // failure.
            try {
                json = new JSONObject(response);
            } catch (JSONException | NullPointerException ignored) {
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            loginTask = null;

            showProgress(false);

            String status;
            String token;

            try {
                // requireNonNull turns a null response into a NullPointerException that is caught
                // below. Android's JSONObject.getString also returns a JSON boolean as "true" or
                // "false", so status can be compared as text.
                status = Objects.requireNonNull(response).getString("status");
                // content holds the session token on success and the message to show on failure.
                token = Objects.requireNonNull(response).getString("content");

                Log.e("Status", status);

                if (status.equals("true")) {
                    Log.e("status", "true");

                    // Saves "email/token/deviceId/", which ActivityLauncher later splits on "/".
                    String content = String.format("%s/%s/%s/", email, token, deviceId);
                    saveSession(content);

                    Intent intent = new Intent(getApplicationContext(), ActivityConfirm.class);

                    intent.putExtra("user", email);
                    intent.putExtra("token", token);
                    intent.putExtra("deviceID", deviceId);

                    finish(); // set login page unreachable via back button
                    startActivity(intent);
                } else if (status.equals("false")) {
                    Log.e("status", "false");
                    errorMessage = token;
                    showErrorDialog();
                }
            } catch (JSONException | NullPointerException e) {
                Log.e("Json Error", String.valueOf(e));

                errorMessage = getString(R.string.no_network);
                showErrorDialog();
            } catch (IllegalStateException exception) {
                Log.e("IllegalStateException", String.valueOf(exception));
            }
        }

        private void saveSession(String content) {
            // MODE_PRIVATE replaces any earlier content.fdb in the app's private storage. A write
            // failure is only logged, and onPostExecute still goes on to ActivityConfirm.
            try (FileOutputStream out = openFileOutput("content.fdb", MODE_PRIVATE)) {
                // write string data to it
                out.write(content.getBytes());
            } catch (IOException e) {
                Log.e("Error", String.valueOf(e));
            }
        }

        @Override
        protected void onCancelled() {
            // On cancel the guard is cleared so a new attempt can start, and the form is shown
            // again.
            loginTask = null;
            showProgress(false);
        }
    }
}
