/*
 * Before each test, the server starts first, then Wemo's singleton is replaced and a binder is
 * registered, so that binding SignalRService yields a created service. A test then starts
 * MainActivity through start. The helpers act only on the fragment in R.id.mainContent, and they
 * wait by idling the main looper until a condition holds. After each test, stopAll tears down the
 * activity, the service and the server in that order, skipping any that was never created.
 */
package se.velsalin.wemoapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Starts the back-end replacement on the address of the wemo.url setting, a fresh Wemo, and
 * MainActivity as Android starts it; helpers act on the screen on top of the fragment stack.
 */
public abstract class AppTestBase {
    protected BackendServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected SignalRService service;

    @Before
    public void setUp() throws Exception {
        server = startBackEnd();
        // Wemo keeps its singleton in the static ourInstance field. A new instance, built through
        // the declared no-argument constructor that reflection makes accessible, keeps state from
        // earlier tests out of this one.
        Constructor<Wemo> constructor = Wemo.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = Wemo.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());

        // Robolectric creates no bound service; this does what Android does when the app binds
        // SignalRService: creates it and hands the binder from its onBind to the connection.
        SignalRService created = Robolectric.buildService(SignalRService.class).create().get();
        // The anonymous LocalBinder calls onBind only when the app asks it for the service, and
        // records the service in the field then. If the app never asks, the field stays null and
        // stopAll skips it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SignalRService.class), created.new LocalBinder() {
                    @Override
                    public SignalRService getService() {
                        created.onBind(new Intent());
                        service = created;
                        return created;
                    }
                });
    }

    protected BackendServer startBackEnd() throws Exception {
        // The server listens on the port of Wemo.url, so the app's own requests reach it
        // unchanged. This method is protected and can be overridden.
        return new BackendServer(URI.create(Wemo.url).getPort());
    }

    @After
    public void stopAll() {
        if (controller != null) {
            // The activity is taken down before the service and the server it talks to.
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.onDestroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    protected MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    protected MainActivity start(Intent intent) {
        // setup creates, starts and resumes the activity and makes it visible, as a launch would.
        // The controller is kept for stopAll.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the app and logs in by typing and clicking, as a person would. */
    protected MainActivity startAndLogIn(String email, String password, Class<?> screen) {
        start();
        type(R.id.txtEmail, email);
        type(R.id.txtPassword, password);
        click(R.id.btnLogin);
        waitForScreen(screen);
        return activity;
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        // Each pass runs 20 ms of looper time and sleeps 20 ms of real time, so that background
        // threads can post results to the main thread. The condition is checked before the
        // deadline, so a match on the last pass still counts. After about 10 s of wall-clock time,
        // the assertion fails with what was awaited.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void waitForScreen(Class<?> screen) {
        waitFor(screen.getSimpleName(), () -> screen.isInstance(top()));
    }

    protected Fragment top() {
        // Because every lookup goes through this fragment, view, text, type and click only reach
        // the screen on top.
        return activity.getFragmentManager().findFragmentById(R.id.mainContent);
    }

    protected <T extends View> T view(int id) {
        return top().getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected void click(int id) {
        // performClick returns false for a view without a click listener, so a click on an inert
        // view fails the test. Idling then runs whatever the click posted.
        assertTrue(view(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of the list once it holds at least the given number. */
    protected View row(int listId, int position, int atLeast) {
        ListView list = view(listId);
        // Rows come from the adapter, not the list's laid-out children, so off-screen rows can be
        // read too. For example, rowText at position 3 waits for 4 items.
        waitFor(atLeast + " rows", () -> list.getAdapter().getCount() >= atLeast);
        return list.getAdapter().getView(position, null, list);
    }

    protected String rowText(int listId, int position, int textId) {
        return ((TextView) row(listId, position, position + 1).findViewById(textId)).getText().toString();
    }

    protected void tapRow(int listId, int position) {
        ListView list = view(listId);
        // The row view is passed to the item click listener, and the position also serves as the
        // id.
        list.performItemClick(row(listId, position, position + 1), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void menu(int itemId) {
        // Calls the activity's drawer handler directly with the menu item, without opening the
        // drawer.
        activity.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView)
                activity.findViewById(R.id.nav_view)).getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the newest error dialog, once one shows. */
    protected String errorMessage() {
        // Only a showing AlertDialog titled with the app's error title counts, so other alert
        // dialogs are ignored.
        waitFor("an error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && string(R.string.app_error_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Posts JSON to the back end as the robots and the app do, and returns its answer. */
    protected String post(String path, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Wemo.url + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Any I/O failure becomes an AssertionError. getInputStream throws for an HTTP error
            // status, so error status codes fail the test here too.
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    protected void logInAsAnnaAndOpen(String robot) {
        startAndLogIn("anna@acme.example", "secret", RobotListFragment.class);
        // Gamma is a row on the top level. Any other robot is looked for inside the group in the
        // first row.
        if (!robot.equals("Gamma")) {
            tapRow(R.id.lvRobots, 0);
            waitForScreen(RobotListFragment.class);
        }
        ListView list = view(R.id.lvRobots);
        // Every row whose node name equals the robot is tapped.
        waitFor(robot, () -> list.getAdapter().getCount() > 1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((RobotTreeNode) list.getAdapter().getItem(i)).name.equals(robot)) {
                tapRow(R.id.lvRobots, i);
            }
        }
        waitForScreen(RobotFragment.class);
    }

    protected String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
