/*
 * Lists video conference records fetched as a JSON array from a backend URL, and opens a record's
 * meeting link when its row is tapped. onCreate prepares the RecyclerView and starts
 * ExecuteAsyncTask. Its doInBackground calls getJson off the main thread, and its onPostExecute
 * turns each array element into a Record, stores them in the records field and sets a new Adapter
 * over that list. Row binding and tap handling both index into that one list, so the topic shown
 * and the link opened for a position belong to the same record.
 */
package bd.gov.rpcl.smartoffice;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.MalformedJsonException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoConferenceActivity extends AppCompatActivity {

    private final String TAG = "ACT_HAS";

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Replaced with a new list each time a fetch completes and passed by reference to the Adapter;
     * it is null until the first onPostExecute.
     */
    private List<Record> records;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_conference);

        recyclerView = findViewById(R.id.rvVC);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(getApplicationContext(),
                DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.divider_md));
        recyclerView.addItemDecoration(divider);

        ExecuteAsyncTask task = new ExecuteAsyncTask();
        task.execute("https://www.office-notify.example/notification/backend/datafeed.php?action=getHAS&apiKey=YOUR_API_KEY");
    }

    /**
     * Reads the whole body line by line, adding a newline after each, when the status is 200 or
     * 201, and returns null for other statuses or I/O errors. The single timeout value bounds both
     * the connect and the read, which is 10000 ms each for the task's call. The method blocks, so
     * it belongs on a background thread.
     */
    public String getJson(String strUrl, int timeout) {
        String output = null;
        try {
            URL url = new URL(strUrl);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setRequestProperty("Content-length", "0");
            c.setUseCaches(false);
            c.setAllowUserInteraction(false);
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.connect();
            int status = c.getResponseCode();

            Log.i(TAG, "Status returned" + status);
            // With no default case, any other status such as 404 or 500 leaves output as null.
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    Log.i(TAG, "Retirn from URL " + c.getInputStream());
                    Log.i(TAG, "Retrn from URL" + c.getContent());

                    BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();

                    output = sb.toString();
                    break;
            }
        } catch (MalformedJsonException ex) {
            Log.i(TAG, ex.getMessage());
            output = null;
        } catch (IOException ex) {
            Log.i(TAG, ex.getMessage());
            output = null;
        } catch (NetworkOnMainThreadException ex) {
            Log.i(TAG, ex.getMessage());
            output = null;
        }
        return output;
    }

    /**
     * Holds one conference entry exactly as the server's JSON strings; all five keys must be
     * present for an element to become a Record. Its private constructor confines creation to this
     * activity's code.
     */
    public static class Record {

        public String topic;
        public String startTime;
        public String meetingID;
        public String password;
        public String meetingLink;

        private Record(String topic, String startTime, String meetingID, String password, String meetingLink) {
            this.topic = topic;
            this.startTime = startTime;
            this.meetingID = meetingID;
            this.password = password;
            this.meetingLink = meetingLink;
        }
    }

    public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        /**
         * Stored by reference, not copied, so the adapter reads the same list that onPostExecute
         * filled.
         */
        private List<Record> mDataSet;

        /**
         * Provide a reference to the views for each data item.
         * Complex data items may need more than one view per item, and
         * you provide access to all the views for a data item in a view holder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTopic;

            public ViewHolder(View view) {
                super(view);
                // Define click listener for the ViewHolder's View

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Element " + getAdapterPosition() + " clicked.");
                        // getAdapterPosition is evaluated when the tap happens, so the record
                        // looked up matches the row's current position in mDataSet.
                        Record record = mDataSet.get(getAdapterPosition());
                        Log.d(TAG, "Topic:" + record.topic);
                        try {

                            // The link string is parsed as a URI and sent to any app that handles
                            // ACTION_VIEW for it; if none exists, the catch below turns the
                            // exception into a toast.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(record.meetingLink));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), "No application can handle this request."
                                    + " Please install a web browser", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                });

                tvTopic = view.findViewById(R.id.tvTopic);
            }

            public TextView getTvTopic() {
                return tvTopic;
            }
        }

        /**
         * Initialize the dataset of the Adapter.
         *
         * @param dataSet list of records to populate views to be used
         * by RecyclerView.
         */
        public Adapter(List<Record> dataSet) {
            mDataSet = dataSet;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public Adapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Create a new view, which defines the UI of the list item
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.text_row_vc, viewGroup, false);

            // Each holder attaches its click listener once in its constructor, so rebinding a
            // recycled row does not add listeners.
            return new Adapter.ViewHolder(view);
        }

        // Bind a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(Adapter.ViewHolder viewHolder, final int position) {

            Log.d(TAG, "Report: " + position + " set.");
            Record record = mDataSet.get(position);
            // The row shows the topic alone; meetingLink is read on tap.
            viewHolder.getTvTopic().setText(record.topic);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataSet.size();
        }
    }

    public class ExecuteAsyncTask extends AsyncTask<String, Void, String> {
        String url;
        String exceptionMessage = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                url = params[0];
                // Unchecked exceptions from getJson end here as null, so onPostExecute sees either
                // a response body or null.
                return getJson(url, 10000);
            } catch (Exception e) {
                exceptionMessage = String.format("Detection failed: %s", e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // The list is replaced before the null check, so a failed fetch empties the field
            // while the adapter from an earlier success stays on screen.
            records = new ArrayList<Record>();

            if (s != null) {
                Log.i(TAG, "result:" + s);

                try {
                    JSONArray arr = new JSONArray(s);
                    String topic = null, startTime = null, meetingID = null, password = null, meetingLink = null;

                    // A missing key makes getString throw and stops the loop at that element,
                    // keeping the records already added. For example, five elements with the
                    // fourth lacking password give three rows. A non-array response fails at the
                    // JSONArray constructor and yields no rows.
                    for (int w = 0; w < arr.length(); w++) {
                        JSONObject objNew = arr.getJSONObject(w);

                        topic = objNew.getString("topic");
                        startTime = objNew.getString("startTime");
                        meetingID = objNew.getString("meetingID");
                        password = objNew.getString("password");
                        meetingLink = objNew.getString("meetingLink");

                        records.add(new Record(topic, startTime, meetingID, password, meetingLink));
                    }

                } catch (JSONException jsonException) {
                    Log.i(TAG, "onPostExecute error:" + jsonException.getMessage());
                }

                // A new Adapter on every non-null response makes the view bind to this fetch's
                // list rather than an earlier one.
                adapter = new Adapter(records);
                recyclerView.setAdapter(adapter);

            }
        }
    }
}
