/*
 * Lets fragments reach their host without depending on MainActivity: they set the title, navigate,
 * show dialogs and get a Context. The remaining methods receive login, status and data-update
 * events, which MainActivity passes on to its top fragment.
 */
package se.velsalin.wemoapp;

import android.app.Fragment;
import android.content.Context;
import android.view.MenuItem;

public interface IMainActivity {

    void onStatusChanged(String robotId, RobotStatus status);
    void setTitle(String title);
    boolean onNavigationItemSelected(MenuItem item);
    void showDialog(String title, String msg);
    void onNavigateToFragment(Fragment fragment);
    void onNavigateBack();
    void onLoggedIn();
    void onLoggedOut();
    void onResetPassword();
    void onRobotTreeUpdated();
    void onActiveAlarmUpdated();
    void onAllAlarmUpdated(String robotId);
    void onFaqsLoaded(Faq[] faqs);
    void onUserSettingsUpdated();
    void onTermsFileUpdated(String url);
    public Context getContext();
}
