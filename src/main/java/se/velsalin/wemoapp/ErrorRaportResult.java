/*
 * Outcome of posting an error report: success flag and report.
 */
package se.velsalin.wemoapp;

public class ErrorRaportResult {
    public boolean success;

    public ErrorReport errorReport;
}
