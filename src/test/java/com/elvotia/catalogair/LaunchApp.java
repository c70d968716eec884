package com.elvotia.catalogair;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elvotia.catalogair.services.AppDriver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app here: the company server's stand-in, then the launcher activity under
 * Robolectric as the launcher starts it. Saves what the screen shows under target/screenshots:
 * the login screen, and with -Dlogin=… -Dpassword=… the catalogue it opens after the sync and the
 * first product's detail. Run by the README's start command (its name keeps it out of the tests).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land")
public class LaunchApp {

    @Test
    public void launch() throws IOException {
        SplashActivity splash = AppDriver.launch();
        save(splash, "login.png");
        String login = System.getProperty("login");
        // Without -Dlogin only the login screen is saved.
        if (login != null) {
            AppDriver.typeLogin(splash, login, System.getProperty("password", ""));
            HomeActivity home = AppDriver.next(splash, HomeActivity.class);
            // The login failed; the splash screen shows why.
            if (home == null) {
                save(splash, "login-result.png");
                return;
            }
            save(home, "catalog.png");
            android.widget.ListView list = home.findViewById(R.id.listView);
            // The first row's detail opens within the same screen, so the home screen is saved
            // again.
            list.getChildAt(0).performClick();
            save(home, "product.png");
        }
    }

    private static void save(Activity activity, String name) throws IOException {
        // Images load in the background (Picasso): give them a moment to reach the screen.
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        View view = activity.getWindow().getDecorView();
        // Pixels are drawn only because the class runs in NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
