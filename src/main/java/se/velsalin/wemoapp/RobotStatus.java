/*
 * Holds one robot's reported status as plain public fields; SignalRService fills it with Gson,
 * which matches JSON keys to these field names.
 */
package se.velsalin.wemoapp;

public class RobotStatus {
    public String MachineNumber;
    public String ActiveProgram;
    public int NumberOfCycles;
    public double CurrentCycleTime;
    public double CurrentDemouldingTime;
    public int OperatingStatus;
    public double TotalOperatingHours;
    public int NumberOfRejects;
    public int Inspection;
    public boolean ECOMode;
    public String Alarm1;
    public String Alarm2;
    public String Alarm3;
    public String Alarm4;
    public String Alarm5;
}
