/*
 * Shows the upgrade that Bugly found and lets the user download it. onCreate fills the labels from
 * Beta.getUpgradeInfo and registers a download listener. Every status change, whether from a click
 * or from the listener, goes through updateButtonText, which labels the start button as start,
 * pause with percent, continue or install. Cancelling or destroying the screen cancels the
 * download.
 */
package com.garveren.browser;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.download.DownloadListener;
import com.tencent.bugly.beta.download.DownloadTask;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpgradeActivity extends Activity {
    @BindView(R.id.tv_UpgradeActivity_title)
    TextView tv_title;
    @BindView(R.id.tv_UpgradeActivity_version)
    TextView tv_version;
    @BindView(R.id.tv_UpgradeActivity_size)
    TextView tv_size;
    @BindView(R.id.tv_UpgradeActivity_time)
    TextView tv_time;
    @BindView(R.id.tv_UpgradeActivity_content)
    TextView tv_content;
    @BindView(R.id.bt_UpgradeActivity_start)
    Button bt_start;

    @OnClick(R.id.bt_UpgradeActivity_cancel)
    void onCancelClick() {
        // Stops any running download before closing the screen.
        Beta.cancelDownload();
        finish();
    }

    @OnClick(R.id.bt_UpgradeActivity_start)
    void onStartClick() {
        // The returned task updates the button at once, before the listener reports later changes.
        DownloadTask task = Beta.startDownload();
        updateButtonText(task);
        task.getStatus();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requesting a window feature after content is set
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_upgrade);
        ButterKnife.bind(this);
        // The button shows the state of any download already running or finished when the screen
        // opens.
        updateButtonText(Beta.getStrategyTask());
        DateFormat df = SimpleDateFormat.getDateTimeInstance();
        // Converts bytes to megabytes, rounded half up to one decimal: 15,990,000 / 1024 / 1024 =
        // 15.249, shown as "15.2 M".
        String size = new BigDecimal(Beta.getUpgradeInfo().fileSize / 1024.0 / 1024.0).setScale(1, BigDecimal.ROUND_HALF_UP).toString() + " M";
        tv_title.setText(Beta.getUpgradeInfo().title);
        tv_version.setText(Beta.getUpgradeInfo().versionName);
        tv_size.setText(size);
        // publishTime is read as milliseconds since the epoch and formatted in the device's
        // default date and time style.
        tv_time.setText(df.format(new Date(Beta.getUpgradeInfo().publishTime)));
        tv_content.setText(Beta.getUpgradeInfo().newFeature);

        Log.d("UpgradeActivity", "onCreate: " + Beta.getUpgradeInfo().fileSize);

        Beta.registerDownloadListener(new DownloadListener() {
            @Override
            public void onReceive(DownloadTask task) {
                updateButtonText(task);
                Log.d("UpgradeActivity", "onReceive: " + task.getSavedLength());
                Log.d("UpgradeActivity", "onReceive: " + task.getTotalLength());
            }

            @Override
            public void onCompleted(DownloadTask task) {
                updateButtonText(task);
            }

            @Override
            public void onFailed(DownloadTask task, int code, String extMsg) {
                updateButtonText(task);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying the screen by any route cancels the download. Removing the listener stops
        // callbacks from reaching this activity's views.
        Beta.cancelDownload();
        Beta.unregisterDownloadListener();
    }

    /**
     * Maps a task status to the start button's label; statuses not listed leave the label
     * unchanged.
     */
    public void updateButtonText(DownloadTask task) {
        DecimalFormat df = new DecimalFormat("0");
        // download task status codes
        switch (task.getStatus()) {
            case DownloadTask.INIT:
            case DownloadTask.DELETED:
            case DownloadTask.FAILED:
                bt_start.setText(getResources().getString(R.string.activity_upgrade_downloading_start_upgrade));
                break;
            case DownloadTask.COMPLETE:
                bt_start.setText(getResources().getString(R.string.activity_upgrade_downloading_install));
                break;
            case DownloadTask.DOWNLOADING:
                // A percentage is shown only while bytes remain; equal lengths leave the label
                // unchanged until COMPLETE arrives. Example: 3,000,000 of 8,000,000 bytes gives
                // 0.375, which rounds half up to 38 and is passed to the pause string.
                if (task.getTotalLength() > task.getSavedLength()) {
                    double savedLength = task.getSavedLength();
                    double totalLength = task.getTotalLength();
                    double fraction = savedLength / totalLength;
                    Log.d("UpgradeActivity", "updateBtn: " + fraction);
                    BigDecimal percent = new BigDecimal(fraction * 100).setScale(0, BigDecimal.ROUND_HALF_UP);
                    String percentText =df.format(percent.doubleValue());
                    bt_start.setText(getResources().getString(R.string.activity_upgrade_downloading_pause, percentText));
                }
                break;
            case DownloadTask.PAUSED:
                bt_start.setText(getResources().getString(R.string.activity_upgrade_downloading_continue));
                break;
            default:
                break;
        }
    }

}
