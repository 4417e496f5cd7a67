/*
 * Tests the screens whose effect lands on the server or on disk: a typed message must reach the
 * server's outbox file, a refreshed push token its tokens file, and a downloaded PDF must be saved
 * and offered to a viewer. written() reads what the server appended, each entry followed by a
 * newline. finishBackgroundWork() waits for the app's AsyncTasks before each check.
 */
package bd.gov.rpcl.smartoffice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MessagesAndDownloadsTest extends ScreenTestBase {

    @Test
    public void sendSmsDeliversTheTypedMessageExactly() throws Exception {
        SendSMS screen = start(SendSMS.class);
        Button send = screen.findViewById(R.id.btnSendSMS);
        // The message mixes an ampersand, spaces and non-ASCII letters. An unencoded ampersand
        // would cut the msg value short, so an exact match proves the text survives the round trip
        // through the server's UTF-8 decoding.
        String message = "Meeting at 3 pm & bring the report: আজ সভা হবে";

        ((EditText) screen.findViewById(R.id.etMSG)).setText(message);
        send.performClick();
        // This is checked before the background work runs: the button stays disabled while the
        // send is in flight and is enabled again once the result arrives.
        assertFalse(send.isEnabled());
        finishBackgroundWork();

        assertEquals(message + "\n", written("www.office-notify.example", "outbox.txt"));
        assertTrue(send.isEnabled());
        assertEquals("Message Sent done", ShadowToast.getTextOfLatestToast());

        // Closing the proxy makes the next request fail to connect, which must give the failure
        // toast.
        stopServer();
        send.performClick();
        finishBackgroundWork();
        assertEquals("Message not sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshedPushTokenIsRegisteredWithTheServer() throws Exception {
        // The service runs its work on a thread of its own rather than on the AsyncTask pool, so
        // finishBackgroundWork cannot wait for it. The loop instead polls the tokens file every 20
        // ms for up to 20 s.
        Robolectric.buildService(MyFirebseInstanceIdService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);

        // FirebaseInstanceId keeps one token for the whole process, so this is the token the
        // service sent.
        String expected = FirebaseInstanceId.getInstance().getToken() + "\n";
        long end = System.currentTimeMillis() + 20000;
        while (!written("www.office.example", "tokens.txt").equals(expected) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(expected, written("www.office.example", "tokens.txt"));

        serveJson("www.office.example", "getGenerationData", "[]");
        String[] result = new String[1];
        Robolectric.setupService(MyFirebseInstanceIdService.class).new ExecuteAsyncTask() {
            @Override
            public void OnGettingResult(String response) {
                result[0] = response;
            }
        }.execute();
        finishBackgroundWork();
        // The served body is "[]" but the task hands back "[]\n", so it ends the answer's line
        // with a newline.
        assertEquals("[]\n", result[0]);
    }

    @Test
    public void proceedingsPdfIsDownloadedAndOpenedInAViewer() throws Exception {
        // The PDF is fetched over plain HTTP, which reaches the server only once this proxy is
        // set.
        proxy("http");
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        // The file name has spaces and non-ASCII letters. The server looks up the decoded request
        // path, so the name must survive the app's request intact.
        String path = "sites/default/files/files/portal.example/notices/eb507fa3_607a_45ce_8d3d_e4e176df10e2/"
                + "স্টাফ সভার কার্যবিবরণী.pdf";
        serve("portal.example", path, pdf);
        ComponentName viewer = new ComponentName("com.example.pdf", "com.example.pdf.View");
        IntentFilter viewsPdf = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
        viewsPdf.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers an activity that accepts ACTION_VIEW for application/pdf, so that the screen's
        // intent resolves to one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, viewsPdf);

        StaffMeetingProceedingsActivity screen = start(StaffMeetingProceedingsActivity.class);

        File saved = new File(screen.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "staff_meeting_last.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The file is shared through a content URI under the app's FileProvider authority, with
        // read permission granted, rather than as a file path.
        assertEquals("content", opened.getData().getScheme());
        assertEquals("bd.gov.rpcl.android.fileprovider", opened.getData().getAuthority());
        assertEquals("application/pdf", opened.getType());
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // a later download that fails opens no viewer on the earlier file
        Files.delete(data.getRoot().toPath().resolve("portal.example").resolve(path));
        screen = start(StaffMeetingProceedingsActivity.class);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }
}
