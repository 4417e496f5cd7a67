/*
 * Lists the available reports by name and opens the chosen one in a browser. onCreate sets up the
 * RecyclerView and starts ExecuteAsyncTask with the report endpoint. The task fetches the body
 * through getJson on a worker thread, then on the main thread parses a JSON array of objects with
 * name and url fields into Record entries and installs an Adapter over them. Tapping a row looks
 * up its Record by adapter position and launches a browsable view intent, accepting only http and
 * https links. Nothing is cached, so the list is fetched again each time the activity is created.
 */
package bd.gov.rpcl.smartoffice;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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

public class ReportActivity extends AppCompatActivity {
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Replaced by every onPostExecute, even when the download failed; an adapter already on screen
     * keeps reading the list it was given.
     */
    private List<Record> records;
    private RecyclerView recyclerView;
    private final String TAG = "ACT_REPORT";

    /**
     * Report title and link as read from one JSON object; only code inside this activity creates
     * it.
     */
    public static class Record {
        public String name;
        public String url;


        private Record(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder {
            // Your holder should contain a member variable
            // for any view that will be set as you render a row
            private final TextView tvName;

            public ViewHolder(View view) {
                super(view);

                // Open the report's URL in a browser when the row is tapped
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "Element " + getAdapterPosition()
                                + " clicked.");
                        // The adapter position picks the Record, so a tap follows whatever entry
                        // the row shows now, even after recycling.
                        Record record=mDataSet.get(getAdapterPosition());
                        Log.d(TAG,"Title:"+record.name);

                        Uri uri = Uri.parse(record.url);
                        String scheme = uri.getScheme();
                        // Links with any other scheme, or with none, are logged and ignored, so a
                        // row never launches a non-web intent.
                        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                            Log.w(TAG, "Unsupported report URL scheme: " + scheme);
                            return;
                        }

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // CATEGORY_BROWSABLE limits matching to activities that declare they
                            // can be opened from a link.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Without a browser the user sees a toast and the activity keeps
                            // running.
                            Toast.makeText(getApplicationContext(), "No application can handle this request. Please install a web browser", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }

                    }
                });

                tvName = view.findViewById(R.id.tvName);
            }

            public TextView getTvName() {
                return tvName;
            }

        }

        private List<Record> mDataSet;

        // Provide a suitable constructor (depends on the kind of dataset)
        public Adapter(List<Record> dataSet) {
            // Stored by reference; the adapter reads it on every bind and every click.
            mDataSet = dataSet;
        }


        @Override
        public Adapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // create a new view
            View v= LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.text_row_report, viewGroup, false);
            return new ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            Log.d(TAG, "Report: " + position + " set.");
            // Get element from your dataset at this position and replace the
            // contents of the view with that element
            Record record = mDataSet.get(position);
            // Only the name is displayed; the URL is used when the row is tapped.
            viewHolder.getTvName().setText(record.name);

        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataSet.size();
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        recyclerView = findViewById(R.id.rvReport);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(
                getApplicationContext(), DividerItemDecoration.VERTICAL);
        Drawable myDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.divider_md);
        itemDecoration.setDrawable(myDrawable);
        recyclerView.addItemDecoration(itemDecoration);

        // Fetch the report list on a background thread
        new ExecuteAsyncTask()
                .execute("https://www.office.example/notification/backend/datafeed.php?action=getReport&apiKey=YOUR_API_KEY");

    }

    /**
     * Runs one fetch per execute call: the worker thread downloads the body, and the main thread
     * turns it into Record entries.
     */
    public class ExecuteAsyncTask extends AsyncTask<String,Void,String> {

        String url;
        String exceptionMessage = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the URL given to execute; failures outside getJson are kept in
            // exceptionMessage and give a null result.
            String response=null;
            try {
                url = params[0];
                response=getJson(url,10000);
                return response;
            }

            catch (Exception e) {
                exceptionMessage = String.format("Detection failed: %s", e.getMessage());
                return null;
            }

        }


        @Override
        protected void onPostExecute(String response) {

            // The list is reset before the null check. A failed fetch therefore leaves records
            // empty, while any adapter set earlier stays on screen with its own list.
            records = new ArrayList<Record>();

            if(response!=null) {
                Log.i(TAG, "result:" + response);

                try {
                    // On a JSONException the loop stops and the error is logged, but entries
                    // parsed before it stay; a missing url at index 2 still shows rows 0 and 1.
                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject jsonObject;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        records.add(new Record(jsonObject.getString("name"), jsonObject.getString("url")));
                    }
                } catch (JSONException e) {
                    Log.i(TAG,"onPostExecute error:"+e.getMessage());
                }


                // Only a non-null response gets an adapter, so after a failed fetch the screen
                // stays as it was.
                adapter = new Adapter(records);
                recyclerView.setAdapter(adapter);
            }

        }

    }


    /**
     * Same contract as the phone book's getJson: a GET with one timeout for both connect and read.
     * It returns the body with a newline after each line for 200 or 201, and null for any other
     * status or a caught exception.
     */
    public String getJson(String stringUrl,int timeOutmiliseconds)
    {
        try {
            URL url = new URL(stringUrl);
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
            // Any other status returns null without reading the body.
            if (status == HttpURLConnection.HTTP_OK || status==HttpURLConnection.HTTP_CREATED) {
                Log.i(TAG, "Retirn from URL " + urlConnection.getInputStream());
                Log.i(TAG, "Retrn from URL" + urlConnection.getContent());

                BufferedReader bufField = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = "";
                StringBuilder responseLine = new StringBuilder();

                while ((line = bufField.readLine()) != null) {
                    responseLine.append(line + "\n");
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

        // Callers read null as a failed fetch; onPostExecute then shows nothing new.
        return null;
    }
}
