package com.ixdarel.speedmemory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdarel.speedmemory.activity.StartActivity;
import com.ixdarel.stubs.ScoreServer;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a *Test, so surefire skips it. Starts the app for a person (mvn -q -pl speedmemory -am test-compile exec:java):
 * the stand-in score service on 127.0.0.1, then the launcher activity; after a few seconds of app time it prints the
 * texts on screen and writes PNGs of the window and of any open dialog next to -Dscreenshot (default target/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @BeforeClass
    public static void startServer() throws Exception {
        // before the Application is created: its DBServer reads the address once
        System.setProperty("speedmemory.service.url", new ScoreServer().url("sm_v1.php"));
    }

    @Test
    public void launch() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        for (int li_i = 0; li_i < 30; li_i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        File screen = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        show("Screen", activity.getWindow().getDecorView(), screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            show("Dialog", dialog.getWindow().getDecorView(), new File(screen.getParentFile(), "screenshot-dialog.png"));
    }

    private static void show(String title, View root, File out) throws Exception {
        System.out.println(title + ":");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println(title + " " + root.getWidth() + "x" + root.getHeight() + " written to " + out);
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int li_i = 0; li_i < ((ViewGroup) view).getChildCount(); li_i++)
                printTexts(((ViewGroup) view).getChildAt(li_i));
    }
}
