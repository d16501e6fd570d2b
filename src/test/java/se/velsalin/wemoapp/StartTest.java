/*
 * Checks the two ways the app can open: the login screen when no user is saved, and the robot list
 * when saved credentials are present.
 */
package se.velsalin.wemoapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void startsOnTheLoginScreenWithNoUserSavedAndAsksToNotify() {
        // Robolectric gives each test a fresh sandbox, so the preferences start empty and no user
        // is saved.
        start();

        assertTrue(view(R.id.txtEmail).isShown());
        assertTrue(view(R.id.txtPassword).isShown());
        assertEquals("Log in", text(R.id.btnLogin));
        // The toolbar is hidden and the drawer is locked closed, so no navigation is reachable
        // before login.
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
        // getLastRequestedPermission is null if the activity asked for nothing, so this line then
        // fails with a NullPointerException rather than an assertion message.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void startsOnTheRobotListAfterTheFirstTreeFetchWhenLoggedIn() {
        // Writes to the same preferences file MainActivity reads. commit() stores the values
        // synchronously, before start() creates the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("userId", "U1").putString("password", "secret").putBoolean("hasAcceptedAppTerms", true).commit();
        start();

        waitForScreen(RobotListFragment.class);
        // This name comes from the robot tree the back end returns, so it appears only after the
        // tree fetch has filled the list.
        assertEquals("Hall 1", rowText(R.id.lvRobots, 0, R.id.txtGroupName));
    }
}
