/*
 * Helpers shared by the screens: reading a post page into a StoryInfo, and keeping the list of
 * posts as one serialized file named stories in the app folder. They also name, share and report
 * saved files, show toasts and make bitmaps. getStories, saveStories and AddAndSaveStory all go
 * through that one file, each time rereading or rewriting the whole list. shareFile and
 * onImageSaved form the path a saved file takes to the share sheet.
 */
package com.lordeLio.tumblrdownloader.Util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.Toast;

import com.lordeLio.tumblrdownloader.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

    /**
     * Decoded once by setLoadingBitmap and then reused for every view, as long as the process
     * lives.
     */
    public static Bitmap mLoadingBitmap;

    /**
     * Reads the post page at the link and takes the media from its Open Graph tags. Null when the
     * page can't be read.
     */
    public static StoryInfo GetStory(Context context, String link) {
        try {
            // Any status other than 200 gives null before the body is read.
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            // The \A delimiter makes next() return the whole body as one token. An empty body
            // throws NoSuchElementException, which the catch below turns into null.
            String page = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            connection.disconnect();

            StoryInfo si = new StoryInfo();
            si.photoHQ = getOpenGraph(page, "image");
            si.videoHQ = getOpenGraph(page, "video");
            si.audioUrl = getOpenGraph(page, "audio");
            si.caption = getOpenGraph(page, "description");
            si.username = getOpenGraph(page, "title");
            // The flags follow from which tags were found, so a page with both og:video and
            // og:audio gets both flags.
            si.isVideo = si.videoHQ != null;
            si.isAudio = si.audioUrl != null;
            si.isStory = true;
            return si;
        } catch (Exception e) {
            // Any failure, such as a malformed URL, a network error or an empty page, is logged
            // and gives null.
            Debug.e("GetStory", e.getMessage());
            return null;
        }
    }

    private static String getOpenGraph(String page, String name) {
        // Only the first match counts, and property must come before content in the tag. Example:
        // <meta property="og:title" content="alice"> gives alice; a tag with content written first
        // is not matched.
        Matcher m = Pattern.compile("<meta[^>]+property=\"og:" + name + "\"[^>]+content=\"([^\"]*)\"").matcher(page);
        if (!m.find())
            return null;
        // &amp; is decoded last, so &amp;lt; becomes &lt; and is not decoded further into <.
        return m.group(1).replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /**
     * The folder the app saves into, with a trailing separator. The stored list is kept there too.
     */
    public static String getAppDataPath() {
        // The external storage root followed by /PostLoader/.
        return Environment.getExternalStorageDirectory().getPath() + "/PostLoader/";
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<StoryInfo> getStories() {
        try {
            // A file that is missing, unreadable or not a list gives an empty list, so the first
            // run starts with no posts.
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(getAppDataPath() + "stories"));
            ArrayList<StoryInfo> stories = (ArrayList<StoryInfo>) in.readObject();
            in.close();
            return stories;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static void saveStories(List<StoryInfo> stories) {
        try {
            // The folder is created before writing so that the first save works. A failed write is
            // only logged, and callers keep their list in memory.
            new File(getAppDataPath()).mkdirs();
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getAppDataPath() + "stories"));
            // Copied into an ArrayList so the stored object always matches the cast in getStories.
            out.writeObject(new ArrayList<>(stories));
            out.close();
        } catch (Exception e) {
            Debug.e("saveStories", e.getMessage());
        }
    }

    public static void AddAndSaveStory(StoryInfo si) {
        ArrayList<StoryInfo> stories = getStories();
        // Prepends to keep newest first, the same order MainActivity.AddStoryInBeginning uses.
        stories.add(0, si);
        saveStories(stories);
    }

    /**
     * A new saved file's name, without its extension: the time it is saved, then _TILoader.
     */
    public static String getFileName() {
        // Four-digit year, month and day, an underscore, then hour, minute and second in 24-hour
        // form.
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_TILoader";
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void setLoadingBitmap(Activity act, ImageView view) {
        // Decoded from resources only on the first call.
        if (mLoadingBitmap == null)
            mLoadingBitmap = BitmapFactory.decodeResource(act.getResources(), R.drawable.loading);
        view.setImageBitmap(mLoadingBitmap);
    }

    public static int getScreenWidth(Activity act) {
        return act.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The video's preview, cut to the size of the card's video view.
     */
    public static Bitmap getThumbnail(Activity act, Bitmap bitmap) {
        int width = getScreenWidth(act);
        // Cut to 3:4. Example: a screen 720 pixels wide gives a 720 × 960 thumbnail.
        return ThumbnailUtils.extractThumbnail(bitmap, width, width * 4 / 3);
    }

    public static void openApp(Context context, String packageName, String activityName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(packageName, activityName));
        // NEW_TASK lets a context that isn't an activity start the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openPlayStoreApp(Context context, String packageName) {
        // Throws ActivityNotFoundException when no app on the device handles the market scheme.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    /**
     * Shares a saved file with its caption, to Instagram for a repost. The caption goes to the
     * clipboard too; ServiceActive "false" makes ClipboardMonitor skip that copy.
     */
    public static void shareFile(Activity act, String path, String caption, boolean repost) {
        // commit() writes at once, so the flag is stored before the clipboard change below reaches
        // ClipboardMonitor.
        act.getSharedPreferences("com.lordeLio.TiLoader", Context.MODE_PRIVATE).edit().putString("ServiceActive", "false").commit();
        ((ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("caption", caption));

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(path.endsWith(".jpg") ? "image/*" : path.endsWith(".mp3") ? "audio/*" : "video/*");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        share.putExtra(Intent.EXTRA_TEXT, caption);
        // setPackage limits the intent to that one app; without it, any app that takes the type
        // can receive it.
        if (repost)
            share.setPackage("com.instagram.android");
        act.startActivity(share);
    }

    /**
     * What a screen does with a file that SampleSaver saved: shares it when asked, tells of a
     * failure. SampleSaver calls from its background thread, so this runs on the UI thread.
     */
    public static void onImageSaved(final Activity act, final boolean saved, final String path, final boolean share, final String caption, final boolean repost) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failure always gives a toast; a success does something only when share is
                // true.
                if (!saved)
                    showToast(act, act.getString(R.string.error));
                else if (share)
                    shareFile(act, path, caption, repost);
            }
        });
    }
}
