/*
 * Shows a list of named links fetched as JSON and opens the chosen link in another app. onCreate
 * sets up the RecyclerView and starts ExecuteAsyncTask, which calls getJson on a worker thread.
 * onPostExecute turns each array element's name and url into a Record and attaches a new Adapter.
 * Tapping a row builds an ACTION_VIEW intent for that record's url, and shows a toast if no
 * installed app can handle it.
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

public class HASActivity extends AppCompatActivity {
    private final String TAG = "ACT_HAS";
    /**
     * Replaced by each completed task, and shared by reference with the adapter.
     */
    private List<Record> records;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_has);

        recyclerView = findViewById(R.id.rvHAS);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.divider_md));
        recyclerView.addItemDecoration(itemDecoration);

        ExecuteAsyncTask executeAsyncTask = new ExecuteAsyncTask();
        // Started from onCreate so the network call runs off the main thread.
        executeAsyncTask.execute("https://www.office-portal.example/notification/backend/datafeed.php?action=getHAS&apiKey=YOUR_API_KEY");

    }

    /**
     * Returns the body text, with newline-terminated lines, for a 200 or 201 status, and null
     * otherwise or on an I/O error. The timeout in milliseconds applies to connecting and to each
     * read. The call blocks, so it must run off the main thread.
     */
    public String getJson(String url, int timeout) {
        HttpURLConnection c;
        try {
            URL u = new URL(url);
            c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.setRequestProperty("Content-length", "0");
            c.setUseCaches(false);
            c.setAllowUserInteraction(false);
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.connect();
            int status = c.getResponseCode();

            Log.i(TAG,"Status returned" + status);
            // Any other status leaves the switch and ends with null.
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    Log.i(TAG,"Retirn from URL " + c.getInputStream());
                    Log.i(TAG,"Retrn from URL" + c.getContent());
                    BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // A newline is added back because readLine drops line terminators.
                        sb.append(line+"\n");
                    }
                    br.close();
                    return sb.toString();
            }

        } catch (MalformedJsonException ex) {
            Log.i(TAG,ex.getMessage());
        } catch (IOException ee) {
            Log.i(TAG,ee.getMessage());
        }catch(NetworkOnMainThreadException eee)
        {
            Log.i(TAG,eee.getMessage());
        }
        return null;
    }

    public class ExecuteAsyncTask extends AsyncTask<String, Void, String> {

        String url;
        String exceptionMessage = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                url = strings[0];
                // Uses a 10000 ms timeout for connecting and for each read.
                return getJson(url, 10000);
            } catch (Exception e) {
                exceptionMessage = String.format("Detection failed: %s", e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A new empty list is made even for a null result, but an adapter is attached only
            // when result is non-null.
            records = new ArrayList<>();
            if (result != null) {
                Log.i(TAG, "result:" + result);
                try {
                    JSONArray json_records = new JSONArray(result);

                    for (int i = 0; i < json_records.length(); i++) {
                        JSONObject record = json_records.getJSONObject(i);
                        // Both name and url are required. A missing key throws and stops the loop,
                        // and earlier records are kept.
                        records.add(new Record(record.getString("name"), record.getString("url")));
                    }
                } catch (JSONException ex) {
                    Log.i(TAG, "onPostExecute error:" + ex.getMessage());
                }
                // A new adapter replaces the one from any earlier task.
                adapter = new Adapter(records);
                recyclerView.setAdapter(adapter);
            }
        }

    }

    public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        private List<Record> mDataSet;

        public Adapter(List<Record> myDataSet) {
            mDataSet = myDataSet;
        }

        @Override
        public Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.text_row_report, parent, false);

            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(Adapter.ViewHolder holder, int position) {
            Log.d(TAG, "Report: " + position + " set.");
            Record record = mDataSet.get(position);

            // Only the name is displayed; the url is used when the row is tapped.
            holder.getTvName().setText(record.name);
        }

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvName;


            public ViewHolder(View v) {
                super(v);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Element " + getAdapterPosition() + " clicked.");
                        // Looks the record up by the holder's current adapter position, so the url
                        // matches the row it is now bound to.
                        Record record = mDataSet.get(getAdapterPosition());
                        Log.d(TAG, "Title:"+record.name);
                        try {
                                // Uri.parse does not check the text, so the system picks a handler
                                // from the url's scheme. startActivity throws
                                // ActivityNotFoundException if no app matches.
                                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(record.url));
                                // Calls the enclosing activity's startActivity, which is reachable
                                // because ViewHolder is an inner class.
                                startActivity(in);
                            }
                        catch (ActivityNotFoundException anf)
                        {
                            Toast.makeText(getApplicationContext(),
                                    "No application can handle this request."
                                            + " Please install a web browser",
                                    Toast.LENGTH_LONG).show();
                            anf.printStackTrace();
                        }
                    }
                });
                tvName = v.findViewById(R.id.tvName);
            }

            public TextView getTvName() {
                return tvName;
            }
        }
    }

    /**
     * Holds one entry's display name and the url that is opened when its row is tapped.
     */
    public static class Record {
        public String name;
        public String url;

        private Record(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }
}
