/*
 * Starts one screen outside the plain tests. The screen property names an activity in this
 * package, or ReportActivity when it is unset. That activity is started and waited for as in
 * ScreenTestBase, laid out and printed one text per line, followed by the latest toast if there
 * was one. No server is started and no proxy is set here.
 */
package bd.gov.rpcl.smartoffice;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: opens the screen named by -Dscreen as its launcher entry would, lets its
 * background fetch finish and prints what the screen shows. Not part of the plain test run: the
 * stand-in runs on its own, reached through the proxy and trust store settings in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void run() throws Exception {
        // An unknown name throws ClassNotFoundException, and a class that is not an Activity
        // throws ClassCastException.
        Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "."
                + System.getProperty("screen", "ReportActivity")).asSubclass(Activity.class);
        Activity activity = ScreenTestBase.start(screen);
        ScreenTestBase.layOut(activity);
        System.out.println(ScreenTestBase.text(activity.getWindow().getDecorView(), "\n"));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
