package com.drasafen.redpocketwifi;

import android.app.Application;
import android.content.Context;

/**
 * The application: the single context of the app. It creates each part once, at start, and hands
 * it out through one getter per part.
 */
public class AppContext2 extends Application {
    private static AppContext2 instance = null;

    private SettingsStore settings = null;
    private Parameters parameters = null;
    private ResourceStrings strings = null;
    private AppState appState = null;

    public static AppContext2 getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        settings = new SettingsStore(this);
        parameters = new Parameters(settings);
        new ServerClock(this);
        strings = new ResourceStrings(this);
        appState = new AppState();
        registerActivityLifecycleCallbacks(appState);
        Logger.log("App started: " + BuildInfo.getBuildString());
    }

    public SettingsStore getSettings() {
        return settings;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public ResourceStrings getStrings() {
        return strings;
    }

    public AppState getAppState() {
        return appState;
    }
}
