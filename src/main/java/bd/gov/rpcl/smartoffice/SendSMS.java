/*
 * Sends the text typed in the etMSG field to a fixed backend URL as a URL-encoded msg query
 * parameter over an HTTP GET. The click handler builds the request and hands it to
 * ExecuteAsyncTask. That task disables the send button, runs the request off the main thread, then
 * reports whether a response body came back and enables the button again. The button field is
 * shared between the activity and the task, so onCreate must have run before any task starts.
 */
package bd.gov.rpcl.smartoffice;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SendSMS extends AppCompatActivity {

    private final String TAG = "SendSMS";
    /**
     * The base request already carries a query string, which is why the message is appended with &
     * rather than ?.
     */
    private String url = "https://www.office-notify.example/notification/backend/datafeed.php?action=sendSMS&apiKey=YOUR_API_KEY";

    Button btnSendSMS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_sms);

        btnSendSMS = findViewById(R.id.btnSendSMS);
        btnSendSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView etMsg = findViewById(R.id.etMSG);
                String msg = etMsg.getText().toString();

                Log.i(TAG, msg);
                try {
                    // URLEncoder uses form encoding, so "hi there" becomes "hi+there" and the
                    // request ends with &msg=hi+there; if UTF-8 were unavailable the raw text
                    // would be appended unchanged.
                    msg = URLEncoder.encode(msg, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.i(TAG, e.getMessage());
                }
                // Build the request from the base URL so repeated sends don't stack message parameters
                String requestUrl = url + "&msg=" + msg;
                Log.i(TAG, msg);

                ExecuteAsyncTask task = new ExecuteAsyncTask();
                task.execute(requestUrl);
                // This toast appears as soon as the task is queued, before any response arrives;
                // the real outcome is reported later by onPostExecute.
                Toast.makeText(getApplicationContext(), "Submitted", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public class ExecuteAsyncTask extends AsyncTask<String, Void, String> {
        String exceptionMessage = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling the button here, on the main thread before doInBackground starts, keeps
            // the user from queuing another send until onPostExecute re-enables it.
            btnSendSMS.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url1 = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url1.openConnection();
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();
                // Only 200 and 201 count as success; any other status returns null, which
                // onPostExecute reports as not sent.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                    Log.i(TAG, "Retrive from URL " + urlConnection.getInputStream());
                    Log.i(TAG, "Retrive from URL" + urlConnection.getContent());

                    StringBuilder builder = new StringBuilder();
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine = "";

                    while ((inputLine = bReader.readLine()) != null) {
                        builder.append(inputLine + "\n");
                    }
                    bReader.close();
                    // An empty body still yields a non-null empty string, so a 200 with no content
                    // is reported as sent.
                    return builder.toString();
                } else {
                    return null;
                }
            } catch (IOException ioException) {
                Log.i(TAG, "IO Error: " + ioException.getMessage());
                return null;
            } catch (NetworkOnMainThreadException ex) {
                Log.i(TAG, "network error: " + ex.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            Toast.makeText(getApplicationContext(), s != null ? "Message Sent done" : "Message not sent", Toast.LENGTH_LONG).show();
            btnSendSMS.setEnabled(true);
        }
    }
}
