/*
 * Writes a bitmap as a JPEG named after mName in the app data folder, registers the file with the
 * media scanner, then reports to the calling activity. mOrigin picks the activity the reference is
 * cast to: 1 means RepostActivity, 2 means MainActivity and 3 means ServiceCatchActivity. The save
 * result travels from doInBackground to onPostExecute through the imageSaved field, since the task
 * always returns null. The static getCaption builds the caption text that is passed along with the
 * result.
 */
package com.lordeLio.tumblrdownloader.Async;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;

import com.lordeLio.tumblrdownloader.Activity.MainActivity;
import com.lordeLio.tumblrdownloader.Activity.RepostActivity;
import com.lordeLio.tumblrdownloader.Activity.ServiceCatchActivity;
import com.lordeLio.tumblrdownloader.R;
import com.lordeLio.tumblrdownloader.Util.Debug;
import com.lordeLio.tumblrdownloader.Util.Util;

import java.io.File;
import java.io.FileOutputStream;

public class SampleSaver extends AsyncTask<Integer, Integer, Boolean> {

    Activity mActivity;
    String mName;
    Bitmap mBitmap;
    String mCaption;
    int mOrigin;
    boolean mSpyMode;
    boolean mRepost;
    String mUsername;

    /**
     * Stays false when the bitmap is null, is recycled, or the write throws.
     */
    boolean imageSaved = false;

    public SampleSaver(Activity activity, Bitmap bitmap, String name, Boolean spyMode, Boolean repost, String caption, int origin, String username) {

        mName = name;
        mActivity = activity;
        mSpyMode = spyMode;
        mRepost = repost;
        mBitmap = bitmap;
        mCaption = caption;
        mOrigin = origin;
        mUsername = username;

    }

    @Override
    protected Boolean doInBackground(Integer... params) {

        // The result of mkdirs is not checked; if the folder is still missing, FileOutputStream
        // throws and the catch below records a failed save.
        File samplesDir = new File(Util.getAppDataPath());
        if (!samplesDir.exists()) {
            Debug.d("CAMERA", "Creating samples dir");
            samplesDir.mkdirs();
        } else Debug.d("CAMERA", Util.getAppDataPath());

        try {
            // A recycled bitmap can't be compressed, so it is treated the same as a missing one.
            if (mBitmap != null && !mBitmap.isRecycled()) {
                FileOutputStream out = new FileOutputStream(Util.getAppDataPath() + mName + ".jpg");
                try {
                    // Quality 100 is the JPEG maximum; the inner finally closes the stream even if
                    // compress throws.
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } finally {
                    out.close();
                }
                // Passing null MIME types and a null callback lets the scanner infer the type, and
                // nothing is notified when the scan ends.
                MediaScannerConnection.scanFile(mActivity.getApplicationContext(), new String[]{Util.getAppDataPath() + mName + ".jpg"}, null, null);
                imageSaved = true;
            }
            else {
                imageSaved = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            imageSaved = false;
        } finally {
            // The finally reports to the activity after both success and failure, passing the same
            // path either way; an origin outside 1 to 3 reports nothing.
            if (mOrigin == 1) {
                ((RepostActivity) mActivity).setImageSaved(imageSaved, Util.getAppDataPath() + mName + ".jpg", mSpyMode, mRepost, getCaption());
            } else if (mOrigin == 2) {
                ((MainActivity) mActivity).setImageSaved(imageSaved, Util.getAppDataPath() + mName + ".jpg", mSpyMode, mRepost, getCaption());
            } else if (mOrigin == 3) {
                ((ServiceCatchActivity) mActivity).setImageSaved(imageSaved, Util.getAppDataPath() + mName + ".jpg", mSpyMode, mRepost, getCaption());
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // Spy mode suppresses the saved message, and origin 3 never shows one.
        if (!mSpyMode && imageSaved) {
            if (mOrigin == 1) {
                ((RepostActivity) mActivity).ShowMessageSaved(mActivity.getString(R.string.media_saved) + " " + Util.getAppDataPath() + mName + ".jpg");
            } else if (mOrigin == 2) {
                ((MainActivity) mActivity).ShowMessageSaved(mActivity.getString(R.string.media_saved) + " " + Util.getAppDataPath() + mName + ".jpg");
            }

        }
    }

    private String getCaption() {
        return getCaption(mActivity, mUsername, mCaption);
    }

    public static String getCaption(Activity activity, String username, String caption) {
        // The caption is a fixed tag, "@" plus the username, the localized "with" word and a fixed
        // handle, then a blank line and the caption; a null username or caption is appended as the
        // text "null".
        return "#TiLoader @" + username + " "+activity.getString(R.string.with)+" @sampleaccount" + "\n\n" + caption;
    }


}
