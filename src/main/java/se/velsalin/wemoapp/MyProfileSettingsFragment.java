/*
 * Settings screen under the profile with two actions. Change picture opens the web app's user page
 * in an external viewer and goes back one screen. Log out hands over to Wemo.logout. The title is
 * set both on creation and on resume, and every IFragment callback here is empty.
 */
package se.velsalin.wemoapp;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class MyProfileSettingsFragment extends Fragment implements IFragment {

    private LinearLayout changePictureLayout = null;
    private LinearLayout logOutLayout = null;

    private IMainActivity mainActivity;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_profile_settings, container, false);

        changePictureLayout = view.findViewById(R.id.changePictureLayout);
        logOutLayout = view.findViewById(R.id.logOutLayout);

        if (getActivity() instanceof IMainActivity) {
            mainActivity = (IMainActivity)getActivity();
            mainActivity.setTitle(getResources().getString(R.string.my_profile_settings_title));
        }

        changePictureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is built by appending "/AppUser" to Wemo.url, and the picture is changed
                // there rather than in the app.
                String url = Wemo.url + "/AppUser";
                Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                startActivity(i);
                // Going back right after the launch means the user returns to the profile screen,
                // whose onResume reloads the picture.
                mainActivity.onNavigateBack();
            }
        });

        logOutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No navigation happens here; what the screen does after logout depends on Wemo.
                Wemo.getInstance().logout();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every fragment sets the shared activity title, so this one sets it again whenever it
        // becomes visible.
        mainActivity.setTitle(getResources().getString(R.string.my_profile_settings_title));
    }

    @Override
    public void onRobotTreeUpdated() {

    }

    @Override
    public void onRobotStatusChanged(String robotId, RobotStatus status) {

    }

    @Override
    public void onUserSettingsUpdated() {

    }

    @Override
    public void onActiveAlarmUpdated() {

    }

    @Override
    public void onAllAlarmUpdated(String robotId) {

    }

    @Override
    public void onFaqsUpdated(Faq[] faqs) {

    }

    @Override
    public void onTermsFileUpdated(String url) {

    }
}
