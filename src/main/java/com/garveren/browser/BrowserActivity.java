/*
 * A single-screen browser: the user types an address, the WebView loads it, and the back key steps
 * back through pages and then returns to the input screen. When the WebView reports a download, a
 * FileDownloader task is built at once but only started after the user confirms in a dialog. Its
 * listener drives a progress dialog and opens the finished file with a viewer chosen by MIME type.
 * A separate receiver, registered in onCreate and unregistered in onDestroy, opens files that the
 * system DownloadManager finishes.
 */
package com.garveren.browser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.text.NumberFormat;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class BrowserActivity extends AppCompatActivity {

    @BindView(R.id.et_inputUrl)
    EditText et_inputUrl;

    @BindView(R.id.iv_go)
    Button bt_go;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.imageView)
    ImageView iv_logo;

    private WebView webView;
    /**
     * Self-reference, so anonymous listeners can pass the activity as the Context for dialogs and
     * toasts.
     */
    private BrowserActivity activity;
    private DownloadCompleteReceiver downloadReceiver;

    /**
     * Rebuilt in startDownload for each confirmed download and null until the first one, which is
     * why dismissDialog and progress() check it before use.
     */
    private MaterialDialog progressDialog;
    /**
     * Holds the task built by the latest onDownloadStart, even if the user declines it.
     * startDownload and the dialog's back key act on whichever task is stored here.
     */
    private BaseDownloadTask downloadTask;

    /**
     * Runs once write access to external storage is granted; it only logs, so nothing else waits
     * on it.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void onStoragePermissionGranted() {
        Log.d("BrowserActivity", "needWriteExternalStorage: ");
    }

    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showStorageRationale(final PermissionRequest request) {
        Log.d("BrowserActivity", "showRationForWriteExternalStorage: ");
        new MaterialDialog.Builder(this)
                .title("title")
                .content("content")
                .negativeText("no")
                .positiveText("yes")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        request.proceed();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        request.cancel();
                    }
                }).show();
    }

    /**
     * Hides the progress bar when a page finishes; page starts only log, because showWebView has
     * already made the bar visible.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.INVISIBLE);
            Log.i("BrowserActivity", "onPageFinished: ");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("BrowserActivity", "onPageStarted: ");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        activity = this;
        ButterKnife.bind(this);
        webView = this.findViewById(R.id.webView);
        webView.setWebViewClient(webViewClient);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength) {
                Log.i("BrowserActivity", "onDownloadStart: " + "url=" + url + "\nuserAgent=" + userAgent + "\n" + "contentDisposition=" + contentDisposition + "\n" + "mimetype=" + mimetype + "\n" + "contentLength=" + contentLength + "\n");
                // Size in whole megabytes for the dialog text, truncated by integer division:
                // 5,500,000 bytes / 1024 / 1024 = 5.24, shown as 5. An unknown length (0 or -1)
                // leaves 0.
                int fileSize = 0;
                if (contentLength > 0) {
                    fileSize = (int) (contentLength / 1024 / 1024);
                }
                // The task is created here but not started; it runs only if the user confirms.
                // Passing true makes the path a directory, so the file lands in the public
                // Downloads folder under a name the downloader chooses.
                downloadTask = FileDownloader.getImpl().create(url).
                        setPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), true).setListener(new FileDownloadLargeFileListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        Log.d("BrowserActivity", "pending: ");
                        // progressDialog is built in startDownload before start(), so it exists by
                        // the time the task reports pending.
                        progressDialog.show();
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        Log.d("BrowserActivity", "progress: soFarBytes" + soFarBytes + "  totalBytes" + totalBytes);
                        // Multiplies before dividing to keep precision in long arithmetic:
                        // 3,000,000 of 12,000,000 bytes gives 25. A total of 0 or less shows 0
                        // instead of dividing by zero.
                        long pg = totalBytes > 0 ? soFarBytes * 100 / totalBytes : 0;
                        Log.d("BrowserActivity", "progress: " + pg);
                        // Skips updates once the dialog has been dismissed, for example by the
                        // back key.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setProgress((int) pg);
                        }
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        Log.d("BrowserActivity", "paused: ");
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        Log.i("BrowserActivity", "completed");
                        //下载完成，按文件类型打开
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "com.garveren.browser.fileProvider", new File(task.getTargetFilePath()));
                            //Granting Temporary Permissions to a URI
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // mimetype is the type the WebView reported when the download began,
                            // captured as final for this callback.
                            intent.setDataAndType(fileUri, mimetype);
                        } else {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(Uri.fromFile(new File(task.getTargetFilePath())),
                                    mimetype);
                        }
                        // Closes the progress dialog before handing the file to a viewer.
                        dismissDialog();
                        startActivity(intent);
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        Log.d("BrowserActivity", "error: " + e.getLocalizedMessage());
                        Toast.makeText(activity, getString(R.string.dialog_downloading_result_fail), Toast.LENGTH_SHORT).show();
                        dismissDialog();
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        Log.d("BrowserActivity", "warn: ");
                    }
                });
                // Asks before downloading and shows the size computed above; only the positive
                // button starts the prepared task.
                new MaterialDialog.Builder(activity)
                        .title(R.string.dialog_found_new_file_title)
                        .content(String.format(getResources().getString(R.string.dialog_found_new_file_content), fileSize))
                        .negativeText(R.string.dialog_found_new_file_negativeText)
                        .positiveText(R.string.dialog_found_new_file_positiveText)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Log.d("BrowserActivity", "onClick: onPositive");
                                startDownload(url, mimetype);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Log.d("BrowserActivity", "onClick: onNegative");
                            }
                        }).show();
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Pages are always fetched from the network, never from the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        et_inputUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d("BrowserActivity", "beforeTextChanged: " + s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("BrowserActivity", "onTextChanged: " + s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("BrowserActivity", "onTextChanged: " + s.toString());
                // Pressing Enter inserts a newline, which is cut out and treated as a submit, so
                // "example.com\n" becomes "example.com" and loads. The delete fires
                // afterTextChanged again, but the text no longer holds a newline, so the page is
                // not loaded twice.
                if (s.toString().contains("\n")) {
                    Log.d("BrowserActivity", "afterTextChanged: 按了回车");
                    s.delete(s.toString().indexOf("\n"), s.toString().indexOf("\n") + 1);
                    loadInputUrl();
                }
            }
        });

        bt_go.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ShowToast")
            @Override
            public void onClick(View v) {
                loadInputUrl();
            }
        });
        downloadReceiver = new DownloadCompleteReceiver();
        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, downloadFilter);
        // Below Android M, permissions come from the manifest at install time, so no runtime
        // request is made.
        checkStoragePermission();
    }

    /**
     * Reads the field and loads it in the WebView, then switches to the page view. Empty input
     * only shows a toast.
     */
    private void loadInputUrl() {
        String url = et_inputUrl.getText().toString();
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, getString(R.string.please_type_in_a_web_url), Toast.LENGTH_SHORT).show();
            return;
        }
        if (URLUtil.isNetworkUrl(url)) {
            webView.loadUrl(url);
            showWebView();
        } else {
            String http = "http://" + url;
            if (URLUtil.isNetworkUrl(http)) {
                webView.loadUrl(http);
                showWebView();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("BrowserActivity", "onRestart: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus returns to the address field each time the activity resumes.
        et_inputUrl.requestFocus();
        Log.i("BrowserActivity", "onResume: ");
    }

    private void checkStoragePermission() {
        Log.d("BrowserActivity", "checkPermission: ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StoragePermissionHelper.requestStoragePermission(BrowserActivity.this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("BrowserActivity", "onStop: ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered exactly once, matching its registration in onCreate.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * Switches from the input screen to the page. The keyboard is hidden through the field's
     * window token, and the progress bar shown here is hidden again by onPageFinished.
     */
    private void showWebView() {
        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(et_inputUrl.getWindowToken(), 0);
        }

        progressBar.setVisibility(View.VISIBLE);
        et_inputUrl.setVisibility(View.INVISIBLE);
        bt_go.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.VISIBLE);
        iv_logo.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns to the input screen without clearing the WebView, so its history and page stay
     * loaded.
     */
    private void showInputView() {
        progressBar.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.INVISIBLE);
        et_inputUrl.setVisibility(View.VISIBLE);
        bt_go.setVisibility(View.VISIBLE);
        iv_logo.setVisibility(View.VISIBLE);
    }

    /**
     * Back is handled in this order: step back through WebView history if there is any, otherwise
     * leave a visible WebView for the input screen, otherwise fall through to the default
     * handling. Returning true consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("BrowserActivity", "是否有上一个页面:" + webView.canGoBack());
        if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {// 点击返回按钮的时候判断有没有上一页
            webView.goBack(); // goBack()表示返回webView的上一页面
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.getVisibility() == View.VISIBLE) {
            showInputView();
            return true;
        }
        return super.onKeyDown(keyCode, event);// 如果不是按的返回键，执行默认操作
    }


    /**
     * 下载完成通知
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        @SuppressLint("LongLogTag")
        public void onReceive(Context context, Intent intent) {
            Log.v("onReceive. intent:{}", intent == null ? null : intent.toUri(0));

            // Reacts only to DownloadManager completion broadcasts; downloads made through
            // FileDownloader in this class are opened by completed() instead. A missing id extra
            // gives -1.
            if (intent != null && DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                Log.i("BrowserActivity", "onReceive: ========================");
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Log.d("downloadId:{}", "" + downloadId);
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                String mimeType = downloadManager.getMimeTypeForDownloadedFile(downloadId);
                Log.d("BrowserActivity", "getMimeTypeForDownloadedFile:{}" + mimeType);
                if (TextUtils.isEmpty(mimeType)) {
                    mimeType = "*/*";
                }

                Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                Log.d("UriForDownloadedFile:{}", uri.toString());
                Intent handlerIntent = new Intent(Intent.ACTION_VIEW);
                handlerIntent.setDataAndType(uri, mimeType);
                // Read permission lets the chosen app open the content URI that DownloadManager
                // returned.
                handlerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(handlerIntent);
            }
        }
    }

    /**
     * Shared by completed(), error() and the back key; it does nothing when no dialog exists or it
     * is already closed.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Back on the progress dialog pauses the task rather than cancelling it, and closes the
     * dialog. It acts on ACTION_DOWN only and returns true to consume the key. Other keys return
     * false and keep their usual handling.
     */
    private DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                downloadTask.pause();
                dismissDialog();
                return true;
            }
            return false;
        }
    };

    /**
     * Builds a fresh determinate dialog with a maximum of 100, matching the 0–100 values computed
     * in progress(), then starts the task prepared in onDownloadStart. The dialog is shown by the
     * pending() callback, not here.
     */
    private void startDownload(String url, String mimetype) {
        progressDialog = new MaterialDialog.Builder(BrowserActivity.this)
                .title(R.string.dialog_downloading_title)
                .progress(false, 100)
                .build();
        // Displays the progress as a percentage.
        progressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
        progressDialog.setOnKeyListener(dialogKeyListener);
        downloadTask.start();
    }

}
