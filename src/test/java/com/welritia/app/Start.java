/*
 * Starts one activity headlessly and reports what it shows. main puts the activity class name in a
 * system property and runs the nested Run class through JUnitCore, so that RobolectricTestRunner
 * sets up the Android environment. Run reads the name back, starts the activity, prints every
 * visible non-empty text in tree order, and draws the screen into a 1080×2220 PNG. The process
 * exits with 0 only when that run passed.
 */
package com.welritia.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import com.welritia.stubs.UsbDriveProvider;

/**
 * The app's host here: starts an activity under Robolectric (default MainActivity), prints the
 * texts on its screen and writes target/screenshot.png. Run through the README's start command.
 */
public final class Start {
    public static void main(String[] args) {
        // Robolectric loads Run in its own class loader: the name travels as a system property.
        System.setProperty("start.activity", args.length > 0 && !args[0].isEmpty()
                ? args[0] : "com.welritia.app.MainActivity");
        // Failures are printed with their stack traces, since JUnitCore only collects them in the
        // Result.
        Result result = new JUnitCore().run(Run.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes Canvas drawing produce real pixels, which the screenshot depends
     * on.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Run {
        @Test public void start() throws Exception {
            // A class name that is not an Activity passes this unchecked cast and fails only when
            // the activity is built.
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(System.getProperty("start.activity"));
            // The USB drive stand-in, serving target/usb-drive; choosing it is the picker's part.
            UsbDriveProvider.attach(RuntimeEnvironment.getApplication(), new File("target/usb-drive"), "1A2B-3C4D");
            Activity screen = Robolectric.buildActivity(type).setup().get();
            // Runs the work the activity posted during setup, so the printed texts and the picture
            // show the settled screen.
            ShadowLooper.idleMainLooper();
            View decor = screen.getWindow().getDecorView();
            print(decor);
            // Measured and laid out at exactly the bitmap's size, so the drawing fills the
            // 1080×2220 bitmap.
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2220, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 2220);
            Bitmap bitmap = Bitmap.createBitmap(1080, 2220, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File out = new File("target/screenshot.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
        }

        /**
         * A hidden or gone view is skipped along with its whole subtree. Any TextView subclass,
         * including buttons and fields, is printed, depth first in child order.
         */
        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) System.out.println(text);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
            }
        }
    }
}
