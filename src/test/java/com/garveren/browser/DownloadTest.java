/*
 * Exercises the browser's file downloads end to end on the JVM. A FileServer serves seeded random
 * bytes over loopback http, and the WebView's download listener is fed a link to it. The tests
 * then follow the offer dialog, FileDownloader's service, the progress dialog and the intent that
 * opens the saved file. Because the server holds back the second half of each file until
 * secondHalf is released, a test can inspect the progress dialog mid-download and then let it
 * finish. The last test instead drives the system DownloadManager path through its completion
 * broadcast.
 */
package com.garveren.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDownloadsProvider.class)
public class DownloadTest {
    /**
     * MIME type of Android packages; the activity is expected to open such a file in the
     * installer.
     */
    private static final String APK = "application/vnd.android.package-archive";
    /**
     * 300 000 bytes, so the server's held-back half starts at byte 150 000.
     */
    private final byte[] file = new byte[300_000];
    private FileServer server;
    private Application app;
    private BrowserActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same content on every run, so the byte-for-byte comparison of the
        // saved file is repeatable.
        new Random(1).nextBytes(file);
        server = new FileServer(file, null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the device's part: Downloads lies in the external storage, which has room
        ShadowEnvironment.setExternalStorageDirectory(downloads().getParentFile().toPath());
        // Registers 1000 blocks in total, 1000 free and 1000 available at the storage root, so a
        // free-space check there finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // FileProvider keeps its roots for the process, which here outlives each test's storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, hence setAccessible and get(null).
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Launched last, so the activity sees the granted permission and the prepared storage.
        activity = BrowserActivityTest.launcher().setup().get();
    }

    @After
    public void tearDown() {
        // stop() releases any handler still held on secondHalf before shutting the server down.
        server.stop();
        // Pausing and unbinding end FileDownloader's transfers and its service connection before
        // the next test replaces the server and storage.
        FileDownloader.getImpl().pauseAll();
        FileDownloader.getImpl().unBindService();
    }

    private static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Polls up to 1000 times. Each pass advances the main looper's clock by 10 ms so posted
     * callbacks run, then sleeps 5 ms of real time so server and download threads progress. If the
     * condition still fails after about 5 s, the final assertion fails the test. UpgradeTest uses
     * it too.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The WebView engine's part: a page's link turns out to be a file, which it hands to the download listener. */
    private MaterialDialog offer(String path, String type, long length) {
        // The arguments are address, user agent, content disposition, MIME type and length; the
        // dialog the listener then shows is the latest one.
        shadowOf((WebView) activity.findViewById(R.id.webView)).getDownloadListener()
                .onDownloadStart(server.url(path), "test", "attachment", type, length);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Download tapped in the offer; the host starts FileDownloader's service as a device would; returns the progress dialog. */
    @SuppressWarnings("unchecked")
    private MaterialDialog download(String path, String type) throws Exception {
        MaterialDialog offer = offer(path, type, file.length);
        // Download in the offer is expected to start FileDownloader's service, which Robolectric
        // records but does not run.
        offer.getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        // The service named in the recorded intent is built and given create() and onStartCommand
        // with flags 0 and start id 1, so the download runs as on a device.
        Robolectric.buildService((Class<Service>) Class.forName(service.getComponent().getClassName()), service)
                .create().startCommand(0, 1);
        // The progress dialog is recognised as the first dialog shown after the offer.
        await(() -> ShadowDialog.getLatestDialog() != offer);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void offeredFileShowsSizeAndCancelDownloadsNothing() {
        // Five MiB plus 7 bytes must appear as 5 in the content, so the extra bytes don't round
        // the size up.
        MaterialDialog offer = offer("/app.apk", APK, 5L * 1024 * 1024 + 7);
        assertEquals(activity.getString(R.string.dialog_found_new_file_title), offer.getTitleView().getText().toString());
        assertEquals(String.format(activity.getString(R.string.dialog_found_new_file_content), 5),
                offer.getContentView().getText().toString());
        offer.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(offer.isShowing());
        // Cancel closes the offer and starts no download service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadSavesFileAndOpensInstaller() throws Exception {
        MaterialDialog progress = download("/app.apk", APK);
        assertEquals(activity.getString(R.string.dialog_downloading_title), progress.getTitleView().getText().toString());
        // Only the first 150 000 of 300 000 bytes arrive until secondHalf is released, so progress
        // is expected above 0 and at most 50.
        await(() -> progress.getCurrentProgress() > 0);
        assertTrue(progress.getCurrentProgress() <= 50);
        server.secondHalf.countDown();
        await(() -> !progress.isShowing());

        // The file lands in Downloads under the name taken from the address path.
        File saved = new File(downloads(), "app.apk");
        assertArrayEquals(file, Files.readAllBytes(saved.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        // The installer gets a FileProvider address under this authority and the download path,
        // not a file path. Read permission is granted with it so the receiving app can open the
        // file.
        assertEquals(Uri.parse("content://com.garveren.browser.fileProvider/download/app.apk"), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadedDocumentOpensWithItsType() throws Exception {
        MaterialDialog progress = download("/notes.pdf", "application/pdf");
        server.secondHalf.countDown();
        await(() -> !progress.isShowing());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.parse("content://com.garveren.browser.fileProvider/download/notes.pdf"), view.getData());
    }

    @Test
    public void failedDownloadSaysSoAndClosesDialog() throws Exception {
        // The server answers /missing with 404, which must end in the failure toast, a closed
        // dialog and no opened file.
        MaterialDialog progress = download("/missing", APK);
        await(() -> activity.getString(R.string.dialog_downloading_result_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backPausesDownload() throws Exception {
        MaterialDialog progress = download("/app.apk", APK);
        await(() -> progress.getCurrentProgress() > 0);
        // Back on the progress dialog closes it and pauses the download. Releasing the server
        // afterwards shows the transfer doesn't finish: the activity logs paused and opens
        // nothing.
        progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(progress.isShowing());
        server.secondHalf.countDown();
        await(() -> ShadowLog.getLogsForTag("BrowserActivity").stream().anyMatch(log -> log.msg.equals("paused: ")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void finishedSystemDownloadOpensWithItsType() {
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request pdf = new DownloadManager.Request(Uri.parse("http://127.0.0.1/a.pdf"));
        assertOpens(downloads.enqueue(pdf.setMimeType("application/pdf")), "application/pdf");
        assertOpens(downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/b"))), "*/*");
    }

    /**
     * Checks that a completed system download is opened by a VIEW intent with the given type and
     * the Downloads provider address for its id.
     */
    private void assertOpens(long id, String type) {
        // the system's part: a device hands the broadcast to the receiver with the context that registered it
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // Every receiver registered on the application for the completion action gets the
        // broadcast, as a device would deliver it.
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (registered.getIntentFilter().hasAction(complete.getAction())) {
                registered.getBroadcastReceiver().onReceive(activity, complete);
            }
        }
        // The opening intent is read from the application's record of started activities.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(type, view.getType());
        assertEquals(Uri.parse("content://downloads/all_downloads/" + id), view.getData());
    }
}
