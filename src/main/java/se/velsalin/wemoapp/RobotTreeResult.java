/*
 * Result object carrying the robot tree nodes and a success flag.
 */
package se.velsalin.wemoapp;

public class RobotTreeResult
{
    public RobotTreeNode[] robots;
    public boolean success;
}
