/*
 * Launches the app the way Android would, through the package manager's launch intent for this
 * package, renders the resulting window to a PNG and prints its visible text. The API is started
 * before the launch and the looper is settled after it, so the saved screen shows loaded data
 * rather than an empty first frame.
 */
package com.telrovan.snipe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): brings the API stand-in up, starts the manifest's launcher activity
 * as Android would, saves what the screen shows as target/start.png and prints its text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AppFixture.startApi();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // The launch intent only names the activity, so Class.forName turns that name into a class
        // Robolectric can build. setup() then runs the activity through create, start, resume and
        // visible.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Time for the client token, and for the feed when a login is stored.
        AppFixture.settle();

        View screen = activity.getWindow().getDecorView();
        // The size comes from the layout pass that setup performed; a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " saved as target/start.png:");
        print(screen);
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so only what is
        // actually shown gets printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons and edit boxes are TextViews too. An empty one prints its hint in brackets,
            // so a blank box hinted Email prints [Email], and one with no hint prints [null].
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
