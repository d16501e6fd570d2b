/*
 * Callbacks MainActivity forwards to the fragment on top of its stack, after casting that fragment
 * to this type.
 */
package se.velsalin.wemoapp;

public interface IFragment {
    void onRobotStatusChanged(String robotId, RobotStatus status);

    void onActiveAlarmUpdated();

    void onAllAlarmUpdated(String robotId);

    void onRobotTreeUpdated();

    void onFaqsUpdated(Faq[] faqs);

    void onUserSettingsUpdated();

    void onTermsFileUpdated(String url);
}
