/*
 * Launches whatever activity the manifest's launcher entry names, by the same lookup
 * BrowserActivityTest uses. It then prints the visible views under the content view and draws the
 * whole window into a PNG. NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.garveren.browser;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, as a device would: the application from the manifest, then the
 * activity of the launcher entry. Prints the screen's visible views and saves it as target/launch.png.
 * Not part of the test suite; run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class is loaded by name, so the activity started is whatever the launcher entry
        // names rather than a fixed one.
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume and makes the window visible, so the decor view
        // has a size for the bitmap.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("activity: " + launcher.getName() + ", visible views:");
        View root = activity.getWindow().getDecorView();
        // Printing starts at the content view, so only the app's own layout is listed, while the
        // saved image covers the whole decor view.
        print(root.findViewById(android.R.id.content));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: target/launch.png");
    }

    private static void print(View view) {
        // Returning here skips the whole subtree, so children of a non-visible group are never
        // printed, even if they are themselves visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID) {
            String name;
            try {
                // Ids with no resource name throw NotFoundException and are printed as their
                // number.
                name = view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                name = String.valueOf(view.getId());
            }
            System.out.println("  " + name + " (" + view.getClass().getSimpleName() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
