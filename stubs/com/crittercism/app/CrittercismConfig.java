// Stand-in for Crittercism's CrittercismConfig: the crash reporter's options.
package com.crittercism.app;

public class CrittercismConfig {

    /**
     * Stored only; nothing here reads them.
     */
    String customVersionName;
    boolean logcatReportingEnabled;

    public void setCustomVersionName(String customVersionName) {
        this.customVersionName = customVersionName;
    }

    public void setLogcatReportingEnabled(boolean enabled) {
        this.logcatReportingEnabled = enabled;
    }
}
