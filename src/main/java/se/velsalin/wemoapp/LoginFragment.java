/*
 * Shows the login form and its forgot-password link. The login button hands the current email and
 * password text to Wemo.login; this fragment does not check the fields or look at the outcome. The
 * forgot-password text calls the host's onResetPassword, which in MainActivity opens the service's
 * set-password page in a browser. The host is stored only when it implements IMainActivity, and
 * the forgot-password listener relies on it. Every IFragment callback is empty, because this
 * screen shows no robot, alarm, FAQ or settings data.
 */
package se.velsalin.wemoapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class LoginFragment extends Fragment implements IFragment {

    private IMainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        // Declared final so the click listener can capture the fields and read their text at click
        // time.
        final TextView email = rootView.findViewById(R.id.txtEmail);
        final TextView password = rootView.findViewById(R.id.txtPassword);

        if (getActivity() instanceof IMainActivity) {
            mainActivity = (IMainActivity) getActivity();
            mainActivity.setTitle(getResources().getString(R.string.login_title));
        }

        Button loginButton = rootView.findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is read when the button is clicked, so the login uses whatever is typed
                // at that moment.
                Wemo.getInstance().login(email.getText().toString(), password.getText().toString());
            }
        });

        TextView forgotPasswordText = rootView.findViewById(R.id.txtForgotPassword)   ;
        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the host stored above; that field stays null if the host does not implement
                // IMainActivity.
                mainActivity.onResetPassword();
            }
        });

        return rootView;
    }

    @Override
    public void onRobotStatusChanged(String robotId, RobotStatus status) {

    }

    @Override
    public void onActiveAlarmUpdated() {

    }

    @Override
    public void onAllAlarmUpdated(String robotId) {

    }

    @Override
    public void onRobotTreeUpdated() {

    }

    @Override
    public void onFaqsUpdated(Faq[] faqs) {

    }

    @Override
    public void onUserSettingsUpdated() {

    }

    @Override
    public void onTermsFileUpdated(String url) {

    }

}
