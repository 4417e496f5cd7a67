/*
 * Registers this device for push messages whenever its instance ID token is renewed.
 * onTokenRefresh reads the new token, subscribes the device to the "allDevices" topic and hands
 * the token to sendRegistrationToServer. That method rewrites the URL field to carry the token and
 * calls getJson, which sends a GET request. getJson returns the response body for a 200 or 201
 * status and null for any other status or a caught exception. ExecuteAsyncTask wraps the same
 * getJson call for a background thread, with two empty hooks run before the request and after the
 * result.
 */
package bd.gov.rpcl.smartoffice;

import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;
import android.util.Log;
import android.util.MalformedJsonException;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

public class MyFirebseInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";


    /**
     * Request URL shared by sendRegistrationToServer and getJson; it gains a "&token=" suffix on
     * the first refresh, and each later refresh replaces that suffix.
     */
    private String URL = "https://www.office.example/notification/backend/datafeed.php?action=getGenerationData&apiKey=YOUR_API_KEY";

    /**
     * Called if InstanceID token is updated. Subscribes this device to the
     * broadcast topic and registers the new token with the app server.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        FirebaseMessaging.getInstance().subscribeToTopic("allDevices");

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Sends the token to the app server by appending it to the request URL.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // Cutting at "&token=" keeps exactly one token in the query. First call: no suffix is
        // present, so the split yields the whole URL and "&token=abc" is appended. Next refresh
        // with "xyz": the split drops "&token=abc" and "&token=xyz" is added, so the URL never
        // becomes "...&token=abc&token=xyz".
        URL=URL.split("&token=")[0]+"&token="+token;
        // Ten seconds, used for both the connect and the read timeout.
        int timeoutSocket = 10000;
        getJson(timeoutSocket);
    }


    public String getJson(int timeOutmiliseconds)
    {
        try {
            // Log without the query so the API key and token stay out of the log
            Log.i(TAG, "URL:" + URL.split("\\?")[0]);

            URL url = new URL(URL);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-length", "0");
            urlConnection.setUseCaches(false);
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setConnectTimeout(timeOutmiliseconds);
            urlConnection.setReadTimeout(timeOutmiliseconds);
            urlConnection.connect();

            int status = urlConnection.getResponseCode();


            Log.i(TAG, "Status returned"+status);
            // Only 200 and 201 count as success; any other status skips the body and falls through
            // to return null.
            if (status == HttpURLConnection.HTTP_OK || status==HttpURLConnection.HTTP_CREATED) {
                Log.i(TAG, "Retern from URL " + urlConnection.getInputStream());
                Log.i(TAG, "Retern from URL" + urlConnection.getContent());

                BufferedReader bufField = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = "";
                StringBuilder responseLine = new StringBuilder();

                while ((line = bufField.readLine()) != null) {
                    // Each line gets its newline back, so the result ends with "\n" even for a
                    // one-line body.
                    responseLine.append(line+"\n");
                }
                bufField.close();
                return responseLine.toString();
            }


        }  catch(MalformedJsonException malformedJsonException){
        Log.i(TAG, malformedJsonException.getMessage());

    }catch (IOException e)
    { Log.i(TAG,e.getMessage());
    }
    catch (NetworkOnMainThreadException ne)
    { Log.i(TAG,ne.getMessage());
    }

        // Reached on a non-success status or after one of the caught exceptions has been logged.
        return null;
    }

    public class ExecuteAsyncTask extends AsyncTask<String,Integer,String>
    {
        String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hook run on the main thread before the request starts; it is empty here, so a
            // subclass decides what it does.
            OnStartingService();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Any Throwable is swallowed, so response stays null when the call fails; getJson
                // itself already returns null for the errors it handles.
                response = getJson(10000);
            } catch (Throwable e) {
            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // The result, possibly null, goes to the second hook; a JSONException thrown there
                // is printed rather than passed on.
                OnGettingResult(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void OnStartingService(){}
        public void OnGettingResult(String result) throws JSONException {}

    }

}
