/*
 * Holds a robot's Id and Status as two public strings.
 */
package se.velsalin.wemoapp;

public class RobotInfo {
    public String Id;
    public String Status;
}
