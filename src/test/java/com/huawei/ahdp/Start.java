package com.huawei.ahdp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.wi.WiStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program: the WI stand-in, then the launcher as the manifest declares it. Prints the
 * texts on the screen and writes the window to target/screens/main.png. Not a test (surefire's
 * default names skip it); run it with
 * mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        WiStandIn wi = new WiStandIn().start();
        try {
            System.out.println("WI stand-in: " + wi.url() + " (type it as a server address in the server list)");
            AppServices.memCache();
            Activity launcher = Launcher.controller().setup().get();
            // Runs the tasks the launcher posted during setup, so the texts and the drawing below
            // show the settled screen rather than the state right after setup.
            shadowOf(Looper.getMainLooper()).idle();

            View window = launcher.getWindow().getDecorView();
            System.out.println("Texts on " + launcher.getClass().getName() + ":");
            printTexts(window);

            File png = new File("target/screens/main.png");
            // Creates target/screens when it is missing; the result is ignored because mkdirs
            // returns false when the folder already exists.
            png.getParentFile().mkdirs();
            // The bitmap takes the decor view's laid-out size. Bitmap.createBitmap throws on a
            // zero width or height, so this needs a window that has been measured and laid out.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window: " + png.getAbsolutePath());
        } finally {
            wi.stop();
        }
    }

    /**
     * Depth-first walk that prints a TextView's text as it is and its hint in parentheses, so an
     * empty field's hint can be told apart from entered text. A view with both prints both lines.
     */
    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not VISIBLE, so a hidden branch is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (!TextUtils.isEmpty(text.getText())) {
                System.out.println("  " + text.getText());
            }
            if (!TextUtils.isEmpty(text.getHint())) {
                System.out.println("  (" + text.getHint() + ")");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
