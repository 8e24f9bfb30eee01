/*
 * Drives one launch of the app end to end under Robolectric: the initializer screen is built, the
 * host waits until it asks for its next activity, then builds that activity from the same intent
 * and waits for its first tab, recording each stop with show. show prints the visible texts of the
 * activity window and of every open dialog fragment and renders each one into a PNG, and the
 * server log is written even when a step fails.
 */
package com.synerio.recargasgratis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.synerio.library.activities.InitializerActivity;
import com.synerio.library.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import server.StubServer;

/**
 * The start: runs the app the way a phone would, with the stub server as its backend. The host's
 * part (a phone's identity, starting the activity the app asks for) is played here. Prints each
 * screen it reaches and writes its picture and the server's log under target/start.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final File out = new File("target/start");

    @Test
    public void start() throws Exception {
        out.mkdirs();
        // Started before the phone and the first activity, so the initializer's first request has
        // a backend to reach.
        StubServer server = TestHost.startServer();
        TestHost.phone("start-device", "ar", true);
        try {
            InitializerActivity initializer = Robolectric.buildActivity(InitializerActivity.class).setup().get();
            show("1-initializer", initializer);
            // peek leaves the intent queued, so the get on the next line still finds it and takes
            // it off.
            TestHost.idleUntil("the app's next screen", () -> shadowOf(initializer).peekNextStartedActivity() != null);
            Intent next = shadowOf(initializer).getNextStartedActivity();

            // Robolectric starts no activity by itself: the host starts the one the app asked for.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            FragmentActivity main = (FragmentActivity) Robolectric.buildActivity(type, next).setup().get();
            // Polls until a fragment sits in the R.id.content container, so the picture taken next
            // shows a tab rather than an empty screen.
            TestHost.idleUntil("the first tab", () -> main.getSupportFragmentManager().findFragmentById(R.id.content) != null);
            show("2-" + type.getSimpleName(), main);
        } finally {
            // In finally so the server's log is kept, and the server stopped, even after a failed
            // wait or cast.
            Files.write(new File(out, "server.log").toPath(), server.log());
            server.stop();
        }
    }

    private void show(String name, FragmentActivity activity) throws IOException {
        View screen = activity.getWindow().getDecorView();
        System.out.println("SCREEN " + name + " (" + activity.getClass().getSimpleName() + "): " + TestHost.texts(screen));
        picture(name, screen);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only a dialog fragment with a live Dialog has its own window; the fragment's tag
            // names its extra picture, such as "1-initializer-" plus the tag.
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                View dialog = ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
                System.out.println("  DIALOG " + fragment.getTag() + ": " + TestHost.texts(dialog));
                picture(name + "-" + fragment.getTag(), dialog);
            }
        }
    }

    private void picture(String name, View view) throws IOException {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        File file = new File(out, name + ".png");
        try (OutputStream png = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("  picture: " + file);
    }
}
