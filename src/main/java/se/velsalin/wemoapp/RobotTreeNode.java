/*
 * One node of the robot tree held in Wemo's robots array. RobotListFragment shows a node either as
 * a single robot or as a group whose child nodes point to it through parentId, using the total
 * counters and state for the row contents.
 */
package se.velsalin.wemoapp;

public class RobotTreeNode
{
    public String id;
    public String parentId;
    public String name;
    public String model;
    public double availability;
    public String wemoId;
    public String pictureUrl;
    public int type;
    public boolean viewInApp;
    public String status;
    public boolean online;
    public String lastPing;
    public int totalRobots;
    public int totalActive;
    public int totalAlarm;
    public int totalWarning;
    public int totalIdle;
    public int state;

    /**
     * Overwrites every field with the given node's values; strings are shared by reference, and a
     * null argument throws.
     */
    public void copyFrom(RobotTreeNode robot)
    {
        id = robot.id;
        parentId = robot.parentId;
        name = robot.name;
        type = robot.type;
        status = robot.status;
        model = robot.model;
        wemoId = robot.wemoId;
        pictureUrl = robot.pictureUrl;
        online = robot.online;
        lastPing = robot.lastPing;
        availability = robot.availability;
        totalRobots = robot.totalRobots;
        totalActive = robot.totalActive;
        totalAlarm = robot.totalAlarm;
        totalWarning = robot.totalWarning;
        totalIdle = robot.totalIdle;
        state = robot.state;
        viewInApp = robot.viewInApp;
    }
}
