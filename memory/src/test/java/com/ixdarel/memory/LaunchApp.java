package com.ixdarel.memory;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.ixdarel.memory.activity.StartActivity;
import com.ixdarel.stubs.GameServer;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a *Test, so surefire skips it. Starts the memory app for a person (mvn -q -pl memory -am test-compile exec:java):
 * starts the stand-in game server, adds one e-mail account to the device, starts StartActivity, lets about 5 s of app time pass (splash, then menu A),
 * prints the texts on screen and writes PNGs of the window and of any open dialog (-Dscreenshot=path).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @BeforeClass
    public static void startServer() throws Exception {
        // before the Application is created, so that its DBServer talks to the stand-in
        GameServer server = new GameServer();
        System.setProperty("memory.service.url", server.url("service_v4.php"));
        System.setProperty("memory.admin.url", server.url("admin.php"));
    }

    @Test
    public void launch() throws Exception {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@mail.example", "com.google"));

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }

        File out = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        System.out.println("Screen texts:");
        printTexts(activity.getWindow().getDecorView());
        write(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog " + dialog.getClass().getSimpleName() + " texts:");
            printTexts(dialog.getWindow().getDecorView());
            write(dialog.getWindow().getDecorView(), new File(out.getParentFile(), out.getName().replace(".png", "-dialog.png")));
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void write(View root, File out) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("PNG " + root.getWidth() + "x" + root.getHeight() + " written to " + out);
    }
}
