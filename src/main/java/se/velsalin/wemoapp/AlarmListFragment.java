/*
 * Lists the active alarms of one robot, which the caller sets in the public robot field.
 * onCreateView, onResume and status changes for this robot all call loadActiveAlarms, which asks
 * Wemo to refresh its active alarms. onActiveAlarmUpdated then filters Wemo's shared alarms array
 * down to this robot's alarms and notifies the adapter. Every row shows the fragment's own robot
 * id and name, not a per-alarm lookup. robot is dereferenced without checks, so it must be set
 * before the view is created or any callback arrives.
 */
package se.velsalin.wemoapp;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.util.ArrayList;

public class AlarmListFragment extends Fragment implements IFragment {

    private IMainActivity mainActivity;
    private ListView lvAlarms = null;
    private LinearLayout alarmListItem = null;
    ArrayAdapter<Alarm> adapter;
    LayoutInflater inflater = null;

    public Alarm[] alarms;
    public String robotId = null;
    public RobotTreeNode robot = null;
    /**
     * The adapter's backing list, refilled in place so the adapter created over it always sees
     * updates.
     */
    private ArrayList<Alarm> activeAlarms = new ArrayList<>();

    // Required empty public constructor
    public AlarmListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_alarm_list, container, false);

        if (getActivity() instanceof IMainActivity) {
            mainActivity = (IMainActivity) getActivity();
            mainActivity.setTitle(getResources().getString(R.string.alarm_list_title));
        }

        // The request goes out before the adapter exists; if an update arrives first,
        // onActiveAlarmUpdated only fills activeAlarms, and the adapter picks that list up when it
        // is built on it below.
        loadActiveAlarms();
        adapter = new AlarmListAdapter(mainActivity.getContext(), activeAlarms);
        lvAlarms = view.findViewById(R.id.lvAlarms);
        lvAlarms.setAdapter(adapter);

        if (robot != null) {
            Gson gson = new Gson();
            RobotStatus robotStatus = gson.fromJson(robot.status, RobotStatus.class);
        }

        return view;
    }

    private void loadActiveAlarms() {
        Wemo.getInstance().getActiveAlarms();
    }

    @Override
    public void onRobotTreeUpdated() {

    }

    public class AlarmListAdapter extends ArrayAdapter<Alarm> {

        public AlarmListAdapter(Context context, ArrayList<Alarm> alarms) {
            super(context, 0, alarms);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Alarm alarm = getItem(position);

            convertView = inflater.inflate(R.layout.alarm_list_item, null);

            TextView textAlarmInfo = convertView.findViewById(R.id.textAlarmInfo);
            TextView textAlarmRobotId = convertView.findViewById(R.id.textAlarmRobotId);
            TextView textAlarmRobotName = convertView.findViewById(R.id.textAlarmRobotName);
            TextView textAlarmAcknowledgedDate = convertView.findViewById(R.id.textAlarmAcknowledgedDate);
            LinearLayout linearLayout = convertView.findViewById(R.id.alarmListItem);

            textAlarmInfo.setText(alarm.title);
            // The fragment's robot is safe to use for every row because onActiveAlarmUpdated keeps
            // only this robot's alarms.
            textAlarmRobotId.setText(robot.wemoId);
            textAlarmRobotName.setText(robot.name);
            textAlarmAcknowledgedDate.setText(alarm.date.toString());

            // Only type 3 gets the stop background; other types keep the layout default.
            if (alarm.type == 3) {
                linearLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_alarm_stop));
            }

            return convertView;
        }
    }

    public void onActiveAlarmUpdated() {
        // The shared array is stored in the public alarms field, replacing it on each update.
        alarms = Wemo.getInstance().alarms;

        activeAlarms.clear();

        if (alarms != null) {
            for (Alarm alarm : alarms) {
                // This is an exact, case-sensitive match, while onRobotStatusChanged compares ids
                // ignoring case.
                if (alarm.robotId.equals(robot.id)) {
                    activeAlarms.add(alarm);
                }
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAllAlarmUpdated(String robotId) {

    }

    public void onRobotStatusChanged(String robotId, RobotStatus status) {

        // Only status changes for this robot trigger a reload, whichever status arrives.
        if (robot.id.equalsIgnoreCase(robotId)) {
            loadActiveAlarms();
            System.out.println("onRobotStatusChanged - New status from SignalR");
        }

    }

    public void onFaqsUpdated(Faq[] faqs) {

    }

    @Override
    public void onUserSettingsUpdated() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume requests the list again, so the screen catches up with alarms raised while
        // it was hidden.
        loadActiveAlarms();
    }

    @Override
    public void onTermsFileUpdated(String url) {

    }
}
