/*
 * Shows one level of the robot tree as a tappable list. With no parent it lists top-level nodes,
 * and otherwise it lists the children of the parent node. Entries come from Wemo's shared robots
 * array: reload filters them into the nodes list that backs the adapter, and it runs again
 * whenever the tree update callback fires. Tapping a node of type 10 opens a RobotFragment for it.
 * Any other node opens a new RobotListFragment with that node as parent, so each tap goes down one
 * level.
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

public class RobotListFragment extends Fragment implements IFragment
{
    /**
     * Host activity, set in onCreateView when it implements IMainActivity; it supplies the title,
     * navigation and the context for rows and images.
     */
    private IMainActivity mainActivity;

    private ListView lvRobots = null;
    /**
     * Kept from onCreateView so the adapter can inflate its rows with it.
     */
    LayoutInflater inflater = null;

    private RobotListAdapter adapter = null;
    /**
     * Node whose children are listed; null means the top level. It is assigned by whoever creates
     * the fragment before showing it, as the click handler below does.
     */
    public RobotTreeNode parent = null;
    /**
     * Shared with the adapter: reload refills this same instance instead of replacing it, so the
     * adapter sees the new contents after notifyDataSetChanged.
     */
    private ArrayList<RobotTreeNode> nodes = new ArrayList<RobotTreeNode>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_robot_list, container, false);

        if(getActivity() instanceof IMainActivity)
        {
            mainActivity = (IMainActivity) getActivity();

            if (parent == null)
            {
                mainActivity.setTitle(getResources().getString(R.string.robot_list_title));
            }
            else
            {
                mainActivity.setTitle(parent.name);
            }
        }

        // Created before reload so that reload's adapter check passes and the first fill happens
        // right here.
        adapter = new RobotListAdapter(mainActivity.getContext(), nodes);

        lvRobots = view.findViewById(R.id.lvRobots);
        lvRobots.setAdapter(adapter);

        reload();

        lvRobots.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes nodes directly because the adapter is backed by this same list.
                RobotTreeNode nodeClicked = nodes.get(position);

                // Only type 10 leads to the detail screen; every other type is treated as a
                // container and opens another list level filtered by this node's id.
                if(nodeClicked.type == 10)
                {
                    RobotFragment robotFragment = new RobotFragment();
                    robotFragment.robot = nodeClicked;
                    mainActivity.onNavigateToFragment(robotFragment);
                }
                else
                {
                    RobotListFragment robotListFragment = new RobotListFragment();
                    robotListFragment.parent = nodeClicked;
                    mainActivity.onNavigateToFragment(robotListFragment);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set again on resume so that the title is restored when returning from a deeper level,
        // which sets its own title.
        if (parent == null)
        {
            mainActivity.setTitle(getResources().getString(R.string.robot_list_title));
        }
        else
        {
            mainActivity.setTitle(parent.name);
        }
    }

    /**
     * Rebuilds nodes from Wemo's robots array in array order. At the top level it keeps nodes
     * without a parentId; below that it keeps nodes whose parentId equals parent.id. In both cases
     * a node must have viewInApp set. Example: A has a null parentId, B and C have A's id as
     * parentId, and C has viewInApp false. The top level then shows A, and A's level shows only B.
     */
    private void reload()
    {
        // Without robots, or before onCreateView has made the adapter, the list is left unchanged.
        if(Wemo.getInstance().robots == null || adapter == null)
        {
            System.out.println("Wemo - RobotListFragment adapter is null");
            return;
        }

        nodes.clear();

        for(int i = 0; i < Wemo.getInstance().robots.length; i++)
        {
            RobotTreeNode node = Wemo.getInstance().robots[i];

            if (parent == null)
            {
                if (node.parentId == null && node.viewInApp)
                {
                    nodes.add(node);
                }
            }
            else
            {
                // Checked first because String.compareTo throws on a null argument.
                if (node.parentId != null)
                {
                    // compareTo returning 0 means the two id strings are equal, case-sensitively.
                    if (parent.id.compareTo(node.parentId) == 0 && node.viewInApp)
                    {
                        nodes.add(node);
                    }
                }
            }
        }

        // Must follow the refill so the ListView redraws its rows from the new contents.
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds each row from one of two layouts: a robot row for type 10 and a group row with
     * counters for any other type. Each call inflates a fresh view and ignores convertView, so a
     * recycled row never carries the other layout.
     */
    public class RobotListAdapter extends ArrayAdapter<RobotTreeNode>
    {
        public RobotListAdapter(Context context, ArrayList<RobotTreeNode> nodes)
        {
            // Resource id 0 because getView inflates its own layouts instead of using
            // ArrayAdapter's default row.
            super(context, 0, nodes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final RobotTreeNode robot = getItem(position);

            if(robot.type == 10)
            {
                convertView = inflater.inflate(R.layout.robot_list_item, null);

                TextView name = convertView.findViewById(R.id.txtRobotName);
                TextView id = convertView.findViewById(R.id.txtRobotId);
                FrameLayout robotStatus = convertView.findViewById(R.id.robotStstusBadge);
                FrameLayout offlineOverlay = convertView.findViewById(R.id.offlineOverlay);

                name.setText(robot.name);
                id.setText(robot.wemoId);

                // Badge by state: 10 gives green, 20 red, 30 yellow, and 40 or 0 gray; any other
                // value leaves the layout's own background.
                switch (robot.state)
                {
                    case 10:
                        robotStatus.setBackground(ContextCompat.getDrawable(mainActivity.getContext(), R.drawable.green_badge));
                        break;
                    case 20:
                        robotStatus.setBackground(ContextCompat.getDrawable(mainActivity.getContext(), R.drawable.red_badge));
                        break;
                    case 30:
                        robotStatus.setBackground(ContextCompat.getDrawable(mainActivity.getContext(), R.drawable.yellow_badge));
                        break;
                    case 40:
                        robotStatus.setBackground(ContextCompat.getDrawable(mainActivity.getContext(), R.drawable.gray_badge));
                        break;
                    case 0:
                        robotStatus.setBackground(ContextCompat.getDrawable(mainActivity.getContext(), R.drawable.gray_badge));
                        break;
                }

                // Picasso loads the picture asynchronously into the view; without a pictureUrl the
                // image keeps what the layout defines.
                if (robot.pictureUrl != null)
                {
                    ImageView imageView = convertView.findViewById(R.id.ivRobot);
                    Picasso.with(mainActivity.getContext()).load(robot.pictureUrl).into(imageView);
                }

                // The overlay covers the row only while online is false.
                if(robot.online == false)
                {
                    offlineOverlay.setVisibility(View.VISIBLE);
                }
                else
                {
                    offlineOverlay.setVisibility(View.GONE);
                }
            }
            else
            {
                convertView = inflater.inflate(R.layout.group_list_item, null);

                TextView name = convertView.findViewById(R.id.txtGroupName);
                TextView total = convertView.findViewById(R.id.txtGroupTotalRobots);

                name.setText(robot.name );
                // totalRobots is always shown, even at 0, unlike the four counters below, which
                // hide at 0 or less.
                total.setText(String.valueOf(robot.totalRobots));

                TextView totalIdle = convertView.findViewById(R.id.txtGroupTotalIdle);

                // Example: a totalIdle of 3 shows "3"; a totalIdle of 0 sets the view to GONE,
                // which also frees its space in the row.
                if(robot.totalIdle > 0)
                {
                    totalIdle.setVisibility(View.VISIBLE);
                    totalIdle.setText(String.valueOf(robot.totalIdle));
                }
                else
                {
                    totalIdle.setVisibility(View.GONE);
                }

                TextView totalWarning = convertView.findViewById(R.id.txtGroupTotalWarning);

                if(robot.totalWarning > 0)
                {
                    totalWarning.setVisibility(View.VISIBLE);
                    totalWarning.setText(String.valueOf(robot.totalWarning));
                }
                else
                {
                    totalWarning.setVisibility(View.GONE);
                }

                TextView totalAlarm = convertView.findViewById(R.id.txtGroupTotalAlarm);

                if(robot.totalAlarm > 0)
                {
                    totalAlarm.setVisibility(View.VISIBLE);
                    totalAlarm.setText(String.valueOf(robot.totalAlarm));
                }
                else
                {
                    totalAlarm.setVisibility(View.GONE);
                }

                TextView totalActive = convertView.findViewById(R.id.txtGroupTotalActive);

                if(robot.totalActive > 0)
                {
                    totalActive.setVisibility(View.VISIBLE);
                    totalActive.setText(String.valueOf(robot.totalActive));
                }
                else
                {
                    totalActive.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }

    @Override
    public void onUserSettingsUpdated() {
    }

    @Override
    public void onRobotTreeUpdated()
    {
        // A tree update refreshes the current level in place, keeping the same parent and title.
        reload();
    }

    @Override
    public void onActiveAlarmUpdated()
    {

    }

    @Override
    public void onAllAlarmUpdated(String robotId)
    {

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
}
