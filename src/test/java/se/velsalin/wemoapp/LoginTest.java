/*
 * Logging in stores the user id and name in the app's preferences and shows the toolbar. A failed
 * login leaves the login screen with an error dialog and no user, and that holds for a wrong
 * password, empty fields or no server. The forgot-password link opens the back end's set-password
 * page in a browser. A user who has not accepted the terms sees them first: accepting is saved and
 * leads to the robot list, while declining logs the user out and clears the saved user id.
 */
package se.velsalin.wemoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The dialog is dismissed, so the next attempt's wait cannot pass on this dialog. Each failure
     * must leave the login screen on top with nobody logged in.
     */
    private void assertLoginFailsWith(String email, String password, String message) {
        type(R.id.txtEmail, email);
        type(R.id.txtPassword, password);
        click(R.id.btnLogin);
        assertEquals(message, errorMessage());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(top() instanceof LoginFragment);
        assertFalse(Wemo.getInstance().isUserLoggedIn());
    }

    @Test
    public void logsInSavesTheUserAndShowsTheRobotList() {
        startAndLogIn("anna@acme.example", "secret", RobotListFragment.class);

        assertEquals("U1", prefs().getString("userId", ""));
        assertEquals("Anna Berg", prefs().getString("userName", ""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void wrongEmptyOrUnansweredLoginShowsTheErrorAndStaysOnLogin() {
        start();
        assertLoginFailsWith("anna@acme.example", "wrong", string(R.string.app_error_invalid_credentials));
        assertLoginFailsWith("", "", string(R.string.app_error_invalid_credentials));
        // With the server stopped, the next login cannot connect.
        server.stop();
        // A refused connection is not a timeout: the app shows its internal-error message.
        assertLoginFailsWith("anna@acme.example", "secret", string(R.string.app_error_internal));
    }

    @Test
    public void forgotPasswordOpensTheSetPasswordPage() {
        start();
        click(R.id.txtForgotPassword);

        // The link opens no fragment; it starts a view intent, so the test reads the next started
        // activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Wemo.url + "#setPassword", intent.getDataString());
    }

    @Test
    public void acceptingTheTermsSavesTheFlagAndShowsTheRobotList() {
        startAndLogIn("bo@acme.example", "secret2", AcceptTermsFragment.class);
        // click asserts that a listener exists, so the test first waits until the link has one.
        waitFor("the terms link", () -> view(R.id.layoutTermsLink).hasOnClickListeners());
        click(R.id.layoutTermsLink);
        assertEquals(Wemo.url + "terms/app-terms-2.html", shadowOf(activity).getNextStartedActivity().getDataString());

        click(R.id.btnAcceptTerms);
        waitForScreen(RobotListFragment.class);
        assertTrue(prefs().getBoolean("hasAcceptedAppTerms", false));
    }

    @Test
    public void decliningTheTermsLogsOut() {
        startAndLogIn("bo@acme.example", "secret2", AcceptTermsFragment.class);
        click(R.id.btnDeclineTerms);

        waitForScreen(LoginFragment.class);
        assertFalse(Wemo.getInstance().isUserLoggedIn());
        assertEquals("", prefs().getString("userId", ""));
    }
}
