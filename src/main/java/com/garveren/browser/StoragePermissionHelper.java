/*
 * Requests write access to external storage for a BrowserActivity. If access is already held it
 * calls the activity back at once. If the platform says a rationale should be shown, it hands the
 * activity a request object to resume later. Otherwise it asks the system directly, with request
 * code 0.
 */
package com.garveren.browser;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class StoragePermissionHelper {

    private static final String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static void requestStoragePermission(BrowserActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, storagePermissions)) {
            target.onStoragePermissionGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, storagePermissions)) {
            target.showStorageRationale(new StoragePermissionRequest(target));
        } else {
            // The outcome is delivered to the activity's permission-result callback with request
            // code 0, not through this helper.
            ActivityCompat.requestPermissions(target, storagePermissions, 0);
        }
    }

    private static final class StoragePermissionRequest implements PermissionRequest {

        // Weak so a pending rationale dialog does not keep the activity alive
        private final WeakReference<BrowserActivity> activityRef;

        private StoragePermissionRequest(BrowserActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Called once the user accepts the rationale; it repeats the system request from
         * requestStoragePermission.
         */
        @Override
        public void proceed() {
            BrowserActivity activity = this.activityRef.get();
            // If the activity has already been collected, nothing is requested.
            if(activity != null) {
                ActivityCompat.requestPermissions(activity, storagePermissions, 0);
            }

        }

        /**
         * Declining the rationale issues no request, so onStoragePermissionGranted is not reached
         * from this path.
         */
        @Override
        public void cancel() {}
    }
}
