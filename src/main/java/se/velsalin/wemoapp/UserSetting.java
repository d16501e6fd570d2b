/*
 * Per-robot setting that UserSettingsFragment reads to fill each row.
 */
package se.velsalin.wemoapp;

public class UserSetting
{
    public String robotId;
    public boolean viewInApp;
    public int alarmPushSetting;
}
