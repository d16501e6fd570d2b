/*
 * Covers the robot screens: the tree of groups and robots with its counters and badge colours, and
 * the list rebuilt when a robot's status changes. It also covers the detail values of a robot,
 * live status pushed through the hub to the open robot only, and a robot's active alarms and alarm
 * history. The last test covers the documents page, which hands downloads to other apps. Status
 * changes are made by posting to the back end's robot status endpoint.
 */
package se.velsalin.wemoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class RobotTest extends AppTestBase {

    /**
     * Reads the fill colour of either kind of background the badges use: a ColorDrawable, or a
     * GradientDrawable through its default-state colour.
     */
    private static int colorOf(View view) {
        return view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor()
                : ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void browsesTheTreeFromGroupsToARobot() {
        startAndLogIn("anna@acme.example", "secret", RobotListFragment.class);

        // Top level: the group with its counters (zero hidden) and the offline robot; Hall 2 holds
        // only a robot the user hides.
        View group = row(R.id.lvRobots, 0, 2);
        assertEquals(2, ((android.widget.ListView) view(R.id.lvRobots)).getAdapter().getCount());
        // Hall 1's two robots split into one active and one in alarm, and the two badge colours
        // checked after opening the group match that split.
        assertEquals("2", ((TextView) group.findViewById(R.id.txtGroupTotalRobots)).getText().toString());
        assertEquals("1", ((TextView) group.findViewById(R.id.txtGroupTotalActive)).getText().toString());
        assertEquals("1", ((TextView) group.findViewById(R.id.txtGroupTotalAlarm)).getText().toString());
        assertEquals(View.GONE, group.findViewById(R.id.txtGroupTotalIdle).getVisibility());
        View gamma = row(R.id.lvRobots, 1, 2);
        assertEquals("W-1003", ((TextView) gamma.findViewById(R.id.txtRobotId)).getText().toString());
        assertEquals(View.VISIBLE, gamma.findViewById(R.id.offlineOverlay).getVisibility());
        assertEquals(Color.parseColor("#ADADAD"), colorOf(gamma.findViewById(R.id.robotStstusBadge)));

        tapRow(R.id.lvRobots, 0);
        waitForScreen(RobotListFragment.class);
        // Opening a group sets the toolbar title to the group's name.
        assertEquals("Hall 1", activity.toolbar.getTitle().toString());
        assertEquals("Alpha", rowText(R.id.lvRobots, 0, R.id.txtRobotName));
        assertEquals(Color.parseColor("#0A910F"), colorOf(row(R.id.lvRobots, 0, 2).findViewById(R.id.robotStstusBadge)));
        assertEquals(Color.parseColor("#EA4547"), colorOf(row(R.id.lvRobots, 1, 2).findViewById(R.id.robotStstusBadge)));

        tapRow(R.id.lvRobots, 1);
        waitForScreen(RobotFragment.class);
        assertEquals("Beta", text(R.id.txtRobotName));
    }

    @Test
    public void theStatusThreadRebuildsTheListFromANewTree() {
        startAndLogIn("anna@acme.example", "secret", RobotListFragment.class);
        assertEquals(View.VISIBLE, row(R.id.lvRobots, 1, 2).findViewById(R.id.offlineOverlay).getVisibility());

        post("robots/R3/status", "{\"OperatingStatus\": 1}");
        // After Gamma's status changes on the server, statusIntervalCounter is reset to zero. The
        // wait passes once the rebuilt list shows Gamma without its offline overlay.
        Wemo.getInstance().statusIntervalCounter = 0;
        waitFor("Gamma online", () -> row(R.id.lvRobots, 1, 2).findViewById(R.id.offlineOverlay).getVisibility() == View.GONE);
    }

    @Test
    public void robotDetailShowsItsStatus() {
        logInAsAnnaAndOpen("Alpha");

        // The app formats the detail values: the times get two decimals, availability and rejected
        // parts get a percent sign, and the alarm count reads as N messages.
        assertEquals(Color.parseColor("#0a910f"), colorOf(view(R.id.statusBar)));
        assertEquals("W-1001", text(R.id.txtId));
        assertEquals("P-101", text(R.id.txtProgram));
        assertEquals("3.25", text(R.id.txtDemouldingTime));
        assertEquals("12.50", text(R.id.txtCycleTime));
        assertEquals("88%", text(R.id.txtAvailibility));
        assertEquals("95", text(R.id.txtProducedPart));
        assertEquals("3", text(R.id.txtSamples));
        assertEquals("5.0%", text(R.id.txtRejectedParts));
        assertEquals("1234", text(R.id.txtOperationTime));
        assertEquals("W8", text(R.id.txtModel));
        assertEquals("Eco mode on", text(R.id.txtEcoMode));
        assertEquals("1 messages", text(R.id.numberOfAlarmsText));
        assertEquals(View.GONE, view(R.id.offlineContainer).getVisibility());
    }

    @Test
    public void anOfflineRobotWithoutStatusShowsItsLastPing() {
        logInAsAnnaAndOpen("Gamma");

        // With no status, the screen shows the last ping time and -- for the program, and hides
        // the alarm row.
        assertEquals(View.VISIBLE, view(R.id.offlineContainer).getVisibility());
        assertEquals("Last updated 2026-12-01 08:30", text(R.id.txtLastUpdated));
        assertEquals("--", text(R.id.txtProgram));
        assertEquals(View.GONE, view(R.id.alarmMessageLayout).getVisibility());
    }

    @Test
    public void liveStatusReachesTheOpenRobotOfItsOwnersOnly() {
        logInAsAnnaAndOpen("Alpha");
        // R9 belongs to none of this user's robots, so nothing is pushed. At the end the test
        // checks that R9 is absent from robotStatusMap.
        assertEquals("{\"success\":true,\"pushed\":0}", post("robots/R9/status", "{\"ActiveProgram\": \"X-2\"}"));

        String status = "{\"ActiveProgram\": \"P-200\", \"OperatingStatus\": 3, \"NumberOfCycles\": 120, \"Alarm1\": \"1500\"}";
        // The hub sign-in finishes in the background, so the R1 status is posted again until the
        // server reports one push.
        waitFor("the hub sign-in", () -> post("robots/R1/status", status).contains("\"pushed\":1"));
        waitFor("the new status", () -> text(R.id.txtProgram).equals("P-200"));
        // Operating status 3 with an alarm gives the alarm colour on the status bar, and the count
        // then reads as N alarms.
        assertEquals(Color.parseColor("#ea4547"), colorOf(view(R.id.statusBar)));
        assertEquals("120", text(R.id.txtProducedPart));
        assertEquals("1 alarms", text(R.id.numberOfAlarmsText));
        assertFalse(Wemo.getInstance().robotStatusMap.containsKey("R9"));
    }

    @Test
    public void aRobotsActiveAlarmsAreOnlyItsOwn() {
        logInAsAnnaAndOpen("Beta");
        assertEquals("2 messages", text(R.id.numberOfAlarmsText));
        click(R.id.alarmMessageLayout);
        waitForScreen(AlarmListFragment.class);

        View alarm = row(R.id.lvAlarms, 0, 1);
        // Beta shows two messages, yet its alarm list holds only one row: the alarm of its own,
        // with code and text, robot number and a highlighted background.
        assertEquals(1, ((android.widget.ListView) view(R.id.lvAlarms)).getAdapter().getCount());
        assertEquals("1203 Gripper vacuum lost", ((TextView) alarm.findViewById(R.id.textAlarmInfo)).getText().toString());
        assertEquals("W-1002", ((TextView) alarm.findViewById(R.id.textAlarmRobotId)).getText().toString());
        assertEquals(Color.parseColor("#F8D0D0"), colorOf(alarm.findViewById(R.id.alarmListItem)));
    }

    @Test
    public void alarmHistoryShowsEveryAlarmOfTheRobot() {
        logInAsAnnaAndOpen("Beta");
        click(R.id.alarmHistoryContainer);
        waitForScreen(AlarmHistoryFragment.class);

        TextView active = row(R.id.lvAlarmHistory, 0, 2).findViewById(R.id.textAlarmInfo);
        TextView old = row(R.id.lvAlarmHistory, 1, 2).findViewById(R.id.textAlarmInfo);
        // The active alarm is bold, and the older one gets its own text colour.
        assertEquals(Typeface.BOLD, active.getTypeface().getStyle());
        assertEquals("2001 Low air pressure", old.getText().toString());
        assertEquals(Color.parseColor("#E3A747"), old.getCurrentTextColor());

        // Once the screen's own requests are answered, an answer without alarms empties the rows.
        ListView list = view(R.id.lvAlarmHistory);
        // The latch task runs only after every task queued before it on the serial executor. So
        // the screen's own requests are done before the hand-made answer, and idling applies their
        // results first.
        CountDownLatch answered = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        waitFor("the shown rows", () -> answered.getCount() == 0 && list.getChildCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        // An answer for R2 without alarms must empty the open list.
        Wemo.getInstance().getAllAlarmsDone("R2", "{\"success\": true}");
        waitFor("no rows", () -> list.getChildCount() == 0);
    }

    @Test
    public void documentsLoadTheRobotsPageAndHandDownloadsOn() {
        logInAsAnnaAndOpen("Alpha");
        click(R.id.documentContainer);
        waitForScreen(DocumentFragment.class);

        WebView webView = view(R.id.webView);
        // The page URL ends in the open robot's id, R1.
        assertEquals("https://backend.example/#documentation/R1", shadowOf(webView).getLastLoadedUrl());
        // A download is handed on as a view intent of its URL.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://backend.example/manual.pdf", "", "", "application/pdf", 1);
        assertEquals("https://backend.example/manual.pdf", shadowOf(activity).getNextStartedActivity().getDataString());

        // A file that no installed app views leaves the page open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(webView).getDownloadListener().onDownloadStart("https://backend.example/drawing.step", "", "", "model/step", 1);
        waitForScreen(DocumentFragment.class);
    }
}
