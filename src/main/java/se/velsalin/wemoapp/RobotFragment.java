/*
 * Detail screen for one robot, showing the offline banner, a status colour and icon, the program,
 * timings, produced and rejected parts, an availability gauge, eco mode, and a button giving the
 * number of active alarms or messages. The caller assigns robot before the fragment is shown.
 * onCreateView parses robot.status from JSON with Gson into a RobotStatus and draws it with
 * updateStatus. updateStatus runs again from onResume with Wemo's current status and from
 * onRobotStatusChanged for events that match this robot's id. Four containers open the alarm list,
 * error report, alarm history and document screens, and each is handed the same robot.
 */
package se.velsalin.wemoapp;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class RobotFragment extends Fragment implements IFragment {
    /**
     * Must be assigned before the fragment is shown; the title, the status drawing, the refreshes
     * and the navigation all read it.
     */
    public RobotTreeNode robot = null;
    private IMainActivity mainActivity;
    private LinearLayout offlineContainer = null;
    private LinearLayout alarmHistoryContainer = null;
    private LinearLayout documentContainer = null;

    private TextView txtLastUpdated = null;
    private FrameLayout statusBar = null;
    private FrameLayout alarmMessagesOfflineOverlay = null;
    private ImageView ivStatus = null;
    private ImageView ivEco = null;
    private TextView txtRobotName = null;
    private TextView txtId = null;
    private TextView txtProgram = null;
    private TextView txtDemouldingTime = null;
    private TextView txtCycleTime = null;
    private CustomGauge gaugeAvailability = null;
    private TextView txtAvailibility = null;
    private TextView txtProducedPart = null;
    private TextView txtSamples = null;
    private TextView txtRejectedParts = null;
    private TextView txtOperationTime = null;
    private TextView txtModel = null;
    private TextView txtEcoMode = null;
    private LinearLayout alarmMessageLayout = null;
    private LinearLayout errorReportLayout = null;
    private TextView txtNumberOfAlarmsText = null;


    public Alarm[] alarms;
    /**
     * Status-bar colours for OperatingStatus values 0 to 3 in updateStatus: idle, on, off and
     * alarm.
     */
    private int colorIdle = Color.parseColor("#adadad");
    private int colorOn =  Color.parseColor("#0a910f");
    private int colorOff =  Color.parseColor("#e3a83b");
    private int colorAlarm =  Color.parseColor("#ea4547");


    private ArrayList<Alarm> activeAlarms = new ArrayList<>();

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_robot, container, false);
        if (getActivity() instanceof IMainActivity) {
            mainActivity = (IMainActivity) getActivity();
            mainActivity.setTitle(robot.name);
        }


        statusBar = view.findViewById(R.id.statusBar);
        alarmMessagesOfflineOverlay = view.findViewById(R.id.alarmMessagesOfflineOverlay);
        ivStatus = view.findViewById(R.id.ivStatus);
        ivEco = view.findViewById(R.id.ivEco);

        txtRobotName = view.findViewById(R.id.txtRobotName);
        txtId = view.findViewById(R.id.txtId);
        txtProgram = view.findViewById(R.id.txtProgram);
        txtDemouldingTime = view.findViewById(R.id.txtDemouldingTime);
        txtCycleTime = view.findViewById(R.id.txtCycleTime);
        gaugeAvailability = view.findViewById(R.id.gaugeAvailability);
        txtAvailibility = view.findViewById(R.id.txtAvailibility);
        txtProducedPart = view.findViewById(R.id.txtProducedPart);
        txtSamples = view.findViewById(R.id.txtSamples);
        txtRejectedParts = view.findViewById(R.id.txtRejectedParts);
        txtOperationTime = view.findViewById(R.id.txtOperationTime);
        txtModel = view.findViewById(R.id.txtModel);
        txtEcoMode = view.findViewById(R.id.txtEcoMode);

        alarmMessageLayout = view.findViewById(R.id.alarmMessageLayout);
        txtNumberOfAlarmsText = view.findViewById(R.id.numberOfAlarmsText);
        // Hidden until a status with at least one alarm or message number makes
        // showOrHideAlarmButton show it.
        alarmMessageLayout.setVisibility(View.GONE);

        errorReportLayout = view.findViewById(R.id.errorReportLayout);
        offlineContainer = view.findViewById(R.id.offlineContainer);
        txtLastUpdated = view.findViewById(R.id.txtLastUpdated);
        alarmHistoryContainer = view.findViewById(R.id.alarmHistoryContainer);
        documentContainer = view.findViewById(R.id.documentContainer);



        if (robot != null) {
            Gson gson = new Gson();
            // robot.status holds JSON text; a null string gives a null RobotStatus, which
            // updateStatus draws as the idle placeholder.
            RobotStatus status = gson.fromJson(robot.status, RobotStatus.class);
            updateStatus(status);

            // Without a picture URL, the layout's default image stays.
            if (robot.pictureUrl != null) {
                ImageView ivRobotImage = view.findViewById(R.id.ivRobotImage);
                Picasso.with(mainActivity.getContext()).load(robot.pictureUrl).into(ivRobotImage);
            }

            alarmMessageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlarmListFragment fragment = new AlarmListFragment();
                    fragment.robot = robot;
                    mainActivity.onNavigateToFragment(fragment);
                }
            });
            errorReportLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ErrorReportFragment fragment = new ErrorReportFragment();
                    fragment.robot = robot;
                    mainActivity.onNavigateToFragment(fragment);
                }
            });
            alarmHistoryContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlarmHistoryFragment fragment = new AlarmHistoryFragment();
                    fragment.robot = robot;
                    // Loading of all this robot's alarms starts before navigating, and the results
                    // come back later through the onAllAlarmUpdated callback.
                    Wemo.getInstance().getAllAlarms(robot.id);
                    mainActivity.onNavigateToFragment(fragment);

                }
            });
            documentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DocumentFragment fragment = new DocumentFragment();
                    fragment.robot = robot;
                    mainActivity.onNavigateToFragment(fragment);
                }
            });
        }

        return view;
    }

    /**
     * Always sets the name, the offline banner, the id and the model. With a status, it also sets
     * the colour and icon, the metrics and the alarm button. With a null status, it shows idle,
     * puts "--" in the id and program, and hides the alarm button.
     */
    private void updateStatus(RobotStatus status) {

        txtRobotName.setText(robot.name);

        if (!robot.online) {
            offlineContainer.setVisibility(View.VISIBLE);
            alarmMessagesOfflineOverlay.setVisibility(View.VISIBLE);
            // The lastUpdated resource is used as a format string with robot.lastPing as its
            // argument.
            txtLastUpdated.setText(String.format(getResources().getString(R.string.lastUpdated), robot.lastPing));
        } else {
            offlineContainer.setVisibility(View.GONE);
            alarmMessagesOfflineOverlay.setVisibility(View.GONE);
        }

        txtId.setText(robot.wemoId);
        txtModel.setText(robot.model);

        if (status != null) {
            // Values outside 0 to 3 match no case, so the bar and the icon keep their previous
            // look.
            switch (status.OperatingStatus) {
                case 0:
                    statusBar.setBackgroundColor(colorIdle);
                    ivStatus.setImageResource(R.mipmap.status_idle);
                    break;
                case 1:
                    statusBar.setBackgroundColor(colorOn);
                    ivStatus.setImageResource(R.mipmap.status_on);
                    break;
                case 2:
                    statusBar.setBackgroundColor(colorOff);
                    ivStatus.setImageResource(R.mipmap.status_off);
                    break;
                case 3:
                    statusBar.setBackgroundColor(colorAlarm);
                    ivStatus.setImageResource(R.mipmap.status_alarm);
                    break;
            }
            showOrHideAlarmButton(status);
            txtOperationTime.setText(String.valueOf(Math.round(status.TotalOperatingHours)));
            // Availability is rounded to the nearest whole percent; for example, 87.6 becomes 88,
            // which shows as "88%" and sets the gauge to 88.
            int availability = (int) Math.round(robot.availability);
            String percentageText = String.valueOf(availability) + "%";
            double rejectRatioDouble = 0;
            // The reject ratio is rejects over rejects plus cycles; for example, 5 rejects and 95
            // cycles give 5 / 100 * 100 = 5.0%. The guard avoids dividing by zero and shows 0.0%
            // instead.
            if (status.NumberOfRejects + status.NumberOfCycles > 0)
                rejectRatioDouble = (double) status.NumberOfRejects / (status.NumberOfRejects + status.NumberOfCycles) * 100;
            txtRejectedParts.setText(String.format("%.1f", rejectRatioDouble) + "%");

            // A null program leaves the previous text in place.
            if (status.ActiveProgram != null)
                txtProgram.setText(status.ActiveProgram);
            txtDemouldingTime.setText(String.format("%.2f", status.CurrentDemouldingTime));
            txtCycleTime.setText(String.format("%.2f", status.CurrentCycleTime));
            txtProducedPart.setText(String.valueOf(status.NumberOfCycles));
            txtSamples.setText(String.valueOf(status.Inspection));
            gaugeAvailability.setValue(availability);
            txtAvailibility.setText(percentageText);

            if (status.ECOMode) {
                ivEco.setImageResource(R.mipmap.eco);
                txtEcoMode.setText(getResources().getString(R.string.ecoModeOn));
            }
            else {
                ivEco.setImageResource(R.mipmap.eco_inactive);
                txtEcoMode.setText(getResources().getString(R.string.ecoModeOff));
            }
        } else {
            statusBar.setBackgroundColor(colorIdle);
            ivStatus.setImageResource(R.mipmap.status_idle);
            // Overwrites the id that was set from robot.wemoId above.
            txtId.setText("--");
            txtProgram.setText("--");
            alarmMessageLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Shows the alarm button only when setNumberOfAlarmsAndSetColor found at least one number, and
     * hides it otherwise.
     */
    public void showOrHideAlarmButton(RobotStatus status) {
        if (setNumberOfAlarmsAndSetColor(status)) {
            alarmMessageLayout.setVisibility(View.VISIBLE);
        } else {
            alarmMessageLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Looks at Alarm1 to Alarm5 and skips those that are null, empty or "0". From each of the rest
     * it parses the text before the first ';' as an integer, so "1234;x" gives 1234, and a part
     * that is not numeric throws NumberFormatException. If any number was found, it styles the
     * button and returns true.
     */
    public boolean setNumberOfAlarmsAndSetColor(RobotStatus status){
        String alarmNumber;
        List<Integer> alarmNumbers = new ArrayList<>();

        System.out.println("showOrHideAlarmButton - New status from SignalR :");

        if (status.Alarm1 != null && status.Alarm1.length() > 0 && !status.Alarm1.equals("0")) {
            alarmNumber = status.Alarm1.split(";")[0];
            alarmNumbers.add(Integer.parseInt(alarmNumber));
        }
        if (status.Alarm2 != null && status.Alarm2.length() > 0 && !status.Alarm2.equals("0")) {
            alarmNumber = status.Alarm2.split(";")[0];
            alarmNumbers.add(Integer.parseInt(alarmNumber));
        }
        if (status.Alarm3 != null && status.Alarm3.length() > 0 && !status.Alarm3.equals("0")) {
            alarmNumber = status.Alarm3.split(";")[0];
            alarmNumbers.add(Integer.parseInt(alarmNumber));
        }
        if (status.Alarm4 != null && status.Alarm4.length() > 0 && !status.Alarm4.equals("0")) {
            alarmNumber = status.Alarm4.split(";")[0];
            alarmNumbers.add(Integer.parseInt(alarmNumber));
        }
        if (status.Alarm5 != null && status.Alarm5.length() > 0 && !status.Alarm5.equals("0")) {
            alarmNumber = status.Alarm5.split(";")[0];
            alarmNumbers.add(Integer.parseInt(alarmNumber));
        }

        if (alarmNumbers.size() > 0) {
            setAlarmColor(alarmNumbers);
            return true;
        }
        return false;
    }
    /**
     * The count shown is the size of the whole list, and the loop lets the last entry choose the
     * label. For example, [1500, 2100] sets the stop background because of 1500, then the label
     * reads "2" plus the messages text. The background is only ever set here, never reset.
     */
    public void setAlarmColor(List<Integer> alarmNumberList) {
        for (Integer alarmNumber : alarmNumberList) {
            // numbers below 2000 are alarms, the rest are messages
            if (alarmNumber < 2000) {
                Drawable shape = ContextCompat.getDrawable(getActivity(), R.drawable.rounded_alarm_stop);
                alarmMessageLayout.setBackground(shape);
                String errorText = getResources().getString(R.string.txtNumberOfAlarmsText);
                txtNumberOfAlarmsText.setText(String.valueOf(alarmNumberList.size()) + " " + errorText);
            } else {
                String messageText = getResources().getString(R.string.txtNumberOfMessagesText);
                txtNumberOfAlarmsText.setText(String.valueOf(alarmNumberList.size()) + " " + messageText);
            }
        }
    }

    @Override
    public void onRobotStatusChanged(String robotId, RobotStatus status) {

        // Events for other robots are ignored, and the ids are compared without regard to case.
        if (robot.id.equalsIgnoreCase(robotId)){
            updateStatus(status);
            System.out.println("onRobotStatusChanged - New status from SignalR");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.setTitle(robot.name);

        // Redraws from Wemo's latest status for this robot; when that is null, the previously
        // drawn state stays.
        RobotStatus status = Wemo.getInstance().getCurrentRobotStatus(robot.id);
        if (status != null)
            updateStatus(status);


    }

    @Override
    public void onRobotTreeUpdated() {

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
