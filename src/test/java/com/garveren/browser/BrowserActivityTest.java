/*
 * Drives BrowserActivity through Robolectric to check its two screen states, the address input
 * view and the web view, and how taps, Enter, back keys and the storage permission move between
 * them. Every test starts the activity through launcher(), which resolves the package's launch
 * intent as a home screen would. Tests then read views by id and the WebView's shadow for loaded
 * addresses and back calls. The toast, dialog and log shadows supply the messages. assertShown
 * pins down the whole visibility set of a state at once, so one view left in the wrong state fails
 * the test.
 */
package com.garveren.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    /**
     * The one permission the activity asks for at start; storagePermissionAtStart launches with it
     * granted, denied, and denied with a rationale.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** The activity of the launcher entry, as the host starts it; setup() runs its start. */
    static ActivityController<BrowserActivity> launcher() {
        // Fails here with a null intent if the manifest declares no launcher entry for this
        // package.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Also guards that the launcher entry still names BrowserActivity, since every test builds
        // that class with this intent and treats it as the first screen.
        assertEquals(BrowserActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(BrowserActivity.class, launch);
    }

    /**
     * In the web state the WebView and progress bar are VISIBLE and the address field, Go button
     * and image are INVISIBLE; the input state swaps them. INVISIBLE rather than GONE is expected,
     * so switching to GONE fails here.
     */
    private static void assertShown(BrowserActivity activity, boolean webShown) {
        int web = webShown ? View.VISIBLE : View.INVISIBLE;
        int input = webShown ? View.INVISIBLE : View.VISIBLE;
        assertEquals(web, activity.findViewById(R.id.webView).getVisibility());
        assertEquals(web, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(input, activity.findViewById(R.id.et_inputUrl).getVisibility());
        assertEquals(input, activity.findViewById(R.id.iv_go).getVisibility());
        assertEquals(input, activity.findViewById(R.id.imageView).getVisibility());
    }

    /**
     * Robolectric's WebView shadow records loaded addresses, back calls and the clients and
     * listeners set on the view; the tests read and drive these.
     */
    private static ShadowWebView web(BrowserActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    /** Types the address into the field and taps Go. */
    private static void go(BrowserActivity activity, String address) {
        ((EditText) activity.findViewById(R.id.et_inputUrl)).setText(address);
        // Go is clicked rather than a loading method called, so the click listener's own checks
        // and its address rewrite are what get tested.
        activity.findViewById(R.id.iv_go).performClick();
    }

    /**
     * Calls onKeyDown directly and returns its result, which tells whether the activity consumed
     * the back key.
     */
    private static boolean back(BrowserActivity activity) {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void appStartsOnInputView() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        assertShown(launcher().setup().get(), false);
    }

    @Test
    public void goOpensAddressAddingHttpWhenNeeded() {
        BrowserActivity activity = launcher().setup().get();
        EditText field = activity.findViewById(R.id.et_inputUrl);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first so the assertion below proves that Go hides it.
        imm.showSoftInput(field, 0);
        go(activity, "example.org");
        assertEquals("http://example.org", web(activity).getLastLoadedUrl());
        assertShown(activity, true);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // An address that already has a scheme, here https, loads unchanged, query string
        // included.
        go(activity, "https://example.com/a?b=c");
        assertEquals("https://example.com/a?b=c", web(activity).getLastLoadedUrl());
    }

    @Test
    public void enterOpensAddress() {
        BrowserActivity activity = launcher().setup().get();
        EditText field = activity.findViewById(R.id.et_inputUrl);
        field.setText("example.org");
        // Appending a newline is what an Enter press produces; the expected field text afterwards
        // shows the newline is dropped and the load uses the text before it.
        field.append("\n");
        assertEquals("example.org", field.getText().toString());
        assertEquals("http://example.org", web(activity).getLastLoadedUrl());
        assertShown(activity, true);
    }

    @Test
    public void emptyFieldAsksForAddress() {
        BrowserActivity activity = launcher().setup().get();
        // With nothing typed, Go loads nothing, shows the please-type toast and leaves the input
        // view up.
        activity.findViewById(R.id.iv_go).performClick();
        assertEquals(activity.getString(R.string.please_type_in_a_web_url), ShadowToast.getTextOfLatestToast());
        assertNull(web(activity).getLastLoadedUrl());
        assertShown(activity, false);
    }

    @Test
    public void pageFinishedHidesProgress() {
        BrowserActivity activity = launcher().setup().get();
        go(activity, "example.org");
        WebView webView = activity.findViewById(R.id.webView);
        // The client the activity set is called directly, as the engine would at the end of a
        // load, because the shadow loads nothing itself.
        web(activity).getWebViewClient().onPageFinished(webView, "http://example.org");
        // Only the progress bar hides; the page stays visible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void backGoesBackThenToInputViewThenFinishes() {
        BrowserActivity activity = launcher().setup().get();
        go(activity, "example.org");
        // While the WebView reports history, back steps back in it and the web view stays.
        web(activity).setCanGoBack(true);
        assertTrue(back(activity));
        assertEquals(1, web(activity).getGoBackInvocations());
        assertShown(activity, true);

        // With no history left, back returns to the input view and is consumed, so the activity
        // keeps running.
        web(activity).setCanGoBack(false);
        assertTrue(back(activity));
        assertShown(activity, false);
        assertFalse(activity.isFinishing());

        // The third back goes through dispatchKeyEvent as a down and up pair, the route the
        // platform's default back handling takes. The activity is expected to finish there without
        // calling goBack again.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(1, web(activity).getGoBackInvocations());
    }

    @Test
    public void storagePermissionAtStart() {
        // Clearing the log first makes the count below cover only this launch.
        ShadowLog.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        ShadowActivity granted = shadowOf(launcher().setup().get());
        assertNull(granted.getLastRequestedPermission());
        // With the permission granted, no request is made and the check logs its message exactly
        // once.
        assertEquals(1, ShadowLog.getLogsForTag("BrowserActivity").stream()
                .filter(log -> log.msg.equals("needWriteExternalStorage: ")).count());

        // Denied with no rationale flag, the activity requests the permission straight away with
        // request code 0 and shows no dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        ShadowActivity.PermissionsRequest asked = shadowOf(launcher().setup().get()).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        assertEquals(STORAGE, asked.requestedPermissions[0]);
        assertNull(ShadowDialog.getLatestDialog());

        // Once the system says a rationale should be shown, a launch shows a MaterialDialog
        // instead of requesting. Each loop pass launches anew, so each button acts on its own
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(STORAGE, true);
        for (DialogAction button : new DialogAction[]{DialogAction.NEGATIVE, DialogAction.POSITIVE}) {
            ShadowActivity rationale = shadowOf(launcher().setup().get());
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertNull(rationale.getLastRequestedPermission());
            dialog.getActionButton(button).performClick();
            asked = rationale.getLastRequestedPermission();
            // Negative leaves the permission unrequested; positive makes the same request as the
            // direct path, code 0.
            if (button == DialogAction.NEGATIVE) {
                assertNull(asked);
            } else {
                assertEquals(0, asked.requestCode);
                assertEquals(STORAGE, asked.requestedPermissions[0]);
            }
        }
    }
}
