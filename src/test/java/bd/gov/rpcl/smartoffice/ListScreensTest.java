/*
 * Checks that each list screen fetches a JSON array from the local data server while it starts,
 * shows one row per entry and, on a tap, starts ACTION_VIEW with that entry's link. Every test
 * plants the answer with serveJson before start(), because start() creates the activity and waits
 * for its background fetch, so a file planted later would never be read. rowTexts lays the screen
 * out and joins each row's non-empty texts with " | ", which is the form every expected row takes.
 */
package bd.gov.rpcl.smartoffice;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

public class ListScreensTest extends ScreenTestBase {

    /** Taps the row and gives the URL that it starts ACTION_VIEW on. */
    private static String tapRow(Activity activity, int listId, int row) {
        // getNextStartedActivity takes the oldest started intent off Robolectric's queue, so each
        // call consumes one intent; rows() lays the screen out first so that the tapped row is
        // bound.
        rows(activity, listId).get(row).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    @Test
    public void generationReportShowsEachPlantWithItsUnits() throws Exception {
        // The two plants differ in their units: the second's carry a leading space. The expected
        // rows show each value and unit joined as given, so "52" + "MW" reads 52MW while "200" + "
        // MW" reads 200 MW, with no trimming or added space.
        serveJson("www.office-portal.example", "getGenerationData", "["
                + "{'powerPlantName':'Gazipur','generationDate':'2026-12-14','dependableCapacity':'52','dependableCapacityUnit':'MW',"
                + "'maximumGeneration':'50','maximumGenerationUnit':'MW','averageGeneration':'46','averageGenerationUnit':'MW',"
                + "'totalGeneration':'1100','totalGenerationUnit':'MWh'},"
                + "{'powerPlantName':'Mymensingh','generationDate':'2026-12-15','dependableCapacity':'200','dependableCapacityUnit':' MW',"
                + "'maximumGeneration':'190','maximumGenerationUnit':' MW','averageGeneration':'180','averageGenerationUnit':' MW',"
                + "'totalGeneration':'4300','totalGenerationUnit':' MWh'}]");

        GenerationReportActivity screen = start(GenerationReportActivity.class);

        assertEquals(asList(
                "Power plant | Gazipur | Date | 2026-12-14 | Dependable capacity | 52MW | Maximum generation | 50MW"
                        + " | Average generation | 46MW | Total generation | 1100MWh",
                "Power plant | Mymensingh | Date | 2026-12-15 | Dependable capacity | 200 MW | Maximum generation | 190 MW"
                        + " | Average generation | 180 MW | Total generation | 4300 MWh"),
                rowTexts(screen, R.id.rvGenerationReport));
    }

    @Test
    public void hasListsLinksAndOpensTheTappedOne() throws Exception {
        serveJson("www.office-portal.example", "getHAS",
                "[{'name':'Availability','url':'http://has.example/a'},{'name':'Outages','url':'http://has.example/o'}]");

        HASActivity screen = start(HASActivity.class);

        assertEquals(asList("Availability", "Outages"), rowTexts(screen, R.id.rvHAS));
        assertEquals("http://has.example/o", tapRow(screen, R.id.rvHAS, 1));
    }

    @Test
    public void reportsOpenOnlyWebLinks() throws Exception {
        // The second entry's link uses the file scheme. It is still listed, but tapping it must
        // start no activity, while the https entry opens.
        serveJson("www.office.example", "getReport", "[{'name':'Monthly','url':'https://reports.example/monthly.pdf'},"
                + "{'name':'Local','url':'file:///sdcard/report.pdf'}]");

        ReportActivity screen = start(ReportActivity.class);

        assertEquals(asList("Monthly", "Local"), rowTexts(screen, R.id.rvReport));
        assertEquals("https://reports.example/monthly.pdf", tapRow(screen, R.id.rvReport, 0));
        // tapRow expects an intent, so the case with no intent is checked here by hand.
        rows(screen, R.id.rvReport).get(1).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void staffMeetingsShowTitlesAndOpenTheMinutes() throws Exception {
        // Each row shows only the title; the date, agenda and minutes fields add no text to the
        // row, and a tap opens the minutes link.
        serveJson("www.office-notify.example", "getStaffMeeting2", "["
                + "{'smTitle':'November meeting','smDate':'2026-11-10','smAgenda':'Budget','smMinutes':'http://minutes.example/11'},"
                + "{'smTitle':'December meeting','smDate':'2026-12-10','smAgenda':'Maintenance','smMinutes':'http://minutes.example/12'}]");

        StaffMeeting screen = start(StaffMeeting.class);

        assertEquals(asList("November meeting", "December meeting"), rowTexts(screen, R.id.rvStaffMeeting));
        assertEquals("http://minutes.example/12", tapRow(screen, R.id.rvStaffMeeting, 1));
    }

    @Test
    public void videoConferencesShowTopicsAndOpenTheMeeting() throws Exception {
        // This uses the same action name as the HAS screen, but on another host. The server keeps
        // each host in its own folder, so the two answers never mix. Rows show just the topic.
        serveJson("www.office-notify.example", "getHAS", "["
                + "{'topic':'Coordination','startTime':'10:00','meetingID':'1','password':'a','meetingLink':'http://vc.example/1'},"
                + "{'topic':'Safety review','startTime':'12:00','meetingID':'2','password':'b','meetingLink':'http://vc.example/2'}]");

        VideoConferenceActivity screen = start(VideoConferenceActivity.class);

        assertEquals(asList("Coordination", "Safety review"), rowTexts(screen, R.id.rvVC));
        assertEquals("http://vc.example/1", tapRow(screen, R.id.rvVC, 0));
    }
}
