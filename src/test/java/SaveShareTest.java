/*
 * Robolectric tests of saving, opening and sharing the media on a post's card. Photos and GIFs are
 * saved directly. Video and audio go through the DownloadProgress activity, which the tests build
 * by hand from the intent the app started. Each saved file's path is read back from the "Saved to
 * " toast. The tests also cover tapping a photo or video, an image load finishing after its card
 * was rebound, and the ACTION_SEND intents that sharing builds, with the caption also copied to
 * the clipboard.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.lordeLio.tumblrdownloader.Activity.DownloadProgress;
import com.lordeLio.tumblrdownloader.Activity.MainActivity;
import com.lordeLio.tumblrdownloader.Activity.RepostActivity;
import com.lordeLio.tumblrdownloader.Activity.SingleTouchImageViewActivity;
import com.lordeLio.tumblrdownloader.Adapter.InstagramAdapter;
import com.lordeLio.tumblrdownloader.R;
import com.lordeLio.tumblrdownloader.Util.ImageUtil;
import com.lordeLio.tumblrdownloader.Util.StoryInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class SaveShareTest extends AppTest {

    static final String ALICE_CAPTION = "#TiLoader @alice with @sampleaccount\n\nSunset over the bay & the hills";

    /**
     * Waits until the latest toast starts with "Saved to " and turns the rest of its text into the
     * saved file. The null check covers the time before any toast has been shown.
     */
    static File savedFile() throws Exception {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Saved to "));
        return new File(ShadowToast.getTextOfLatestToast().substring("Saved to ".length()));
    }

    static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /** Builds the activity the app asked for, as Android would, and waits until it has closed. */
    static void runDownloadProgress(Intent intent) throws Exception {
        // Fails early if the app started some other activity instead of DownloadProgress.
        assertEquals(DownloadProgress.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started activities but does not launch them, so the test builds
        // DownloadProgress from the recorded intent.
        Activity act = Robolectric.buildActivity(DownloadProgress.class, intent).setup().get();
        // DownloadProgress finishes itself once its download has ended, whether it worked or
        // failed.
        waitFor(act::isFinishing);
    }

    @Test
    public void photoSaveLeavesJpegInAppFolder() throws Exception {
        card(load("1"), 0, R.id.save).performClick();
        File saved = savedFile();
        // `/proc/self/fd` lists this process's open file descriptors, so no entry may resolve to
        // the saved file once the save has finished writing.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse("left open", fd.getCanonicalPath().equals(saved.getCanonicalPath()));
        assertTrue(saved.getPath().endsWith("_TILoader.jpg"));
        // A JPEG file starts with the byte 0xFF.
        assertEquals((byte) 0xFF, bytes(saved)[0]);
        // Decoding the whole file checks that it is a complete image with the source's width.
        assertEquals(320, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    @Test
    public void gifSaveCopiesTheSameBytes() throws Exception {
        card(load("4"), 0, R.id.save).performClick();
        // The saved GIF must match post 4's source file byte for byte, not a re-encoded copy.
        assertArrayEquals(bytes(new File(POSTS, "4.gif")), bytes(savedFile()));
    }

    @Test
    public void videoSaveDownloadsThroughDownloadProgress() throws Exception {
        card(load("2"), 0, R.id.save).performClick();
        // The video save does not write the file itself: it starts DownloadProgress, and the
        // "Saved to " toast appears only after that activity has run.
        runDownloadProgress(waitForStartedActivity());
        File saved = savedFile();
        assertTrue(saved.getPath().endsWith(".mp4"));
        assertArrayEquals(bytes(new File(POSTS, "2.mp4")), bytes(saved));
    }

    @Test
    public void failedDownloadShowsError() throws Exception {
        // Points DownloadProgress straight at a media file that does not exist, so the server
        // answers 404.
        runDownloadProgress(new Intent(RuntimeEnvironment.getApplication(), DownloadProgress.class).putExtra("path", host + "media/none.mp4"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoTapOpensItFullScreen() throws Exception {
        card(load("1"), 0, R.id.inst_picture).performClick();
        Intent started = waitForStartedActivity();
        assertEquals(SingleTouchImageViewActivity.class.getName(), started.getComponent().getClassName());
        // The full-screen viewer gets the post's image URL as the `url` extra.
        assertEquals(host + "media/1.jpg", started.getStringExtra("url"));
    }

    /**
     * Sends a raw down/up pair through `dispatchTouchEvent`, which reaches touch listeners that
     * `performClick` would skip. The time and coordinates are all 0.
     */
    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void videoTapPlaysThenTouchPausesIt() throws Exception {
        MainActivity act = load("2");
        View picture = card(act, 0, R.id.inst_picture);
        VideoView video = (VideoView) card(act, 0, R.id.inst_video);
        // Clicking the picture starts the video, and a touch on the video pauses it and makes the
        // picture visible again.
        picture.performClick();
        assertTrue(video.isPlaying());
        tap(video);
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, picture.getVisibility());
    }

    @Test
    public void previewArrivingAfterCardIsReboundLeavesTheNewPicture() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        StoryInfo video = new StoryInfo();
        // The chained assignment sets both flags to true.
        video.isStory = video.isVideo = true;
        video.videoHQ = host + "media/2.mp4";
        video.photoHQ = host + "media/2.jpg";
        StoryInfo audio = new StoryInfo();
        audio.isStory = audio.isAudio = true;
        InstagramAdapter adapter = new InstagramAdapter(act, Arrays.asList(video, audio));
        // The holder is created and bound by hand, so the test controls when it is rebound.
        InstagramAdapter.InstagramViewHolder holder = adapter.createViewHolder(list(act), 0);
        adapter.bindViewHolder(holder, 0);
        // scrolled on: the same card now shows the audio post while the video's preview loads
        adapter.bindViewHolder(holder, 1);
        ImageView picture = holder.itemView.findViewById(R.id.inst_picture);
        Drawable shown = picture.getDrawable();
        // A NonViewAware with the video's preview URI, used only to ask the image loader whether a
        // load is still pending under that key.
        NonViewAware preview = new NonViewAware(video.photoHQ, new ImageSize(1, 1), ViewScaleType.CROP);
        // Once no load is pending, the video preview has finished, and it must not have replaced
        // the audio post's picture.
        waitFor(() -> ImageUtil.getImageLoader(act).getLoadingUriForView(preview) == null);
        assertSame(shown, picture.getDrawable());
    }

    @Test
    public void photoShareSendsSavedJpegAndCaptionPastTheMonitor() throws Exception {
        MainActivity act = load("1");
        // `startMonitor` runs before the share, and the preference checked at the end records what
        // the monitor did with the copied caption.
        startMonitor();
        // Share needs the photo to be loaded, as the next test shows, so the test waits for it
        // first.
        waitForPhoto((ImageView) card(act, 0, R.id.inst_picture));
        card(act, 0, R.id.share).performClick();
        Intent send = waitForStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A photo share names no package, so any app may take it. Video shares are sent only to
        // `com.instagram.android`.
        assertNull(send.getPackage());
        assertEquals(ALICE_CAPTION, send.getStringExtra(Intent.EXTRA_TEXT));
        // The stream extra is a URI for a file written before sending.
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
        ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        // The same caption is also put on the clipboard.
        assertEquals(ALICE_CAPTION, clipboard.getPrimaryClip().getItemAt(0).getText());
        // the monitor spent the flag on that copy
        assertEquals("true", act.getSharedPreferences("com.lordeLio.TiLoader", Context.MODE_PRIVATE).getString("ServiceActive", null));
    }

    @Test
    public void photoShareBeforeItLoadedAsksToWait() throws Exception {
        ImageLoader loader = ImageUtil.getImageLoader(RuntimeEnvironment.getApplication());
        // Clearing the memory cache and pausing the loader makes sure the photo cannot be ready
        // when Share is pressed.
        loader.clearMemoryCache();
        loader.pause();
        try {
            card(load("1"), 0, R.id.share).performClick();
        } finally {
            // Resumes the loader even if the click throws, so later loads are not held back.
            loader.resume();
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wait_media), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repostActivitySendsSavedPhotoToInstagram() throws Exception {
        // RepostActivity takes the media URL, the caption and the username as extras, and builds
        // the shared caption from them.
        Intent intent = new Intent().putExtra("url", host + "media/1.jpg").putExtra("caption", "Sunset over the bay & the hills").putExtra("username", "alice");
        RepostActivity act = Robolectric.buildActivity(RepostActivity.class, intent).setup().get();
        // The activity's layout has the image at child 0 and the repost control at child 1.
        ViewGroup layout = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        waitForPhoto((ImageView) layout.getChildAt(0));
        layout.getChildAt(1).performClick();
        Intent send = waitForStartedActivity();
        // This repost is sent only to the Instagram package.
        assertEquals("com.instagram.android", send.getPackage());
        assertEquals(ALICE_CAPTION, send.getStringExtra(Intent.EXTRA_TEXT));
        // The sent file is a saved copy of the photo, with the source's width, and the "Saved to "
        // toast confirms it was saved.
        assertEquals(320, BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getWidth());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved to "));
    }

    /** Presses Share on the post's card and returns what the app sent once DownloadProgress had it. */
    static Intent shareThroughDownload(String id) throws Exception {
        // Press Share on the card, run the DownloadProgress activity it starts, then read the next
        // activity the app starts with the downloaded file.
        card(load(id), 0, R.id.share).performClick();
        runDownloadProgress(waitForStartedActivity());
        return waitForStartedActivity();
    }

    @Test
    public void videoShareDownloadsAndRepostsIt() throws Exception {
        Intent send = shareThroughDownload("2");
        assertEquals("com.instagram.android", send.getPackage());
        assertEquals("#TiLoader @bob with @sampleaccount\n\nA short clip", send.getStringExtra(Intent.EXTRA_TEXT));
        // The video is sent unchanged, with the caption built from post 2's username and text.
        assertArrayEquals(bytes(new File(POSTS, "2.mp4")), bytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())));
    }

    @Test
    public void audioShareDownloadsAndSendsTheAudio() throws Exception {
        Intent send = shareThroughDownload("3");
        assertEquals("audio/*", send.getType());
        assertNull(send.getPackage());
        assertArrayEquals(bytes(new File(POSTS, "3.mp3")), bytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())));
    }
}
