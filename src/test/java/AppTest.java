/*
 * Base for the Robolectric tests. Before each test it grants storage and, once per JVM, starts
 * PostServer over src/test/posts and keeps its address in host and site. waitFor is the core
 * helper: it idles the main looper until a condition holds, so results the app posts back get
 * delivered. load, type, card and waitForPhoto drive MainActivity through its own views on top of
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lordeLio.tumblrdownloader.Activity.MainActivity;
import com.lordeLio.tumblrdownloader.R;
import com.lordeLio.tumblrdownloader.Service.ClipboardMonitor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

/** What the tests share: the post sites' stand-in (stubs/PostServer.java) and waiting on the app's work. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    static final File POSTS = new File("src/test/posts");
    static String host;
    static String site;

    @Before
    public void grantStorageAndStartPostServer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (host == null) {
            // PostServer is given port 0, and the port it actually took is read back from its
            // address, giving host as localhost, that port, then /.
            host = "http://localhost:" + PostServer.start(0, POSTS).getAddress().getPort() + "/";
            // A post's link is site plus its id; for example, id 1 gives site followed by 1.
            site = host + "blog.tumblr.com/post/";
        }
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round checks the condition, fails if 10 s have passed, idles the main looper so
        // posted work runs, then sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Intent waitForStartedActivity() throws Exception {
        Intent[] started = new Intent[1];
        // A one-slot array holds the result because the lambda can't assign a local.
        // getNextStartedActivity removes the intent it returns.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** ClipboardMonitor, which a MainActivity asked for, started as Android would. */
    static void startMonitor() {
        // Expects the next started service to be the one MainActivity.onCreate asked for, and
        // fails otherwise.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ClipboardMonitor.class.getName(), service.getComponent().getClassName());
        // startCommand with flags 0 and start id 1, as for a first start.
        Robolectric.buildService(ClipboardMonitor.class, service).create().startCommand(0, 1);
    }

    static RecyclerView list(MainActivity act) {
        return act.findViewById(R.id.list);
    }

    /** A new MainActivity with the posts typed into its link field and loaded, one after the other. */
    static MainActivity load(String... ids) throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String id : ids) {
            // The count is taken before typing, so each link waits for one more card than before.
            int cards = list(act).getAdapter().getItemCount();
            type(act, id);
            waitFor(() -> list(act).getAdapter().getItemCount() > cards);
        }
        return act;
    }

    /** Types the link to a post into the field and presses Load. */
    static void type(MainActivity act, String id) {
        ((EditText) act.findViewById(R.id.link)).setText(site + id);
        act.findViewById(R.id.load).performClick();
    }

    static void waitForPhoto(ImageView picture) throws Exception {
        // Waits until the view holds a bitmap exactly 320 pixels wide.
        waitFor(() -> picture.getDrawable() != null && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 320);
    }

    static View card(MainActivity act, int position, int id) throws Exception {
        // Scrolling makes the RecyclerView bind the card. The holder stays null until a layout
        // pass, which idling the looper in waitFor runs.
        list(act).scrollToPosition(position);
        waitFor(() -> list(act).findViewHolderForAdapterPosition(position) != null);
        return list(act).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }
}
