/*
 * Starts the app in Robolectric and captures what it shows for a person to read, without asserting
 * anything. The launch or log-in helpers and the waits come from AppTestBase. After that, launch
 * renders the window's root view into a bitmap, saves it as a PNG, and hands the same root to
 * print, which walks the view tree depth first.
 */
package se.velsalin.wemoapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * Starts the app as Android starts it (MainActivity, the manifest's launcher) against the back end
 * at wemo.url, logs in when wemo.email and wemo.password are given, then writes the screen to
 * target/screen.png and prints its visible texts. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    /**
     * Returns no server, so this class starts no BackendServer of its own.
     */
    @Override
    protected BackendServer startBackEnd() {
        return null;
    }

    @Test
    public void launch() throws Exception {
        String email = System.getProperty("wemo.email");
        if (email == null) {
            start();
        } else {
            // The password is null when -Dwemo.password is left out.
            startAndLogIn(email, System.getProperty("wemo.password"), RobotListFragment.class);
            // Waits until the list adapter holds at least one row, so the capture shows loaded
            // robots rather than an empty list.
            waitFor("the robot list", () -> ((android.widget.ListView) view(R.id.lvRobots)).getAdapter().getCount() > 0);
        }
        // The decor view is the window's root, so the capture and the text dump include the
        // toolbar and drawer as well as the current fragment.
        View screen = activity.getWindow().getDecorView();
        // The qualifiers set a 360×640 dp screen at xhdpi, which is 2 pixels per dp, so the screen
        // is 720×1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Needs GraphicsMode NATIVE; without it, Robolectric drawing leaves the bitmap without
        // real pixels.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the module root under Maven.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png; visible texts:");
        print(screen);
    }

    private void print(View view) {
        // isShown is false when this view or any ancestor is not VISIBLE, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field with a hint prints the hint in brackets. An empty field without a
            // hint prints only the indent. Buttons are TextViews, so their labels print too.
            System.out.println("  " + (text.length() > 0 || text.getHint() == null ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
