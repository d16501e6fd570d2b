/*
 * Plain data holder for one alarm, read and styled by the alarm fragments.
 */
package se.velsalin.wemoapp;

public class Alarm {

    public String id;
    public String robotId;
    public String title;
    public int state;
    public int type;
    public String date;

}
