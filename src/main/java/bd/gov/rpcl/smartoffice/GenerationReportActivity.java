/*
 * Shows a list of power generation reports fetched as JSON. onCreate sets up a vertical
 * RecyclerView with a divider and starts a background task that calls getJson. When the task
 * finishes on the UI thread, each array element becomes a GenerationReport, and the whole list is
 * handed to a new GrAdapter. Its view holders show each value joined with its unit. The view stays
 * empty until the task ends, and if the download yields nothing, no adapter is ever attached.
 */
package bd.gov.rpcl.smartoffice;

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

public class GenerationReportActivity extends AppCompatActivity {
    private final String TAG = "ACT_GENERATION";
    /**
     * Rebuilt from scratch by each completed task and shared by reference with the adapter.
     */
    List<GenerationReport> generationReports;
    private RecyclerView grRecyclerView;
    private RecyclerView.Adapter grAdapter;
    private RecyclerView.LayoutManager grLayoutManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generation_report);

        grRecyclerView = findViewById(R.id.rvGenerationReport);
        // Tells RecyclerView that changes to the items never change its own size, so it can skip
        // some layout passes.
        grRecyclerView.setHasFixedSize(true);
        grLayoutManager = new LinearLayoutManager(getApplicationContext());
        grRecyclerView.setLayoutManager(grLayoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.divider));
        grRecyclerView.addItemDecoration(itemDecoration);

        ExecuteAsyncTaskGenerationReport executeAsyncTaskGenerationReport = new ExecuteAsyncTaskGenerationReport();
        // execute runs doInBackground on a worker thread, because a blocking network call is not
        // allowed on the main thread.
        executeAsyncTaskGenerationReport.execute("https://www.office-portal.example/notification/backend/datafeed.php?action=getGenerationData&apiKey=YOUR_API_KEY");
        
    }

    /**
     * Returns the response body as text, with every line ending in a newline. It returns null when
     * the status is neither 200 nor 201, or when an I/O error occurs. The timeout is in
     * milliseconds and applies separately to connecting and to each read. The call blocks, so it
     * must be made off the main thread.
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
            // getResponseCode sends the request if needed and reads the status line. Any code
            // other than the two cases below falls out of the switch and ends with null.
            int status = c.getResponseCode();

            Log.i(TAG,"Status returned" + status);
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    Log.i(TAG,"Retirn from URL " + c.getInputStream());
                    Log.i(TAG,"Retrn from URL" + c.getContent());
                    // With no charset given, InputStreamReader decodes with the platform default
                    // charset.
                    BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // readLine strips line terminators, so a newline is added back; for
                        // example, the lines "[" and "]" become "[\n]\n".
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
        // Reached for a non-success status or after a caught exception.
        return null;
    }

    /**
     * Runs getJson on a worker thread, then parses and binds the result in onPostExecute, which is
     * the only step that touches views.
     */
    public class ExecuteAsyncTaskGenerationReport extends AsyncTask<String, Void, String> {

        String url;
        /**
         * Filled only when getJson throws something it does not catch itself; the task then
         * returns null.
         */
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
            // A new empty list is made even when result is null, but the adapter below is attached
            // only for a non-null result.
            generationReports = new ArrayList<>();
            if (result != null) {
                Log.i(TAG, "result:" + result);
                try {
                    // Expects a top-level JSON array; an object or malformed text throws
                    // JSONException.
                    JSONArray records = new JSONArray(result);

                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.getJSONObject(i);
                        // getString throws if a key is missing, which stops the loop. Records
                        // parsed before that point stay in the list. Numeric values come back in
                        // their string form.
                        generationReports.add(new GenerationReport(
                                record.getString("powerPlantName"),
                                record.getString("generationDate"),
                                record.getString("dependableCapacity"),
                                record.getString("dependableCapacityUnit"),
                                record.getString("maximumGeneration"),
                                record.getString("maximumGenerationUnit"),
                                record.getString("averageGeneration"),
                                record.getString("averageGenerationUnit"),
                                record.getString("totalGeneration"),
                                record.getString("totalGenerationUnit")
                        ));
                    }
                } catch (JSONException ex) {
                    // Parse errors are only logged, and the partly filled list still goes to the
                    // adapter below.
                    Log.i(TAG, "onPostExecute error:" + ex.getMessage());
                }
                // Setting a new adapter replaces any earlier one on the view.
                grAdapter = new GrAdapter(generationReports);
                grRecyclerView.setAdapter(grAdapter);
            }
        }

    }

    /**
     * Binds GenerationReport entries into text_row_gr rows. It keeps the caller's list by
     * reference, so later changes to that list need a notify call before they appear.
     */
    public class GrAdapter extends RecyclerView.Adapter<GrAdapter.ViewHolder> {
        private List<GenerationReport> mDataSet;
        private RecyclerView grRecyclerView;

        public GrAdapter(List<GenerationReport> myDataSet) {
            mDataSet = myDataSet;
        }

        @Override
        public GrAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.text_row_gr, parent, false);

            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(GrAdapter.ViewHolder holder, int position) {
            Log.d(TAG, "Phonebook: " + position + " set.");
            GenerationReport report = mDataSet.get(position);

            holder.getTvPowerPlantNameRight().setText(report.powerPlantName);
            holder.getTvGenerationDateRight().setText(report.generationDate);
            // Value and unit are joined with no separator, so "150" and "MW" show as "150MW".
            holder.getTvDependableCapacityRight().setText(report.dependableCapacity + report.dependableCapacityUnit);
            holder.getTvAverageGenerationRight().setText(report.averageGeneration + report.averageGenerationUnit);
            holder.getTvMaximumGenerationRight().setText(report.maximumGeneration + report.maximumGenerationUnit);
            holder.getTvTotalGenerationRight().setText(report.totalGeneration + report.totalGenerationUnit);
        }

        @Override
        public int getItemCount() {
            // Returns the list size, which is zero when the JSON array was empty.
            return mDataSet.size();
        }

        /**
         * Holds the twelve TextViews of one row, looked up once so that binding need not search
         * the view tree again. Only the Right views are written by onBindViewHolder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvPowerPlantNameLeft;
            private final TextView tvPowerPlantNameRight;
            private final TextView tvGenerationDateLeft;
            private final TextView tvGenerationDateRight;
            private final TextView tvDependableCapacityLeft;
            private final TextView tvDependableCapacityRight;
            private final TextView tvMaximumGenerationLeft;
            private final TextView tvMaximumGenerationRight;
            private final TextView tvAverageGenerationLeft;
            private final TextView tvAverageGenerationRight;
            private final TextView tvTotalGenerationLeft;
            private final TextView tvTotalGenerationRight;


            public ViewHolder(View v) {
                super(v);
                // A tap only logs the position. getAdapterPosition returns -1 while a layout
                // update is pending.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Element " + getAdapterPosition() + " clicked.");
                    }
                });
                tvPowerPlantNameLeft = v.findViewById(R.id.tvPowerPlantNameLeft);
                tvPowerPlantNameRight = v.findViewById(R.id.tvPowerPlantNameRight);
                tvGenerationDateLeft = v.findViewById(R.id.tvGenerationDateLeft);
                tvGenerationDateRight = v.findViewById(R.id.tvGenerationDateRight);
                tvDependableCapacityLeft = v.findViewById(R.id.tvDependableCapacityLeft);
                tvDependableCapacityRight = v.findViewById(R.id.tvDependableCapacityRight);
                tvMaximumGenerationLeft = v.findViewById(R.id.tvMaximumGenerationLeft);
                tvMaximumGenerationRight = v.findViewById(R.id.tvMaximumGenerationRight);
                tvAverageGenerationLeft = v.findViewById(R.id.tvAverageGenerationLeft);
                tvAverageGenerationRight = v.findViewById(R.id.tvAverageGenerationRight);
                tvTotalGenerationLeft = v.findViewById(R.id.tvTotalGenerationLeft);
                tvTotalGenerationRight = v.findViewById(R.id.tvTotalGenerationRight);
            }

            public TextView getTvPowerPlantNameLeft() {
                return tvPowerPlantNameLeft;
            }

            public TextView getTvPowerPlantNameRight() {
                return tvPowerPlantNameRight;
            }

            public TextView getTvGenerationDateLeft() {
                return tvGenerationDateLeft;
            }

            public TextView getTvGenerationDateRight() {
                return tvGenerationDateRight;
            }

            public TextView getTvDependableCapacityLeft() {
                return tvDependableCapacityLeft;
            }

            public TextView getTvDependableCapacityRight() {
                return tvDependableCapacityRight;
            }

            public TextView getTvAverageGenerationLeft() {
                return tvAverageGenerationLeft;
            }

            public TextView getTvAverageGenerationRight() {
                return tvAverageGenerationRight;
            }

            public TextView getTvMaximumGenerationLeft() {
                return tvMaximumGenerationLeft;
            }

            public TextView getTvMaximumGenerationRight() {
                return tvMaximumGenerationRight;
            }

            public TextView getTvTotalGenerationLeft() {
                return tvTotalGenerationLeft;
            }

            public TextView getTvTotalGenerationRight() {
                return tvTotalGenerationRight;
            }

        }

    }

    /**
     * Holds one JSON record's fields as plain strings, exactly as the server sent them, with no
     * parsing of numbers or dates.
     */
    public static class GenerationReport {
        public String generationDate;
        public String powerPlantName;
        public String dependableCapacity;
        public String dependableCapacityUnit;
        public String maximumGeneration;
        public String maximumGenerationUnit;
        public String averageGeneration;
        public String averageGenerationUnit;
        public String totalGeneration;
        public String totalGenerationUnit;


        /**
         * Takes the arguments in this order: plant name, date, then value and unit pairs for
         * dependable capacity, maximum, average and total generation. This differs from the order
         * the fields are declared in, so callers must follow the parameter order.
         */
        private GenerationReport(String powerPlantName, String generationDate, String dependableCapacity,
                                 String dependableCapacityUnit, String maximumGeneration, String maximumGenerationUnit,
                                 String averageGeneration, String averageGenerationUnit, String totalGeneration,
                                 String totalGenerationUnit) {
            this.generationDate = generationDate;
            this.powerPlantName = powerPlantName;
            this.dependableCapacity = dependableCapacity;
            this.dependableCapacityUnit = dependableCapacityUnit;
            this.maximumGeneration = maximumGeneration;
            this.maximumGenerationUnit = maximumGenerationUnit;
            this.averageGeneration = averageGeneration;
            this.averageGenerationUnit = averageGenerationUnit;
            this.totalGeneration = totalGeneration;
            this.totalGenerationUnit = totalGenerationUnit;
        }
    }
}
