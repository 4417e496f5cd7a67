/*
 * Gives each screen test a fresh temporary data folder and a local data server on a free port that
 * serves from it. It also sets JVM proxy and trust-store properties so the app's HTTPS requests
 * reach that server with their URLs unchanged. Tests plant answers with serveJson or serve, then
 * call start(), which creates the activity and waits for its AsyncTasks. After layOut, rows,
 * rowTexts and text read what the lists show. @After stops the server and clears every proxy
 * property, so no setting leaks into the next test.
 */
package bd.gov.rpcl.smartoffice;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import officeserver.OfficeDataServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs each test against the office data server stand-in, reached through the JVM's proxy settings and its key store. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private OfficeDataServer server;

    @Before
    public void startServer() throws Exception {
        // The key store is kept under target between runs; the server has keytool make it only
        // when the file is missing.
        Path keyStore = Paths.get("target", "officeserver.p12");
        // Port 0 lets the system pick a free port, which getPort() then reports.
        server = new OfficeDataServer(0, data.getRoot().toPath(), keyStore);
        System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", OfficeDataServer.PASSWORD);
        proxy("https");
    }

    /** Sends the scheme's requests to the stand-in; only HTTPS goes there unless a test says so. */
    void proxy(String scheme) {
        System.setProperty(scheme + ".proxyHost", "127.0.0.1");
        System.setProperty(scheme + ".proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() {
        server.stop();
        // Both schemes are cleared, including an http proxy a test turned on, because system
        // properties outlive the test.
        for (String scheme : new String[]{"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
    }

    /** Serves a JSON array for the action; single quotes stand for double quotes. */
    void serveJson(String host, String action, String json) throws IOException {
        // Every single quote is replaced, so a value can't hold an apostrophe. For example,
        // {'name':'Monthly'} served for action getReport becomes {"name":"Monthly"} in
        // <root>/<host>/getReport.json.
        serve(host, action + ".json", json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    void serve(String host, String path, byte[] content) throws IOException {
        Path file = data.getRoot().toPath().resolve(host).resolve(path);
        // The path may name subfolders, as a download path does, so those are made first.
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    /** A file that the server wrote, or "" where there is none yet. */
    String written(String host, String name) throws IOException {
        Path file = data.getRoot().toPath().resolve(host).resolve(name);
        // Giving "" rather than failing lets callers poll for a file before the server has made
        // it.
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }

    static <T extends Activity> T start(Class<T> screen) {
        // setup() takes the activity through create, start and resume, so any AsyncTask begun
        // there is already queued when the wait starts.
        T activity = Robolectric.buildActivity(screen).setup().get();
        finishBackgroundWork();
        return activity;
    }

    /** Lets the AsyncTasks run on their threads, then their results on the main looper (at most 20 s). */
    static void finishBackgroundWork() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        // Each round runs what the main looper has queued, which may start more tasks, then sleeps
        // 20 ms. The loop ends once the pool has no running or queued task, or after 20 s. The
        // last idle delivers results posted by a task that finished during the final sleep. On
        // timeout it returns without error, leaving the test's own checks to fail.
        do {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
        shadowOf(getMainLooper()).idle();
    }

    /** Lays the screen out, so that lists bind their rows. */
    static void layOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The screen is measured at exactly 480 by 4000 pixels. A list that binds only the rows
        // that fit may leave rows beyond that height unbound.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 4000);
    }

    /** The rows of the list, once the screen is laid out. */
    static List<View> rows(Activity activity, int listId) {
        layOut(activity);
        ViewGroup list = activity.findViewById(listId);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static List<String> rowTexts(Activity activity, int listId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(activity, listId)) {
            texts.add(text(row, " | "));
        }
        return texts;
    }

    /** The texts of all TextViews in the view, in layout order, joined by the separator. */
    static String text(View view, String separator) {
        // Buttons and text fields are TextViews too, so their text is included. Empty texts are
        // dropped by the caller below, so they add no separator.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = text(((ViewGroup) view).getChildAt(i), separator);
                if (!text.isEmpty()) {
                    texts.add(text);
                }
            }
        }
        return String.join(separator, texts);
    }
}
