/*
 * Shows a list of staff meetings fetched as a JSON array from a backend URL, and opens a meeting's
 * minutes link when its row is tapped. onCreate sets up the RecyclerView and starts
 * ExecuteAsyncTask. Its doInBackground calls getJson off the main thread, and its onPostExecute
 * parses each array element into a Meeting, stores the list in the meetings field and installs a
 * new Adapter over it. The Adapter and its ViewHolders read that same list, so the row shown at a
 * position and the meeting opened on tap come from one shared list.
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

public class StaffMeeting extends AppCompatActivity {

    private final String TAG = "ACT_SM";

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Rebuilt from scratch on every completed fetch and handed by reference to the Adapter; it
     * stays null until the first onPostExecute runs.
     */
    private List<Meeting> meetings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_meeting);

        recyclerView = findViewById(R.id.rvStaffMeeting);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(getApplicationContext(),
                DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.divider_md));
        recyclerView.addItemDecoration(divider);

        ExecuteAsyncTask task = new ExecuteAsyncTask();
        task.execute("https://www.office-notify.example/notification/backend/datafeed.php?action=getStaffMeeting2&apiKey=YOUR_API_KEY");
    }

    /**
     * Returns the full response body, with a newline after each line, when the server answers 200
     * or 201, and null for any other status or for an I/O failure. The timeout applies to both
     * connecting and reading, so the task's call waits up to 10000 ms for each. It blocks on the
     * network and must run off the main thread.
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
            // The switch has no default, so statuses such as 404 or 500 fall through with output
            // still null.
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

    public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        private  RecyclerView recyclerView;
        private List<Meeting> mDataSet;

        /**
         * Provide a reference to the views for each data item.
         * Complex data items may need more than one view per item, and
         * you provide access to all the views for a data item in a view holder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvSmTitle;

            public ViewHolder(View view) {
                super(view);
                // Define click listener for the ViewHolder's View

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Element " + getAdapterPosition() + " clicked.");
                        // The position is read at click time rather than captured at bind time, so
                        // the tap follows the row's current place in mDataSet.
                        Meeting meeting = mDataSet.get(getAdapterPosition());
                        Log.d(TAG, "Title:" + meeting.smTitle);
                        try {

                            // smMinutes is parsed as a URI and handed to whatever app handles
                            // ACTION_VIEW for it; when none exists, the catch below shows a toast
                            // instead of letting the exception end the activity.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(meeting.smMinutes));
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), "No application can handle this request."
                                    + " Please install a web browser", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                });

                tvSmTitle = view.findViewById(R.id.tvSmTitle);
            }

            public TextView getTvSmTitle() {
                return tvSmTitle;
            }
        }

        /**
         * Initialize the dataset of the Adapter.
         *
         * @param dataSet list of meetings to populate views to be used
         * by RecyclerView.
         */
        public Adapter(List<Meeting> dataSet) {
            // Keeps the caller's list itself rather than a copy, so getItemCount and binding
            // reflect that list as it stands.
            mDataSet = dataSet;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public Adapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Create a new view, which defines the UI of the list item
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.text_row_sm, viewGroup, false);

            // Each holder registers its click listener in its constructor, so the listener is set
            // once per inflated row rather than on every bind.
            return new Adapter.ViewHolder(view);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(Adapter.ViewHolder viewHolder, final int position) {

            // Get element from your dataset at this position and replace the
            // contents of the view with that element
            Log.d(TAG, "Staffmeeting: " + position + " set.");
            Meeting meeting = mDataSet.get(position);
            // The row shows the title alone; smMinutes is read later by the click handler.
            viewHolder.getTvSmTitle().setText(meeting.smTitle);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataSet.size();
        }
    }

    /**
     * Holds one element of the JSON array, with each value kept as the string the server sent. Its
     * constructor is private, so instances come from the parsing in onPostExecute of the enclosing
     * activity.
     */
    public static class Meeting {

        public String smTitle;
        public String smDate;
        public String smAgenda;
        public String smMinutes;

        private Meeting(String smTitle, String smDate, String smAgenda, String smMinutes) {
            this.smTitle = smTitle;
            this.smDate = smDate;
            this.smAgenda = smAgenda;
            this.smMinutes = smMinutes;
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
                // Any unchecked exception from getJson is caught here and turned into null, so
                // onPostExecute receives either a body or null.
                return getJson(url, 10000);
            } catch (Exception e) {
                exceptionMessage = String.format("Detection failed: %s", e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // A new list is created before the null check, so a failed fetch still replaces the
            // field with an empty list but leaves any previously set adapter in place.
            meetings = new ArrayList<Meeting>();

            if (s != null) {
                Log.i(TAG, "result:" + s);

                try {
                    JSONArray arr = new JSONArray(s);
                    String smTitle = null, smDate = null, smAgenda = null, smMinutes = null;

                    // getString throws when a key is missing, which ends the loop at that element
                    // while meetings parsed before it are kept and displayed. For example, a
                    // three-element array whose second item lacks smAgenda shows one row. A
                    // response that is not an array fails in the constructor and gives an empty
                    // list.
                    for (int w = 0; w < arr.length(); w++) {
                        JSONObject objNew = arr.getJSONObject(w);

                        smTitle = objNew.getString("smTitle");
                        smDate = objNew.getString("smDate");
                        smAgenda = objNew.getString("smAgenda");
                        smMinutes = objNew.getString("smMinutes");

                        meetings.add(new Meeting(smTitle, smDate, smAgenda, smMinutes));
                    }

                } catch (JSONException jsonException) {
                    Log.i(TAG, "onPostExecute error:" + jsonException.getMessage());
                }

                // A fresh Adapter is set on every non-null response so the view binds to the new
                // list instead of the one from an earlier fetch.
                adapter = new Adapter(meetings);
                recyclerView.setAdapter(adapter);

            }
        }
    }
}
