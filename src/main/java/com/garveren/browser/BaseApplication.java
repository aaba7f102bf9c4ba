/*
 * Sets up process-wide services at startup: the FileDownloader library used for browser downloads,
 * and the Bugly upgrade checker. The Beta upgrade settings and listener are assigned before
 * Bugly.init, so they are in place when checking starts. A found upgrade opens UpgradeActivity.
 */
package com.garveren.browser;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.liulishuo.filedownloader.FileDownloader;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.upgrade.UpgradeListener;

public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FileDownloader.setupOnApplicationOnCreate(this);
        //升级使用
        Beta.initDelay = 5 * 1000;
        Beta.autoCheckUpgrade = true;
        Beta.autoDownloadOnWifi = false;
        Beta.upgradeListener = new UpgradeListener() {
            @Override
            public void onUpgrade(int ret, UpgradeInfo strategy, boolean isManual, boolean isSilence) {
                Log.d("BaseApplication", "onUpgrade: ");
                // A null strategy means there is no upgrade to offer, so nothing opens. NEW_TASK
                // is needed because the start comes from the application rather than from an
                // activity.
                if (strategy != null) {
                    Log.d("BaseApplication", "onUpgrade: strategy != null");
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), UpgradeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        };

        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }
}
