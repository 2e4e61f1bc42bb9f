/*
 * Counts the app's started and resumed activities through lifecycle callbacks that AppContext2
 * registers. isInBackground is true when none is started, and isVisible when at least one is
 * resumed. setActivity stores the latest activity recognition result, which ActivityRequest reads
 * and sends to the server.
 */
package com.drasafen.redpocketwifi;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's screens to tell whether it is in the background, and keeps the user's last
 * detected activity (its type and the confidence in percent) from activity recognition.
 */
public class AppState implements Application.ActivityLifecycleCallbacks {
    /**
     * Starts and stops come in pairs. When moving between screens, the new one starts before the
     * old one stops, so the count stays at 1 or more and drops to 0 only when every screen is
     * stopped.
     */
    private int startedActivities = 0;
    private int resumedActivities = 0;
    /**
     * -1 means no activity has been detected yet; confidence stays at 0 until then.
     */
    private Integer activityType = -1;
    private Integer activityConfidence = 0;

    public Boolean isInBackground() {
        return startedActivities == 0;
    }

    public Boolean isVisible() {
        return resumedActivities > 0;
    }

    public void setActivity(Integer type, Integer confidence) {
        activityType = type;
        activityConfidence = confidence;
        Logger.log("Activity detected: type " + type + ", confidence " + confidence);
    }

    public Integer getActivityType() {
        return activityType;
    }

    public Integer getActivityConfidence() {
        return activityConfidence;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
