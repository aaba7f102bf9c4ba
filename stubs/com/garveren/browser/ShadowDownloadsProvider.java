package com.garveren.browser;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stand-in for the system's DownloadManager service, a Robolectric shadow for tests. Robolectric's own shadow
 * keeps the downloads that a test enqueues but can't answer for their files; this one answers
 * getMimeTypeForDownloadedFile and getUriForDownloadedFile from them, as the downloads provider would once
 * they are done.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadsProvider extends ShadowDownloadManager {
    private static final Uri ALL_DOWNLOADS = Uri.parse("content://downloads/all_downloads");

    @Implementation
    protected String getMimeTypeForDownloadedFile(long id) {
        DownloadManager.Request request = getRequest(id);
        if (request == null) {
            return null;
        }
        CharSequence type = Shadow.<ShadowRequest>extract(request).getMimeType();
        return type == null ? null : type.toString();
    }

    @Implementation
    protected Uri getUriForDownloadedFile(long id) {
        // Gives a URI for any enqueued id whatever its status, unlike DownloadManager, which gives
        // null until the download has succeeded.
        return getRequest(id) == null ? null : ContentUris.withAppendedId(ALL_DOWNLOADS, id);
    }
}
