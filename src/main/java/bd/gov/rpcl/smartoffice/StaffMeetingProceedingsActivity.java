/*
 * Downloads one fixed PDF into the app's external Downloads folder as staff_meeting_last.pdf and
 * then opens it in a PDF viewer. onCreate starts AsyncTaskDownloadPdf, whose background step hands
 * the URL and target file to Downloader and maps its status to "success" or null. onPostExecute
 * then calls showPdf on success or shows a failure toast. The download and showPdf each build the
 * same folder and file name on their own, so both must change together.
 */
package bd.gov.rpcl.smartoffice;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StaffMeetingProceedingsActivity extends AppCompatActivity {

    private String TAG="STAFFMEETING";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_meeting_proceedings);

        Environment.getExternalStorageDirectory().toString();
        Log.i(TAG,"Calling Asynchronous Task");
        new AsyncTaskDownloadPdf().execute("http://portal.example/sites/default/files/files/portal.example/notices/eb507fa3_607a_45ce_8d3d_e4e176df10e2/%E0%A6%B8%E0%A7%8D%E0%A6%9F%E0%A6%BE%E0%A6%AB%20%E0%A6%B8%E0%A6%AD%E0%A6%BE%E0%A6%B0%20%E0%A6%95%E0%A6%BE%E0%A6%B0%E0%A7%8D%E0%A6%AF%E0%A6%AC%E0%A6%BF%E0%A6%AC%E0%A6%B0%E0%A6%A3%E0%A7%80.pdf");

    }

    public class AsyncTaskDownloadPdf extends AsyncTask<String, Void, String> {
        String url;
        String exceptionMessage = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                String urlPdf = params[0];
                Log.i(TAG, "Entering after string");
                // getExternalFilesDir can return null when shared storage is unavailable; the File
                // constructor then resolves the name on its own, and any resulting failure ends in
                // the catch below.
                File filePath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File file = new File(filePath,"staff_meeting_last.pdf");
                Log.i(TAG, "Entering do in background");
                Downloader.DownloadFile(urlPdf, file);

                // Success is read from Downloader.getDownloadStatus after the call returns rather
                // than from a return value, so the two calls must stay in this order.
                return Downloader.getDownloadStatus() ? "success" : null;
            } catch (Exception e) {
                exceptionMessage = String.format("Detection failed: %s", e.getMessage());
                Log.i(TAG, exceptionMessage);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                Log.i(TAG, "result:" + s);
                // showPdf runs here on the main thread, after the background step has finished,
                // because it starts an activity.
                showPdf();
            } else {
                Toast.makeText(getApplicationContext(), "Download failed", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Copies the response stream into the given file in 1024-byte chunks until read reports end of
     * stream. It returns "success" when the copy finishes, and logs any exception and returns
     * null.
     */
    private String downloadPdf(String urlPdf, File file) {
        String result = null;
        try {
            FileOutputStream fOutputStream = new FileOutputStream(file);
            URL url = new URL(urlPdf);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            Log.i(TAG, "Try to Download");
            httpConnection.connect();
            InputStream inputStream = httpConnection.getInputStream();
            Log.i(TAG, "Retirn from URL " + httpConnection.getInputStream());

            byte[] buffer = new byte[1024];
            int length;

            while((length = inputStream.read(buffer)) > 0) {
                fOutputStream.write(buffer, 0, length);
            }
            fOutputStream.close();

            result = "success";
        } catch (Exception ex) {
            Log.i(TAG, "Unsuccess of pdf download");
            ex.printStackTrace();
            result = null;
        }
        return result;
    }

    public void showPdf(){
        // Same directory the download task writes the file to
        File filePath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        try {
            // The authority string must match a FileProvider declared for this app, and the
            // Downloads path must be covered by its configured paths; otherwise getUriForFile
            // throws and the catch shows the message as a toast.
            intent.setDataAndType(FileProvider.getUriForFile(StaffMeetingProceedingsActivity.this,
                    "bd.gov.rpcl.android.fileprovider",
                    new File(filePath,"staff_meeting_last.pdf")), "application/pdf");
            // The viewer app receives a content URI rather than a file path, so it needs this read
            // grant to open the PDF.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // When no app can display PDFs, nothing is started and no message is shown.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        } catch (Exception ex) {
            Log.i(TAG, ex.getMessage());
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
