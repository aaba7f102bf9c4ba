/*
 * Follows an upgrade announcement through BaseApplication's listener to UpgradeActivity. It checks
 * what the screen shows and how its button reacts to each download task status. It also runs a
 * real download of seeded bytes from UpgradeServer. The server's secondHalf latch holds that
 * download halfway, so the percent on the button can be read before the download completes.
 */
package com.garveren.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.download.DownloadTask;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * A fixed publish time in epoch milliseconds, compared through the default date-time format so
     * the check matches the host's locale and zone.
     */
    private static final long PUBLISHED = 1_760_000_000_000L;
    /**
     * 1 572 864 bytes is exactly 1.5 × 1 048 576, which the screen is expected to show as "1.5 M".
     */
    private final byte[] apk = new byte[1_572_864];
    private UpgradeServer server;

    @Before
    public void setUp() throws Exception {
        // Seeded so that the bytes, and the comparison with the saved file, are the same on every
        // run.
        new Random(2).nextBytes(apk);
        server = new UpgradeServer(apk);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(UpgradeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A task with fixed status, saved length and total length, for feeding updateButtonText
     * without a real download; its other methods do nothing.
     */
    private static DownloadTask task(int status, long saved, long total) {
        DownloadTask task = new DownloadTask("", "", "", "") {
            public File getSaveFile() { return null; }
            public void download() { }
            public void delete(boolean file) { }
            public void stop() { }
            public int getStatus() { return status; }
            public long getCostTime() { return 0; }
        };
        task.setSavedLength(saved);
        task.setTotalLength(total);
        return task;
    }

    /**
     * Bugly initialises once a process and keeps the listener of that start, so the jobs run in order on the
     * one announcement (and surefire gives each test class a process of its own).
     */
    @Test
    public void upgradeIsAnnouncedShownDownloadedAndCancelled() throws Exception {
        // announced: BaseApplication's listener opens the screen, which shows the strategy
        server.announce("New version", 2, "1.1", PUBLISHED, "Faster pages");
        DownloadTest.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), started.getComponent().getClassName());
        // The listener starts the screen from the application rather than from an activity, so the
        // new-task flag is required.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class, started).setup().get();
        assertEquals("New version", text(activity, R.id.tv_UpgradeActivity_title));
        assertEquals("1.1", text(activity, R.id.tv_UpgradeActivity_version));
        assertEquals("1.5 M", text(activity, R.id.tv_UpgradeActivity_size));
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(PUBLISHED)), text(activity, R.id.tv_UpgradeActivity_time));
        assertEquals("Faster pages", text(activity, R.id.tv_UpgradeActivity_content));
        String start = activity.getString(R.string.activity_upgrade_downloading_start_upgrade);
        assertEquals(start, text(activity, R.id.bt_UpgradeActivity_start));

        // the button follows each task status; downloading shows the percent only while saved < total
        String install = activity.getString(R.string.activity_upgrade_downloading_install);
        String resume = activity.getString(R.string.activity_upgrade_downloading_continue);
        // Status 2 with 250 of 1000 bytes saved shows the pause text with "25", the whole percent.
        String[] expected = {start, install, activity.getString(R.string.activity_upgrade_downloading_pause, "25"),
                resume, start, start};
        for (int status = 0; status <= 5; status++) {
            // Resetting with status 0 before each status makes each check see only that status's
            // own text.
            activity.updateButtonText(task(0, 0, 0));
            activity.updateButtonText(task(status, 250, 1000));
            assertEquals(expected[status], text(activity, R.id.bt_UpgradeActivity_start));
        }
        // Downloading with saved equal to total shows the start text, not a percent.
        activity.updateButtonText(task(2, 1000, 1000));
        assertEquals(start, text(activity, R.id.bt_UpgradeActivity_start));

        // start: the download from the stand-in server shows its percent, then install; the file is the served one.
        // Cancel on a second screen open meanwhile closes it; closing it stops it following the download.
        ActivityController<UpgradeActivity> second = Robolectric.buildActivity(UpgradeActivity.class, started).setup();
        // Formatting with a marker and splitting on it gives the text before and after the
        // percent, so the check holds for any wording.
        String[] pause = activity.getString(R.string.activity_upgrade_downloading_pause, "#").split("#");
        activity.findViewById(R.id.bt_UpgradeActivity_start).performClick();
        DownloadTest.await(() -> text(activity, R.id.bt_UpgradeActivity_start).startsWith(pause[0]));
        String percent = text(activity, R.id.bt_UpgradeActivity_start);
        // Strips that text around the number; with half the file held back, the percent is at most
        // 50.
        int shown = Integer.parseInt(percent.substring(pause[0].length(), percent.length() - pause[1].length()));
        assertTrue(shown >= 0 && shown <= 50);
        second.get().findViewById(R.id.bt_UpgradeActivity_cancel).performClick();
        assertTrue(second.get().isFinishing());
        // The final check expects the destroyed screen's button to keep its pause text while the
        // first screen goes on to install.
        second.destroy();
        server.secondHalf.countDown();
        DownloadTest.await(() -> install.equals(text(activity, R.id.bt_UpgradeActivity_start)));
        // The file Bugly saved must match the served bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(Beta.getStrategyTask().getSaveFile().toPath()));
        assertTrue(text(second.get(), R.id.bt_UpgradeActivity_start).startsWith(pause[0]));
    }
}
