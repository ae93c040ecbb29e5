/*
 * Fetches the body of a URL over HTTP and returns it as one string, or null when an IOException
 * occurs. get sets the static requestMethod field to GET and then calls fetchText, which sends
 * whatever method that field holds. Because the field is static, every instance shares that
 * setting.
 */
package net.melvanix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpClient {

    private static String requestMethod = "GET";

    String get(String... urls) {
        requestMethod = "GET";
        return fetchText(urls);
    }

    String fetchText(String... params) {
        // Only the first argument is used and any extra URLs are ignored. Calling with no argument
        // throws ArrayIndexOutOfBoundsException, which the IOException catch does not handle.
        String urlString = params[0];
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(requestMethod);

            // Both timeouts are 15000 ms, that is 15 seconds each.
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.connect();

            InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
            //Create a new buffered reader and String Builder
            BufferedReader reader = new BufferedReader(streamReader);
            StringBuilder stringBuilder = new StringBuilder();

            //Check if the line we are reading is not null
            String inputLine;
            // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
            while ((inputLine = reader.readLine()) != null) {
                stringBuilder.append(inputLine);
            }
            //Close our InputStream and Buffered reader
            reader.close();
            streamReader.close();
            return stringBuilder.toString();

        } catch (IOException e) {
            // A connect, read or HTTP error-status failure ends here, and callers treat the null
            // result as having no network.
            return null;
        }
    }
}
