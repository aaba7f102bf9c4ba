/*
 * Sets Bugly's process name and report address so the app's start can run inside Robolectric.
 */
package com.garveren.browser;

import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * The host's side of the app's start, which Robolectric picks for BaseApplication by its name. Robolectric's
 * process has id 0, whose name Bugly can't read and takes as "0": Beta initialises only in the process named
 * here. Bugly's reports go to this machine, where no server answers.
 */
public class TestBaseApplication extends BaseApplication {
    @Override
    public void onCreate() {
        // Both settings come before super.onCreate() so they are in place when the base class's
        // start runs.
        Beta.initProcessName = "0";
        CrashReport.setServerUrl("http://127.0.0.1:9/");
        super.onCreate();
    }
}
