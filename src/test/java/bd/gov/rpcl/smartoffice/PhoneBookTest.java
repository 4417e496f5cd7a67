/*
 * Tests the contact list screen. Its first start fetches the contacts from the server and keeps
 * them, and a later start shows them even when the server no longer has them. The search box
 * filters the rows, and tapping a row's mobile number or email starts a dial or mail intent. JUnit
 * runs the base class's @Before first, so the server is up before the contacts are served here.
 */
package bd.gov.rpcl.smartoffice;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PhoneBookTest extends ScreenTestBase {
    /**
     * This is the expected text of a row: labelled name, designation and office, then email,
     * mobile and blood group with no labels.
     */
    private static final String ALI = "Name | Md. Ali Hasan | Designation | Managing Director | Office | Head Office"
            + " | ali@office.example | 01700000001 | B+";
    private static final String NASRIN = "Name | Nasrin Akter | Designation | Assistant Engineer | Office | Gazipur Plant"
            + " | nasrin@office.example | 01700000002 | O+";

    @Before
    public void serveContacts() throws Exception {
        serveJson("www.office.example", "getPhoneBook", "["
                + "{'name':'Md. Ali Hasan','designation':'Managing Director','office':'Head Office',"
                + "'email':'ali@office.example','mobile':'01700000001','bg':'B+'},"
                + "{'name':'Nasrin Akter','designation':'Assistant Engineer','office':'Gazipur Plant',"
                + "'email':'nasrin@office.example','mobile':'01700000002','bg':'O+'}]");
    }

    @Test
    public void fetchesTheListOnceAndThenReadsItFromTheFile() throws Exception {
        PhoneBook first = start(PhoneBook.class);

        assertEquals("Please refresh data", ShadowToast.getTextOfLatestToast());
        assertEquals(asList(ALI, NASRIN), rowTexts(first, R.id.rvPhoneBook));

        // With the served answer gone, a new fetch would get 404, so rows on the second start can
        // only come from the screen's stored copy.
        Files.delete(data.getRoot().toPath().resolve("www.office.example/getPhoneBook.json"));
        PhoneBook second = start(PhoneBook.class);

        // ShadowToast counts every toast of the test, so a count of one means the second start
        // showed none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(asList(ALI, NASRIN), rowTexts(second, R.id.rvPhoneBook));
    }

    @Test
    public void searchFiltersByNameOrDesignation() {
        PhoneBook screen = start(PhoneBook.class);
        SearchView search = findSearchView(screen.getWindow().getDecorView());

        // Matching ignores case and finds substrings: "ali HAS" matches inside the first contact's
        // name. The designation is searched too, and an empty query brings every row back.
        search.setQuery("ali HAS", false);
        assertEquals(asList(ALI), rowTexts(screen, R.id.rvPhoneBook));
        search.setQuery("ENGINEER", false);
        assertEquals(asList(NASRIN), rowTexts(screen, R.id.rvPhoneBook));
        search.setQuery("", false);
        assertEquals(asList(ALI, NASRIN), rowTexts(screen, R.id.rvPhoneBook));
    }

    /**
     * Searches depth-first from the window's root view and gives the first SearchView found, or
     * null if there is none. The loop's instanceof test stops the descent at leaf views.
     */
    private static SearchView findSearchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = findSearchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void tappingTheMobileDialsAndTheEmailOffersMailApps() throws Exception {
        PhoneBook screen = start(PhoneBook.class);
        View row = rows(screen, R.id.rvPhoneBook).get(1);

        row.findViewById(R.id.tvMobileRight).performClick();
        // Nothing handles ACTION_DIAL yet, so the tap must start no activity.
        assertNull("no dialer is installed", shadowOf(screen).getNextStartedActivity());

        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(dialer);
        // A dialer for the tel scheme is now registered, so the same tap starts the dial intent.
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(dialer, dial);
        row.findViewById(R.id.tvMobileRight).performClick();
        Intent dialed = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dialed.getAction());
        assertEquals("tel", dialed.getData().getScheme());
        // The number is trimmed, so whitespace around it in the URI does not matter.
        assertEquals("01700000002", dialed.getData().getSchemeSpecificPart().trim());

        row.findViewById(R.id.tvEmailRight).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The mail intent comes wrapped in a chooser; the inner ACTION_SENDTO carries a mailto URI
        // with the contact's address.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:nasrin@office.example", email.getDataString());
    }
}
