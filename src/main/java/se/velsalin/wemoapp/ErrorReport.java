/*
 * Error report payload: sender's user id, robot id, message text.
 */
package se.velsalin.wemoapp;

public class ErrorReport {
    public String UserId;
    public String RobotId;
    public String Message;
}
