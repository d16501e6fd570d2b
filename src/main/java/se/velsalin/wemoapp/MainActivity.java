/*
 * Hosts every screen as a fragment in its own stack, and owns the toolbar, the navigation drawer,
 * the binding to SignalRService and a robot-status polling thread. fragmentStack follows the
 * fragments added to mainContent. navigateToFragment hides the top fragment and pushes a new one,
 * onBackPressed removes the top fragment and shows the one below, and navigateToStartFragment
 * empties the stack and picks the login screen, the terms screen or, after the robot tree loads,
 * the robot list. The service and Wemo reach this class through IMainActivity, and most of those
 * calls are forwarded to the top fragment cast to IFragment. The polling thread runs from onResume
 * to onPause.
 */
package se.velsalin.wemoapp;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.Stack;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, IMainActivity {

    /**
     * Name of the private SharedPreferences file that onCreate passes to Wemo.init.
     */
    public static final String PREFS_NAME = "WemoPrefsFile";
    Toolbar toolbar;

    private final Context context = this;
    private SignalRService service = null;
    /**
     * Becomes true only once onServiceConnected runs, not when bindService is called.
     */
    private boolean serviceBound = false;
    /**
     * The top entry is the visible fragment. A size of 1 means the root screen, where the toolbar
     * icon opens the drawer instead of going back.
     */
    private Stack<Fragment> fragmentStack = new Stack<>();
    /**
     * Non-null only while a polling thread started in onResume is meant to be running.
     */
    Thread statusThread = null;
    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                isGranted.booleanValue();
            });

    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            SignalRService.LocalBinder binder = (SignalRService.LocalBinder) iBinder;
            service = binder.getService();
            // Gives the service this activity as its listener, so its events arrive through the
            // IMainActivity methods.
            service.setListener(MainActivity.this);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next startService bind again.
            serviceBound = false;

        }
    };


    /**
     * Created during construction on the main thread, so handleMessage runs there; this lets the
     * polling thread reach fragments only through the UI thread.
     */
    private final Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == 1) { // status
                onRobotTreeUpdated();
            }
        }
    };

    @Override
    public void showDialog(String title, String msg) {
        ViewDialog alert = new ViewDialog();
        alert.showDialog(this, title, msg);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Get shared preferences from persistent storage
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Wemo has to be initialized before navigateToStartFragment below asks it whether a user
        // is logged in.
        Wemo.getInstance().init(preferences);

        setContentView(R.layout.activity_main);

        // Set a Toolbar to replace the ActionBar.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Find our drawer view
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);

        // Setup drawer view
        navigationView.setNavigationItemSelectedListener(this);

        // get toolbar icon
        toolbar.setNavigationIcon(R.mipmap.ic_menu_white);

        // toolbar listener for open/closing drawer
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                // handle toolbar arrow and hamburger click
                if(fragmentStack.size() == 1) {
                    drawer.openDrawer(Gravity.START);
                }
                else {
                    onBackPressed();
                }
            }
        });

        Wemo.getInstance().mainActivity = this;

        // The POST_NOTIFICATIONS runtime permission exists only from Android 13 (TIRAMISU); older
        // versions are not asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }

        navigateToStartFragment();
    }

    @Override
    protected void onStop() {
        // The service is unbound whenever the activity is no longer visible; onResume binds it
        // again if a user is logged in.
        stopService();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(Wemo.getInstance().isUserLoggedIn()) {
            startService();
        }

        // Only one polling thread is started, even if onResume runs again without an onPause in
        // between.
        if (statusThread == null) {
            statusThread = createStatusThread();
            statusThread.start();
        }

        // A logged-in user who has not accepted the app terms is sent back to the terms screen
        // every time the activity resumes.
        if(Wemo.getInstance().isUserLoggedIn() && !Wemo.getInstance().currentUser.hasAcceptedAppTerms){
            navigateToStartFragment();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (statusThread != null) {
            // Clearing the field before interrupting lets the next onResume start a fresh thread.
            // The old thread ends at its next interrupt check, or when its sleep throws.
            Thread oldThread = statusThread;
            statusThread = null;
            oldThread.interrupt();
        }

        if(Wemo.getInstance().isUserLoggedIn() && !Wemo.getInstance().currentUser.hasAcceptedAppTerms){
            navigateToStartFragment();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back is handled in this order: close the open drawer, pop a stacked screen, or otherwise
        // let the system close the activity.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }
        else if(fragmentStack.size() > 1) {
            FragmentTransaction fragmentTransaction =
                    getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left);
            // hide and show do not change a fragment's lifecycle, so onPause and onResume are
            // called directly. The revealed fragment can then reload its data; FaqListFragment
            // does this.
            fragmentStack.peek().onPause();
            fragmentTransaction.hide(fragmentStack.peek());

            // The fragment is popped only after being hidden, so the same instance is both hidden
            // and removed.
            fragmentTransaction.remove(fragmentStack.pop());
            // Once only the root is left, the icon switches back to the menu icon that opens the
            // drawer.
            if(fragmentStack.size() == 1) {
                toolbar.setNavigationIcon(R.mipmap.ic_menu_white);
            }

            fragmentStack.peek().onResume();
            fragmentTransaction.show(fragmentStack.peek());
            fragmentTransaction.commit();
        }
        else {
            super.onBackPressed();
        }
    }

    public void onResetPassword() {
        // Adds a fragment anchor to Wemo.url and opens the result in whichever app handles
        // ACTION_VIEW.
        String url = Wemo.url + "#setPassword";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Logout returns early, so the drawer is closed here instead of at the shared step below.
        if (id == R.id.nav_logout) { // navigate to logout
            Wemo.getInstance().logout();
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(Gravity.START);
            return true;
        }
        else if (id == R.id.nav_robots) { // navigate to robots
        } else if (id == R.id.nav_faq) { // navigate to faq
            FaqListFragment fragment = new FaqListFragment();
            fragment.faqs = null;
            onNavigateToFragment(fragment);
        } else if (id == R.id.nav_active_alarms) {
            // The data is requested before the fragment is pushed. The reply goes to whichever
            // fragment is on top when it arrives, through onActiveAlarmUpdated.
            Wemo.getInstance().getActiveAlarms();
            Fragment fragment = new ActiveAlarmsFragment();
            onNavigateToFragment(fragment);
        } else if (id == R.id.nav_alarms_and_messages) {
            Wemo.getInstance().getUserSettings();
            Fragment fragment = new UserSettingsFragment();
            onNavigateToFragment(fragment);
        } else if (id == R.id.nav_error_report) { // navigate to error reporting
            ErrorReportFragment fragment = new ErrorReportFragment();
            fragment.robot = null;
            onNavigateToFragment(fragment);
        } else if (id == R.id.nav_my_profile) { // my profile
            Fragment fragment = new MyProfileFragment();
            onNavigateToFragment(fragment);
            Wemo.getInstance().getUserSettings();

        } else if (id == R.id.nav_wemo_group) { // navigate to the company website
            String url = "http://www.vendor.example/";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
        else if (id == R.id.nav_app_information) {
            Fragment fragment = new VersionFragment();
            onNavigateToFragment(fragment);
        }

        // Close the navigation drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);

        return true;

    }


    private void startService() {
        if(!serviceBound) {
            //Start our local service
            Intent serviceIntent = new Intent();
            // An explicit intent that targets the in-app service class.
            serviceIntent.setClass(context, SignalRService.class);

            // BIND_AUTO_CREATE creates the service if it is not already running. Binding finishes
            // later, in onServiceConnected.
            bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    private void stopService() {
        if(serviceBound) {
            // The flag guard matters because unbindService throws IllegalArgumentException for a
            // connection that is not bound.
            unbindService(connection);
            serviceBound = false;
        }
    }

    private void navigateToAcceptTermsFragment(){

    }

    private void navigateToStartFragment(){
        Fragment fragment = null;
        // Not logged in leads to login, logged in without accepted terms leads to terms, and
        // anything else leads to the robot list. The first two hide the toolbar and lock the
        // drawer until onLoggedIn restores them.
        if(!Wemo.getInstance().isUserLoggedIn()) {
            toolbar.setVisibility(View.GONE);
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            fragment = new LoginFragment();
        }
        else if(Wemo.getInstance().isUserLoggedIn() && !Wemo.getInstance().currentUser.hasAcceptedAppTerms){
            toolbar.setVisibility(View.GONE);
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            fragment = new AcceptTermsFragment();
        }
        else {
            // No fragment is pushed in this case. The robot list appears when onRobotTreeUpdated
            // finds the stack empty.
            startService();
            Wemo.getInstance().getRobotTreeAsync();
        }

        FragmentTransaction fragmentTransaction =
                getFragmentManager().beginTransaction();
        if(fragmentStack.size() > 0) {
            // Only the visible fragment is paused; the hidden ones below were already paused when
            // they were covered.
            fragmentStack.peek().onPause();
            // The stack is cleared below, so its fragments leave the fragment manager too.
            for(Fragment stacked : fragmentStack)
                fragmentTransaction.remove(stacked);
            fragmentTransaction.commit();
        }
        // The stack is emptied even when it was already empty and no transaction was committed.
        fragmentStack.clear();
        if(fragment != null)
            navigateToFragment(fragment);


    }

    private void navigateToFragment(Fragment fragment) {
        // Don't stack the same fragment twice, except for the robot list
        if(!fragmentStack.isEmpty() && fragment.getClass().getSimpleName().compareTo(fragmentStack.peek().getClass().getSimpleName()) == 0
                && fragment.getClass().getSimpleName().compareTo("RobotListFragment") != 0)
            return;

        FragmentTransaction fragmentTransaction =
                getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.enter_from_left, R.animator.exit_to_right);
        if(fragmentStack.size() > 0) {
            // The outgoing fragment is paused directly, because hiding it does not change its
            // lifecycle.
            fragmentStack.peek().onPause();
            fragmentTransaction.hide(fragmentStack.peek());
        }

        fragmentStack.push(fragment);
        fragmentTransaction.add(R.id.mainContent, fragment);
        fragmentTransaction.show(fragmentStack.peek());
        fragmentTransaction.commit();

        // With two or more screens the toolbar shows a back chevron; with one, it shows the menu
        // icon.
        if(fragmentStack.size() > 1) {
            toolbar.setNavigationIcon(R.mipmap.ic_chevron_left_white);
        }
        else {
            toolbar.setNavigationIcon(R.mipmap.ic_menu_white);
        }
    }

    /**
     * Sets the given title to the action bar.
     */
    public void setTitle(String title) {
        toolbar.setTitle(title);
    }



    private Thread createStatusThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                while(true) {
                    try {
                        if (Thread.interrupted()) {
                            // We've been interrupted: no more messages.
                            return;
                        }

                        // The counter is shared with Wemo. For example, with the counter at 2 the
                        // loop sleeps one second down to 1 and one more down to 0, then on the
                        // next pass resets it to STATUS_INTERVAL and fetches. A fetch therefore
                        // happens about every STATUS_INTERVAL seconds plus the time the fetch
                        // takes.
                        if(Wemo.getInstance().statusIntervalCounter <= 0){
                            Wemo.getInstance().statusIntervalCounter = Wemo.STATUS_INTERVAL;
                            // The robot tree is fetched on this background thread; the UI is told
                            // afterwards, through the handler.
                            Wemo.getInstance().getRobotTree();
                            // The posted runnable runs on the main thread and sends message 1,
                            // which handleMessage turns into onRobotTreeUpdated.
                            handler.post(new Runnable() {
                                public void run() {
                                    Message msg = new Message();
                                    msg.what = 1;
                                    handler.sendMessage(msg);
                                }
                            });
                        }
                        else{
                            Thread.sleep(1000);
                            --Wemo.getInstance().statusIntervalCounter;
                        }
                    }
                    catch(InterruptedException e) {
                        // An interrupt during sleep throws here, which is the second way the loop
                        // ends.
                        return;
                    }
                    catch(Exception e) {}
                }
            }
        });
    }



    @Override
    public void onRobotTreeUpdated() {
        // An empty stack means navigateToStartFragment chose the robot list. The list is pushed as
        // the root screen. If the launching intent carries a non-empty "RobotId" extra found in
        // the tree, that robot's screen is pushed on top of it.
        if(fragmentStack.size() == 0) {
            navigateToFragment(new RobotListFragment());
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            if(bundle != null){
                String robId = intent.getStringExtra("RobotId");
                if(robId != null && robId.length() > 0){
                    RobotTreeNode node = Wemo.getInstance().getRobotTreeNode(robId);
                    if(node != null){
                        RobotFragment fragment = new RobotFragment();
                        fragment.robot = node;
                        this.onNavigateToFragment(fragment);
                    }
                }
            }

        }
        else {
            ((IFragment)fragmentStack.peek()).onRobotTreeUpdated();
        }
    }

    @Override
    public void onActiveAlarmUpdated() {
        ((IFragment)fragmentStack.peek()).onActiveAlarmUpdated();
    }

    @Override
    public void onAllAlarmUpdated(String robotId) {
        ((IFragment)fragmentStack.peek()).onAllAlarmUpdated(robotId);
    }

    public void onNavigateToFragment(Fragment fragment) {
        navigateToFragment(fragment);
    }

    public void onNavigateBack() {
        onBackPressed();
    }

    public void onLoggedIn() {
        // Shows the toolbar and unlocks the drawer that navigateToStartFragment hid and locked,
        // then chooses the next screen: terms or the robot list.
        toolbar.setVisibility(View.VISIBLE);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        navigateToStartFragment();
    }

    public void onLoggedOut(){
        navigateToStartFragment();
    }

    public void onStatusChanged(String robotId, RobotStatus status) {
        // Status can arrive while the stack is empty, for example between navigateToStartFragment
        // and the first robot tree reply.
        if(fragmentStack.size() > 0) {
            ((IFragment)fragmentStack.peek()).onRobotStatusChanged(robotId, status);
        }
    }

    @Override
    public void onUserSettingsUpdated() {
        ((IFragment)fragmentStack.peek()).onUserSettingsUpdated();
    }

    @Override
    public void onFaqsLoaded(Faq[] faqs) {

        ((IFragment)fragmentStack.peek()).onFaqsUpdated(faqs);
    }

    @Override
    public void onTermsFileUpdated(String url) {
        ((IFragment)fragmentStack.peek()).onTermsFileUpdated(url);
    }

    public Context getContext() {
        // Gives fragments a Context that belongs to this activity, for example to build their
        // adapters.
        return this;
    }

}
