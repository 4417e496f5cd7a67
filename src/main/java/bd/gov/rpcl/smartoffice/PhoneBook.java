/*
 * Shows the staff phone book as a searchable list with tap-to-call and tap-to-email. onCreate
 * first reads a cached copy from the app's files directory. When that file is missing or
 * unreadable, it starts ExecuteAsyncTask, which downloads the JSON array through getJson, builds
 * the list, writes the raw response to the same file and installs a PbAdapter. Both paths turn
 * each JSON object into a Phonebook entry held in the phonebooks field. The search box in the
 * action bar filters that field by name or designation and swaps in a new adapter holding the
 * matches, so the full list is never altered by a search.
 */
package bd.gov.rpcl.smartoffice;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBook extends AppCompatActivity {

    private RecyclerView.Adapter pbAdapter;
    private RecyclerView.LayoutManager pbLayoutManager;
    private RecyclerView pbRecyclerView;
    /**
     * Full, unfiltered list loaded from the cache or the network; it stays null when neither has
     * produced one, which the search handler checks for.
     */
    List<Phonebook> phonebooks;
    private final String TAG = "PB";

    /**
     * Phone book endpoint; its response is parsed as a JSON array of objects with name,
     * designation, office, email, mobile and bg string fields.
     */
    private String url="https://www.office.example/notification/backend/datafeed.php?action=getPhoneBook&apiKey=YOUR_API_KEY";

    /**
     * One phone book row as read from a JSON object; only code inside this activity can create it,
     * through the private constructor.
     */
    public static class Phonebook {
        public final String name;
        public  String designation;
        public  String office;
        public  String email;
        public  String mobile;
        public String  bg;

        private Phonebook(String name,String designation,String office,String email,String mobile,String bg) {
            this.name = name;
            this.designation = designation;
            this.office = office;
            this.email = email;
            this.mobile = mobile;
            this.bg = bg;
        }
    }

    /**
     * Binds Phonebook entries to rows of text_row_pb and routes taps on the mobile and email
     * fields to the activity's dialNumber and sendEmail.
     */
    public class PbAdapter extends RecyclerView.Adapter<PbAdapter.ViewHolder> {

        private static final String TAG = "PB_ADAPTER";
        private RecyclerView pbRecyclerView;

        public class ViewHolder extends RecyclerView.ViewHolder {
            // Your holder should contain a member variable
            // for any view that will be set as you render a row
            private final TextView textViewNameLeft;
            private final TextView textViewNameRight;
            private final TextView textViewDesignationLeft;
            private final TextView textViewDesignationRight;
            private final TextView textViewOfficeLeft;
            private final TextView textViewOfficeRight;
            private final TextView textViewEmailRight;
            private final TextView textViewMobileRight;
            private final TextView textViewBgRight;



            /**
             * Looks up every row view once, so binding needs no further findViewById calls; the
             * whole-row click listener only logs the adapter position.
             */
            public ViewHolder(View view) {
                super(view);

                view.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "Element " + getAdapterPosition()
                                + " clicked.");
                    }
                });

                textViewNameLeft = view.findViewById(R.id.tvNameLeft);
                textViewNameRight = view.findViewById(R.id.tvNameRight);
                textViewDesignationLeft = view.findViewById(R.id.tvDesignationLeft);
                textViewDesignationRight = view.findViewById(R.id.tvDesignationRight);
                textViewOfficeLeft = view.findViewById(R.id.tvOfficeLeft);
                textViewOfficeRight = view.findViewById(R.id.tvOfficeRight);
                textViewEmailRight = view.findViewById(R.id.tvEmailRight);
                textViewMobileRight = view.findViewById(R.id.tvMobileRight);
                textViewBgRight = view.findViewById(R.id.tvBgRight);
            }

            public TextView getTextViewNameLeft() {
                return textViewNameLeft;
            }

            public TextView getTextViewNameRight() {
                return textViewNameRight;
            }

            public TextView getTextViewDesignationLeft() {
                return textViewDesignationLeft;
            }

            public TextView getTextViewDesignationRight() {
                return textViewDesignationRight;
            }

            public TextView getTextViewOfficeLeft() {
                return textViewOfficeLeft;
            }

            public TextView getTextViewOfficeRight() {
                return textViewOfficeRight;
            }

            public TextView getTextViewEmailRight() {
                return textViewEmailRight;
            }

            public TextView getTextViewMobileRight() {
                return textViewMobileRight;
            }

            public TextView getTextViewBgRight() {
                return textViewBgRight;
            }
        }

        private List<Phonebook> mDataSet;

        // Provide a suitable constructor (depends on the kind of dataset)
        public PbAdapter(List<Phonebook> dataSet) {
            // The list is kept by reference, so later changes to it show only after the adapter is
            // told of them.
            mDataSet = dataSet;
        }


        @Override
        public PbAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // create a new view
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.text_row_pb, viewGroup, false);

            return new ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            Log.d(TAG, "Phonebook: " + position + " set.");

            // Get element from your dataset at this position and replace the
            // contents of the view with that element

            Phonebook pb = mDataSet.get(position);
            viewHolder.getTextViewNameRight().setText(pb.name);
            viewHolder.getTextViewDesignationRight().setText(pb.designation);
            viewHolder.getTextViewOfficeRight().setText(pb.office);
            viewHolder.getTextViewEmailRight().setText(pb.email);
            viewHolder.getTextViewMobileRight().setText(pb.mobile);
            viewHolder.getTextViewBgRight().setText(pb.bg);
            // Final copies let the listeners capture this entry's values. The listeners are set
            // again on every bind, so a recycled row always acts on the entry it currently shows,
            // not on one bound earlier.
            final String mobile=pb.mobile;
            final String email=pb.email;
            viewHolder.getTextViewMobileRight().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialNumber(mobile);
                }
            });

            viewHolder.getTextViewEmailRight().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEmail(email);
                }
            });



            Log.d(TAG, "name: " + pb. mobile);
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
        setContentView(R.layout.activity_phone_book);

        pbRecyclerView = findViewById(R.id.rvPhoneBook);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        pbRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        pbLayoutManager = new LinearLayoutManager(getApplicationContext());
        pbRecyclerView.setLayoutManager(pbLayoutManager);
        final DividerItemDecoration pbItemDecoration = new DividerItemDecoration(
                getApplicationContext(), DividerItemDecoration.VERTICAL);
        Drawable myDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.divider);
        pbItemDecoration.setDrawable(myDrawable);
        pbRecyclerView.addItemDecoration(pbItemDecoration);

        // A null result means the cached file could not be read, which sends control to the
        // network fetch instead.
        String phonebook=readFromFile();
        // Specify an adapter
        if(phonebook!=null) {
            phonebooks = new ArrayList<Phonebook>();
            try {
                JSONArray jsonArray=new JSONArray(phonebook);
                JSONObject jsonObject;
                // A JSONException stops the loop part way. For example, an object missing "bg" at
                // index 3 leaves entries 0 to 2 in the list, and the adapter below still shows
                // them.
                for(int i=0;i<jsonArray.length();i++)
                {
                    jsonObject=jsonArray.getJSONObject(i);
                    phonebooks.add(new Phonebook(jsonObject.getString("name"), jsonObject.getString("designation"), jsonObject.getString("office"), jsonObject.getString("email"), jsonObject.getString("mobile"), jsonObject.getString("bg")));

                }
            }
            catch(JSONException e){}

            pbAdapter = new PbAdapter(phonebooks);
            pbRecyclerView.setAdapter(pbAdapter);



        }
        else {
            // With no cache, the fetch runs on a background thread, and the list stays empty on
            // screen until onPostExecute installs an adapter.
            new ExecuteAsyncTask().execute(url);
        }
    }

    /**
     * Returns the whole cached file with a newline after each line, or null if it cannot be opened
     * or read; a failure also shows a toast asking the user to refresh.
     */
    private String readFromFile() {

        File directory = getApplicationContext().getFilesDir();
        // The file name comes from the employee_phonebook string resource and must match the name
        // used when the download is saved.
        File file = new File(directory, getString(R.string.employee_phonebook));
        StringBuilder responseLine = new StringBuilder();
        // Read the file raw into a buffer
        try {
            BufferedReader bufField = new BufferedReader(new FileReader(file));
            String line = "";


            while ((line = bufField.readLine()) != null) {
                responseLine.append(line + "\n");
            }
            bufField.close();
            return responseLine.toString();

        } catch (IOException e) {
            Log.i(TAG,"File Error: "+ e.getMessage());
            Toast.makeText(getApplicationContext(),"Please refresh data",Toast.LENGTH_SHORT).show();

        }

        return null;
    }

    /** Opens the dialer with the given number. */
    public void dialNumber(String mobileNumber) {
        // Builds the tel: URI from the number, e.g. "tel: 01700" for "01700", and opens the dialer
        // with it without placing the call.
        String URI_TEL = "tel: %s";
        String uri = String.format(URI_TEL, mobileNumber);
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        // Checking for a handler first avoids ActivityNotFoundException on devices with no dialer;
        // that case is only logged.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Log.e(TAG, "Can't resolve app for ACTION_DIAL Intent.");
        }
    }

    /**
     * Opens a chooser of mail apps with the address prefilled through a mailto: URI; if none can
     * be launched, the exception is swallowed and nothing happens.
     */
    private void sendEmail(String email) {
        Intent Email = new Intent(Intent.ACTION_SENDTO);
        Email.setData(Uri.parse("mailto:"+email));
        try {
            startActivity(Intent.createChooser(Email, "Send email using..."));
        } catch (ActivityNotFoundException ex) {

        }

    }

    /**
     * Sends a GET to stringUrl, applying the given timeout to both connect and read, and returns
     * the body as text with a newline per line. It returns null when the status is not 200 or 201
     * or when a caught exception occurs, so callers must treat null as failure.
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
            // connect and the calls after it block, so this has to run off the main thread; a call
            // from the main thread is caught below and returns null.
            urlConnection.connect();

            int status = urlConnection.getResponseCode();
            Log.i(TAG, "Status returned"+status);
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

        return null;
    }

    /**
     * Downloads the phone book in the background; back on the main thread, it parses, caches and
     * shows the result.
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
            // Runs on a worker thread, and params[0] is the URL passed to execute. Errors that
            // escape getJson are recorded in exceptionMessage and yield null.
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


            // A null response leaves the screen and the cache untouched.
            if(response!=null) {
                Log.i(TAG, "result:" + response);
                // Replaces the shared list, so later searches filter the downloaded entries.
                phonebooks = new ArrayList<Phonebook>();
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject jsonObject;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        phonebooks.add(new Phonebook(jsonObject.getString("name"), jsonObject.getString("designation"), jsonObject.getString("office"), jsonObject.getString("email"), jsonObject.getString("mobile"), jsonObject.getString("bg")));

                    }
                    // Keep the list for the next start, which reads it from the file
                    FileWriter fileWriter = new FileWriter(new File(getApplicationContext().getFilesDir(), getString(R.string.employee_phonebook)));
                    fileWriter.write(response);
                    fileWriter.close();
                } catch (JSONException e) {}
                catch (IOException e) {
                    Log.i(TAG,"File Error: "+ e.getMessage());
                }

                // Installed even after a JSON or file error, showing whatever entries were parsed
                // before it.
                pbAdapter = new PbAdapter(phonebooks);
                pbRecyclerView.setAdapter(pbAdapter);

            }

        }

    }
    /**
     * Wires the search action to the system SearchManager and filters the list live as the user
     * types; returning true lets the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pb_search, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submission to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Matching is a case-insensitive substring test on name or designation, so "eng"
                // keeps an entry whose designation is "Engineer". An empty query matches every
                // entry, which restores the full list.
                String userInput = s.toLowerCase();
                List<Phonebook> newList = new ArrayList<>();
                // No list is loaded when the cached phonebook file is missing
                if (phonebooks != null) {
                    // Always filters the full phonebooks list, never the previous result, so
                    // deleting characters widens the matches again.
                    for (Phonebook entry : phonebooks) {
                        if (!entry.name.toLowerCase().contains(userInput) && !entry.designation.toLowerCase().contains(userInput))
                            continue;
                        newList.add(entry);
                    }
                }

                // A fresh adapter is built per keystroke; setAdapter already redraws the list, and
                // the notify call refreshes the same data.
                pbAdapter = new PbAdapter(newList);
                pbRecyclerView.setAdapter(pbAdapter);
                pbAdapter.notifyDataSetChanged();  // data set changed
                return true;
            }
        });

        return true;
    }
}
