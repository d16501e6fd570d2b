/*
 * Holds a success flag and the alarm array from one alarms query; AlarmHistoryFragment reads only
 * alarms, and a null array empties the history it shows.
 */
package se.velsalin.wemoapp;

public class AlarmResult {

    public boolean success;
    public Alarm[] alarms;

}
