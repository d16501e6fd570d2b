/*
 * Form for sending an error report about one robot. onCreateView fills the sender details from
 * Wemo's current user and wires two buttons. Choose opens ChooseRobotListFragment, which writes
 * the picked node back into robot and navigates back. Send builds an ErrorReport from the user id,
 * robot id and message and passes it to Wemo.postErrorRaport. onResume calls upDateUi, so the
 * robot name and the send button's enabled state follow robot each time the form comes back into
 * view.
 */
package se.velsalin.wemoapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ErrorReportFragment
        extends Fragment
        implements IFragment  {

    private IMainActivity mainActivity;

    public RobotTreeNode robot = null;

    public RobotTreeNode[] robots = null;

    private TextView errorReportRobotName = null;
    private Button errorReportButtonChooseRobot = null;

    private TextView errorReportSenderInfo = null;
    private TextView errorReportSenderEmail = null;
    private EditText messageText = null;

    private LinearLayout errorReportSendButton = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error_report, container, false);

        if (getActivity() instanceof IMainActivity) {
            mainActivity = (IMainActivity)getActivity();
            mainActivity.setTitle(getResources().getString(R.string.error_report_title));
        }

        errorReportRobotName = view.findViewById(R.id.errorReportRobotName);
        errorReportButtonChooseRobot = view.findViewById(R.id.errorReportButtonChooseRobot);

        errorReportSenderInfo = view.findViewById(R.id.errorReportSenderInfo);
        errorReportSenderEmail = view.findViewById(R.id.errorReportSenderEmail);

        errorReportSendButton = view.findViewById(R.id.errorReportSendButton);
        messageText = view.findViewById(R.id.errorReportMessage);

        // currentUser must already be loaded; the sender line joins the user name and customer
        // name with a comma and a space.
        errorReportSenderInfo.setText(Wemo.getInstance().currentUser.userName + ", " + Wemo.getInstance().currentUser.customerName);
        errorReportSenderEmail.setText(Wemo.getInstance().currentUser.email);

        // One chooser fragment is created per view creation and reused for every click; setting
        // parent lets its selection land in this fragment's robot field.
        final ChooseRobotListFragment fragment = new ChooseRobotListFragment();
        fragment.parent = this;

        errorReportButtonChooseRobot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.onNavigateToFragment(fragment);
            }
        });

        errorReportSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ErrorReport errorReport = new ErrorReport();
                errorReport.UserId = Wemo.getInstance().currentUser.userId;
                // robot must be set by now; upDateUi disables this button while robot is null, and
                // robot.id is read straight from the chosen node.
                errorReport.RobotId = robot.id;
                errorReport.Message = messageText.getText().toString();
                Wemo.getInstance().postErrorRaport(errorReport);
            }
        });

        return view;
    }

    /**
     * Switches between showing the chosen robot's name and offering the choose button, and enables
     * sending only once a robot is set.
     */
    public void upDateUi() {
        if (robot != null) {
            errorReportRobotName.setVisibility(View.VISIBLE);
            errorReportButtonChooseRobot.setVisibility(View.GONE);
            errorReportRobotName.setText(robot.name + robot.model);
            errorReportSendButton.setEnabled(true);
        } else {
            errorReportRobotName.setVisibility(View.GONE);
            errorReportButtonChooseRobot.setVisibility(View.VISIBLE);
            errorReportSendButton.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.setTitle(getResources().getString(R.string.error_report_title));
        // Called here rather than in onCreateView because the robot is picked in another fragment,
        // and the choice only reaches this screen when it resumes.
        upDateUi();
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
    public void onTermsFileUpdated(String url) {

    }

    @Override
    public void onUserSettingsUpdated() {

    }

    @Override
    public void onFaqsUpdated(Faq[] faqs) {

    }

    @Override
    public void onRobotTreeUpdated() {

    }

}
