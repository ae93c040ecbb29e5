/*
 * Displays a code that the account server returns, with a countdown and a progress bar, and
 * fetches a new code when the time runs out. onCreateView reads the credentials from the
 * activity's intent, starts a TokenTask, and registers for messaging. On success, TokenTask stores
 * the expiration in mExpiration and then starts the timer and the animation, both of which read
 * that field. When the timer finishes, it restarts itself and fires another TokenTask. The
 * lifecycle callbacks cancel the timer, and onResume rebuilds it.
 */
package net.melvanix;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenFragment extends Fragment {

    private View rootView;
    private CountDownTimer countDownTimer;
    private ObjectAnimator progressAnimator;
    private String user, token, deviceId, deviceModel, accountUrl;
    /**
     * mExpiration holds seconds and is -1 until the first successful response.
     */
    private int clientType, sdkVersion, mExpiration = -1;
    private TokenTask task;


    /**
     * Each call builds a new task from the current field values, because an AsyncTask can be
     * executed only once.
     */
    private void startTokenTask() {
        task = new TokenTask(rootView, accountUrl, user, token, deviceId, clientType, deviceModel, sdkVersion);
        task.execute((Void) null);
    }


    /**
     * Detaching and then attaching the fragment destroys and recreates its view. onCreateView then
     * runs again, starting a fresh TokenTask and subscription.
     */
    private void refreshFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.detach(this);
        ft.attach(this);
        ft.commit();
    }


    /**
     * Declared as an inner class so that onPostExecute can reach the fragment's fields and
     * methods.
     */
    @SuppressLint("StaticFieldLeak")
    public class TokenTask extends AsyncTask<Void, Void, JSONObject> {

        private final String accountUrl, user, token, deviceId, deviceModel;
        private final int clientType, sdkVersion;
        private final View view;

        TokenTask(View view, String accountUrl, String user, String token, String deviceId, int clientType, String deviceModel, int sdkVersion) {
            this.view = view;
            this.user = user;
            this.token = token;
            this.deviceId = deviceId;
            this.clientType = clientType;
            this.deviceModel = deviceModel;
            this.sdkVersion = sdkVersion;
            this.accountUrl = accountUrl;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            HttpClient httpClient = new HttpClient();
            // Example: <accountUrl>/code/<user>/<token>/<deviceId>/17/<manufacturer
            // model>/<sdk>/-/. The space in deviceModel is inserted as it is.
            String url = String.format("%s/%s/%s/%s/%s/%s/%s/%s/-/", accountUrl, "code", user, token, deviceId, clientType, deviceModel, sdkVersion);
            String textResponse = httpClient.fetchText(url);
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(textResponse);
            } catch (JSONException | NullPointerException ignored) {
            }
            // Stays null when the fetch failed or the body is not a JSON object.
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            task = null;

            try {
                // requireNonNull turns a failed fetch into a NullPointerException, which goes to
                // the same catch as bad JSON. A reply without "content" also lands there, because
                // that field is read before status is checked.
                String status = Objects.requireNonNull(jsonObject).getString("status");
                String content = jsonObject.getString("content");
                Log.e("Status", status);

                // status is compared as a string, so any value other than "true" or "false" leaves
                // the screen unchanged.
                if (status.equals("true")) {

                    // Access tokens JSON
                    Integer expiration = jsonObject.getInt("expiration");
                    Log.e("Expiration", String.valueOf(expiration));

                    TextView tokenView = view.findViewById(R.id.tokenView);
                    tokenView.setText(content);

                    // This assignment must come before startCountDown and startProgressAnimation,
                    // because both of them read mExpiration.
                    mExpiration = expiration;
                    startCountDown();
                    startProgressAnimation();

                } else if (status.equals("false")) {
                    // Not Authorized Response
                    Intent loginIntent = new Intent(Objects.requireNonNull(getActivity()).getApplicationContext(), ActivityLogin.class);
                    // The "false" status leads to opening the login activity and finishing the
                    // host activity, which closes this screen.
                    startActivity(loginIntent);
                    getActivity().finish();
                }

            } catch (JSONException | NullPointerException | IllegalStateException e) {

                // The Snackbar is shown inside its own try, so an IllegalStateException raised
                // here is only logged.
                try {
                    Log.e("Json Error", String.valueOf(e));
                    Snackbar snackbar = Snackbar.make(rootView, R.string.no_network_toast, Snackbar.LENGTH_LONG);
                    snackbar.setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Network Failed/No response
                            if (countDownTimer != null) {
                                // Cancelling first stops the old timer's onFinish from firing a
                                // second TokenTask next to the one in the rebuilt view.
                                countDownTimer.cancel();
                            }
                            refreshFragment();
                        }
                    });
                    snackbar.show();

                } catch (IllegalStateException exception) {
                    Log.e("IllegalStateException", String.valueOf(exception));
                }
            }
        }
    }


    private void startProgressAnimation() {
        // The bar ends at 30000 and starts at 30000 minus the remaining milliseconds. For example,
        // an expiration of 20 gives a duration of 20000 and a start of 10000, so the bar animates
        // from 10000 to 30000 over 20 s.
        int fullY = 30000, mDuration = mExpiration * 1000, startY = fullY - mDuration;

        // A negative duration, such as when mExpiration is still -1, is replaced by 30000 ms.
        if (mDuration < 0) {
            mDuration = fullY;
        }

        Log.e("------------- Duration", String.valueOf(mDuration));
        Log.e("------------- Start", String.valueOf(startY));

        ProgressBar progressBar = rootView.findViewById(R.id.progressbar);
        // ObjectAnimator drives the bar through its "progress" property, which calls setProgress
        // on each frame.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", startY, fullY);
        progressAnimator.setDuration(mDuration);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();
    }


    private void startCountDown() {

        Log.e(">>>>>>", "startCountDown");
        Log.wtf("mExpiration", String.valueOf(mExpiration));

        final TextView timerView = rootView.findViewById(R.id.timerView);
        // The timer falls back to 30 seconds until a positive expiration has been received.
        final int seconds = mExpiration > 0 ? mExpiration : 30;

        // Cancelling the previous timer keeps only one running, so repeated calls do not double
        // the ticks or the fetches.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        countDownTimer = new CountDownTimer((seconds * 1000), 1000) {

            @Override
            @SuppressLint("DefaultLocale")
            public void onTick(long millisUntilFinished) {
                try {
                    // getString and getResources throw IllegalStateException once the fragment is
                    // detached, so a late tick is logged instead of crashing.
                    Log.wtf("--", String.format("%s %d", getString(R.string.updating_in), millisUntilFinished / 1000));
                    timerView.setText(String.format("%d", millisUntilFinished / 1000));
                    timerView.setTextColor(getResources().getColor(R.color.colorLogo));
                } catch (IllegalStateException e) {
                    Log.w("Error", String.valueOf(e));
                }
            }

            @Override
            public void onFinish() {
                // start() reruns this timer with the seconds it captured when it was built. The
                // new TokenTask's onPostExecute then calls startCountDown, which cancels this
                // timer and builds one from the fresh expiration.
                start(); // Start all over again
                startProgressAnimation();
                startTokenTask();
            }

        }.start();
    }


    /**
     * Subscribes to the topic "all". When the instance ID arrives asynchronously, its token is
     * sent together with the user's credentials through NotifyTokenTask.
     */
    private void subscribeToTopic() {

        FirebaseMessaging.getInstance().subscribeToTopic("all");
        Log.e("Subscribed", "/topics/all");

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.e("subscribe", "getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                String token = Objects.requireNonNull(task.getResult()).getToken();

                // The local variable token is the messaging token and shadows the field, so the
                // fragment's own token is named through TokenFragment.this.
                new StorageActivity.NotifyTokenTask(accountUrl, user, TokenFragment.this.token, token).execute((Void) null);
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(">>>>>>", "onDestroy");
        // Cancelling stops ticks from writing to timerView after the fragment is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(">>>>>>", "onDestroyView");
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }


    @Override
    public void onPause() {
        Log.e(">>>>>>", "onPause");
        super.onPause();
        // onResume rebuilds the timer and the animation from mExpiration, so after a pause the
        // countdown starts again from the full expiration, not from the time that was left.
        if (progressAnimator != null) {
            progressAnimator.pause();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }


    @Override
    public void onResume() {
        Log.e(">>>>>>", "onResume");
        super.onResume();
        Log.e("countDownTimer", String.valueOf(countDownTimer));
        // Only rebuilds when a timer already exists, which means at least one successful
        // TokenTask. On the first resume the field is still null, and TokenTask starts the timer
        // itself.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            startCountDown();
            startProgressAnimation();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.e(">>>>>>", "onCreateView");

        Intent intent = Objects.requireNonNull(getActivity()).getIntent();
        // A missing extra is null and appears as the text "null" in the request URL.
        user = intent.getStringExtra("user");
        token = intent.getStringExtra("token");
        deviceId = intent.getStringExtra("deviceID");
        clientType = 17;
        deviceModel = Build.MANUFACTURER + ' ' + Build.MODEL;
        sdkVersion = Build.VERSION.SDK_INT;

        accountUrl = getString(R.string.my_account_url);
        rootView = inflater.inflate(R.layout.fragment_token, container, false);

        // rootView is assigned before the task starts, so onPostExecute can find its views.
        startTokenTask();
        subscribeToTopic();

        TextView userView = rootView.findViewById(R.id.userIDView);
        userView.setText(user);
        userView.setTextColor(getResources().getColor(R.color.colorLogo));


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e(">>>>>>", "onActivityCreated");
        Log.e("onCreate", String.valueOf(savedInstanceState));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(">>>>>>", "onCreate");
        Log.e("onCreate", String.valueOf(savedInstanceState));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.e(">>>>>>", "onSaveInstanceState");
    }
}
