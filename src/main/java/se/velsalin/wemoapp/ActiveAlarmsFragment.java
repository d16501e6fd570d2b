/*
 * Lists every active alarm held by the Wemo singleton, across all robots. onResume and
 * onRobotTreeUpdated ask Wemo to refresh active alarms. onActiveAlarmUpdated copies Wemo's shared
 * alarms array into activeAlarms, which the adapter wraps, and then notifies the adapter. Each row
 * looks up its robot by alarm.robotId to show the robot id and name, an offline overlay and a tap
 * target that opens RobotFragment. The adapter uses the inflater and mainActivity saved in
 * onCreateView.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class ActiveAlarmsFragment extends Fragment implements IFragment {

    private IMainActivity mainActivity;
    private ListView lvActiveAlarms = null;
    private LinearLayout alarmListItem = null;
    /**
     * Stays null until onCreateView runs, which is why onActiveAlarmUpdated checks it before
     * notifying.
     */
    ArrayAdapter<Alarm> adapter;
    /**
     * Saved so the inner adapter can inflate rows with the fragment's inflater.
     */
    LayoutInflater inflater = null;

    public Alarm[] alarms;
    public RobotTreeNode robot = null;
    /**
     * The adapter's backing list; it is only cleared and refilled in place, never replaced, so the
     * adapter always sees the current contents.
     */
    private ArrayList<Alarm> activeAlarms = new ArrayList<>();

    public ActiveAlarmsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_active_alarms, container, false);

        if (getActivity() instanceof IMainActivity) {
            mainActivity = (IMainActivity) getActivity();
            mainActivity.setTitle(getResources().getString(R.string.active_alarms_title));
        }

        // mainActivity.getContext() requires that the cast above succeeded, so the host must
        // implement IMainActivity.
        adapter = new AlarmListAdapter(mainActivity.getContext(), activeAlarms);
        lvActiveAlarms = view.findViewById(R.id.lvActiveAlarms);
        lvActiveAlarms.setAdapter(adapter);

        return view;
    }

    @Override
    public void onRobotTreeUpdated() {
        // A new robot tree can change the names and online flags that rows read, so the alarms are
        // fetched again.
        Wemo.getInstance().getActiveAlarms();
    }

    @Override
    public void onAllAlarmUpdated(String robotId) { }

    public void onRobotStatusChanged(String robotId, RobotStatus status) {

    }

    public class AlarmListAdapter extends ArrayAdapter<Alarm> {

        public AlarmListAdapter(Context context, ArrayList<Alarm> alarms) {
            // Resource id 0 is passed because getView inflates its own layout and never uses the
            // default one.
            super(context, 0, alarms);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Alarm alarm = getItem(position);
            // The lookup can return null when the alarm's robot is not in the tree; the branch
            // below handles that case.
            final RobotTreeNode robot = Wemo.getInstance().getRobotTreeNode(alarm.robotId);

            // A fresh row is inflated every time instead of reusing convertView, so a stop
            // background set on one row can never carry over to another.
            convertView = inflater.inflate(R.layout.active_alarm_item, null);

            TextView textAlarmInfo = convertView.findViewById(R.id.textAlarmInfo);
            TextView textAlarmRobotId = convertView.findViewById(R.id.textAlarmRobotId);
            TextView textAlarmRobotName = convertView.findViewById(R.id.textAlarmRobotName);
            TextView textAlarmAcknowledgedDate = convertView.findViewById(R.id.textAlarmAcknowledgedDate);
            LinearLayout linearLayout = convertView.findViewById(R.id.alarmListItem);

            LinearLayout offlineOverlay = convertView.findViewById(R.id.offlineOverlay);

            textAlarmInfo.setText(alarm.title);
            textAlarmAcknowledgedDate.setText(alarm.date.toString());

            // Without a robot the row gets no tap handler, and its id and name fields keep the
            // layout's defaults.
            if (robot != null) {
                RelativeLayout gotoContainer = convertView.findViewById(R.id.gotoContainer);

                gotoContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RobotFragment robotFragment = new RobotFragment();
                        robotFragment.robot = robot;
                        mainActivity.onNavigateToFragment(robotFragment);
                    }
                });

                textAlarmRobotId.setText(robot.wemoId);
                textAlarmRobotName.setText(robot.name);

                if (!robot.online) {
                    offlineOverlay.setVisibility(View.VISIBLE);
                } else {
                    offlineOverlay.setVisibility(View.GONE);
                }
            } else {
                offlineOverlay.setVisibility(View.GONE);
            }

            // Only type 3 changes the background; every other type keeps the layout's default.
            if (alarm.type == 3) {
                linearLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_alarm_stop));
            }

            return convertView;
        }
    }

    public void onActiveAlarmUpdated() {

        Alarm[] alarmList = Wemo.getInstance().alarms;

        // Cleared before the null check, so a null array empties the list.
        activeAlarms.clear();

        if (alarmList != null) {
            // All alarms are copied without filtering by robot, so this list covers every robot.
            for (Alarm alarm : alarmList) {
                activeAlarms.add(alarm);
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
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
        // Refreshes on every resume, so returning to the screen shows current alarms.
        Wemo.getInstance().getActiveAlarms();
    }

    @Override
    public void onTermsFileUpdated(String url) {

    }
}
