/*
 * Plays the host by hand in a polling loop. Each round idles the main looper, builds any services
 * and own-package screens that were asked for, and prints new toasts. It then compares a snapshot
 * of screens, toast count and card count with the last one. Any change restarts a 3 s quiet timer,
 * and the run ends when that passes or after 30 s in total. What remains on top of the screens
 * list is reported and drawn as the front screen.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lordeLio.tumblrdownloader.Activity.MainActivity;
import com.lordeLio.tumblrdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, not a test: Robolectric stands in for Android, and this class does the host's
 * part. It launches MainActivity, starts each service and screen the app asks for, puts -Dlink on
 * the clipboard as a user copying it would, runs the main looper until the app's work settles,
 * then prints the front screen, the toasts and the number of cards, and saves the front screen to
 * target/screen.png. Storage is kept in target/sdcard, so stored posts survive a restart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Resolved against the working directory, so the stored list stays in target/sdcard
        // between runs.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/sdcard").toAbsolutePath());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<Activity> screens = new ArrayList<>();
        screens.add(Robolectric.buildActivity(MainActivity.class).setup().get());
        RecyclerView cards = screens.get(0).findViewById(R.id.list);
        String link = System.getProperty("link");
        int toasts = 0;
        String state = "";

        long start = System.currentTimeMillis(), settled = start;
        // Stops after 3 s without change, or after 30 s whichever comes first.
        while (System.currentTimeMillis() - settled < 3000 && System.currentTimeMillis() - start < 30000) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Drains every service started since the last round and builds each one by class name.
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
            // Copied only in the first round, after the services were started, so ClipboardMonitor
            // is already running when the copy happens.
            if (link != null)
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", link));
            link = null;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                // Only intents naming a component in this app's package become screens. Others,
                // such as a share intent with only a package set, are printed.
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
                    screens.add(Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get());
                else
                    System.out.println("Asked Android for " + intent + " " + intent.getExtras());
            }
            // Finished screens drop out, for example DownloadProgress after its finish().
            screens.removeIf(Activity::isFinishing);
            // toasts keeps its count across rounds, so each toast is printed once. Its text is
            // read by reflection from the toast's shadow.
            for (; toasts < shadowOf(app).getShownToasts().size(); toasts++)
                System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(shadowOf(app).getShownToasts().get(toasts)), "text"));

            // The screens' toString includes each instance, so a new screen changes the snapshot
            // even when its class is the same.
            String now = screens.toString() + toasts + cards.getAdapter().getItemCount();
            if (!now.equals(state))
                settled = System.currentTimeMillis();
            state = now;
            Thread.sleep(50);
        }

        // The last screen still open is taken as the front.
        Activity front = screens.get(screens.size() - 1);
        System.out.println("Front screen: " + front.getClass().getSimpleName());
        System.out.println("Cards: " + cards.getAdapter().getItemCount());
        View view = front.getWindow().getDecorView();
        // A bitmap the size of the decor view; the native graphics mode draws the views for real.
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        picture.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screen.png"));
        System.out.println("Picture of the front screen: target/screen.png");
    }
}
