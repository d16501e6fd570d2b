/*
 * Shows the signed-in user's profile screen: the user name, an optional round profile picture, how
 * many robots are set to be viewed in the app or to send push alarms, and a spinner that turns
 * notifications on, off or to a named push scheme. onCreateView inflates the layout, links two
 * containers to the robot and user settings screens, and binds the spinner to a list that starts
 * empty. onUserSettingsUpdated runs from onResume and as an IFragment callback, and it rebuilds
 * the counts, the list and the picture from the shared Wemo singleton. Choosing a spinner item
 * writes the choice back through Wemo and saves the current user.
 */
package se.velsalin.wemoapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MyProfileFragment extends Fragment implements  IFragment {

    private TextView textNumberOfRobotsSelectedToView = null;
    private TextView textNumberOfRobotsSelectedToPush = null;
    private TextView txtMyProfileUserName = null;
    private LinearLayout myRobotSettingsContainer = null;
    private LinearLayout myUserSettingsContainer = null;

    private ImageView imgProfileImage = null;

    /**
     * Set in onCreateView only when the host activity implements IMainActivity, but onResume and
     * the click handlers use it without a check, so the host must implement it.
     */
    private IMainActivity mainActivity;
    private Spinner spinnNotificationOptions;

    /**
     * Kept as a field so getProfilePicture can find the image view after onCreateView has
     * returned.
     */
    View view = null;

    ArrayAdapter<String> adapter = null;
    /**
     * The adapter's backing list: onUserSettingsUpdated clears and refills this same instance,
     * then notifies the adapter.
     */
    ArrayList<String> list = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_profile, container, false);
        if (getActivity() instanceof IMainActivity) {
            mainActivity = (IMainActivity)getActivity();
            mainActivity.setTitle(getResources().getString(R.string.my_profile_title));
        }

        txtMyProfileUserName = view.findViewById(R.id.txtMyProfileUserName);
        txtMyProfileUserName.setText(Wemo.getInstance().currentUser.userName);

        textNumberOfRobotsSelectedToView = view.findViewById(R.id.textNumberOfRobotsSelectedToView);
        textNumberOfRobotsSelectedToPush = view.findViewById(R.id.textNumberOfRobotsSelectedToPush);
        myRobotSettingsContainer = view.findViewById(R.id.myRobotSettingsContainer);
        myUserSettingsContainer = view.findViewById(R.id.myUserSettingsContainer);

        if (Wemo.getInstance().currentUser.userImageUrl != null && Wemo.getInstance().currentUser.userImageUrl.length() > 0) {

                getProfilePicture();
        }

        myRobotSettingsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSettingsFragment fragment = new UserSettingsFragment();
                mainActivity.onNavigateToFragment(fragment);
            }
        });

        myUserSettingsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyProfileSettingsFragment fragment = new MyProfileSettingsFragment();
                mainActivity.onNavigateToFragment(fragment);
            }
        });

        spinnNotificationOptions = view.findViewById(R.id.spinnerNotificationOptions);
        // Starts empty and is first filled when onResume calls onUserSettingsUpdated.
        list = new ArrayList<String>();

        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnNotificationOptions.setAdapter(adapter);

        spinnNotificationOptions.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            // Belongs to the anonymous listener and keeps the id of the last scheme chosen.
            String pushSchemeId;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 0 = push on, 1 = push off, further entries are push schemes
                if (position == 0) {
                    Wemo.getInstance().setSendPushOnOff(true,"");
                    Wemo.getInstance().currentUser.isPushMessagesActive = true;
                } else if (position ==1) {
                    Wemo.getInstance().setSendPushOnOff(false,"");
                    Wemo.getInstance().currentUser.isPushMessagesActive = false;
                } else {
                    // The spinner holds two fixed entries before the schemes, so position 3 maps
                    // to schemes[1]; the order must match the list that onUserSettingsUpdated
                    // builds.
                    pushSchemeId =Wemo.getInstance().schemes[position-2].pushSchemeId;
                    // A scheme choice turns push on with that scheme's id but leaves
                    // isPushMessagesActive as it was.
                    Wemo.getInstance().setSendPushOnOff(true,pushSchemeId);
                }
                Wemo.getInstance().currentUser.save();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.setTitle(getResources().getString(R.string.my_profile_title));
        // Refreshes the counts, the spinner entries and the picture each time the screen is shown
        // again.
        onUserSettingsUpdated();
    }

    @Override
    public void onRobotStatusChanged(String robotId, RobotStatus status) {

    }

    @Override
    public void onUserSettingsUpdated() {
        // Example: with three settings, where two have viewInApp and one has alarmPushSetting 2,
        // the screen shows 2 and 1.
        int viewCount = 0;
        int pushCount = 0;
        // When settings is null or empty, both counts stay at 0.
        if (Wemo.getInstance().settings != null && Wemo.getInstance().settings.length > 0) {
            for (int i = 0; i < Wemo.getInstance().settings.length; i ++) {
                if (Wemo.getInstance().settings[i].viewInApp)
                    viewCount ++;
                if (Wemo.getInstance().settings[i].alarmPushSetting > 0)
                    pushCount ++;
            }
        }
        textNumberOfRobotsSelectedToView.setText(String.valueOf(viewCount));
        textNumberOfRobotsSelectedToPush.setText(String.valueOf(pushCount));

        // The two fixed entries go in first so that indices 0 and 1 match the selection listener.
        list.clear();
        list.add(getResources().getString(R.string.my_profile_notification_on));
        list.add(getResources().getString(R.string.my_profile_notification_off));
        // This selection is made before the schemes are appended; any active scheme then overrides
        // it at index i+2, and if several are active the last one wins.
        if (Wemo.getInstance().currentUser.isPushMessagesActive) {
            spinnNotificationOptions.setSelection(0);
        } else {
            spinnNotificationOptions.setSelection(1);
        }

        if (Wemo.getInstance().schemes != null && Wemo.getInstance().schemes.length > 0) {
            for (int i = 0; i < Wemo.getInstance().schemes.length; i ++) {
                list.add(Wemo.getInstance().schemes[i].name);
                if (Wemo.getInstance().schemes[i].active) {
                    spinnNotificationOptions.setSelection(i+2);
                }
            }
        }
        // The notification comes after every add so the spinner shows the rebuilt entries.
        adapter.notifyDataSetChanged();

        getProfilePicture();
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
    public void onRobotTreeUpdated() {

    }

    @Override
    public void onTermsFileUpdated(String url) {

    }



    /**
     * Loads the current user's image URL with Picasso into the profile image view, cropped by
     * CircleTransform, and does nothing when the URL is null or empty; it relies on view having
     * been set by onCreateView.
     */
    public void getProfilePicture() {
        if (Wemo.getInstance().currentUser.userImageUrl != null && Wemo.getInstance().currentUser.userImageUrl.length() > 0) {

                imgProfileImage = view.findViewById(R.id.imgProfileImage);
                Picasso.with(mainActivity.getContext())
                        .load(Wemo.getInstance().currentUser.userImageUrl)
                        .transform(new CircleTransform())
                        .into(imgProfileImage);
        }
    }
}
