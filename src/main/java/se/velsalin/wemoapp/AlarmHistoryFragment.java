/*
 * Shows the full alarm history for one robot, which the caller sets in the public robot field.
 * onResume asks Wemo for all alarms of robot.id. onAllAlarmUpdated ignores updates for other
 * robots, reads the result through getCurrentRobotAlarms, keeps the alarms whose robotId equals
 * robot.id and refreshes the adapter over alarmHistory. Rows with state 10 get a bold title, and
 * rows of type 2 get a yellow style. onResume, onAllAlarmUpdated and onRobotStatusChanged
 * dereference robot without a check, so it must be set before the fragment resumes.
 */
package se.velsalin.wemoapp;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.util.ArrayList;

public class AlarmHistoryFragment extends Fragment implements IFragment {

    private IMainActivity mainActivity;
    private ListView lvAlarmHistory = null;
    private LinearLayout alarmListItem = null;
    ArrayAdapter<Alarm> adapter;
    LayoutInflater inflater = null;

    public Alarm[] alarms;
    public RobotTreeNode robot = null;
    /**
     * The adapter's backing list, cleared and refilled in place by onAllAlarmUpdated.
     */
    private ArrayList<Alarm> alarmHistory = new ArrayList<>();

    // Required empty public constructor
    public AlarmHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_alarm_history, container, false);

        if (getActivity() instanceof IMainActivity) {
            mainActivity = (IMainActivity) getActivity();
            mainActivity.setTitle(getResources().getString(R.string.alarm_history_title));
        }

        // The adapter wraps alarmHistory directly, so changes to that list show after
        // notifyDataSetChanged.
        adapter = new AlarmListAdapter(mainActivity.getContext(), alarmHistory);
        lvAlarmHistory = view.findViewById(R.id.lvAlarmHistory);
        lvAlarmHistory.setAdapter(adapter);

        if (robot != null) {
            Gson gson = new Gson();
            RobotStatus robotStatus = gson.fromJson(robot.status, RobotStatus.class);
        }

        return view;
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

            // Every row is inflated fresh, so bold text or yellow styling from one alarm never
            // leaks into a reused row.
            convertView = inflater.inflate(R.layout.alarm_history_item, null);

            FrameLayout frameLayoutRobotStatus = convertView.findViewById(R.id.frameLayoutRobotStatus);
            LinearLayout alarmListItemInner = convertView.findViewById(R.id.alarmListItemInner);
            TextView textAlarmInfo = convertView.findViewById(R.id.textAlarmInfo);
            TextView textAlarmAcknowledgedDate = convertView.findViewById(R.id.textAlarmAcknowledgedDate);
            LinearLayout linearLayout = convertView.findViewById(R.id.alarmListItem);

            textAlarmInfo.setText(alarm.title);

            // State 10 only makes the title bold; all other states use the layout's typeface.
            if (alarm.state == 10) {
                textAlarmInfo.setTypeface(null, Typeface.BOLD);
            }

            textAlarmAcknowledgedDate.setText(alarm.date.toString());

            // Type 2 swaps the row background, the badge and both text colours to #E3A747; other
            // types keep the layout's look.
            if (alarm.type == 2) {
                Drawable itemBackground = ContextCompat.getDrawable(getActivity(), R.drawable.bubble_yellow);
                Drawable badgeBackground = ContextCompat.getDrawable(getActivity(), R.drawable.yellow_badge);
                linearLayout.setBackground(itemBackground);
                frameLayoutRobotStatus.setBackground(badgeBackground);
                textAlarmInfo.setTextColor(Color.parseColor("#E3A747"));
                textAlarmAcknowledgedDate.setTextColor(Color.parseColor("#E3A747"));
            }

            return convertView;
        }
    }

    @Override
    public void onAllAlarmUpdated(String robotId) {

        // The robot id is matched here ignoring case, but the per-alarm filter below uses exact
        // equals, so an alarm whose robotId differs only in case is dropped.
        if (!robot.id.equalsIgnoreCase(robotId)) {
            return;
        }

        AlarmResult result = Wemo.getInstance().getCurrentRobotAlarms(robotId);

        // A null result returns before the clear, so the previous history stays on screen.
        if (result == null) {
            return;
        }

        Alarm[] alarmList = result.alarms;
        // Cleared before the null check, so a null alarms array empties the list.
        alarmHistory.clear();

        if (alarmList != null) {
            for (Alarm alarm : alarmList) {
                if (alarm.robotId.equals(robot.id)) {
                    alarmHistory.add(alarm);
                }
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void onRobotStatusChanged(String robotId, RobotStatus status) {
        boolean changeMe = robot.id.equalsIgnoreCase(robotId);
    }

    @Override
    public void onActiveAlarmUpdated() {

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

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; onAllAlarmUpdated accepts only the result for this same id.
        Wemo.getInstance().getAllAlarms(robot.id);

    }


}
