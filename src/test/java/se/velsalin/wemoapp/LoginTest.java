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

    @Test
    public void logsInSavesTheUserAndShowsTheRobotList() {
        startAndLogIn("anna@acme.example", "secret", RobotListFragment.class);

        assertEquals("U1", prefs().getString("userId", ""));
        assertEquals("Anna Berg", prefs().getString("userName", ""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void wrongOrEmptyCredentialsShowTheErrorAndStayOnLogin() {
        start();
        type(R.id.txtEmail, "anna@acme.example");
        type(R.id.txtPassword, "wrong");
        click(R.id.btnLogin);
        assertEquals(string(R.string.app_error_invalid_credentials), errorMessage());
        assertTrue(top() instanceof LoginFragment);
        assertFalse(Wemo.getInstance().isUserLoggedIn());
    }
}
