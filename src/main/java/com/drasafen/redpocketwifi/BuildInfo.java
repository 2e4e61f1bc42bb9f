/*
 * Reads this build's package name, version, debug flag and installer through the context that
 * AppContext2 keeps, so it works only after AppContext2.onCreate has set that context. Each lookup
 * that can fail returns a fixed fallback instead of throwing. getBuildString joins the values for
 * the start-up log line, in the form "name version (code)", followed by " debug" for debuggable
 * builds.
 */
package com.drasafen.redpocketwifi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

/**
 * What the installed package says about this build.
 */
public class BuildInfo {

    private static Context context() {
        return AppContext2.getContext();
    }

    private static PackageInfo packageInfo() throws Exception {
        // Flags 0 asks for the basic package info only, which is enough for the version fields.
        return context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
    }

    public static String getPackageName() {
        return context().getPackageName();
    }

    public static String getVersionName() {
        try {
            return packageInfo().versionName;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * The version code, as sent in the user agent.
     */
    public static String getVersion() {
        try {
            return Long.toString(packageInfo().getLongVersionCode());
        } catch (Exception ex) {
            return "0";
        }
    }

    public static Boolean isDebug() {
        // The debug flag comes from the installed package's application flags.
        return (context().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The store that installed the app, or "direct" when it was installed by hand.
     */
    public static String getSource() {
        try {
            String installer = context().getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName();
            // A null installer package means none was recorded, which is reported as "direct", the
            // same as a lookup failure.
            return installer != null ? installer : "direct";
        } catch (Exception ex) {
            return "direct";
        }
    }

    public static String getBuildString() {
        return getPackageName() + " " + getVersionName() + " (" + getVersion() + ")" + (isDebug() ? " debug" : "");
    }
}
