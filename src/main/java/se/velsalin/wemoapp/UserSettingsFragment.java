/*
 * Lists the user's per-robot settings and lets the user change them in place. reload copies Wemo's
 * settings array into the list backing the adapter, both at creation and whenever the settings
 * update callback fires. Each row shows the robot named by its setting, a switch that passes the
 * viewInApp choice to Wemo, and a spinner that maps four positions to push values 0, 10, 20 and
 * 30. Every row has its own view type, so a recycled row always belongs to the same position.
 */
package se.velsalin.wemoapp;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class UserSettingsFragment extends Fragment implements IFragment
{
    private IMainActivity mainActivity;

    private ListView lvSettings = null;
    /**
     * Kept from onCreateView for the adapter's row inflation.
     */
    LayoutInflater inflater = null;

    private UserSettingsListAdapter adapter = null;
    /**
     * Backing list for the adapter; reload refills this same instance.
     */
    private ArrayList<UserSetting> settings = new ArrayList<UserSetting>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_user_setting, container, false);

        if(getActivity() instanceof IMainActivity)
        {
            mainActivity = (IMainActivity) getActivity();

            mainActivity.setTitle(getResources().getString(R.string.error_report_choose_robot));
        }

        // Created before reload below, so the first reload also sets the adapter on the list
        // again.
        adapter = new UserSettingsListAdapter(mainActivity.getContext(), settings);

        lvSettings = view.findViewById(R.id.lvSettings);
        lvSettings.setAdapter(adapter);

        lvSettings.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {

            }
        });

        // Runs after lvSettings is assigned, which reload needs in order to set the adapter.
        reload();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set again on resume so the title comes back after navigating back to this fragment.
        mainActivity.setTitle(getResources().getString(R.string.error_report_choose_robot));
    }

    /**
     * Refills settings from Wemo's array in array order. A null or empty array leaves the previous
     * rows in place rather than clearing them.
     */
    private void reload()
    {
        if(Wemo.getInstance().settings != null)
        {
            if(Wemo.getInstance().settings.length > 0)
            {
                settings.clear();

                for(int i = 0; i < Wemo.getInstance().settings.length; i++)
                {
                    settings.add(Wemo.getInstance().settings[i]);
                }

                // onUserSettingsUpdated can call this before onCreateView has created the adapter.
                // Setting the adapter again drops the recycled rows, which show the earlier values,
                // and reads the view type count anew.
                if(adapter != null)
                {
                    lvSettings.setAdapter(adapter);
                }
            }
        }
    }

    public class UserSettingsListAdapter extends ArrayAdapter<UserSetting>
    {
        public UserSettingsListAdapter(Context context, ArrayList<UserSetting> settings)
        {
            super(context, 0, settings);
        }

        // Every row gets its own view type so that recycled rows keep their listeners
        @Override
        public int getItemViewType(int position)
        {
            // With five settings this yields types 0 to 4, which fits the count of five returned
            // below.
            return position;
        }

        /**
         * Math.max keeps the count at 1 or more when there are no settings, since ListView rejects
         * a view type count below 1.
         */
        @Override
        public int getViewTypeCount()
        {
            // ListView requires every view type to be below this count, which it reads when the
            // adapter is set.
            return Math.max(1, getCount());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final UserSetting setting = getItem(position);

            // Only a new row is filled. A non-null convertView comes from this same position's
            // view type, so it already holds this setting and is returned as it is.
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.user_setting_list_item, null);

                // If no tree node matches the setting's robotId, the row stays as the bare
                // inflated layout with no content or listeners.
                final RobotTreeNode robot = Wemo.getInstance().getRobotTreeNode(setting.robotId);

                if(robot != null)
                {
                    TextView name = convertView.findViewById(R.id.txtRobotName);
                    name.setText(robot.name);

                    if (robot.pictureUrl != null)
                    {
                        ImageView imageView = convertView.findViewById(R.id.ivRobotImage);
                        Picasso.with(mainActivity.getContext()).load(robot.pictureUrl).into(imageView);
                    }

                    Switch viewInApp = convertView.findViewById(R.id.viewInAppSwitch);
                    // The checked state is set before the listener is attached, so filling the row
                    // does not call setViewInApp.
                    viewInApp.setChecked(setting.viewInApp);
                    viewInApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
                        {
                            Wemo.getInstance().setViewInApp(robot.id, checked);
                        }
                    });

                    final Spinner spinner = convertView.findViewById(R.id.settingsRobotPushOptions);

                    // Spinner labels come from the notification_options_array resource; their
                    // order must match the position mapping below.
                    ArrayAdapter<CharSequence> spinnerAdapter =
                            ArrayAdapter.createFromResource(getActivity(), R.array.notification_options_array, android.R.layout.simple_spinner_item);

                    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    spinner.setAdapter(spinnerAdapter);

                    // Example: an alarmPushSetting of 20 selects position 2; a value other than 0,
                    // 10, 20 or 30 sets no selection here.
                    switch(setting.alarmPushSetting)
                    {
                        case 0:
                            spinner.setSelection(0);
                            break;
                        case 10:
                            spinner.setSelection(1);
                            break;
                        case 20:
                            spinner.setSelection(2);
                            break;

                        case 30:
                            spinner.setSelection(3);
                            break;
                    }

                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                        {
                            // Positions map back to values: 0 to 0, 1 to 10, 2 to 20, 3 to 30, and
                            // any other position to 0.
                            switch(position)
                            {
                                case 0:
                                    Wemo.getInstance().setSendPush(robot.id, 0);
                                    break;

                                case 1:
                                    Wemo.getInstance().setSendPush(robot.id, 10);
                                    break;

                                case 2:
                                    Wemo.getInstance().setSendPush(robot.id, 20);
                                    break;

                                case 3:
                                    Wemo.getInstance().setSendPush(robot.id, 30);
                                    break;

                                default:
                                    Wemo.getInstance().setSendPush(robot.id, 0);
                                    break;
                            }

                            // Persists the current user through User.save after every selection.
                            Wemo.getInstance().currentUser.save();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            }

            return convertView;
        }
    }

    @Override
    public void onUserSettingsUpdated()
    {
        // A settings update refills the list and sets the adapter again, so the rows are rebuilt.
        reload();
    }

    @Override
    public void onFaqsUpdated(Faq[] faqs)
    {

    }

    @Override
    public void onRobotStatusChanged(String robotId, RobotStatus robotStatus)
    {

    }

    @Override
    public void onTermsFileUpdated(String url)
    {

    }

    @Override
    public void onRobotTreeUpdated()
    {

    }

    @Override
    public void onActiveAlarmUpdated()
    {

    }

    @Override
    public void onAllAlarmUpdated(String robotId)
    {

    }
}
