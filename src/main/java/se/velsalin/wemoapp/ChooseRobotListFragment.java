/*
 * Lists the robots in the shared Wemo robot tree so the user can pick one for an error report.
 * onCreateView copies the robot nodes into the nodes list through reload and binds that list to an
 * ArrayAdapter. A tap writes the chosen node into the parent ErrorReportFragment's robot field and
 * navigates back, and the parent shows the choice when it resumes. onRobotTreeUpdated runs reload
 * again so the list and the adapter follow tree changes. parent must be set before any item is
 * tapped.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ChooseRobotListFragment extends Fragment implements IFragment {

    private IMainActivity mainActivity;

    private ListView lvChooseRobots = null;

    /**
     * Kept from onCreateView so the adapter's getView can inflate row layouts without its own
     * inflater.
     */
    LayoutInflater inflater = null;

    private ChooseRobotListAdapter adapter = null;

    /**
     * Set by ErrorReportFragment before navigating here; the item click handler writes the chosen
     * node back into its robot field.
     */
    public ErrorReportFragment parent = null;

    /**
     * The same list instance is handed to the adapter, so reload must change it in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<RobotTreeNode> nodes = new ArrayList<RobotTreeNode>();

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {

        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_choose_robot_list, container, false);

        if (getActivity() instanceof IMainActivity) {
            mainActivity = (IMainActivity)getActivity();
            mainActivity.setTitle(getResources().getString(R.string.error_report_choose_robot));
        }

        // reload indexes the robots array directly, so it runs only when the tree exists and has
        // entries; otherwise the list starts empty until onRobotTreeUpdated fires.
        if (Wemo.getInstance().robots != null && Wemo.getInstance().robots.length > 0) {
            // The adapter is still null at this point, so reload fills nodes without notifying,
            // and the adapter built next picks up the filled list.
            reload();
        }

        adapter = new ChooseRobotListAdapter(
            mainActivity.getContext(),
            nodes);

        lvChooseRobots = view.findViewById(R.id.lvChooseRobots);
        lvChooseRobots.setAdapter(adapter);

        lvChooseRobots.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position maps straight into nodes because the adapter is backed by that same
                // list.
                RobotTreeNode node = nodes.get(position);
                ChooseRobotListFragment.this.parent.robot = node;
                // Going back resumes ErrorReportFragment, whose onResume calls upDateUi and shows
                // the robot just stored in parent.robot.
                mainActivity.onNavigateBack();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set on every resume, not only on view creation, so it is restored when the
        // user comes back to this screen.
        mainActivity.setTitle(getResources().getString(R.string.error_report_choose_robot));
    }

    private void reload() {
        // Cleared first so repeated tree updates rebuild the list instead of appending duplicates.
        nodes.clear();
        for (int i=0; i<Wemo.getInstance().robots.length; i++) {
            RobotTreeNode node = Wemo.getInstance().robots[i];
            // Only robot entries (type 10) are offered, groups are skipped
            if (node.type == 10) {
                nodes.add(node);
            }
        }
        // Null when reload is called from onCreateView before the adapter exists; later calls from
        // onRobotTreeUpdated refresh the visible list.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onRobotTreeUpdated() {
        reload();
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

    /**
     * Builds every row from scratch and ignores convertView, picking the robot layout for type 10
     * nodes and the group layout for any other type.
     */
    public class ChooseRobotListAdapter extends ArrayAdapter<RobotTreeNode> {
        public ChooseRobotListAdapter(Context context, ArrayList<RobotTreeNode> nodes) {
            // Resource id 0 because getView inflates its own layouts and does not use
            // ArrayAdapter's default text binding.
            super(context, 0, nodes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RobotTreeNode node = getItem(position);
            View itemView = null;

            if (node.type == 10) {
                // Inflated with a null root on every call, so no row view is recycled between
                // positions.
                itemView = inflater.inflate(R.layout.robot_list_item, null);

                TextView txtRobotName = itemView.findViewById(R.id.txtRobotName);
                TextView txtRobotId = itemView.findViewById(R.id.txtRobotId);
                FrameLayout robotStstusBadge = itemView.findViewById(R.id.robotStstusBadge);
                FrameLayout offlineOverlay = itemView.findViewById(R.id.offlineOverlay);

                txtRobotName.setText(node.name);
                txtRobotId.setText(node.wemoId);

                // Badge colour by robot state code
                switch (node.state) {
                    // A state code not listed among the cases leaves the badge with the background
                    // defined in the layout.
                    case 0:
                        robotStstusBadge.setBackground(ContextCompat.getDrawable(mainActivity.getContext(), R.drawable.gray_badge));
                        break;
                    case 10:
                        robotStstusBadge.setBackground(ContextCompat.getDrawable(mainActivity.getContext(), R.drawable.green_badge));
                        break;
                    case 20:
                        robotStstusBadge.setBackground(ContextCompat.getDrawable(mainActivity.getContext(), R.drawable.red_badge));
                        break;
                    case 30:
                        robotStstusBadge.setBackground(ContextCompat.getDrawable(mainActivity.getContext(), R.drawable.yellow_badge));
                        break;
                    case 40:
                        robotStstusBadge.setBackground(ContextCompat.getDrawable(mainActivity.getContext(), R.drawable.gray_badge));
                        break;
                }

                // The picture is loaded asynchronously by Picasso only when a URL exists;
                // otherwise the image view keeps its layout default.
                if (node.pictureUrl != null) {
                    ImageView robotImg = itemView.findViewById(R.id.ivRobot);
                    Picasso.with(mainActivity.getContext()).load(node.pictureUrl).into(robotImg);
                }

                // Offline robots get the overlay on top of the row; online ones have it removed
                // from layout.
                if (!node.online) {
                    offlineOverlay.setVisibility(View.VISIBLE);
                } else {
                    offlineOverlay.setVisibility(View.GONE);
                }

            } else {
                itemView = inflater.inflate(R.layout.group_list_item, null);

                TextView txtGroupName = itemView.findViewById(R.id.txtGroupName);
                TextView txtGroupTotalRobots = itemView.findViewById(R.id.txtGroupTotalRobots);

                txtGroupName.setText(node.name);

                // The total robot count is always shown, even when zero, unlike the state counters
                // below.
                txtGroupTotalRobots.setText(String.valueOf(node.totalRobots));

                TextView txtGroupTotalIdle = itemView.findViewById(R.id.txtGroupTotalIdle);
                // Each state counter is shown only when above zero; for example totalIdle 3 shows
                // "3", while 0 hides the view with GONE so it takes no space.
                if (node.totalIdle > 0) {
                    txtGroupTotalIdle.setVisibility(View.VISIBLE);
                    txtGroupTotalIdle.setText(String.valueOf(node.totalIdle));
                } else {
                    txtGroupTotalIdle.setVisibility(View.GONE);
                }

                TextView txtGroupTotalWarning = itemView.findViewById(R.id.txtGroupTotalWarning);
                if (node.totalWarning > 0) {
                    txtGroupTotalWarning.setVisibility(View.VISIBLE);
                    txtGroupTotalWarning.setText(String.valueOf(node.totalWarning));
                } else {
                    txtGroupTotalWarning.setVisibility(View.GONE);
                }

                TextView txtGroupTotalAlarm = itemView.findViewById(R.id.txtGroupTotalAlarm);
                if (node.totalAlarm > 0) {
                    txtGroupTotalAlarm.setVisibility(View.VISIBLE);
                    txtGroupTotalAlarm.setText(String.valueOf(node.totalAlarm));
                } else {
                    txtGroupTotalAlarm.setVisibility(View.GONE);
                }

                TextView txtGroupTotalActive = itemView.findViewById(R.id.txtGroupTotalActive);
                if (node.totalActive > 0) {
                    txtGroupTotalActive.setVisibility(View.VISIBLE);
                    txtGroupTotalActive.setText(String.valueOf(node.totalActive));
                } else {
                    txtGroupTotalActive.setVisibility(View.GONE);
                }
            }
            return itemView;
        }
    }
}
