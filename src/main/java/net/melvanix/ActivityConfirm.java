/*
 * Checks a confirmation code typed by the user against a remote validation endpoint and, on
 * success, moves on to ActivityMain. onCreate stores the user, token and device id extras and
 * wires the submit button to attemptConfirm. attemptConfirm shows the spinner and starts
 * ValidateCodeTask for any non-empty code. The task's doInBackground runs off the main thread and
 * writes errorMessage. onPostExecute then runs on the main thread and either finishes this screen
 * and opens ActivityMain, or shows that message on the code field.
 */
package net.melvanix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityConfirm extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Holds the task while a validation request is running; onPostExecute and onCancelled set it
     * back to null.
     */
    private ValidateCodeTask validateTask = null;
    private EditText codeField;
    private View formView;
    private View progressView;
    private String userName;
    private String token;
    private String deviceId;
    private String phoneNumber;
    /**
     * Shared between the task's two halves: doInBackground writes the server's content text or the
     * no-network text, and onPostExecute reads it.
     */
    private String errorMessage;

    /**
     * Swaps the form and the spinner. Each view's visibility is set before its fade starts and set
     * again in onAnimationEnd, so it ends as VISIBLE or GONE. Below HONEYCOMB_MR2 only the
     * visibility changes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Returns the Settings.Secure ANDROID_ID string, which is placed in the validation URL.
     */
    @SuppressLint("HardwareIds")
    private String getAndroidDeviceId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The only local check is that the code is non-empty. focusView is always set whenever cancel
     * becomes true, so requestFocus never runs on null.
     */
    private void attemptConfirm() {
        View focusView = null;
        boolean cancel = false;
        String code = codeField.getText().toString();

        if (TextUtils.isEmpty(code)) {
            codeField.setError(getString(R.string.error_field_required));
            focusView = codeField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The spinner is shown before the task starts; onPostExecute or onCancelled hides it
            // again.
            showProgress(true);
            validateTask = new ValidateCodeTask(code);
            validateTask.execute((Void) null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These extras are kept only so they can be forwarded unchanged to ActivityMain after a
        // successful check.
        Intent intent = getIntent();
        userName = intent.getStringExtra("user");
        token = intent.getStringExtra("token");
        deviceId = intent.getStringExtra("deviceID");

        setContentView(R.layout.activity_confirm);

        codeField = findViewById(R.id.code);

        View submitButton = findViewById(R.id.submitButton);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptConfirm();
            }
        });

        // Hide the logo views while the keyboard is open
        formView = findViewById(R.id.userConfirmForm);
        progressView = findViewById(R.id.progressView);

        // A one-element array lets the anonymous listener change a flag captured as final. The
        // flag makes setKeyboardVisible run only when the keyboard state flips, not on every
        // layout pass.
        final boolean[] isKeyboardShowing = {false};
        formView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        formView.getWindowVisibleDisplayFrame(r);
                        int screenHeight = formView.getRootView().getHeight();
                        // Height of the root view below the visible frame. With a 2000 px root and
                        // a visible bottom of 1200, this gives 800, which is above 300 (15%), so
                        // the keyboard counts as open. A bottom of 1950 gives 50, which counts as
                        // closed.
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
                }
        );
    }

    public void setKeyboardVisible(boolean visible) {

        findViewById(R.id.logoView).setVisibility(visible ? View.GONE : View.VISIBLE);
        findViewById(R.id.ongameView).setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @SuppressLint("StaticFieldLeak")
    public class ValidateCodeTask extends AsyncTask<Void, Void, Boolean> {
        private final String code;

        ValidateCodeTask(String code) {
            this.code = code;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Builds a path such as base/validate/u1/1234/<android id>/17/, with the user name and
            // code inserted as typed.
            String validateUrl = getString(R.string.my_account_url) + "/validate/";
            String platformCode = "17";
            String url = validateUrl + userName + "/" + code + "/" + getAndroidDeviceId() + "/" + platformCode + "/";
            HttpClient client = new HttpClient();

            // A null or non-JSON response lands in the catch below, so status stays false and the
            // no-network text becomes the error.
            String response = client.fetchText(url);
            boolean status = false;

            try {
                JSONObject json = new JSONObject(response);

                // If status parses but content is missing, status keeps its parsed value while
                // errorMessage becomes the no-network text.
                status = json.getBoolean("status");
                errorMessage = json.getString("content");
            } catch (JSONException | NullPointerException e) {
                errorMessage = getString(R.string.no_network);
            }

            return status;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            validateTask = null;
            showProgress(false);

            // doInBackground always returns a boolean, so unboxing here cannot hit null.
            if (success) {
                Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                intent.putExtra("user", userName);
                intent.putExtra("token", token);
                intent.putExtra("deviceID", deviceId);
                intent.putExtra("phoneNumber", phoneNumber);

                finish(); // set this page unreachable via back button
                startActivity(intent);
            } else {
                // Shows either the server's content message or the no-network text as the field
                // error.
                codeField.setError(errorMessage);
                codeField.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            // On cancel only the spinner is hidden; no error is shown.
            validateTask = null;
            showProgress(false);
        }
    }
}
