/*
 * Each test logs in as the first test user and opens a screen from the drawer: active alarms,
 * error report, FAQ, alarm and push settings per robot, profile and push scheme, profile settings,
 * logout, app information and the company site. The last test covers the drawer and back
 * navigation. Saved changes are checked on the back end, either by reading its settings endpoint
 * or by reading what the server recorded. Some tests set Wemo fields directly to make a case, such
 * as a scheme the server no longer knows, a changed password or a settings answer with 120 robots.
 */
package se.velsalin.wemoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTestBase {

    private MainActivity logIn() {
        return startAndLogIn("anna@acme.example", "secret", RobotListFragment.class);
    }

    /**
     * Reads the user's settings straight from the back end with the same credentials the app uses,
     * so a test can see what the app saved.
     */
    private String settingsOnServer() {
        return post("api/connect/getUserRobotSettingsVer2", "{\"userId\": \"U1\", \"password\": \"secret\"}");
    }

    /**
     * Calls the spinner's listener directly with the position, so the app's handler runs without a
     * real selection event.
     */
    private static void pick(Spinner spinner, int position) {
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    @Test
    public void allActiveAlarmsShowTheirRobotsAndOpenThem() {
        logIn();
        menu(R.id.nav_active_alarms);
        waitForScreen(ActiveAlarmsFragment.class);

        // Both alarms must be loaded before the first row is read. Tapping that row's go-to area
        // opens the robot the alarm belongs to.
        View first = row(R.id.lvActiveAlarms, 0, 2);
        assertEquals(2, ((ListView) view(R.id.lvActiveAlarms)).getAdapter().getCount());
        assertEquals("Beta", ((TextView) first.findViewById(R.id.textAlarmRobotName)).getText().toString());
        assertEquals("Alpha", rowText(R.id.lvActiveAlarms, 1, R.id.textAlarmRobotName));
        first.findViewById(R.id.gotoContainer).performClick();
        waitForScreen(RobotFragment.class);
        assertEquals("Beta", text(R.id.txtRobotName));
    }

    @Test
    public void errorReportNeedsARobotAndAMessage() {
        logIn();
        menu(R.id.nav_error_report);
        waitForScreen(ErrorReportFragment.class);
        assertEquals("Anna Berg, Acme Plastics", text(R.id.errorReportSenderInfo));
        assertFalse(view(R.id.errorReportSendButton).isEnabled());

        click(R.id.errorReportButtonChooseRobot);
        waitForScreen(ChooseRobotListFragment.class);
        assertEquals(4, ((ListView) view(R.id.lvChooseRobots)).getAdapter().getCount());
        // Four robots are offered. Picking row 1 shows its name on the report and enables sending.
        tapRow(R.id.lvChooseRobots, 1);
        waitForScreen(ErrorReportFragment.class);
        assertEquals("BetaW6", text(R.id.errorReportRobotName));
        assertTrue(view(R.id.errorReportSendButton).isEnabled());

        // An empty message is refused (500); the app stays on the report and sends nothing more.
        click(R.id.errorReportSendButton);
        // The latest dialog closing marks that the refused send has been answered.
        waitFor("the refusal", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(top() instanceof ErrorReportFragment);
        assertTrue(server.errorReports().isEmpty());

        type(R.id.errorReportMessage, "Gripper drops parts");
        click(R.id.errorReportSendButton);
        waitForScreen(RobotListFragment.class);
        // The confirmation is a plain Dialog from ViewDialog, so it is found through ShadowDialog.
        // Its button dismisses it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.error_report_dialog_message),
                ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
        dialog.findViewById(R.id.dialogButton).performClick();
        assertFalse(dialog.isShowing());
        // The server records each report as a map keyed by field name. The robot picked in row 1
        // is sent as R2.
        assertEquals("Gripper drops parts", server.errorReports().get(0).get("Message"));
        assertEquals("R2", server.errorReports().get(0).get("RobotId"));
    }

    @Test
    public void faqShowsTitlesThenTheAnswer() {
        logIn();
        menu(R.id.nav_faq);
        waitForScreen(FaqListFragment.class);
        assertEquals("How do I stop push messages?", rowText(R.id.lvFaqs, 1, R.id.txtFaqItemTitle));

        tapRow(R.id.lvFaqs, 1);
        waitForScreen(FaqFragment.class);
        assertEquals("I get too many push messages.", text(R.id.txtFaqDescription));
        assertEquals("Open My profile and choose Push messages off, or pick a scheme.", text(R.id.txtFaqAnswer));
        assertEquals("How do I stop push messages?", activity.toolbar.getTitle().toString());
    }

    @Test
    public void robotSettingsSendViewAndPushChanges() {
        logIn();
        menu(R.id.nav_alarms_and_messages);
        waitForScreen(UserSettingsFragment.class);

        // Delta is row 3, so row waits for four rows. The switch and push option 3 must both reach
        // the server for R4.
        View delta = row(R.id.lvSettings, 3, 4);
        assertEquals("Delta", ((TextView) delta.findViewById(R.id.txtRobotName)).getText().toString());
        Switch viewInApp = delta.findViewById(R.id.viewInAppSwitch);
        assertFalse(viewInApp.isChecked());
        viewInApp.performClick();
        pick(delta.findViewById(R.id.settingsRobotPushOptions), 3);

        // The server is polled because the app saves in the background. contains matches the exact
        // JSON text, so the field order and spacing of the server's answer matter.
        waitFor("the changes on the server", () -> settingsOnServer().contains("{\"robotId\":\"R4\",\"viewInApp\":true,\"alarmPushSetting\":30}"));
    }

    @Test
    public void robotSettingsShowANewAnswerAndMoreThanAHundredRobots() {
        logIn();
        menu(R.id.nav_alarms_and_messages);
        waitForScreen(UserSettingsFragment.class);
        ListView list = view(R.id.lvSettings);
        // Row 1's switch being checked shows that the first settings answer has been drawn.
        waitFor("Beta shown", () -> list.getChildCount() > 1
                && ((Switch) list.getChildAt(1).findViewById(R.id.viewInAppSwitch)).isChecked());

        // Beta is hidden on another device: the next answer shows that on the open screen.
        post("api/connect/setViewInApp", "{\"userId\": \"U1\", \"password\": \"secret\", \"robotId\": \"R2\", \"active\": \"false\"}");
        // The settings are fetched again while the screen stays open, and the open list must
        // follow Beta's new value.
        Wemo.getInstance().getUserSettings();
        waitFor("Beta hidden", () -> !((Switch) list.getChildAt(1).findViewById(R.id.viewInAppSwitch)).isChecked());

        // A hand-built answer with 120 settings, R0 to R119, is fed in without the server.
        // Scrolling to position 119 and back shows that all of them are listed.
        StringBuilder answer = new StringBuilder("{\"success\": true, \"settings\": [{\"robotId\": \"R0\"}");
        for (int i = 1; i < 120; i++) {
            answer.append(", {\"robotId\": \"R").append(i).append("\"}");
        }
        Wemo.getInstance().getUserSettingsDone(answer + "]}");
        list.setSelection(119);
        waitFor("the last row", () -> list.getLastVisiblePosition() == 119);
        list.setSelection(0);
        waitFor("the first row", () -> list.getFirstVisiblePosition() == 0);
    }

    @Test
    public void profileCountsRobotsAndSetsThePushScheme() {
        logIn();
        menu(R.id.nav_my_profile);
        waitForScreen(MyProfileFragment.class);
        assertEquals("Anna Berg", text(R.id.txtMyProfileUserName));
        // The counts appear only after the settings arrive: 3 robots are shown in the app and 1
        // sends push messages.
        waitFor("the settings", () -> text(R.id.textNumberOfRobotsSelectedToView).equals("3"));
        assertEquals("1", text(R.id.textNumberOfRobotsSelectedToPush));

        Spinner options = view(R.id.spinnerNotificationOptions);
        assertEquals("Night shift", options.getAdapter().getItem(3));
        // Picking position 3, named Night shift, must make S2 the active scheme on the server.
        pick(options, 3);
        waitFor("the scheme on the server", () -> settingsOnServer().contains("{\"pushSchemeId\":\"S2\",\"name\":\"Night shift\",\"active\":true}"));

        // A scheme removed on the server meanwhile: its 500 message is shown.
        Wemo.getInstance().schemes[0].pushSchemeId = "S-removed";
        pick(options, 2);
        assertEquals("Unknown push scheme S-removed", errorMessage());
    }

    @Test
    public void profileSettingsChangeThePictureAndLogOut() {
        logIn();
        menu(R.id.nav_my_profile);
        waitForScreen(MyProfileFragment.class);
        click(R.id.myUserSettingsContainer);
        waitForScreen(MyProfileSettingsFragment.class);

        click(R.id.changePictureLayout);
        // Change picture opens the back end's user page in a browser, and the app then goes back
        // to the profile screen.
        assertEquals(Wemo.url + "/AppUser", shadowOf(activity).getNextStartedActivity().getDataString());
        waitForScreen(MyProfileFragment.class);

        click(R.id.myUserSettingsContainer);
        waitForScreen(MyProfileSettingsFragment.class);
        click(R.id.logOutLayout);
        waitForScreen(LoginFragment.class);
    }

    @Test
    public void logoutClearsTheUserAndTokenAndA401LogsOut() {
        logIn();
        // A stored device token must be cleared by logout along with the user.
        Wemo.getInstance().setDeviceToken("token-1");
        menu(R.id.nav_logout);
        waitForScreen(LoginFragment.class);
        assertFalse(Wemo.getInstance().isUserLoggedIn());
        assertEquals("", Wemo.getInstance().getDeviceToken());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());

        type(R.id.txtEmail, "anna@acme.example");
        type(R.id.txtPassword, "secret");
        click(R.id.btnLogin);
        waitForScreen(RobotListFragment.class);
        // The password changed elsewhere: the next call is refused.
        menu(R.id.nav_alarms_and_messages);
        waitForScreen(UserSettingsFragment.class);
        Switch viewInApp = row(R.id.lvSettings, 0, 4).findViewById(R.id.viewInAppSwitch);
        // Changing the password held by Wemo makes the next request carry wrong credentials. The
        // refusal shows the invalid-credentials error and returns to login.
        Wemo.getInstance().currentUser.password = "changed";
        viewInApp.performClick();
        assertEquals(string(R.string.app_error_invalid_credentials), errorMessage());
        waitForScreen(LoginFragment.class);
    }

    @Test
    public void appInformationShowsTheVersionAndTheTerms() {
        logIn();
        menu(R.id.nav_app_information);
        waitForScreen(VersionFragment.class);
        assertTrue(text(R.id.txtVersionNumber).startsWith("V. 1.30 released 2023-03-"));
        assertEquals(string(R.string.app_info_description), text(R.id.txtVersionDescription));

        click(R.id.layoutReadTerms);
        waitForScreen(AcceptTermsFragment.class);
        // Reached from app information, the terms screen hides its accept and decline buttons.
        assertEquals(View.GONE, view(R.id.layoutTermsButons).getVisibility());
    }

    @Test
    public void companyWebsiteOpensInTheBrowser() {
        logIn();
        menu(R.id.nav_wemo_group);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.vendor.example/", intent.getDataString());
    }

    @Test
    public void menuIconOpensTheDrawerAndChevronAndBackPopTheStack() {
        logIn();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // At the top level the toolbar's navigation button opens the drawer, and back then closes
        // it.
        clickNavigation();
        waitForDrawer(drawer, true);
        activity.onBackPressed();
        waitForDrawer(drawer, false);

        tapRow(R.id.lvRobots, 0);
        waitForScreen(RobotListFragment.class);
        // Inside the group's robot, the navigation button acts as up and returns to the group list
        // with its title. Back then pops once more to the top list.
        tapRow(R.id.lvRobots, 0);
        waitForScreen(RobotFragment.class);
        clickNavigation();
        waitForScreen(RobotListFragment.class);
        assertEquals("Hall 1", activity.toolbar.getTitle().toString());
        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Robots", activity.toolbar.getTitle().toString());
    }

    /** The drawer slides as it is drawn. */
    private void waitForDrawer(DrawerLayout drawer, boolean open) {
        // On each poll the whole window is drawn into an off-screen canvas of the drawer's size,
        // so the slide can advance between checks.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                drawer.getWidth(), drawer.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        waitFor("the drawer " + (open ? "open" : "closed"), () -> {
            activity.getWindow().getDecorView().draw(canvas);
            return drawer.isDrawerOpen(Gravity.START) == open;
        });
    }

    private void clickNavigation() {
        // The navigation icon is found as an ImageButton child of the toolbar, and every such
        // child is clicked. Idling runs the work the click posted.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            if (activity.toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                activity.toolbar.getChildAt(i).performClick();
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
