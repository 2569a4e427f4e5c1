/*
 * Tests the clipboard path from start to finish. MainActivity is set up so it asks for
 * ClipboardMonitor, startMonitor runs that service, and copy puts text on the clipboard and
 * returns any activity this started. The last test builds ServiceCatchActivity directly and checks
 * that the loaded post is both shown and stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.lordeLio.tumblrdownloader.Activity.MainActivity;
import com.lordeLio.tumblrdownloader.Activity.ServiceCatchActivity;
import com.lordeLio.tumblrdownloader.R;
import com.lordeLio.tumblrdownloader.Util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CatchTest extends AppTest {

    static Intent copy(String text) {
        Application app = RuntimeEnvironment.getApplication();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
        // Read right after the copy, with no looper idling, so the monitor must react within
        // setPrimaryClip. null means nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void copiedPostLinkOpensCatchScreenAndPlainTextNothing() {
        Robolectric.buildActivity(MainActivity.class).setup();
        startMonitor();
        // Text that isn't a link starts nothing.
        assertNull(copy("just some text"));
        // A post link is caught and passed on unchanged in extra url.
        Intent caught = copy("https://www.instagram.com/p/BxYz/");
        assertEquals(ServiceCatchActivity.class.getName(), caught.getComponent().getClassName());
        assertEquals("https://www.instagram.com/p/BxYz/", caught.getStringExtra("url"));
    }

    @Test
    public void flagFalseSkipsOneCopy() {
        Robolectric.buildActivity(MainActivity.class).setup();
        startMonitor();
        // Sets the flag the same way Util.shareFile does. The first copy is skipped and the same
        // copy made again is caught, so the skip lasts for one copy only.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.lordeLio.TiLoader", Context.MODE_PRIVATE).edit().putString("ServiceActive", "false").commit();
        assertNull(copy(site + "1"));
        assertEquals(site + "1", copy(site + "1").getStringExtra("url"));
    }

    @Test
    public void caughtPostIsShownAndStored() throws Exception {
        ServiceCatchActivity act = Robolectric.buildActivity(ServiceCatchActivity.class,
                new Intent().putExtra("url", site + "1")).setup().get();
        ImageView picture = act.findViewById(R.id.inst_picture);
        waitForPhoto(picture);
        // After loading, the frame is shown and the progress hidden, as prepare and setOnLoading
        // leave them.
        assertEquals(View.VISIBLE, act.findViewById(R.id.widget_frame).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.progress).getVisibility());
        assertEquals("alice", Util.getStories().get(0).username);
        // A new MainActivity reads storage in onResume, so the post stored from the catch screen
        // appears there as a card.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, list(main).getAdapter().getItemCount());
    }
}
