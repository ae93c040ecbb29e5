/*
 * Stores the app's JSON data in the context's private files directory and runs the network tasks
 * that refresh it. readContent and loadJsonFile each read only the first line of a file, and
 * saveJsonFile writes a JSONArray as a single line, so the readers and the writer agree on the
 * format. Each AsyncTask builds a URL, fetches text through HttpClient on a background thread, and
 * parses it. Then onPostExecute, on the UI thread, saves the result, shows a Snackbar, or tells
 * the hosting TaskListener that it finished. NotificationsTask depends on the credentials line
 * that readContent returns.
 */
package net.melvanix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("Registered")
public class StorageActivity extends Activity {

    /**
     * The static readers use this context whenever their context argument is null.
     */
    static StorageActivity currentActivity;

    /**
     * Returns "" when content.fdb is missing or unreadable, and null when the file is empty,
     * because readLine returns null at end of stream. NotificationsTask expects the line to have
     * the form user/token.
     */
    public static String readContent(Context context) {
        context = context == null ? currentActivity : context;
        String ret = "";
        try {
            File path = context.getFilesDir();
            File file = new File(path, "content.fdb");
            FileInputStream inputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            ret = bufferedReader.readLine();
            bufferedReader.close();
        } catch (IOException ignored) {
        }
        return ret;
    }

    /**
     * Any IOException, JSONException or NullPointerException, including the one from a null
     * context with no currentActivity, yields an empty JSONArray, so callers never receive null.
     */
    public static JSONArray loadJsonFile(Context context, String file) {
        JSONArray jsonArray;
        context = context == null ? currentActivity : context;
        try {
            File path = Objects.requireNonNull(context.getFilesDir());
            File readFrom = new File(path, file);

            FileInputStream inputStream = new FileInputStream(readFrom);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            // Reading one line is enough because saveJsonFile writes the whole array with no line
            // breaks.
            String savedJsonString = bufferedReader.readLine();
            bufferedReader.close();

            Log.e("loadJsonFile", file);
            jsonArray = new JSONArray(savedJsonString);

        } catch (IOException | JSONException | NullPointerException e) {
            Log.e("loadJsonFile", String.valueOf(e));
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    /**
     * MODE_PRIVATE replaces any existing contents of the file, and try-with-resources closes the
     * stream. A write failure is only logged. Unlike the readers, this method has no fallback for
     * a null context.
     */
    public static void saveJsonFile(Context context, JSONArray jsonArray, String file) {
        try (FileOutputStream store = Objects.requireNonNull(context.openFileOutput(file, Context.MODE_PRIVATE))) {
            store.write(jsonArray.toString().getBytes());

            Log.e("saveJsonToFile", file);

        } catch (IOException e) {
            Log.e("saveJsonToFile", String.valueOf(e));
        }
    }

    /**
     * Downloads the notification history for the stored credentials, saves it to
     * notify_history_list.fdb, and then notifies the host. The context passed in must implement
     * TaskListener, or the constructor's cast throws ClassCastException.
     */
    @SuppressLint("StaticFieldLeak")
    public static class NotificationsTask extends AsyncTask<Void, Void, JSONArray> {

        private Context context;
        private String accountUrl, fileName;
        private TaskListener listener;

        NotificationsTask(Context mContext) {
            accountUrl = mContext.getResources().getString(R.string.my_account_url);
            fileName = "notify_history_list.fdb";
            context = mContext;
            listener = (TaskListener) mContext;
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            Log.e("Task", "GetNotificationsTask");
            // A null result from an empty file is turned into "", so a missing file and an empty
            // file both skip the request.
            String content = readContent(context);

            if (content == null) {
                content = "";
            }

            if (!content.equals("")) {
                // For example, "u1/t9" gives user "u1" and token "t9", and anything after a second
                // slash is ignored. A line with no slash makes credentials[1] throw
                // ArrayIndexOutOfBoundsException.
                String[] credentials = content.split("/");
                String user = credentials[0];
                String token = credentials[1];

                HttpClient httpClient = new HttpClient();
                // Example: <accountUrl>/notify-history/u1/t9/.
                String url = String.format("%s/%s/%s/%s/", accountUrl, "notify-history", user, token);
                String textResponse = httpClient.fetchText(url);
                // Stays null when the fetch returned null or the body is not a JSON array, and
                // onPostExecute reads null as no network.
                JSONArray jsonArray = null;

                try {
                    jsonArray = new JSONArray(textResponse);
                } catch (JSONException | NullPointerException ignored) {
                }
                // Without credentials, the else branch returns an empty array, and onPostExecute
                // saves it, leaving the history file as "[]".
                return jsonArray;
            } else
                return new JSONArray();
        }

        @Override
        @SuppressLint("ResourceAsColor")
        protected void onPostExecute(JSONArray jsonArray) {
            Log.e("GetNotificationsTask", String.valueOf(jsonArray));
            if (jsonArray == null) {
                Log.e("Error", "No Network");
            } else {
                Log.e("Task 2", String.valueOf(jsonArray.length()));
                saveJsonFile(context, jsonArray, fileName);
            }
            // The listener is called on both branches, so the host learns that the task finished
            // even when it failed.
            listener.onTaskFinished("GetNotificationsTask");
        }
    }

    /**
     * Sends the messaging token to the server with a GET request. No onPostExecute is overridden,
     * so the parsed reply is not acted on.
     */
    @SuppressLint("StaticFieldLeak")
    public static class NotifyTokenTask extends AsyncTask<Void, Void, JSONObject> {

        private final String baseUrl, user, token, messagingToken;

        NotifyTokenTask(String baseUrl, String user, String token, String messagingToken) {
            this.user = user;
            this.token = token;
            this.messagingToken = messagingToken;
            this.baseUrl = baseUrl;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonResult = null;
            try {
                HttpClient httpClient = new HttpClient();
                // Example: <baseUrl>/notify-token/<user>/<token>/<messaging token>/.
                String url = String.format("%s/%s/%s/%s/%s/", baseUrl, "notify-token", user, token, messagingToken);
                // Going through get also resets the shared request method to GET.
                String textResponse = httpClient.get(url);
                // A null response from a failed fetch leads to a NullPointerException, which the
                // catch below logs, leaving jsonResult null.
                Log.e("result", textResponse);
                jsonResult = new JSONObject(textResponse);
            } catch (JSONException | NullPointerException e) {
                Log.e("Json Error", String.valueOf(e));
            }
            return jsonResult;
        }
    }

    /**
     * Fetches one status object for id and saves it to fileName as a one-element array, or shows
     * the no-network Snackbar on view when the fetch fails.
     */
    @SuppressLint("StaticFieldLeak")
    public static class StatusViewTask extends AsyncTask<Void, Void, JSONObject> {

        private Context context;
        private View view;
        private String statusViewUrl, fileName;

        StatusViewTask(Context context, View view, String fileName, String id) {
            // The status_view_url resource is a format string, and the id is substituted into it.
            statusViewUrl = String.format(context.getResources().getString(R.string.status_view_url), id);
            this.fileName = fileName;
            this.context = context;
            this.view = view;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            long unixTime = System.currentTimeMillis() / 1000;
            HttpClient httpClient = new HttpClient();
            // Appends the current Unix time in seconds after "&", so a time of 1234 gives
            // <statusViewUrl>&1234, and requests made in different seconds use different URLs.
            String url = String.format("%s&%s", statusViewUrl, unixTime);
            Log.e("url", url);

            String textResponse = httpClient.fetchText(url);
            JSONObject jsonObject = null;

            try {
                jsonObject = new JSONObject(textResponse);
            } catch (JSONException | NullPointerException ignored) {
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            Log.e("GetStatusViewTask", String.valueOf(jsonObject));
            if (jsonObject == null) {
                Snackbar.make(view, R.string.no_network_toast, Snackbar.LENGTH_LONG).show();
            } else {
                JSONArray jsonArray = new JSONArray();
                // Wrapping the object in an array lets loadJsonFile, which parses only arrays,
                // read the file back.
                jsonArray.put(jsonObject);
                saveJsonFile(context, jsonArray, fileName);
            }
        }
    }

    /**
     * Fetches the status list, saves it to status_list.fdb, and reports completion under the name
     * "GetStatusViewTask" whether or not the fetch succeeded.
     */
    @SuppressLint("StaticFieldLeak")
    public static class StatusListTask extends AsyncTask<Void, Void, JSONArray> {

        private Context context;
        private TaskListener listener;
        private String statusListUrl, fileName;

        StatusListTask(Context context) {
            statusListUrl = context.getResources().getString(R.string.status_list_url);
            fileName = "status_list.fdb";
            this.context = context;
            // The context must implement TaskListener, or this cast throws ClassCastException.
            listener = (TaskListener) context;
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            Log.e("Task", "GetStatusListTask");
            long unixTime = System.currentTimeMillis() / 1000;
            HttpClient httpClient = new HttpClient();
            String url = String.format("%s&%s", statusListUrl, unixTime);
            Log.e("url", url);

            String textResponse = httpClient.fetchText(url);
            JSONArray jsonArray = null;

            try {
                jsonArray = new JSONArray(textResponse);
            } catch (JSONException | NullPointerException ignored) {
            }
            return jsonArray;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            Log.e("GetStatusViewTask", String.valueOf(jsonArray));
            if (jsonArray == null) {
                Log.e("Error", "No Network");
            } else {
                saveJsonFile(context, jsonArray, fileName);
            }
            listener.onTaskFinished("GetStatusViewTask");
        }
    }
}
