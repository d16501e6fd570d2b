/*
 * Shows the app information screen: a description, a version line built from build-time constants,
 * and a row that opens the terms screen. The host activity is cast to IMainActivity only when it
 * implements it. That reference then sets the title in onCreateView and onResume and handles
 * navigation on click. Every IFragment update callback has an empty body, so this screen ignores
 * alarm, robot, FAQ, terms and settings updates.
 */
package se.velsalin.wemoapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VersionFragment extends Fragment implements IFragment {
    /**
     * Set in onCreateView. onResume and the click listener use it later.
     */
    private IMainActivity mainActivity;

    private TextView txtVersionDescription = null;
    private TextView txtVersionNumber = null;
    LinearLayout layoutReadTerms = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_version, container, false);

        if(getActivity() instanceof IMainActivity) {
            mainActivity = (IMainActivity)getActivity();
            mainActivity.setTitle(getResources().getString(R.string.menu_app_information));
        }

        txtVersionDescription = v.findViewById(R.id.txtVersionDescription);
        txtVersionNumber = v.findViewById(R.id.txtVersionNumber);

        txtVersionDescription.setText(R.string.app_info_description);

        // The build timestamp is formatted below as year-month-day with zero-padded month and day,
        // so the version line ends in a date with no time part.
        Date buildDate = BuildConfig.buildTime;
        String strReleaseTime = getResources().getString(R.string.app_info_released);

        String strSimpleDate = new SimpleDateFormat("yyyy-MM-dd").format(buildDate);
        // The text is "V. ", the version name, a space, the released label, a space, then the date.
        txtVersionNumber.setText("V. " + BuildConfig.VERSION_NAME + " " + strReleaseTime + " " +strSimpleDate);

        layoutReadTerms = v.findViewById(R.id.layoutReadTerms);
        // Each tap creates a new AcceptTermsFragment and hands it to the host for navigation.
        layoutReadTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AcceptTermsFragment fragment = new AcceptTermsFragment();
                mainActivity.onNavigateToFragment(fragment);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the shared Wemo instance for all FAQs every time the screen resumes, although
        // onFaqsUpdated here does nothing.
        Wemo.getInstance().getAllFaqs();
        // The title is set again on every resume, not only when the view is created.
        mainActivity.setTitle(getResources().getString(R.string.menu_app_information));
    }

    @Override
    public void onActiveAlarmUpdated() {

    }

    @Override
    public void onFaqsUpdated(Faq[] faqs) {

    }

    @Override
    public void onAllAlarmUpdated(String robotId) {

    }

    @Override
    public void onRobotTreeUpdated() {

    }

    @Override
    public void onRobotStatusChanged(String robotId, RobotStatus robotStatus) {

    }

    @Override
    public void onTermsFileUpdated(String url) {

    }

    @Override
    public void onUserSettingsUpdated() {

    }
}
