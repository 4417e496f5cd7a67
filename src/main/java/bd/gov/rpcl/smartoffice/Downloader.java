/*
 * Fetches a resource with an HTTP GET and copies its bytes into the given file. Success is
 * recorded in a static flag that callers read afterwards through getDownloadStatus. The flag is
 * cleared at the start of each call and set only after the whole body has been written and the
 * file closed, so it must be read after DownloadFile returns.
 */
package bd.gov.rpcl.smartoffice;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Downloader {
    /**
     * Shared by all calls, so it reflects only the most recent download.
     */
    private static boolean status;
    private final static int MEGABYTE = 1048576; //1024 *1024
    private static String TAG= "DOWNLOADER";

    public static void DownloadFile(String urlString, File file) {
        status = false;
        try {
            URL url;
            url = new URL(urlString);
            HttpURLConnection urlConnection;
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            Log.i(TAG,"Try to connect");
            urlConnection.connect();
            InputStream in = urlConnection.getInputStream();
            FileOutputStream fout = new FileOutputStream(file);

            urlConnection.getContentLength();
            // Each read may fill less than this 1 MB buffer, so only the count it returns is
            // written.
            byte[] buffer = new byte[MEGABYTE];
            int length;

            // The loop ends when read returns -1 at end of stream.
            while ((length = in.read(buffer)) > 0) {
                fout.write(buffer, 0, length);
            }
            fout.close();
            Log.i(TAG,"No Error Found");
            status = true;
        }
        catch (FileNotFoundException e){
            Log.i(TAG,"File Not Found Exception Error");
            e.printStackTrace();
        }
        catch (MalformedURLException ex){
            Log.i(TAG,"Malformed URL Exception");
            ex.printStackTrace();
        }
        catch (IOException exe){
            exe.printStackTrace();
            Log.i(TAG,"IO Error");
        }
        catch(Exception ee){
            ee.printStackTrace();
        }
    }

    public static boolean getDownloadStatus(){
            return status;
    }
}
